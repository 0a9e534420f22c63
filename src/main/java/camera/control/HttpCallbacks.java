/*
 * Runs HTTP GET and POST requests one at a time on background AsyncTasks and reports each result
 * to a listener on the main thread. Callers go through get or post. enqueue drops an older waiting
 * request for the same URL, appends the new task to a static queue and starts it if nothing is
 * running. Each task's onPostExecute calls runNext, which polls the queue and skips cancelled
 * tasks, so requests run in arrival order. The queue, the running task and the custom-client flag
 * are static, so every instance of the class shares them.
 */
package camera.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;

public class HttpCallbacks {
    private static final String TAG = "a";

    /**
     * onSuccess is called for status 200 or 202. onFailure gets the mapped error code if one was
     * set, else the HTTP status, plus the parsed errorcode or -1. onProgress is called once per
     * chunk read and returns a file path to stream the body into, or null to keep it in memory.
     */
    public interface ResponseListener {
        public void onSuccess(int statusCode, Map<String,String> headers, byte[] body);
        public void onFailure(int statusCode, Throwable error, int resultCode);
        public String onProgress(long size, long currentPos);
    }

    /**
     * Carries one request. doInBackground fills the result fields, and onPostExecute reads them on
     * the main thread to pick the listener call.
     */
    protected class RequestTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays 0 for a cancelled or unfinished task, and is set to -1 by handleError.
         */
        private int statusCode = 0;
        /**
         * Set only for errorcode 4001, or 1000 on the file-count URL. When set, it replaces the
         * HTTP status in onFailure.
         */
        private int errorCode = -1;
        /**
         * The errorcode from an error body as a number. It stays -1 when the body has no errorcode
         * or the code is not numeric.
         */
        private int resultCode = -1;
        private byte[] responseBody = null;
        private Map<String,String> responseHeaders = null;

        private Map<String,String> requestHeaders = null;
        private String url = null;
        private HttpEntity requestEntity= null;
        private ResponseListener callback = null;

        private Throwable error = null;
        /**
         * Used as both the connect and the socket timeout. A negative constructor argument keeps
         * 30000.
         */
        private int timeoutMillis = 30000;


        /**
         * Used by get, which passes a null entity, so the request becomes a GET and requestHeaders
         * is never read.
         */
        public RequestTask(String inUrl, HttpEntity inEntity, ResponseListener inCallback, int inTimeout) {
            url = inUrl;
            requestEntity = inEntity;
            callback = inCallback;
            if(inTimeout >= 0) {
                timeoutMillis = inTimeout;
            }
        }

        /**
         * The headers are copied onto the request only when the entity is non-null, that is, for a
         * POST.
         */
        public RequestTask(Map<String,String> inHeaders, String inUrl, HttpEntity inEntity, ResponseListener inCallback, int inTimeout) {
            requestHeaders = inHeaders;
            url = inUrl;
            requestEntity = inEntity;
            callback = inCallback;
            if(inTimeout >= 0) {
                timeoutMillis = inTimeout;
            }
        }

        /**
         * Clears the status and body, so a cancelled task keeps no partial result.
         */
        private boolean checkCancelled() {
            if(isCancelled()) {
                statusCode = 0;
                responseBody = null;
                return true;
            }
            return false;
        }

        /**
         * Lets cancelTask reach the listener when it reports a cancellation.
         */
        public ResponseListener getCallback() {
            return callback;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            DefaultHttpClient httpClient = null;
            HttpRequestBase httpRequest = null;

            // every exit closes the last client and re-enables the custom client; retries do not
            try {
                for(int i = 0; i <= 5; i++) {
                    try {
                        if (checkCancelled()) {
                            return null;
                        }
                        // The shared flag chooses between CameraHttpClient, built with the
                        // context, and a plain DefaultHttpClient, and the choice is made again on
                        // each attempt.
                        if (useCustomClient) {
                            httpClient = new CameraHttpClient(context);
                        } else {
                            httpClient = new DefaultHttpClient();
                        }
                        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutMillis);
                        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutMillis);

                        // Retries wait two seconds first. cancel(true) interrupts this sleep,
                        // which lands in the InterruptedException handler, and the later check
                        // covers a cancel that arrives without an interrupt.
                        if (i > 0) {
                            Thread.sleep(2000);
                            if (checkCancelled()) {
                                return null;
                            }
                        }

                        try {
                            // A null entity means GET; anything else is sent as a POST with the
                            // caller's headers. In both cases the URL first goes through toCamera.
                            if (requestEntity == null) {
                                httpRequest = new HttpGet(toCamera(url));
                            } else {
                                HttpPost post = new HttpPost(toCamera(url));
                                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                                    post.setHeader(entry.getKey(), entry.getValue());
                                }
                                post.setEntity(requestEntity);
                                httpRequest = post;
                            }
                            // Set after the caller's headers, so it replaces any User-Agent the
                            // caller passed.
                            httpRequest.setHeader("User-Agent", userAgent);
                            // Records the host that actually answered, which the 200 and 202
                            // branches read back.
                            BasicHttpContext httpContext = new BasicHttpContext();
                            HttpResponse res = httpClient.execute(httpRequest, httpContext);

                            statusCode = res.getStatusLine().getStatusCode();

                            // A header name that appears more than once keeps only its last value.
                            // X-Request-Url carries the URL as given, before toCamera rewrites it.
                            responseHeaders = new HashMap<String, String>();
                            for (Header header : res.getAllHeaders()) {
                                String key = header.getName();
                                String value = header.getValue();
                                responseHeaders.put(key, value);
                            }
                            responseHeaders.put("X-Request-Url", url);

                            if (statusCode == 200) {
                                HttpHost targetHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

                                String responseDomain = targetHost.getHostName();
                                // an answer from host "flashair" to a URL naming another host ends without a body
                                boolean isNormalRequest = !responseDomain.equals("flashair") || url.contains(responseDomain);
                                if (isNormalRequest) {
                                    HttpEntity htt = res.getEntity();
                                    long size = htt.getContentLength();
                                    // A known length is streamed in 1 MiB chunks. A length of -1
                                    // (unknown) falls through to the writeTo path below.
                                    if (-1 != size) {
                                        InputStream in = htt.getContent();
                                        byte[] buf = new byte[1024 * 1024];
                                        responseBody = null;
                                        ByteArrayOutputStream memory = null;
                                        int length = 0;
                                        long totalLength = 0;
                                        String path = null;
                                        FileOutputStream fos = null;
                                        try {
                                        while (true) {
                                            // The loop ends on end of stream (-1) or on a
                                            // zero-length read.
                                            length = in.read(buf, 0, buf.length);
                                            if (length <= 0) {
                                                break;
                                            }
                                            // A cancel during the download closes the file and
                                            // deletes the partial file before returning.
                                            if(checkCancelled()) {
                                                if(fos != null) {
                                                    fos.close();
                                                    new File(path).delete();
                                                }
                                                in.close();
                                                return null;
                                            }
                                            totalLength += length;
                                            // totalLength is the running byte count. Example: a
                                            // 2.5 MiB body gives onProgress calls with 1, 2 and
                                            // 2.5 MiB.
                                            if (callback != null) {
                                                path = callback.onProgress(size, totalLength);
                                            }
                                            // The first non-null path opens the file, later paths
                                            // are ignored, and from then on every chunk goes to
                                            // that file.
                                            if (path != null && fos == null) {
                                                fos = new FileOutputStream(path);
                                            } else if (memory == null && path == null) {
                                                memory = new ByteArrayOutputStream();
                                            }
                                            if (fos != null) {
                                                fos.write(buf, 0, length);
                                            } else if (memory != null) {
                                                memory.write(buf, 0, length);
                                            }
                                        }
                                        // File mode leaves the body null, so onSuccess gets only
                                        // headers. If no chunk was read, neither stream exists and
                                        // the body stays null.
                                        if (fos != null) {
                                            responseBody = null;
                                            fos.flush();
                                            fos.close();
                                        } else if (memory != null) {
                                            responseBody = memory.toByteArray();
                                        }
                                        } catch (IOException e) {
                                            // A write or read failure removes the partial file and
                                            // rethrows to the IOException handler, which ends the
                                            // task.
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException ignored) {
                                                }
                                                if (path != null) {
                                                    new File(path).delete();
                                                }
                                            }
                                            throw e;
                                        }
                                        in.close();
                                        return null;
                                    }
                                    // On OutOfMemoryError, writeTo is tried once more after a
                                    // garbage-collection request. A second OutOfMemoryError is an
                                    // Error, so none of the Exception handlers below catch it.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    try {
                                        htt.writeTo(baos);
                                    } catch (OutOfMemoryError e) {
                                        System.gc();
                                        htt.writeTo(baos);
                                    }
                                    responseBody = baos.toByteArray();
                                    baos.flush();
                                    baos.close();
                                }
                            } else {
                                // onPostExecute treats 202 as success, and no body is read for it
                                // here.
                                if (statusCode == 202) {
                                    HttpHost targetHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                                    targetHost.getHostName();
                                } else {
                                    // Any other status is a failure. Its body, when its length is
                                    // known, is searched for an errorcode element.
                                    responseBody = null;
                                    HttpEntity htt = res.getEntity();
                                    long size = htt.getContentLength();
                                    if (-1 != size) {
                                        InputStream in = htt.getContent();
                                        ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
                                        byte[] chunk = new byte[8192];
                                        long remaining = size;
                                        int n;
                                        // Reads in 8 KiB chunks, never asking for more than the
                                        // bytes left of Content-Length, and stops early at end of
                                        // stream.
                                        while (remaining > 0 && (n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining))) > 0) {
                                            errorBody.write(chunk, 0, n);
                                            remaining -= n;
                                        }
                                        in.close();
                                        // Decoded with the platform default charset.
                                        String ret = new String(errorBody.toByteArray());
                                        String code = null;
                                        int start = ret.indexOf("<errorcode>");
                                        int end = ret.indexOf("</errorcode>");
                                        if (start >= 0 && end >= 0) {
                                            // 11 is the length of the opening tag. Example:
                                            // "<errorcode>4001</errorcode>" yields "4001", which
                                            // sets both errorCode and resultCode to 4001.
                                            code = ret.substring(start + 11, end);
                                            if (code.equals("4001")) {
                                                errorCode = 4001;
                                            } else if (code.equals("1000")) {
                                                // Code 1000 is mapped only for the file-count
                                                // request. Elsewhere only resultCode becomes 1000.
                                                if (url.equals(baseUrl + "/get_dcffilenum.cgi")) {
                                                    errorCode = 1000;
                                                }
                                            }

                                            if (code != null && !code.equals("")) {
                                                try {
                                                    resultCode = Integer.valueOf(code);
                                                } catch (Exception e) {
                                                    // not a number: resultCode stays -1
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Any completed HTTP exchange ends the task, whatever its status; HTTP
                            // errors are not retried.
                            return null;
                        } catch (final IllegalArgumentException e) {
                            // Raised before the request is sent, for example for a malformed URL,
                            // so a retry would fail the same way.
                            handleError(e, httpRequest);
                            return null;
                        } catch (final SocketException e) {
                            handleError(e, httpRequest);
                            if (!useCustomClient) {
                                useCustomClient = true;
                                return null;
                            }
                            // retry with the default client
                            useCustomClient = false;
                            httpClient.getConnectionManager().shutdown();
                        } catch (final IOException e) {
                            handleError(e, httpRequest);
                            return null;
                        } catch (final IllegalStateException e) {
                            // handleError is not called here, so the next attempt starts with the
                            // status of this attempt still set.
                            if (useCustomClient) {
                                useCustomClient = false;
                            }
                            httpClient.getConnectionManager().shutdown();
                        } catch (final Exception e) {
                            handleError(e, httpRequest);
                            httpClient.getConnectionManager().shutdown();
                        }
                    } catch(final InterruptedException e) {
                        // Aborting frees the connection that the interrupted attempt might still
                        // hold.
                        if (httpRequest != null) {
                            httpRequest.abort();
                        }
                        return null;
                    }
                }
                // Reached only when all six attempts chose to retry; the result is whatever the
                // last attempt left.
                return null;
            } finally {
                // Only the last client still needs closing, because every retrying path shut its
                // own client down. Turning the flag back on limits a fallback to the default
                // client to the retries of this one task.
                if(httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
                if (!useCustomClient) {
                    useCustomClient = true;
                }
            }
        }

        /**
         * Aborting discards a half-read response. A status of -1 routes the task to onFailure.
         */
        private void handleError(Throwable e, HttpRequestBase httpRequest) {
            if (httpRequest != null) {
                httpRequest.abort();
            }
            statusCode = -1;
            error = e;
            responseBody = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(!isCancelled()) {
                if(callback != null) {
                    if (statusCode == 200 || statusCode == 202) {
                        if(callback != null) {
                            callback.onSuccess(statusCode, responseHeaders, responseBody);
                        }
                    } else {
                        if (errorCode != -1) {
                            callback.onFailure(errorCode, error, resultCode);
                        } else {
                            callback.onFailure(statusCode, error, resultCode);
                        }
                        // Dropped so the task does not keep a reference to the exception.
                        error = null;
                    }
                }
            }
            runNext();
        }
    }

    /**
     * Static, so tasks from every instance wait in one FIFO.
     */
    private static final LinkedList<RequestTask> pendingQueue = new LinkedList<RequestTask>();

    /**
     * Null means nothing is running, and the next enqueue starts its task immediately.
     */
    private static RequestTask currentTask = null;

    private String baseUrl;
    private String baseUrlSlash;
    private String userAgent;

    private Handler handler = null;
    /**
     * Static and shared by all tasks. It starts on and is set back on at the end of every task.
     */
    private static boolean useCustomClient = true;
    private static boolean hasExecutorApi;
    private Context context = null;

    static {
        // Checks by reflection whether AsyncTask declares executeOnExecutor. Any exception leaves
        // the flag false, and then plain execute() is used.
        boolean temp = false;
        try {
            Class<?> clazz = Class.forName("android.os.AsyncTask");
            Method[] methods = clazz.getDeclaredMethods();
            if (methods != null) {
                for (Method method : methods) {
                    if (method.getName().equals("executeOnExecutor")) {
                        temp = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        hasExecutorApi = temp;
    }

    /**
     * The camera's address as the code names it. The system property camera.address ("host" or
     * "host:port") sends what is addressed to it elsewhere.
     */
    public static final String CAMERA_ADDRESS = "192.168.0.10";

    /**
     * Returns the system property when set, else the built-in address.
     */
    public static String cameraAddress() {
        return System.getProperty("camera.address", CAMERA_ADDRESS);
    }

    public static String toCamera(String url) {
        return url.replaceFirst("^http://" + CAMERA_ADDRESS.replace(".", "\\.") + "(?=/|$)", "http://" + cameraAddress());
    }

    public static boolean isCustomClientEnabled() {
        return useCustomClient;
    }

    /**
     * The handler is bound to the main looper and carries the delayed resubmits that executeTask
     * posts.
     */
    public HttpCallbacks(Context inContext, String inBaseUrl, String inUserAgent) {
        baseUrl = inBaseUrl;
        baseUrlSlash = baseUrl + "/";
        userAgent = inUserAgent;
        handler = new Handler(Looper.getMainLooper());
        context = inContext;
    }

    /**
     * Skips cancelled tasks by recursing. An empty queue leaves currentTask null.
     */
    private synchronized void runNext() {
        currentTask = pendingQueue.poll();
        if (currentTask != null) {
            if (currentTask.isCancelled()) {
                runNext();
            } else {
                executeTask(currentTask);
            }
        }
    }

    /* GETコール  */
    public void get(String url, ResponseListener responseCallback, int timeoutMillis) {
        // Pass a negative timeout to keep the 30-second default.
        enqueue(new RequestTask(url, null, responseCallback, timeoutMillis));
    }

    /* POSTコール */
    public void post(Map<String,String> headers, String url, HttpEntity body, ResponseListener responseCallback, int timeoutMillis) {
        enqueue(new RequestTask(headers, url, body, responseCallback, timeoutMillis));
    }

    /* GET/POSTリクエストタスクの追加 */
    private void enqueue(HttpCallbacks.RequestTask requestTask) {
        // Only the first waiting task with an equal URL is cancelled, without calling its
        // onFailure, and the running task is left alone. Example: queue [A(u1), B(u2)] plus C(u1)
        // gives [B, C].
        cancelByUrl(requestTask.url, false);

        pendingQueue.add(requestTask);

        // Otherwise the new task waits until the running task's onPostExecute calls runNext.
        if (currentTask == null) {
            runNext();
        }
    }

    public void cancelAll() {
        cancelAllTasks(false);
    }
    public void cancelAllTasks(boolean callOnFailure) {
        // Removes delayed resubmits posted by executeTask, so none of them revive a request after
        // the cancel.
        handler.removeCallbacksAndMessages(null);
        int size = pendingQueue.size();
        AsyncTask task = currentTask;
        if (task != null) {
            task.isCancelled();
        }
        cancelCurrentAndQueued(callOnFailure);
    }

    /**
     * Clearing currentTask lets the next enqueue start at once, even while the interrupted
     * background thread is still unwinding.
     */
    private void cancelCurrentAndQueued(boolean callOnFailure) {
        cancelTask(currentTask, callOnFailure);
        currentTask = null;
        for(RequestTask t : pendingQueue) {
            cancelTask(t, callOnFailure);
        }
        pendingQueue.clear();
    }

    /**
     * A null URL does nothing, and the loop stops after the first match.
     */
    private void cancelByUrl(String url, boolean callOnFailure) {
        if(url == null) return;
        Iterator<RequestTask> iterator = pendingQueue.iterator();
        while (iterator.hasNext()) {
            RequestTask t = iterator.next();
            if(url.equals(t.url)) {
                cancelTask(t, callOnFailure);
                iterator.remove();
                break;
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker thread. With callOnFailure, the listener gets
     * onFailure(0, null, -1) at once on the calling thread.
     */
    private void cancelTask(RequestTask task, boolean callOnFailure) {
        if (task == null) return;
        task.cancel(true);
        if (callOnFailure) {
            HttpCallbacks.ResponseListener callback = task.getCallback();
            if (callback != null) {
                callback.onFailure(0, null, -1);
            }
        }
    }

    @SuppressLint("NewApi")
    private void executeTask(final RequestTask task) {
        try {
            if (hasExecutorApi) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch(RejectedExecutionException e) {
            // One second later, post builds a fresh task from the same fields and sends it through
            // enqueue, because an AsyncTask can run only once. Until then currentTask still holds
            // the rejected task, so new requests only queue up. The fresh task goes to the back of
            // the queue.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentTask == task) {
                        currentTask = null;
                    }
                    if (!task.isCancelled()) {
                        post(task.requestHeaders, task.url, task.requestEntity, task.callback, task.timeoutMillis);
                    }
                }
            }, 1000);
        }
    }
}
