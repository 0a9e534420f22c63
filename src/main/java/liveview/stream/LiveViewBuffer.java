/*
 * Holds one live-view frame's bytes and its metadata. allocate creates a fixed-size array and
 * resets the write position, then append copies incoming chunks in until the frame is full.
 * Getters expose the bytes, size, dimensions, quality, rotation and status values. Many setters
 * ignore their argument and store nothing. Regions keep their insertion order.
 */
package liveview.stream;

import android.graphics.Rect;

import java.util.LinkedHashMap;

public class LiveViewBuffer {

	private byte data[];
	private int capacity, quality;
	private int writePos;
	private int frameId, width, height;
	private int rotation;
	private int statusFlags, freeSpace, opticalZoom;

	private LinkedHashMap<Integer, Rect> regions;

	public LiveViewBuffer() {

		/* liveview image data & meta data */
		data = null;
		capacity = 0;
		// A value of -1 marks frame id, height, rotation and quality as not yet set; width is not
		// set here, so it starts at 0.
		frameId = -1;
		
		height = -1;
		rotation = -1;
		
		quality = -1;
		
		regions = new LinkedHashMap<Integer, Rect>();
		
		writePos = 0;
	}
	
	public void setRotation(int r) {
		rotation = r;
	}
	
	public int append(byte[] d, int bytesRead) {
		// append needs allocate to have been called first. If data is null or the chunk does not
		// fit, it copies nothing and returns -1. For example, with capacity 100 and writePos 90,
		// 20 bytes give -1, while 10 bytes fit and writePos becomes 100.
		if (data != null && data.length >= writePos + bytesRead) {
			System.arraycopy(d, 0, data, writePos, bytesRead);
			writePos += bytesRead;
		} else {
			return -1;
		}
		return 0;
	}
	
	public int getWritePos() {
		return writePos;
	}

	public byte[] getData() {
		// Returns the internal array itself; the valid bytes run from 0 up to getWritePos().
		return data;
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	public int getQuality() {
		return quality;
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getRotation() {
		return rotation;
	}

	public void allocate(int size) {
		// Any earlier frame bytes are dropped, and capacity equals the array length until the next
		// allocate.
		capacity = size;
		writePos = 0;
		data = null;
		data = new byte[size];
	}

	public void setFormat(int f) {
	}

	public void setQuality(int q) {
		this.quality = q;
	}

	public void setTimestamp(long ts) {
	}

	public void setWidth(int w) {
		this.width = w;
	}

	public void setHeight(int h) {
		this.height = h;
	}

	public void setFrameId(int i) {
		this.frameId = i;
	}

	public int getFrameId() {
		return this.frameId;
	}

	// The frame id carries the frame's orientation code (1, 3, 6 or 8), as LiveView reads it.
	public int getOrientation() {
		return this.frameId;
	}

	public void setStatus(int flags, int free, int zoom) {
		// Status values are stored exactly as given, with no range checks.
		statusFlags = flags;
		freeSpace = free;
		opticalZoom = zoom;
	}

	public int getStatusFlags() {
		return statusFlags;
	}

	public int getFreeSpace() {
		return freeSpace;
	}

	public int getOpticalZoom() {
		return opticalZoom;
	}

	public void setEnabled(boolean e) {
	}

	public void setDuration(long d) {
	}

	public void setMode(int m) {
	}

	public void setCount(int c) {
	}

	public void setOffset(int o) {
	}

	public void setStride(int s) {
	}

	public void setChannels(int c) {
	}

	public void setDepth(int d) {
	}

	public void setRate(int r) {
	}

	public void setGain(int g) {
	}

	public void setLevel(int l) {
	}

	public void setPriority(int p) {
	}

	public void setLimit(int l) {
	}

	public void setBase(int b) {
	}

	public void setScale(int s) {
	}

	public void setMask(int m) {
	}

	public void setSpeed(int s) {
	}

	public void setBias(int b) {
	}

	public void setStep(int s) {
	}

	public void setPhase(int p) {
	}

	public void setWindow(int w) {
	}

	public void setZoom(int z) {
	}

	public void setFocus(int f) {
	}

	public void setExposure(int e) {
	}

	public void setIso(int i) {
	}

	public void setThreshold(int t) {
	}

	// Re-inserting moves the region to the end of the iteration order
	public void putRegion(int id, Rect r) {
		regions.remove(id);
		regions.put(id, r);
	}
}
