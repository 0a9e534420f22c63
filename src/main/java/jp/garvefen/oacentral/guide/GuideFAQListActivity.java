/*
 * Builds a fixed list of nine FAQ entries from string resources and shows each entry's note in a
 * ListView. populateFaqList fills faqList once in onCreate, and onResume attaches a fresh
 * FaqAdapter over that same list each time. A tap sends the chosen entry as the FAQ_CONTENT extra
 * to GuideFAQInfoActivity, which reads it back under that key.
 */
package jp.garvefen.oacentral.guide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;

/**
 * Displays a list of FAQs.
 */
public class GuideFAQListActivity extends Activity {
    /**
     * Backing list for the adapter; ListView positions index directly into it, and the click
     * listener relies on this.
     */
    private ArrayList<GuideEntry> faqList = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_guide_faq_list);

        // Get display size.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)this.getSystemService(this.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Get list of FAQ items.
        populateFaqList();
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
        actionBar.setTitle(resources.getString(R.string.IDS_OA_GUIDE_FAQ_0));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // Set up guide section.
        ListView listViewFAQ = findViewById(R.id.listViewFAQ);
        listViewFAQ.setOnItemClickListener(itemClickListener);
        // A new adapter is made on every resume, but it wraps the same faqList, so no items are
        // added or duplicated.
        listViewFAQ.setAdapter(new FaqAdapter(this.getBaseContext(), 0, faqList));
    }

    /**
     * Clears faqList first so that a second call does not duplicate entries, then adds entries one
     * to nine in display order, each with its question string as the note and its answer string as
     * the caption.
     */
    private void populateFaqList() {
        // Clear existing items in the list.
        faqList.clear();

        GuideEntry faqItem;
        Resources resources = getResources();

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_1));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_1_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_2));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_2_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_3));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_3_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_4));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_4_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_5));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_5_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_6));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_6_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_7));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_7_A));
        faqList.add(faqItem);

        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_8));
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_8_A));
        faqList.add(faqItem);

        // This entry carries a link to a PDF document.
        faqItem = new GuideEntry();
        faqItem.setNote(resources.getString(R.string.IDS_OA_GUIDE_FAQ_9));
        // The last entry's caption ends in a line break, and only this entry gets a title and link
        // through setTitleAndText; the detail screen treats the URL as a PDF link because it
        // contains .pdf.
        faqItem.setCaption(resources.getString(R.string.IDS_OA_GUIDE_FAQ_9_A) + "\n");
        faqItem.setTitleAndText(resources.getString(R.string.IDS_OA_GUIDE_FAQ_9_A_LINK),
                "http://www.vendor.example/en/support/imsg/digicamera/info/distributors_list_local.pdf");
        faqList.add(faqItem);
    }

    /**
     * Opens the detail screen for the tapped row, passing the entry as a Serializable extra under
     * the key the detail screen reads. Any exception from building or starting the intent is
     * printed, and the tap is then ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    GuideEntry faqItem = faqList.get(position);
                    if (faqItem == null) return;

                    try {
                        // Show the FAQ detail page.
                        Intent intent = new Intent(adapterView.getContext(), GuideFAQInfoActivity.class);
                        intent.putExtra("FAQ_CONTENT", faqItem);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

    /**
     * Rows come from getView below rather than from the resource id passed to ArrayAdapter.
     * getView reuses a recycled row when one is given and writes the note into the row's text
     * view, or an empty string when the note is null.
     */
    public class FaqAdapter extends ArrayAdapter<GuideEntry> {
        private LayoutInflater inflater;

        public FaqAdapter(Context context, int textViewResourceId, List<GuideEntry> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GuideEntry faqItem = (GuideEntry) getItem(position);

            if (null == convertView) {
                // Inflating with a null parent means the layout parameters on the row's root are
                // not applied.
                convertView = inflater.inflate(
                        R.layout.parts_guide_faq_list_contents, null);
            }

            String note = faqItem.getNote();
            TextView note_view = convertView.findViewById(R.id.textViewContents);
            note_view.setText(note != null ? note : "");

            return convertView;
        }
    }
}
