/*
 * Runs a setup wizard screen that takes a name of up to eight alphanumeric characters and a
 * six-character passcode, or only a passcode, then drives a CameraController session through a
 * chain of requests and returns the name, passcode and address to the caller. The intent extras
 * read in onResume choose the mode, and the button click opens the session. Listener callbacks
 * post each reply to a packet handler that checks it and sends the next request. The handlers
 * share the controller, the typed values and passcodeRequired. A failure shows an error dialog,
 * which re-enables the button, and releases the controller; onPause releases it too.
 */
package jp.garvefen.oacentral.initwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.cysarex.CameraController;
import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;

import java.util.ArrayList;
import java.util.Locale;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

public class WizSetBleActivity extends Activity {

    private static final String TAG = WizSetBleActivity.class.getSimpleName();

    /**
     * The controller for the current attempt, or null when there is none. It is set by
     * createBleManager and cleared by disconnectBle, so each posted request checks it for null
     * before using it.
     */
    private CameraController bleManager = null;

    /**
     * Applied to the name field: each inserted chunk must be wholly alphanumeric, and the total
     * length is capped at 8 characters.
     */
    private InputFilter[] nameFilters = {
            new AlphanumericFilter(),
            new InputFilter.LengthFilter(8)
    };

    class AlphanumericFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String addedText = source.toString();
            String ptn = "^[0-9a-zA-Z]+$";
            return addedText.matches(ptn) ? source : "";
        }
    }

    /**
     * The name from the intent. It is used to connect and to pick the device, while newBleName
     * holds the name the user typed.
     */
    private String bleName = "";
    /**
     * Sent by setLocalName and returned as WIZ_BLE_NAME; in passcode-only mode it stays equal to
     * bleName.
     */
    private String newBleName = "";
    private String passcode = "";
    private String bleAddress = "";
    /**
     * 1 means name plus passcode, and any other value means passcode only; handlePowerOnReply also
     * returns early when this is 2.
     */
    private int settingType = 0;
    /**
     * Set by handlePasscodeReply, cleared by handleSetPasscodeReply, and read by handleAuthReply
     * to choose between powering on and setting the local name.
     */
    private boolean passcodeRequired = false;

    /**
     * Created in onCreate, so the dialog runnables posted through it run on the main thread's
     * looper.
     */
    private Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.activity_wiz_set_ble);
        handler = new Handler();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishes without calling setResult, so the caller receives the default canceled
            // result rather than code 1.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Drops any running attempt when the screen leaves the foreground. The user must press the
        // button again after returning.
        disconnectBle();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // The extras are read again on every resume. The mode defaults to 1 when none is given,
        // and newBleName is reset to the original name.
        bleName = intent.getStringExtra("OpcWizardBleName");
        newBleName = bleName;
        settingType = intent.getIntExtra("OpcWizardBleSettingType", 1);
        bleAddress = intent.getStringExtra("OpcWizardBleAddress");
        Resources res = getResources();

        EditText editText = findViewById(R.id.edtWizBleName);
        editText.setFilters(nameFilters);

        // initViews reads settingType and newBleName, so it must run after the extras above are
        // loaded.
        initViews();

        ActionBar actionBar = getActionBar();
        if (1 == settingType) {
            actionBar.setTitle(res.getString(R.string.IDS_OA_BLE_SETTINGS));
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setTitle(res.getString(R.string.IDS_OA_SETUP_ENTER_PASSCODE));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View btn = findViewById(R.id.btnSetWizBle);
        EditText edtPass = findViewById(R.id.edtWizBlePass);
        int lenName = editText.length();
        // Gives the button the same enabled state as the watchers. This check counts the name
        // field even when its layout is hidden, so in passcode-only mode an empty name field keeps
        // the button off until the passcode text changes.
        if ((6 == edtPass.length()) && (lenName <= 8) && (0 < lenName)) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
    }

    private void initViews() {

        EditText editText = findViewById(R.id.edtWizBleName);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                View btn = findViewById(R.id.btnSetWizBle);

                EditText edtPass = findViewById(R.id.edtWizBlePass);
                // For example, a name "CAM1" (4 characters) with a passcode "123456" enables the
                // button, while a passcode "12345" or an empty name disables it.
                if ((6 == edtPass.length()) && (len <= 8) && (0 < len)) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText = findViewById(R.id.edtWizBlePass);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int lenPass = s.length();
                View btn = findViewById(R.id.btnSetWizBle);
                EditText edtName = findViewById(R.id.edtWizBleName);
                int lenName = 0;
                boolean nameValid;

                // In passcode-only mode initViews makes this layout GONE, and lenName is then
                // forced to 1. The range check then always passes, so only the passcode length
                // decides the state.
                View latoutWizBleName = findViewById(R.id.latoutWizBleName);
                if (View.VISIBLE == latoutWizBleName.getVisibility()) {
                    nameValid = true;
                } else {
                    nameValid = false;
                }

                if (nameValid) {
                    lenName = edtName.length();
                } else {
                    lenName = 1;
                }

                if ((6 == lenPass) && (lenName <= 8) && (0 < lenName)) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final View btn = findViewById(R.id.btnSetWizBle);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot start another session while this
                // one runs; showErrorDialog turns it back on for a retry.
                btn.setEnabled(false);
                // Only mode 1 reads the name field; otherwise newBleName keeps the original name
                // and only the passcode is taken.
                if (1 == settingType) {
                    EditText edit = findViewById(R.id.edtWizBleName);
                    newBleName = edit.getText().toString();

                    edit = findViewById(R.id.edtWizBlePass);
                    passcode = edit.getText().toString();
                    startConnection();
                } else {
                    EditText edit = findViewById(R.id.edtWizBlePass);
                    passcode = edit.getText().toString();
                    startConnection();
                }
            }
        });
        // Starts disabled until valid input is seen; onResume then recomputes the state.
        btn.setEnabled(false);

        // The name layout becomes GONE, not INVISIBLE, in passcode-only mode, and the passcode
        // watcher tests for exactly VISIBLE.
        if (1 == settingType) {
            findViewById(R.id.txtWizInitBleName).setVisibility(View.VISIBLE);
            findViewById(R.id.txtWizUpdateBlePass).setVisibility(View.INVISIBLE);
            findViewById(R.id.latoutWizBleName).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtWizBleSettingMes).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtWizInitBleName).setVisibility(View.INVISIBLE);
            TextView txt = findViewById(R.id.txtWizUpdateBlePass);
            Button btnSetWizBle = findViewById(R.id.btnSetWizBle);
            btnSetWizBle.setText(R.string.IDS_CONNECT);
            String mes = getResources().getString(R.string.IDS_OA_SETUP_ENTER_PASSCODE_OF_NAME);
            // Inserts the device name into the prompt, formatting with a fixed locale.
            txt.setText(String.format(Locale.US, mes, newBleName));
            txt.setVisibility(View.VISIBLE);
            findViewById(R.id.latoutWizBleName).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress dialog before the session opens. If createBleManager fails, it has
     * already dismissed the dialog and shown the error, so this method just returns.
     */
    private void startConnection() {
        String message = getResources().getString(R.string.ID_PROCESSING);
        showProgress(message);
        createBleManager();
        if (null == bleManager) {
            return;
        }
        // Connects with the original name and address; the typed name is only applied later
        // through setLocalName.
        bleManager.connectWithAuth(bleName, bleAddress, 5000);
    }

    /**
     * Calling this again is a no-op once the field is null, which is why error paths can call it
     * freely.
     */
    private void disconnectBle() {
        if (null != bleManager) {
            bleManager.disconnect();
            bleManager.finalize();
            bleManager = null;
        }
    }

    /**
     * Starts the request chain by asking the device to confirm the passcode; the reply goes to
     * handlePasscodeReply.
     */
    private void onBleReady() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != bleManager) {
                    bleManager.confirmPasscode();
                }
            }
        });
    }

    /**
     * Releases any earlier controller first, so only one session exists at a time.
     */
    private void createBleManager() {
        if (null != bleManager) {
            bleManager.finalize();
            bleManager = null;
        }

        bleManager = new CameraController(getApplicationContext());

        int status = bleManager.startSession(1);

        if (0 != status) {
            // セッションを開始できなければ進捗ダイアログを閉じて終了する
            dismissProgress();
            bleManager.finalize();
            bleManager = null;
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            return;
        }

        bleManager.setListener(new CameraListener() {
            @Override
            public void onCameraListReceived(ArrayList<CameraInfo> list, int callbackId) {
                // A non-empty list selects the device by its original name; a null or empty list
                // ends the attempt.
                if ((null != list) && !list.isEmpty()) {
                    if (null != bleManager) {
                        bleManager.setDeviceName(bleName);
                    }
                } else {
                    // カメラが見つからない、エラーの場合
                    showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                    disconnectBle();
                }

            }

            @Override
            public void onServicesDiscovered(String name, String address, ArrayList<String> uuids,
                    int callbackId) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moves on to the passcode step only when the name, address and UUID list
                        // are all present.
                        if ((null != name) && (null != address) && (null != uuids)) {
                            onBleReady();
                        } else {
                            // 接続できなかったらエラー
                            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                            disconnectBle();
                        }
                    }
                });


            }


            @Override
            public void onConnectionChanged(String name, int callbackId) {
                // Any connection change reported while the session is live ends the attempt with
                // the generic error.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                        disconnectBle();
                    }
                });
            }

            @Override
            public void onPacketReceived(String name, int command, int packetType, byte[] data,
                    int callbackId) {

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only packet type 1 is routed by command, and type 255 ends the attempt.
                        // Other types and unlisted commands are ignored, so the progress dialog
                        // stays up.
                        switch (packetType) {
                            case 1:
                                switch (command) {
                                    case 3073:
                                        handleSetPasscodeReply(data);
                                        break;
                                    case 6913:
                                        handlePasscodeReply(data);
                                        break;
                                    case 3074:
                                        handleAuthReply(data);
                                        break;
                                    case 3841:
                                        handlePowerOnReply(data);
                                        break;
                                    case 4865:
                                        finishWithResult(data);
                                        break;
                                }
                                break;
                            case 255:
                                showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                                disconnectBle();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    private void handlePasscodeReply(byte[] data) {
        // A passcode reply needs at least 10 bytes with 27 at index 3. Index 7 decides whether a
        // passcode is required, and that choice is stored in passcodeRequired for
        // handleAuthReply to read.
        if ((null == data) || (9 >= data.length) || (27 != data[3])) {
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            disconnectBle();
        } else {
            // A zero sends powerOn straight away. Any other value sends authPasscode with the
            // typed passcode first, and handleAuthReply then powers on.
            if (0 == data[7]) {
                passcodeRequired = false;

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != bleManager) {
                            bleManager.powerOn(15000);
                        }
                    }
                });
            } else {
                passcodeRequired = true;

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != bleManager) {
                            bleManager.authPasscode(passcode);
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs at least 9 bytes with 19 at index 3, so an 8-byte reply fails because 8 >= 8. A zero
     * at index 6 returns the name, passcode and address to the caller.
     */
    private void finishWithResult(byte[] data) {

        if ((null == data) || (8 >= data.length) || (19 != data[3])) {
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
        } else {
            if (0 == data[6]) {
                dismissProgress();

                Intent intent = new Intent();

                intent.putExtra("WIZ_BLE_NAME", newBleName);
                intent.putExtra("WIZ_BLE_PASS", passcode);
                intent.putExtra("WIZ_BLE_ADDR", bleAddress);
                // The caller must test for result code 1, which is not Activity.RESULT_OK (-1).
                setResult(1, intent);
                finish();
            } else {
                showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            }
        }

        // The controller is released on both success and failure.
        disconnectBle();
    }

    /**
     * Needs at least 9 bytes with 12 at index 3. At index 6, a 0 means success, a 1 gives the
     * incorrect-passcode message, and any other value gives the generic error.
     */
    private void handleAuthReply(byte[] data) {
        if ((null == data) || (8 >= data.length) || (12 != data[3])) {
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            disconnectBle();
        } else {
            if (0 == data[6]) {

                // If the earlier step needed a passcode, the device is powered on next. After
                // handleSetPasscodeReply has cleared the flag, the new local name is sent instead.
                if (passcodeRequired) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bleManager) {
                                bleManager.powerOn(15000);
                            }
                        }
                    });

                } else {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bleManager) {
                                bleManager.setLocalName(newBleName);
                            }
                        }
                    });
                }
            } else if (1 == data[6]) {
                showErrorDialog(R.string.IDS_OA_SETUP_PASSCODE_INCORRECT, R.string.IDS_CLOSE);
                disconnectBle();
            } else {
                showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                disconnectBle();
            }
        }
    }

    private void handlePowerOnReply(byte[] data) {

        // A reply of more than 8 bytes that starts with 6 fails before the index-3 check runs.
        if ((null != data) && (8 < data.length) && (6 == data[0])) {
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            disconnectBle();
            return;
        }

        if ((null == data) || (8 >= data.length) || (15 != data[3])) {
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            disconnectBle();
        } else {
            // Both 0 and 1 at index 6 count as success here.
            if ((0 == data[6]) || (1 == data[6])) {

                // Mode 2 returns its result right after power-on, without setting a passcode or a
                // name.
                if (2 == settingType) {
                    dismissProgress();

                    Intent intent = new Intent();

                    intent.putExtra("WIZ_BLE_NAME", newBleName);
                    intent.putExtra("WIZ_BLE_PASS", passcode);
                    intent.putExtra("WIZ_BLE_ADDR", bleAddress);
                    setResult(1, intent);
                    finish();
                    return;
                }

                // In the other modes the typed passcode is written next, and its reply goes to
                // handleSetPasscodeReply.
                if ((null != passcode) && !passcode.isEmpty()) {

                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bleManager) {
                                bleManager.setPasscode(passcode);
                            }
                        }
                    });
                }
            } else {
                showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
                disconnectBle();
            }
        }
    }

    /**
     * Uses the same length and index-3 checks as handleAuthReply. This handler disconnects before
     * showing the error, while most other handlers show it first.
     */
    private void handleSetPasscodeReply(byte[] data) {
        if ((null == data) || (8 >= data.length) || (12 != data[3])) {
            disconnectBle();
            showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
        } else {

            if (0 == data[6]) {
                // Clearing the flag makes the following handleAuthReply send setLocalName and not
                // another powerOn.
                passcodeRequired = false;

                // Authenticates with the new passcode before the name is set. With no new name it
                // only disconnects, and no dialog is shown.
                if ((null != newBleName) && !newBleName.isEmpty()) {

                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bleManager) {
                                bleManager.authPasscode(passcode);
                            }
                        }
                    });
                } else {
                    disconnectBle();
                }
            } else {
                disconnectBle();
                showErrorDialog(R.string.IDS_OA_MSG_ERR_SETTINGS, R.string.IDS_CLOSE);
            }
        }
    }

    /**
     * Posted through the handler and found by the tag that showProgress uses. It does nothing if
     * no progress dialog of that type is showing.
     */
    private void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = WizSetBleActivity.this.getFragmentManager();
                Fragment prev = manager.findFragmentByTag("CustomDialog:Progress");
                if ((prev != null) && (prev instanceof CustomDialogFragment)) {
                    CustomDialogFragment dlg = (CustomDialogFragment) prev;
                    dlg.dismiss();
                }
            }
        });
    }

    /**
     * Posted through the handler, and skipped once the activity is finishing. dismissProgress
     * posts its own runnable, so the progress dialog closes after this alert is shown.
     */
    private void showErrorDialog(final int res, final int btnRes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                dismissProgress();

                Resources res1 = getResources();
                String title = res1.getString(res);
                String btn = res1.getString(btnRes);
                AlertDialog.Builder builder = new AlertDialog.Builder(WizSetBleActivity.this);
                builder.setMessage(title);
                builder.setPositiveButton(btn, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                Utilities.applyLargeText(dialog);
                Button btnSettings = findViewById(R.id.btnSetWizBle);
                // Re-enables the button that the click disabled, so the user can try again.
                btnSettings.setEnabled(true);
            }
        });
    }

    /**
     * Adds a dialog only when none with the shared tag exists, so repeated calls do not stack
     * progress dialogs.
     */
    private void showProgress(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tag = "CustomDialog:Progress";
                FragmentManager manager = getFragmentManager();
                Fragment prev = manager.findFragmentByTag(tag);

                if ((prev == null) || !(prev instanceof CustomDialogFragment)) {
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(16, msg, null, null, false);
                    dialog.setTag(0);
                    dialog.show(manager, tag);
                }
            }
        });
    }

}
