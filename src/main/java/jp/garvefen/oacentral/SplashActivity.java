/*
 * Launch screen that installs the crash-dump handler and, on each resume, routes to the welcome or
 * main screen, always through CheckPermissionsActivity. A display-page extra opens the main screen
 * at once on a given tab. Without that extra, the stored SSID decides the route after a 500 ms
 * delay, through a message posted to SplashHandler. onPause removes any queued route message, so
 * leaving the screen within the delay cancels the move.
 */
package jp.garvefen.oacentral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import app.cysarex.CysaRexDatabase;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private SplashHandler splashHandler = null;

    /**
     * Holds the activity weakly so that queued messages do not keep a destroyed activity alive. A
     * message that arrives after the activity is collected is dropped.
     */
    static class SplashHandler extends Handler {
        WeakReference<SplashActivity> activityRef;
        SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if(activity == null) return;
            switch(msg.what) {
                case 1: // Welcome画面へ
                    activity.launchWelcome();
                    break;
                case 2: // メイン画面へ
                    activity.launchOpcMain();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashHandler = new SplashHandler(this);
        // 例外ハンドラの設定
        Thread.UncaughtExceptionHandler catchHandler = new CrashDumpHandler(
                (CameraApplication)this.getApplication());
        // Replaces the process-wide default for every thread. The new handler passes exceptions on
        // to whichever default was set before it.
        Thread.setDefaultUncaughtExceptionHandler(catchHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // if un occured message after resume, remove its message
        if(splashHandler != null && splashHandler.hasMessages(1)) {
            splashHandler.removeMessages(1);
        }
        if(splashHandler != null && splashHandler.hasMessages(2)) {
            splashHandler.removeMessages(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        String stringValue = intent.getStringExtra("OLYMPUS_AIR:DisplayPage");
        // Removing the extra from the stored intent means the next resume sees null and takes the
        // delayed SSID-based route instead of opening the same tab again.
        intent.removeExtra("OLYMPUS_AIR:DisplayPage");
        routeDisplayPage(stringValue);
    }
    private void launchOpcMain() {
        Intent intent = new Intent(getApplicationContext(), CheckPermissionsActivity.class);
        // CheckPermissionsActivity turns the canonical name back into a class with Class.forName.
        intent.putExtra("IntentDataNextActivity", OpcMainContainerActivity.class.getCanonicalName());
        // スタック中に存在するActivityを整理してから実行
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * If an SSID has been stored by the time CheckPermissionsActivity runs, it opens the main
     * screen instead.
     */
    private void launchWelcome() {
        Intent intent = new Intent(getApplicationContext(), CheckPermissionsActivity.class);
        intent.putExtra("IntentDataNextActivity", WelcomeActivity.class.getCanonicalName());
        // スタック中に存在するActivityを整理してから実行
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void routeDisplayPage(String stringValue) {
        if(stringValue == null) {
            // 引数なしで起動された場合は接続先未設定の場合だけWelcomePageへ、それ以外はMainページへ
            CysaRexDatabase aDatabase = (new CysaRexDatabase(getApplicationContext())).open();
            String preStoredSsid = "";
            if (aDatabase != null) {
                preStoredSsid = aDatabase.getWifiSsid();
                aDatabase.close();
            }
            // Example: with no stored SSID, message 1 is sent after 500 ms and the welcome route
            // opens; with any stored SSID, message 2 is sent and the main route opens.
            if(splashHandler != null) {
                if (preStoredSsid.isEmpty()) {
                    splashHandler.sendEmptyMessageDelayed(1, 500L);

                } else {
                    splashHandler.sendEmptyMessageDelayed(2, 500L);
                }
            }
        } else {
            // The two known values open the main screen at once on a tab. Any other value does
            // nothing and leaves this screen shown.
            if (stringValue.equals("OPC_SETTING")) {
                Intent intent = new Intent(getApplicationContext(), CheckPermissionsActivity.class);
                intent.putExtra("IntentDataNextActivity", OpcMainContainerActivity.class.getCanonicalName());
                intent.putExtra("OpcMainSelectTab", "TagOpcInfo");
                // スタック中に存在するActivityを整理してから実行
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }else if (stringValue.equals("APP_LIST")) {
                Intent intent = new Intent(getApplicationContext(), CheckPermissionsActivity.class);
                intent.putExtra("IntentDataNextActivity", OpcMainContainerActivity.class.getCanonicalName());
                intent.putExtra("OpcMainSelectTab", "TagAppList");
                // スタック中に存在するActivityを整理してから実行
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }    }

}
