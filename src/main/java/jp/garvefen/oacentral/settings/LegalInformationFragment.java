/*
 * Lists the legal entries from R.xml.settings_app_notice and forwards a click on any of three keys
 * to SettingsMainActivity.showFragment, which swaps in the matching screen and puts it on the back
 * stack. Listeners can only be registered after addPreferencesFromResource, because findPreference
 * finds nothing until the hierarchy is loaded. onResume sets the action bar title each time the
 * list becomes visible again, including after Back returns from a child screen.
 */
package jp.garvefen.oacentral.settings;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.garvefen.oacentral.R;

public class LegalInformationFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Each key must exist in the loaded XML; a missing one makes findPreference return null, and
     * this line then throws NullPointerException.
     */
    private void registerListeners() {
        findPreference("appLicense.license").setOnPreferenceClickListener(this);
        findPreference("appLicense.app3rdSoft").setOnPreferenceClickListener(this);
        findPreference("appLicense.appPrivacyPolicy").setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        addPreferencesFromResource(R.xml.settings_app_notice);

        registerListeners();
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        String preferenceKey = preference.getKey();

        // All three branches pass the key through unchanged, so each key must match a tag that
        // showFragment recognises; any other key does nothing here.
        if (preferenceKey.equals("appLicense.license")) {
            mainActivity.showFragment(preferenceKey);
        } else if (preferenceKey.equals("appLicense.app3rdSoft")) {
            mainActivity.showFragment(preferenceKey);
        } else if(preferenceKey.equals("appLicense.appPrivacyPolicy")) {
            mainActivity.showFragment(preferenceKey);
        }

        // Returning false reports the click as not consumed, so the framework's default click
        // handling still runs after the fragment switch.
        return false;
    }

    public void onResume() {
        super.onResume();

        Resources r = getResources();
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setTitle(r.getString(R.string.IDS_LEGAL_INFORMATION));
    }

}
