package liveview.stream.decoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import liveview.stream.LiveViewBuffer;
import liveview.stream.LiveViewController.LiveViewListener;

/**
 * Receives the camera's live view on the UDP port that openPort opens.
 *
 * Wire format: one datagram a frame, all numbers big-endian:
 *   0  uint16 frame number
 *   2  uint8  orientation code (1, 3, 6 or 8)
 *   3  uint8  status flags (0x10 = card error)
 *   4  int32  free space (0 = storage full)
 *   8  int32  optical zoom (focal length)
 *  12  int32  JPEG length n
 *  16  n bytes, one whole JPEG
 *
 * When no frame has come within a second of start(), the stream is taken as not running and the
 * listener's onStop is called once; stop() ends the receiving without calling it.
 */
public class LiveViewDecoder {

	private static final int HEADER_SIZE = 16;

	private DatagramSocket socket;
	private LiveViewBuffer buffer;
	private LiveViewListener listener;
	private volatile boolean running;
	private volatile Thread receiver;

	public void setBuffer(LiveViewBuffer b) {
		buffer = b;
	}

	public void setListener(LiveViewListener l) {
		listener = l;
	}

	public int openPort(int port) {
		reset();
		try {
			socket = new DatagramSocket(port);
			socket.setSoTimeout(1000);
			return socket.getLocalPort();
		} catch (SocketException e) {
			return 0;
		}
	}

	public void start() {
		final DatagramSocket s = socket;
		if (running || s == null) return;
		running = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				receive(s);
			}
		});
		receiver = t;
		t.start();
	}

	public void stop() {
		running = false;
	}

	public void reset() {
		running = false;
		if (socket != null) socket.close();
		socket = null;
	}

	private void receive(DatagramSocket s) {
		byte[] packet = new byte[65536];
		boolean received = false;
		while (running && receiver == Thread.currentThread()) {
			DatagramPacket p = new DatagramPacket(packet, packet.length);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				if (!received && running && receiver == Thread.currentThread() && listener != null) listener.onStop();
				received = true;
				continue;
			} catch (IOException e) {
				break;
			}
			received = true;
			ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
			if (p.getLength() < HEADER_SIZE) continue;
			b.getShort();
			int orientation = b.get() & 0xff;
			int flags = b.get() & 0xff;
			int free = b.getInt();
			int zoom = b.getInt();
			int length = b.getInt();
			if (length < 0 || length > b.remaining()) continue;
			LiveViewBuffer frame = buffer != null ? buffer : new LiveViewBuffer();
			frame.allocate(length);
			frame.append(java.util.Arrays.copyOfRange(p.getData(), HEADER_SIZE, HEADER_SIZE + length), length);
			frame.setFrameId(orientation);
			frame.setStatus(flags, free, zoom);
			if (running && receiver == Thread.currentThread() && listener != null) listener.onFrame(frame);
		}
		if (receiver == Thread.currentThread()) running = false;
	}
}
