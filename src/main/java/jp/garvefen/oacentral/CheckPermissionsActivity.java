/*
 * Asks for location and external-storage permissions, then opens the screen named in its launch
 * intent. onCreate reads the target class name and tab. collectMissingPermissions gathers the
 * ungranted permissions into pendingPermissions, and requestMissingPermissions asks the OS for
 * only those. onRequestPermissionsResult opens the target only when every result is granted;
 * otherwise it finishes without opening anything. launchNextActivity resolves the target, forwards
 * the tab, and finishes this activity.
 */
package jp.garvefen.oacentral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import app.cysarex.CysaRexDatabase;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;

/*
    Activity for check device app permissions
 */
public class CheckPermissionsActivity extends Activity {

    /** 権限の種別(＝ Android PF のライブラリ・機能(API)の種別) */
    private static final String[] PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,   // GPS位置取得
        Manifest.permission.WRITE_EXTERNAL_STORAGE  // 外部ストレージへの書き込み
    };
    /**
     * 拒否されている権限のリスト
     */
    private List<String> pendingPermissions = new ArrayList<>();

    /**
     * Holds the class name from the IntentDataNextActivity extra. SplashActivity passes canonical
     * names, which Class.forName accepts for top-level classes.
     */
    private String  nextActivityName = null;
    private String  selectedTab = null;

    /**
     * checkSelfPermission exists only from API 23, hence the annotation. Returns true when nothing
     * was added. For example, with location granted and storage denied, only storage is added and
     * the result is false.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean collectMissingPermissions(String[] requestedPermissions) {
        for (String requestedPermission : requestedPermissions) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(requestedPermission)) {
                pendingPermissions.add(requestedPermission);
            }
        }

        return pendingPermissions.size() <= 0;
    }

    /**
     * close self activity.
     */
    private void closeActivity() {
        finish();
    }

    private void launchNextActivity() {
        Class<?> next = null;
        if((null != nextActivityName) && (false == nextActivityName.isEmpty())) {
            try {
                next = Class.forName(nextActivityName);
            } catch (ClassNotFoundException e) {
                // 起動対象Activity不在
                e.printStackTrace();
            }
        }
        // A missing, empty or unknown class name falls back to the main container screen.
        if(null == next) {
            next = OpcMainContainerActivity.class;
        }

        // Wi-Fi接続先が設定済みの場合はWelcome画面ではなくメイン画面へ
        if(next.equals(WelcomeActivity.class)) {
            CysaRexDatabase aDatabase = (new CysaRexDatabase(getApplicationContext())).open();
            String preStoredSsid = "";
            if (aDatabase != null) {
                preStoredSsid = aDatabase.getWifiSsid();
                aDatabase.close();
            }
            if (!preStoredSsid.isEmpty()) {
                next = OpcMainContainerActivity.class;
            }

        }

        Intent intent = new Intent(CheckPermissionsActivity.this, next );
        // The tab is forwarded only when it is non-empty, under the same extra name it arrived
        // with.
        if((null != selectedTab) && (false == selectedTab.isEmpty())) {
            intent.putExtra( "OpcMainSelectTab", selectedTab );
        }
        startActivity(intent);

        // Finishing here keeps this gate out of the back stack, so pressing Back on the new screen
        // does not return to it.
        finish();
    }

    /**
     * 起動先の情報を取得し、不足している権限があれば要求する
     *
     * @param savedInstanceState アプリケーション開始直後の状態
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent callIntent = getIntent();
        nextActivityName = callIntent.getStringExtra("IntentDataNextActivity");
        selectedTab = callIntent.getStringExtra("OpcMainSelectTab");

        boolean hasAllRequestedPermissions = collectMissingPermissions(PERMISSIONS);
        if (hasAllRequestedPermissions) {
            // 元Activityを起動する
            launchNextActivity();
        } else {
            requestMissingPermissions();
        }
    }

    /**
     * 権限要求に対する結果を処理する
     *
     * @param requestCode 呼び出し時に指定された要求コード
     * @param permissions 要求された権限
     * @param grantResults 権限に対する結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults ) {
        switch (requestCode) {
            // Matches the code passed in requestMissingPermissions. Other codes are ignored and
            // the activity stays open.
            case 10101:
                boolean granted = grantResults.length > 0;
                // An empty grantResults leaves granted false, so the activity closes.
                for (int grantResult : grantResults) {
                    // Example: results granted then denied set granted to false at the second
                    // entry, and the loop stops there.
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // 元Activityを起動する
                    launchNextActivity();
                } else {
                    closeActivity();
                }
                break;
        }
    }

    /**
     * 権限要求をDevice OSに対して行う
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        // An empty list means there is nothing to ask for, so the target opens directly.
        if (pendingPermissions.size() > 0) {
            String[] permissions = pendingPermissions.toArray(new String[0]);
            requestPermissions(permissions, 10101);
        } else {
            launchNextActivity();
        }
    }
}
