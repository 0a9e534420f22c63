/*
 * Passes buffer, listener, start, stop and reset calls on to a LiveViewDecoder made in the
 * constructor. checkPort limits the requested port and returns whatever the decoder's openPort
 * gives.
 */
package liveview.stream;

import java.util.EventListener;

import liveview.stream.decoder.LiveViewDecoder;

public class LiveViewController {

	private LiveViewDecoder decoder;

	public LiveViewController() {
		decoder = null;
		decoder = new LiveViewDecoder();
	}
	
	public void setBuffer(LiveViewBuffer b) {
		if (decoder != null) decoder.setBuffer(b);
	}
	
	public void setListener(LiveViewListener l) {
		if (decoder != null) decoder.setListener(l);
	}

	public void start() {
		if (decoder != null) decoder.start();
	}
	
    public void stop() {
		if (decoder != null) decoder.stop();
	}

	// Ports outside 50000-65535 are replaced by 0
	public int checkPort(int reqPort) {
		
		// Zero passes through unchanged; 40000 becomes 0, and 55000 is kept.
		if (reqPort != 0 && (50000 > reqPort || 65535 < reqPort)) {
			reqPort = 0;
		}

		return decoder.openPort(reqPort);
	}
	
	public interface LiveViewListener extends EventListener {
		void onFrame(LiveViewBuffer buffer);
		void onStop();
		void onStatus(int status);
	}

	public void reset() {
		if (decoder != null) decoder.reset();
	}
}
