/*
 * A SwitchPreference whose row text wraps over several lines instead of being truncated. Each bind
 * recurses through the row, clears single-line mode and ellipsizing on every leaf TextView and, on
 * API 16 and later, sizes them to 16dip. The summary is then set to 14dip.
 */
package jp.garvefen.oacentral.settings;

import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LongTextSwitchPreference extends SwitchPreference {
    public LongTextSwitchPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every recursive call also looks up the summary below the current view, so the same summary
     * is resized once per ancestor as well as at its own leaf.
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
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        }

        // For the summary leaf itself, findViewById returns the view when its own id matches: its
        // size first becomes 16dip and then 14dip, so 14dip is the final size.
        TextView tv = view.findViewById(android.R.id.summary);
        if (null != tv) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        // Runs after the framework binds the title, summary and switch, so the changes are not
        // overwritten by that binding.
        wrapTextViews(view);
    }

    public LongTextSwitchPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
