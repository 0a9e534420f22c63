/*
 * Connects a TCP socket to the camera, reads raw bytes, and splits them into packets made of a
 * type byte, a sub-type byte, a 2-byte length and a payload. Each packet is handed to the
 * subclass's onPacket, and failures go to onError. The constructor creates the thread but does not
 * start it, so callers must start it. stop() only ends the read loop, and close() releases the
 * stream and socket. Bytes that form only part of a packet are kept in pending and joined to the
 * next read.
 */
package camera.control;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public abstract class PacketReader implements Runnable {

	private Socket socket;
	public volatile Thread thread;
    private volatile boolean stopRequested;
	private byte[] pending;
	private String host;
	private int port;
	private InputStream input;
	private Context context;

	public PacketReader(Context ctx, String host, int port) {
		this.socket = null;
        this.thread = null;
        this.stopRequested = false;
        this.context = null;
		// The CAMERA_ADDRESS placeholder is replaced by the part of HttpCallbacks.cameraAddress()
		// before the first colon, so "host:80" becomes "host".
		this.host = HttpCallbacks.CAMERA_ADDRESS.equals(host) ? HttpCallbacks.cameraAddress().split(":")[0] : host;
		this.port = port;

        this.context = ctx;

		if (this.thread == null) {
			this.thread = new Thread(this);
		}
	}
	
	public void close() {
		try {
			if (input != null) input.close();
			if (socket != null) socket.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}
	
	public void stop() {
		// The flag is volatile so the reader thread's polling loop sees it. run returns without
		// closing the socket, so close() is still needed.
		this.stopRequested = true;
	}
	
	public abstract void onPacket(int packetType, int packetSubType, byte[] packetData);
	public abstract void onError(Exception e);
	
	@Override
	public void run() {
		
		try {
            // The custom path makes a socket through BoundSocketFactory and connects with a 10000
            // ms timeout; the plain Socket constructor connects with no explicit timeout.
            if(HttpCallbacks.isCustomClientEnabled()) {
                socket = new BoundSocketFactory(context).createSocket();
                socket.connect(new InetSocketAddress(host, port), 10000);
            } else {
                socket = new Socket(host, port);
            }
		} catch (Exception e) {
			// The first failure is reported, then one more attempt is made; if that also fails, it
			// is reported and run ends.
			this.onError(e);
            // one retry after the first failed connect
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeError) {
                    System.out.println(closeError);
                }
            }
            try {
                if(HttpCallbacks.isCustomClientEnabled()) {
                    socket = new BoundSocketFactory(context).createSocket();
                    socket.connect(new InetSocketAddress(host, port), 10000);
                } else {
                    socket = new Socket(host, port);
                }
            } catch(Exception e1) {
                onError(e1);
                return;
            }
		}
		
		try {
			input = socket.getInputStream();

			while (true) {
				// Spins until bytes arrive or a stop is requested, so a stop is noticed only here,
				// between reads.
				while (input.available() == 0 && !stopRequested) {
					
				}
				
				if (stopRequested) {
					return;
				}
					
				// The chunk is sized to whatever is available now and may cut a packet anywhere;
				// parsePackets handles that through pending.
				byte buffer[] = new byte[input.available()];
				
				input.read(buffer);
				parsePackets(buffer);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			this.onError(e);
		}
	}
	
	// Each packet: type byte, sub-type byte, 2-byte length, then payload
	private void parsePackets(byte[] buffer) {
		int offset = 0;
		byte pType = 0, pSType = 0;
		byte pData[] = null;
		
		// Leftover bytes from the previous call are put in front, so a packet split across two
		// reads is rebuilt.
		if (pending != null) {
			byte[] merged = new byte[pending.length + buffer.length];
			System.arraycopy(pending, 0, merged, 0, pending.length);
			System.arraycopy(buffer, 0, merged, pending.length, buffer.length);
			buffer = merged;
			pending = null;
		}
		
		while (offset < buffer.length) {
			
			if (buffer.length - offset < 4) {
				break;
			}
			pType = buffer[0 + offset];
			pSType = buffer[1 + offset];
			// The length is a big-endian unsigned 16-bit value: bytes 0x01 and 0x02 give 258, and
			// the maximum is 65535.
			int length = ((buffer[2 + offset] & 0xFF) << 8) | (buffer[3 + offset] & 0xFF);
			// If the header is present but the payload is not complete, parsing stops and the rest
			// is kept from this offset.
			if (length > buffer.length - offset - 4) {
				break;
			}
			pData = new byte[length];
			
			for (int j = 4; j - 4 < pData.length; j++) {
				pData[j - 4] = buffer[j + offset];
			}
			// A packet with length 3 moves the offset on by 7 bytes, counting the 4-byte header.
			offset += pData.length + 4;
			// onPacket runs on the reader thread.
			onPacket(pType, pSType, pData);
		}
		if (offset < buffer.length) {
			// The unread tail, either under 4 bytes or a partial payload, is saved for the next
			// call.
			pending = Arrays.copyOfRange(buffer, offset, buffer.length);
		}
	}
}
