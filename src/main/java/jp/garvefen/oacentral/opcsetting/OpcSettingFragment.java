/*
 * Shows the camera's shooting settings as a preference screen and sends the user's changes back to
 * the camera, using the settings store held by the hosting SettingsOpcActivity. On resume it asks
 * the activity to switch the camera to standalone and then to rec mode. On success it rebuilds the
 * screen through refreshPreferences, first reloading camera state when the camera is locked. A row
 * click is routed by key to one of the add*Options methods. Each builds a SettingsTable of label,
 * property and value rows and hands it to the activity's choice dialog, while the RAW switch sends
 * its value directly. Every request reports back through settingCallback, which shows the
 * connection-failure dialog on error and rebuilds the screen from the store.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Locale;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.settings.LongTextPreference;
import jp.garvefen.oacentral.settings.LongTextSwitchPreference;
import jp.garvefen.oacentral.util.Utilities;

/**
 * Provide camera settings in standalone shooting mode.
 */
public class OpcSettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    private static final String TAG = OpcSettingFragment.class.getSimpleName();

    /** Current configuration received from camera */
    private DescriptorStore remocon = null;

    /** Flag to indicate connection error dialog is shown */
    private boolean connectionDialogShown = false;

    /** Listener that is called with the result code of a setting request */
    private SettingsOpcActivity.ErrorListener settingCallback = new SettingsOpcActivity.ErrorListener() {
        // Treats 200 as success and any other code as a connection failure. The screen is rebuilt
        // in both cases. Exceptions are printed instead of thrown, so a rebuild that fails, for
        // example because getResources throws on a fragment that is no longer attached, does not
        // escape into the activity's request code.
        @Override
        public void onErrorCode(int errorCode) {
            try {
                /* Show a failure dialog if the target camera does not respond */
                if (200 != errorCode) {
                    showConnectionFailedDialog();
                }
                /* Even if the camera could not be set, the setting screen is refreshed to reflect the current settings */
                refreshPreferences();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a SettingsOpcActivity; any other host throws
        // ClassCastException here.
        SettingsOpcActivity settingsActivity = (SettingsOpcActivity) getActivity();
        // The reference is taken once and never reassigned, so every later refresh and options
        // dialog reads this same store object.
        remocon = settingsActivity.getDescList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on each resume so that a failure in this session can show the dialog again, even
        // if an earlier dialog was never closed through its button or by cancel.
        connectionDialogShown = false;
        final SettingsOpcActivity settingsActivity = (SettingsOpcActivity) getActivity();
        // The two mode switches are chained. The standalone result code is ignored, and rec mode
        // is always requested next; only the rec mode result decides between refreshing and
        // showing the failure dialog.
        settingsActivity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
            @Override
            public void onSwitchResult(int resultCode) {
                settingsActivity.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
                    @Override
                    public void onSwitchResult(int switchResult) {
                        // 200 is the only success code; every other result shows the
                        // connection-failure dialog instead of refreshing.
                        switch (switchResult) {
                        case 200:
                            // The activity is fetched again because the callback can arrive after
                            // the fragment has been detached. getActivity then returns null and
                            // the refresh is skipped.
                            final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
                            if (null == activity) {
                                break;
                            }
                            // When the camera is locked, the settings list and status are
                            // reloaded, and the refresh waits until the camera state is ready.
                            // Otherwise the screen is rebuilt at once from the existing store.
                            if (activity.isCameraLocked()) {
                                activity.loadDescList(false);
                                activity.fetchDeviceStatus();
                                activity.fetchCameraState(new SettingsOpcActivity.StateListener() {
                                    @Override
                                    public void onStateReady() {
                                        // Checked again because the state arrives asynchronously,
                                        // possibly after the fragment has left its activity.
                                        if (null == getActivity()) {
                                            return;
                                        }
                                        refreshPreferences();
                                    }
                                });
                            } else {
                                refreshPreferences();
                            }
                            break;
                        default:
                            showConnectionFailedDialog();
                            break;
                        }
                    }
                });
            }
        });
        // Runs immediately after the switch request starts, without waiting for the camera
        // callbacks above.
        Resources resources = getResources();
        getActivity().getActionBar().setTitle(resources.getString(R.string.IDS_OA_STANDALONE_SHOOTING));
    }

    /**
     * Pending camera callbacks are not cancelled here; the callbacks in onResume guard against a
     * detached fragment instead.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Offers a fixed list of three shooting modes instead of the camera's option list. The row
     * order iAuto, P, movie defines the indexes 0, 1 and 2 that are matched against TAKEMODE
     * below.
     */
    private void addShutterOptions() {
        if (null == remocon) {
            return;
        }

        Resources res = getResources();
        String takeMode = remocon.getValue("TAKEMODE");
        String title = res.getString(R.string.IDS_OA_RELEASE_BUTTON);

        // Stays -1 when TAKEMODE is none of the three known values, and in that case no dialog is
        // shown at all.
        int selected = -1;
        SettingsTable table = new SettingsTable();
        table.setName(title);
        table.putValue(res.getString(R.string.IDS_OA_PICTURE_IAUTO), "TAKEMODE", "iAuto");
        table.putValue(res.getString(R.string.IDS_OA_PICTURE_P), "TAKEMODE", "P");
        table.putValue(res.getString(R.string.IDS_MOVIE), "TAKEMODE", "movie");

        // For example, TAKEMODE "movie" gives selected 2, the third row added above.
        if (takeMode.equals("iAuto")) {
            selected = 0;
        } else if (takeMode.equals("P")) {
            selected = 1;
        } else if (takeMode.equals("movie")) {
            selected = 2;
        }

        if (0 <= selected) {
            ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, selected, settingCallback);
        }
    }

    /**
     * Offers the aspect ratios the camera reports, with one row for each value that has a string
     * resource.
     */
    private void addAspectOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("ASPECT_RATIO");
        // A null list means the store holds no options for this property, so no dialog is opened.
        if (null == values) {
            return;
        }
        String value = remocon.getValue("ASPECT_RATIO");
        String title = r.getString(R.string.IDS_OA_ASPECT);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        for (final String val : values) {
            // Values without a label are skipped, so the table can have fewer rows than the
            // camera's list.
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(r.getString(strId.intValue()), "ASPECT_RATIO", val);
        }

        // The index is the row that holds the current value. It is -1 when the current value has
        // no row.
        int current = table.indexOf("ASPECT_RATIO", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Same pattern as the aspect dialog, for the COLORTONE property.
     */
    private void addPictureModeOptions() {
        if (null == remocon) {
            return;
        }

        Resources res = getResources();
        ArrayList<String> values = remocon.getOptions("COLORTONE");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("COLORTONE");
        String title = res.getString(R.string.IDS_OA_PICTURE_MODE_);

        SettingsTable table = new SettingsTable();
        table.setName(title);

        for (final String val : values) {
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(res.getString(strId.intValue()), "COLORTONE", val);
        }

        // The index comes from the table and not the option list, because skipped values shift
        // positions. For example, options [A, B, C] where B has no label give rows [A, C], so
        // current value C is row 1 although it is element 2 of the list.
        int current = table.indexOf("COLORTONE", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Keeps every ISO value the camera reports. The raw value is its own label, except "Auto" and
     * "Low", which are shown in upper case.
     */
    private void addIsoOptions() {
        if (null == remocon) {
            return;
        }

        Resources res = getResources();
        ArrayList<String> values = remocon.getOptions("ISO");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("ISO");
        String title = res.getString(R.string.IDS_ISO);

        SettingsTable table = new SettingsTable();
        table.setName(title);

        for (final String val : values) {
            String translated = val;
            if (val.equals("Auto")) {
                translated = "AUTO";
            } else if (val.equals("Low")) {
                translated = "LOW";
            }
            table.putValue(translated, "ISO", val);
        }

        // Indexing the option list works here only because no value is skipped, so list position
        // equals row position. For example, values ["Auto", "100", "200"] with current "200" give
        // 2; a current value not in the list gives -1.
        int current = values.indexOf(value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Same pattern as the other dialogs for the WB property, but the dialog also shows an icon per
     * row.
     */
    private void addWhiteBalanceOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("WB");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("WB");
        String title = r.getString(R.string.IDS_WB);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        for (final String val : values) {
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(r.getString(strId.intValue()), "WB", val);

            // Icons go into a separate int list, which gets an entry only for values that have
            // both a label and a drawable.
            Integer drawId = SettingResources.drawableIds.get(val);

            if (null == drawId) {
                continue;
            }
            table.addIntValue(drawId.intValue());
        }

        int current = table.indexOf("WB", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialogWithIcons(table, current, settingCallback);
    }

    /**
     * Offers the monochrome color choices; its row is only added to the screen when COLORTONE is
     * "Monotone".
     */
    private void addToneOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("MONOTONECOLOR_MONOCHROME");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("MONOTONECOLOR_MONOCHROME");
        String title = r.getString(R.string.IDS_OA_PICT_TONE);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        for (final String val : values) {
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(r.getString(strId.intValue()), "MONOTONECOLOR_MONOCHROME", val);
        }

        int current = table.indexOf("MONOTONECOLOR_MONOCHROME", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Offers the monochrome filter choices; like the tone row, it is only added when COLORTONE is
     * "Monotone".
     */
    private void addFilterOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("MONOTONEFILTER_MONOCHROME");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("MONOTONEFILTER_MONOCHROME");
        String title = r.getString(R.string.IDS_OA_FILTER);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        for (final String val : values) {
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(r.getString(strId.intValue()), "MONOTONEFILTER_MONOCHROME", val);
        }

        int current = table.indexOf("MONOTONEFILTER_MONOCHROME", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Keeps only the record times that RecordSeconds knows, 1, 2, 4 and 8, and labels each with
     * the value followed by the seconds unit string.
     */
    private void addRecordTimeOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
        String title = r.getString(R.string.IDS_OA_RECORDING_TIME);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        String unit = r.getString(R.string.IDS_SEC);
        // Defaults to 0, so when the current value is not among the kept rows the first row is
        // preselected, unlike the other dialogs, which pass -1.
        int current = 0;
        // Counts only kept rows, so current is a table index. For example, values ["1", "3", "4"]
        // with current "4": "1" becomes row 0, "3" maps to NOT_SEC and is skipped, "4" becomes row
        // 1, so current is 1.
        int counter = 0;
        for (final String val : values) {
            RecordSeconds recSec = RecordSeconds.fromValue(val);

            switch (recSec) {
            case SEC_1:
            case SEC_2:
            case SEC_4:
            case SEC_8:
                if (val.equals(value)) {
                    current = counter;
                }
                table.putValue(val + unit, "QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME", val);
                ++counter;
                break;
            default:
                break;
            }

        }

        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /**
     * Same pattern as the other dialogs for the QUALITY_MOVIE property; its row exists only in
     * movie mode.
     */
    private void addMovieQualityOptions() {
        if (null == remocon) {
            return;
        }

        Resources r = getResources();
        ArrayList<String> values = remocon.getOptions("QUALITY_MOVIE");
        if (null == values) {
            return;
        }
        String value = remocon.getValue("QUALITY_MOVIE");
        String title = r.getString(R.string.IDS_OA_MOVIE_QUALITY_MODE);

        SettingsTable table = new SettingsTable();
        table.setName(title);
        for (final String val : values) {
            Integer strId = SettingResources.stringResourceIds.get(val);
            if (null == strId) {
                continue;
            }
            table.putValue(r.getString(strId.intValue()), "QUALITY_MOVIE", val);
        }

        int current = table.indexOf("QUALITY_MOVIE", value);
        ((SettingsOpcActivity) getActivity()).showChoiceDialog(table, current, settingCallback);
    }

    /** Show a failure dialog if the target camera does not respond */
    private void showConnectionFailedDialog() {
        // getView is null when the fragment has no view, before its view is created or after it is
        // destroyed, so no dialog is shown then.
        if (null == getView()) {
            return;
        }

        // Keeps at most one failure dialog open at a time. The flag is cleared by the close
        // button, by cancel, or by onResume.
        if (connectionDialogShown) {
            return;
        }
        connectionDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String text = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
        builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectionDialogShown = false;
            }
        });
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                connectionDialogShown = false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Applied after show so that the text styling acts on the dialog that is being displayed.
        Utilities.applyLargeText(dialog);
    }

    /** Refresh the setting screen after communicating with the camera. */
    private void refreshPreferences() {
        // Builds a new screen from the store on every call and replaces the whole screen, so rows
        // appear, disappear or change their enabled state with the current shooting mode. The mode
        // index is 0 for iAuto, 1 for P and 2 for movie.
        if (null == remocon) {
            return;
        }
        final Resources res = getResources();

        // @formatter:off
        final String keyShutter = res.getString(R.string.opc_setting_key_shutter_button);
        final String keyClipRecTime = res
                .getString(R.string.opc_setting_key_clip_rec_time);
        final String keyPictureMode = res
                .getString(R.string.opc_setting_key_picture_mode);
        final String keyColorTone = res
                .getString(R.string.opc_setting_key_color_tone);
        final String keyFilter = res.getString(R.string.opc_setting_key_filter);
        final String keyWhiteBalance = res
                .getString(R.string.opc_setting_key_white_balance);
        final String keyIso = res.getString(R.string.opc_setting_key_iso);
        final String keyAspect = res.getString(R.string.opc_setting_key_aspect);
        final String keyRaw = res.getString(R.string.opc_setting_key_raw);
        final String keyResoMovie = res
                .getString(R.string.opc_setting_key_reso_movie);

        PreferenceManager mgr = getPreferenceManager();
        PreferenceScreen screen = mgr.createPreferenceScreen(getActivity());

        screen.removeAll();

        PreferenceCategory category = new PreferenceCategory(getActivity());
        screen.addPreference(category);

        // @formatter:on

        String currentFormat = "";
        // Stays 0 when TAKEMODE is unknown, so the rows are then enabled as in iAuto while the
        // shutter summary stays empty.
        int current = 0;
        String value = remocon.getValue("TAKEMODE");

        if (value.equals("iAuto")) {
            currentFormat = res.getString(R.string.IDS_OA_PICTURE_IAUTO);
            current = 0;
        } else if (value.equals("P")) {
            currentFormat = res.getString(R.string.IDS_OA_PICTURE_P);
            current = 1;
        } else if (value.equals("movie")) {
            currentFormat = res.getString(R.string.IDS_MOVIE);
            current = 2;
        }

        Preference shutterButtonPref = new LongTextPreference(getActivity());
        shutterButtonPref.setTitle(res.getString(R.string.IDS_OA_RELEASE_BUTTON));
        shutterButtonPref.setKey(keyShutter);
        shutterButtonPref.setSummary(currentFormat);
        category.addPreference(shutterButtonPref);

        shutterButtonPref.setOnPreferenceClickListener(this);

        String output = "";
        // The movie quality row exists only in movie mode. Its summary is the label of the current
        // QUALITY_MOVIE value, or empty when that value has no string resource.
        if (2 == current) {
            String movieResoId = remocon.getValue("QUALITY_MOVIE");
            Integer movieResoStrId = SettingResources.stringResourceIds.get(movieResoId);
            if (null != movieResoStrId) {
                output = res.getString(movieResoStrId);
            }

            Preference resoMoviePref = new LongTextPreference(getActivity());
            resoMoviePref.setTitle(res.getString(R.string.IDS_OA_MOVIE_QUALITY_MODE));
            resoMoviePref.setKey(keyResoMovie);
            resoMoviePref.setSummary(output);
            category.addPreference(resoMoviePref);

            resoMoviePref.setOnPreferenceClickListener(this);
        }

        value = remocon.getValue("QUALITY_MOVIE");
        // The clip record time row appears only in movie mode with short-movie quality. Its
        // summary is the raw seconds value followed by the unit, for example "4" plus the seconds
        // string.
        if ((2 == current) && (value.equals("QUALITY_MOVIE_SHORT_MOVIE"))) {
            output = remocon.getValue("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
            output += res.getString(R.string.IDS_SEC);

            Preference clipRecTimePref = new LongTextPreference(getActivity());
            clipRecTimePref.setTitle(res.getString(R.string.IDS_OA_RECORDING_TIME));
            clipRecTimePref.setKey(keyClipRecTime);
            clipRecTimePref.setSummary(output);
            category.addPreference(clipRecTimePref);

            clipRecTimePref.setOnPreferenceClickListener(this);
        }

        value = remocon.getValue("COLORTONE");
        output = "";
        Integer strId = SettingResources.stringResourceIds.get(value);
        if (null != strId) {
            output = res.getString(strId.intValue());
        }
        Preference pictPref = new LongTextPreference(getActivity());

        String title = res.getString(R.string.IDS_OA_PICTURE_MODE_);
        // Picture mode can be changed in P and movie modes; in iAuto the row is shown but
        // disabled.
        if (current == 0) {
            pictPref.setEnabled(false);
        } else {
            pictPref.setEnabled(true);
        }

        pictPref.setTitle(title);
        pictPref.setKey(keyPictureMode);
        pictPref.setSummary(output);
        category.addPreference(pictPref);

        pictPref.setOnPreferenceClickListener(this);

        value = remocon.getValue("COLORTONE");
        // The tone and filter rows below both depend on COLORTONE being "Monotone", whatever the
        // shooting mode.
        if (value.equals("Monotone")) {
            value = remocon.getValue("MONOTONECOLOR_MONOCHROME");

            strId = SettingResources.stringResourceIds.get(value);
            if (null != strId) {
                output = res.getString(strId);
            } else {
                output = "";
            }

            Preference monotoneColorPref = new LongTextPreference(getActivity());
            title = res.getString(R.string.IDS_OA_PICT_TONE);

            monotoneColorPref.setTitle(title);
            monotoneColorPref.setKey(keyColorTone);
            monotoneColorPref.setSummary(output);
            category.addPreference(monotoneColorPref);

            monotoneColorPref.setOnPreferenceClickListener(this);
        }

        value = remocon.getValue("COLORTONE");
        if (value.equals("Monotone")) {
            value = remocon.getValue("MONOTONEFILTER_MONOCHROME");

            strId = SettingResources.stringResourceIds.get(value);
            if (null != strId) {
                output = res.getString(strId);
            } else {
                output = "";
            }

            Preference monotoneFilterPref = new LongTextPreference(getActivity());
            title = res.getString(R.string.IDS_OA_FILTER);

            monotoneFilterPref.setTitle(title);
            monotoneFilterPref.setKey(keyFilter);
            monotoneFilterPref.setSummary(output);
            category.addPreference(monotoneFilterPref);

            monotoneFilterPref.setOnPreferenceClickListener(this);
        }

        value = remocon.getValue("WB");
        output = "";
        strId = SettingResources.stringResourceIds.get(value);
        if (null != strId) {
            output = res.getString(strId.intValue());
        }
        Preference whiteBalancePref = new LongTextPreference(getActivity());

        title = res.getString(R.string.IDS_WB);
        // White balance follows the same rule as picture mode: it is disabled only in iAuto.
        if (current == 0) {
            whiteBalancePref.setEnabled(false);
        } else {
            whiteBalancePref.setEnabled(true);
        }

        whiteBalancePref.setTitle(title);
        whiteBalancePref.setKey(keyWhiteBalance);
        whiteBalancePref.setSummary(output);
        category.addPreference(whiteBalancePref);

        whiteBalancePref.setOnPreferenceClickListener(this);

        // The summary is the raw value in upper case, matching the labels in addIsoOptions, for
        // example "Auto" becomes "AUTO". Locale.US keeps the case mapping from changing with the
        // device language.
        value = remocon.getValue("ISO").toUpperCase(Locale.US);

        Preference isoPref = new LongTextPreference(getActivity());
        title = res.getString(R.string.IDS_ISO);

        // ISO is editable only in P mode.
        if (1 != current) {
            isoPref.setEnabled(false);
        } else {
            isoPref.setEnabled(true);
        }

        isoPref.setTitle(title);
        isoPref.setKey(keyIso);
        isoPref.setSummary(value);
        category.addPreference(isoPref);

        isoPref.setOnPreferenceClickListener(this);

        value = remocon.getValue("ASPECT_RATIO");
        output = "";
        strId = SettingResources.stringResourceIds.get(value);
        if (null != strId) {
            output = res.getString(strId.intValue());
        }

        Preference aspectPref = new LongTextPreference(getActivity());
        title = res.getString(R.string.IDS_OA_ASPECT);

        // Aspect is editable in iAuto and P. In movie mode it is disabled and the summary is fixed
        // to "16:9" whatever ASPECT_RATIO holds.
        if (1 != current && (current != 0)) {
            aspectPref.setEnabled(false);
            if (2 == current) {
                output = "16:9";
            }
        } else {
            aspectPref.setEnabled(true);
        }

        aspectPref.setTitle(title);
        aspectPref.setKey(keyAspect);
        aspectPref.setSummary(output);
        category.addPreference(aspectPref);

        aspectPref.setOnPreferenceClickListener(this);

        // The RAW switch row exists only in iAuto and P. Any RAW value other than "ON" is shown as
        // off.
        if ((1 == current) || (current == 0)) {
            value = remocon.getValue("RAW");
            LongTextSwitchPreference rawPref = new LongTextSwitchPreference(getActivity(), null);
            final boolean on = (value.equals("ON") ? true : false);

            title = res.getString(R.string.IDS_OA_RAW_JPEG);

            rawPref.setTitle(title);
            rawPref.setKey(keyRaw);
            rawPref.setSwitchTextOn("ON");
            rawPref.setSwitchTextOff("OFF");
            rawPref.setDefaultValue(on);
            category.addPreference(rawPref);

            rawPref.setOnPreferenceChangeListener(this);

            // Posted to run after setPreferenceScreen below has attached the new screen, so
            // findPreference can find the switch and apply the checked state from the store. The
            // Handler uses the looper of the thread calling refreshPreferences.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Resources r = OpcSettingFragment.this.getResources();
                    LongTextSwitchPreference rawPref;
                    rawPref = (LongTextSwitchPreference) findPreference(r
                            .getString(R.string.opc_setting_key_raw));
                    if (null != rawPref) {
                        rawPref.setChecked(on);
                    }
                }
            });
        }

        setPreferenceScreen(screen);

    }

    /**
     * Each row key is compared with its resource string and the matching options dialog is opened.
     * The RAW switch has no branch here because it uses the change listener instead. Returns true
     * for every key, marking the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Resources res = getResources();
        final String keyShutter = res.getString(R.string.opc_setting_key_shutter_button);
        final String keyClipRecTime = res.getString(R.string.opc_setting_key_clip_rec_time);
        final String keyPictureMode = res.getString(R.string.opc_setting_key_picture_mode);
        final String keyColorTone = res.getString(R.string.opc_setting_key_color_tone);
        final String keyFilter = res.getString(R.string.opc_setting_key_filter);
        final String keyWhiteBalance = res.getString(R.string.opc_setting_key_white_balance);
        final String keyIso = res.getString(R.string.opc_setting_key_iso);
        final String keyAspect = res.getString(R.string.opc_setting_key_aspect);
        final String keyResoMovie = res.getString(R.string.opc_setting_key_reso_movie);

        if (key.equals(keyShutter)) {
            addShutterOptions();
        } else if (key.equals(keyResoMovie)) {
            addMovieQualityOptions();
        } else if (key.equals(keyClipRecTime)) {
            addRecordTimeOptions();
        } else if (key.equals(keyPictureMode)) {
            addPictureModeOptions();
        } else if (key.equals(keyColorTone)) {
            addToneOptions();
        } else if (key.equals(keyFilter)) {
            addFilterOptions();
        } else if (key.equals(keyWhiteBalance)) {
            addWhiteBalanceOptions();
        } else if (key.equals(keyIso)) {
            addIsoOptions();
        } else if (key.equals(keyAspect)) {
            addAspectOptions();
        }
        return true;
    }

    /**
     * Only the RAW key sends a request. Returning true lets the switch take the new state at once;
     * after the camera answers, settingCallback rebuilds the screen from the store.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean on;
        Resources r = getResources();

        String key = preference.getKey();
        if (key.equals(r.getString(R.string.opc_setting_key_raw))) {
            // The switch reports its new state as a Boolean, which is unboxed here.
            on = (boolean) (Boolean) newValue;
            sendRawSetting(on);
        }
        return true;
    }

    /** Send the set value to the camera */
    private void sendRawSetting(boolean on) {
        if (null == remocon) {
            return;
        }

        // A request is sent only when the wanted state differs from the store. For example, RAW
        // "ON" and switch on returns without a request; any stored value other than "ON" counts as
        // off.
        String current = remocon.getValue("RAW");
        String value = (on ? "ON" : "OFF");
        if (on == current.equals("ON")) {
            return;
        }

        ((SettingsOpcActivity) getActivity()).setPropertyParam("RAW", value, settingCallback);
    }

    /**
     * Maps the record-time strings used by the camera to constants. NOT_SEC stands for any string
     * that is not one of the four known values.
     */
    public enum RecordSeconds {
        SEC_1("1"), SEC_2("2"), SEC_4("4"), SEC_8("8"), NOT_SEC("");

        private final String value;

        private RecordSeconds(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Compares the input with each constant's string in declaration order. Unmatched input,
         * including null, gives NOT_SEC, so the result is never null and the switch in
         * addRecordTimeOptions can use it directly.
         */
        public static RecordSeconds fromValue(String value) {

            RecordSeconds enumValue = null;
            RecordSeconds[] enumValues = RecordSeconds.values();
            for (RecordSeconds val : enumValues) {
                if (val.toString().equals(value)) {
                    enumValue = val;
                    break;
                }
            }
            if (enumValue == null) {
                enumValue = NOT_SEC;
            }

            return enumValue;
        }
    }

}
