/*
 * Listens for the response to the start-push request and works on CameraApplication's
 * package-private fields. A success reports its status and resets the shared retry count; only a
 * 200 also starts the remote connection's thread and marks push events as running. A failure is
 * retried after 2000 ms through RetryStartPushTask until the count reaches its limit.
 */
package jp.garvefen.oacentral;

import android.os.Handler;

import java.util.Map;

import camera.control.HttpCallbacks;

/**
 * Class Startpush Callback
 */
class StartPushCallback implements HttpCallbacks.ResponseListener {
    final CameraApplication app;
    final CameraApplication.ResultListener listener;
    StartPushCallback(CameraApplication app, CameraApplication.ResultListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
        if(200 == statusCode) {
            if(null != app.remoconClient) {
                try {
                    // Thread.start throws IllegalThreadStateException on a thread that was already
                    // started. That exception is caught, and pushEventRunning is then left
                    // unchanged.
                    app.remoconClient.thread.start();
                    app.pushEventRunning = true;
                } catch (IllegalThreadStateException e) {
                    e.printStackTrace();
                }
            }
        }
        if(listener != null) {
            listener.onResult(statusCode);
        }
        app.pushRetryCount = 0;
    }

    @Override
    public void onFailure(int statusCode, Throwable throwable, int resultCode) {
        String dbgTxt = "CameraApplication.startPushEvent error statusCode:" + statusCode + " venderCode:" + resultCode;
        // Example: the count starts at 0. Failures one to ten each schedule a retry, raising the
        // count to 10, and the eleventh failure reports its status and resets the count.
        if(10 > app.pushRetryCount) {
            // new Handler() binds to the calling thread's Looper, so the retry runs on the thread
            // that delivered this failure.
            Handler handler = new Handler();
            handler.postDelayed(new RetryStartPushTask(this), 2000) ;
            app.pushRetryCount++;
        } else {
            if (listener != null) {
                listener.onResult(statusCode);
            }
            app.pushRetryCount = 0;
        }
    }

    @Override
    public String onProgress(long size, long currentPos) {
        return null;
    }
}
