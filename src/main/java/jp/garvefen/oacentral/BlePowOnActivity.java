/*
 * Runs a single Bluetooth LE power-on sequence against a camera whose name, address and passcode
 * come from CysaRexDatabase, then finishes with a result code for the caller. onResume checks
 * permissions, builds a CameraController and starts a session whose listener drives the steps:
 * services discovered, passcode sent, responses 3074 and 3841 answered with powerOn and sendFlag,
 * and 5121 taken as success. Callbacks talk to the screen through ActivityHandler messages 100
 * (status view), 101 (show completion or finish) and 102 (timeout), with statusState and
 * resultCode as the shared state. Failures, disconnects and timeouts end the activity through
 * finishActivity, which releases the controller and returns resultCode; leaving the screen
 * finishes it from onPause with 145.
 */
package jp.garvefen.oacentral;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cysarex.CameraController;
import app.cysarex.CysaRexDatabase;
import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.ToastHelper;

/**
 * Bluetooth電源ONオンリー画面
 */
public class BlePowOnActivity extends Activity {

    private static final String TAG = BlePowOnActivity.class.getSimpleName();

    /** 固定値 */
    private static final int BLE_DISCONNECTED = -1;
    /**
     * States kept in statusState and read by updateStatusView; 0, the initial value, matches none
     * of them, so a status update before connecting changes nothing.
     */
    private static final int BLE_CONNECTING = 1;
    private static final int BLE_CONNECTED = 2;
    private static final int WIFI_CONNECTING = 3;
    /**
     * Used only for the animation step duration: each 10-degree step lasts |(180 - circleAngle) /
     * 4| ms with integer division, e.g. 45 ms at 0 degrees, 0 ms at 180 and 42 ms at 350.
     */
    private static final int ANIMATE_ANGLE = 180;

    /**
     * Checked on every onResume by hasAllPermissions; if any is missing the screen hands over to
     * CheckPermissionsActivity and closes.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** Bluetoothマネージャー */
    private CameraController bleManager = null;

    /** 画面の更新などを担うハンドラ */
    private ActivityHandler messageHandler = null;

    /**
     * Loaded from the database in onResume; deviceName and bleAddress go to connectWithAuth,
     * deviceName again to setDeviceName, and blePasscode to authPasscode.
     */
    private String deviceName = "";
    private String blePasscode = "";
    private String bleAddress = "";

    /** 画面終了時のリザルトコード */
    private int resultCode = 17;

    /**
     * Non-null only while a rotation step is running; the end listener restarts the animation only
     * when this is still set, so clearing it is how the loop is stopped.
     */
    private ObjectAnimator circleAnimator = null;

    /** Bluetoothの許可待ち状態判定 */
    private boolean waitingForBluetoothEnable = false;

    /** 現在のStatus */
    private int statusState = 0;

    /**
     * 戻るトーストが出ているフラグ
     */
    private boolean backToastShown = false;

    /**
     * 回転する丸のアニメーションの角度
     */
    private int circleAngle = 0;

    /**
     * Request code 10 is the Bluetooth enable request started in onResume; Android delivers this
     * result before the following onResume, so a refusal recorded here as 33 makes that onResume
     * finish at once, while acceptance records 49 and lets the setup run again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth有効化要求の結果
        if (10 == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                this.resultCode = 33;
            } else {
                this.resultCode = 49;
            }
            // Cleared so the next onPause treats leaving the screen as an exit again.
            waitingForBluetoothEnable = false;
        }
    }


    /**
     * Delivers the three message codes on the looper of the thread that created it, the one
     * running onResume. It holds the activity only weakly, so queued or delayed messages such as
     * the 20-second timeout do not keep a closed activity alive; messages arriving after it is
     * collected are dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<BlePowOnActivity> activityRef;

        ActivityHandler(BlePowOnActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BlePowOnActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Codes other than 100, 101 and 102 are ignored.
            switch (msg.what) {
                // 状態表示の更新
                case 100: {
                    activity.updateStatusView();
                }
                break;
                // 電源ON完了またはエラー
                case 101: {
                    activity.retryOrFinish();
                }
                break;
                // タイムアウト
                case 102:
                    // 102 is posted with a 20-second delay when the 3074 response arrives; if it
                    // is still queued when it fires, the power-on did not complete in time and the
                    // activity ends with 145.
                    activity.finishWithCode(145);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; all connection work starts in onResume so it reruns each time
        // the screen returns, for example after the Bluetooth enable dialog.
        setContentView(R.layout.activity_ble_powon);
    }

    /**
     * A first Back press only shows a toast and is consumed; a second press while that toast is
     * still on screen finishes with 33, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Backキー
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // backToastShownフラグを判定し、未終了なら、処理を中止して、トーストを出します
            if (!backToastShown) {
                backToastShown = true;
                final Toast toast = ToastHelper.makeToast(getApplicationContext(), getResources().getString(R.string.IDS_MSG_TAP_BACK_BUTTON), Toast.LENGTH_SHORT);
                // toastの表示終了を監視します
                FrameLayout layout = new FrameLayout(this) {
                    // The toast's own view is moved inside this layout so that the layout's
                    // detachment, which happens when the toast leaves the screen, can reset
                    // backToastShown.
                    @Override
                    public void onDetachedFromWindow() {
                        super.onDetachedFromWindow();
                        // toastが消える時、backToastShownフラグをリセットします
                        backToastShown = false;
                    }
                };
                layout.addView(toast.getView());
                toast.setView(layout);
                toast.show();
                return true;
            }
            // Reset before finishing so the flag is not left set; the call then falls through to
            // super.onKeyUp.
            backToastShown = false;
            // トーストが出ている中もう一度Backキーを押すとちゃんと処理します
            finishWithCode(33);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Any pause tears the session down, not only a finish: the animation stops, the controller is
     * released and pending status, finish and timeout messages are dropped so none runs against a
     * paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopCircleAnimation();

        if (bleManager != null) {
            bleManager.disconnect();
            bleManager.finalize();
            bleManager = null;
        }
        if (messageHandler != null) {
            if (messageHandler.hasMessages(100)) {
                messageHandler.removeMessages(100);
            }
            if (messageHandler.hasMessages(102)) {
                messageHandler.removeMessages(102);
            }
            if (messageHandler.hasMessages(101)) {
                messageHandler.removeMessages(101);
            }
        }
        // Leaving the screen for any reason other than finishing or the system Bluetooth enable
        // dialog ends the flow with 145; the dialog case is excluded because onActivityResult and
        // a fresh onResume must follow.
        if (!isFinishing() && !waitingForBluetoothEnable) {
            Intent intent = new Intent();
            setResult(145, intent);
            finish();
        }

        // Undoes the keep-screen-on flag that onResume adds when a connection attempt starts.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Order matters: permissions first, then controller and handler, then probe, then database
     * values, then the refusal check, then initBle whose return code picks the path. Return codes
     * other than 0, 129, 130 and 146 leave the screen open with nothing started.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // hasAllPermissions uses checkSelfPermission, which is marked as requiring API 23.
        if (!hasAllPermissions(REQUIRED_PERMISSIONS)) {
            Intent intent = new Intent(getApplicationContext(), CheckPermissionsActivity.class);
            intent.putExtra("IntentDataNextActivity", BlePowOnActivity.class.getCanonicalName());
            startActivity(intent);
            finish();
            return;
        }

        // Reused when still held; onPause and finishActivity set it to null, so after either of
        // them a fresh controller is built here.
        if (bleManager == null) {
            bleManager = new CameraController(getApplicationContext());
        }

        // Created once and kept across resumes; onPause removes its pending messages so earlier
        // ones do not carry over.
        if(messageHandler == null) {
            messageHandler = new ActivityHandler(this);
        }
        // A failed probe ends the screen with 129 before the database is read.
        if(!bleManager.probe()) {
            resultCode = 129;
            finishActivity();
            return;
        }

        // DB関係処理
        CysaRexDatabase db = new CysaRexDatabase(this.getApplicationContext()).open();
        // If the database cannot be opened the three connection values keep whatever they held
        // before.
        if (db != null) {
            deviceName = db.getBleDeviceName();
            blePasscode = db.getBlePasscode();
            /** Bluetoothアドレスを取得 */
            bleAddress = db.getBleAddress();
            db.close();
        }
        // A refused Bluetooth enable leaves 33 here, so the screen ends instead of asking again.
        if (33 == resultCode) {
            finishActivity();
            return;
        }

        // 画面回転をロックします
        setOrientationLock(true);

        // initBle returns 146 without a controller, otherwise the value from startSession; 0 means
        // the session started and the listener is installed.
        int initResult = initBle();

        // Both codes finish with the current resultCode, which initBle does not change, so the
        // caller receives 17 or an earlier value such as 49.
        if (146 == initResult || 129 == initResult) {
            finishActivity();
        } else if (130 == initResult) {
            // With airplane mode on the enable request is not made and the screen closes with 33,
            // the same code as a refused request.
            if (Utilities.isAirplaneModeOn(getApplication())) {
                resultCode = 33;
                finishActivity();
            } else {
                // Set before starting the dialog so the onPause it causes does not finish this
                // activity; the controller is then released because onResume builds a new one when
                // the dialog returns.
                waitingForBluetoothEnable = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 10);
                if (null != bleManager) {
                    bleManager.disconnect();
                    bleManager.finalize();
                    bleManager = null;
                }
            }
        } else if (0 == initResult) {
            // Keeps the screen awake for the duration of the attempt; onPause clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (messageHandler != null) {
                // BLE_CONNECTING makes updateStatusView reset all icons to gray and show the
                // searching text.
                statusState = BLE_CONNECTING;
                messageHandler.sendEmptyMessage(100);
            }

            // BLE接続
            bleManager.connectWithAuth(deviceName, bleAddress, 10000);

            System.currentTimeMillis();
            // パワーオンアニメーション
            startCircleAnimation();
        }
    }

    /**
     * 接続中の丸の回転アニメーションを開始します。
     * 終了するたびに角度を進めて再始動します。
     */
    private void startCircleAnimation() {
        // Each call builds one animator for a single 10-degree step of layoutPowOnCircle and shows
        // the colored circle image in place of the connect button; the end listener calls this
        // method again, so rotation continues step by step until stopCircleAnimation clears
        // circleAnimator.
        final View powOnCircle = findViewById(R.id.layoutPowOnCircle);
        powOnCircle.setVisibility(View.VISIBLE);
        findViewById(R.id.layoutConnectButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgPowOnCircle).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgPowOnCircleCl).setVisibility(View.VISIBLE);
        circleAnimator = ObjectAnimator.ofFloat(powOnCircle,
                "rotation",
                circleAngle,
                circleAngle + 10);
        // For example, starting at 90 degrees the step lasts (180 - 90) / 4 = 22 ms after integer
        // division.
        circleAnimator.setDuration(Math.abs((ANIMATE_ANGLE - circleAngle) / 4));
        circleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the step starting at 350 degrees the angle becomes 360, which exceeds 350
                // and wraps to 0, giving 36 steps per turn.
                if (null!=circleAnimator) {
                    circleAngle = circleAngle + 10;
                    if(350<circleAngle) {
                        circleAngle = 0;
                    }
                    // Cleared before the recursive call, which stores its own new animator in the
                    // field.
                    circleAnimator = null;
                    startCircleAnimation();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        circleAnimator.start();
    }

    /**
     * Calling it with no step running does nothing; end() puts the view at the current step's
     * final angle rather than leaving it mid-step.
     */
    private void stopCircleAnimation() {
        if (null!=circleAnimator) {
            ObjectAnimator animator = circleAnimator;
            // 終了時リスナーで再始動しないよう先に解除します
            circleAnimator = null;
            animator.end();
        }
    }

    /**
     * 電源ONが完了していれば完了表示に進み、そうでなければ画面を終了します
     */
    private void retryOrFinish() {
        // Reached through message 101, sent both for the 5121 success response and for error
        // packets; pending messages are dropped first so a queued timeout or status update cannot
        // act after the outcome is known.
        if (messageHandler != null) {
            if (messageHandler.hasMessages(100)) {
                messageHandler.removeMessages(100);
            }
            if (messageHandler.hasMessages(102)) {
                messageHandler.removeMessages(102);
            }
            if (messageHandler.hasMessages(101)) {
                messageHandler.removeMessages(101);
            }
            // 電源ON完了
            if (1 == resultCode) {
                // Success is not finished here: the WIFI_CONNECTING view shows the completed icons
                // and finishes itself 500 ms later, still with resultCode 1.
                statusState = WIFI_CONNECTING;
                messageHandler.sendEmptyMessage(100);
                return;
            }
        }
        // Also reached when messageHandler is null, finishing directly with whatever resultCode
        // holds, 146 after an error packet.
        finishActivity();
    }

    /**
     * Sets the circle, connect button, message text and four icon rows for the current
     * statusState; icon type 1 is gray and 2 is blue.
     */
    private void updateStatusView() {
        final View powOnCircle = findViewById(R.id.layoutPowOnCircle);
        final View connectButton = findViewById(R.id.layoutConnectButton);
        final View circleIcon = findViewById(R.id.imgPowOnCircle);
        final View circleIconCl = findViewById(R.id.imgPowOnCircleCl);
        final TextView textMessage = findViewById(R.id.txtPowOnMessage);
        switch (statusState) {
            case BLE_CONNECTING:
                resetStatusViews();
                powOnCircle.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.INVISIBLE);
                circleIcon.setVisibility(View.INVISIBLE);
                circleIconCl.setVisibility(View.VISIBLE);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(R.string.IDS_OA_BLE_SERCHING);
                break;
            case BLE_CONNECTED:
                powOnCircle.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.INVISIBLE);
                circleIcon.setVisibility(View.INVISIBLE);
                circleIconCl.setVisibility(View.VISIBLE);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(R.string.IDS_OA_BLE_CONNECTING);
                // Camera list received: the OPC and Bluetooth icons turn blue while power-on and
                // Wi-Fi stay gray.
                setOpcIconState(false, 2, true);
                setBluetoothIconState(false, 2, true);
                setPowonIconState(false, 1, true);
                setWifiIconState(false, 1, true);
                break;
            case BLE_DISCONNECTED:
                // Also stops the rotation, since no further connection step will restart it.
                stopCircleAnimation();
                resetStatusViews();
                break;
            case WIFI_CONNECTING:
                powOnCircle.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.INVISIBLE);
                circleIcon.setVisibility(View.INVISIBLE);
                circleIconCl.setVisibility(View.VISIBLE);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(R.string.IDS_OA_AIR_POWER_ON);
                // Power-on complete: OPC, Bluetooth and power-on icons blue, Wi-Fi still gray.
                setOpcIconState(false, 2, true);
                setBluetoothIconState(false, 2, true);
                setPowonIconState(false, 2, true);
                setWifiIconState(false, 1, true);
                // The half-second delay leaves the completed state visible before finishActivity
                // returns resultCode to the caller; this new Handler uses the looper of the thread
                // handling message 100.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 完了時処理
                        BlePowOnActivity.this.finishActivity();
                    }
                }, 500);
                break;
        }
    }

    /**
     * BLE接続を行います。
     *
     * @return BLEの初期化結果
     */
    private int initBle() {
        // Every step after connectWithAuth depends on this listener, which is installed only when
        // startSession returns 0.
        if (bleManager == null) {
            return 146;
        }

        // セッション開始に成功したらリスナーをセット
        int result = bleManager.startSession(1);
        if (result == 0) {
            // Most callbacks that touch the screen or finish the activity hand their work to
            // messageHandler, either by post or through message codes.
            bleManager.setListener(new CameraListener() {
                @Override
                public void onCameraListReceived(ArrayList<CameraInfo> cameraInfos,
                        int callbackId) {
                    // No camera found ends with 145, the same code as a timeout; otherwise the
                    // status moves to BLE_CONNECTED and deviceName is passed on to the controller.
                    if (cameraInfos == null || cameraInfos.isEmpty()) {
                        resultCode = 145;
                        finishActivity();
                    } else {
                        if (null != bleManager) {
                            if (messageHandler != null) {
                                statusState = BLE_CONNECTED;
                                messageHandler.sendEmptyMessage(100);
                            }
                            bleManager.setDeviceName(deviceName);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(final String deviceName,
                        final String deviceAddress, final ArrayList<String> uuids, int callbackId) {
                    // Posted so the null checks and finishActivity run on messageHandler's thread,
                    // alongside the activity's other state changes.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceName == null || deviceAddress == null || uuids == null) {        // 接続失敗
                                resultCode = 146;
                                finishActivity();
                            } else {
                                // The passcode is sent from a separately posted task and only
                                // while the controller still exists, since onPause or
                                // finishActivity may have released it in between.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != bleManager) {
                                            bleManager.authPasscode(blePasscode);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onPacketReceived(String deviceName, int command, int packetType,
                        byte[] packet, int callbackId) {
                    // packetType 1 is a response, identified by command. packetType 255 is an
                    // error. Responses advance in order: 3074, then 3841, then 5121.
                    switch (packetType) {
                        // 応答
                        case 1:
                            switch (command) {
                                // Starts the 20-second timeout before powerOn is requested, so a
                                // missing 5121 response ends the screen with 145 through message
                                // 102; the 15000 passed to powerOn is a separate, shorter value.
                                case 3074:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != bleManager) {
                                                // 20秒で完了しなければタイムアウトとします
                                                messageHandler.sendEmptyMessageDelayed(102, 20000);
                                                bleManager.powerOn(15000);
                                            }
                                        }
                                    });
                                    break;
                                case 3841:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != bleManager) {
                                                bleManager.sendFlag(true);
                                            }
                                        }
                                    });
                                    break;
                                case 5121:
                                    // 電源ON完了
                                    resultCode = 1;
                                    // Message 101 goes to retryOrFinish, which sees resultCode 1
                                    // and shows the completed state instead of finishing at once.
                                    if (messageHandler != null) {
                                        messageHandler.sendEmptyMessage(101);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // エラー
                        case 255:
                            // An error packet sets 146 and also goes through message 101, where
                            // retryOrFinish drops pending messages and finishes because the code
                            // is not 1; packet types other than 1 and 255 are ignored.
                            resultCode = 146;
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(101);
                            }
                            break;
                    }

                }
                @Override
                public void onConnectionChanged(String deviceName, int callbackId) {
                    // Any connection change is treated as a disconnect and ends the screen with
                    // 146.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 切断されました
                            resultCode = 146;
                            finishActivity();
                        }
                    });
                }

            });
        }
        return result;
    }

    /**
     * 画面終了処理を行います
     */
    private void finishActivity() {
        // Most exits come here; a pending timeout is dropped so it does not fire after this exit.
        if (null != messageHandler) {
            if (messageHandler.hasMessages(102)) {
                messageHandler.removeMessages(102);
            }
        }

        if (bleManager != null) {
            bleManager.disconnect();
            bleManager.finalize();
            bleManager = null;
        }

        // The guard means only the first call sets the result; later calls, such as the delayed
        // finish after a success or a disconnect during teardown, only release resources.
        if (!isFinishing()) {
            Intent intent = new Intent();
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * Returns all four icon rows to gray and clears the message text.
     */
    private void resetStatusViews() {
        setOpcIconState(false, 1, true);
        setBluetoothIconState(false, 1, true);
        setPowonIconState(false, 1, true);
        setWifiIconState(false, 1, true);
        TextView textMessage = findViewById(R.id.txtPowOnMessage);
        textMessage.setText("");
    }


    /**
     * Returns true when no permission is missing, and also for an empty array.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasAllPermissions(String[] permissions) {
        List<String> needsPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                needsPermissions.add(permission);
            }
        }
        return (needsPermissions.size() <= 0);
    }


    /**
     * デバイス画面のアイコン　OPCアイコン
     */
    private void setOpcIconState(boolean isEnable, int type, boolean isVisible) {
        // Shows the image for type through setIconVisibility; when isVisible is false all three
        // images are hidden afterwards whatever the type, and the other three icon setters follow
        // the same pattern.
        View grayView = findViewById(R.id.imgOpcIconGray);
        View blueView = findViewById(R.id.imgOpcIconBlue);
        View greenView = findViewById(R.id.imgOpcIconGreen);
        setIconVisibility(type, grayView, blueView, greenView);
        if (!isVisible) {
            grayView.setVisibility(View.INVISIBLE);
            blueView.setVisibility(View.INVISIBLE);
            greenView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * デバイス画面のアイコン　WiFiアイコン
     */
    private void setWifiIconState(boolean isEnable, int type, boolean isVisible) {
        View grayView = findViewById(R.id.imgWifiIconGray);
        View blueView = findViewById(R.id.imgWifiIconBlue);
        View greenView = findViewById(R.id.imgWifiIconGreen);
        setIconVisibility(type, grayView, blueView, greenView);
        if (!isVisible) {
            grayView.setVisibility(View.INVISIBLE);
            blueView.setVisibility(View.INVISIBLE);
            greenView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 画面回転をロック／ロック解除するメソッド
     */
    private void setOrientationLock(Boolean on) {
        // Locks to the sensor variant of the current orientation, so the device may flip 180
        // degrees but not switch between portrait (1) and landscape (2); an undefined orientation
        // leaves the request unchanged, and false releases the lock.
        if (on) {
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * デバイス画面のアイコン　パワーオンアイコン
     */
    private void setPowonIconState(boolean isEnable, int type, boolean isVisible) {
        View grayView = findViewById(R.id.imgPowonIconGray);
        View blueView = findViewById(R.id.imgPowonIconBlue);
        View greenView = findViewById(R.id.imgPowonIconGreen);
        setIconVisibility(type, grayView, blueView, greenView);
        if (!isVisible) {
            grayView.setVisibility(View.INVISIBLE);
            blueView.setVisibility(View.INVISIBLE);
            greenView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 指定されたコードで画面終了処理を行います。
     *
     * @param result リザルトコード
     */
    private void finishWithCode(int result) {
        // Used by the second Back press with 33 and by the timeout message with 145.
        resultCode = result;
        finishActivity();
    }

    /**
     * デバイス画面のアイコン　BLEアイコン
     */
    private void setBluetoothIconState(boolean isEnable, int type, boolean isVisible) {
        View grayView = findViewById(R.id.imgBluetoothIconGray);
        View blueView = findViewById(R.id.imgBluetoothIconBlue);
        View greenView = findViewById(R.id.imgBluetoothIconGreen);
        setIconVisibility(type, grayView, blueView, greenView);
        if (!isVisible) {
            grayView.setVisibility(View.INVISIBLE);
            blueView.setVisibility(View.INVISIBLE);
            greenView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * アイコンの表示色を切り替えます（1: グレー, 2: 青, 3: 緑）
     */
    private void setIconVisibility(int type, View grayView, View blueView, View greenView) {
        // If any of the three views is missing from the layout nothing changes.
        if ( (null == grayView) || (null == blueView) || (null == greenView) ) {
            return;
        }
        // Types other than 1, 2 and 3 leave all three views as they were.
        switch (type){
            case 1:
                grayView.setVisibility(View.VISIBLE);
                blueView.setVisibility(View.INVISIBLE);
                greenView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                grayView.setVisibility(View.INVISIBLE);
                blueView.setVisibility(View.VISIBLE);
                greenView.setVisibility(View.INVISIBLE);
                break;
            case 3:
                grayView.setVisibility(View.INVISIBLE);
                blueView.setVisibility(View.INVISIBLE);
                greenView.setVisibility(View.VISIBLE);
                break;
        }
    }

}
