/*
 * Shows the single Wi-Fi connection guide step, with its image and text, and a setting button. The
 * button returns result code 2 and closes the screen, and GuideMainActivity answers that by
 * opening the Wi-Fi setup wizard. The button is hidden when the Connected extra is true. The
 * screen is kept on while the application reports Wi-Fi connected.
 */
package jp.garvefen.oacentral.guide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;

public class GuideSettingInfoActivity extends Activity
{
    private GuideSection guideSection;
    private List<GuideSection.Item> sectionItems;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_setting_info);

        this.guideSection =
                GuideSection.createSection(getBaseContext(), GuideSection.GUIDE_ID_WIFICONNECT);
        this.sectionItems = new ArrayList<GuideSection.Item>();
        this.guideSection.copyItemsTo(this.sectionItems);

        Resources resources = getResources();
        // Index 0 exists because createSection always adds one item for the Wi-Fi id.
        GuideSection.Item item = this.sectionItems.get(0);
        ImageView imageViewGuideBkg = findViewById(R.id.imageViewGuideBkg);
        imageViewGuideBkg.setImageDrawable(resources.getDrawable(item.getImageId()));
        TextView textViewGuideInfo = findViewById(R.id.textViewGuideInfo);
        textViewGuideInfo.setText(item.getText());

        // Defaults to false when the extra is absent, so the button then stays visible.
        boolean isWifiConnected =
                getIntent().getBooleanExtra("Connected", false);

        View layoutGuideSettingButton = GuideSettingInfoActivity.this.findViewById(R.id.layoutGuideSettingButton);
        layoutGuideSettingButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Result code 2 is the value GuideMainActivity.onActivityResult checks for
                    // request code 100.
                    setResult(2);
                    finish();
                }
            }
        );
        if(isWifiConnected)
        {
            layoutGuideSettingButton.setVisibility(View.GONE);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch(item.getItemId())
        {
        case android.R.id.home:
            // The home button finishes the screen, and the call still falls through to super,
            // whose return value is passed back.
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        if(((CameraApplication)getApplication()).isWifiConnected())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // アクションバーの設定
        Resources resources = getResources();
        ActionBar actionBar = getActionBar();
        // The title falls back to the generic guide string when no section is set.
        if(this.guideSection != null)
            actionBar.setTitle(this.guideSection.getTitle());
        else
            actionBar.setTitle(resources.getString(R.string.IDS_GUIDE));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.show();
	}
}
