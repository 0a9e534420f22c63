package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;

/**
 * OPC: Card Setup Tab.
 */
public class SettingsOpcCardSetupFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * Tag name of this class.
     */
    private static final String TAG = SettingsOpcCardSetupFragment.class.getSimpleName();
    /**
     * Handler Instance.
     */
    private CardSetupHandler handler = null;
    /**
     * true when the requested operation is card format, false for all erase.
     */
    private boolean isFormat = false;
    /**
     * Whether the connection error dialog is showing.
     */
    private boolean isErrorShowing = false;
    /**
     * Progress Dialog for format and all erase.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Anonymous inner class, are used for notification of result of Format and allErase.
     */
    private SettingsOpcActivity.ResultListener operationListener = new SettingsOpcActivity.ResultListener() {
        /**
         * Notifies the result of the command.
         * <p>
         * @param success true:client post was success false:client post was failed.
         */
        @Override
        // A command was executed and got a result.
        public void onCommandResult(boolean success) {
            // With the handler gone (after onPause) the result is dropped, so no dialog is shown
            // on a paused fragment.
            if (handler != null) {
                // The command has answered, so the pending 3-minute timeout must not fire later
                // and cancel a newer run.
                if (handler.hasMessages(11)) {
                    handler.removeMessages(11);
                }
                // Queued before the result message on the same handler, so the progress dialog is
                // closed and the listener detached before the completion or error dialog appears.
                handler.sendEmptyMessage(10);
                if (success) {
                    handler.sendEmptyMessage(12);
                } else {
                    handler.sendEmptyMessage(13);
                }
            }
        }

        /**
         * Notifies the progress of the command.
         * <p>
         * @param progress Progress percentage (0-100)
         */
        @Override
        // A command reported a progress.
        public void onCommandProgress(int progress) {
            progressDialog.setProgress(progress);
        }
    };

    /**
     * Does the display an acknowledgement of Format or AllErase.
     */
    private void showCompletionMessage() {
        Resources resources = getResources();
        // isFormat is set when a confirmation dialog is shown, so the text matches the last dialog
        // opened, not necessarily the operation that ran.
        String message = isFormat ?
                resources.getString(R.string.IDS_OA_MSG_FORMATTING_COMPLETE) :
                resources.getString(R.string.IDS_OA_MSG_ALL_ERASE_COMPLETE);
        showMessage(message);
    }

    /**
     * Shows the settings error message.
     */
    private void showSettingsError() {
        showMessage(getResources().getString(R.string.IDS_OA_MSG_ERR_SETTINGS));
    }

    /**
     * Shows the processing progress dialog.
     */
    private void showProgressDialog() {
        String message = getResources().getString(R.string.ID_PROCESSING);
        // A dialog is only built when none exists; cancelOperation clears the field after
        // dismissing, so each run gets a fresh dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Null formats hide the "n/max" and percent labels, leaving only the bar.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.incrementProgressBy(0);
            // Not cancelable: the only ways out are the command result, an error or the timeout.
            progressDialog.setCancelable(false);
            progressDialog.show();
            Utilities.applyLargeText(progressDialog);
        }
    }

    /*
     * (non-Javadoc)
     * @param savedInstanceState The non-null Bundle is the contents restored already.
     * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_opc_card_setup);
        bindPreferenceClicks();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Dropping the handler also silences later results: the response callbacks and the result
        // listener only act while it is non-null.
        if (handler != null) {
            if (handler.hasMessages(11)) {
                handler.removeMessages(11);
            }
            handler = null;
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Resources resources = getResources();
        String name = preference.getKey();
        String key = resources.getString(R.string.opc_setting_key_card_all_erase);
        String key2 = resources.getString(R.string.opc_setting_key_card_format);
        // All Erase button
        if (name.equals(key)) {
            confirmAllErase();
        }
        // Card Format Button
        else if (name.equals(key2)) {
            confirmCardFormat();
        }
        // Returning false leaves the click unconsumed, so default preference handling still runs.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // A connection error dialog from before the pause is treated as gone, so a new one may be
        // shown.
        isErrorShowing = false;
        final SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
            @Override
            public void onSwitchResult(int result) {
                activity.switchCamMode("play", new SettingsOpcActivity.SwitchListener() {
                    @Override
                    public void onSwitchResult(int result) {
                        // Maintenance mode is only requested after the switch to play mode
                        // answered HTTP 200; any other result leaves the camera as it is.
                        if (result == 200) {
                            ((SettingsOpcActivity)getActivity()).switchCamMode("playmaintenance", new SettingsOpcActivity.SwitchListener() {
                                @Override
                                public void onSwitchResult(int result) {
                                    //Not used here
                                }
                            });

                        }
                    }
                });
            }
        });
        Resources resources = getResources();
        // Set the title
        getActivity().getActionBar().setTitle(resources.getString(R.string.IDS_OA_CARD_SETUP));
        // Main thread Messages
        if (handler == null) {
            handler = new CardSetupHandler(this);
            // A run still in progress gets its timeout back after a pause.
            if (progressDialog != null && progressDialog.isShowing()) {
                handler.sendEmptyMessageDelayed(11, 180000L);
            }
        }
    }

    /**
     * All Erase was performed.
     */
    private void startAllErase() {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        // Registered before the command is sent so that the activity can deliver progress and the
        // final result to this fragment.
        activity.setResultListener(operationListener);
        CameraApi cam = new CameraApi(activity,
                                      "http://192.168.0.10",
                                      "OlympusCameraKit",
                                      10000);
        cam.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                //show the result when server return 200
                if (200 == statusCode) {
                    // success
                    boolean isOK = false;
                    // The body is accepted only if the text between <result> and </result>,
                    // trimmed, is exactly "OK"; e.g. "<result> OK </result>" passes,
                    // "<result>NG</result>" or a missing tag fails.
                    if (null != body) {
                        try {
                            String strBody = new String(body, "UTF-8");
                            int headIndex = strBody.indexOf("<result>");
                            int tailIndex = strBody.indexOf("</result>");
                            if (0 <= headIndex && 0 <= tailIndex) {
                                headIndex += "<result>".length();
                                String result = strBody.substring(headIndex, tailIndex).trim();
                                if (!result.isEmpty() && result.equals("OK")) {
                                    // It was successful if there is "OK" in the "result"
                                    isOK = true;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // On success nothing is shown here; the completion message comes through
                    // operationListener.
                    if (handler != null && !isOK) {
                        cancelOperation();
                        // Errors are indicated
                        showSettingsError();
                    }
                } else {
                    // Any status other than 200 counts as a lost connection for All Erase.
                    cancelOperation();
                    // Disconnected, Server Errors, a Mention of the communication errors, etc
                    showConnectionFailed();
                }
            }

            @Override
            public String onProgress(long max, long progress) {
                return null;
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int errorCd) {
                cancelOperation();
                // Disconnected, Server Errors, a Mention of the communication errors, etc
                showConnectionFailed();
            }
        });
        cam.eraseAll();
        if (handler != null) {
            // Timeout after 3 minutes
            handler.sendEmptyMessageDelayed(11, 180000L);
        }
        // Shown after the request is sent; the dialog is reused if one is still open.
        showProgressDialog();
    }

    /**
     * Card Format was executed.
     */
    private void startCardFormat() {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        activity.setResultListener(operationListener);
        CameraApi cam = new CameraApi(activity,
                                      "http://192.168.0.10",
                                      "OlympusCameraKit",
                                      10000);
        cam.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                //show the result when server return 200
                if (200 == statusCode) {
                    boolean isOK = false;
                    if (null != body) {
                        try {
                            String strBody = new String(body, "UTF-8");
                            int headIndex = strBody.indexOf("<result>");
                            int tailIndex = strBody.indexOf("</result>");
                            if (0 <= headIndex && 0 <= tailIndex) {
                                headIndex += "<result>".length();
                                String result = strBody.substring(headIndex, tailIndex).trim();
                                if (!result.isEmpty() && result.equals("OK")) {
                                    // It was successful if there is "OK" in the "result"
                                    isOK = true;
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // On success nothing is shown here; the completion message comes through
                    // operationListener.
                    if (handler != null) {
                        if (!isOK) {
                            cancelOperation();
                            // Errors are indicated
                            showSettingsError();
                        }
                    }
                } else {
                    // Unlike All Erase, a non-200 status here is reported as a settings error, not
                    // a connection failure.
                    cancelOperation();
                    String msg = getResources().getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
                    showMessage(msg);
                }
            }

            @Override
            public String onProgress(long max, long progress) {
                return null;
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int errorCd) {
                cancelOperation();
                // Disconnected, Server Errors, a Mention of the communication errors, etc
                showConnectionFailed();
            }
        });
        cam.formatMedia();
        // Timeout after 3 minutes
        handler.sendEmptyMessageDelayed(11, 180000L);
        showProgressDialog();
    }

    /**
     * Asks for confirmation and runs All Erase on the OK button.
     */
    private void confirmAllErase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_OA_MSG_ALL_ERASE);
        builder.setPositiveButton(R.string.IDS_OA_IMAGE_ALL_ERASE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Execute
                startAllErase();
            }
        });
        builder.setNegativeButton(R.string.ID_CANCEL, null);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
        // Set as soon as the dialog is shown, even if the user then cancels.
        isFormat = false;
    }

    /**
     * Asks for confirmation and runs the card format on the OK button.
     */
    private void confirmCardFormat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_OA_MSG_CARD_FORMAT);
        builder.setPositiveButton(R.string.IDS_OA_CARD_FORMAT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Execute
                startCardFormat();
            }
        });
        builder.setNegativeButton(R.string.ID_CANCEL, null);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
        // Set as soon as the dialog is shown, even if the user then cancels.
        isFormat = true;
    }

    /**
     * Stops the timeout, detaches the result listener and closes the progress dialog.
     */
    private void cancelOperation() {
        // if the main thread Message removal
        if (handler != null) {
            if (handler.hasMessages(11)) {
                handler.removeMessages(11);
            }
        }
        ((SettingsOpcActivity)getActivity()).setResultListener(null);
        // Close the ProgressDialog
        if (progressDialog != null && progressDialog.isShowing()) {
            // The field is cleared only when the dialog was showing; a dialog that is already
            // dismissed keeps its reference.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Binds the click listeners.
     */
    private void bindPreferenceClicks() {
        // Bind the All Erase button click listener
        Resources resources = getResources();
        Preference allErasePref = findPreference(resources.getString(R.string.opc_setting_key_card_all_erase));
        // Either preference may be absent from the XML; a missing one is simply not bound.
        if (allErasePref != null) {
            allErasePref.setOnPreferenceClickListener(this);
        }
        // Bind the Card Format button Click listeners
        Preference cardForamatPref = findPreference(resources.getString(R.string.opc_setting_key_card_format));
        if (cardForamatPref != null) {
            cardForamatPref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Display a message when disconnected.
     */
    private void showConnectionFailed() {
        // No view means the fragment is not on screen, and no dialog is built.
        if (getView() == null) {
            return;
        }
        // Only one connection error dialog at a time; both the close button and cancel clear the
        // flag.
        if (isErrorShowing) {
            return;
        }
        isErrorShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
        builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isErrorShowing = false;
            }
        });
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                isErrorShowing = false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
    }

    /**
     * A message to display.
     * @param message message to display.
     */
    private void showMessage(String message) {
        // Messages arriving after the view is gone are dropped silently.
        if (getView() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ID_OK, null);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);
    }

    /**
     * Static Handler holding the Fragment weakly to avoid a memory leak.
     */
    static class CardSetupHandler extends Handler {
        /**
         * Weak Reference for the Fragment.
         */
        WeakReference<SettingsOpcCardSetupFragment> fragment;

        /** Constructor.
         * @param tempFragment the instance of SettingsOpcCardSetupFragment
         */
        CardSetupHandler(SettingsOpcCardSetupFragment tempFragment) {
            fragment = new WeakReference<SettingsOpcCardSetupFragment>(tempFragment);
        }

        /*
         * (non-Javadoc)
         * @param msg A Message object
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            SettingsOpcCardSetupFragment cardSetupFrag = fragment.get();
            // The fragment may already be collected; pending messages are then ignored.
            if (cardSetupFrag == null) {
                return;
            }
            switch (msg.what) {
            // timeout
            case 11:
                cardSetupFrag.cancelOperation();
                cardSetupFrag.showConnectionFailed();
                break;
            // operation completed
            case 12:
                cardSetupFrag.showCompletionMessage();
                break;
            // settings error
            case 13:
                cardSetupFrag.showSettingsError();
                break;
            // command finished
            case 10:
                cardSetupFrag.cancelOperation();
                break;
            default:
                break;
            }
        }
    }
}
