/*
 * Wraps android.util.Log level checks for one fixed tag and logs caller names.
 */
package jp.garvefen.oacentral.util;

import android.util.Log;

public class DebugLog {
	private static final String TAG = "c";

	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static boolean isInfoEnabled() {
		return Log.isLoggable(TAG, Log.INFO);
	}

	public static boolean isEnabled() {
		return isDebugEnabled();
	}

	public static void trace() {
		if (isDebugEnabled()) {
			// Index 1 is the method that called trace, since index 0 is trace itself.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
		}
	}

}
