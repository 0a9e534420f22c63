/*
 * Shows the third-party software notice as a static screen inside the settings activity.
 * onCreateView inflates a fixed layout, and every resume retitles the host's action bar.
 * SettingsMainActivity.showFragment opens it for the "appLicense.app3rdSoft" key and pushes it on
 * the back stack.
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

public class AppThirdPartySoftwareFragment extends Fragment {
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
        // The view is not attached to the container here (attachToRoot false) because the fragment
        // manager inserts it itself; attaching it twice would throw.
        View view = inflater.inflate(R.layout.fragment_settings_app3rd_soft, container, false);

        return view;
    }

    public void onResume() {
        super.onResume();

        Resources r = getResources();
        // The cast requires the host to be SettingsMainActivity, or it throws ClassCastException.
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setTitle(r.getString(R.string.IDS_3RD_PARTY_SOFTWARE));
    }

}
