package jp.garvefen.oacentral.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * PeriodicTimer executes a user function on 
 * delegate at specified intervals.
 *
 * The work is done on the thread that created the timer
 */
public abstract class PeriodicTimer {
	private TimerTask timerTask;
	private Timer timer;
	private int period = 0;
	private int delay = 0;
	/**
	 * The Handler is bound to the looper of the thread that creates this object, so onTick runs on
	 * that thread and that thread must have a looper.
	 */
	private Handler handler = new Handler();

	public PeriodicTimer() {
		timer = null;
		timerTask = null;
	}
	
	protected abstract void onTick();
	
	public void start(int delay, int period) {
		this.delay = delay;
		this.period = period;
		this.timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Ticks already posted when stop() runs are dropped, because timer is null
						// by then.
						if (null != timer) {
							onTick();
						}
					}
				});
			}
		};
		
		// A daemon timer is created on each start(); any previous one is cancelled first.
		if (null != this.timer) {
			this.timer.cancel();
		}
		this.timer = new Timer(true);
		this.timer.schedule(this.timerTask, this.delay, this.period);
	}
	
	public void stop() {
		if (null != this.timer && null != this.timerTask) {
			this.timer.cancel();
			this.timer = null;
		}
	}	
}
