/*
 * Shows a focus frame image whose look depends on an integer frame type, on top of the
 * orientation-following rotation inherited from AutoAngleImageView. showFrame is the entry point:
 * it stores the type, picks a drawable, makes the view visible and starts one of several 150 ms
 * property animations on alpha, scale and pivot. These animations chain through their end
 * callbacks, so one call can run a sequence such as fade in, notify, wait, fade out. When a
 * FrameEndListener is set, it receives the stored frameType as each sequence reaches its notify
 * step. frameResId is shared state that every animation method reads, so it must be set before
 * they run.
 */
package jp.garvefen.oacentral.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import java.util.EventListener;

import jp.garvefen.oacentral.R;

/**
 * AF、AFLフレーム用のビュークラス
 */
public class AfFrameView extends AutoAngleImageView {

	/**
	 * フレームタイプ
	 */
	private int frameType = 1;
	/**
	 * Drawable for the current frame. showFrame sets it and each animation method applies it
	 * again; it is 0 when the type matched no case.
	 */
	private int frameResId = 0;				// フレーム画像
	/**
	 * When non-zero, the appear animation switches to this drawable at its end; showFrame resets
	 * it to 0 on every call.
	 */
	private int nextFrameResId = 0;			// 次のフレーム画像

	/**
	 * パルスアニメーションの残り回数
	 */
	private int remainingRepeats = 0;

	/**
	 * 終了リスナ
	 */
	private FrameEndListener listener = null;

	/**
	 * 終了リスナインターフェース
	 */
	public interface FrameEndListener extends EventListener {
		/**
		 * Receives the frameType that was current when the animation sequence reached its notify
		 * step.
		 */
		public abstract void onFrameEnd(int frameType);
	}

	public AfFrameView(Context context) {
		super(context);
		init();
	}

	public AfFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public AfFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * 初期化
	 */
	private void init() {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setImageDrawable(null);
	}

	/**
	 * フレームタイプを取得する
	 * @return
	 */
	public int getFrameType() {
		return frameType;
	}

	/**
	 * 終了リスナを設定する
	 * @param listener
	 */
	public void setListener(FrameEndListener listener) {
		this.listener = listener;
	}

	/**
	 * 少し待ってからフェードアウトし、非表示にする。
	 * ユーザへの通知はしない。
	 */
	public void startAngleDetection() {
		// Fades the current frame out: after a 500 ms delay alpha runs from 1 to 0 over 150 ms, so
		// the frame stays fully shown for half a second first. No listener call is made on this
		// path.
		setImageResource(frameResId);
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
		animator.setDuration(150);
		animator.setStartDelay(500);

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Hide first, then restore alpha to 1, so the next showFrame starts opaque instead
				// of at the animated 0.
				setVisibility(INVISIBLE);
				setAlpha(1f);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		animator.start();
	}

	/**
	 * フェードイン後通知して、フェードアウトする。
	 */
	public void fadeInAndNotify() {
		setImageResource(frameResId);
		// Fades in from alpha 0 to 1 over 150 ms. The end callback notifies and then chains into
		// the delayed fade-out, so the frame takes about 800 ms (150 + 500 + 150) to go from start
		// to hidden.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
		animator.setDuration(150);

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener is told before the fade-out starts, while the frame is still fully
				// visible.
				if (listener != null) {
					listener.onFrameEnd(frameType);
				}

				startAngleDetection();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		animator.start();
	}

	/**
	 * 縮小しながら表示するアニメーションを残り回数分繰り返す。
	 */
	public void playRepeatedPulse() {
		// Size is read once per pulse and held as a fixed pivot at the centre using integer halves
		// (a width of 101 gives 50), so each shrink is centred on the view.
		final int w = getWidth();
		final int h = getHeight();
		setImageResource(frameResId);
		AnimatorSet animatorSet = new AnimatorSet();
		// Each pulse shrinks the frame from 3x to 1x while alpha rises from 0.2 to 1, all within
		// 150 ms.
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(this, "alpha", 0.2f, 1f),
				ObjectAnimator.ofFloat(this, "scaleX", 3f, 1f),
				ObjectAnimator.ofFloat(this, "scaleY", 3f, 1f),
				ObjectAnimator.ofFloat(this, "pivotX", w / 2, w / 2),
				ObjectAnimator.ofFloat(this, "pivotY", h / 2, h / 2)
		);
		animatorSet.setDuration(150);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				// Counts down once per finished pulse. showFrame sets it to 2: the first end
				// leaves 1 and replays, the second leaves 0 and notifies, so two pulses run before
				// one notification. A starting value of 0 or 1 gives a single pulse.
				remainingRepeats--;
				if (remainingRepeats > 0) {
					playRepeatedPulse();
				} else {
					if (listener != null) {
						listener.onFrameEnd(frameType);
					}

				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animatorSet.start();
	}

	/**
	 * エラーの時の点滅を繰り返す。
	 */
	public void playErrorBlink() {
		setImageResource(frameResId);
		// Repeat count 2 with REVERSE runs alpha 1→0, 0→1, 1→0, three legs of 150 ms each, so the
		// blink ends invisible after 450 ms.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
		animator.setDuration(150);
		animator.setRepeatCount(2);
		animator.setRepeatMode(ValueAnimator.REVERSE);

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Notify first, then hide and restore alpha so the view is ready for the next
				// show.
				if(listener != null){
					listener.onFrameEnd(frameType);
				}
				setVisibility(INVISIBLE);
				setAlpha(1f);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		animator.start();
	}

	/**
	 * フレームを非表示にする。enable が true ならアニメーションで消す。
	 */
	public void setAnimatedVisible(boolean enable) {

		// Both branches hide the frame. true runs the enlarge-and-fade animation, which also
		// notifies the listener; false hides at once with no notification.
		if (enable) {
			playDisappearAnimation();
		} else {
			setVisibility(INVISIBLE);
		}
	}

	/**
	 * AFフレームを設定して表示する。
	 * @param frameType
	 */
	public void setAfFrame(int frameType){
		showFrame(frameType, true);
	}

	/**
	 * フレームを表示する。
	 * @param frameType
	 * @param animated true: アニメーション付き, false: 即時表示
	 */
	public void showFrame(int frameType, boolean animated) {

		// Stores the type for listener callbacks and clears both drawable ids. A type outside the
		// cases below leaves frameResId at 0, yet the view still becomes visible with its previous
		// image.
		this.frameType = frameType;
		this.frameResId = 0;
		this.nextFrameResId = 0;

		setVisibility(VISIBLE);

		// Each of the types 1, 2, 4, 8 and 16 picks a drawable and an animation. Types 1 and 16
		// use the same drawable but differ in animation and in when they notify.
		switch (frameType) {
			case 1:
				frameResId = R.drawable.a03d01_af_wframe;
				playAppearAnimation(); // リサイズしながら表示するアニメーション
				break;

			case 2:
				frameResId = R.drawable.a03d01_af_frame;
				if (animated) {
					fadeInAndNotify(); // フェードイン後通知して、フェードアウトする
				} else {
					// Without animation the frame is set directly at its current alpha and then
					// faded out after the delay, with no listener call.
					setImageResource(frameResId);
					startAngleDetection(); // 少し待ってからフェードアウト
				}
				break;

			case 4:
				// Type 4 has no animation and no notification, and it stays shown until something
				// hides it.
				frameResId = R.drawable.a03d01_afl_frame;
				setImageResource(frameResId); // リサイズせずそのまま表示
				break;

			case 8:
				frameResId = R.drawable.a03d01_error_frame;
				playErrorBlink();
				break;

			case 16:
				frameResId = R.drawable.a03d01_af_wframe;
				// Must be set before the pulse starts, because each pulse's end callback
				// decrements it.
				remainingRepeats = 2;
				playRepeatedPulse(); // アニメーション終了後通知
				break;
		}
	}

	/**
	 * フレーム非表示
	 */
	public void hideFrame() {
		setVisibility(INVISIBLE);
		// Leaves the af frame drawable loaded while the view is hidden.
		setImageResource(R.drawable.a03d01_af_frame);
	}

	/**
	 * 消える
	 */
	private void playDisappearAnimation() {
		// Reverses the appear animation: scales from 1x to 3x about the centre while alpha fades
		// from 1 to 0 over 150 ms.
		final int w = getWidth();
		final int h = getHeight();
		setImageResource(frameResId);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(this, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(this, "scaleX", 1f, 3f),
				ObjectAnimator.ofFloat(this, "scaleY", 1f, 3f),
				ObjectAnimator.ofFloat(this, "pivotX", w / 2, w / 2),
				ObjectAnimator.ofFloat(this, "pivotY", h / 2, h / 2)
		);
		animatorSet.setDuration(150);
		animatorSet.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationEnd(Animator animation) {

				// 見えなくする
				setVisibility(INVISIBLE);
				// Alpha and both scales go back to 1 after hiding; the animation left them at 0
				// and 3x, and the next show would otherwise start from those values.
				setAlpha(1f);
				setScaleX(1f);
				setScaleY(1f);

				if( listener != null ){
					listener.onFrameEnd(frameType);
				}
			}
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
		animatorSet.start();
	}


	/**
	 * 現れてくる。（＝本来のサイズ）
	 */
	private void playAppearAnimation() {
		final int w = getWidth();
		final int h = getHeight();
		setImageResource(frameResId);
		AnimatorSet animatorSet = new AnimatorSet();
		// Grows in from 2x to 1x while alpha rises from 0.5 to 1 over 150 ms, centred like the
		// other scale animations.
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(this, "alpha", 0.5f, 1f),
				ObjectAnimator.ofFloat(this, "scaleX", 2f,  1f),
				ObjectAnimator.ofFloat(this, "scaleY", 2f,  1f),
				ObjectAnimator.ofFloat(this, "pivotX", w / 2, w / 2),
				ObjectAnimator.ofFloat(this, "pivotY", h / 2, h / 2)
		);
		animatorSet.setDuration(150);
		animatorSet.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animation) { }
			@Override public void onAnimationEnd(Animator animation) {

				if( listener != null ){
					listener.onFrameEnd(frameType);
				}

				// The listener is notified before any drawable swap, so it still receives the
				// frame type when nextFrameResId replaces the image.
				if( nextFrameResId != 0 ){
					setImageResource(nextFrameResId);
					frameResId = nextFrameResId;
				}
			}
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
		animatorSet.start();
	}
}
