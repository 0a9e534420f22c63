package jp.garvefen.oacentral.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.EventListener;

import jp.garvefen.oacentral.R;

/** ImageView for a slider style zoom control.
 */
public class ZoomPanelView extends ImageView {
    /**
     * Vertical slider zoom control. The knob center moves between 38dp (top) and 194dp (bottom).
     * The knob starts at the bottom. centerY divides the wide area (lower half) from the telephoto
     * area (upper half).
     */
    private Bitmap    sliderBitmap = null;
    private Paint    paint = null;
    private boolean    dragging = false;
    private float    dragOffset = 0.0f;
    private float    dragStartY = 0.0f;
    /**
     * Set once from the first layout with a non-zero height; 0 means layout has not happened yet.
     */
    private float    centerY = 0.0f;
    private RectF    sliderRect = new RectF();

    private PositionListener listener = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    private boolean positionSet = false;

    private boolean    enabled = true;
    private float    density = 1.0f;

    private int rangeStart = 12;
    private int rangeEnd = 50;
    private int valueStart = 100;   // if change valueStart/End, must set valueStart/End at set Range.
    private int valueEnd = 300;
    private int    zoomPosition = 0;
    private int    zoomValue = 0;

    public ZoomPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public ZoomPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomPanelView(Context context) {
        super(context);
        init();
    }

    /** Computes the zoom position and zoom value from the slider position.
     * The slider range is split into a wide curve area and a telephoto curve area.
     */
    private void getCurZoomPos() {
        // computed from the center coordinates of the slider
        int nNobPos = (int)(sliderRect.top + (sliderRect.height() / 2));

        // if the range start is 0, the whole slider range is used for the telephoto curve
        float limitTop = 38.0f * density;
        float limitBottom = 194.0f * density;
        // With rangeStart 0 the telephoto area spans the whole track.
        float nMaxValuePos = (0 == rangeStart) ? limitBottom : centerY;

        if (nMaxValuePos > nNobPos) {
            // telephoto curve area
            this.zoomPosition = rangeEnd;
            // Position is pinned to rangeEnd and the value is interpolated from the telephoto
            // split up to the top. Example: density 2, centerY 232, knob at 154 gives 200 * (78 /
            // 156) + 100 = 200.
            this.zoomValue = (int)((valueEnd - valueStart) * ((nMaxValuePos - nNobPos) / (int)(nMaxValuePos - limitTop))) + valueStart;
        } else {
            // wide curve area
            this.zoomValue = valueStart;
            // Value is pinned to valueStart and the position is interpolated from the bottom up to
            // the split. Example: density 2, centerY 232, knob at 310 gives 38 * (78 / 388-232) +
            // 12 = 31.
            this.zoomPosition = (int)((rangeEnd - rangeStart) * ((limitBottom - nNobPos) / (int)(limitBottom - nMaxValuePos))) + rangeStart;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null == sliderBitmap) {
            setEnabled(enabled);
        }
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        setImageDrawable(null);
        if (null != sliderBitmap) {
            // release of  bitmap
            sliderBitmap.recycle();
            sliderBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != sliderBitmap) {
            drawSlider(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every touch is consumed and ignored.
        if (false == enabled) return true;

        final float pointX = event.getX();
        final float pointY = event.getY();

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // drag starting
                if (sliderRect.contains(pointX, pointY)) {
                    dragging = true;
                    dragStartY = pointY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // end of the drag
                if (false == dragging) break;

                dragging = false;
                dragOffset = pointY - dragStartY;
                dragStartY = 0.0f;

                // keep the slider within its movement range
                float sliderH = sliderRect.height();
                // These limits bound the knob top, so the knob center stays within 38dp to 194dp.
                float limitTop = density * 38.0f - (sliderH / 2);
                float limitBottom = density * 194.0f - (sliderH / 2);

                float posY = sliderRect.top + dragOffset;
                if (limitTop > posY) {
                    posY = limitTop;
                } else if (limitBottom < posY) {
                    posY = limitBottom;
                }

                sliderRect.top = posY;
                sliderRect.bottom = posY + sliderH;

                // The listener hears only the released position, never intermediate drag
                // positions.
                if (null != listener) {
                    this.getCurZoomPos();
                    listener.onPositionChanged(zoomPosition, zoomValue);
                }

                dragOffset = 0.0f;

                invalidate(); // Call the onDraw
                break;
            case MotionEvent.ACTION_MOVE:
                // drag in progress
                if (false == dragging) break;

                // Moves only change the drawn offset; drawSlider applies the same clamp as
                // ACTION_UP.
                dragOffset = pointY - dragStartY;
                invalidate(); // Call the onDraw
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragOffset = 0.0f;
                dragStartY = 0.0f;
                invalidate(); // Call the onDraw
                break;
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enable) {
        // switch the slider Bitmap
        enabled = enable;

        if (enable) {
            // A new bitmap is decoded on every call; the view's own enabled state is left to this
            // field.
            sliderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a03d03_zoom_slider_nob);
        } else {
            sliderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a03d03_zoom_slider_nob_disable);
        }

        invalidate(); // Call the onDraw
    }

    /**
     * Position to register a change callback
     */
    public void setListener(PositionListener listener) {
        this.listener  = listener;
    }

    /** If the position change by zooming operation from the outside, it call here
     * Slider position is moved
     */
    private void updateSliderPosition() {
        final float limitTop = density * 38.0f;
        final float limitBottom = density * 194.0f;
        float limitMax = (0 == rangeStart) ? limitBottom : centerY;

        // Inverse of getCurZoomPos. The wide area is used unless the position is at rangeEnd or
        // the whole track is telephoto. Example: rangeStart 12, rangeEnd 50, position 31 places
        // the center halfway between centerY and the bottom.
        if (zoomPosition != rangeEnd && limitMax != limitBottom) {
            // wide curve area
            final float rangeDiff = rangeEnd - rangeStart;
            final float offset = (rangeEnd - zoomPosition) / rangeDiff;
            final float h = sliderRect.height();
            sliderRect.top = limitMax +
                    ((int)(limitBottom - limitMax)) * offset - h / 2;
            sliderRect.bottom = sliderRect.top + h;
        } else {
            // telephoto curve area
            final float valueDiff = valueEnd - valueStart;
            final float offset = (valueEnd - zoomValue) / valueDiff;
            final float h = sliderRect.height();
            sliderRect.top = limitTop +
                    ((int)(limitMax - limitTop)) * offset - h / 2;
            sliderRect.bottom = sliderRect.top + h;
        }
    }

    /** Call the outside of the grip in the slider change the movement range
     *
     * @param start Lens zoom range start value
     * @param end Lens zoom range end value
     * @param wide value at the wide end
     * @param tele value at the telephoto end
     */
    public void setRange(int start, int end, int wide, int tele) {
        rangeStart = start;
        rangeEnd = end;
        valueStart = wide;
        valueEnd = tele;

        if ((rangeStart == 0) || (rangeEnd == 0)) {
            zoomPosition = 0;
        }
        invalidate(); // Call the onDraw
    }

    /** Call the outside of the zoom value of lens is changed
     *
     * @param pos Lens zoom range value
     * @param value zoom value
     */
    public void setZoomValue(int pos, int value) {
        this.zoomPosition = pos;
        this.zoomValue = value;
        this.positionSet = true;

        this.updateSliderPosition();

        invalidate(); // Call the onDraw
    }

    private void init() {
        if (null == sliderBitmap) {
            sliderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a03d03_zoom_slider_nob);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);    // Bitmaps are set to true if you want to have to filter

        // resolution to the pixel rate
        Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        this.density = dm.density;

        // shape adjust the size of the slider at the control size
        // global layout listener, added while the view is attached
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can run with height 0; centerY then stays 0 and setup is retried on the
                // next layout. Later layouts leave the knob where it is.
                if (0.0f == centerY) {
                    float h = getHeight();
                    float w = getWidth();
                    float y = 194.0f * density;
                    float slideW = sliderBitmap.getWidth();
                    float slideH = sliderBitmap.getHeight();
                    float x = (w - slideW) / 2.0f;
                    sliderRect.set(x, y - (slideH / 2), x + slideW, y + (slideH / 2));

                    centerY = h / 2.0f;
                    if (positionSet) {
                        updateSliderPosition();
                    }
                }
            }
        };
    }

    /** Draw Slider
     * @param canvas
     */
    private void drawSlider(Canvas canvas) {
        float limitTop = density * 38.0f - (sliderRect.height() / 2);
        float limitBottom = density * 194.0f - (sliderRect.height() / 2);

        float posX = sliderRect.left;
        float posY = sliderRect.top + dragOffset;
        if (limitTop > posY) {
            posY = limitTop;
        } else if (limitBottom < posY) {
            posY = limitBottom;
        }
        canvas.drawBitmap(sliderBitmap, posX, posY, paint);
    }

    /** Move Slider Position change callback definition
     *
     * @see ZoomPanelView#setListener(PositionListener) To set the listener.
     */
    public interface PositionListener extends EventListener {
        void onPositionChanged(int position, int value);
    }
}
