/*
 * Shows the pages of one guide section as swipeable pages, with a row of dots marking the current
 * page. onCreate reads the section id from the GUIDE_INFO extra, builds the section and copies its
 * items into pages, which sizes both GuidePagerAdapter and the dot row. A page-change listener
 * then keeps the dot for the shown page checked, and onResume titles the action bar with the
 * section title.
 */
package jp.garvefen.oacentral.guide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;

/**
 * Displays the pages of a guide section.
 */
public class GuideInfoActivity extends Activity {
    /**
     * Built once in onCreate; onResume falls back to a generic title only when it is null.
     */
    private GuideSection guideData;
    private Context context;
    /**
     * Page items copied from the section; their order is the page order, and each index equals its
     * dot's id minus 100.
     */
    private List<GuideSection.Item> pages;
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private RadioGroup stepIndicator;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_guide_info);

        // Get display size.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)this.getSystemService(this.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Get the section id passed via the intent.
        int sectionId = getIntent().getIntExtra("GUIDE_INFO", GuideSection.GUIDE_ID_PARTS);
        guideData = GuideSection.createSection(this.getBaseContext(), sectionId);

        pages = new ArrayList<GuideSection.Item>();
        guideData.copyItemsTo(pages);

        context = this;
        pagerAdapter = new GuidePagerAdapter(context);
        viewPager = findViewById(R.id.viewPagerGuide);
        stepIndicator = findViewById(R.id.radioGroupGuideStep);

        viewPager.setAdapter(pagerAdapter);

        // Set up step indicator.
        int marginPixel = Math.round(4.0f * metrics.density);
        int sizePixel = Math.round(8.0f * metrics.density);
        RadioGroup.LayoutParams parary = new RadioGroup.LayoutParams(sizePixel, sizePixel);
        parary.setMargins(marginPixel, 0, marginPixel, 0);
        // Adds one dot per page, with ids from 100 upwards, so page index i maps to id i + 100.
        // The buttons take no clicks or focus, so only swiping changes the checked dot; the empty
        // StateListDrawable replaces the default radio circle, and the background resource draws
        // the dot.
        for (int i = 0; i < pages.size(); i++) {
            RadioButton rb = new RadioButton(this);
            rb.setClickable(false);
            rb.setFocusable(false);
            rb.setId(i + 100);
            rb.setButtonDrawable(new StateListDrawable());
            rb.setBackgroundResource(R.drawable.parts_button_guide_indicator);
            rb.setLayoutParams(parary);
            stepIndicator.addView(rb);
        }
        ((RadioButton)stepIndicator.findViewById(100)).setChecked(true);


        // Change active indicator every time the page changes.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // For example, moving to the third page gives index 2, which checks the dot with
                // id 102; RadioGroup unchecks the previous one.
                super.onPageSelected(index);
                ((RadioButton)stepIndicator.findViewById(index + 100)).setChecked(true);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageScrollStateChanged(int index) { }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu items based on the returned id.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Stop keep the screen on.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        CameraApplication application = (CameraApplication)getApplication();

        if (application.isWifiConnected()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Set up Action bar.
        Resources resources = getResources();
        ActionBar actionBar = this.getActionBar();
        if (guideData != null) actionBar.setTitle(guideData.getTitle());
        else actionBar.setTitle(resources.getString(R.string.IDS_GUIDE));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    /**
     * Builds each page on demand from pages. The inflated layout itself is returned as the page
     * key, which is why isViewFromObject compares the view with the object and destroyItem removes
     * that object from the container.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = null;

        public GuidePagerAdapter(Context context) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.parts_guide_info_contents, null);

            GuideSection.Item page = pages.get(position);
            // Set up background image.
            ImageView backgroundImageView = layout.findViewById(R.id.imageViewGuideBkg);
            backgroundImageView.setImageDrawable(getResources().getDrawable(page.getImageId().intValue()));

            // Set up guide text.
            TextView textViewGuideInfo = layout.findViewById(R.id.textViewGuideInfo);
            textViewGuideInfo.setText(page.getText());

            // The page must be added to the container before it is returned, because the pager
            // does not add it itself.
            container.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
