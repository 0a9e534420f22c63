package app.cysarex;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * コントローラー通信の通知を受け取るリスナーです。
 *
 * @see CameraController#setListener(CameraListener)
 */
public interface CameraListener extends EventListener {

    /**
     * パケットの通知を受け取ります。
     *
     * @param packet パケットの生データ
     * @param mode 動作モード
     */
    void onPacketReceived( String action, int subAction,
                           int errorCode, byte[] packet, int mode
                         );

    /**
     * Wi‑Fi ネットワーク一覧を受け取ります。
     *
     * @param network SSID リスト
     */
    void onNetworksReceived( String action, String subAction,
                             ArrayList<String> network, int errorCode
                           );

    /**
     * カメラ情報の一覧を受け取ります。
     *
     * @param camera カメラ情報一覧
     */
    void onCameraListReceived( ArrayList<CameraInfo> camera, int errorCode );

    /**
     * 接続の変更通知を受け取ります。
     */
    void onConnectionChanged( String action, int errorCode );

}
