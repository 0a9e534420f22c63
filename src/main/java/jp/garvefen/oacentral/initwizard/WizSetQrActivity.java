/*
 * Scans a QR code from the live back-camera preview, decodes Wi-Fi credentials from it, joins that
 * network and then checks the device on it over HTTP before handing the SSID and password back as
 * the activity result. Two Handler-driven loops run while the screen is active: one re-arms a
 * one-shot preview callback whose frames are cropped and fed to the ZXing QR reader, and one
 * repeats autofocus every two seconds. A decoded code leads to connectToWifi, then
 * switchToWifiPath, fetchCommandList and handleCommandList, each step starting the next from its
 * callback. The flags active and scanning stop the loops, lock guards camera access in the
 * lifecycle and loop methods, and every failure ends in one of three dialogs that can restart
 * scanning.
 */
package jp.garvefen.oacentral.initwizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.QRCodeUtils;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * QRコードを読み取り、カメラのWi-Fiに接続する画面
 */
public class WizSetQrActivity extends Activity {

    private static final String TAG = WizSetQrActivity.class.getSimpleName();
    /**
     * Opened in SurfaceListener.surfaceCreated and released in onPause; the scan and autofocus
     * loops read it under lock and stop or wait while it is null.
     */
    private Camera camera = null;
    /**
     * Posts to itself every 2000 ms through scheduleAutoFocus until active is false.
     */
    private WizSetQrActivity.AutoFocusHandler autoFocusHandler = null;
    /**
     * Receives a zero-delay message after each one-shot callback is armed and calls
     * requestPreviewFrame again, which keeps the scan loop running.
     */
    private WizSetQrActivity.PreviewHandler previewHandler = null;
    private WizSetQrActivity.SurfaceListener surfaceCallback = null;
    private WizSetQrActivity.AutoFocusListener autoFocusCallback = null;
    private WizSetQrActivity.PreviewFrameCallback previewCallback = null;
    /**
     * Gates the autofocus loop; cleared by deactivate in onPause and after a successful decode,
     * set again in onResume and by the dialogs' retry buttons.
     */
    private boolean active = false;
    /**
     * Set to false by surfaceCreated when the camera lists no macro, continuous-picture or auto
     * focus mode; autofocus calls are then skipped and a fixed focus area is applied.
     */
    private boolean autoFocusSupported = true;
    /**
     * Gates the preview loop; requestPreviewFrame does nothing while it is false.
     */
    private boolean scanning = false;

    /**
     * Set by onQrCodeDecoded; connectToWifi and handleCommandList dereference it, so those paths
     * need a successful decode first.
     */
    private QRCodeUtils.WifiCredentials credentials = null;
    private WifiConnector wifiConnector = null;
    /**
     * Raw body of the command-list response, stored so handleCommandList can parse it.
     */
    private byte[] commandListXml = null;
    /**
     * -1 is the normal scan flow; 3, set from onActivityResult, makes onResume skip scanning and
     * run startWifiSwitch, and makes handleCommandList return the currently connected SSID.
     */
    private int connectMode = -1;
    /**
     * True while the mode-3 HTTP sequence runs, so a second onResume does not start it again;
     * cleared on each failure and in handleCommandList.
     */
    private boolean connecting = false;
    /**
     * Only one AlertDialog slot is kept; each dialog method dismisses the one still showing before
     * replacing it.
     */
    private AlertDialog dialog = null;
    /**
     * Set when the user opens Wi-Fi settings from the access-point dialog; the next onResume then
     * retries connectToWifi with the stored credentials.
     */
    private boolean waitingForWifiSettings = false;
    /**
     * Serialises camera use between the lifecycle methods and the loop methods.
     */
    private Object lock = new Object();
    /**
     * Created in onCreate on the main thread, so the dialog methods can be called from network
     * callbacks and still build their dialogs on the main thread.
     */
    private Handler mainHandler = null;
    /**
     * Counts failed path-switch requests; reset to 0 before each new sequence.
     */
    private int retryCount = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this before onResume, so a result for request 13, whatever its result
        // code, puts the screen into mode 3 before onResume chooses its path.
        switch (requestCode) {
            case 13:
                this.connectMode = 3;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Display display = null;
        super.onCreate(savedInstanceState);
        this.mainHandler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wiz_set_qr);

        display = getWindowManager().getDefaultDisplay();
        this.autoFocusHandler = new WizSetQrActivity.AutoFocusHandler(this);
        this.previewHandler = new WizSetQrActivity.PreviewHandler(this);
        this.surfaceCallback = new WizSetQrActivity.SurfaceListener();
        this.autoFocusCallback = new WizSetQrActivity.AutoFocusListener();
        // The display is kept only as a non-null guard in onPreviewFrame.
        this.previewCallback = new WizSetQrActivity.PreviewFrameCallback(display);

        final TextView noQr = findViewById(R.id.textView_qrCannotScan);
        // The "cannot scan" link ends the screen with result code 1 and empty name and password,
        // the same code the success path in handleCommandList uses with real values.
        noQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backIntent = new Intent();
                backIntent.putExtra("WIZ_WIFI_NAME", "");
                backIntent.putExtra("WIZ_WIFI_PASS", "");
                setResult(1, backIntent);
                finish();
            }
        });

        //レイアウトの「QRコードを読み取れませんか」
        final String sampleText = getString(R.string.IDS_QR_CANNOT_SCAN);
        final UnderlineSpan span = new UnderlineSpan();
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(sampleText);
        // The underline spans the whole string, from index 0 to its length.
        spannable.setSpan(span, 0, sampleText.length(), spannable.getSpanFlags(span));
        noQr.setText(spannable, TextView.BufferType.SPANNABLE);

        // The connector is shared through the application object and is needed by connectToWifi,
        // handleCommandList and onPause.
        if (null == this.wifiConnector) {
            this.wifiConnector = getCameraApp().getWifiConnector();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        //戻るキー押下
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {

        // Holding lock while releasing the camera keeps the loop methods from using it
        // mid-release; they see null afterwards and stop or wait.
        synchronized (lock) {
            //stop scanning preview frames
            this.scanning = false;

            dismissProgress();
            // Clearing active stops the autofocus loop from rescheduling itself.
            deactivate();
            if (null != this.camera) {
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            }

            SurfaceView preview = findViewById(R.id.surfaceView_qr);
            SurfaceHolder previewHolder = preview.getHolder();

            // The callback is removed here and re-added in onResume, so surfaceCreated reopens the
            // camera each time the surface is recreated.
            previewHolder.removeCallback(this.surfaceCallback);
        }

        // to cancel the process to connect WiFi
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != wifiConnector) {
                    wifiConnector.cancelConnect();
                }
            }
        });
        thread.start();

        super.onPause();
    }

    @Override
    protected void onResume() {
        synchronized (lock) {
            super.onResume();
            getCameraApp();

            SurfaceView preview = findViewById(R.id.surfaceView_qr);
            SurfaceHolder previewHolder = preview.getHolder();

            // Adding the callback leads to surfaceCreated once the surface is ready, which opens
            // the camera and starts scanning.
            previewHolder.addCallback(this.surfaceCallback);
        }

        this.active = true;
        // The focus-mode check in surfaceCreated sets this to false again if needed.
        this.autoFocusSupported = true;

        if (3 == this.connectMode) {
            // A resume while the mode-3 sequence is already running starts nothing new.
            if (this.connecting) {
                return;
            }
            this.connecting = true;

            String connect = getResources().getString(R.string.IDS_OA_WIFI_CONNECTING);
            showProgress(connect);

            // The progress dialog stays up until a callback in the HTTP chain or handleCommandList
            // dismisses it.
            startWifiSwitch();

        } else {

            if (this.waitingForWifiSettings) {
                // The user is back from Wi-Fi settings, so the join is retried with the
                // credentials already decoded.
                connectToWifi();
            } else {
                // The camera may still be null here; scheduleAutoFocus then polls every 2000 ms
                // and requestPreviewFrame returns, and surfaceCreated starts the scan later.
                scheduleAutoFocus();

                this.scanning = true;
                requestPreviewFrame();
            }
        }
    }

    /**
     * One pass of the scan loop: arms a one-shot preview callback and posts a message whose
     * handler calls this method again, so the loop repeats until scanning is false or the camera
     * is gone.
     */
    private void requestPreviewFrame() {

        if (!this.scanning) {
            return;
        }
        synchronized (lock) {
            if (this.camera == null) {
                return;
            }
            this.camera.setOneShotPreviewCallback(this.previewCallback);
        }
        // The re-arm is posted at once instead of waiting for the frame, so decoding runs in
        // onPreviewFrame independently of this loop.
        this.previewHandler.sendEmptyMessageDelayed(0, 0);
    }

    private void scheduleAutoFocus() {
        // Once active is false, nothing more is posted, which ends the loop.
        if (!this.active) {
            return;
        }
        synchronized (lock) {
            if (this.camera == null) {
                // The camera is not open yet, so it checks again in 2000 ms without trying to
                // focus.
                this.autoFocusHandler.sendEmptyMessageDelayed(0, 2000L);
                return;
            }

            if (this.autoFocusSupported) {
                try {
                    this.camera.autoFocus(this.autoFocusCallback);
                } catch (RuntimeException e) {
                    // A failed autoFocus call is only logged, so the loop keeps running.
                    e.printStackTrace();
                }
            }
        }
        // Each pass posts the next one 2000 ms later for as long as active stays true.
        this.autoFocusHandler.sendEmptyMessageDelayed(0, 2000L);
    }

    private CameraApplication getCameraApp() {
        return (CameraApplication) getApplication();
    }

    /**
     * カメラの通信経路切替コマンド (wifi)
     */
    private void switchToWifiPath() {

        // Sends the path-switch request to the camera; a 200 response moves on to
        // fetchCommandList, while other results end the sequence.
        CameraApi api = new CameraApi(this, "http://192.168.0.10",
                "OlympusCameraKit", 5000);

        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] responseData) {
                if (200 == statusCode) {
                    fetchCommandList();
                } else {
                    dismissProgress();
                    showWifiConnectFailedDialog();
                    // Resetting these lets a later resume take the normal scanning path.
                    connecting = false;
                    connectMode = -1;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int venderCode) {
                // retryCount starts at 0 from connectToWifi or startWifiSwitch; the 1st failure
                // makes it 1 and retries, and so on until the 12th failure makes it 12 and gives
                // up, so at most 12 requests are sent.
                retryCount++;
                if (12 > retryCount) {
                    //リトライ
                    Handler retryHandler = new Handler();
                    retryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchToWifiPath();
                        }
                    });
                } else {
                    dismissProgress();
                    showWifiConnectFailedDialog();
                    connecting = false;
                    connectMode = -1;
                }

            }

            @Override
            public String onProgress(long currentBytes, long totalBytes) {
                return null;
            }
        });

        // The result arrives asynchronously through the listener set above.
        api.switchCommPath("wifi");
    }

    /**
     * カメラのコマンド一覧取得
     */
    private void fetchCommandList() {
        // Requests the command list; a 200 body is parsed by handleCommandList, and any other
        // outcome shows the decode-failed dialog without retrying.
        CameraApi api = new CameraApi(this, "http://192.168.0.10",
                "OlympusCameraKit", 5000);

        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] responseData) {
                if (200 == statusCode) {
                    commandListXml = responseData;
                    handleCommandList();
                } else {
                    dismissProgress();
                    showQrDecodeFailedDialog();
                    connecting = false;
                    connectMode = -1;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int venderCode) {
                dismissProgress();
                showQrDecodeFailedDialog();
                connecting = false;
                connectMode = -1;
            }

            @Override
            public String onProgress(long currentBytes, long totalBytes) {
                return null;
            }
        });

        api.getCommandList();
    }

    /**
     * Only used when no autofocus mode exists: maps the scan square from preview pixels into the
     * camera's focus-area range from -1000 to 1000 and sets it as the only focus area.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setFocusArea() {

        synchronized (lock) {
            if (this.camera == null) {
                return;
            }
            Camera.Parameters parameters = this.camera.getParameters();

            String maxNumFocusAreas = parameters.get("max-num-focus-areas");
            // A missing or zero maximum number of focus areas leaves the parameters unchanged.
            if (null != maxNumFocusAreas && 0 < Integer.valueOf(maxNumFocusAreas).intValue()) {
                Camera.Size previewSize = parameters.getPreviewSize();

                FocusRect focusRect = new FocusRect();
                computeFocusRect(previewSize, focusRect);

                // focusRect.right and bottom hold the side lengths, so left plus right is the far
                // edge; for a 1280x720 preview the square 424,216 with side 432 maps to left -338,
                // top -400, right 337, bottom 800.
                int right = (focusRect.left + focusRect.right) * 2000 / focusRect.width - 1000;
                int bottom = (focusRect.top + focusRect.bottom) * 2000 / focusRect.height - 1000;

                int left = focusRect.left * 2000 / focusRect.width - 1000;
                int top = focusRect.top * 2000 / focusRect.height - 1000;

                // 1000 is the area's weight.
                Camera.Area area = new Camera.Area(new Rect(left, top, right, bottom), 1000);
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(area);
                parameters.setFocusAreas(areas);

                this.camera.setParameters(parameters);
            }
        }
    }


    /**
     * Wi-Fi接続失敗時のダイアログ表示
     */
    private void showWifiConnectFailedDialog() {
        //AlertDialogの表示
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the activity started finishing, and no dialog is shown
                // then.
                if (isFinishing()) {
                    return;
                }

                AlertDialog.Builder differenceWifiDialog = new AlertDialog.Builder(WizSetQrActivity.this);
                differenceWifiDialog.setTitle(null);
                differenceWifiDialog.setMessage(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                differenceWifiDialog.setCancelable(false);
                differenceWifiDialog.setPositiveButton(R.string.IDS_OA_WIFI_SETTINGS,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The settings button ends the screen with result code 15 and no
                                // data.
                                scanning = false;
                                setResult(15);
                                finish();
                            }
                        }
                );

                differenceWifiDialog.setNegativeButton(R.string.IDS_CLOSE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close restarts both loops after a Wi-Fi failure; the camera is
                                // still open because the screen was not paused.
                                scanning = true;
                                active = true;
                                autoFocusSupported = true;
                                scheduleAutoFocus();
                                requestPreviewFrame();
                            }
                        }
                );

                // Replaces any dialog still showing so only one error dialog is visible.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }

                dialog = differenceWifiDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Reads the dialog through the field, which at this point holds the dialog
                        // just created.
                        Utilities.applyLargeText(WizSetQrActivity.this.dialog);
                    }
                });

                dialog.show();
            }
        });
    }


    /**
     * QR結果デコード後の結果ダイアログ設定
     */
    private void showQrDecodeFailedDialog() {
        //AlertDialogの表示
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                AlertDialog.Builder decodeResultDialog = new AlertDialog.Builder(WizSetQrActivity.this);
                decodeResultDialog.setTitle(null);
                decodeResultDialog.setMessage(R.string.IDS_QR_DECODE_FAILED);
                decodeResultDialog.setCancelable(false);
                decodeResultDialog.setPositiveButton(R.string.IDS_TRY_AGAIN,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Try again turns scanning and autofocus back on, since a
                                // successful decode had cleared both flags.
                                scanning = true;
                                active = true;
                                autoFocusSupported = true;
                                scheduleAutoFocus();
                                requestPreviewFrame();
                            }
                        }
                );

                decodeResultDialog.setNegativeButton(R.string.ID_CANCEL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel ends the screen without setting a result.
                                finish();
                            }
                        }
                );

                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }

                dialog = decodeResultDialog.create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.applyLargeText(WizSetQrActivity.this.dialog);
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Joins the network from the decoded credentials within the 60000 timeout given here; success
     * resets retryCount and starts the HTTP check, while failure shows one of two dialogs chosen
     * by reason.
     */
    private void connectToWifi() {
        // Cleared first, so a later resume returns to scanning unless the access-point dialog sets
        // it again.
        this.waitingForWifiSettings = false;

        this.wifiConnector.connectWithCredentials(this.credentials.ssid, this.credentials.password,
                new WifiConnector.ResultListener() {
                    @Override
                    public void onResult(boolean success, int reason) {
                        dismissProgress();
                        if (success) {
                            retryCount = 0;
                            switchToWifiPath();
                        } else {
                            // Reason 6 gets the dialog offering Wi-Fi settings; every other
                            // failure reason gets the generic connect-failed dialog.
                            if (6 == reason) {
                                showCameraApDeleteDialog(credentials.ssid);
                            } else {
                                showWifiConnectFailedDialog();
                            }
                        }
                    }
                }, 60000);

        // The progress dialog is shown after the connect call starts and is dismissed by the
        // result listener.
        String connect = getResources().getString(R.string.IDS_OA_WIFI_CONNECTING);
        showProgress(connect);
    }

    private void showProgress(String message) {
        if (isFinishing()) {
            return;
        }
        // A progress fragment already registered under this tag is reused, so repeated calls do
        // not stack dialogs.
        Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
        if (null == fragment || !(fragment instanceof CustomDialogFragment)) {
            final CustomDialogFragment progressDialog = CustomDialogFragment.newInstance(
                    16, message, null, null, false);
            progressDialog.setTag(0);
            progressDialog.show(getFragmentManager(), "CustomDialog:Progress");
        }
    }

    private void dismissProgress() {

        Fragment mLastProgressDialog = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
        // Finding the fragment by tag lets any step dismiss the dialog another step showed.
        if ((mLastProgressDialog != null && mLastProgressDialog instanceof CustomDialogFragment)) {
            ((CustomDialogFragment) mLastProgressDialog).dismiss();
        }
    }

    private void deactivate() {
        // Only the autofocus loop reads this flag; scanning has to be cleared on its own.
        this.active = false;
    }

    /**
     * Wi-Fi接続エラー時に、カメラAP設定の削除を促すダイアログを表示する
     *
     * @param ssid 接続先のSSID
     */
    private void showCameraApDeleteDialog(String ssid) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                //AlertDialogの表示
                AlertDialog.Builder builder = new AlertDialog.Builder(WizSetQrActivity.this);
                builder.setPositiveButton(R.string.IDS_WIFI_SETTING, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onResume sees this flag on return from settings and calls connectToWifi
                        // again.
                        waitingForWifiSettings = true;
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scanning = true;
                        active = true;
                        autoFocusSupported = true;
                        scheduleAutoFocus();
                        requestPreviewFrame();
                    }
                });
                // The SSID is formatted into the message text.
                String message = getResources().getString(R.string.IDS_ERR_CREATE_AP_DELETE_CAMERAAP, ssid);
                builder.setMessage(message);
                builder.setCancelable(false);
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.applyLargeText(WizSetQrActivity.this.dialog);
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * Decides whether the joined network leads to the expected device: any start tag named "opc"
     * anywhere in the command list counts as a match, and a match returns the SSID and password as
     * result code 1.
     */
    private void handleCommandList() {

        // Does nothing when no response body has been stored.
        if (null == this.commandListXml) {
            return;
        }
        String temp = null;
        XmlPullParser parser = null;
        boolean supported = false;

        try {
            temp = new String(this.commandListXml, "UTF-8");
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(temp));
            int eventType = parser.getEventType();

            // Walks the whole document, so the "opc" tag may appear at any depth; a parse error
            // stops the walk but keeps a match already found.
            while (XmlPullParser.END_DOCUMENT != eventType) {
                if (XmlPullParser.START_TAG == eventType) {
                    if ("opc".equals(parser.getName())) {
                        supported = true;
                    }
                    if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
                        break;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleared before both branches, so a later resume in mode 3 may start the sequence again.
        this.connecting = false;
        if (supported) {

            String ssid = "";
            String password = "";

            //カメラAP 切り替え後
            if (3 == this.connectMode) {
                // Android reports the SSID wrapped in double quotes, which are removed here, and
                // no password is returned in this mode.
                ssid = wifiConnector.getConnectedSsid().replace("\"", "");
                password = "";
            } else {
                // In the normal flow the values are the ones decoded from the QR code.
                ssid = this.credentials.ssid;
                password = this.credentials.password;
            }

            this.connectMode = -1;

            Intent backIntent = new Intent();
            backIntent.putExtra("WIZ_WIFI_NAME", ssid);
            backIntent.putExtra("WIZ_WIFI_PASS", password);
            // Result code 1 plus both extras is what the caller receives on success.
            setResult(1, backIntent);
            finish();

        } else {
            //確認中失敗の場合
            dismissProgress();
            // No matching tag, or an unreadable list, sends the user back to the decode-failed
            // dialog.
            showQrDecodeFailedDialog();
        }
    }


    /**
     * Builds a square as large as 60% of the preview height but no wider than the preview, centred
     * horizontally and placed three quarters down the vertical slack; for 1280x720, side min(432,
     * 1280) = 432, left (1280-432)/2 = 424, top (720-432)*3/4 = 216.
     */
    private void computeFocusRect(Camera.Size size, FocusRect focusRect) {
        focusRect.width = size.width;
        focusRect.height = size.height;
        // Despite their names, right and bottom hold the square's side length, not its far edges.
        focusRect.right = (int) Math.min(0.60d * focusRect.height, focusRect.width);
        focusRect.bottom = focusRect.right;
        focusRect.left = (focusRect.width - focusRect.right) / 2;
        focusRect.top = (focusRect.height - focusRect.bottom) * 3 / 4;
    }

    private void startWifiSwitch() {

        // The connector can still be null if the activity result arrives before onCreate has
        // assigned it.
        if (null == this.wifiConnector) {
            this.wifiConnector = getCameraApp().getWifiConnector();
        }

        // Resetting the counter gives the new sequence its full 12 attempts.
        this.retryCount = 0;
        switchToWifiPath();
    }

    /**
     * Holds the preview size and the scan square in preview pixels; right and bottom are side
     * lengths.
     */
    private class FocusRect {
        public int width = 0;
        public int height = 0;
        public int right = 0;
        public int bottom = 0;
        public int left = 0;
        public int top = 0;
    }


    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive.
     */
    static class PreviewHandler extends Handler {
        WeakReference<WizSetQrActivity> activityRef;

        PreviewHandler(WizSetQrActivity activity) {
            this.activityRef = new WeakReference<WizSetQrActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WizSetQrActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.requestPreviewFrame();
        }
    }

    /**
     * Same weak-reference pattern as PreviewHandler, driving the autofocus loop instead.
     */
    static class AutoFocusHandler extends Handler {
        WeakReference<WizSetQrActivity> activityRef;

        AutoFocusHandler(WizSetQrActivity activity) {
            this.activityRef = new WeakReference<WizSetQrActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WizSetQrActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.scheduleAutoFocus();
        }
    }

    /**
     * After a successful focus it starts one more focus pass with no callback; errors from that
     * call are only logged.
     */
    class AutoFocusListener
            implements android.hardware.Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, android.hardware.Camera camera) {
            if ((success) && (camera != null) && !isFinishing()) {
                try {
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SurfaceListener
            implements SurfaceHolder.Callback {

        public SurfaceListener() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // A device without a camera goes straight to the decode-failed dialog.
            if (!Utilities.hasCamera(WizSetQrActivity.this)) {
                showQrDecodeFailedDialog();
                return;
            }

            if (null == WizSetQrActivity.this.camera) {
                WizSetQrActivity.this.camera = Camera.open();
                try {
                    // If open returned null, this call throws a NullPointerException that is
                    // caught here, and the check below then shows the dialog.
                    WizSetQrActivity.this.camera.setPreviewDisplay(holder);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (null == WizSetQrActivity.this.camera) {
                    showQrDecodeFailedDialog();
                    return;
                }
            }
            Camera.Parameters parameters = WizSetQrActivity.this.camera.getParameters();
            List<String> sceneModes = parameters.getSupportedSceneModes();
            // The barcode scene mode is used only where the camera lists it.
            if (null != sceneModes && sceneModes.contains("barcode")) {
                parameters.setSceneMode("barcode");
            }

            WizSetQrActivity.this.autoFocusSupported = true;
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Focus modes are tried in the order macro, continuous-picture, auto; the first one
            // listed is used.
            if (null != focusModes && focusModes.contains("macro")) {
                parameters.setFocusMode("macro");

            } else if (null != focusModes && focusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");

            } else if (null != focusModes && focusModes.contains("auto")) {
                parameters.setFocusMode("auto");
            } else {
                // No listed mode leaves autofocus off; setFocusArea sets a fixed area instead.
                WizSetQrActivity.this.autoFocusSupported = false;
            }

            List<String> list = parameters.getSupportedAntibanding();
            if (null != list && list.contains("off")) {
                parameters.setAntibanding("off");
            }

            Camera.Size previewSize = parameters.getPreviewSize();

            int height = previewSize.height;
            int width = previewSize.width;

            Display display = getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();

            // The preview's width and height are swapped to fit a portrait screen; a 1080x1920
            // display and a 1280x720 preview give min(1080/720, 1920/1280) = 1.5, a 1080x1920
            // view.
            double scale = Math.min((double) displayWidth / (double) height, (double) displayHeight / (double) width);
            SurfaceView preview = findViewById(R.id.surfaceView_qr);
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.width = (int) (scale * height);
            layoutParams.height = (int) (scale * width);
            preview.setLayoutParams(layoutParams);

            // 背面カメラの向きを画面の回転に合わせる
            for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(i, info);

                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    int rotationNum = 0;
                    switch (getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            rotationNum = 0;
                            break;
                        case Surface.ROTATION_90:
                            rotationNum = 90;
                            break;
                        case Surface.ROTATION_180:
                            rotationNum = 180;
                            break;
                        case Surface.ROTATION_270:
                            rotationNum = 270;
                            break;
                        default:
                            rotationNum = 0;
                            break;
                    }

                    int result;
                    // Adding 360 keeps the value non-negative; sensor orientation 90 at rotation 0
                    // gives 90, and at rotation 270 gives (90-270+360)%360 = 180.
                    result = (info.orientation - rotationNum + 360) % 360;
                    camera.setDisplayOrientation(result);
                    break;
                }
            }

            // Parameters are applied before setFocusArea, which reads them back and adds its focus
            // area.
            WizSetQrActivity.this.camera.setParameters(parameters);

            if (!WizSetQrActivity.this.autoFocusSupported) {
                setFocusArea();
            }
            WizSetQrActivity.this.camera.startPreview();

            //start scanning preview frames
            WizSetQrActivity.this.scanning = true;
            requestPreviewFrame();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Decodes a single preview frame; a successful read stops both loops and hands the text to
     * onQrCodeDecoded.
     */
    class PreviewFrameCallback
            implements android.hardware.Camera.PreviewCallback {
        android.view.Display display = null;

        PreviewFrameCallback(android.view.Display display) {
            this.display = display;
        }

        @Override
        public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {

            // Frames arriving after the activity started finishing are dropped.
            if ((null != this.display) && (frame != null) && (camera != null) && !isFinishing()) {
                Camera.Parameters parameters;

                // getParameters can throw once the camera is released, and the frame is then
                // skipped.
                try {
                    parameters = camera.getParameters();
                } catch (Exception ex) {
                    //何も処理しない
                    return;
                }

                Camera.Size previewSize = parameters.getPreviewSize();

                FocusRect focusRect = new FocusRect();
                computeFocusRect(previewSize, focusRect);

                int width = focusRect.width;
                int height = focusRect.height;

                int right = focusRect.right;
                int bottom = focusRect.bottom;

                int left = focusRect.left;
                int top = focusRect.top;

                // Only the luminance plane inside the computed square is read: the buffer is taken
                // at the preview's full width and height, with right and bottom passed as the crop
                // size and no horizontal mirroring.
                com.google.zxing.PlanarYUVLuminanceSource source = new com.google.zxing.PlanarYUVLuminanceSource(frame, width, height, left, top, right, bottom, false);
                com.google.zxing.common.HybridBinarizer bitmap = new com.google.zxing.common.HybridBinarizer(source);

                BinaryBitmap finalImage = new BinaryBitmap(bitmap);

                com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
                com.google.zxing.Result rawResult = null;
                try {
                    // A frame without a readable QR code throws, and the frame is dropped while
                    // the loop keeps arming new callbacks.
                    rawResult = reader.decode(finalImage);

                } catch (com.google.zxing.ReaderException ex) {
                    ex.printStackTrace();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                String result = rawResult.getText();
                // Both loops stop before the connection starts, so no second code is decoded while
                // connecting.
                scanning = false;
                deactivate();
                onQrCodeDecoded(result);
            }
        }
    }

    private void onQrCodeDecoded(String code) {

        // A null result means the text did not yield credentials, and the user is offered another
        // scan.
        credentials = QRCodeUtils.decodeQRCode(code);

        if (null == credentials) {
            showQrDecodeFailedDialog();
        } else {
            connectToWifi();
        }
    }
}
