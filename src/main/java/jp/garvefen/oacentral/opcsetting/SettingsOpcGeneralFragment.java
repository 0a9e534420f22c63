/*
 * Shows the camera's general settings screen. Each row opens a choice dialog built here, writes a
 * camera property directly, or asks the host activity to open another settings screen. The
 * descriptor store and camera status come from the host activity in onCreate. Every write goes
 * through the activity with settingCallback, which refreshes the row summaries from the store
 * after each reply. On every resume the camera is switched to standalone and then rec mode before
 * the summaries are refreshed. Date-and-time sync sends the phone's UTC time and zone offset to
 * the camera while it is in standalone, then returns it to rec mode.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.CameraStatus;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.settings.LongTextSwitchPreference;
import jp.garvefen.oacentral.util.Utilities;

public class SettingsOpcGeneralFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener {

    private final static String TAG = SettingsOpcGeneralFragment.class.getSimpleName();

    /**
     * Stops connection-failed dialogs from stacking. It is set while one is open and cleared by
     * its Close button, by cancelling it, or by onResume.
     */
    private boolean dialogShowing = false;
    /**
     * Null until onCreate fills it from the activity. Every method here that reads it returns
     * early while it is null.
     */
    private DescriptorStore cameraSettings = null;
    /**
     * Replaced in onCreate by the activity's instance. Only its card status is read, and only
     * once, in bindPreferences, so a later change in card state does not re-enable the row.
     */
    private CameraStatus cameraStatus = new CameraStatus();
    /**
     * Maps the camera's IMAGESIZE value ("width x height" in pixels) to the string shown as the
     * resolution half of the summary. For example, "1280x960" shows IDS_OA_HD. A size missing from
     * the map leaves the resolution summary unchanged.
     */
    public final static Map<String, Integer> RESOLUTION_NAMES = new HashMap<String, Integer>();

    static {
        // Image sizes
        RESOLUTION_NAMES.put("4608x3456", R.string.IDS_OA_16M);
        RESOLUTION_NAMES.put("3200x2400", R.string.IDS_OA_8M);
        RESOLUTION_NAMES.put("2560x1920", R.string.IDS_OA_5M);
        RESOLUTION_NAMES.put("1920x1440", R.string.IDS_OA_FULLHD);
        RESOLUTION_NAMES.put("1600x1200", R.string.IDS_OA_2M);
        RESOLUTION_NAMES.put("1280x960", R.string.IDS_OA_HD);
        RESOLUTION_NAMES.put("1024x768", R.string.IDS_OA_0_8M);
        RESOLUTION_NAMES.put("640x480", R.string.IDS_OA_VGA);
    }

    /**
     * Shared reply handler for writes made through the activity. Any code other than 200 shows the
     * connection-failed dialog, but the summaries are refreshed either way, so rows always mirror
     * the store. Exceptions are caught and printed, so a reply arriving after the fragment has
     * gone cannot crash the app.
     */
    private SettingsOpcActivity.ErrorListener settingCallback = new SettingsOpcActivity.ErrorListener() {
        public void onErrorCode(int errorCode) {
            try {
                if(HttpURLConnection.HTTP_OK != errorCode) {
                    showConnectionFailedDialog();
                }
                updateSummaries();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_opc_general);

        // The cast assumes the host is SettingsOpcActivity. Any other host throws
        // ClassCastException here.
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        cameraSettings = activity.getDescList();
        cameraStatus = activity.getCameraState();

        // Must run after cameraStatus is assigned, because the card-setup row's enabled state is
        // read from it.
        bindPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        Resources res = getResources();
        String prefKey = preference.getKey();

        String dateTimeKey = res.getString(R.string.opc_setting_key_date_time);
        String sleepTimeKey = res.getString(R.string.opc_setting_key_sleep_time);
        String systemSoundKey = res.getString(R.string.opc_setting_key_system_sound);

        if(prefKey.equals(dateTimeKey)) {
            syncDateTime();
        } else if(prefKey.equals(sleepTimeKey)) {
            showSleepTimeOptions();

        } else if(prefKey.equals(systemSoundKey)) {
            showSoundVolumeOptions();

        } else {
            activity.showSettingFragment(prefKey);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so a dialog flag left over from an earlier visit cannot hide a new failure.
        dialogShowing = false;

        final Activity settingsActivity = getActivity();
        SettingsOpcActivity activity = (SettingsOpcActivity)settingsActivity;
        // The switches are chained. Rec mode is requested only once the standalone reply arrives,
        // whatever its code, and only the rec-mode code decides between refreshing the summaries
        // and showing the failure dialog.
        activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
            public void onSwitchResult(int errorCode) {
                final SettingsOpcActivity activity = (SettingsOpcActivity)settingsActivity;
                activity.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
                    public void onSwitchResult(int errorCode) {
                        if(HttpURLConnection.HTTP_OK == errorCode) {
                            // Re-read because the fragment may have detached while the requests
                            // were in flight. Null means detached, and nothing more is done.
                            SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
                            if(null == activity) {
                                return;
                            }
                            // When locked, the activity calls loadDescList and fetchDeviceStatus,
                            // and summaries wait for fetchCameraState's onStateReady. Otherwise
                            // they are filled at once from the current store.
                            if(activity.isCameraLocked()) {
                                activity.loadDescList(false);
                                activity.fetchDeviceStatus();
                                activity.fetchCameraState(new SettingsOpcActivity.StateListener() {
                                    public void onStateReady() {
                                        if(null == getActivity()) {
                                            return;
                                        }
                                        updateSummaries();
                                    }
                                });
                            } else {
                                updateSummaries();
                            }
                        } else {
                            showConnectionFailedDialog();
                        }
                    }
                });
            }
        });
        // Runs straight away, before any of the switch replies arrive.
        Resources res = getResources();
        getActivity().getActionBar().setTitle(res.getString(R.string.IDS_OA_GENERAL));
    }

    /**
     * Formats the current instant in UTC as yyyyMMdd'T'HHmmss, so a UTC time of 14:05:09 ends in
     * "T140509". The offset uses pattern "Z" in the device's default zone, for example "+0900" for
     * nine hours ahead of UTC. Both go to setDateTime with isGMT true.
     */
    private void syncDateTime() {
        SimpleDateFormat displayDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        displayDateTimeFormat.setTimeZone(calendar.getTimeZone());
        String time = displayDateTimeFormat.format(calendar.getTime());

        Date now = new Date();
        // No zone is set on this formatter, so the offset is the device's local one rather than
        // UTC's "+0000".
        SimpleDateFormat diffFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
        String diff = diffFormat.format(now);

        setDateTime(time, true, diff);
    }


    /**
     * Returns silently when the store or its SOUND_VOLUME_LEVEL options are missing. "OFF" is
     * shown as the localized off text. Every other option is parsed with Integer.valueOf and put
     * into the level format, so "3" becomes IDS_OA_LEVEL_NUM filled with 3.
     */
    private void showSoundVolumeOptions() {
        if(null == cameraSettings) {
            return;
        }

        Resources res = getResources();
        ArrayList<String> options = cameraSettings.getOptions("SOUND_VOLUME_LEVEL");
        if(null == options) {
            return;
        }
        String currentLevel = cameraSettings.getValue("SOUND_VOLUME_LEVEL");

        String settingName = res.getString(R.string.IDS_OA_BEEP_SOUND);
        SettingsTable table = new SettingsTable();
        table.setName(settingName);
        for(String opt : options) {
            String displayOpt = null;
            if(opt.equals("OFF")) {
                displayOpt = res.getString(R.string.IDS_OA_OFF);
            } else {
                String format = res.getString(R.string.IDS_OA_LEVEL_NUM);
                displayOpt = String.format(format, Integer.valueOf(opt));
            }
            table.putValue(displayOpt, "SOUND_VOLUME_LEVEL", opt);
        }

        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        // Every option becomes a row here, so a row's index in the table equals its index in
        // options. The result is -1 when the current level is not among them.
        int currentItem = options.indexOf(currentLevel);
        activity.showChoiceDialog(table, currentItem, settingCallback);

    }

    /**
     * Maps the switch state to "ON" or "OFF" and writes LENS_RESET through the activity.
     * settingCallback then resets the switch from the store.
     */
    private void setLensReset(boolean isChecked) {
        if(null == cameraSettings) {
            return;
        }

        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        String value = "";
        if(isChecked) {
            value = "ON";
        } else {
            value = "OFF";
        }
        activity.setPropertyParam("LENS_RESET", value, settingCallback);
    }

    /**
     * Options without an entry in SettingResources.stringResourceIds are skipped, so the table can
     * hold fewer rows than there are options. For that reason the current index is looked up in
     * the table, not in the options list.
     */
    private void showSleepTimeOptions() {
        if(null == cameraSettings) {
            return;
        }

        Resources res = getResources();
        ArrayList<String> options = cameraSettings.getOptions("SLEEP");
        if(null == options) {
            return;
        }

        String currentLevel = cameraSettings.getValue("SLEEP");
        String settingName = res.getString(R.string.IDS_OA_SLEEP);
        SettingsTable table = new SettingsTable();
        table.setName(settingName);

        for(String opt : options) {
            String displayValue;

            Integer resId = SettingResources.stringResourceIds.get(opt);
            if(null == resId) {
                continue;
            }
            displayValue = res.getString(resId);
            table.putValue(displayValue, "SLEEP", opt);
        }
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        int currentItem = table.indexOf("SLEEP", currentLevel);
        activity.showChoiceDialog(table, currentItem, settingCallback);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Resources res = getResources();
        String prefKey = preference.getKey();

        String lensResetKey = res.getString(R.string.opc_setting_key_lens_reset);
        if(prefKey.equals(lensResetKey)) {
            setLensReset((Boolean)newValue);
        }
        return true;
    }

    /**
     * Each row is looked up by key and skipped if the layout lacks it. Lens reset gets a change
     * listener; every other row here gets a click listener.
     */
    private void bindPreferences() {
        Resources res = getResources();
        Preference pref;

        // Date & Time
        pref = findPreference(res.getString(R.string.opc_setting_key_date_time));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }

        // Card Setup: only available for card states 17 and 20
        pref = findPreference(res.getString(R.string.opc_setting_key_card_setup));
        // A disabled row gets no listener, so it can never reach onPreferenceClick.
        if(null != pref) {
            int cardStatus = cameraStatus.getCardStatus();
            if((17 == cardStatus) || (20 == cardStatus)) {
                pref.setOnPreferenceClickListener(this);
            } else {
                pref.setEnabled(false);
            }
        }

        // Resolution & Compression
        pref = findPreference(res.getString(R.string.opc_setting_key_resolution));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }

        // Lens Reset
        pref = findPreference(res.getString(R.string.opc_setting_key_lens_reset));
        if(null != pref) {
            pref.setOnPreferenceChangeListener(this);
        }

        // Level
        pref = findPreference(res.getString(R.string.opc_setting_key_level));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }

        // Sleep Time
        pref = findPreference(res.getString(R.string.opc_setting_key_sleep_time));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }

        // System Sound
        pref = findPreference(res.getString(R.string.opc_setting_key_system_sound));
        if(null != pref) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Does nothing while the fragment has no view or while a failure dialog is already open.
     * Cancelling through back or an outside touch clears the flag just as Close does, so the next
     * failure can show again.
     */
    private void showConnectionFailedDialog() {
        if (null == getView()) {
            return;
        }

        if (dialogShowing) {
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
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });

        AlertDialog alter = builder.create();
        alter.show();
        Utilities.applyLargeText(alter);
    }

    /**
     * Reads only the cached descriptor store and makes no camera request. Each row missing from
     * the layout is skipped.
     */
    private void updateSummaries() {
        if(null == cameraSettings) {
            return;
        }

        Preference pref;
        Resources res = getResources();

        String lensResetKey = res.getString(R.string.opc_setting_key_lens_reset);
        String systemSoundKey = res.getString(R.string.opc_setting_key_system_sound);
        String sleepTimeKey = res.getString(R.string.opc_setting_key_sleep_time);
        String resolutionKey = res.getString(R.string.opc_setting_key_resolution);

        String summary;
        Integer resourceId;

        // Lens Reset
        pref = findPreference(lensResetKey);
        if(null != pref) {
            summary = cameraSettings.getValue("LENS_RESET");
            // The cast assumes the lens-reset row is declared as LongTextSwitchPreference.
            LongTextSwitchPreference switchPreference = (LongTextSwitchPreference)pref;
            // Any value other than exactly "OFF" counts as on.
            boolean on = !summary.equals("OFF");
            switchPreference.setChecked(on);
        }

        // Sleep Time
        pref = findPreference(sleepTimeKey);
        if(null != pref) {
            summary = cameraSettings.getValue("SLEEP");
            // A sleep value with no string resource leaves the earlier summary in place.
            resourceId = SettingResources.stringResourceIds.get(summary);
            if(null != resourceId) {
                pref.setSummary(res.getString(resourceId));
            }
        }

        // System Sound
        pref = findPreference(systemSoundKey);
        if(null != pref) {
            summary = cameraSettings.getValue("SOUND_VOLUME_LEVEL");
            if(summary.equals("OFF")) {
                summary = res.getString(R.string.IDS_OA_OFF);
            } else {
                String format = res.getString(R.string.IDS_OA_LEVEL_NUM);
                // If parsing fails, the exception is printed and the raw value is shown as the
                // summary.
                try {
                    summary = String.format(format, Integer.valueOf(summary));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            pref.setSummary(summary);
        }

        // Resolution
        pref = findPreference(resolutionKey);
        // Joins two lookups with a hyphen. For example, "2560x1920" with a ratio that has a
        // resource shows the IDS_OA_5M text, "-", then the ratio text. If either lookup fails, the
        // summary is left unchanged.
        if(null != pref) {
            String size = cameraSettings.getValue("IMAGESIZE");
            String resolution = null;
            String compressionRatio = null;

            resourceId = RESOLUTION_NAMES.get(size);
            if(null != resourceId) {
                resolution = res.getString(resourceId);
            }

            String comprRatio = cameraSettings.getValue("COMPRESSIBILITY_RATIO");
            resourceId = SettingResources.stringResourceIds.get(comprRatio);
            if(null != resourceId) {
                compressionRatio = res.getString(resourceId);
            }

            if((null != resolution) && (null != compressionRatio)) {
                String title = resolution + "-" + compressionRatio;
                pref.setSummary(title);
            }
        }
    }

    /**
     * Shows a progress dialog, then switches the camera to standalone. If that switch fails, no
     * time request is sent. On any HTTP reply, the camera is returned to rec mode, and only then
     * is progress dismissed and the result shown. On a transport failure, progress is dismissed,
     * the failure is shown, and rec mode is requested with no listener.
     */
    private void setDateTime(final String time, final boolean isGMT, final String timeZone) {
        SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
        Resources res = getResources();

        activity.showProgressDialog(res.getString(R.string.IDS_OA_SETTING));

        activity.switchCamMode("standalone", new SettingsOpcActivity.SwitchListener() {
            @Override
            public void onSwitchResult(int errorCode) {
                if(HttpURLConnection.HTTP_OK == errorCode) {
                    SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
                    final CameraApi api = new CameraApi(activity
                            , "http://192.168.0.10"
                            , "OlympusCameraKit"
                            , 10000);

                    api.setCallback(new HttpCallbacks.ResponseListener() {
                        public void onSuccess(int statuscode, Map<String, String> headers, byte[] data) {
                            // Copied into a final local so the nested rec-mode listener can read
                            // the time request's status.
                            final int statusCode = statuscode;
                            SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                            if(null == activity) {
                                return;
                            }
                            activity.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
                                public void onSwitchResult(int errorCode) {
                                    SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                                    if(null == activity) {
                                        return;
                                    }
                                    activity.dismissProgressDialog();
                                    // The rec-mode switch's own code is ignored. Only the time
                                    // request's status chooses the completion or failure dialog.
                                    if (HttpURLConnection.HTTP_OK == statusCode) {
                                        showDateTimeComplete();
                                    } else {
                                        showConnectionFailedDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable throwable, int resultCode) {
                            String msg = "SettingsOpcGeneralFragment.setDateTime error statusCode:" + statusCode + " venderCode:" + resultCode;

                            SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                            if(null == activity) {
                                return;
                            }
                            activity.dismissProgressDialog();
                            showConnectionFailedDialog();
                            activity.switchToRecMode(null);

                        }

                        @Override
                        public String onProgress(long size, long currentPos) {
                            return null;
                        }
                    });
                    // The key name sent alongside the offset depends on isGMT. syncDateTime always
                    // passes true, giving "utcdiff".
                    String timeKey = isGMT? "utcdiff" : "diff";
                    api.setUtcTimeDiff(time, timeKey, timeZone);
                } else {
                    SettingsOpcActivity activity = (SettingsOpcActivity)getActivity();
                    if(null == activity) {
                        return;
                    }
                    activity.dismissProgressDialog();
                    showConnectionFailedDialog();
                }
            }
        });
    }

    /**
     * Shows the phone's current time, formatted with the device's date and time formats, not a
     * value read back from the camera. The same text becomes the Date & Time row's summary.
     */
    private void showDateTimeComplete() {
        Date now = new Date();

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());

        String dateText = dateFormat.format(now);
        String timeText = timeFormat.format(now);
        String newDateTime = dateText + " " + timeText;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Resources res = getResources();
        String msg = res.getString(R.string.IDS_OA_MSG_DATETIME_SETTING_COMPLETE) + "\n";
        msg += newDateTime;

        builder.setPositiveButton(R.string.ID_OK, null);
        builder.setMessage(msg);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.applyLargeText(dialog);

        Preference pref = findPreference(res.getString(R.string.opc_setting_key_date_time));
        if(null != pref) {
            pref.setSummary(newDateTime);
        }

    }
}
