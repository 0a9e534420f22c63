package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Stands in for the phone's GPU compositor behind a TextureView, which Robolectric lacks: once the
 * view has a size, lockCanvas hands out a canvas over a buffer the view's size, unlockCanvasAndPost
 * shows that buffer, and drawing the view (a screenshot) draws what was last shown. Registered for
 * all tests in robolectric.properties.
 */
@Implements(TextureView.class)
public class TextureViewDisplay extends ShadowView {
    @RealObject private TextureView view;
    private Bitmap buffer;
    private Bitmap shown;

    @Implementation
    protected boolean isAvailable() {
        return view.getWidth() > 0 && view.getHeight() > 0;
    }

    @Implementation
    protected synchronized Canvas lockCanvas(Rect dirty) {
        if (!isAvailable()) return null;
        buffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(buffer);
    }

    @Implementation
    protected synchronized void unlockCanvasAndPost(Canvas canvas) {
        shown = buffer;
        view.postInvalidate();
    }

    @Implementation
    protected synchronized void draw(Canvas canvas) {
        if (shown != null) canvas.drawBitmap(shown, 0, 0, null);
    }

    /** What the view shows now (null before anything was posted). */
    public synchronized Bitmap shown() {
        return shown;
    }
}
