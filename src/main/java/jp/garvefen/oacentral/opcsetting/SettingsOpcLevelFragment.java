/*
 * Runs the camera's level-calibration screen, with two rows that each open an OK/Cancel
 * confirmation. Confirming sends a calibration request, "reset" or "calib", and reports the
 * outcome in a dialog. On resume the camera is switched to standalone and then to maintenance
 * mode. Only a failed standalone switch shows the connection-failed dialog. Each request shows the
 * activity's progress dialog, and every reply path that finds the fragment still attached
 * dismisses it.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import java.net.HttpURLConnection;
import java.util.Map;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;

public class SettingsOpcLevelFragment extends PreferenceFragment implements OnPreferenceClickListener {

    private final static String TAG = SettingsOpcLevelFragment.class.getSimpleName();
    /**
     * Stops connection-failed dialogs from stacking. It is cleared by onResume, by the dialog's
     * Close button, or by cancelling it.
     */
    private boolean dialogShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_opc_level);
        bindPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Resources res = getResources();
        String prefKey = preference.getKey();

        String resetKey = res.getString(R.string.opc_setting_key_level_reset);
        String adjustingKey = res.getString(R.string.opc_setting_key_level_set);

        if(prefKey.equals(resetKey)) {
            showResetConfirm();

        } else if(prefKey.equals(adjustingKey)) {
            showAdjustConfirm();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogShowing = false;
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        // Maintenance mode is requested only after standalone returns 200. Its own reply is
        // ignored because no listener is passed.
        activity.switchCamMode("standalone", new SettingsOpcActivity.SwitchListener() {
            @Override
            public void onSwitchResult(int errorCode) {
                if (HttpURLConnection.HTTP_OK == errorCode) {
                    // Re-read because the fragment may have detached during the standalone switch.
                    // Null means nothing more is done.
                    SettingsOpcActivity activity2 = (SettingsOpcActivity)getActivity();
                    if (null == activity2) {
                        return;
                    }
                    activity2.switchCamMode("maintenance", null);
                } else {
                    showConnectionFailedDialog();
                }
            }
        });
        Resources res = getResources();
        // Set straight away, before either mode switch replies.
        getActivity().getActionBar().setTitle(res.getString(R.string.IDS_OA_LEVEL_ADJUST));
    }

    /**
     * OK starts adjustCalibration; Cancel closes the dialog and sends nothing.
     */
    private void showAdjustConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_OA_ADJUSTS_0_LEVEL_TO_CURRENT_POSITION);

        builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                adjustCalibration();
            }
        });
        builder.setNegativeButton(R.string.ID_CANCEL, null);

        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText (dialog);
    }

    /**
     * OK starts resetCalibration; Cancel closes the dialog and sends nothing.
     */
    private void showResetConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_OA_RESETS_TO_DEFAULT);
        builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resetCalibration();
            }
        });
        builder.setNegativeButton(R.string.ID_CANCEL, null);

        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText (dialog);
    }

    /**
     * Builds a new client for each request and shows progress before sending. Any HTTP reply
     * dismisses progress: 200 shows the reset-complete message, and every other status shows the
     * generic settings error. A transport failure shows the same error. Both paths return early
     * when the fragment has detached.
     */
    private void resetCalibration() {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        Resources res = getResources();
        activity.showProgressDialog(res.getString(R.string.IDS_OA_SETTING));

        CameraApi api = new CameraApi(activity
                , "http://192.168.0.10"
                , "OlympusCameraKit"
                , 10000);

        api.setCallback(new HttpCallbacks.ResponseListener() {
            public void onSuccess(int statuscode, Map<String, String> headers, byte[] data) {
                SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                if (null == activity) {
                    return;
                }
                activity.dismissProgressDialog();
                if (HttpURLConnection.HTTP_OK == statuscode) {
                    Resources res = getResources();
                    String message = res.getString(R.string.IDS_OA_MSG_RESET_COMPLETE);
                    showMessage(message);
                } else {
                    String msg = getResources().getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
                    showErrorMessage(msg);
                }
            }

            public void onFailure(int statuscode, Throwable throwable, int resultCode) {
                String msg = "SettingsOpcCardSetupFragment.resetCalib error statusCode:" + statuscode + " venderCode:" + resultCode;
                SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                if (null == activity) {
                    return;
                }
                activity.dismissProgressDialog();
                Resources res = getResources();
                // The user sees only the localized error; the status and result codes are not
                // displayed.
                msg = res.getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
                showErrorMessage(msg);
            }

            public String onProgress(long total, long contBytes) {
                return null;
            }
        });

        // The "reset" argument is all that separates this request from adjustCalibration's
        // "calib".
        api.requestCalibration("reset");
    }

    /**
     * Follows the same flow as resetCalibration, but sends "calib" and reports the
     * adjusting-complete message on 200.
     */
    private void adjustCalibration() {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        Resources res = getResources();
        activity.showProgressDialog(res.getString(R.string.IDS_OA_SETTING));

        CameraApi api = new CameraApi(activity
                , "http://192.168.0.10"
                , "OlympusCameraKit"
                , 10000);

        api.setCallback(new HttpCallbacks.ResponseListener() {
            public void onSuccess(int statuscode, Map<String, String> headers, byte[] data) {
                SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                if (null == activity) {
                    return;
                }
                activity.dismissProgressDialog();
                if (HttpURLConnection.HTTP_OK == statuscode) {
                    Resources res = getResources();
                    String message = res.getString(R.string.IDS_OA_MSG_ADJUSTING_COMPLETE);
                    showMessage(message);
                } else {
                    String msg = getResources().getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
                    showErrorMessage(msg);
                }
            }

            public void onFailure(int statuscode, Throwable throwable, int resultCode) {
                String msg = "SettingsOpcCardSetupFragment.setCalib error statusCode:" + statuscode + " venderCode:" + resultCode;
                SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                if (null == activity) {
                    return;
                }
                activity.dismissProgressDialog();
                Resources res = getResources();
                // The user sees only the localized error; the status and result codes are not
                // displayed.
                msg = res.getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
                showErrorMessage(msg);
            }

            public String onProgress(long total, long contBytes) {
                return null;
            }
        });

        api.requestCalibration("calib");
    }

    /**
     * Skipped while the fragment has no view or while one failure dialog is already open. Close
     * and cancel both clear the flag so a later failure can show.
     */
    private void showConnectionFailedDialog() {
        if(null == getView()) {
            return;
        }

        if(dialogShowing) {
            return;
        }

        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
        builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogShowing = false;
            }
        });
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel (DialogInterface dialog) {
                dialogShowing = false;
            }
        });

        AlertDialog alter = builder.create();
        alter.show();
        Utilities.applyLargeText(alter);
    }

    /**
     * Both rows share this fragment's click listener; a row missing from the layout is skipped.
     */
    private void bindPreferences() {
        Resources res = getResources();
        Preference pref;

        pref = findPreference(res.getString(R.string.opc_setting_key_level_reset));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference(res.getString(R.string.opc_setting_key_level_set));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Does nothing when the view is gone. Unlike the connection dialog, it has no open flag, so
     * repeated errors open one dialog each.
     */
    private void showErrorMessage(String message) {
        if(null == getView()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.IDS_CLOSE, null);
        builder.setMessage(message);

        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
    }

    /**
     * Shows a success message with a single OK button. Like showErrorMessage, it is skipped once
     * the view is gone.
     */
    private void showMessage(String message) {
        if(null == getView()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ID_OK, null);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
    }
}
