/*
 * Shows the still-image size and compression entries from an XML preference layout and keeps their
 * summaries in step with the IMAGESIZE and COMPRESSIBILITY_RATIO values of the activity's
 * DescriptorStore. Tapping an entry builds a choice table from that key's options, with labels
 * from SettingResources.stringResourceIds, and hands it to the activity with the current value's
 * row preselected. The activity reports the outcome through connectCallback, which refreshes the
 * summaries and shows a connection-failed dialog on any code but 200. Each resume switches to
 * standalone and then rec mode before refreshing.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;

import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.util.Utilities;

public class SettingsOpcResolutionFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	static private final String TAG = SettingsOpcResolutionFragment.class.getSimpleName();

	private DescriptorStore remoconClient = null;

	/**
	 * Set while a failure dialog is open so that failures do not stack it. It is cleared on close,
	 * on cancel and on resume.
	 */
	private boolean connectionErrorShown = false;

	/**
	 * Summaries are refreshed after every result, failures included, so they show what the store
	 * holds after the attempt. Exceptions are printed and swallowed.
	 */
	private SettingsOpcActivity.ErrorListener connectCallback = new SettingsOpcActivity.ErrorListener() {
		@Override
		public void	onErrorCode (int errorCode) {
			try {
				if (200 != errorCode) {
					showConnectionFailedDialog();
				}
				updateSummaries();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	};

	private void
	bindPreferenceListeners () {
		// These keys come from string resources and must match the keys in the XML layout. A key
		// with no matching preference is skipped, and that entry gets no listener.
		Resources r = this.getResources();
		String keyStillSize = r.getString(R.string.opc_setting_key_reso_still);
		String keyStillComp = r.getString(R.string.opc_setting_key_reso_still_comp);
		Preference p;

		p = findPreference(keyStillSize);
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}

		p = findPreference(keyStillComp);
		if (p != null) {
			p.setOnPreferenceClickListener(this);
		}

	}

	private void showConnectionFailedDialog() {

		// Skipped when the fragment has no view, and while another failure dialog is still open.
		if (this.getView() == null) {
			return;
		}
		if (this.connectionErrorShown) {
			return;
		}
		this.connectionErrorShown = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources resources = getResources();
		String message = resources.getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
		builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectionErrorShown = false;
			}
		});
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				connectionErrorShown = false;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);
	}

	private void
	updateSummaries () {

		if (null == this.remoconClient) {
			return;
		}

		Resources r = this.getResources();
		String keyStillSize = r.getString(R.string.opc_setting_key_reso_still);
		String keyStillComp = r.getString(R.string.opc_setting_key_reso_still_comp);
		Preference p;

		p = findPreference(keyStillSize);
		if (p != null) {
			String value = this.remoconClient.getValue("IMAGESIZE");
			// A value with no entry in the map leaves the summary as it was.
			Integer id = SettingResources.stringResourceIds.get(value);
			if (id != null) {
				p.setSummary(r.getString(id));
			}
		}

		p = findPreference(keyStillComp);
		if (p != null) {
			String value = this.remoconClient.getValue("COMPRESSIBILITY_RATIO");
			Integer id = SettingResources.stringResourceIds.get(value);
			if (id != null) {
				p.setSummary(r.getString(id));
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Preferences must be inflated before bindPreferenceListeners, which looks them up by key.
		addPreferencesFromResource(R.xml.settings_opc_resolution);

		this.remoconClient = ((SettingsOpcActivity) this.getActivity()).getDescList();
		this.bindPreferenceListeners();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean
	onPreferenceClick(Preference preference) {

		Resources r = this.getResources();
		String key = preference.getKey();
		String keyStillSize = r.getString(R.string.opc_setting_key_reso_still);
		String keyStillComp = r.getString(R.string.opc_setting_key_reso_still_comp);
		// A click on any other key opens nothing but is still reported as handled by returning
		// true.
		if (key.equals(keyStillSize)) {
			this.openImageSizeList();
		}
		else if (key.equals(keyStillComp)) {
			this.openCompressionRatioList();
		}

		boolean b = true;
		return b;
	}

	/**
	 * Called when the fragment is visible to the user and actively running. This is generally tied to Activity.onResume
	 * of the containing Activity's lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Cleared so that a flag left from before the pause cannot block a new failure dialog.
		this.connectionErrorShown = false;

		final SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();

		// Switch to standalone, then to rec mode, and refresh the summaries on success.
		activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
			@Override
			public void onSwitchResult(int errorCode) {
				// Rec mode is requested whatever the standalone switch returned. Only this code
				// decides between refreshing the summaries and showing the failure dialog.
				activity.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
					@Override
					public void onSwitchResult(int errorCode) {
						if (errorCode == 200) {
							updateSummaries();
						}
						else {
							showConnectionFailedDialog();
						}
					}
				});
			}
		});
		Resources r = getResources();
		Activity a = this.getActivity();
		ActionBar ab = a.getActionBar();
		CharSequence title = r.getString(R.string.IDS_OA_IMAGE_QUALITY_MODE);
		ab.setTitle(title);
	}

	private void
	openImageSizeList () {
		if (null == this.remoconClient) {
			return;
		}
		Resources r = getResources();
		ArrayList<String> options = this.remoconClient.getOptions("IMAGESIZE");
		// A key with no options opens no dialog.
		if (null == options) {
			return;
		}
		String numberOfPix = r.getString(R.string.IDS_OA_PIXEL_COUNT);
		String current = this.remoconClient.getValue("IMAGESIZE");
		SettingsTable table = new SettingsTable();
		table.setName(numberOfPix);
		// Options with no string resource are dropped, so there can be fewer rows than options.
		// For options A, B, C with no label for B, the rows are A and C, and a current value of C
		// gives index 1.
		for (String option : options) {
			Integer id = SettingResources.stringResourceIds.get(option);
			if (null == id) {
				continue;
			}
			String localized = r.getString(id);
			table.putValue(localized, "IMAGESIZE", option);
		}
		SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();
		// The index is the table row that holds current, and is -1 when current has no row.
		activity.showChoiceDialog(table, table.indexOf("IMAGESIZE", current), this.connectCallback);
	}

	private void
	openCompressionRatioList () {
		if (null == this.remoconClient) {
			return;
		}
		Resources r = this.getResources();
		// Built the same way as the image-size list, with the same skipping of unlabelled options
		// and the same preselection by row index.
		ArrayList<String> options = this.remoconClient.getOptions("COMPRESSIBILITY_RATIO");
		if (null == options) {
			return;
		}
		String compRatioStr = r.getString(R.string.IDS_OA_COMPRESSION_RATIO);
		String current = this.remoconClient.getValue("COMPRESSIBILITY_RATIO");
		SettingsTable table = new SettingsTable();
		table.setName(compRatioStr);
		for (String option : options) {
			Integer id = SettingResources.stringResourceIds.get(option);
			if (null == id) {
				continue;
			}
			String localized = r.getString(id);
			table.putValue(localized, "COMPRESSIBILITY_RATIO", option);
		}
		SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();
		activity.showChoiceDialog(table, table.indexOf("COMPRESSIBILITY_RATIO", current), this.connectCallback);
	}

}
