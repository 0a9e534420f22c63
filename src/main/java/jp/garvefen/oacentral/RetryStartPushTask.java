/*
 * Runnable that StartPushCallback posts after a failed start; it calls startPushEvent again with
 * the same listener.
 */
package jp.garvefen.oacentral;

// 再接続用
class RetryStartPushTask implements Runnable {
    final StartPushCallback callback;
    RetryStartPushTask(StartPushCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        callback.app.startPushEvent(callback.listener);
    }
}
