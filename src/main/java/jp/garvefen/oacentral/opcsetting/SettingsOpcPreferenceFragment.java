/*
 * Top OPC settings list. onCreate loads the preferences from XML and routes clicks on four
 * category entries to the activity, which opens the fragment named by the clicked key. The camera
 * info entry gets a power-off listener, which shows progress and then registers a session
 * listener; when a session result arrives, that listener finishes the activity and marks the app
 * disconnected. Each resume resets the title and, if the activity reports standalone is ready,
 * switches to standalone and then to maintenance mode.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;

import app.wifi.connect.WifiConnector;

/**
 * Fragment of OPC settings screen
 */
public class SettingsOpcPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	private void setupPreferences() {
		Resources resources = getResources();
		String key = resources.getString(R.string.opc_setting_key_general);
		Preference pref = this.findPreference(key);
		pref.setOnPreferenceClickListener(this);

		key = resources.getString(R.string.opc_setting_key_standalone);
		pref = this.findPreference(key);
		pref.setOnPreferenceClickListener(this);

		key = resources.getString(R.string.opc_setting_key_network);
		pref = this.findPreference(key);
		pref.setOnPreferenceClickListener(this);

		key = resources.getString(R.string.opc_setting_key_advanced);
		pref = this.findPreference(key);
		pref.setOnPreferenceClickListener(this);

		String infoKey = "camInfo";
		// Looked up by a literal key rather than a resource string; the cast requires this
		// preference in the XML to be a CamInfoPreference.
		CamInfoPreference camPref = (CamInfoPreference)this.findPreference(infoKey);
		camPref.setPowerOffListener(this.camInfoListener);
	}
	// the response listener of camera power off
	private CamInfoPreference.PowerOffListener camInfoListener = new CamInfoPreference.PowerOffListener() {
		@Override
		public void onPowerOff() {
			final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
			activity.showProgressDialog(null);

			WifiConnector.ResultListener listener = new WifiConnector.ResultListener() {
				@Override
				public void onResult(boolean success, int resultCode) {
					activity.dismissProgressDialog();
					activity.finishWithResult(true);
					CameraApplication application = (CameraApplication) activity.getApplication();
					// success and resultCode are ignored, so push events stop and the connected
					// flag clears whatever the result.
					application.stopPushEvent(null);
					application.setConnected(false);
				}
			};
			// No power-off request is sent here; the progress dialog stays until the activity
			// calls this listener with a session result.
			activity.setSessionListener(listener);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load the preferences from an XML resource
		this.addPreferencesFromResource(R.xml.settings_opc);
		this.setupPreferences();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		// The preference key doubles as the fragment title for showSettingFragment; returning true
		// marks the click as handled.
		activity.showSettingFragment(key);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Resources resources = getResources();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(resources.getString(R.string.IDS_OA_OPC_SETTINGS));

		final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		if(activity.isStandaloneReady()) {
			activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
				@Override
				public void onSwitchResult(int status) {
					// Maintenance mode is requested whatever status the standalone switch returns.
					activity.switchCamMode("maintenance", null);
				}
			});
		}
	}
}
