/*
 * Shows the screen that follows a finished update. The layout is set once in onCreate. Each
 * onResume retitles the action bar, turns off home/up navigation, wires the close button, and
 * clears the result listener on the application's shared WifiConnector. Tapping close finishes the
 * activity with result code 100 and an empty Intent.
 */
package jp.garvefen.oacentral.opcmain;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;

/**
 * 完了表示アクティビティ
 */
public class CompleteFirmupActivity extends Activity {
    /**
     * アクティビティ生成<br>
     * @param savedInstanceState 保存データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_firmup);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Resources res = getResources();
        ActionBar actionbar = getActionBar();
        actionbar.setTitle(res.getString(R.string.IDS_UPDATE));
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setHomeButtonEnabled(false);

        View closeButton = findViewById(R.id.txtOpcMainFirupClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close activity
                Intent result = new Intent();
                // 100 is a custom code, not RESULT_OK, so the activity that started this one must
                // test for exactly 100 in its result handling.
                setResult(100, result);
                finish();
            }
        });

        // 結果リスナーを解除
        CameraApplication app = (CameraApplication)getApplication();
        app.getWifiConnector().setResultListener(null);
    }
}
