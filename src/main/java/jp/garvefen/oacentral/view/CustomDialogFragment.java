/*
 * Builds a full-screen, title-less, non-cancelable dialog from one layout, shown either as a
 * progress panel or as a message with up to two buttons. newInstance stores every setting in the
 * arguments bundle, and onCreateDialog reads them back when the framework builds the dialog, so
 * settings survive fragment re-creation. Each button click dismisses the dialog and then reports
 * the tag and the button number (1 left, 2 right) to a DialogListener. That listener is taken from
 * the host activity on attach or set directly, and setTag must follow newInstance because it
 * writes into that bundle.
 */
package jp.garvefen.oacentral.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.EventListener;

import jp.garvefen.oacentral.R;

/** Custom Dialog Fragment Implementation class
 */
public class CustomDialogFragment extends DialogFragment {

    /**
     * Null means clicks only dismiss. onAttach replaces an earlier listener whenever the activity
     * implements DialogListener, so one set with setDialogListener before attach is lost in that
     * case.
     */
    private DialogListener  dialogListener = null;

    View.OnClickListener leftClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CustomDialogFragment.this.dismiss();
            if(null != dialogListener) {
                // Bundle.getInt returns 0 for a missing key, so the tag is 0 when setTag was never
                // called.
                int tag = getArguments().getInt("CustomDialog.Tag");
                dialogListener.onButtonClick(tag, 1);
            }
        }
    };

    View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomDialogFragment.this.dismiss();
            if(null != dialogListener) {
                int tag = getArguments().getInt("CustomDialog.Tag");
                dialogListener.onButtonClick(tag, 2);
            }
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof DialogListener) {
            dialogListener  = (DialogListener)activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());

        // requestFeature has to run before setContentView adds content, which is why the window is
        // set up first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_custom);
        // A transparent window background lets the layout's own shapes show in place of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Apply the auto-rotate setting to the dialog base layout
        AutoAngleRelativeLayout dialogBase = dialog.findViewById(R.id.layoutAutoRotateDialogBase);
        if (null != dialogBase) {
            dialogBase.setAutoAngleEnabled(getArguments().getBoolean("CustomDialog.AutoRotate"));
        }

        int type = getArguments().getInt("CustomDialog.Type");

        // 16: progress dialog
        if (16 == type) {
            View container = dialog.findViewById(R.id.layoutDialogBase);
            if (null != container) {
                container.setVisibility(View.INVISIBLE);
            }
            // container now points at the progress panel, so the background set below applies to
            // it.
            container = dialog.findViewById(R.id.layoutProgressBase);
            if (null != container) {
                container.setVisibility(View.VISIBLE);
            }

            String msg = getArguments().getString("CustomDialog.Message");
            TextView textProgress = dialog.findViewById(R.id.txtProgress);

            // A null message hides the text view entirely (GONE) rather than leaving an empty
            // line; the background is the same in both branches.
            if (null != msg) {
                textProgress.setText(msg);
                textProgress.setVisibility(View.VISIBLE);
                container.setBackgroundColor(getResources().getColor(R.color.bg_transparent));
            } else {
                textProgress.setVisibility(View.GONE);
                container.setBackgroundColor(getResources().getColor(R.color.bg_transparent));
            }
        } else {
            View container = dialog.findViewById(R.id.layoutDialogButton);
            View leftContainer = dialog.findViewById(R.id.layoutDialogLeftButton);
            View rightContainer = dialog.findViewById(R.id.layoutDialogRightButton);

            // Any type other than 16, 35, 33 or 34 leaves both buttons as the layout defines them.
            if (35 == type) {
                // no buttons
                if (null != container) {
                    container.setVisibility(View.GONE);
                }
            } else if (33 == type) {
                // right button only
                if (null != leftContainer) {
                    leftContainer.setVisibility(View.GONE);
                }
                if (null != rightContainer) {
                    rightContainer.setVisibility(View.VISIBLE);
                }
            } else if (34 == type) {
                // left button only
                if (null != rightContainer) {
                    rightContainer.setVisibility(View.GONE);
                }
                if (null != leftContainer) {
                    leftContainer.setVisibility(View.VISIBLE);
                }
            }

            String msg = getArguments().getString("CustomDialog.Message");
            if (null != msg) {
                TextView dlgTXT = dialog.findViewById(R.id.txtDlgMessage);
                dlgTXT.setText(msg);
            }

            msg = getArguments().getString("CustomDialog.LeftButtonMessage");
            if (null != msg) {
                TextView dlgTXT = dialog.findViewById(R.id.txtDlgLeftBtn);
                dlgTXT.setText(msg);
            }

            // The click listener is attached whatever the type; a GONE button receives no touches,
            // so hiding it is what disables it.
            leftContainer.setOnClickListener(leftClickListener);

            msg = getArguments().getString("CustomDialog.RightButtonMessage");
            if (null != msg) {
                TextView dlgTXT = dialog.findViewById(R.id.txtDlgRightBtn);
                dlgTXT.setText(msg);
            }

            rightContainer.setOnClickListener(rightClickListener);

            // The message panel is shown and the progress panel hidden, the reverse of the type-16
            // branch.
            container = dialog.findViewById(R.id.layoutDialogBase);
            if (null != container) {
                container.setVisibility(View.VISIBLE);
            }
            container = dialog.findViewById(R.id.layoutProgressBase);
            if (null != container) {
                container.setVisibility(View.INVISIBLE);
            }
        }

        return dialog;
    }

    /**
     * All values go into the arguments bundle rather than into fields, so they are still there
     * when the system re-creates the fragment. Null texts keep the layout's default strings, since
     * onCreateDialog only calls setText for non-null values.
     */
    public static final CustomDialogFragment newInstance(int type, String message, String leftButtonText, String rightButtonText, boolean autoRotate) {
        CustomDialogFragment instance = new CustomDialogFragment();

        Bundle arguments = new Bundle();

        arguments.putInt("CustomDialog.Type", type);
        arguments.putString("CustomDialog.Message", message);
        arguments.putString("CustomDialog.LeftButtonMessage", leftButtonText);
        arguments.putString("CustomDialog.RightButtonMessage", rightButtonText);
        arguments.putBoolean("CustomDialog.AutoRotate", autoRotate);

        instance.setArguments(arguments);

        // Back presses and outside touches do nothing, so a type-35 dialog (no buttons) stays
        // until code dismisses it.
        instance.setCancelable(false);

        return instance;
    }

    /** Dialog box of the Click Listener register
     * @param listener Listener click egister here.
     */
    public void setDialogListener(DialogListener listener) {
        this.dialogListener = listener;
    }

    /** Tags for identifying multiple dialog
     * @param nTag The tag value to overwrite
     */
    public void setTag(int nTag) {
        // getArguments() is null unless arguments were set, as newInstance does, so call this only
        // on instances made by newInstance.
        getArguments().putInt("CustomDialog.Tag", nTag);
    }
    public void setProgressMessage(String msg) {
        Dialog dialog = getDialog();

        // getDialog() is null before onCreateDialog has run or after the dialog is gone; the text
        // is then dropped, not kept for later.
        if (null == dialog) {
            return;
        }

        TextView textProgress = dialog.findViewById(R.id.txtProgress);
        if (null != textProgress) {
            textProgress.setText(msg);
        }
    }

    /** Listener for the dialog box
     * Be called whichever button is clicked in the dialog box
     */
    public interface DialogListener extends EventListener {
        /** Called whatever button was pressed in dialog box
         * @param tag identification label
         * @param which which button was pressed in the dialog box (1: left, 2: right)
         */
        void onButtonClick(int tag, int which);
    }
}
