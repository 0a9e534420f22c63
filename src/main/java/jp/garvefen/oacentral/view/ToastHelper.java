/*
 * Wraps Toast.makeText and sets each direct TextView child of the toast's view to 14 dp, leaving
 * show() to the caller.
 */
package jp.garvefen.oacentral.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/** Toast generation support class
 */
public class ToastHelper {

    @SuppressLint("ShowToast")
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        final Toast toast = Toast.makeText(context, text, duration);
        View view = toast.getView();
        // instanceof is false for null, so a missing or non-group view leaves the toast unchanged;
        // nested children are not searched.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                }
            }
        }
        return toast;
    }
}
