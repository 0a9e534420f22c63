package jp.garvefen.oacentral.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.guide.GuideMainActivity;
import jp.garvefen.oacentral.util.Utilities;

public class SettingsTopFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private final static String TAG = SettingsTopFragment.class.getSimpleName();

    /**
     * Runs from onCreate, where the fragment is already attached, so getActivity returns the host
     * activity here.
     */
    private void initPreferences() {
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();

        findPreference("appGuide").setOnPreferenceClickListener(this);
        findPreference("appShare").setOnPreferenceClickListener(this);
        findPreference("appLlicence").setOnPreferenceClickListener(this);

        Preference preference = findPreference("appVersion");

        String versionStr = "";

        PackageManager packageManager = mainActivity.getPackageManager();
        try {
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup throws NameNotFoundException, the exception is swallowed and
            // versionStr keeps its initial value.
            versionStr = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
		
        Resources r = getResources();

        // Append the release date to the version when the dump flag is set
        if (true == Boolean.valueOf(r.getString(R.string.th_dump_key))) {
            String releaseDateText = r.getString(R.string.release_date_key);
            versionStr += "\n" + releaseDateText;  
        }
        preference.setSummary(versionStr);

        findPreference("copyright").setSummary( r.getString(R.string.app_name) + "\n"
                + (String.format(r.getString(R.string.IDS_COPYRIGHT_AD), "2015")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        initPreferences();
    }

    /**
     * Always returns true, marking the click as handled; keys other than the three below are
     * consumed without any action.
     */
    public boolean onPreferenceClick(Preference preference) {
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        String preferenceKey = preference.getKey();
		
        if (preferenceKey.equals("appLlicence")) {
            mainActivity.showFragment(preferenceKey);
        } else if (preferenceKey.equals("appShare")) {
            Resources r = getResources();
			
            // Builds the invite mail from the app-name and invitation strings and hands them to
            // Utilities.sendMail with the host activity.
            Utilities.sendMail(mainActivity, r.getString(R.string.IDS_OA_APP_NAME_OACENTRAL), 
                r.getString(R.string.IDS_OA_INVITE_OACENTRAL));
        } else if (preferenceKey.equals("appGuide")) {

            Intent intentGuide = new Intent(getActivity(),GuideMainActivity.class);
            // Starts the guide as a separate activity on top of settings instead of as a fragment,
            // so its Back handling is independent of this back stack.
            startActivity(intentGuide);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Resources r = getResources();
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        // Resets the title each time the list becomes visible, because the child screens set their
        // own titles and Back returns here with a resume.
        actionBar.setTitle(r.getString(R.string.ID_SETTING));
    }


}
