/*
 * Shows an image through a matrix that first fits the whole image into the view, then allows
 * one-finger panning and, once setScalingEnabled(true) is called, pinch and double-tap zoom.
 * setFrame computes the fit scale (baseScale) at each layout; gestures then edit the shared
 * imageMatrix through scaleAround and clamp it with fitToBounds. Zoom stays between baseScale and
 * an absolute matrix scale of 4. Setting any image rebuilds the matrix and both detectors via
 * initGestures, which reapplies the fit if the view already has a size.
 */
package jp.garvefen.oacentral.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import jp.garvefen.oacentral.util.DebugLog;

public class ScaleImageView extends ImageView {

    private static final String TAG = ScaleImageView.class.getSimpleName();

    private int         viewWidth = 0;      // display area width
    private int         viewHeight = 0;     // display area height
    private int         imageWidth = 0;     // image width
    private int         imageHeight = 0;    // image height

    /**
     * Matrix scale at which the whole image fits the view; the lower zoom limit in scaleAround and
     * the target when a double tap zooms back out.
     */
    private float       baseScale = 0;
    private float       lastSpan = 0;

    private float       lastX = 0;          // last finger position x
    private float       lastY = 0;          // last finger position y

    /**
     * True from the start of a pinch until the last finger lifts; it blocks one-finger panning
     * meanwhile, so a finger left down after a pinch does not jerk the image.
     */
    private boolean     isScaling = false;
    private boolean     scalingEnabled = false; // flg true scaling enable

    private Context context = null;
    private Matrix imageMatrix = null;

    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;

    public ScaleImageView(Context context) {
        super(context);
        this.context = context;

        this.scalingEnabled = false;

        // Field initializers run after the super constructor and would undo state set by an
        // overridden image setter during super, so the matrix and detectors are built here again.
        this.initGestures();
    }
    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.scalingEnabled = false;

        this.initGestures();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.setImageDrawable(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        int pointerCount = event.getPointerCount();
        // A pinch consumes the whole event here, so the panning code below only sees one-pointer
        // events.
        if (2 <= pointerCount) { // On multiple finger input, pass to scaler
            scaleDetector.onTouchEvent(event);
            return true;
        }

        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (1 >= pointerCount) {
                    isScaling = false;
                }
                return true;
            // ACTION_DOWN falls through into ACTION_MOVE: with lastX/lastY just set, the
            // translation is zero and only fitToBounds takes effect.
            case MotionEvent.ACTION_DOWN:
                lastX = currentX;
                lastY = currentY;
            case MotionEvent.ACTION_MOVE:
                if (!isScaling) {
                    imageMatrix.postTranslate(-(lastX - currentX), -(lastY - currentY));
                    lastX = currentX;
                    lastY = currentY;
                    // Revize
                    fitToBounds();
                }
                return true;
        }
        return true;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (DebugLog.isEnabled()) {
            String message = "ScaleImageView.setFrame imgMatrix = " + imageMatrix.toShortString();
        }
        viewWidth = (r - l);
        viewHeight = (b - t);

        imageMatrix.reset();

        int moveX = 0;
        int moveY = 0;

        // Example: a 1080×1920 view and a 4000×3000 image give 1080/4000 = 0.27; 3000 × 0.27 = 810
        // fits within 1920, so the width-fit scale is kept and fitToBounds later centres the image
        // vertically.
        float imageScrScale = (float) (viewWidth) / imageWidth;

        if ((float)imageHeight * imageScrScale > viewHeight) {
            imageScrScale = (float) (viewHeight) / imageHeight;
            imageMatrix.postScale(imageScrScale, imageScrScale);
            moveX = (r - viewWidth) / 2;
        } else {
            imageMatrix.postScale(imageScrScale, imageScrScale);
            moveY = (b - viewHeight) / 2;
        }

        imageMatrix.postTranslate(moveX, moveY);

        setImageMatrix(imageMatrix);

        baseScale = imageScrScale;

        // Revize
        fitToBounds();

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        DebugLog.isEnabled();
        this.initGestures();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        DebugLog.isEnabled();
        this.initGestures();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        DebugLog.isEnabled();
        this.initGestures();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        DebugLog.isEnabled();
        this.initGestures();
    }

    private void initGestures() {
        DebugLog.isEnabled();
        setScaleType(ImageView.ScaleType.MATRIX);

        imageMatrix = new Matrix();

        Drawable d = getDrawable();
        if (d != null) {
            imageWidth = d.getIntrinsicWidth();
            imageHeight = d.getIntrinsicHeight();
        }
        // The fit is reapplied only once the view has a measured size; before the first layout,
        // setFrame does it.
        if (viewWidth > 0 && viewHeight > 0) {
            setFrame(getLeft(), getTop(), getRight(), getBottom());
        }

        // initialize gesture detector.
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (scalingEnabled) {
                            // zoomToPoint toggles between zoomed in and fit, so a double tap
                            // either zooms in at the tap or goes back to baseScale.
                            zoomToPoint((int) (e.getX()), (int) (e.getY()));
                            fitToBounds();
                        }
                        return super.onDoubleTap(e);
                    }
                });

        // initialize scaler.
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (isScaling && scalingEnabled) {
                            float span = detector.getCurrentSpan();
                            float base = (viewWidth > viewHeight) ? viewWidth : viewHeight;
                            // Each event scales by one plus the span change over the longer view
                            // side, squared: with a 1920 px side and a span 96 px wider, 1 +
                            // 96/1920 = 1.05, squared about 1.1025. Scaling is about the view
                            // centre, not between the fingers.
                            float spanScale = (1 + ((span - lastSpan) / base));
                            lastSpan = span;
                            ScaleImageView.this.scaleAround(spanScale * spanScale, viewWidth / 2, viewHeight / 2);
                            fitToBounds();
                        }
                        return false;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        isScaling = true;
                        lastSpan = detector.getCurrentSpan();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }

                });
    }

    public void setScalingEnabled(boolean enabled) {
        if (DebugLog.isEnabled()) {
            String message = "ScaleImageView.useScaling = " + enabled;
        }
        scalingEnabled = enabled;
    }

    public void zoomToPoint(int x, int y) {

        final float[] values = new float[9];
        imageMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];

        // More than 0.1 above baseScale counts as zoomed in and returns to the fit; otherwise the
        // step is 4/scale, which lands on an absolute scale of 4. With baseScale 0.27 the first
        // tap multiplies by about 14.8 and the next by 0.27/4.
        if (baseScale != scale && scale - baseScale > 0.1f) {
            this.scaleAround(baseScale / scale, x, y);
        } else {
            this.scaleAround(4 / scale, x, y);
        }
    }

    public void scaleAround(float scaleDiff, int scaleX, int scaleY) {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X] * scaleDiff;

        // A step that would go below the fit scale is rejected whole, not clamped.
        if (this.baseScale > scale) return;

        // Upper limit 4
        if (scaleDiff >= 1.0f && scale > 4) {
            return;
        }

        // postScale scales about the origin. The first translation recentres that on the view
        // centre, and the next two shift by the point's offset from the centre times the step, so
        // content that was at (scaleX, scaleY) lands at the view centre.
        imageMatrix.postScale(scaleDiff, scaleDiff);
        imageMatrix.postTranslate(-(viewWidth * scaleDiff - viewWidth) / 2, -(viewHeight * scaleDiff - viewHeight) / 2);
        imageMatrix.postTranslate(-(scaleX - viewWidth / 2) * scaleDiff, 0); // shift toward the given point on X
        imageMatrix.postTranslate(0, -(scaleY - viewHeight / 2) * scaleDiff); // shift toward the given point on Y

        setImageMatrix(imageMatrix);
    }

    public void fitToBounds() {

        float[] values = new float[9];
        imageMatrix.getValues(values);

        float scale = values[Matrix.MSCALE_X];
		float mtxTransX = values[Matrix.MTRANS_X];
		float mtxTransY = values[Matrix.MTRANS_Y];

        if (DebugLog.isEnabled()) {
            String message = "ScaleImageView.trimmingFit : mtxTransX = " + mtxTransX + " mtxTransY = " + mtxTransY;
        }

        // Scaled image size in view pixels; to cover the view, each translation must lie between
        // the view size minus this size and 0.
        float viewTransX = scale * imageWidth;
        float viewTransY = scale * imageHeight;

        // Checks run in order: right gap, left gap, bottom gap, top gap. For an image smaller than
        // the view both checks on an axis fire and leave the translation at 0, then the centring
        // step adds half the spare room; in the 810 px example Y goes 0 → 1110 → 0 → 555.
        if (mtxTransX < -(viewTransX - viewWidth)) {
            imageMatrix.postTranslate(-(mtxTransX + viewTransX - viewWidth), 0);
            imageMatrix.getValues(values);
			mtxTransX = values[Matrix.MTRANS_X];
            mtxTransY = values[Matrix.MTRANS_Y];
        }

        if (0 < mtxTransX) {
            imageMatrix.postTranslate(-mtxTransX, 0);
            imageMatrix.getValues(values);
            mtxTransX = values[Matrix.MTRANS_X];
            mtxTransY = values[Matrix.MTRANS_Y];
        }

        if (mtxTransY < -(viewTransY - viewHeight)) {
            imageMatrix.postTranslate(0, -(mtxTransY + viewTransY - viewHeight));
            imageMatrix.getValues(values);
            mtxTransY = values[Matrix.MTRANS_Y];
        }
        if (0 < mtxTransY) {
            imageMatrix.postTranslate(0, -mtxTransY);
        }

        if (viewTransX < viewWidth) {
            imageMatrix.postTranslate((viewWidth - viewTransX) / 2, 0);
        }
        if (viewTransY < viewHeight) {
            imageMatrix.postTranslate(0, (viewHeight - viewTransY) / 2);
        }

        setImageMatrix(imageMatrix);

    }

}
