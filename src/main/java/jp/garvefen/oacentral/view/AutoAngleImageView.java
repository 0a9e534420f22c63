/*
 * An ImageView that rotates itself to follow the device orientation reported by OrientationSensor.
 * Each constructor, when not in the layout editor, creates a sensor and registers a listener. That
 * listener animates the rotation property over 300 ms from the previous angle to the new one, with
 * both offset by -90. mBeforeAngle is the state kept between callbacks. The sensor is stopped and
 * the drawable cleared when the view leaves its window.
 */
package jp.garvefen.oacentral.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.garvefen.oacentral.util.OrientationSensor;

/**
 * 端末の向きに合わせて自動で回転する ImageView。
 */
public class AutoAngleImageView extends ImageView {

	/**
	 * オリエンテーション検出ツール
	 */
	private OrientationSensor mDetector;

	/**
	 * Last orientation applied. It is -1 before any callback, so a first report of 0 animates from
	 * -91 to -90.
	 */
	private int mBeforeAngle = -1;

	private static final String TAG = AutoAngleImageView.class.getSimpleName();

	private Context context;
	public AutoAngleImageView(Context context) {
		super(context);
		if (!isInEditMode()) {
			this.context = context;
			startAngleDetection();
		}
	}

	public AutoAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			this.context = context;
			startAngleDetection();
		}
	}

	public AutoAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			this.context = context;
			startAngleDetection();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mDetector != null) {
			mDetector.stop();
		}
		setImageDrawable(null);
	}

	/**
	 * 角度センサを開始する。
	 */
	private void startAngleDetection() {

		// オリエンテーション検出ツール
		mDetector = new OrientationSensor(context);
		mDetector.setListener(new OrientationSensor.OrientationListener() {
			/**
			 * オリエンテーション変更通知
			 * @param orientation オリエンテーション
			 */
			public void onOrientationChanged(int orientation) {
				// ±180度をまたぐ場合に、回転の開始角度と終了角度を補正する。
				int beforeAngle = mBeforeAngle;
				// Start and end are adjusted so a step across ±180 turns 90 degrees rather than
				// 270. For example, a stored 180 with a new -90 makes the start -180, so the
				// animation runs from -270 to -180.
				int angle = orientation;
				if(-180 == beforeAngle && 90 == angle) {
					beforeAngle = 180;
				}

				if(180 == beforeAngle && -90 == angle) {
					beforeAngle = -180;
				}

				if(90 == beforeAngle && -180 == angle) {
					angle = 180;
				}

				if(-90 == beforeAngle && 180 == angle) {
					angle = -180;
				}

				if(180 == beforeAngle && -180 == angle) {
					beforeAngle = -180;
				}

				if(-180 == beforeAngle && 180 == angle) {
					beforeAngle = 180;
				}

				// Reports of exactly ±180 are ignored, and mBeforeAngle is left unchanged.
				if(180 == Math.abs(angle)) {
					// 180度の向きには回転しない。
					return;
				}

				if (beforeAngle != angle) {
					ObjectAnimator animator = ObjectAnimator.ofFloat(AutoAngleImageView.this, "rotation", new float[]{beforeAngle - 90, angle - 90});
					animator.setDuration(300);
					animator.start();
					// Stores the raw orientation, not the adjusted angle.
					mBeforeAngle = orientation;
				}
			}
		});

		// 現在の角度で初期化し、500ms後に補正する。
		setRotation(mDetector.getReportedOrientation());

		// The initial rotation set just above is the raw reading without the -90 offset; this post
		// applies the offset 500 ms later from a fresh reading.
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					setRotation(mDetector.getReportedOrientation() - 90);
				}
			},
			500
		);
	}

}
