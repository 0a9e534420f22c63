/*
 * A TextureView that decodes compressed frames from a LiveViewBuffer and draws each one on a black
 * background, centred, rotated and scaled to fit. drawFrameAsync hands each frame to a new
 * background thread and refuses further frames while that draw runs, so frames that arrive too
 * fast are dropped rather than queued. The rotation comes from the frame's id plus an offset
 * supplied by the caller. The decoded size is kept for getImageWidth and getImageHeight.
 */
package jp.garvefen.oacentral.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.TextureView;

import liveview.stream.LiveViewBuffer;

public class LiveView extends TextureView {

	private LiveViewBuffer pendingFrame;
	/**
	 * True while a background draw is running; drawFrameAsync returns false instead of starting
	 * another.
	 */
	private boolean loading;
	private int rotationOffset = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;

	public LiveView(Context context) {
		super(context);
		reset();
	}

	public LiveView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		reset();
	}

	public LiveView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		reset();
	}

	/**
	 * 画像幅
	 * @return
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * 画像高さ
	 * @return
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	private void reset() {
		// Clears the surface to black. lockCanvas returns null before the surface exists, and in
		// that case nothing is drawn.
		loading = false;
		drawFrame(null);
	}

	public boolean drawFrameAsync(LiveViewBuffer frame, int rotation) {
		// Returns false when busy so the caller knows the frame was dropped; true means a thread
		// was started for it.
		if (loading) {
			return false;
		} else {
			rotationOffset = rotation;
			synchronized (this) {
				pendingFrame = frame;
			}
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					drawFrame(pendingFrame);
					loading = false;
				}
			}).start();
			return true;
		}
	}

	private void drawFrame(LiveViewBuffer frame)
	{
		Canvas canvas = lockCanvas();
		if (canvas != null) {
			// The whole surface is filled opaque black first, so any area the fitted image does
			// not cover stays black.
			canvas.drawARGB(255, 0, 0, 0);
			synchronized (this) {
				if (frame != null) {
					drawFrameOnCanvas(canvas, frame);
				}
			}
			unlockCanvasAndPost(canvas);
		}
	}

	private void drawFrameOnCanvas(Canvas canvas, LiveViewBuffer frame)
	{
		byte[] data = frame.getData();
		if (data == null) {
			return;
		}

		// Missing data or a decode failure returns with only the black fill, which drawFrame still
		// posts.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return;
		}

		int rotation = 0; // not rotated
		// Frame ids 6, 3 and 8 add clockwise rotations of 90, 180 and 270; any other id means no
		// rotation.
		switch( frame.getFrameId() ) {
			case 6:	rotation = 90; break; // 時計回りに90度回す
			case 3:	rotation = 180; break; // 時計回りに180度回す
			case 8:	rotation = 270; break; // 時計回りに270度回す
		}

		// One subtraction wraps sums from 360 to 719; for example, id 8 (270) plus offset 180
		// gives 450, which becomes 90.
		rotation = rotation + rotationOffset;
		if (360 <= rotation) {
			rotation = rotation - 360;
		}

		final int cx = canvas.getWidth() / 2;
		final int cy = canvas.getHeight() / 2;
		// Rotating the canvas about its centre lets the bitmap be laid out unrotated around that
		// same centre.
		canvas.rotate(rotation, cx, cy);

		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		if(0 == imageWidth || src.width() != imageWidth) {
			imageWidth = src.width();
		}
		if(0 == imageHeight || src.height() != imageHeight) {
			imageHeight = src.height();
		}

		int srcWidth = src.width();
		int srcHeight = src.height();

		// At 90 or 270 the bitmap's width and height swap roles when it is fitted to the canvas.
		if (0 == rotation || 180 == Math.abs(rotation))
		{
			srcWidth = src.width();
			srcHeight = src.height();
		}
		else
		{
			srcWidth = src.height();
			srcHeight = src.width();
		}

		int dstWidth = canvas.getWidth();
		int dstHeight = canvas.getHeight();

		// Fits the rotated image inside the canvas while keeping its aspect ratio. On a 1080x1920
		// canvas, a 640x480 image at 90 becomes 480x640, giving ratios 2.25 and 3, so the scale is
		// 2.25 and the output is 1080x1440.
		float scale = Math.min((float) dstWidth / (float) srcWidth, (float) dstHeight / (float) srcHeight);
		if (((float) dstWidth / (float) srcWidth) < ((float) dstHeight / (float) srcHeight)) {
			dstHeight = (int) (srcHeight * scale);
		}
		else
		{
			dstWidth = (int) (srcWidth * scale);
		}

		RectF dst;

		if (0 == rotation || 180 == Math.abs(rotation)) {
			dst = new RectF(cx - dstWidth * 0.5f, cy - dstHeight * 0.5f, cx - dstWidth * 0.5f + dstWidth, cy - dstHeight * 0.5f + dstHeight);
		} else {
			// In the rotated case width and height are swapped back, so in that example the rect
			// is 1440 wide and 1080 tall around the centre and becomes 1080x1440 once rotated.
			dst = new RectF(cx - dstHeight * 0.5f, cy - dstWidth * 0.5f, cx - dstHeight * 0.5f + dstHeight, cy - dstWidth * 0.5f + dstWidth);
		}

		canvas.drawBitmap(bitmap, src, dst, null);
		// Undoes the rotation so the canvas transform is back to identity before posting.
		canvas.rotate(-rotation, cx, cy);

		if (bitmap != null) {
			// Each frame decodes a fresh bitmap, which is released here once it has been drawn.
			bitmap.recycle();
		}
	}
}
