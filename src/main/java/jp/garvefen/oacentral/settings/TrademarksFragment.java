/*
 * Shows the trademarks screen as a static layout inside the settings activity. onCreateView
 * inflates it, and every resume sets the action bar title. SettingsMainActivity.showFragment opens
 * it for the "appLicense.license" key and pushes it on the back stack.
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

public class TrademarksFragment extends Fragment {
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
        // attachToRoot is false because the fragment manager inserts the view into the container.
        View view = inflater.inflate(R.layout.fragment_settings_app_license, container, false);

        return view;
    }

    public void onResume() {
        super.onResume();

        Resources r = getResources();
        // The cast ties this fragment to SettingsMainActivity as its host; any other host throws
        // ClassCastException.
        SettingsMainActivity mainActivity = (SettingsMainActivity)getActivity();
        ActionBar actionBar = mainActivity.getActionBar();
        actionBar.setTitle(r.getString(R.string.IDS_TRADEMARKS));
    }

}
