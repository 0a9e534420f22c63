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
     * @param command コマンド ID
     * @param packetType 送信か受信か
     * @param packet パケットの生データ
     * @param callbackId 通信開始時に渡された ID
     */
    void onPacketReceived( String deviceName, int command,
                           int packetType, byte[] packet, int callbackId
                         );

    /**
     * デバイスのサービス検出結果を受け取ります。
     *
     * @param uuids キャラクタリスティックの UUID リスト
     */
    void onServicesDiscovered( String deviceName, String deviceAddress,
                               ArrayList<String> uuids, int callbackId
                             );

    /**
     * カメラ情報の一覧を受け取ります。
     *
     * @param camera カメラ情報一覧
     */
    void onCameraListReceived( ArrayList<CameraInfo> camera, int callbackId );

    /**
     * 接続の変更通知を受け取ります。
     */
    void onConnectionChanged( String deviceName, int callbackId );

}
