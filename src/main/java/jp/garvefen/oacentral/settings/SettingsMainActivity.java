/*
 * Hosts the settings screens as fragments in android.R.id.content. It starts with the top
 * preference list, and showFragment swaps screens by string tag. The hardware Back key closes the
 * activity when the back stack is empty. The action-bar Up button pops one screen, or closes the
 * activity when nothing is stacked. A device angle from the launching intent fixes the screen
 * orientation at the first window focus; after that, a weakly referenced handler posts a delayed
 * init message. The screen is kept on while resumed if the application reports a Wi-Fi connection.
 */
package jp.garvefen.oacentral.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.DebugLog;

public class SettingsMainActivity extends Activity {
    private final static String TAG = SettingsMainActivity.class.getSimpleName();

    /**
     * Created at the end of onCreate. onWindowFocusChanged checks it for null before requesting an
     * orientation or posting the message.
     */
    private MainActivityHandler handler = null;

    /**
     * Set only on a fresh launch, so the orientation is requested at most once per launch and not
     * again after the activity is recreated from saved state.
     */
    private boolean firstFocus = false;

    /**
     * Read from the "DeviceAngle" intent extra; when the extra is absent it stays 0, which gives
     * portrait.
     */
    private int deviceAngle = 0;

    private void closeSettings() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);

        Intent intentPoint = getIntent();
        String batteryLevel = intentPoint.getStringExtra("BatteryLevel");
        deviceAngle =  intentPoint.getIntExtra("DeviceAngle", 0);

        Resources r = getResources();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(r.getString(R.string.ID_SETTING));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.show();

        if(savedInstanceState == null) {
            firstFocus = true;
        }

        // On recreation the FragmentManager restores its fragments itself; adding the top screen
        // again would place a second copy over the restored one.
        if (savedInstanceState == null) {
            showFragment("settingTop");
        }

        this.handler = new MainActivityHandler(this);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (DebugLog.isDebugEnabled()) {
            String s = "SettingsMainActivity.onKeyUp keyCode: " + keyCode;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            FragmentManager fm = getFragmentManager();

            // An empty back stack means the top screen is showing, so Back closes settings. With
            // entries left, the default Back handling reached through super pops one screen.
            if (0 == fm.getBackStackEntryCount()) {
                closeSettings();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            FragmentManager fm = this.getFragmentManager();

            // Up goes back one level while child screens are stacked, and leaves settings from the
            // top screen.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                closeSettings();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The keep-screen-on flag is cleared on every pause, and onResume adds it back only if
        // Wi-Fi is still connected at that moment.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast requires the application object to be CameraApplication.
        if (((CameraApplication) getApplication()).isWifiConnected()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void onInitDelayed() {
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only on the first gain of focus after a fresh launch; clearing the flag first keeps
        // later focus changes from changing the orientation again.
        if(hasFocus && firstFocus) {
            firstFocus = false;
            // 端末が90度の場合はランドスケープにする
            if (null != handler) {
                int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                // Worked cases: an angle of 0, 180 or -180 gives portrait; 90 keeps the landscape
                // default; any other value, such as -90 or 270, gives reverse landscape.
                if (0 == deviceAngle || 180 == Math.abs(deviceAngle)) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (90 != deviceAngle) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }

                String s = "SettingsTopActivity.onCreate = " + orientation;

                setRequestedOrientation(orientation);

                if (null != handler) {
                    // Posts MSG_INIT_DELAY after 500 ms; the handler then calls onInitDelayed on
                    // the main thread.
                    handler.sendEmptyMessageDelayed(MainActivityHandler.MSG_INIT_DELAY, 500);
                }
            }
        }
    }

    /**
     * "settingTop" replaces the content without a back-stack entry, so it is the root that Back
     * and Up fall through to. Every other recognised tag is stacked so it can be popped. For an
     * unknown tag the transaction is begun but never committed, so nothing changes.
     */
    public void showFragment(String fragmentTag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fragmentTag.equals("appLlicence")) {
            ft.replace(android.R.id.content, new LegalInformationFragment());
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentTag.equals("settingTop")) {
            PreferenceFragment pf = new SettingsTopFragment();
            pf.setArguments(new Bundle());
            ft.replace(android.R.id.content, pf).commit();
        } else if (fragmentTag.equals("appLicense.license")) {
            ft.replace(android.R.id.content, new TrademarksFragment());
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentTag.equals("appLicense.app3rdSoft")) {
            ft.replace(android.R.id.content, new AppThirdPartySoftwareFragment());
            ft.addToBackStack(null);
            ft.commit();
        } else if (fragmentTag.equals("appLicense.appPrivacyPolicy")) {
            ft.replace(android.R.id.content, new PrivacyPolicyFragment());
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * A static class holding only a weak reference, so a pending delayed message does not keep a
     * finished activity in memory.
     */
    static class MainActivityHandler extends Handler {

        /** 画面起動後の初期化処理要求 */
        static final int MSG_INIT_DELAY = 1;

        WeakReference<SettingsMainActivity> activityRef;

        MainActivityHandler(SettingsMainActivity activity) {

            this.activityRef = new WeakReference<SettingsMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            SettingsMainActivity mainActivity = activityRef.get();

            // If the activity has already been collected, the message is dropped.
            if(mainActivity == null) {
                return;
            }

            switch (msg.what) {

                case MSG_INIT_DELAY:

                    mainActivity.onInitDelayed();
                    break;

                // Message codes other than MSG_INIT_DELAY are ignored.
                default:
                    break;

            }
        }
    }
}
