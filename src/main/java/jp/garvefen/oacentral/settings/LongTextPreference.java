/*
 * A plain Preference whose row text can wrap over several lines instead of being cut to one. Each
 * bind walks the row's view tree and turns off single-line mode and ellipsizing on every TextView.
 * On API 16 and later it also sets text sizes: 14dip for the summary and 16dip for the rest. The
 * summary colour is read on the first bind only, guarded by a flag that all instances share.
 */
package jp.garvefen.oacentral.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LongTextPreference extends Preference {
    /**
     * Static, so it is shared by every instance in the process; the first bind of any instance
     * sets it, and nothing shown resets it.
     */
    private static boolean summaryStyled = false;

    public LongTextPreference(final Context context) {
        super(context);
    }

    /**
     * Takes the default colour of the row's summary TextView; if there is no summary view or it
     * has no colours, it returns the framework secondary_text_dark constant instead.
     */
    private int getSummaryColor(final View parent) {
        TextView summaryTextView = parent.findViewById(android.R.id.summary);

        if (null != summaryTextView) {
            ColorStateList colors = summaryTextView.getTextColors();
            if (null != colors) {
                return colors.getDefaultColor();
            }
        }

        return android.R.color.secondary_text_dark;
    }

    /**
     * Recurses depth-first through the views. Only leaf TextViews are changed, because a TextView
     * is not a ViewGroup.
     */
    protected void wrapTextViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0 ;i < vg.getChildCount(); i++) {
                wrapTextViews(vg.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView)view;
            tv.setSingleLine(false);
            tv.setEllipsize(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Chooses the size by view id: the summary (android.R.id.summary) gets 14dip and
                // any other TextView, such as the title, gets 16dip.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(android.R.id.summary == tv.getId()) ? 14 : 16);
            }
        }
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        // Runs after super.onBindView so these overrides apply on top of the text and attributes
        // the framework has just bound.
        wrapTextViews(view);
        if (!summaryStyled) {
            int iColor = getSummaryColor(view);
            summaryStyled = true;
        }
    }

    public LongTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
