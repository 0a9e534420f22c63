/*
 * A RelativeLayout that can rotate itself to follow device orientation and reports each
 * orientation change to an AutoAngleListener. Detection starts only after
 * setAutoAngleEnabled(true), creates one OrientationSensor and runs until the view is detached.
 * Each sensor callback forwards the raw angle, then adjusts the start and end angles across ±180
 * and skips ±180 itself. It then either animates the rotation over 300 ms or sets it at once,
 * depending on setRotationAnimated. The layout stays hidden for the first 500 ms while its
 * rotation settles.
 */
package jp.garvefen.oacentral.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.EventListener;

import jp.garvefen.oacentral.util.OrientationSensor;

/**
 * 回転検出機能付きレイアウトビュー。
 * 端末の向きに合わせて自動で回転する RelativeLayout。
 */
public class AutoAngleRelativeLayout extends RelativeLayout {

	/**
	 * オリエンテーション検出ツール
	 */
	private OrientationSensor angleDetector = null;

	/**
	 * Last orientation that caused a change. It starts at -1 and is updated even when autoRotate
	 * is off.
	 */
	private int lastAngle = -1;

	/**
	 * 回転検出リスナインターフェース
	 */
	public interface AutoAngleListener extends EventListener {
		/**
		 * Receives every raw angle from the sensor, including the ±180 readings that do not rotate
		 * the layout.
		 */
		public abstract void onAngleChanged( int angle );
	}

	/**
	 * 回転オフ/オン
	 */
	private boolean autoRotate = true;
	/**
	 * アニメーション動作オフ/オン
	 */
	private boolean animated = false;

	private AutoAngleListener autoAngleListener = null;

	private Context context = null;

	public AutoAngleRelativeLayout(Context context) {
		super(context);
		if (!isInEditMode()) {
			this.context = context;
		}
	}

	public AutoAngleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			this.context = context;
		}
	}

	public AutoAngleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			this.context = context;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (angleDetector != null) {
			angleDetector.stop();
		}
	}

	public void setAutoAngleListener(AutoAngleListener listener){
		autoAngleListener = listener;
	}

	/**
	 * enabled が true の場合、回転検出を開始する。
	 * @param enabled
	 */
	public void setAutoAngleEnabled(boolean enabled){

		// Passing false does nothing: it neither stops a detector already started nor undoes one.
		if( enabled ) {
			startAutoAngle();
		}
	}

	/**
	 * 回転アニメーションのオン/オフ
	 */
	public void setRotationAnimated( boolean enabled ){

		// Read on each orientation change, so a switch takes effect with the next rotation.
		animated = enabled;
	}

	/**
	 * オリエンテーション検出ツール開始
	 */
	private void startAutoAngle() {

		// Repeated enable calls keep the existing detector instead of registering a second
		// listener.
		if (angleDetector != null) {
			return;
		}

		// オリエンテーション検出ツール
		angleDetector = new OrientationSensor(context);
		angleDetector.setListener(new OrientationSensor.OrientationListener() {
			/**
			 * オリエンテーション変更通知
			 * @param angle 角度
			 */
			public void onOrientationChanged(int angle) {

				// The listener runs before the ±180 filter, so it is told about angles the layout
				// then ignores.
				if (autoAngleListener != null) {
					autoAngleListener.onAngleChanged(angle);
				}

				// ±180度をまたぐ場合に、回転の開始角度と終了角度を補正する。
				int beforeAngle = lastAngle;
				int currentAngle = angle;
				// Same ±180 adjustment as in AutoAngleImageView. A stored -180 with a new 90 makes
				// the start 180, so the animation runs from 90 to 0 rather than from -270 to 0.
				if(-180 == beforeAngle && 90 == currentAngle) {
					beforeAngle = 180;
				}

				if(180 == beforeAngle && -90 == currentAngle) {
					beforeAngle = -180;
				}

				if(90 == beforeAngle && -180 == currentAngle) {
					currentAngle = 180;
				}

				if(-90 == beforeAngle && 180 == currentAngle) {
					currentAngle = -180;
				}

				if(180 == beforeAngle && -180 == currentAngle) {
					beforeAngle = -180;
				}

				if(-180 == beforeAngle && 180 == currentAngle) {
					beforeAngle = 180;
				}

				if(180 == Math.abs(currentAngle)) {
					// 180度の向きには回転しない。
					return;
				}

				if (beforeAngle != currentAngle)
				{
					{
						if( autoRotate ){

							if( animated ) {

								ObjectAnimator animator = ObjectAnimator.ofFloat(AutoAngleRelativeLayout.this, "rotation",
									new float[]{beforeAngle - 90, currentAngle - 90});
								animator.setDuration(300);
								animator.start();

							} else {

								// Without animation the target is set directly; for example, angle
								// 0 gives rotation -90.
								setRotation(currentAngle - 90);
							}
						}
					}

					// Stores the raw angle from the sensor, whether or not the layout was rotated.
					lastAngle = angle;
				}
			}
		});

		// 一旦非表示にして現在の角度で初期化し、500ms後に補正して表示する。
		if( autoRotate ) {

			// The layout is hidden while its first rotation, set without the -90 offset, waits for
			// the 500 ms correction from a fresh reading; it is shown only after that.
			setVisibility(View.INVISIBLE);
			setRotation(angleDetector.getReportedOrientation());

			new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// Read again at run time, so a turn made during the delay is reflected.
						final int angle = angleDetector.getReportedOrientation();
						setRotation(angle - 90);
						setVisibility(View.VISIBLE);
					}
				},
				500
			);
		}
	}
}
