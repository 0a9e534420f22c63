/*
 * Drives the camera's main status screen. It wakes the camera over Bluetooth LE, joins its saved
 * Wi-Fi network, and shows battery and card details once connected. It can also push a downloaded
 * firmware file to the camera and start the update. BLE listeners, HTTP callbacks and camera push
 * events record progress in shared fields such as connectResult, screenState and firmupStep, and
 * they post numbered messages to MainHandler, which calls the matching fragment method on the main
 * thread. onResume reloads the saved credentials and image choice and picks how to reconnect,
 * while onPause drops the handler, cancels pending work and closes the firmware stream.
 */
package jp.garvefen.oacentral.opcmain;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.cysarex.CameraController;
import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;
import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.CameraPreferences;
import jp.garvefen.oacentral.ImageResources;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.guide.GuideMainActivity;
import jp.garvefen.oacentral.initwizard.WizardTopActivity;
import jp.garvefen.oacentral.opcsetting.FirmwareChecker;
import jp.garvefen.oacentral.opcsetting.SettingsOpcActivity;
import jp.garvefen.oacentral.remocon.CameraStatus;
import jp.garvefen.oacentral.remocon.ImageUtils;
import jp.garvefen.oacentral.remocon.RemoconActivity;
import jp.garvefen.oacentral.remocon.RemoconConstants;
import jp.garvefen.oacentral.remocon.RemoteConnection;
import jp.garvefen.oacentral.settings.SettingsMainActivity;
import jp.garvefen.oacentral.util.BitmapUtils;
import jp.garvefen.oacentral.util.PeriodicTimer;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Connection and update state lives in plain fields shared by the click listeners, the BLE and
 * HTTP callbacks and MainHandler. BLE service results and camera push events are handed to
 * mainHandler before they touch the screen, and most timed steps go through numbered messages so
 * onPause can cancel them.
 */
public class OpcInfoFragment extends Fragment {
    // タグ
    private static final String TAG = OpcInfoFragment.class.getSimpleName();

    // アプリケーション
    private static CameraApplication cameraApplication = null;

    // コネクタ
    private WifiConnector cameraConnection = null;
    /**
     * False while a Wi-Fi join started by connectWifi is still in flight; onPause cancels the
     * connector's attempt in that case, and retryConnection or a failed join set it back to true.
     */
    private boolean reconnectAllowed = true;

    // 画面状態
    private int screenState = 0;

    // 接続結果
    private int connectResult = 0;

    // フォント
    private Typeface fontTypeface;

    // ハンドラ
    private MainHandler mainHandler = null;

    // 接続中の回転アニメーション
    private ObjectAnimator rotation = null;

    // BLE
    private CameraController bleClient = null;
    /**
     * BLE and Wi-Fi credentials are read from CysaRexDatabase on every onResume; an empty
     * savedSsid means no camera has been set up, which sends connectCamera to the setup wizard
     * instead of connecting.
     */
    private String deviceName = "";
    private String bleAddress = "";
    private String blePasscode = "";
    private String savedSsid = "";
    private String savedPassword = "";
    private boolean savedSecure = false;

    // その他
    private String mainImagePath = "";
    /**
     * Preference-backed choice of the circle image: a non-empty mainImagePath wins, otherwise a
     * value of 0 or more indexes ImageResources.mainImageResIds, and -1 falls back to its fifth
     * entry in loadMainImage.
     */
    private int mainImagePos = -1;
    /**
     * Display density refreshed on every onResume; isTouchOnImage multiplies its 80 dp hit radius
     * by it.
     */
    private float density = 1.0f;

    // カメラの状態を保存
    private CameraStatus cameraState = new CameraStatus();

    // 再接続処理
    private int backResultCode = 0;
    /**
     * True when this screen hands off to another activity; onPause and clearCameraCallback then
     * stop the application's push events. The device-settings and camera-action paths set it false
     * so push events keep running for those screens. backResultCode, set from the device-settings
     * and firmware-complete screens, is read by onResume.
     */
    private boolean isFromAnotherActivity = false;
    /**
     * Set on each onResume from a trial BLE session; when false the Bluetooth and power-on icons
     * are set and then hidden in both layouts.
     */
    private boolean isBleSupported = false;

    // 接続中覆い処理
    private PeriodicTimer backAnimeTopTimer = null;
    /**
     * Weight, from 0 to 100, given to the first gradient image; the second image gets 100 minus
     * this value. backAnimeTopPattern flips which drawable each image shows every time the height
     * wraps.
     */
    private int backAnimeTopHeight = 0;
    private boolean backAnimeTopPattern = false;

    /**
     * True from showConnected until showNotConnected; fetchCameraState, getPropValue,
     * powerOffCamera and both mode-switch methods return early while it is false.
     */
    private boolean connected = false;

    // ファームアップ処理
    private boolean isFirmUpping = false;
    /**
     * The update-available dialog, kept so onPause can dismiss it; isFirmUpping is set when this
     * dialog is built and cleared when an update attempt ends.
     */
    private AlertDialog firmupDlg = null;

    // カメラ情報の表示が完了しているか
    private boolean cameraReady = false;
    /**
     * Determinate progress dialog used during the firmware transfer; showProgressDialog only
     * builds a new one while this is null.
     */
    private ProgressDialog prgDialog = null;

    // リモコン用クライアント
    private RemoteConnection remoConnect = null;

    // モード変更の結果通知用コールバック
    private ModeCallback modeCallback = null;

    // リスナー
    //
    // ガイド表示ボタン
    private View.OnClickListener guideBtnListener = new View.OnClickListener() {
        // Passes the current connection flag to the guide screen and leaves under request code 12.
        @Override
        public void onClick(View v) {
            // 切断検出を解除
            cameraConnection.unregisterDisconnectReceiver();

            // ガイドアクティビティ動作
            Intent intent = new Intent(OpcInfoFragment.this.getActivity(), GuideMainActivity.class);
            // 接続状態を渡す
            intent.putExtra("Connected", connected);
            // The disconnect receiver was unregistered just above, so leaving for another screen
            // is not handled as a lost camera; showConnected installs a new disconnect listener
            // when the connected layout returns.
            startActivityForResult(intent, 12);

            // 別の画面への遷移開始
            isFromAnotherActivity = true;
        }
    };

    // 設定表示ボタン
    private View.OnClickListener settingBtnListener = new View.OnClickListener() {
        // Opens the app's own settings screen under request code 13, with the same
        // disconnect-receiver handling as the guide button.
        @Override
        public void onClick(View v) {
            // 切断検出を解除
            cameraConnection.unregisterDisconnectReceiver();

            // アプリ本体の設定アクティビティを動作
            Intent intent = new Intent(OpcInfoFragment.this.getActivity(), SettingsMainActivity.class);
            startActivityForResult(intent, 13);

            // 別の画面への遷移開始
            isFromAnotherActivity = true;
        }
    };

    // 接続ボタン
    private View.OnTouchListener connectTchListener = new View.OnTouchListener(){
        // Starts a connection only when the touch-down falls inside the circular image area; every
        // event of the gesture is consumed, including those outside the circle.
        public boolean onTouch(View v, android.view.MotionEvent event) {
            // X,Y位置取得
            float tchX = event.getX();
            float tchY = event.getY();

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(isTouchOnImage(tchX, tchY)) {
                    // タッチ位置が画像上の場合
                    // BLE接続処理を実行
                    ((OpcMainContainerActivity)getActivity()).applyTabState(1);
                    getCameraApplication().setCamModeActive(false);
                    // BLEを開始
                    connectCamera();
                    // Clearing the application's connected flag re-arms the one-time low-battery
                    // message shown by updateCameraInfoView.
                    getCameraApplication().setConnected(false);
                }
            }
            // performClick keeps accessibility click handling in step with this touch handler;
            // returning true claims the whole gesture for this view.
            v.performClick();
            return true;
        }
    };

    // Easy Connectボタン
    private View.OnClickListener easyconnectBtnListener = new View.OnClickListener() {
        // The text link opens the setup wizard under request code 19, the same screen
        // connectCamera opens when no SSID is saved.
        @Override
        public void onClick(View v) {
            // 切断検出を解除
            cameraConnection.unregisterDisconnectReceiver();

            // イージーコネクトのアクティビティを動作
            Intent intent = new Intent(OpcInfoFragment.this.getActivity(), WizardTopActivity.class);
            startActivityForResult(intent, 19);

            // 別の画面への遷移開始
            isFromAnotherActivity = true;
        }
    };

    // 機器設定ボタン
    private View.OnClickListener opcSettingsBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 接続されてるかチェック
            boolean is_connected = isConnectedToCamera();
            // Only acts while the phone is on the saved camera SSID; a tap at any other time is
            // ignored without a message.
            if(is_connected == true) {
                // WiFiが接続されている

                // 切断検出を解除
                cameraConnection.unregisterDisconnectReceiver();
                // 確認ダイアログ表示
                showSettingsConfirm();

                // False so that onPause leaves the application's push events running while the
                // device-settings screen is open.
                isFromAnotherActivity = false;
            }
        }
    };

    // カメラ動作ボタン
    private View.OnClickListener cameraActionBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until updateCameraInfoView has filled in the first camera status
            // and set cameraReady.
            if (! cameraReady) {
                return;
            }
            // アラートダイアログ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            String messageStr = getResources().getString(R.string.IDS_OA_MSG_LENS_EXTEND);
            alertDialog.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 接続されてるかチェック
                    boolean is_connected = isConnectedToCamera();
                    // The connection is checked again when OK is pressed, because the link may
                    // have dropped while the dialog was open.
                    if(is_connected == true) {
                        // WiFiが接続されている

                        // 画面遷移中フラグを引き下げ
                        isFromAnotherActivity = false;

                        // 一旦キャッシュをクリア
                        getActivity().deleteFile("Thumbnail.jpg");

                        // 切断検出を解除
                        cameraConnection.unregisterDisconnectReceiver();

                        // リモコンアクティビティ動作
                        Intent intent = new Intent(OpcInfoFragment.this.getActivity().getApplicationContext(), RemoconActivity.class);
                        // Before this, the app-private Thumbnail.jpg was deleted and the
                        // disconnect receiver unregistered; the remote-control screen runs under
                        // request code 11.
                        startActivityForResult(intent, 11);
                    }
                }
            });

            alertDialog.setNegativeButton(R.string.ID_CANCEL, null);

            // ダイアログメッセージ表示
            alertDialog.setMessage(messageStr);
            AlertDialog alert = alertDialog.create();
            alert.show();

            // ダイアログ文字拡大
            Utilities.applyLargeText(alert);
        }
    };

    // ビューアー起動ボタン
    private View.OnClickListener appLinkBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 切断検出を解除
            cameraConnection.unregisterDisconnectReceiver();

            // ビューアーの起動インテントを取得
            String VIEWER_PACKAGE = "jp.garvefen.oaviewer";
            // The viewer is started through its launch intent in a new task, with this app's
            // package passed as an extra, and this activity then finishes; when the viewer is not
            // installed the launch intent is null and a download prompt appears instead.
            Intent activityIntent = null;
            Intent launchIntent = ((OpcMainContainerActivity)getActivity()).getPackageManager().getLaunchIntentForPackage(VIEWER_PACKAGE);
            if (launchIntent != null) {
                // 呼び出し元を渡して新しいタスクで起動
                activityIntent = launchIntent;
                activityIntent.putExtra("OLYMPUS_AIR:CallingAppPackage", "jp.garvefen.oacentral");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // アクティビティを起動
                startActivity(activityIntent);

                // アプリを落とす
                getActivity().finish();
            } else {
                // アプリのダウンロード確認表示
                showViewerDownloadDialog();
            }
        }
    };

    // メイン画像設定ボタン
    private View.OnTouchListener selectImgTchListener = new View.OnTouchListener(){
        // Opens the image-choice dialog only when the touch-down lands inside the circle; like the
        // connect button, it consumes every event of the gesture.
        public boolean onTouch(View v, android.view.MotionEvent event) {
            // X,Y位置取得 (isTouchOnImage compares against the frame's position in its parent)
            float tchX = event.getX() + v.getX();
            float tchY = event.getY() + v.getY();

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(isTouchOnImage(tchX, tchY)) {
                    // タッチ位置が画像上の場合
                    // ダイアログを起動
                    showMainImageDialog();
                }
            }
            v.performClick();
            return true;
        }
    };

    // リモコンのイベント受信
    private RemoteConnection.ConnectionListener remoconListener = new RemoteConnection.ConnectionListener() {
        // Errors from the remote-control link are ignored; only type 2 packets are passed to
        // onCamEvent as camera events.
        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onData(int type, int eventId, byte[] data) {
            if (2 == type) {
                onCamEvent(eventId, data);
            }
        }
    };

    // 回転角度
    private int rotationAngle = 0;

    // ファーム更新種別
    private int firmupDataType = 0;

    // ファーム転送
    private InputStream firmwareInputStream = null;
    /**
     * firmwareSize is the update file's total length and firmwareSent the bytes already handed to
     * the camera; sendFirmwareInfo resets firmwareSent to 0, and each chunk advances it by the
     * bytes actually read.
     */
    private long firmwareSize = 0;
    private long firmwareSent = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dispatches on the request code chosen where each screen was started: 16 Bluetooth enable, 18
     * built-in image list, 20 firmware-complete screen, 21 Wi-Fi settings, 31 and 30 the two image
     * pickers, and 14 device settings. onResume runs after this and acts on connectResult and
     * backResultCode.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 16) {
            // BL有効化イベント
            if (Activity.RESULT_OK == resultCode) {
                // 18 makes the next onResume call connectCamera again; 49 is simply another
                // non-zero result, so a later handleConnectResult ends the attempt with it.
                connectResult = 18;
            } else {
                connectResult = 49;
            }

        } else if (requestCode == 18) {
            // 背景画像選択
            if(Activity.RESULT_OK == resultCode) {
                if(data != null) {
                    // The returned value is stored under the position key and the path key is
                    // cleared, so loadMainImage takes the bundled-image branch on the next resume.
                    int mainImageResId = data.getIntExtra("SELECTED_IMAGE_RES_ID", R.drawable.main_img01);

                    if(mainImageResId >= 0) {
                        // 画像を設定
                        CameraPreferences preferences = getCameraApplication().getPreferences();
                        preferences.putInt("KEY:app.MainImagePos", mainImageResId);
                        preferences.putString("KEY:app.MainImagePath", "");
                    }
                }
            }

        } else if (requestCode == 20) {
            // ファーム更新完了画面からの戻り
            backResultCode = resultCode;
            // Clearing firmupStep keeps onResume from treating this return as an interrupted
            // update and powering the camera off.
            firmupStep = 0;

        } else if (requestCode == 21) {
            // WiFi設定画面からの戻り
            connectResult = 17;

        } else if (requestCode == 31) {
            // 画像選択ダイアログ
            Uri uri = null;
            // A missing intent or a missing data URI is handled exactly like a cancelled pick, and
            // nothing is saved.
            boolean sdGaleleryFailed = false;

            if (data == null || data.getData() == null) {
                sdGaleleryFailed = true;
            }

            boolean selectNone = false;
            if (Activity.RESULT_OK != resultCode || sdGaleleryFailed) {
                selectNone = true;
            }

            if(!selectNone) {
                uri = data.getData();

                // ギャラリーの画像を取得
                if (!"media".equals(uri.getHost())) {
                    // Only URIs whose host is media are accepted; any other host shows the
                    // load-failure message and leaves the saved choice unchanged.
                    String messageStr = getResources().getString(R.string.ID_FAILED_TO_LOAD_IMAGE);
                    showMessageDialog(messageStr);
                    return;
                }

                // 画像ファイルのパスを取得
                String imgPath = BitmapUtils.getPathFromUri(getActivity(), uri);
                // An empty path leaves the current choice as it is without a message, while a path
                // that is not an existing regular file shows the load-failure message.
                if (! imgPath.isEmpty()) {
                    File imgFile = new File(imgPath);
                    if (imgFile.isFile() && imgFile.exists()) {
                        mainImagePath = imgPath;

                        // メイン画像をセット
                        CameraPreferences preferences = getCameraApplication().getPreferences();
                        // Saving a path sets the position to -1, so loadMainImage reads the file
                        // rather than a bundled image.
                        preferences.putString("KEY:app.MainImagePath", mainImagePath);
                        preferences.putInt("KEY:app.MainImagePos", -1);

                    } else {
                        String messageStr = getResources().getString(R.string.ID_FAILED_TO_LOAD_IMAGE);
                        showMessageDialog(messageStr);
                    }
                }
            }

        } else if (requestCode == 30) {
            // 画像選択ダイアログ(ドキュメント)
            if (data == null) {
                // A cancelled document picker returns no intent, and the saved choice stays as it
                // was.
                return;
            }
            Uri uri = data.getData();

            // Uriからファイルパスを取得
            String code = "";
            // code collects the resolved file path; any provider or ID form that cannot be
            // resolved leaves it empty, and an empty path is then ignored without a message.
            if (DocumentsContract.isDocumentUri(getActivity(), uri)) {

                // ExternalStorageDocumentsの場合
                if (uri.getAuthority().equals("com.android.externalstorage.documents")) {

                    // Documents IDをデコードする
                    String imgKey = DocumentsContract.getDocumentId(uri);
                    // External-storage document IDs have the form volume:relative/path; for
                    // primary:DCIM/a.jpg the result is the external storage directory plus
                    // /DCIM/a.jpg, while any other volume leaves code empty.
                    String[] split = imgKey.split(":");

                    if (2 > split.length) {
                        return;
                    }
                    if ("primary".equalsIgnoreCase(split[0])) {
                        code = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                    // DownloadsProviderの場合
                } else if (uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Only purely numeric download IDs are looked up; for an ID of 42 the query
                    // goes to the public downloads URI with 42 appended and reads its DATA column.
                    if (!id.matches("\\d+")) {
                        return;
                    }
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    if (contentUri != null) {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);

                        if (cursor != null) {

                            // The DATA column of the first row, when there is one, is the file
                            // path; the cursor is closed in either case.
                            if (cursor.moveToFirst()) {
                                code = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }

                    // MediaProviderの場合
                } else if (uri.getAuthority().equals("com.android.providers.media.documents")) {
                    // Persist URI permissions
                    int takeFlags = data.getFlags();
                    // Only the read-grant bit of the returned flags is kept, because
                    // takePersistableUriPermission accepts read and write grants only; the grant
                    // keeps the document readable later.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Media document IDs look like image:1234; only the image type is resolved, by
                    // querying the external images table for _id 1234, and other types leave code
                    // empty.
                    final String[] split = docId.split(":");

                    if (2 > split.length) {
                        return;
                    }

                    String[] proj = { MediaStore.Images.Media.DATA};

                    final String type = split[0];
                    if ("image".equals(type)) {
                        final Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if (mediaUri != null) {
                            final String selection = "_id=?";
                            final String[] selectionArgs = new String[] { split[1] };
                            Cursor cursor = getActivity().getContentResolver().query(mediaUri, proj, selection, selectionArgs, null);

                            if (cursor != null) {

                                if (cursor.moveToFirst()) {
                                    code = cursor.getString(0);
                                }
                                cursor.close();
                            }
                        }
                    }
                }
            }

            // 画像ファイルのパスを取得
            String imgPath = code;
            // The resolved path goes through the same acceptance rule as the ACTION_PICK branch
            // above.
            if (! imgPath.isEmpty()) {
                File imgFile = new File(imgPath);
                if (imgFile.isFile() && imgFile.exists()) {
                    mainImagePath = imgPath;

                    // メイン画像をセット
                    CameraPreferences preferences = getCameraApplication().getPreferences();
                    preferences.putString("KEY:app.MainImagePath", mainImagePath);
                    preferences.putInt("KEY:app.MainImagePos", -1);

                } else {
                    String messageStr = getResources().getString(R.string.ID_FAILED_TO_LOAD_IMAGE);
                    showMessageDialog(messageStr);
                }
            }

        } else if (requestCode == 14) {
            // 機器設定画面からの戻り
            backResultCode = resultCode;
            // Clearing firmupStep on return from device settings keeps onResume from showing the
            // interrupted-update prompt.
            firmupStep = 0;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cached in the static field that the mode-switch callbacks
        // read.
        cameraApplication = getCameraApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_opc_info, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // 画面点灯維持を解除
        ((OpcMainContainerActivity)getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The existing callbacks of the application's push events are only released when this
        // screen handed off to another activity.
        if (isFromAnotherActivity) {
            // アクティビティ遷移時
            // 保持しているカメラのコールバックは無効
            getCameraApplication().stopPushEvent(null);
        }

        // Pending BLE timeout (102), Wi-Fi start (104) and status refresh (105) messages are
        // removed before the handler is dropped; callbacks that arrive later find mainHandler null
        // and skip their posts.
        if (mainHandler != null) {
            if (mainHandler.hasMessages(102)) {
                mainHandler.removeMessages(102);
            }
            if (mainHandler.hasMessages(104)) {
                mainHandler.removeMessages(104);
            }
            if (mainHandler.hasMessages(105)) {
                mainHandler.removeMessages(105);
            }

            // ハンドラ解除
            mainHandler = null;
        }

        // 接続結果の処理
        handleConnectResult();

        // handleConnectResult has already released the BLE client; reconnectAllowed false means
        // connectWifi's join is still running, so the connector is told to cancel it.
        if (cameraConnection != null) {
            // 接続処理中なら中止する
            if (! reconnectAllowed) {
                cameraConnection.cancelConnect();
            }
        }

        // cameraReady is cleared so the camera-action button stays inert until the next status
        // fetch completes.
        cameraReady = false;

        // 処理中ダイアログを閉じる
        dismissCustomDialog();
        dismissProgressDialog();

        // ファームアップ
        if(isFirmUpping) {
            // A shown update offer is dismissed and isFirmUpping cleared, so the offer can appear
            // again once the camera status is read after returning.
            if (firmupDlg.isShowing()) {
                firmupDlg.dismiss();
            }
        }
        firmupDlg = null;
        isFirmUpping = false;
        // Closing the stream mid-transfer means the next sendFirmwareData call reopens the file
        // where the bytes sent so far end.
        if (firmwareInputStream != null) {
            try {
                firmwareInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        firmwareInputStream = null;

        // 回転アニメーション終了
        cancelRotation();

        // 接続済みの時 グラデ動作終了
        if (backAnimeTopTimer != null) {
            // The gradient timer is stopped and dropped here; startGradientAnimation creates a
            // fresh one when the connected layout is shown again.
            backAnimeTopTimer.stop();
            backAnimeTopTimer = null;
        }
    }

    /**
     * Rebuilds what onPause released, reloads the saved credentials and image choice, then picks
     * one entry path in priority order: a camera mode change in progress, an interrupted firmware
     * update, a disconnect reported by a returning screen, a granted Bluetooth enable, the
     * first-launch guide, or a plain check of the current Wi-Fi network.
     */
    @Override
    public void onResume() {
        super.onResume();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        disp.getMetrics(outMetrics);
        // At a density of 2.0 the touch radius in isTouchOnImage is 160 pixels.
        density = outMetrics.density;

        if (cameraConnection == null) {
            // The connector is the application's shared instance, fetched once and kept across
            // pauses.
            cameraConnection = getCameraApplication().getWifiConnector();
        }

        if (mainHandler == null) {
            mainHandler = new MainHandler(this);
        }

        // フォント取得
        fontTypeface = Typeface.createFromAsset(getActivity().getAssets(), "MT_AIR_FONT.ttf");

        // 動画残時間を囲む括弧
        TextView left = getView().findViewById(R.id.txtOpcRemMovieLeft);
        TextView right = getView().findViewById(R.id.txtOpcRemMovieRight);
        left.setText("(");
        left.setTypeface(fontTypeface);
        right.setText(")");
        right.setTypeface(fontTypeface);

        // クリックリスナー設定
        setClickListeners();

        // メイン画像を取得
        CameraPreferences preferences = getCameraApplication().getPreferences();
        // Read again on every resume, which picks up values that onActivityResult wrote just
        // before this method ran.
        mainImagePath = preferences.getString("KEY:app.MainImagePath", "");
        mainImagePos = preferences.getInt("KEY:app.MainImagePos", -1);

        // イージーコネクトフォント
        String connectStr = getResources().getString(R.string.IDS_OA_START_INITIAL_SETUP);
        Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(connectStr);
        UnderlineSpan uSpan = new UnderlineSpan();
        // The underline span covers the whole text of the setup link.
        wordToSpan.setSpan(uSpan, 0, connectStr.length(), wordToSpan.getSpanFlags(uSpan));
        ((TextView)getView().findViewById(R.id.txtEasyConnect)).setText(wordToSpan, TextView.BufferType.SPANNABLE);

        CysaRexDatabase ssidTable = new CysaRexDatabase(getActivity()).open();
        // If the database cannot be opened the credentials keep their previous values.
        if (ssidTable != null) {
            // SSIDを取得
            savedSsid = ssidTable.getWifiSsid();
            savedPassword = ssidTable.getWifiPassword();
            savedSecure = ssidTable.getWifiChangePassword();
            deviceName = ssidTable.getBleDeviceName();
            blePasscode = ssidTable.getBlePasscode();
            bleAddress = ssidTable.getBleAddress();

            ssidTable.close();
        }

        // BLE利用可能かチェック
        CameraController dummyClient = new CameraController(getActivity().getApplicationContext());
        // A throwaway controller tests whether a BLE session can start; any non-zero result,
        // including 130 for Bluetooth off, marks BLE as unsupported for this resume and hides its
        // icons.
        int result = dummyClient.startSession(1);
        if (result != 0) {
            isBleSupported = false;
        } else {
            isBleSupported = true;
        }

        // Any gradient left from an earlier connected state is stopped before the layout is
        // chosen.
        stopGradientAnimation();

        if(getCameraApplication().isCamModeActive()) {
            // カメラモード変更中は未接続表示
            showNotConnected();
            // Clearing backResultCode here keeps a stale result from applying on the next resume.
            backResultCode = 0;
            return;
        }

        // ファームアップ途中で戻った場合は電源オフを促す
        if(3 == firmupStep) {
            // firmupStep 3 is set when the post-transfer check starts, so a resume at that step
            // means the update was left mid-way; both the button and cancelling power the camera
            // off and show the idle layout.
            isFirmUpping = false;
            firmupStep = 0;
            // アラートダイアログ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setPositiveButton(R.string.IDS_CAMERA_OFF, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // アプリのカメラ状態をリセット
                    powerOffCamera();
                    showNotConnected();
                    backResultCode = 0;
                }
            });
            alertDialog.setCancelable(true);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // アプリのカメラ状態をリセット
                    powerOffCamera();
                    showNotConnected();
                    backResultCode = 0;
                }
            });
            alertDialog.setMessage(R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN);
            AlertDialog alert = alertDialog.create();
            alert.show();
            // ダイアログ文字拡大
            Utilities.applyLargeText(alert);
            return;
        }

        // Push events from the previous session are stopped before deciding the layout;
        // showConnected starts them again through connectRemocon.
        getCameraApplication().stopPushEvent(null);

        // 復帰時再接続
        isFromAnotherActivity = true;

        // backResultCode 100 comes back from the device-settings or firmware-complete screen and
        // shows the idle layout; the later branches only run when it is anything else.
        if(100 == backResultCode) {
            // 機器からの切断で復帰
            showNotConnected();
            backResultCode = 0;

        } else if(18 == connectResult) {
            // Bluetooth有効化後の再接続
            connectCamera();

        } else if(true == ((OpcMainContainerActivity)getActivity()).isGuideShown()) {
            // 起動時ガイド表示中
            ((OpcMainContainerActivity)getActivity()).setGuideShown(false);
            showNotConnected();
            backResultCode = 0;

            // After the startup guide, a connection attempt starts at once on top of the idle
            // layout.
            connectCamera();

        } else {
            // false lets the current Wi-Fi SSID decide between the connected and not-connected
            // layouts.
            onConnectionChecked(false);
        }
    }

    // カメラが見つからない場合のダイアログ表示
    private void showRadioWaveNotFound() {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // Shown from the disconnect listener installed by showConnected; nothing is shown once the
        // fragment has no view.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setPositiveButton(R.string.IDS_CLOSE, null);

        String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_RADIOWAVE_SWITCH_ON_AND_CONFIRM_WIFI);
        alertDialog.setMessage(errMsg);

        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    // 画像選択画面を開く
    @SuppressLint("InlinedApi")
    private void openImagePicker() {
        // Before KitKat the gallery is opened with ACTION_PICK under request 31, later versions
        // use the document picker under request 30; each onActivityResult branch resolves its URI
        // to a file path differently.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            int requestCode = 0;
            Intent intent;

            if (android.os.Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT) {
                // API Level 19未満
                intent = new Intent(Intent.ACTION_PICK);
                requestCode = 31;
            } else {
                // API Level 19以上
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                requestCode = 30;
            }

            intent.setType("image/*");
            // EXTRA_LOCAL_ONLY asks the picker to offer only content already stored on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // 対応するアクティビティがある場合のみ起動
            if (intent.resolveActivity(activity.getPackageManager()) != null)  {
                // Starting only when some activity resolves the intent means a device without a
                // picker silently does nothing.
                startActivityForResult(intent, requestCode);
            }

        } catch (ActivityNotFoundException e) {
            // nothing to do
        }
    }

    // ビューアーアプリのダウンロード
    private void downloadViewer() {
        // 機器と切断
        cameraConnection.disconnectCurrent(null);

        // The camera was already told to disconnect; after five seconds, without waiting for that
        // result, the viewer's store page opens and this activity finishes.
        if (null == mainHandler) {
            return;
        }

        // プログレス表示開始
        showCustomProgress(null);

        // 機器との切断完了を待たずにストアへ遷移
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissCustomDialog();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=jp.garvefen.oaviewer"));

                startActivity(intent);
                getActivity().finish();
            }
        }, 5000);
    }

    // メイン画像変更ダイアログ
    private void showMainImageDialog() {
        // Item 0 opens the built-in image list under request 18; item 1 opens the device picker;
        // both mark the screen as handing off.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        Resources res = getResources();
        final CharSequence[] items = {res.getString(R.string.IDS_OA_OLYMPUS_AIR_IMAGE),
                res.getString(R.string.IDS_OA_SELECT_IMAGE) };

        alertDialog.setTitle(R.string.IDS_OA_SELECT_MAIN_IMAGE);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 切断検出を解除
                cameraConnection.unregisterDisconnectReceiver();

                if (0 == which) {
                    try {
                        // 画像選択アクティビティ動作
                        Intent intent = new Intent(OpcInfoFragment.this.getActivity().getApplicationContext(), ImageSelectActivity.class);
                        startActivityForResult(intent, 18);

                        // 別の画面への遷移開始
                        isFromAnotherActivity = true;

                    } catch (ActivityNotFoundException anfe) {
                        // Activityが無い場合は、何もしない
                    }
                } else if (1 == which) {
                    // 内部ギャラリーから選択
                    openImagePicker();

                    // 別の画面への遷移開始
                    isFromAnotherActivity = true;
                }
            }
        });
        alertDialog.setNegativeButton(R.string.IDS_CLOSE, null);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    // 未接続時の画面表示
    private void showNotConnected() {
        // 接続中のグラデーション表示を停止
        stopGradientAnimation();

        // 画面に紐づくViewが無い場合は処理終了
        if (getView() == null) {
            return;
        }

        // レイアウトを表示
        View mainLayout = getView().findViewById(R.id.layoutOpcInfo);
        // Resets to the idle layout with grey icons and the connect button, clears connected and
        // cameraReady, closes the guide and drops the keep-screen-on flag; applyScreenState cases
        // 1 and -1 use it as their base layout. The gradient is stopped even when there is no
        // view.
        View connectLayout = getView().findViewById(R.id.layoutConnect);
        View noConnectLayout = getView().findViewById(R.id.layoutNoConnect);

        // 未接続時
        int bkgRes = R.drawable.a02d91_bkg;
        mainLayout.setBackgroundResource(bkgRes);
        connectLayout.setVisibility(View.INVISIBLE);
        noConnectLayout.setVisibility(View.VISIBLE);

        // カメラアイコン表示
        setOpcIcons(false, 1, true);
        // Without BLE support the Bluetooth and power-on icons are set grey and then hidden.
        if (isBleSupported) {
            setBluetoothIcons(false, 1, true);
            setPowonIcons(false, 1, true);
        } else {
            setBluetoothIcons(false, 1, false);
            setPowonIcons(false, 1, false);
        }
        setWifiIcons(false, 1, true);
        View layoutCircle = getView().findViewById(R.id.layoutPowOnCircle);
        View layoutConnectBtn = getView().findViewById(R.id.layoutConnectButton);
        TextView msgText = getView().findViewById(R.id.txtOpcMessage);
        TextView easyConnectText = getView().findViewById(R.id.txtEasyConnect);

        layoutCircle.setVisibility(View.INVISIBLE);
        layoutConnectBtn.setVisibility(View.VISIBLE);
        msgText.setText("");
        msgText.setVisibility(View.INVISIBLE);
        easyConnectText.setVisibility(View.VISIBLE);

        // Disconnect detection is dropped while not connected; showConnected is what installs a
        // listener again.
        cameraConnection.unregisterDisconnectReceiver();

        // ガイドを閉じる
        OpcMainContainerActivity activity = ((OpcMainContainerActivity)getActivity());
        activity.hideGuide();
        connected = false;

        cameraReady = false;

        // 画面点灯無制限の終了
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 機器設定の確認ダイアログ表示
    private void showSettingsConfirm() {
        // OK opens the device-settings screen under request 14, whose result clears firmupStep and
        // sets backResultCode.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        Resources res = getResources();

        String messageText = res.getString(R.string.IDS_OA_MSG_LENS_EXTEND) + "\n";
        messageText += res.getString(R.string.IDS_OA_DO_NOT_OPERATE_OPC);

        alertDialog.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // 機器設定アクティビティ動作
                Intent intent = new Intent(OpcInfoFragment.this.getActivity().getApplicationContext(), SettingsOpcActivity.class);
                startActivityForResult(intent, 14);
            }
        });
        alertDialog.setNegativeButton(R.string.ID_CANCEL, null);

        alertDialog.setMessage(messageText);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    // ファーム更新可能の確認ダイアログ表示
    private void showFirmupAvailable() {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // 表示中なら何もしない
        if(isFirmUpping) {
            // Runs on every status refresh while an update file of the expected size exists, so
            // this flag is what keeps repeated refreshes from stacking offers.
            return;
        }

        // ファームアップ途中で戻った場合は電源オフ
        if(3 == firmupStep) {
            // A step of 3 means the previous update stopped after its transfer; instead of
            // offering again, the error message is shown and the camera powered off.
            isFirmUpping = false;
            firmupStep = 0;
            // アラートダイアログ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // カメラの電源を切る
                    powerOffCamera();
                }
            });

            alertDialog.setCancelable(true);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // アプリのカメラ状態をリセット
                    powerOffCamera();
                }
            });

            alertDialog.setMessage(R.string.IDS_OA_MSG_ERR_SETTINGS);
            AlertDialog alert = alertDialog.create();
            alert.show();
            // ダイアログ文字拡大
            Utilities.applyLargeText(alert);
            return;
        }

        // Reset before building a fresh offer; startFirmupFlow moves firmupStep to 2 once the user
        // confirms.
        firmupDlg = null;
        firmupStep = 0;                 // ファームアップステップ

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        String buttonText = getResources().getString(R.string.IDS_OA_TRANSFER);
        alertDialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The battery reading stored by getPropValue is looked up in
                // RemoconConstants.batteryLevels; anything other than 3, including a reading
                // missing from the map, refuses the update and powers the camera off.
                String fwVer = cameraState.getFwVersion();
                Integer batValue = RemoconConstants.batteryLevels.get(fwVer);
                if ((batValue == null) || (3 != batValue)) {
                    String messageText = getResources().getString(R.string.IDS_OA_MSG_BATTERY_IS_NOT_ENOUGH_TO_FIRMUP);

                    // 処理中ダイアログを閉じる
                    dismissCustomDialog();

                    // アラートダイアログ表示
                    showMessageDialog(messageText);
                    // カメラの電源を切る
                    powerOffCamera();

                    isFirmUpping = false;
                    firmupStep = 0;
                    return;
                }

                // 処理中ダイアログ表示
                showCustomProgress(null);

                // The spinner shown just before stays up through the mode switches; each path
                // after the maintenance switch closes it before the transfer dialog appears.
                startFirmupFlow();
            }
        });

        String cancelText = getResources().getString(R.string.ID_CANCEL);
        // Declining the offer, or cancelling it with back, powers the camera off.
        alertDialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // カメラの電源を切る
                powerOffCamera();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // アプリのカメラ状態をリセット
                powerOffCamera();
            }
        });

        // Set before the dialog is shown, so a status refresh arriving meanwhile returns early and
        // onPause knows to dismiss it.
        isFirmUpping = true;

        // メッセージ表示
        Resources onResumeRes = getResources();
        String messageStr = onResumeRes.getString(R.string.IDS_OA_FIRM_AVAILABLE) + "\n\n";
        messageStr += onResumeRes.getString(R.string.IDS_OA_MSG_LENS_EXTEND_ASTER);
        alertDialog.setMessage(messageStr);

        AlertDialog alert = alertDialog.create();
        alert.show();
        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);

        firmupDlg = alert;
    }

    // WiFi設定画面オープン
    private void openWifiSettings() {
        // The result comes back under request 21, which sets connectResult to 17.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 21);
    }

    /**
     * Rotates the circle 10 degrees per animator and starts the next step from onAnimationEnd, so
     * the loop runs until rotation is null when a step ends. The duration is abs((180 - angle) /
     * 4): 45 ms at 0, 20 ms at 100, 0 at 180, and 42 ms at 350 because -170 / 4 truncates to -42.
     */
    private void animatePowOnCircle() {
        if(getView() == null) {
            return;
        }
        View layoutCircle = getView().findViewById(R.id.layoutPowOnCircle);
        rotation = ObjectAnimator.ofFloat(layoutCircle, "rotation", rotationAngle, rotationAngle + 10);
        rotation.setDuration(Math.abs((180 - rotationAngle) / 4));
        rotation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // 動作中にキャンセルされていないか確認
                if(rotation != null) {
                    rotationAngle += 10;
                    // After 350 the next start would be 360, the same position as 0, so the angle
                    // wraps.
                    if(350 < rotationAngle) {
                        rotationAngle = 0;
                    }
                    rotation = null;

                    // 10度回す
                    animatePowOnCircle();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        rotation.start();
    }

    /**
     * Animates the top band by shifting layout weight between two stacked images on each timer
     * tick: the first grows by 2 and the second shrinks by 2, so their weights always sum to 100.
     */
    private void startGradientAnimation() {
        // 上側グラデーション動作
        final LinearLayout backAnime = getActivity().findViewById(R.id.layoutBackAnimeTop);

        // タイマー起動
        backAnimeTopTimer = new PeriodicTimer() {
            @Override
            protected void onTick() {
                // Ticks that arrive after the view is gone change nothing.
                if(getView() == null) {
                    return;
                }

                ImageView img01 = getActivity().findViewById(R.id.imgGrad);
                ImageView img02 = getActivity().findViewById(R.id.imgGradRev);

                backAnimeTopHeight += 2;

                // Past 100 the height restarts at 0 and the two drawables swap; counting from 0
                // that happens on the 51st tick, after which the opposite pattern grows again.
                if(100 < backAnimeTopHeight) {
                    backAnimeTopHeight = 0;
                    backAnimeTopPattern = !backAnimeTopPattern;

                    // 画像をセット
                    if(backAnimeTopPattern == true) {
                        img01.setImageResource(R.drawable.a02d25_bkg_cl_2);
                        img02.setImageResource(R.drawable.a02d25_bkg_cl);
                    } else {
                        img01.setImageResource(R.drawable.a02d25_bkg_cl);
                        img02.setImageResource(R.drawable.a02d25_bkg_cl_2);
                    }
                }

                // 加重値へ設定
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)img01.getLayoutParams();
                params.weight = backAnimeTopHeight;
                backAnime.updateViewLayout(img01, params);
                // 加重値へ設定
                params = (LinearLayout.LayoutParams)img02.getLayoutParams();
                params.weight = 100 - backAnimeTopHeight;
                backAnime.updateViewLayout(img02, params);
            }
        };

        // The band is made visible once the timer runs; stopGradientAnimation hides it again.
        backAnimeTopTimer.start(0, 100);
        // 上側表示
        backAnime.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point of a connection attempt. Without a saved SSID it opens the setup wizard;
     * otherwise it starts a BLE session through initBle and branches on the result: 0 searches for
     * the camera over BLE, 130 asks to enable Bluetooth unless airplane mode is on, 129 skips BLE
     * and joins Wi-Fi directly, and any other value just re-enables the tabs.
     */
    private void connectCamera() {
        if(savedSsid.isEmpty()) {
            // 切断検出を解除
            cameraConnection.unregisterDisconnectReceiver();

            // イージーコネクトのアクティビティを動作
            Intent intent = new Intent(getActivity(), WizardTopActivity.class);
            startActivityForResult(intent, 19);

            // 別の画面への遷移開始
            isFromAnotherActivity = true;
            return;
        }

        OpcMainContainerActivity activity = ((OpcMainContainerActivity)getActivity());
        activity.applyTabState(1);

        // BLEを開始
        if (bleClient == null) {
            bleClient = new CameraController(getActivity().getApplicationContext());
        }

        // 接続結果破棄
        connectResult = 0;

        // connectResult was cleared just above, so handleConnectResult only sees this attempt's
        // outcome; initBle installs the listener that carries the rest of the BLE phase.
        int result = initBle();
        if (result == 0) {
            animatePowOnCircle();

            // 画面状態をセット
            if (mainHandler != null) {
                screenState = 1;
                mainHandler.sendEmptyMessage(100);
            }

            // The saved device name and address are used with a 10000 timeout; outcomes arrive
            // through the listener set in initBle.
            bleClient.connectWithAuth(deviceName, bleAddress, 10000);

            // 画面状態をセット
            if(mainHandler != null) {
                screenState = 1;
                mainHandler.sendEmptyMessage(100);
            }

        } else if (result == 130) {
            // 機内モードチェック
            if(Utilities.isAirplaneModeOn(getActivity().getApplication())) {
                // In airplane mode the attempt ends with the error layout and the Wi-Fi hint
                // dialog instead of a Bluetooth request.
                screenState = -1;
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(100);
                }

                String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                showWifiDialog(errMsg);
                activity.applyTabState(0xFFFF);
                return;
            }
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable result returns under request 16; this attempt's client is released now,
            // and onResume calls connectCamera again when the user agreed.
            startActivityForResult(intent, 16);

            if (bleClient != null) {
                bleClient.disconnect();
                bleClient.finalize();
                bleClient = null;
            }

        } else if (result == 129) {
            // Result 129 goes straight to the Wi-Fi searching layout and a join with a 30000
            // lifetime.
            animatePowOnCircle();

            // 画面状態をセット
            screenState = 3;
            if(mainHandler != null) {
                mainHandler.sendEmptyMessage(100);
            }
            connectWifi(30000);

        } else {
            activity.applyTabState(0xFFFF);
        }
    }

    // ファーム更新チェック
    private void checkFirmware() {
        // Step
        firmupStep = 3;

        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {
            // Asks the camera whether the transferred firmware can be applied, with firmupStep 3
            // marking this phase. A 200 reply posts 203 to poll the status; another status fails
            // and deletes the file, while a transport failure fails but keeps it.
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if(200 == statusCode) {
                    // 成功時
                    if(mainHandler != null) {
                        mainHandler.sendEmptyMessage(203);
                    }
                } else {
                    // 失敗
                    showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "SettingsOpcFirmInfoFragment.startFirmCheck error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 処理中ダイアログを閉じる
                dismissCustomDialog();

                // Keeping the file lets checkFirmwareFile offer the update again after a
                // reconnect.
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        // ファーム更新チェック要求
        api.checkFirmwareUpdate();

        // 処理中ダイアログ表示
        showCustomProgress(getResources().getString(R.string.IDS_OA_FIRMWARE_CHECKING_OPC));
    }

    // ファーム更新開始
    private void startFirmup() {
        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {
            // Starts the update on the camera; the reply body carries a <status> element, and only
            // Success leads to the completion screen.
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                // 処理中ダイアログを閉じる
                dismissCustomDialog();

                String content = "";
                if (body != null) {
                    try {
                        content = new String(body, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "SettingsOpcFirmInfoFragment.startFirmup content=" + content);

                String resultStr = "";
                // The status is the text between <status> and </status>; the 8 added to the start
                // index is the length of <status>, so <status> Success </status> yields Success
                // after trimming.
                int statrtIndex = content.indexOf("<status>");
                int endIndex = content.indexOf("</status>");

                if((0 <= statrtIndex) && (0 <= endIndex)) {
                    statrtIndex += 8;
                    resultStr = content.substring(statrtIndex, endIndex).trim();

                    if (!resultStr.isEmpty()) {
                        // 現在のファーム状態を確認する
                        if (resultStr.equals("Success")) {
                            // firmupStep 9 marks a finished update; the completion screen returns
                            // under request 20, and the success call to showFirmupError deletes
                            // the file and its stored settings without showing a message.
                            firmupStep = 9;
                            Intent intent = new Intent(getActivity().getApplicationContext(), CompleteFirmupActivity.class);
                            startActivityForResult(intent, 20);

                            // 別の画面への遷移開始
                            isFromAnotherActivity = true;

                            showFirmupError(true, 0, true);
                        } else {
                            // 失敗
                            showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "SettingsOpcFirmInfoFragment.startFirmup error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 処理中ダイアログを閉じる
                dismissCustomDialog();

                // 完了画面に飛ばないケース
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        api.updateFirmware();
    }

    // 回転アニメーション停止
    private void cancelRotation() {
        // rotation is nulled after end() so later calls do nothing.
        if (rotation != null) {
            rotation.end();
            rotation = null;
        }
    }

    /**
     * The tick timer is stopped even when the fragment is detached, but the band is only hidden
     * while an activity is attached.
     */
    private void stopGradientAnimation() {
        if (backAnimeTopTimer != null) {
            backAnimeTopTimer.stop();
            backAnimeTopTimer = null;
        }

        if(getActivity() == null) {
            return;
        }
        final LinearLayout backAnime = getActivity().findViewById(R.id.layoutBackAnimeTop);
        backAnime.setVisibility(View.INVISIBLE);
    }

    // メイン処理
    //
    // BLE接続結果の処理
    private void handleConnectResult() {
        // Runs for message 101 with a BLE outcome, for message 102 after it sets 146, and from
        // onPause. A pending timeout is removed first so a late 102 cannot overwrite a result
        // already being handled.
        if (mainHandler != null && mainHandler.hasMessages(102)) {
            mainHandler.removeMessages(102);
        }

        // Wi-Fi接続へ進む
        if (17 == connectResult) {
            // Result 17 starts Wi-Fi one second later through message 104 and switches to the
            // power-on layout; with no handler, as in onPause, nothing is scheduled.
            if (mainHandler != null) {
                mainHandler.sendEmptyMessageDelayed(104, 1000);
                screenState = 2;
                mainHandler.sendEmptyMessage(100);
            }

        } else if (connectResult != 0) {
            if (cameraConnection != null) {
                // 接続処理中なら中止
                cameraConnection.cancelConnect();
            }

            // 回転アニメーション終了
            cancelRotation();

            // Any other non-zero result stops the Wi-Fi attempt and the circle, then checks the
            // SSID, which still shows connected if the phone is already on the camera's network.
            onConnectionChecked(false);

            // 146 comes from the timeout message; on Android 6.0 and later the location hint is
            // added when neither GPS nor network location is enabled.
            if (146 == connectResult) {
                // 機器との接続ができない旨表示
                String messageStr = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_RADIOWAVE_SWITCH_ON);

                // 位置情報設定確認を 6.0以上で必要とする
                if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                    if (!isLocationEnabled()) {
                        String locationMessage = getResources().getString(R.string.IDS_ENABLE_LOCATION_SETTING_IN_DEVICE);
                        messageStr += ("\n" + locationMessage);
                    }
                }
                showMessageDialog(messageStr);
                // Only this branch clears connectResult; other failure values stay until the next
                // connectCamera resets them.
                connectResult = 0;

                // 下部タブをアクティブ
                ((OpcMainContainerActivity)getActivity()).applyTabState(0xFFFF);
            }
        }

        // BLE切断
        if (bleClient != null) {
            // The BLE client is released for every result, including the move to Wi-Fi, because
            // the BLE phase ends once a result is handled.
            bleClient.disconnect();
            bleClient.finalize();
            bleClient = null;
        }
    }

    // バッテリー/撮影枚数/動画残時間表示
    private void updateCameraInfoView() {
        // 各種有効無効設定
        View view = getView();
        // Runs on message 103 after fetchCameraState parsed a status: it fills the battery and
        // card views, checks for a pending update file, re-enables the three buttons that
        // showConnected disabled, and sets cameraReady.
        View batteryLayout = view.findViewById(R.id.layoutBatteryInfo);
        View cardLayout = view.findViewById(R.id.layoutCardInfo);

        View batteryNormalImageView = view.findViewById(R.id.imgOpcBatteryLow);
        View batteryWarningImageView = view.findViewById(R.id.imgOpcBatteryMid);
        View batteryLowImageView = view.findViewById(R.id.imgOpcBatteryHi);
        TextView remainCountTextView = view.findViewById(R.id.txtOpcRemainCount);
        TextView remMovieLeftTextView = view.findViewById(R.id.txtOpcRemMovieLeft);
        TextView remMovieTextView = view.findViewById(R.id.txtOpcRemMovie);
        TextView remMovieRightTextView = view.findViewById(R.id.txtOpcRemMovieRight);

        // バッテリー状態表示
        batteryLayout.setVisibility(View.VISIBLE);
        // The battery reading that getPropValue stored through setFwVersion is mapped through
        // RemoconConstants.batteryLevels; a reading missing from the map gives -1.
        Integer battLvlValue = RemoconConstants.batteryLevels.get(cameraState.getFwVersion());
        int battLvl = (battLvlValue != null) ? battLvlValue : -1;
        switch(battLvl) {
            case -1:
                // Level not known yet: the icons are left as they are
                break;

            case 3:
                // 残量 高
                batteryNormalImageView.setVisibility(View.INVISIBLE);
                batteryWarningImageView.setVisibility(View.INVISIBLE);
                batteryLowImageView.setVisibility(View.VISIBLE);

                // Levels 2 and 3 clear the application's connected flag, which re-arms the
                // low-battery message; the default branch shows that message once and sets the
                // flag so later refreshes stay silent.
                getCameraApplication().setConnected(false);
                break;

            case 2:
                // 残量 中
                batteryNormalImageView.setVisibility(View.INVISIBLE);
                batteryWarningImageView.setVisibility(View.VISIBLE);
                batteryLowImageView.setVisibility(View.INVISIBLE);

                getCameraApplication().setConnected(false);
                break;

            default:
                // 残量 低
                batteryNormalImageView.setVisibility(View.VISIBLE);
                batteryWarningImageView.setVisibility(View.INVISIBLE);
                batteryLowImageView.setVisibility(View.INVISIBLE);

                if (! getCameraApplication().isConnected()) {
                    getCameraApplication().setConnected(true);
                    String messageStr = getResources().getString(R.string.IDS_OA_MSG_BATTERY_LOW);
                    showMessageDialog(messageStr);
                }
                break;
        }

        // 残り枚数表示
        cardLayout.setVisibility(View.VISIBLE);
        // For card status 18 or 16 dashes replace the shot count and movie time.
        if(18 != cameraState.getCardStatus() && 16 != cameraState.getCardStatus()) {
            // カードが使用可能なとき
            remainCountTextView.setText(String.valueOf(cameraState.getCardRemainNum()));
            remainCountTextView.setTypeface(fontTypeface);
            remMovieLeftTextView.setText("(");
            remMovieLeftTextView.setTypeface(fontTypeface);
            remMovieRightTextView.setText(")");
            remMovieRightTextView.setTypeface(fontTypeface);

            // 秒表示
            SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Remaining movie seconds are formatted as a clock time in UTC so no local offset is
            // added: 3725 seconds shows as 01:02:05.
            dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            long videoSec = cameraState.getCardRemainSec() * 1000L;
            remMovieTextView.setText(dateFmt.format(new Date(videoSec)));
            remMovieTextView.setTypeface(fontTypeface);
        } else {
            // カードが使用できないときは「----」を表示
            remainCountTextView.setText("----");
            remainCountTextView.setTypeface(fontTypeface);
            remMovieLeftTextView.setText("(");
            remMovieLeftTextView.setTypeface(fontTypeface);
            remMovieTextView.setText("--:--:--");
            remMovieTextView.setTypeface(fontTypeface);
            remMovieRightTextView.setText(")");
            remMovieRightTextView.setTypeface(fontTypeface);
        }

        // ファーム更新ファイル有無確認
        checkFirmwareFile();
        // The update-file check runs before these buttons are enabled, so an offer can appear as
        // soon as the first status arrives.
        getView().findViewById(R.id.imgOpcEasyCam).setEnabled(true);
        getView().findViewById(R.id.imgOpcSetting).setEnabled(true);
        getView().findViewById(R.id.imgOpcViewer).setEnabled(true);

        ((OpcMainContainerActivity)getActivity()).applyTabState(0xFFFF);

        cameraReady = true;
    }

    /**
     * Applies the screenState field; MainHandler runs this on message 100, and every sender sets
     * the state just before posting. -1 and 1 start from showNotConnected, 4 switches to
     * showConnected, and 3 and 5 replace the connect button with the rotating circle.
     */
    private void applyScreenState() {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // カメラ動作状態を表示
        View mainLayout = getView().findViewById(R.id.layoutOpcInfo);
        View layoutCircle = getView().findViewById(R.id.layoutPowOnCircle);
        View layoutConnectBtn = getView().findViewById(R.id.layoutConnectButton);
        View layoutCircleImg = getView().findViewById(R.id.imgPowOnCircle);
        View layoutCircleImgCl = getView().findViewById(R.id.imgPowOnCircleCl);
        TextView msgText = getView().findViewById(R.id.txtOpcMessage);
        TextView easyConnectText = getView().findViewById(R.id.txtEasyConnect);

        OpcMainContainerActivity activity = ((OpcMainContainerActivity)getActivity());
        switch (screenState) {
            case -1: {
                // エラー時初期表示
                cancelRotation();
                showNotConnected();
                break;
            }
            // 0 leaves the layout unchanged.
            case 0:
                break;
            case 1:
                // 初期表示
                showNotConnected();

                layoutCircle.setVisibility(View.VISIBLE);
                layoutConnectBtn.setVisibility(View.INVISIBLE);
                layoutCircleImg.setVisibility(View.INVISIBLE);
                layoutCircleImgCl.setVisibility(View.VISIBLE);
                easyConnectText.setVisibility(View.INVISIBLE);
                msgText.setVisibility(View.VISIBLE);
                msgText.setText(R.string.IDS_OA_BLE_SERCHING);
                // 画面点灯を維持
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case 2:
                // The power-on text shown below is replaced by the Wi-Fi connecting text half a
                // second later, provided the view still exists.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if (getView() == null) {
                                    return;
                                }
                                TextView msgText = getView().findViewById(R.id.txtOpcMessage);
                                msgText.setText(R.string.IDS_OA_WIFI_CONNECTING);
                            }
                        },
                        500);
                msgText.setVisibility(View.VISIBLE);
                msgText.setText(R.string.IDS_OA_AIR_POWER_ON);

                // カメラアイコン表示
                setOpcIcons(false, 2, true);
                setBluetoothIcons(false, 2, true);
                setPowonIcons(false, 2, true);
                setWifiIcons(false, 1, true);
                break;

            // Wi-Fi-only path: the Bluetooth and power-on icons are set blue and then hidden
            // because that phase was skipped.
            case 3:
                // 接続初期画面表示
                layoutCircle.setVisibility(View.VISIBLE);
                layoutConnectBtn.setVisibility(View.INVISIBLE);
                layoutCircleImg.setVisibility(View.INVISIBLE);
                layoutCircleImgCl.setVisibility(View.VISIBLE);
                easyConnectText.setVisibility(View.INVISIBLE);
                msgText.setText(R.string.IDS_OA_WIFI_SERCHING);
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if (getView() == null) {
                                    return;
                                }
                                TextView msgText = getView().findViewById(R.id.txtOpcMessage);
                                msgText.setText(R.string.IDS_OA_WIFI_CONNECTING);
                            }
                        },
                        500);
                msgText.setVisibility(View.VISIBLE);
                // カメラアイコン表示
                setOpcIcons(false, 2, true);
                setBluetoothIcons(false, 2, false);
                setPowonIcons(false, 2, false);
                setWifiIcons(false, 1, true);

                // 画面点灯を維持
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case 4:
                cancelRotation();
                showConnected();
                break;

            // Follows a camera being found in the BLE scan: Bluetooth blue, power-on still grey.
            case 5:
                // 接続初期画面表示
                layoutCircle.setVisibility(View.VISIBLE);
                layoutConnectBtn.setVisibility(View.INVISIBLE);
                layoutCircleImg.setVisibility(View.INVISIBLE);
                layoutCircleImgCl.setVisibility(View.VISIBLE);
                easyConnectText.setVisibility(View.INVISIBLE);

                msgText.setVisibility(View.VISIBLE);
                msgText.setText(R.string.IDS_OA_BLE_CONNECTING);

                // カメラアイコン表示
                setOpcIcons(false, 2, true);
                setBluetoothIcons(false, 2, true);
                setPowonIcons(false, 1, true);
                setWifiIcons(false, 1, true);
                break;
        }
    }

    /**
     * prgDialog is only reset when it was showing, after which showProgressDialog can build a new
     * one.
     */
    private void dismissProgressDialog() {
        // 進捗ダイアログを閉じる
        if (prgDialog != null) {
            if (prgDialog.isShowing()) {
                prgDialog.dismiss();
                prgDialog = null;
            }
        }
    }

    // 処理中ダイアログを閉じる
    private void dismissCustomDialog() {
        // The spinner is found by the same tag showCustomProgress gives it; nothing happens when
        // none is attached.
        Fragment progCustDialog = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
        if (null != progCustDialog) {
            if (progCustDialog instanceof CustomDialogFragment) {
                ((CustomDialogFragment)progCustDialog).dismiss();
            }
        }
    }

    /**
     * Called once the phone is on the camera's SSID. Three seconds later, if the handler still
     * exists, the connected layout is scheduled one more second on and the stored change-password
     * flag is cleared. reconnectAllowed turns true at once, so onPause no longer cancels the
     * connector.
     */
    private void retryConnection() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 3秒後に接続完了表示
                if (mainHandler != null) {
                    screenState = 4;
                    mainHandler.sendEmptyMessageDelayed(100, 1000);

                    CysaRexDatabase ssidTable = new CysaRexDatabase(getActivity().getApplicationContext()).open();
                    if (ssidTable != null) {
                        ssidTable.updateWifiChangePassword(false);
                        ssidTable.close();
                    }
                }
            }
        }, 3000);

        reconnectAllowed = true;
    }

    // アプリケーション
    private CameraApplication getCameraApplication() {
        // Returns null when the fragment is not attached to an activity.
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return (CameraApplication)activity.getApplication();
    }

    // カメラ情報取得
    private void fetchCameraState() {
        // Reads the camera state while connected: a 200 body is parsed into cameraState and 103
        // posted to refresh the views; any other status or a transport failure switches to the
        // error layout and offers Wi-Fi settings.
        if (!connected) {
            return;
        }

        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if(200 == statusCode) {
                    // カメラ状態を解析
                    cameraState.parseStatus(body);

                    // UIをアップデート
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(103);
                    }
                } else {
                    // 取得失敗時は未接続表示にしてWi-Fi設定を促す
                    screenState = -1;
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(100);
                    }

                    String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                    showWifiDialog(errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "OpcInfoFragment.getCameraState error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 取得失敗時は未接続表示にしてWi-Fi設定を促す
                screenState = -1;
                if(mainHandler != null) {
                    mainHandler.sendEmptyMessage(100);

                    String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                    showWifiDialog(errMsg);
                }
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        // カメラ情報の更新
        api.getState();
    }

    /**
     * Polls the firmware status after checkFirmware: Success posts 204 to start the update, Busy
     * posts 203 again after 5000 ms, and an empty body, a missing tag or any other text fails and
     * deletes the file.
     */
    private void fetchFirmStatus() {
        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if(200 == statusCode) {
                    // 成功時
                    String content = "";
                    if (body != null) {
                        try {
                            content = new String(body, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty body, including one that could not be decoded, fails the update and
                    // deletes the file.
                    if (content.isEmpty()) {
                        // 処理中ダイアログを閉じる
                        dismissCustomDialog();

                        showFirmupError(false, R.string.IDS_OA_MSG_ERR_SETTINGS, true);
                        return;
                    }

                    Log.d(TAG, "SettingsOpcFirmInfoFragment.getFirmStatus content=" + content);
                    final int RESULT_NONE = -1;
                    final int RESULT_SUCCESS = 1;

                    int checkResult = RESULT_NONE;
                    String resultStr = "";
                    int statrtIndex = content.indexOf("<status>");
                    int endIndex = content.indexOf("</status>");

                    if ((0 <= statrtIndex) && (0 <= endIndex)) {
                        statrtIndex += 8;
                        resultStr = content.substring(statrtIndex, endIndex).trim();

                        if (!resultStr.isEmpty()) {
                            // 現在のファーム状態を確認する
                            if (resultStr.equals("Success")) {
                                checkResult = RESULT_SUCCESS;

                            } else if (resultStr.equals("Busy")) {
                                // 5秒待ち
                                if (mainHandler != null) {
                                    mainHandler.sendEmptyMessageDelayed(203, 5000);
                                }
                                return;
                            }
                        }
                    }

                    // RESULT_NONE is left when the tags are missing, the status is empty, or the
                    // text is neither Success nor Busy.
                    if(RESULT_NONE == checkResult) {
                        // 処理中ダイアログを閉じる
                        dismissCustomDialog();

                        // ファーム更新失敗
                        showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);

                    } else {
                        // 更新実行へ
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(204);
                        }
                    }

                } else {
                    // 進捗ダイアログを閉じる
                    dismissProgressDialog();

                    // ファームアップ失敗の通知を表示
                    showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "SettingsOpcFirmInfoFragment.getFirmStatus error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 進捗ダイアログを閉じる
                dismissProgressDialog();

                // ファームアップ失敗の通知を表示
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        // ファーム状態取得
        api.getFirmwareStatus();
    }

    /**
     * Lens-update path only: the camera's firmware list must hold exactly one entry whose hard
     * code equals the model ID saved with the download; then sendFirmwareInfo starts the transfer,
     * otherwise the no-lens message is shown and the file is kept.
     */
    private void fetchFirmVersions() {
        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                // 処理中ダイアログを閉じる
                dismissCustomDialog();

                if (200 == statusCode) {
                    String modelID = "";

                    // 成功時
                    // ファーム更新対象のモデルIDを取得
                    CameraPreferences preferences = ((CameraApplication)getActivity().getApplication()).getPreferences();
                    modelID = preferences.getString("KEY:app.FirmupModelID", "");

                    FirmwareChecker checker = new FirmwareChecker(getActivity());
                    checker.parseProductIds(body);
                    boolean isValidVersion = false;
                    // ファームウエアの個数を取得
                    List<FirmwareChecker.FirmwareInfo> firmwares = null;
                    // Lists with no entries or with two or more both fail the check.
                    if((modelID != null)
                            && (0 < (firmwares = checker.getFirmwareList()).size())
                            && (2 > firmwares.size())) {
                        // ファームウェアモデルIDが一致する場合
                        if (modelID.equals(firmwares.get(0).getHardCode())) {
                            isValidVersion = true;
                        }
                    }
                    if (isValidVersion) {
                        // ファーム更新情報送信
                        sendFirmwareInfo();

                    } else {
                        // 進捗ダイアログを閉じる
                        dismissProgressDialog();

                        showFirmupError(false, R.string.IDS_OA_MSG_LENSUP_NO_LENS, false);
                    }

                } else {
                    // 進捗ダイアログを閉じる
                    dismissProgressDialog();

                    // ファームアップ失敗の通知を表示
                    showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
                }

            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                // 処理中ダイアログを閉じる
                dismissCustomDialog();

                Log.e(TAG, "SettingsOpcFirmInfoFragment.getFrmVersions error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 進捗ダイアログを閉じる
                dismissProgressDialog();

                // ファームアップ失敗の通知を表示
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        api.getFirmwareVersions();
    }

    // 画面状態更新
    private void refreshCameraStatus() {
        // バッテリ情報取得
        getPropValue("BATTERY_LEVEL");

        // カメラ情報取得
        fetchCameraState();
    }

    // ble開始
    private int initBle() {

        // Returns 153 without a client, 129 or 130 from the session unchanged, and 0 after
        // installing the listener that carries the BLE phase; any other session error is returned
        // with no listener installed.
        if (bleClient == null) {
            return 153;
        }

        // BLE接続開始
        int result = bleClient.startSession(1);

        if (result != 0) {
            if (result == 129) {
                return 129;
            } else if (result == 130) {
                // BLEがオフ
                return 130;
            }

        } else {
            bleClient.setListener(new CameraListener() {
                // カメラ検索結果
                @Override
                public void onCameraListReceived(ArrayList<CameraInfo> cameras, int callbackId) {
                    // An empty scan result sets 145 and arms a 15-second timeout; when its message
                    // 102 fires the result becomes 146 and the attempt ends.
                    if (cameras == null || cameras.isEmpty()) {
                        // 見つからない
                        connectResult = 145;
                        // タイムアウト
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessageDelayed(102, 15000);
                        }
                    } else {
                        if (bleClient != null) {
                            if (mainHandler != null) {
                                // BLE接続中表示
                                screenState = 5;
                                // A camera in the list switches to the BLE connecting layout
                                // before the saved device name is passed to the client.
                                mainHandler.sendEmptyMessage(100);
                            }
                            bleClient.setDeviceName(deviceName);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(final String deviceId, final String deviceAddress,
                        final ArrayList<String> uuids, final int callbackId) {
                    Log.d(TAG, "OpcInfoFragment.initBle onConnectResult name=" + deviceId);

                    if (mainHandler != null) {
                        // メインスレッドで実行
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With all three values present the services were found, and the
                                // saved passcode is sent on a later main-thread turn; missing
                                // values end the attempt with 153 through message 101.
                                if (deviceId != null && deviceAddress != null && uuids != null) {
                                    // BLE接続完了
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if(bleClient != null) {
                                                // パスワード送信
                                                bleClient.authPasscode(blePasscode);
                                            }
                                        }
                                    }, 0);

                                } else {
                                    // 接続失敗
                                    connectResult = 153;
                                    if (mainHandler != null) {
                                        mainHandler.sendEmptyMessage(101);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onConnectionChanged(final String deviceId, final int callbackId) {
                    Log.d(TAG, "OpcInfoFragment.onDisconnect name=" + deviceId);

                    if (mainHandler != null) {
                        // メインスレッドで実行
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "OpcInfoFragment.initBle.onDisconnect 切断されました=" + deviceId);
                                // A connection change only records 153; nothing is posted, so the
                                // value is acted on by the next 101, the timeout, or onPause.
                                connectResult = 153;
                            }
                        });
                    }
                }

                @Override
                public void onPacketReceived(String deviceId, int command, int type, byte[] bytes,
                        int callbackId) {
                    Log.d(TAG, "OpcInfoFragment.onReceiveData cmdId=" + command + " type=" + type);

                    // Type 1 packets drive the wake-up sequence: 3074 arms a 20-second timeout and
                    // calls powerOn, 3841 answers with sendFlag(true), and 5121 sets 17 so
                    // handleConnectResult moves on to Wi-Fi. Type 255 ends the attempt with 153.
                    if (1 == type) {
                        switch (command) {
                            case 3074:
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (bleClient != null) {
                                            // タイムアウト
                                            mainHandler.sendEmptyMessageDelayed(102, 20000);

                                            bleClient.powerOn(15000);
                                        }
                                    }
                                }, 0);
                                break;

                            case 3841:
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if(bleClient != null) {
                                            bleClient.sendFlag(true);
                                        }
                                    }
                                }, 0);
                                break;

                            case 5121:
                                // Wi-Fi接続へ進む
                                connectResult = 17;
                                if (mainHandler != null) {
                                    mainHandler.sendEmptyMessage(101);
                                }
                                break;
                        }

                    } else if (255 == type) {
                        connectResult = 153;
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(101);
                        }
                    }
                }
            });
        }

        return result;
    }

    // ボタンイベントリスナー登録
    private void setClickListeners() {
        // Bound again on every onResume; the connect button and the image frame use touch
        // listeners because they filter by position through isTouchOnImage.
        getView().findViewById(R.id.imgHeaderGuide).setOnClickListener(guideBtnListener);
        getView().findViewById(R.id.imgHeaderSetting).setOnClickListener(settingBtnListener);
        getView().findViewById(R.id.imgConnectButton).setOnTouchListener(connectTchListener);
        getView().findViewById(R.id.txtEasyConnect).setOnClickListener(easyconnectBtnListener);
        getView().findViewById(R.id.imgOpcSetting).setOnClickListener(opcSettingsBtnListener);
        getView().findViewById(R.id.imgOpcEasyCam).setOnClickListener(cameraActionBtnListener);
        getView().findViewById(R.id.imgOpcViewer).setOnClickListener(appLinkBtnListener);
        getView().findViewById(R.id.imgOpcImageFrame).setOnTouchListener(selectImgTchListener);
    }

    /**
     * True only when the connector's current SSID, with double quotes removed, equals the saved
     * SSID; a reported "CAM01" matches a saved CAM01, and an empty saved SSID never matches.
     */
    private boolean isConnectedToCamera() {
        if (cameraConnection == null) {
            return false;
        }
        String name = cameraConnection.getConnectedSsid().replace("\"", "");

        if (savedSsid.isEmpty()) {
            return false;
        }

        return name.equals(savedSsid);
    }

    // カメラの電源を切る
    private void powerOffCamera() {
        // Does nothing unless connected. Push events are stopped first and the power-off request
        // is sent from that callback; whether the request succeeds or fails, the stored Wi-Fi
        // network is disconnected and onConnectionChecked(true) shows the idle layout.
        if(!connected) {
            return;
        }

        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        api.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                // 切断処理
                cameraConnection.disconnectStored(new WifiConnector.ResultListener() {
                    @Override
                    public void onResult(boolean result, int wifiResult) {
                        // 未接続表示へ遷移
                        onConnectionChecked(true);
                        isFirmUpping = false;
                        firmupStep = 0;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "OpcInfoFragment.powerOff error statusCode:" + statusCode + " venderCode:" + vendorCode);
                // 切断処理
                cameraConnection.disconnectStored(new WifiConnector.ResultListener() {
                    @Override
                    public void onResult(boolean result, int wifiResult) {
                        // 未接続表示へ遷移
                        onConnectionChecked(true);
                        isFirmUpping = false;
                        firmupStep = 0;
                    }
                });
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        // PUSHイベント停止を行なう
        getCameraApplication().stopPushEvent(new CameraApplication.ResultListener() {
            @Override
            public void onResult(int result) {
                // 電源オフ命令
                api.powerOff();

                isFirmUpping = false;
                firmupStep = 0;
                getCameraApplication().setConnected(false);
            }
        });
    }

    // ファームデータ転送
    private void sendFirmwareData() {
        // CameraApiクラス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        // Sends one chunk per call; after each 200 reply MainHandler's 201 calls this again until
        // firmwareSent reaches firmwareSize, then 202 runs checkFirmware half a second later. Any
        // failure closes the stream and reports through showFirmupError.
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if(200 == statusCode) {
                    if(firmwareSent < firmwareSize) {
                        // 次のデータを転送
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(201);
                        }
                    } else {
                        // ファーム転送完了
                        if(mainHandler != null) {
                            // 進捗ダイアログを閉じる
                            dismissProgressDialog();
                            // ファーム更新チェック
                            mainHandler.sendEmptyMessageDelayed(202, 500);
                        }

                        if(firmwareInputStream != null) {
                            try {
                                firmwareInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        firmwareInputStream = null;
                    }
                } else {
                    // 進捗ダイアログを閉じる
                    dismissProgressDialog();

                    if(firmwareInputStream != null) {
                        try {
                            firmwareInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    firmwareInputStream = null;
                    showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "SettingsOpcFirmInfoFragment.sendFirmData error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 進捗ダイアログを閉じる
                dismissProgressDialog();

                if(firmwareInputStream != null) {
                    try {
                        firmwareInputStream.close();
                    } catch (IOException e) {
                        error.printStackTrace();
                    }
                }
                firmwareInputStream = null;
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        if(firmwareInputStream == null) {
            // The stream is opened lazily and skipped forward by firmwareSent, so a call after the
            // stream was closed resumes at the first unsent byte.
            String filePath = ImageUtils.getFilesDirPath(getActivity()) + "/a.bin";
            try {
                // ファーム更新ファイルを開く
                firmwareInputStream = new FileInputStream(filePath);
                firmwareInputStream.skip(firmwareSent);
            } catch (IOException e) {
                e.printStackTrace();
                showFirmupError(false, R.string.IDS_OA_MSG_ERR_SETTINGS, false);
                return;
            }
        }

        // 1MBずつ分割転送
        int sendSize = 1048576;
        // Chunks are 1048576 bytes. A 2500000-byte file goes out as offsets 0, 1048576 and 2097152
        // with lengths 1048576, 1048576 and 402848, the bar showing 0, 41 and 83 percent before
        // each; the third reply moves straight to the check.
        if(prgDialog != null) {
            prgDialog.setProgress((int)((firmwareSent * 100) / firmwareSize));
        }

        if(firmwareSent >= firmwareSize) {
            return;
        }

        // The last chunk is trimmed to the remaining bytes, so the read never asks for more than
        // the file size left.
        if((firmwareSent + sendSize) > firmwareSize) {
            sendSize = (int)(firmwareSize - firmwareSent);
        }

        // バイナリ部分分割送信
        int readSize = 0;
        byte[] sendBuf = new byte[sendSize];
        try {
            readSize = firmwareInputStream.read(sendBuf, 0, sendSize);
            // End of stream or an empty read sends nothing and ends the update as failed.
            if(-1 == readSize || 0 == readSize) {
                dismissProgressDialog();
                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                firmwareInputStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            firmwareInputStream = null;
            showFirmupError(false, R.string.IDS_OA_MSG_ERR_SETTINGS, false);
            return;
        }

        ByteArrayEntity byteBuf = new ByteArrayEntity(sendBuf);
        // The offset sent is the count before this chunk, and firmwareSent grows by the bytes
        // actually read, which can be fewer than the buffer size.
        api.sendFirmwareSplit(String.valueOf(firmwareSent), String.valueOf(readSize), byteBuf);
        firmwareSent += readSize;
    }

    // ファーム更新情報送信
    private void sendFirmwareInfo() {
        // Announces the file's total size, resets the sent counter and shows the transfer dialog;
        // a 200 reply posts 201 to begin the chunk loop, anything else fails and deletes the file.
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if(200 == statusCode) {
                    // ファーム転送(パケット分割処理へ)
                    if(mainHandler != null) {
                        mainHandler.sendEmptyMessage(201);
                    }
                } else {
                    // 進捗ダイアログを閉じる
                    dismissProgressDialog();

                    showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "SettingsOpcFirmInfoFragment.sendFirmInfo error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 進捗ダイアログを閉じる
                dismissProgressDialog();

                showFirmupError(false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE, false);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        String filePath = ImageUtils.getFilesDirPath(getActivity()) + "/a.bin";
        firmwareSize = new File(filePath).length();
        firmwareSent = 0;

        api.sendFirmwareInfo(String.valueOf(firmwareSize));

        // 進捗ダイアログ表示
        showProgressDialog(getResources().getString(R.string.IDS_OA_TRANSFERRING_FIRMWARE_TO_AIR), false);
    }

    // メイン画像を読み込み
    private void loadMainImage() {
        // Builds the circular main image: a saved file is decoded down to fit 640x480 and given
        // its EXIF rotation, otherwise a bundled image is used; the result is scaled to the image
        // height minus 6 pixels, rotated, cropped to a circle and shown. If that yields nothing,
        // the fifth bundled image is shown instead and the saved choice reset.
        int rotate = 0;

        Bitmap srcImage = null;

        if (! mainImagePath.isEmpty()) {
            // 画像ファイルから読み込み
            File file = new File(mainImagePath);

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(mainImagePath);
                // Only the three rotation orientations are applied; mirrored or unknown values
                // leave rotate at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90 :
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180 :
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270 :
                        rotate = 270;
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // 縮小してデコード
            srcImage = BitmapUtils.decodeScaledBitmap(file, 640, 480);

        } else {
            if (mainImagePos >= 0) {
                srcImage = BitmapFactory.decodeResource(getResources(), ImageResources.mainImageResIds[mainImagePos]);
            } else {
                // 未設定の場合は既定の画像
                srcImage = BitmapFactory.decodeResource(getResources(), ImageResources.mainImageResIds[4]);
            }
        }

        Bitmap mainBmp = null;

        if (srcImage != null) {
            int size = 0;
            size = getResources().getDimensionPixelSize(R.dimen.main_image_height);
            size -= 6;
            // デコードした画像をリサイズし回転
            mainBmp = ImageUtils.scaleAndRotate(srcImage, size, rotate, true);
            // scaleAndRotate may return its input; the source is recycled only when a new bitmap
            // came back, so the bitmap about to be cropped is not freed.
            if (mainBmp != srcImage) {
                srcImage.recycle();
            }
        }

        Bitmap cropBmp = null;
        if (mainBmp != null) {
            // 画像を円形にくり抜く
            cropBmp = ImageUtils.cropCircle(mainBmp);
            // The scaled bitmap is freed once cropped; only the cropped copy is handed to the
            // view.
            mainBmp.recycle();
        }

        // イメージ表示
        if (cropBmp != null) {
            // メイン画像表示
            ImageView mainImageView = getView().findViewById(R.id.imgOpcCenterImage);
            mainImageView.setImageBitmap(cropBmp);

        } else {
            // 「画像が読み込めない」旨のメッセージを表示
            String messageStr = getResources().getString(R.string.ID_FAILED_TO_LOAD_IMAGE);
            showMessageDialog(messageStr);

            // 既定の画像を読み込みセットしなおす
            srcImage = BitmapFactory.decodeResource(getResources(), ImageResources.mainImageResIds[4]);

            mainBmp = null;
            if (srcImage != null) {
                int size = getResources().getDimensionPixelSize(R.dimen.main_image_height) - 6;
                // デコードした画像をリサイズし回転
                mainBmp = ImageUtils.scaleAndRotate(srcImage, size, rotate, true);
                if (mainBmp != srcImage) {
                    srcImage.recycle();
                }
            }

            cropBmp = null;
            if (mainBmp != null) {
                // 画像を円形にくり抜く
                cropBmp = ImageUtils.cropCircle(mainBmp);
                mainBmp.recycle();
            }

            if (cropBmp != null) {
                // メイン画像表示
                ImageView mainImageView = getView().findViewById(R.id.imgOpcCenterImage);
                mainImageView.setImageBitmap(cropBmp);
            }

            // 設定を初期状態に戻す
            CameraPreferences preferences = getCameraApplication().getPreferences();
            // Resetting both keys makes the next load use the default image without another
            // failure message.
            preferences.putString("KEY:app.MainImagePath", "");
            preferences.putInt("KEY:app.MainImagePos", -1);
        }
    }

    // カメラの日時を設定する
    private void setCameraDateTime() {
        // Sends the current UTC time as yyyyMMdd'T'HHmmss with the local offset in Z form such as
        // +0900; the reply is only logged.
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                Log.d(TAG, "RemoconActivity.setDateTime statusCode=" + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.d(TAG, "RemoconActivity.setDateTime statusCode=" + statusCode);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        // 日付を設定する
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sdf.setTimeZone(cal.getTimeZone());
        String dateTime = sdf.format(cal.getTime());

        SimpleDateFormat sdf2 = new SimpleDateFormat("Z", Locale.getDefault());
        String timeZone = sdf2.format(new Date());

        api.setUtcTimeDiff(dateTime, "utcdiff", timeZone);
    }

    // 接続時の画面表示
    private void showConnected() {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // レイアウトを表示
        View mainLayout = getView().findViewById(R.id.layoutOpcInfo);
        // Switches to the connected layout and starts the connected session: the startup guide 500
        // ms later, the remote-control link and mode switch, clock sync, gradient and a disconnect
        // listener, and the keep-screen-on flag.
        View connectLayout = getView().findViewById(R.id.layoutConnect);
        View noConnectLayout = getView().findViewById(R.id.layoutNoConnect);

        // ボタンを無効にする
        getView().findViewById(R.id.imgOpcEasyCam).setEnabled(false);
        // Camera-action, settings and viewer stay disabled until updateCameraInfoView has the
        // first status.
        getView().findViewById(R.id.imgOpcSetting).setEnabled(false);
        getView().findViewById(R.id.imgOpcViewer).setEnabled(false);

        mainLayout.setBackgroundColor(Color.TRANSPARENT);

        connectLayout.setVisibility(View.VISIBLE);
        noConnectLayout.setVisibility(View.INVISIBLE);

        // カメラアイコン表示
        setOpcIcons(true, 3, true);
        if (isBleSupported) {
            setBluetoothIcons(true, 3, true);
            setPowonIcons(true, 3, true);
        } else {
            setBluetoothIcons(true, 3, false);
            setPowonIcons(true, 3, false);
        }
        setWifiIcons(true, 3, true);

        // 画像の設定処理
        loadMainImage();

        // Must be true before connectRemocon runs, because the mode switches it starts return
        // early while connected is false.
        connected = true;

        // 起動時ガイド処理
        if (mainHandler != null) {
            mainHandler.sendEmptyMessageDelayed(106, 500);
        }

        // リモコン接続
        connectRemocon();

        // 日時を設定
        setCameraDateTime();

        // connectedの状態でグラデ動作開始
        startGradientAnimation();

        // 切断検出リスナー
        cameraConnection.setDisconnectListener(new WifiConnector.DisconnectListener() {
            // On a lost link the not-found dialog and idle layout are shown, and push events stop
            // if this screen had handed off.
            @Override
            public void onDisconnected() {
                showRadioWaveNotFound();
                showNotConnected();
                clearCameraCallback();
            }
        });

        // 画面点灯を無制限に
        ((OpcMainContainerActivity)getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ビューアーアプリのインストール確認表示
    private void showViewerDownloadDialog() {
        // ダウンロードの確認表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        Resources res = getResources();
        // アプリダウンロード推奨のアラート
        String messageText = res.getString(R.string.IDS_OA_MSG_DOWNLOAD_APP);
        String appTitle = res.getString(R.string.IDS_OA_APP_NAME_OAVIEWER);
        // The message resource holds a format placeholder that receives the viewer app's name.
        messageText = String.format(Locale.US, messageText, appTitle);

        String buttonTitle = res.getString(R.string.IDS_OA_DOWNLOAD);
        String cancelTitle = res.getString(R.string.ID_CANCEL);

        alertDialog.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadViewer();
            }
        });

        alertDialog.setNegativeButton(cancelTitle, null);

        alertDialog.setMessage(messageText);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    /**
     * Progress of an update: 0 idle, 2 mode switches and transfer, 3 check and update, 9 finished.
     * onResume and showFirmupAvailable treat 3 as an interrupted update and power the camera off.
     */
    private int firmupStep = 0;
    /**
     * Chains four mode switches, standalone, rec, standalone and maintenance, each started from
     * the previous one's ModeCallback; push event 201 fires that callback when a switch completes.
     * At maintenance, FirmupDataType 2 takes the lens path through fetchFirmVersions, and any
     * other value sends the file directly.
     */
    private void startFirmupFlow() {
        firmupStep = 2;

        // 動作モード切替
        // スタンドアロンモード → レックモード → スタンドアロンモード → メンテナンスモード
        switchCamMode("standalone", new ModeCallback() {
            @Override
            public void onModeResult(int statusCode) {
                modeCallback = null;

                // レックモードに移行
                switchCamModeRec(new ModeCallback() {
                    @Override
                    public void onModeResult(int statusCode) {
                        modeCallback = null;

                        // スタンドアロンモードに移行
                        switchCamMode("standalone", new ModeCallback() {
                            @Override
                            public void onModeResult(int statusCode) {
                                modeCallback = null;

                                switchCamMode("maintenance", new ModeCallback() {
                                    @Override
                                    public void onModeResult(int statusCode) {
                                        modeCallback = null;

                                        CameraPreferences preferences = ((CameraApplication)getActivity().getApplication()).getPreferences();
                                        // ファーム更新種別を取得
                                        firmupDataType = preferences.getInt("KEY:app.FirmupDataType", 0);

                                        if(2 == firmupDataType) {
                                            // レンズファーム更新
                                            fetchFirmVersions();

                                        } else {
                                            // 処理中ダイアログを閉じる
                                            dismissCustomDialog();

                                            // カメラファーム更新
                                            sendFirmwareInfo();
                                            return;
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /////////////////////////////////////////////
    // 初回起動ガイド
    //
    /////////////////////////////////////////////

    private void showMainGuide() {
        // Shows the first-launch guide once: the first rectangle surrounds the app-icon area,
        // whose y is relative to the info-button layout and so is offset by that layout's y, and
        // the second surrounds the guide button in the header. The preference is then set so it is
        // not shown again.
        CameraPreferences preferences = getCameraApplication().getPreferences();
        boolean dispGuide = preferences.getBoolean("KEY:app.MainDispGuide", false);
        if (! dispGuide) {
            // 起動時ガイド表示
            OpcMainContainerActivity activity = ((OpcMainContainerActivity)getActivity());

            RectF rect01 = new RectF();
            float layoutX = getActivity().findViewById(R.id.layoutOpcAppIcon).getX();
            float layoutY = getActivity().findViewById(R.id.layoutOpcAppIcon).getY();
            float layoutWidth = getActivity().findViewById(R.id.layoutOpcAppIcon).getWidth();
            float layoutHeight = getActivity().findViewById(R.id.layoutOpcAppIcon).getHeight();
            float topY = getActivity().findViewById(R.id.layoutOpcInfoButton).getY();

            layoutY += topY;
            rect01.set(layoutX, layoutY, (layoutX + layoutWidth), (layoutY + layoutHeight));

            RectF rect02 = new RectF();
            View btnImage = getView().findViewById(R.id.imgHeaderGuide);
            layoutX = btnImage.getX();
            layoutY = btnImage.getY();
            layoutWidth = btnImage.getWidth();
            layoutHeight = btnImage.getHeight();
            rect02.set(layoutX, layoutY, (layoutX + layoutWidth), (layoutY + layoutHeight));

            activity.showGuide(rect01, rect02);

            preferences.putBoolean("KEY:app.MainDispGuide", true);
        }
    }

    // ファーム更新ファイルが存在するかチェック
    private void checkFirmwareFile() {
        // カメラと接続されていなければ何もしない
        if(!isConnectedToCamera()) {
            // Runs only on the camera's SSID. An update file whose length equals the size saved at
            // download time brings up the offer; a mismatch, such as a saved size of 0 against a
            // non-empty file, deletes the file and clears the stored type, model ID and size.
            return;
        }

        String filePath = ImageUtils.getFilesDirPath(getActivity()) + "/a.bin";
        if(Utilities.isValidFilePath(filePath)) {
            // ファイルサイズ一致チェック
            CameraPreferences preferences = ((CameraApplication)getActivity().getApplication()).getPreferences();
            long firmupDatasize = preferences.getLong("KEY:app.FirmupSize", 0L);

            File file = new File(filePath);
            if(firmupDatasize == file.length()) {
                showFirmupAvailable();

            } else {
                // ファイル削除
                ImageUtils.deleteRecursively(file);
                preferences.putInt("KEY:app.FirmupDataType", 0);
                preferences.putString("KEY:app.FirmupModelID", "");
                preferences.putLong("KEY:app.FirmupSize", 0L);
            }
        }
    }

    // 電源アイコン-----------------------------------------
    private void setPowonIcons(boolean connected, int iconState, boolean visible) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }
        // connected selects the connected layout's icons, otherwise the not-connected layout's.
        // visible set to false hides all three after the state is applied.
        View layout = getView().findViewById(R.id.layoutConnect);
        if(connected == false) {
            // 未接続画面
            layout = getView().findViewById(R.id.layoutNoConnect);
        }
        View iconGray = layout.findViewById(R.id.imgPowonIconGray);
        View iconBlue = layout.findViewById(R.id.imgPowonIconBlue);
        View iconGreen = layout.findViewById(R.id.imgPowonIconGreen);

        setIconState(iconState, iconGray, iconBlue, iconGreen);

        if(visible == false) {
            iconGray.setVisibility(View.INVISIBLE);
            iconBlue.setVisibility(View.INVISIBLE);
            iconGreen.setVisibility(View.INVISIBLE);
        }
    }

    // WiFiアイコン----------------------------------------
    private void setWifiIcons(boolean connected, int iconState, boolean visible) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }
        // Same scheme as the power-on icons, applied to the Wi-Fi icons.
        View layout = getView().findViewById(R.id.layoutConnect);
        if(connected == false) {
            // 未接続画面
            layout = getView().findViewById(R.id.layoutNoConnect);
        }
        View iconGray = layout.findViewById(R.id.imgWifiIconGray);
        View iconBlue = layout.findViewById(R.id.imgWifiIconBlue);
        View iconGreen = layout.findViewById(R.id.imgWifiIconGreen);

        setIconState(iconState, iconGray, iconBlue, iconGreen);

        if(visible == false) {
            iconGray.setVisibility(View.INVISIBLE);
            iconBlue.setVisibility(View.INVISIBLE);
            iconGreen.setVisibility(View.INVISIBLE);
        }
    }

    // カメラコールバックをクリアする
    public void clearCameraCallback() {
        // The application may already be gone when this runs from the disconnect listener, hence
        // the null check.
        if(isFromAnotherActivity) {
            // アクティビティ遷移時
            // 保持しているカメラのコールバックは無効
            CameraApplication app = getCameraApplication();
            if (app != null) {
                app.stopPushEvent(null);
            }
        }
    }

    // ↓リモコン画面
    public void connectRemocon() {
        // RemoConクライアント作成
        remoConnect = getCameraApplication().getRemoconClient();
        // Reuses the application's remote-control client or asks the application to create one,
        // then attaches remoconListener so camera events reach onCamEvent. The camera is then
        // switched to standalone and then play, with push events started first if they are not
        // running; success in play posts 105 to refresh the status, failure shows the error layout
        // and Wi-Fi hint.
        if(remoConnect != null) {
            getCameraApplication().setRemoconThread(remoconListener);

        } else {
            getCameraApplication().connectRemocon();

            // ソケット生成
            remoConnect = getCameraApplication().getRemoconClient();
            if (remoConnect != null) {
                getCameraApplication().setRemoconThread(remoconListener);
            }
        }

        // 既にPUSHイベントが開始されている場合
        if(getCameraApplication().isPushEventRunning()) {
            // 再生モードに切り替える
            switchCamMode("standalone", new ModeCallback() {
                @Override
                public void onModeResult(int statusCode) {
                    modeCallback = null;

                    switchCamMode("play", new ModeCallback() {
                        @Override
                        public void onModeResult(int statusCode) {
                            modeCallback = null;

                            if (statusCode != 200) {
                                // リモコン設定に失敗した旨表示
                                screenState = -1;
                                if (mainHandler != null) {
                                    mainHandler.sendEmptyMessage(100);
                                }

                                String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                                showWifiDialog(errMsg);

                            } else {
                                // カメラステータス更新
                                if(mainHandler != null) {
                                    mainHandler.sendEmptyMessage(105);
                                }
                            }
                        }
                    });
                }
            });

        } else {
            // Push events must run before the mode switches, because their completion arrives as
            // push event 201.
            getCameraApplication().startPushEvent(new CameraApplication.ResultListener() {
                @Override
                public void onResult(int result) {
                    // 再生モードに切り替える
                    switchCamMode("standalone", new ModeCallback() {
                        @Override
                        public void onModeResult(int statusCode) {
                            modeCallback = null;

                            switchCamMode("play", new ModeCallback() {
                                @Override
                                public void onModeResult(int statusCode) {
                                    modeCallback = null;

                                    if (statusCode != 200) {
                                        // リモコン設定に失敗した旨表示
                                        screenState = -1;
                                        if (mainHandler != null) {
                                            mainHandler.sendEmptyMessage(100);
                                        }

                                        if(getView() != null) {
                                            String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                                            showWifiDialog(errMsg);
                                        }

                                    } else {
                                        // カメラステータス更新
                                        if(mainHandler != null) {
                                            mainHandler.sendEmptyMessage(105);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * The connected flag picks the layout whose camera icons change; visible false hides all three
     * after the state is set.
     */
    private void setOpcIcons(boolean connected, int iconState, boolean visible) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }
        View layout = getView().findViewById(R.id.layoutConnect);
        if(connected == false) {
            // 未接続画面
            layout = getView().findViewById(R.id.layoutNoConnect);
        }
        View iconGray = layout.findViewById(R.id.imgOpcIconGray);
        View iconBlue = layout.findViewById(R.id.imgOpcIconBlue);
        View iconGreen = layout.findViewById(R.id.imgOpcIconGreen);

        setIconState(iconState, iconGray, iconBlue, iconGreen);

        if(visible == false) {
            iconGray.setVisibility(View.INVISIBLE);
            iconBlue.setVisibility(View.INVISIBLE);
            iconGreen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hit test against a circle of radius 80 dp around the centre of the image frame, in the
     * coordinates of the frame's parent. At density 2 the radius is 160 px; a touch 100 px right
     * and 100 px below the centre is about 141 px away and counts as a hit.
     */
    private boolean isTouchOnImage(float tchX, float tchY) {
        View targetView = getView().findViewById(R.id.imgOpcImageFrame);
        if(targetView == null) {
            return false;
        }

        float centerR = 80 * density;

        // 画像の位置と大きさを取得
        float viewX1 = targetView.getX();
        float viewY1 = targetView.getY();
        float viewWidth = targetView.getWidth();
        float viewHeight = targetView.getHeight();

        // タップ位置が中心点から画像円の半径分内か判定
        float diffX = tchX - (viewWidth/2 + viewX1);
        float positionXPow = Math.abs(diffX) * Math.abs(diffX);
        float diffY = tchY - (viewHeight/2 + viewY1);
        float positionYPow = Math.abs(diffY) * Math.abs(diffY);
        double distance = Math.sqrt(positionXPow + positionYPow);
        if(distance <= centerR) {
            return true;
        }

        return false;
    }

    // 処理中ダイアログ表示
    private void showCustomProgress(String title) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // Only one spinner exists at a time: a fragment already registered under the tag is left
        // as it is.
        Fragment progCustDialog = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
        if (null == progCustDialog || !(progCustDialog instanceof CustomDialogFragment)) {
            // 表示中でなければ作成して表示
            CustomDialogFragment customDialog = CustomDialogFragment.newInstance(16, title, null, null, false);
            customDialog.setTag(0);
            customDialog.show(getFragmentManager(), "CustomDialog:Progress");
        }
    }

    // Bluetoothアイコン---------------------------------------------
    private void setBluetoothIcons(boolean connected, int iconState, boolean visible) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }
        // The connected flag picks the layout whose Bluetooth icons change; visible false hides
        // all three after the state is set.
        View layout = getView().findViewById(R.id.layoutConnect);
        if(connected == false) {
            // 未接続画面
            layout = getView().findViewById(R.id.layoutNoConnect);
        }
        View iconGray = layout.findViewById(R.id.imgBluetoothIconGray);
        View iconBlue = layout.findViewById(R.id.imgBluetoothIconBlue);
        View iconGreen = layout.findViewById(R.id.imgBluetoothIconGreen);

        setIconState(iconState, iconGray, iconBlue, iconGreen);

        if(visible == false) {
            iconGray.setVisibility(View.INVISIBLE);
            iconBlue.setVisibility(View.INVISIBLE);
            iconGreen.setVisibility(View.INVISIBLE);
        }
    }

    private void showWifiDialog(String messageText) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // アラートダイアログ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // The settings button leaves under request 21, whose return sets connectResult to 17.
        alertDialog.setPositiveButton(R.string.IDS_WIFI_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // WiFi設定画面へ
                openWifiSettings();
            }
        });

        alertDialog.setNegativeButton(R.string.IDS_CLOSE, null);

        alertDialog.setMessage(messageText);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    /**
     * true always shows the idle layout; false compares the current SSID with the saved one and
     * shows connected on a match, otherwise the idle layout with the tabs re-enabled.
     */
    private void onConnectionChecked(boolean isChecked) {
        final boolean isCamera = isChecked;
        if(cameraConnection != null && isCamera != true) {
            String name = cameraConnection.getConnectedSsid().replace("\"", "");

            if (!savedSsid.isEmpty() && name.equals(savedSsid)) {
                // 接続されているSSIDが一致する
                showConnected();

            } else {
                // 接続されていない
                showNotConnected();

                // 下部メニューを有効に切り戻し
                ((OpcMainContainerActivity)getActivity()).applyTabState(0xFFFF);
            }

        } else {
            showNotConnected();
        }
    }

    // メッセージダイアログ表示
    private void showMessageDialog(String messageText) {
        // 画面に紐づくViewが無い場合は処理終了
        if(getView() == null) {
            return;
        }

        // アラートダイアログ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setPositiveButton(R.string.IDS_CLOSE, null);

        alertDialog.setMessage(messageText);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // ダイアログ文字拡大
        Utilities.applyLargeText(alert);
    }

    // カメラ動作モード切替
    private void switchCamMode(String modeName, ModeCallback callback) {
        // Requests a camera mode change and returns at once while not connected, so the callback
        // then never runs. modeCallback is stored before sending because completion comes from
        // push event 201 through onCamEvent. A 200 reply only records the mode, another status
        // calls the callback with that status, and a transport failure calls it with -1.
        Log.d(TAG, "OpcInfoFragment.switchCamMode mode=" + modeName);

        if(!connected) {
            return;
        }

        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        api.setCallback(new CamModeCallback(modeName) {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if( 200 == statusCode ) {
                    // カメラモード変更成功
                    cameraApplication.setCurrentCamMode(getMode());

                } else {
                    // カメラモード変更失敗
                    // コールバックに通知
                    modeCallback.onModeResult(statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "OpcInfoFragment.switchCamMode error statusCode:" + statusCode + " venderCode:" + vendorCode);

                // 接続失敗
                // コールバックに通知
                modeCallback.onModeResult(-1);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        modeCallback = callback;
        // カメラの動作モード変更
        api.switchCameraMode(modeName);
    }

    // 撮影モード変更
    private void switchCamModeRec(ModeCallback callback) {
        // Puts the camera into rec mode with the size string 0640x0480; a 200 reply records the
        // mode, and the callback stored in modeCallback is fired by the camera's 201 push event.
        if(!connected) {
            return;
        }

        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);
        api.setCallback(new CamModeCallback("rec") {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if( 200 == statusCode ) {
                    // カメラモード変更成功
                    cameraApplication.setCurrentCamMode(getMode());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "OpcInfoFragment.switchCamModeRec error statusCode:" + statusCode + " venderCode:" + vendorCode);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });

        modeCallback = callback;
        // カメラの動作モード変更
        api.switchRecMode("0640x0480");
    }

    private void onCamEvent(int eventId, byte[] data) {
        if (mainHandler == null) {
            return;
        }

        // Only the low byte of the event ID chooses the action: an eventId of 457 (0x1C9) gives
        // 201.
        final int code = (int)(eventId & 0x000000FF);

        Log.d(TAG, "OpcInfoFragment.recvCamEvent eventId=" + eventId);

        // メインスレッドで実行
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // 120 and 206 refresh the status through message 105; 201 completes the pending
                // mode switch with 200.
                switch(code) {
                    case 120:
                        // カメラステータス更新
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(105);
                        }
                        break;

                    case 201:
                        // モード切り替え完了を通知
                        if (modeCallback != null) {
                            modeCallback.onModeResult(200);
                        }
                        break;

                    case 206:
                        // カメラステータス更新
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(105);
                        }
                        break;
                }
            }
        });
    }
    // ↑リモコン画面

    public class CamModeCallback implements HttpCallbacks.ResponseListener {
        /**
         * Response listener that remembers the requested mode; switchCamMode and switchCamModeRec
         * override its methods and call getMode to record the mode on success.
         */
        public String mode;

        CamModeCallback(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return this.mode;
        }

        @Override
        public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {

        }

        @Override
        public void onFailure(int statusCode, Throwable error, int vendorCode) {

        }

        @Override
        public String onProgress(long bytesWritten, long totalSize) {

            return null;
        }
    }

    /**
     * States 1 to 3 show exactly one of the three icons; any other state, or a missing view,
     * leaves them as they are.
     */
    private void setIconState(int status, View iconGray, View iconBlue, View iconGreen) {
        if (iconGray == null || iconBlue == null || iconGreen == null) {
            return;
        }

        switch (status) {
            case 1:
                // 未接続（グレー）
                iconGray.setVisibility(View.VISIBLE);
                iconBlue.setVisibility(View.INVISIBLE);
                iconGreen.setVisibility(View.INVISIBLE);
                break;
            case 2:
                // 接続中（青色）
                iconGray.setVisibility(View.INVISIBLE);
                iconBlue.setVisibility(View.VISIBLE);
                iconGreen.setVisibility(View.INVISIBLE);
                break;
            case 3:
                // 接続済み（緑）
                iconGray.setVisibility(View.INVISIBLE);
                iconBlue.setVisibility(View.INVISIBLE);
                iconGreen.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Joins the saved camera network. When the phone is already on it, retryConnection shows
     * connected. On Android 7.0 and later the Wi-Fi settings screen opens after 1.2 seconds for
     * the user to choose the network; earlier versions join directly with the saved password,
     * security flag and lifetime.
     */
    private void connectWifi(int lifetime) {
        // 既に接続されていないかチェック
        final boolean alreadyConnected = isConnectedToCamera();
        if(alreadyConnected) {
            retryConnection();
            return;
        }
        // The application's remembered camera mode is cleared before a new join.
        getCameraApplication().setCurrentCamMode("");

        // WiFi設定
        reconnectAllowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        openWifiSettings();
                    }
                },
                1200);

        } else {
            cameraConnection.connectWithHidden(savedSsid, savedPassword, savedSecure, new WifiConnector.ResultListener() {
                @Override
                public void onResult(boolean result, int wifiResult) {
                    // 成功
                    if (result) {
                        // A successful join is checked against the saved SSID before the connected
                        // layout is scheduled.
                        boolean isWifiConnected = isConnectedToCamera();

                        if (isWifiConnected) {
                            // 接続完了
                            retryConnection();
                        }
                    } else {
                        // 失敗
                        screenState = -1;
                        if (mainHandler != null) {
                            mainHandler.sendEmptyMessage(100);
                        }

                        String errMsg = getResources().getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);
                        showWifiDialog(errMsg);

                        // WiFi接続できなかった場合は、下部メニューを有効に切り戻し
                        ((OpcMainContainerActivity)getActivity()).applyTabState(0xFFFF);

                        // reconnectAllowed is restored after a failed join, so onPause no longer
                        // tries to cancel it.
                        reconnectAllowed = true;
                    }
                }
            }, lifetime);
        }
    }

    /**
     * Reads one camera property while connected. The value is the text between <value> and
     * </value>, so <value>X</value> yields X, and a body without both tags stores nothing. Only
     * BATTERY_LEVEL is kept, stored through cameraState.setFwVersion, where updateCameraInfoView
     * and the update offer read it.
     */
    private void getPropValue(final String key) {
        if(!connected) {
            return;
        }

        // CameraApiクラスインスタンス作成
        final CameraApi api = new CameraApi((OpcMainContainerActivity)getActivity(), "http://192.168.0.10", "OlympusCameraKit", 10000);

        // コールバックリスナーを登録する
        api.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                // XML解析
                String responseVal = "";
                try {
                    String content = new String(body, "UTF-8");
                    if(!content.isEmpty()) {
                        final String PROP_DATA_VALUE_ATTR = "<value>";
                        final String PROP_DATA_VALUE_ATTR_CLOSE = "</value>";

                        int valueIdx = content.indexOf(PROP_DATA_VALUE_ATTR);
                        int valueCloseIdx = content.indexOf(PROP_DATA_VALUE_ATTR_CLOSE);

                        if((0 <= valueIdx) && (0 <= valueCloseIdx)) {
                            responseVal = content.substring(valueIdx+PROP_DATA_VALUE_ATTR.length(), valueCloseIdx);
                        } else {
                            return;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(200 == statusCode) {
                    Log.d(TAG, "OpcInfoFragment.getPropValue ok Value=" + responseVal);

                    if(key.equals("BATTERY_LEVEL")) {
                        // バッテリー状態を保存
                        cameraState.setFwVersion(responseVal);
                    }
                } else {
                    Log.d(TAG, "OpcInfoFragment.getPropValue ng Value=" + responseVal);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int vendorCode) {
                Log.e(TAG, "OpcInfoFragment.getPropValue error statusCode:" + statusCode + " venderCode:" + vendorCode);
            }

            @Override
            public String onProgress(long bytesWritten, long totalSize) {
                return null;
            }
        });
        api.getProp(key);
    }

    // 進捗ダイアログ表示
    private void showProgressDialog(String message, boolean isCyclic) {
        // Builds a dialog only when none is held; a call while one exists keeps the first message
        // and style. Progress runs 0 to 100 with the number and percent labels hidden, and the
        // dialog cannot be cancelled.
        if (prgDialog == null) {
            prgDialog = new ProgressDialog(getActivity());

            // 表示文字列
            prgDialog.setMessage(message);

            // プログレスの最大値
            prgDialog.setMax(100);

            // プログレスのデフォルト値
            prgDialog.setProgress(0);

            // プログレスが Indeterminate （不確定）かどうか
            prgDialog.setIndeterminate(false);

            // スタイル スピナーの場合は STYLE_SPINNER
            if (isCyclic) {
                prgDialog.setProgressStyle(0);
            } else {
                prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }

            prgDialog.setProgressNumberFormat(null);
            prgDialog.setProgressPercentFormat(null);

            // プログレスを増加させる
            prgDialog.incrementProgressBy(0);

            // キャンセル可能かどうか
            prgDialog.setCancelable(false);

            // 表示
            prgDialog.show();
            // ダイアログ文字拡大
            Utilities.applyLargeText(prgDialog);
        }
    }

    // ファーム更新終了処理
    private void showFirmupError(boolean isSuccess, int failedMessageId, boolean isDeleteFile) {
        // Ends an update attempt: clears isFirmUpping and closes the stream, deletes the update
        // file and its stored type, model ID and size when isDeleteFile is set, and on failure
        // shows a message whose close or cancel runs connectRemocon to put the camera back into
        // play mode.
        String filePath = null;
        isFirmUpping = false;
        if(firmwareInputStream != null) {
            try {
                firmwareInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            firmwareInputStream =null;
        }

        if (isDeleteFile) {
            filePath = ImageUtils.getFilesDirPath(getActivity()) + "/a.bin";
            File file = new File(filePath);
            ImageUtils.deleteRecursively(file);
            CameraPreferences preferences = ((CameraApplication)getActivity().getApplication()).getPreferences();
            preferences.putInt("KEY:app.FirmupDataType", 0);
            preferences.putString("KEY:app.FirmupModelID", "");
            preferences.putLong("KEY:app.FirmupSize", 0L);
        }

        if (!isSuccess) {
            // 失敗メッセージ表示
            String errMessage = getResources().getString(failedMessageId);

            // 画面に紐づくViewが無い場合は処理終了
            if(getView() == null) {
                return;
            }

            // ダイアログ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    connectRemocon();
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    connectRemocon();
                }
            });

            alertDialog.setMessage(errMessage);
            AlertDialog alert = alertDialog.create();
            alert.show();

            // ダイアログ文字拡大
            Utilities.applyLargeText(alert);
        }
    }

    // 位置情報が有効かのチェック
    public boolean isLocationEnabled() {
        // Reads the secure setting that lists allowed location providers; a value of gps,network,
        // or either name alone, counts as enabled.
        boolean result = false;

        // GPSまたはネットワークの位置情報が有効か確認
        String str = (Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        boolean gpsEnable = (0 <= str.indexOf("gps", 0));
        boolean networkEnable = (0 <= str.indexOf("network", 0));
        if((gpsEnable == true) || (networkEnable == true)) {
            result = true;
        }
        return result;
    }

    /**
     * Receives the HTTP status of a failed mode switch, -1 on a transport failure, or 200 when
     * push event 201 reports completion.
     */
    public interface ModeCallback extends EventListener {
        void onModeResult(int statusCode);
    }

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive, and
     * maps codes to fragment methods: 100 to 106 drive connection and status display, and 201 to
     * 204 drive the firmware transfer, check, status poll and update. Exceptions thrown by a step
     * are caught and printed.
     */
    static class MainHandler extends Handler {

        WeakReference<OpcInfoFragment> activityRef;
        MainHandler(OpcInfoFragment fragment) {
            activityRef = new WeakReference<OpcInfoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            final OpcInfoFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            try {
                switch (msg.what) {
                    case 100: // 画面状態の更新処理
                        fragment.applyScreenState();
                        break;
                    case 101: // Bluetooth接続完了結果
                        fragment.handleConnectResult();
                        break;
                    case 102: // Bluetooth接続タイムアウト
                        // The timeout becomes result 146, which shows the camera-not-found message
                        // with the optional location hint.
                        fragment.connectResult = 146;
                        fragment.handleConnectResult();
                        break;
                    case 103: // データ更新通知
                        fragment.updateCameraInfoView();
                        break;
                    case 104: // WiFi接続
                        fragment.connectWifi(30000);
                        break;

                    case 105: // カメラステータス更新
                        fragment.refreshCameraStatus();
                        break;

                    case 106: // ガイド表示
                        fragment.showMainGuide();
                        break;

                    case 201: // ファーム転送
                        fragment.sendFirmwareData();
                        break;

                    case 202: // ファーム更新チェック
                        fragment.checkFirmware();
                        break;

                    case 203: // ファーム状態取得
                        fragment.fetchFirmStatus();
                        break;

                    case 204: // ファームアップ実行
                        fragment.startFirmup();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
