/*
 * Holds the application-wide camera controller, Wi-Fi connector, settings and remote-control
 * connection, and runs the push-event lifecycle built on them. onCreate creates the live-view
 * controller and the Wi-Fi connector, and both SSID checks call that connector. The order is
 * connectRemocon, then setRemoconThread to attach a listener, then startPushEvent. A 200 start
 * response, handled by StartPushCallback, starts the connection's thread and sets
 * pushEventRunning. stopPushEvent and connectCamera undo this: they clear the flag and close the
 * connection, and connectCamera then joins the saved network or leaves the current one.
 */
package jp.garvefen.oacentral;

import android.app.Application;

import java.util.EventListener;
import java.util.Map;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import liveview.stream.LiveViewController;
import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.remocon.RemoteConnection;
import jp.garvefen.oacentral.remocon.RemoteConnection.ConnectionListener;

/**
 * カメラ制御クラス、Wi-Fi接続情報、設定値、リモコン通信を保持するアプリケーションクラス
 */
public class CameraApplication extends Application {
    /**
     * ログタグ用クラス名
     */
    static final String TAG = CameraApplication.class.getSimpleName();

    /**
     * カメラ制御クラスのインスタンスを内包する
     */
    private LiveViewController liveViewController = null;
    /**
     * Wi-Fi接続情報を内包する
     */
    private WifiConnector wifiConnector = null;

    /**
     * Preferencesクラスの内包する
     */
    private CameraPreferences preferences = null;
    // Remote用プロトコルクライアントクラス
    RemoteConnection remoconClient = null;
    /**
     * Receives a status code: the camera's response status on the push paths, or 200 when
     * stopPushEvent skips the request.
     */
    public interface ResultListener extends EventListener
    {
        void onResult(int result);
    }
    /**
     * Receives the outcome of connectCamera.
     */
    public interface ConnectCallback extends EventListener
    {
        void onConnectResult(int result);
    }
    private ConnectionListener pushThread = null;
    /**
     * Set true only when a 200 start response has started the remote connection's thread. While it
     * is true, startPushEvent returns at once. Only stopPushEvent clears it, and the field is
     * package-private so StartPushCallback can write it.
     */
    boolean pushEventRunning = false;
    private boolean connected = false;
    private String currentCamMode = null;
    private boolean camModeActive = false;
    /**
     * Picks connectCamera's branch: true joins the saved network and false leaves the current one.
     * It starts as true.
     */
    private boolean autoConnect = true;

    /**
     * Counts failed start attempts in a row on the application, not on a callback, so retries that
     * build new StartPushCallback objects still add to the same count. A success resets it, and so
     * does the final reported failure.
     */
    int pushRetryCount = 0;

    /**
     * カメラ制御クラスのインスタンスを外部へ提供する
     *
     * @return カメラ制御クラスのインスタンス
     */
    public LiveViewController getLiveViewController() {
        return liveViewController;
    }
    /**
     * Created on the first call and reused after that, so every caller shares one instance.
     */
    public CameraPreferences getPreferences() {
        if (null == preferences) {
            preferences = new CameraPreferences(this);
        }
        return preferences;
    }

    /**
     * Wi-Fi接続情報を外部へ提供する
     *
     * @return Wi-Fi接続情報
     */
    public WifiConnector getWifiConnector() {
        return wifiConnector;
    }

    /**
     * カメラとの接続状態を取得する
     *
     * @return 接続状態
     */
    public boolean isWifiConnected() {
        // Counts as connected only when the stored SSID is non-empty and equals the current SSID.
        // wifiConnector is created in onCreate, so this must not run before it.
        CysaRexDatabase aDatabase = (new CysaRexDatabase(getApplicationContext())).open();
        String preStoredSsid = "";
        if (aDatabase != null) {
            preStoredSsid = aDatabase.getWifiSsid();
            aDatabase.close();
        }

        String connectedSsid = wifiConnector.getConnectedSsid();
        if(connectedSsid != null) {
            // Every double quote is removed before the comparison, so an SSID reported as NET1
            // wrapped in quotes matches a stored NET1. A null SSID never matches.
            connectedSsid = connectedSsid.replace("\"", "");
        }
        // 同じSSIDの場合のみWi-Fi接続済として扱う
        return !((preStoredSsid.isEmpty()) || (!preStoredSsid.equals(connectedSsid)));
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isCamModeActive() {
        return this.camModeActive;
    }

    public boolean isPushEventRunning() {
        return this.pushEventRunning;
    }
    /**
     * Only creates a connection when none exists, so a second call keeps the old one. Call
     * disconnectRemocon first to get a fresh connection.
     */
    public void connectRemocon() {
        if(remoconClient == null) {
            remoconClient = new RemoteConnection(getApplicationContext(), "192.168.0.10", 65000);
        }
    }

    // Application onCreate function
    @Override
    public void onCreate() {
        super.onCreate();
        liveViewController = new LiveViewController();
        wifiConnector = new WifiConnector(getApplicationContext());
    }
    public void setCamModeActive(boolean state) {
        camModeActive = state;
    }
    public String getCurrentCamMode() { return currentCamMode; }
    public RemoteConnection getRemoconClient() {return remoconClient;}
    /**
     * 現在のカメラモード
     */
    public void setCurrentCamMode(String camMode) {
        currentCamMode = camMode;
        String dbgTxt = "CameraApplication.setCurrentCamMode() = " + currentCamMode;
    }
    /**
     * Push通知を停止し、リモコン通信を切断する。
     * 保存済みのSSIDに接続していない場合はカメラへの要求を行わない。
     */
    public int stopPushEvent(final ResultListener listener) {

        // The return value is always 0; the real outcome reaches the caller through listener.
        int result = 0;
        CysaRexDatabase aDatabase = (new CysaRexDatabase(getApplicationContext())).open();
        String preStoredSsid = "";
        if (aDatabase != null) {
            preStoredSsid = aDatabase.getWifiSsid();
            aDatabase.close();
        }
        String connectedSsid = wifiConnector.getConnectedSsid();
        if(connectedSsid != null) {
            connectedSsid = connectedSsid.replace("\"", "");
        }

        // When the phone is not on the saved network, no request is sent. The flag is cleared, the
        // connection is closed, and listener gets 200 as if the stop had succeeded.
        if ((preStoredSsid.isEmpty()) || (!preStoredSsid.equals(connectedSsid))) {
            pushEventRunning = false;
            disconnectRemocon();
                if (listener != null) {
                listener.onResult(200);
            }
            return result;
        }

        CameraApi api = new CameraApi(getApplicationContext(), "http://192.168.0.10", "OlympusCameraKit", 5000);
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if (listener != null) {
                    listener.onResult(statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, int resultCode) {
                String dbgTxt = "CameraApplication.stopPushEvent error statusCode:" + statusCode + " venderCode:" + resultCode;
                if (listener != null) {
                    listener.onResult(statusCode);
                }
            }

            @Override
            public String onProgress(long size, long currentPos) {
                return null;
            }
        });

        // These steps run whatever the response is, so the flag and the connection are dropped
        // even when the camera fails or never answers.
        pushEventRunning = false;
        api.stopPushEvent();
        disconnectRemocon();

        return result;
    }

    /**
     * Does nothing when no connection exists, and the listener is then not kept, so connectRemocon
     * must come first.
     */
    public void setRemoconThread(ConnectionListener listener) {
        if(remoconClient != null) {
            pushThread = listener;
            remoconClient.setListener(pushThread);
        }
    }
    /**
     * Stops and closes the connection, detaches its listener and drops the reference. Afterwards
     * getRemoconClient returns null and the next connectRemocon builds a new connection.
     */
    public void disconnectRemocon() {
        if(remoconClient != null) {
            remoconClient.stop();
            remoconClient.close();
            remoconClient.setListener(null);
            remoconClient = null;
        }
    }

    public void startPushEvent(final ResultListener listener) {
        // A retry from RetryStartPushTask also comes through here and builds a new request with a
        // new StartPushCallback. It is skipped if pushEventRunning was set in the meantime.
        if(pushEventRunning) {
            return;
        }
        CameraApi api = new CameraApi(getApplicationContext(), "http://192.168.0.10", "OlympusCameraKit", 5000);
        api.setCallback(new StartPushCallback(this, listener));

        // Sends the same value 65000 that connectRemocon passes to RemoteConnection.
        api.startPushEvent(String.valueOf(65000));
    }

    public void setConnected(boolean state) {
        this.connected = state;
    }

    public void setAutoConnect(boolean state) {
        this.autoConnect = state;
    }

    /**
     * Stops push events, then joins the saved camera network when auto connect is on, or leaves
     * the current network when it is off. The callback gets the Wi-Fi result code.
     */
    public void connectCamera(final ConnectCallback callback) {
        // The Wi-Fi step runs inside stopPushEvent's listener and ignores the result it gets, so
        // it starts only after the stop has reported, whether it succeeded or failed.
        stopPushEvent(new ResultListener() {
            @Override
            public void onResult(int result) {
                WifiConnector.ResultListener wifiListener = new WifiConnector.ResultListener() {
                    @Override
                    public void onResult(boolean success, int error) {
                        // Only the error code is passed on; the success flag is dropped.
                        if (callback != null) {
                            callback.onConnectResult(error);
                        }
                    }
                };
                if (autoConnect) {
                    wifiConnector.connectSaved(wifiListener, 60000);
                } else {
                    wifiConnector.disconnectCurrent(wifiListener);
                }
            }
        });
    }


}
