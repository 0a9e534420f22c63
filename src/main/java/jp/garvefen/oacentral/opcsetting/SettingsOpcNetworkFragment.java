/*
 * Builds a network settings screen in code and routes taps on its entries. The Wi-Fi connection
 * entry opens a two-row choice dialog for the WIFI_CH value held by the activity's
 * DescriptorStore, and every other entry is handed to the host activity by key. On each resume the
 * host is asked to switch to standalone and then rec mode. A 200 code from that refreshes the
 * Wi-Fi summary from WIFI_CH, and any other code shows a connection-failed dialog. The choice
 * dialog reports back through connectCallback, which shows either that failure dialog or a
 * power-off prompt and then refreshes the summary.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.Random;

import app.cysarex.CameraController;
import app.cysarex.CysaRexDatabase;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.settings.LongTextPreference;
import jp.garvefen.oacentral.util.Utilities;

public class SettingsOpcNetworkFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	static private final String TAG = SettingsOpcNetworkFragment.class.getSimpleName();

	/**
	 * True while a connection-failed dialog is open. It is set in showConnectionFailedDialog and
	 * cleared when that dialog is closed or cancelled and on every resume, so repeated failures do
	 * not stack dialogs.
	 */
	private boolean connectionErrorShown = false;

	/**
	 * Setting values taken from the host activity in onCreate. While this is null, the summary
	 * update and the Wi-Fi choice dialog do nothing.
	 */
	private DescriptorStore remoconClient = null;

	/**
	 * Given to showChoiceDialog. A code of 200 leads to the power-off prompt and any other code to
	 * the failure dialog, and the summary is refreshed in both cases.
	 */
	private SettingsOpcActivity.ErrorListener connectCallback = new SettingsOpcActivity.ErrorListener() {
		@Override
		public void	onErrorCode (int errorCode) {
			// Any exception from showing a dialog or refreshing the summary is printed and
			// swallowed, so it never reaches the caller of this callback.
			try {
				if (200 != errorCode) {
					showConnectionFailedDialog();
				}
				else {
					showTurnOffOpcDialog();
				}
				updateWifiSummary();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	};

	private void showTurnOffOpcDialog() {
		// No dialog is shown while the fragment has no view.
		if (this.getView() == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources resources = getResources();
		String message = resources.getString(R.string.IDS_OA_MSG_OPC_OFF_TO_SET);
		String turnOff = resources.getString(R.string.IDS_TURN_OFF);
		builder.setNegativeButton(R.string.ID_CANCEL,null);
		// Confirming powers the camera off through the activity. Whatever code that returns, the
		// session listener is cleared and the activity finishes with result true.
		builder.setPositiveButton(turnOff, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				activity.powerOffCamera(new SettingsOpcActivity.PowerOffListener() {
					@Override
					public void onPowerOffResult(int errorCode) {
						activity.clearSessionListener();
						activity.finishWithResult(true);
					}
				});
			}
		});
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);
	}

	private void updateWifiSummary() {
		if (null == this.remoconClient) {
			return;
		}

		Resources r = getResources();
		Preference p = this.findPreference(r.getString(R.string.opc_setting_key_net_wifi_connect));

		if (p != null) {
			String channel = this.remoconClient.getValue("WIFI_CH");
			String speedPriority = r.getString(R.string.IDS_OA_WIFI_SPEED_PRIORITY);
			// A WIFI_CH of AUTO is labelled connect priority; any other value, such as a fixed
			// channel 6, is labelled speed priority.
			String summary = channel.equals("AUTO")
					? r.getString(R.string.IDS_OA_WIFI_CONNECT_PRIORITY)
					: speedPriority;
			p.setSummary(summary);
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The cast assumes the host is SettingsOpcActivity, and the store it returns backs both
		// the summary and the Wi-Fi choice dialog.
		this.remoconClient = ((SettingsOpcActivity) this.getActivity()).getDescList();

		buildPreferenceScreen();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean
	onPreferenceClick(Preference preference) {

		boolean handledHere = true;

		String key = preference.getKey();
		Resources r = getResources();
		// Only the Wi-Fi connection entry is handled here. The Bluetooth and Wi-Fi password
		// entries are opened by the activity from their keys.
		if (key.equals(r.getString(R.string.opc_setting_key_net_wifi_connect))) {
			startWifiConnect();
		}
		else {
			SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();
			activity.showSettingFragment(key);
		}

		return handledHere;
	}

	public void onResume() {
		super.onResume();

		// Reset so that a flag left from an earlier visit cannot block a failure dialog now.
		this.connectionErrorShown = false;
		final Resources r = getResources();
		this.getActivity().getActionBar().setTitle(r.getString(R.string.IDS_NETWORK));

		final SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();

		// Switch to standalone, then to rec mode, and refresh the summary on success.
		activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
			@Override
			public void onSwitchResult(int errorCode) {
				// The standalone switch's code is ignored, and rec mode is requested whatever it
				// returned. Only the second code picks between refreshing the summary and the
				// failure dialog.
				activity.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
					@Override
					public void onSwitchResult(int errorCode) {
						if (errorCode == 200) {
							updateWifiSummary();
						}
						else {
							showConnectionFailedDialog();
						}
					}
				});
			}
		});
	}

	private void
	buildPreferenceScreen () {

		Resources r = getResources();

		final String bluetooth = r.getString(R.string.opc_setting_key_net_bluetooth);
		final String wiFiPassword = r.getString(R.string.opc_setting_key_net_wifi_pass);
		final String wiFiConnect = r.getString(R.string.opc_setting_key_net_wifi_connect);

		// The screen is built in code with one untitled category that holds two or three entries.
		PreferenceScreen rootScreen = this.getPreferenceManager().createPreferenceScreen(getActivity());
		rootScreen.removeAll();

		PreferenceCategory cat;
		Preference p;

		cat = new PreferenceCategory(getActivity());
		rootScreen.addPreference(cat);

		CameraController controller = new CameraController(this.getActivity());
		// The Bluetooth entry is added only when probe() returns true.
		if (controller.probe()) {

			p = new LongTextPreference(this.getActivity());
			p.setTitle(r.getString(R.string.IDS_OA_BLUETOOTH));
			p.setKey(bluetooth);

			CysaRexDatabase bdb = new CysaRexDatabase(this.getActivity().getApplicationContext());
			bdb = bdb.open();
			String name = null;
			// If open() returns null, no name is read and the entry gets no summary.
			if (null != bdb) {
				name = bdb.getBleDeviceName();
				bdb.close();
			}

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With no Bluetooth adapter the entry stays enabled; with an adapter it is enabled
			// only while Bluetooth is on.
			boolean enabled = true;
			if (adapter != null) {
				enabled = adapter.isEnabled();
			}

			if (null != name) {
				p.setSummary(name);
			}

			p.setEnabled(enabled);

			cat.addPreference(p);
			p.setOnPreferenceClickListener(this);
		}

		p = new LongTextPreference(this.getActivity());
		p.setTitle(r.getString(R.string.IDS_OA_WIFI_PASSWORD));
		p.setKey(wiFiPassword);
		cat.addPreference(p);
		p.setOnPreferenceClickListener(this);

		p = new LongTextPreference(this.getActivity());
		p.setTitle(r.getString(R.string.IDS_OA_WIFI_CONECTION));
		p.setKey(wiFiConnect);
		cat.addPreference(p);
		p.setOnPreferenceClickListener(this);

		this.setPreferenceScreen(rootScreen);
	}

	private void showConnectionFailedDialog() {

		if (this.getView() == null) {
			return;
		}
		// Only one failure dialog is shown at a time, and later failures are dropped until it is
		// closed or cancelled.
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
	startWifiConnect () {

		if (null == this.remoconClient) {
			return;
		}

		Resources r = getResources();

		String client = r.getString(R.string.IDS_OA_WIFI_SPEED_PRIORITY);
		String rem = r.getString(R.string.IDS_OA_WIFI_CONNECT_PRIORITY);
		String current = this.remoconClient.getValue("WIFI_CH");

		String name = r.getString(R.string.IDS_OA_WIFI_CONECTION);
		// Speed priority uses one of the channels 1, 6 and 11, picked at random.
		Random rand = new Random();
		// nextInt(3) yields 0, 1 or 2. A 1 maps to channel 1 and a 2 to channel 6, while 0 falls
		// to the default and keeps 11.
		int ch = rand.nextInt(3);
		String wifiCh = "11";
		switch (ch) {
		case 1:
			wifiCh = "1";
			break;
		case 2:
			wifiCh = "6";
			break;
		default:
			break;
		}
		String ll = "SettingsOpcNetworkFragment.clickWiFiConnect ch=" + ch + " wifiCh=" + wifiCh;

		// Entries are added speed priority first, then connect priority, and the preselected index
		// below relies on that order. Each row shows its label and sets WIFI_CH to its value.
		SettingsTable table = new SettingsTable();
		table.setName(name);
		table.putValue(client, "WIFI_CH", wifiCh);
		table.putValue(rem, "WIFI_CH", "AUTO");

		boolean isAuto = current.equals("AUTO");
		// A current value of AUTO preselects the connect-priority row (1), and any fixed channel
		// preselects speed priority (0).
		int select = isAuto ? 1 : 0;

		SettingsOpcActivity activity = (SettingsOpcActivity) this.getActivity();
		activity.showChoiceDialog(table, select, this.connectCallback);
	}

}
