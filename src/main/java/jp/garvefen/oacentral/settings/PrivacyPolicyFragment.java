/*
 * Shows the privacy policy as a static screen inside the settings activity. onCreateView inflates
 * a fixed layout, and every resume sets the action bar title. SettingsMainActivity.showFragment
 * opens it for the "appLicense.appPrivacyPolicy" key and pushes it on the back stack.
 */
package jp.garvefen.oacentral.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garvefen.oacentral.R;

public class PrivacyPolicyFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_privacy_policy, container, false);

        return view;
    }

    public void onResume() {
        super.onResume();

        Resources r = getResources();
        // Assumes the host is SettingsMainActivity; any other host makes this cast throw.
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setTitle(r.getString(R.string.IDS_PRIVACY_POLICY_FOR_ANDROID));
    }

}
