/*
 * Lists nearby Wi-Fi networks from a repeating background scan, lets the user pick one and type
 * its password, then connects through the application's WifiConnector and returns the network name
 * and password to the calling activity. A scan thread registers a broadcast receiver and starts
 * each scan. The receiver posts a rebuild of the list to the main thread, guarded by listLock. A
 * row click stops scanning and opens the password dialog, whose Connect button hides it and starts
 * the connection. On failure, the result listener either reopens the dialog or offers the system
 * Wi-Fi settings, after which onResume retries the connection instead of scanning.
 */
package jp.garvefen.oacentral.initwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.wifi.connect.WifiConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.DebugLog;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

public class WifiSelectActivity extends Activity {
    private static final String TAG = WifiSelectActivity.class.getSimpleName();

    private WifiManager wifiManager = null;
    private ListView apList = null;
    /**
     * Kept after being hidden so a failed connection can show it again with the typed text; set to
     * null only in onPause.
     */
    private AlertDialog passwordDialog = null;

    /**
     * Backing list for the adapter, cleared and refilled on each scan result; a row with a
     * non-empty "sub" value is the currently connected network, placed at the top.
     */
    private ArrayList<HashMap<String, String>> apItems = null;

    // for Scan
    private Thread scanThread = null;
    /**
     * Created in onCreate on the main thread, so runnables the receiver posts here run on the UI
     * thread.
     */
    private Handler handler = null;
    /**
     * Loop condition for the scan thread, cleared by stopScanning and also checked by the receiver
     * and its posted rebuild.
     */
    private boolean scanActive = true;
    /**
     * True means the loop should start a new scan on its next pass; the receiver sets it again
     * after each result.
     */
    private boolean scanRequested = true;

    /**
     * Serializes row clicks with list rebuilds, so a click never reads the adapter while apItems
     * is being cleared and refilled.
     */
    private Object listLock = new Object();

    private String selectedSsid = null;
    private String password = null;

    /**
     * Set when the user leaves for the system Wi-Fi settings, so the next onResume reconnects with
     * the stored SSID and password instead of scanning.
     */
    private boolean waitingForWifiSettings = false;

    /**
     * Reset to null by its own dismiss listener.
     */
    private AlertDialog deleteApDialog = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            synchronized (listLock) {
                Object selectedObj = parent.getAdapter().getItem(position);
                if (selectedObj != null && selectedObj instanceof HashMap) {
                    String sub = (String) ((HashMap<?, ?>) selectedObj).get("sub");
                    // The pinned row for the already connected network cannot be chosen.
                    if (!Utilities.isNullOrEmpty(sub))
                        return;

                    WifiSelectActivity.this.selectedSsid = (String) ((HashMap<?, ?>) selectedObj).get("main");
                    if (!Utilities.isNullOrEmpty(selectedSsid)) {
                        // Joins the scan thread on the UI thread; the loop checks scanActive every
                        // 100 ms of its wait, so the join does not wait out a full 5 s pause.
                        stopScanning();

                        showPasswordDialog();
                    }
                }
            }
        }
    };

    /**
     * Runs on scanThread until scanActive is cleared, alternating between starting a scan and
     * waiting.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            while (scanActive) {
                // Wi-Fi must be on for scanning
                if (!wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(true);

                // Checked again after enabling Wi-Fi so a stop during that call does not start one
                // more scan.
                if (!scanActive)
                    break;

                if (scanRequested) {
                    scanRequested = false;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    // Registered before startScan so the results broadcast cannot arrive before
                    // the receiver exists; the receiver unregisters itself on the first result, so
                    // each scan holds one registration.
                    registerReceiver(scanReceiver, filter);

                    wifiManager.startScan();
                } else {
                    // Waits up to 50 × 100 ms = 5 s. A result arriving 2 s into the wait sets
                    // scanRequested, and the next scan starts when the wait ends, 3 s later. break
                    // only leaves this wait; the while condition then ends the loop.
                    for (int i = 0; i < 50; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (!scanActive)
                            break;
                    }
                }
            }

            // Covers a scan still pending when the loop stopped; if the receiver already
            // unregistered itself, the IllegalArgumentException is ignored.
            try {
                unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    };

    // for Scan Receiver
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Unregistering first and then setting scanRequested lets the loop start the next scan
            // after its current wait.
            unregisterReceiver(scanReceiver);
            scanRequested = true;

            final List<ScanResult> results = wifiManager.getScanResults();
            if (!scanActive)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listLock) {
                        // A row click may have stopped scanning since this was posted; the list
                        // is then left as the adapter shows it.
                        if (!scanActive)
                            return;

                        // The scroll position is saved here and restored after the new adapter is
                        // set, so periodic refreshes do not jump the list back to the top.
                        int index = apList.getFirstVisiblePosition();
                        int top = apList.getChildCount() > 0 ? apList.getChildAt(0).getTop() : 0;

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String connectedSSId = (wifiInfo == null) ? null : Utilities.convertSsid(wifiInfo.getSSID());

                        apItems.clear();
                        for (ScanResult result : results) {
                            // Results with a null or empty SSID get no row; results are not
                            // merged, so two access points with the same SSID give two rows.
                            if (Utilities.isNullOrEmpty(result.SSID) == false) {
                                boolean isPinned = false;

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("main", result.SSID);
                                // Example: results A, B, C with B connected give rows B (labelled
                                // connected), A, C. If two results match the connected SSID, both
                                // are pinned, and the later one ends up first.
                                if (!Utilities.isNullOrEmpty(connectedSSId) && result.SSID.equals(connectedSSId)) {
                                    isPinned = true;
                                }
                                map.put("sub", isPinned ? getResources().getString(R.string.IDS_CONNECTED_WIFI) : "");
                                if (!Utilities.isNullOrEmpty(map.get("sub")))
                                    apItems.add(0, map);
                                else
                                    apItems.add(map);
                            }
                        }

                        // A new adapter over the same apItems list is set on each refresh.
                        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                                apItems,
                                R.layout.item_wifi_list,
                                new String[] { "main", "sub" },
                                new int[] { R.id.item_main, R.id.item_sub });
                        apList.setAdapter(adapter);
                        apList.setSelectionFromTop(index, top);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.trace();
        setContentView(R.layout.activity_wifi_select);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.IDS_WIFI_SETTING);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // All of these are set before onResume first calls startScanning.
        apItems = new ArrayList<HashMap<String, String>>();
        handler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        apList = findViewById(R.id.list_ap);
        apList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No result is set here, so the caller receives the default canceled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Scanning is stopped first; the join ensures the thread is gone before the dialogs and
        // the connection are torn down.
        stopScanning();

        dismissProgressDialog();

        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
        // Cancels any connection in progress while the activity is in the background; coming back
        // from Wi-Fi settings starts a new attempt through resumeConnect.
        getCameraApplication().getWifiConnector().cancelConnect();

        if (deleteApDialog != null && deleteApDialog.isShowing()) {
            deleteApDialog.dismiss();
            deleteApDialog = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the clearFlags call in onPause, so the screen stays on only while this
        // activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (waitingForWifiSettings) {
            resumeConnect();
        } else {
            startScanning();
        }
    }

    private void connectToCamera() {
        // In airplane mode no connection is attempted; only the failure message is shown.
        if (Utilities.isAirplaneModeOn(getCameraApplication())) {
            showConnectFailedDialog();
            return;
        }

        // The connection attempt uses a 60000 ms timeout, and the listener dismisses the progress
        // dialog before handling the outcome.
        getCameraApplication().getWifiConnector().connectWithCredentials(selectedSsid, password, new WifiConnector.ResultListener() {
            @Override
            public void onResult(boolean isSuccess, int errorId) {

                dismissProgressDialog();

                if (isSuccess) {
                    Intent intent = new Intent();
                    intent.putExtra("WIZ_WIFI_NAME", selectedSsid);
                    intent.putExtra("WIZ_WIFI_PASS", password);
                    // Success returns result code 1 with the chosen SSID and password as extras.
                    WifiSelectActivity.this.setResult(1, intent);
                    finish();
                } else {
                    // Error 6 leads to the dialog that offers the system Wi-Fi settings; every
                    // other failure shows the generic failure message.
                    if (6 == errorId) {
                        showDeleteApDialog();
                    } else {
                        showWifiFailedDialog();
                    }
                }
            }

        }, 60000);

        // Shown after the request is made and found by its tag when the listener dismisses it.
        showProgressDialog(getResources().getString(R.string.IDS_OA_WIFI_CONNECTING));
    }

    private CameraApplication getCameraApplication() {
        return (CameraApplication)getApplication();
    }

    private void showConnectFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
        builder.setPositiveButton(R.string.ID_OK, null);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Utilities.applyLargeText(dlg);
    }

    private void showWifiFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Close reopens the hidden password dialog with its text intact for another try; if
        // onPause already cleared it, scanning restarts instead.
        builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordDialog != null) {
                    passwordDialog.show();
                } else {
                    startScanning();
                }
            }
        });
        builder.setMessage(R.string.IDS_WIFI_CONNECTION_FAILED);
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Utilities.applyLargeText(dlg);
    }

    private void showDeleteApDialog() {
        // The pending attempt is cancelled before the user chooses what to do next.
        getCameraApplication().getWifiConnector().cancelConnect();

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.IDS_WIFI_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Set before leaving so that onResume, on return, reconnects instead of scanning.
                waitingForWifiSettings = true;
                Intent intent = new Intent(Intent.ACTION_MAIN);
        		intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        		startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (passwordDialog != null) {
                    // Cancelling triggers the password dialog's cancel listener, which restarts
                    // scanning.
                    passwordDialog.cancel();
                }
            }
        });

        String msg = getResources().getString(R.string.IDS_ERR_CREATE_AP_DELETE_CAMERAAP, selectedSsid);
        builder.setMessage(msg);
        builder.setCancelable(false);

        if (deleteApDialog != null && deleteApDialog.isShowing()) {
            deleteApDialog.dismiss();
        }

        deleteApDialog = builder.create();
        deleteApDialog.setCanceledOnTouchOutside(false);
        deleteApDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.applyLargeText(deleteApDialog);
            }
        });

        // Nulling the field on dismiss keeps onPause from touching a dialog that is already
        // closed.
        deleteApDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deleteApDialog = null;
            }
        });

        deleteApDialog.show();

    }

    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.IDS_WIFI_SETTING);
        String msg = getResources().getString(R.string.IDS_ENTER_WIFI_PASSWORD, selectedSsid);
        builder.setMessage(msg);

        final EditText passwordInput = new EditText(this);
        // Input is capped at 64 characters, and the text stays visible rather than masked.
        passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);

        builder.setView(passwordInput);

        builder.setPositiveButton(getResources().getString(R.string.IDS_CONNECT), null);
        builder.setNegativeButton(R.string.ID_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordDialog.cancel();
            }
        });

        passwordDialog = builder.create();
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, 0);
            }
        });
        // Back, Cancel and outside touches all close the dialog through cancel, and each path
        // resumes scanning; outside touches are already disabled above.
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startScanning();
            }
        });

        passwordDialog.show();

        Utilities.applyLargeText(passwordDialog);

        // The button exists only after show. Replacing its listener stops the default dismiss, so
        // the dialog can be hidden and shown again later.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WifiSelectActivity.this.password = passwordInput.getText().toString();

                // Hidden rather than dismissed, so showWifiFailedDialog can show the same dialog
                // again.
                passwordDialog.hide();

                connectToCamera();
            }
        });
    }

    /**
     * Both flags are reset first. If the old thread is still alive, it keeps running with
     * scanActive true again, and no second thread is started.
     */
    private void startScanning() {
        scanActive = true;
        scanRequested = true;

        if (scanThread == null || (scanThread != null && !scanThread.isAlive())) {
            scanThread = new Thread(scanRunnable);
            scanThread.start();
        }
    }

    /**
     * Blocks the caller until the loop exits; the field is cleared so the next start creates a
     * fresh thread.
     */
    private void stopScanning() {
        scanActive = false;

        if (scanThread != null && scanThread.isAlive()) {
            try {
                scanThread.join();
            } catch (InterruptedException ignore) {
            }
        }
        scanThread = null;
    }

    /**
     * Finds the progress dialog by the same tag showProgressDialog uses; any exception is printed
     * and ignored.
     */
    private void dismissProgressDialog() {
        try {
            Fragment fr = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
            if (fr != null && (fr instanceof CustomDialogFragment)) {
                ((CustomDialogFragment)fr).dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // メッセージダイアログを表示させる
    private void showProgressDialog(String message) {
        try {
            Fragment fr = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
            // A dialog is created only when none is already showing under the tag, so repeated
            // calls do not stack dialogs.
            if (fr == null || !(fr instanceof CustomDialogFragment)) {
                CustomDialogFragment dialog = CustomDialogFragment.newInstance(16, message, null, null, false);
                dialog.setTag(0);
                dialog.show(getFragmentManager(), "CustomDialog:Progress");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeConnect() {
        // The flag is cleared before connecting, so the next onResume scans rather than repeating
        // this attempt.
        waitingForWifiSettings = false;
        connectToCamera();
    }
}
