/*
 * First-run screen: its one button opens the setup wizard's first screen and then closes this
 * screen.
 */
package jp.garvefen.oacentral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.garvefen.oacentral.initwizard.WizardTopActivity;

/**
 * 初回起動画面。ボタンで初期設定ウィザードへ進む
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.btnWelcomeStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, WizardTopActivity.class));
                // Finishing here takes this screen off the back stack, so Back from the wizard
                // does not return to it.
                finish();
            }
        });
    }
}
