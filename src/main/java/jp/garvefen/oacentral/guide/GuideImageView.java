/*
 * Scales its image to fill the view's height and centres it horizontally, recomputing the image
 * matrix each time the frame is set; the MATRIX scale type makes the view draw with that matrix.
 */
package jp.garvefen.oacentral.guide;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GuideImageView extends ImageView {
	public GuideImageView(Context context) {
		super(context);
		configureMatrixScale();
	}

	public GuideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureMatrixScale();
	}

	public GuideImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configureMatrixScale();
	}

	private void configureMatrixScale() {
		// set scale type
		this.setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Needs a drawable to be set. For example, a frame 400 high and 300 wide with a 200 by 100
	 * image gives scale 2 and a scaled width of 200, so the image shifts 50 to the right; a wider
	 * image gets a negative shift and is cropped equally on both sides.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		final int cv_h = getHeight();
		
		Drawable drawable = getDrawable();
		float	oh = drawable.getIntrinsicHeight();//origin image size
		float	ow = drawable.getIntrinsicWidth();
		
		Matrix matrix = getImageMatrix();
		
		float	scale = (b-t)/oh;// scale from original to fit

		matrix.setScale(scale, scale, 0, 0);
		float	xtra = (float)(r-l) - ow*scale;
		matrix.postTranslate(xtra/2,0);
		setImageMatrix(matrix);
	
		return super.setFrame(l, t, r, b);
	}
}
