/*
 * Runs a BLE setup screen that scans for devices, walks a chosen device through a passcode and
 * name sequence, and saves a Wi-Fi SSID in the local database. The scan button fills the spinner
 * with device addresses. The Set button reads the typed values, loads the stored passcode and
 * selects an address. Service discovery then starts a chain of commands, each sent 500 ms after
 * the previous response arrives through onPacketReceived. The fields deviceName, passcode,
 * storedPasscode and passcodeAlreadySet carry state between those response handlers. disconnect
 * nulls the controller, so every delayed step checks it first.
 */
package jp.garvefen.oacentral;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.cysarex.CameraController;
import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;
import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.util.Utilities;

public class BleWifiSettingActivity extends Activity {

	private static final String TAG = BleWifiSettingActivity.class.getSimpleName();

	private static final int REQUEST_ENABLE_BT = 10;

	/**
	 * Created in onResume and in the button handlers when null, and released and nulled by
	 * disconnect.
	 */
	private CameraController bleManager = null;
	/**
	 * Created in onCreate, which runs on the UI thread, so posting to it runs listener work on
	 * that thread.
	 */
	private Handler handler = null;

	/**
	 * Holds the last non-empty device list from a scan; the spinner shows only the addresses from
	 * it.
	 */
	private ArrayList<CameraInfo> scanResults;

	private String deviceName = "";
	private String passcode = "";
	private String storedPasscode = "";
	private ProgressDialog progressDialog;
	/**
	 * Set from the confirm-passcode reply (true when byte 7 is nonzero). After a successful auth,
	 * it decides between powering on and setting the local name.
	 */
	private boolean passcodeAlreadySet = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancelled Bluetooth-enable request ends the screen. The Wi-Fi settings request
		// (code 11) falls through with no action.
		if (REQUEST_ENABLE_BT == requestCode) {
			if (RESULT_CANCELED == resultCode) {
				disconnect();
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ble_wifi_setting);

		EditText editName = findViewById(R.id.editBleName);
		// Works here because the filters field initializer runs when the activity is constructed,
		// before onCreate.
		editName.setFilters(filters);

		handler = new Handler();
	}

	@Override
	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The controller is released on every pause, which is why onResume builds a new one each
		// time.
		disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initBleManager();

		// BLE-スキャン
		Button buttBleScan = findViewById(R.id.buttBleScan);
		buttBleScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner spinBleName = findViewById(R.id.spinBleName);
				// Clearing the adapter drops addresses from an earlier scan, so Set cannot pick a
				// stale entry while the search runs.
				spinBleName.setAdapter(null);

				// The controller may be null here after disconnect ran on a failure or connection
				// change, so it is rebuilt first.
				if (bleManager == null) {
					initBleManager();
				}

				// A null device starts a search. Its results arrive in onCameraListReceived, which
				// also hides this progress dialog.
				bleManager.connect(null, 5000);
				showProgress("検索中...", true);
			}
		});

		// BLE-設定
		Button buttBleSet = findViewById(R.id.buttBleSet);
		buttBleSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bleManager == null) {
					initBleManager();
				}
				connectSelectedDevice();
			}
		});

		// Wi-Fi設定
		Button buttWifiSet = findViewById(R.id.buttWifiSet);
		buttWifiSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.openWifiSettings(BleWifiSettingActivity.this, 11);
			}
		});

		// SSID取得
		Button buttGetSsid = findViewById(R.id.buttGetSsid);
		buttGetSsid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillWifiSsid();
			}
		});

		// OK
		Button buttOK = findViewById(R.id.buttOk);
		buttOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView textWiFiSSID = findViewById(R.id.textWiFiSSID);
				// Strips every double-quote character, so a reported "Home" is saved as Home.
				String ssid = textWiFiSSID.getText().toString().replace("\"", "");

				// DB登録
				CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
				if (db != null) {
					db.updateWifiSsid(ssid);
					db.close();

					// deviceName and passcode hold what was typed at the last Set press, not the
					// fields' current text.
					String message = "Name:" + deviceName
							+ "\nPasscode:" + passcode
							+ "\nSSID:" + ssid
							+ "\nを設定しました。";
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// DB削除
		Button buttDelDB = findViewById(R.id.buttDeleteDB);
		buttDelDB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
				if (db != null) {
					db.deleteAirInfo();
					db.close();
				}
			}
		});
	}

	private void connectSelectedDevice() {
		EditText editName = findViewById(R.id.editBleName);
		deviceName = editName.getText().toString();
		EditText editPass = findViewById(R.id.editBlePasscode);
		passcode = editPass.getText().toString();

		Spinner spinBleName = findViewById(R.id.spinBleName);
		String address = (String)spinBleName.getSelectedItem();
		// An empty spinner (no scan yet, or no devices found) returns null, and nothing is sent.
		if ( address != null && address.isEmpty() == false ) {
			showProgress("設定中...", true);

			CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
			if (db != null) {
				storedPasscode = db.getBlePasscode();
				String dev = db.getBleDeviceName();
				String wi  = db.getWifiSsid();
				db.close();
			}
			// If the database could not be opened or held nothing, storedPasscode falls back to the
			// typed passcode text.
			if (storedPasscode.isEmpty() == true) {
				storedPasscode = passcode;
			}

			// Selecting the address leads to onServicesDiscovered. That callback starts the
			// passcode sequence through scheduleConnect.
			bleManager.setDeviceName(address);
		}
	}

	private void disconnect() {
		// Hides any progress dialog first, so a failure in the middle of a sequence never leaves
		// the spinner showing.
		showProgress(null, false);

		if ( bleManager != null ) {
			// Disconnects before finalize, and then drops the reference so later delayed runnables
			// see null and do nothing.
			bleManager.disconnect();
			bleManager.finalize();
			bleManager = null;
		}
	}

	class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// 半角英数字とスペースのみを許可
			if (source.toString().matches("^[0-9 a-zA-Z]+$")) return source;
			return "";
		}
	}

	private InputFilter[] filters = {
		new AlphanumericFilter()
	};

	private void scheduleConnect() {
		// Waits 500 ms before the first command of the sequence. The controller is checked again
		// because it may have been released in the meantime.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (bleManager != null) {
					bleManager.confirmPasscode();
				}
			}
		}, 500);
	}

	private void initBleManager() {
		// Manager
		if (bleManager != null) {
			// Releases any previous controller so that two instances are never kept side by side.
			bleManager.finalize();
			bleManager = null;
		}
		bleManager = new CameraController(this);
		boolean supported = bleManager.probe();
		String message = supported ? "BLEをサポートしている": "BLEをサポートしていない";
		// Scan and Set stay disabled until the activity is recreated, because a later call never
		// enables them again.
		if ( supported == false ) {
			findViewById(R.id.buttBleScan).setEnabled(false);
			findViewById(R.id.buttBleSet).setEnabled(false);
		}
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

		// Initialize
		int result = bleManager.startSession(1);
		// A nonzero result returns before setListener, so the controller exists but reports
		// nothing. For 130, the user is asked to turn Bluetooth on, and cancelling that request
		// finishes the screen.
		if (result != 0) {
			if (129 == result) {
				Toast.makeText(getApplicationContext(), "端末がBLEに非対応", Toast.LENGTH_SHORT).show();
			} else if (130 == result) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				Toast.makeText(getApplicationContext(), "不明なエラー", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Listener
		bleManager.setListener(new CameraListener() {

			@Override
			public void onCameraListReceived(final ArrayList<CameraInfo> cameras, int callbackId) {
				// デバイス情報を受け取った
				if (cameras != null && !cameras.isEmpty()) {
					scanResults = cameras;

					List<String> data = new ArrayList<String>();
					// Null entries are skipped, so the spinner can hold fewer rows than
					// cameras.size().
					for (CameraInfo result: cameras) {
						if (result != null) {
							data.add(result.getAddress());
						}
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(BleWifiSettingActivity.this, android.R.layout.simple_spinner_item, data);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner spinBleName = findViewById(R.id.spinBleName);
					spinBleName.setAdapter(adapter);
				}
				// Runs even when the list is empty or null, so a search that finds nothing still
				// hides the dialog.
				showProgress(null, false);
			}

			@Override
			public void onServicesDiscovered(final String name, final String address,
					final ArrayList<String> uuids, int callbackId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// All three values must be present to continue; otherwise the connection
						// is treated as failed.
						if ( (name != null) && (address != null) && (uuids != null) ) {
							scheduleConnect();
						}
						else {
							Toast.makeText(getApplicationContext(), "接続失敗", Toast.LENGTH_SHORT).show();
							disconnect();
						}
					}
				});
			}

			@Override
			public void onConnectionChanged(final String name, int callbackId) {
				String log = TAG + ": MainActivity.onDisconnect name=" + name;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Any connection change is handled as a disconnection, which ends the
						// current sequence.
						Toast.makeText(getApplicationContext(), "切断されました : " + name, Toast.LENGTH_SHORT).show();
						disconnect();
					}
				});
			}

			@Override
			public void onPacketReceived(final String name, final int cmdId, final int type,
           final byte[] value, int callbackId) {
				String log = TAG + ": MainActivity.onReceiveData cmdId=" + cmdId + " type=" + type;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only type 1 frames are routed by command id. Type 255 only hides the
						// progress dialog, and any other type is ignored.
						switch (type) {
						case 1:
							try {
								if ((null != value) && (0x30 <= value[0]) && (0x39 >= value[0])) {
									String text = new String(value, "UTF-8");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							switch (cmdId) {
							case 3073: // ID_SET_PASSCODE
								handleSetPasscodeResponse(value);
								break;

							case 3074: // ID_AUTH_PASSCODE
								handleAuthResponse(value);
								break;

							case 3841: // ID_POEWR_ON
								handlePowerOnResponse(value);
								break;

							case 6913: // ID_CONFIRM_PASSCODE
								handleConfirmPasscodeResponse(value);
								break;

							case 4865: // ID_SET_LOCALNAME
								handleSetLocalNameResponse(value);
								break;

							default:
								break;
							}
							break;

						case 255: {
							// エラーを受信
							String errorLog = TAG + ": MainActivity.onReceiveData ERROR cmdId=" + cmdId;
							showProgress(null, false);
							break;
						}
						}
					}
				});
			}
		});
	}

	private void handleSetPasscodeResponse(byte[] value) {
		// Needing more than 8 bytes keeps the reads of index 3 and index 6 within bounds. A 9-byte
		// frame is the shortest one accepted.
		if ((value != null) && (8 < value.length) && (0x0c == value[3])) {
			// パスコード設定完了
			if (0 == value[6]) {
				Toast.makeText(getApplicationContext(), "ID_SET_PASSCODE : パスコード設定成功", Toast.LENGTH_SHORT).show();
				// The device now has the typed passcode. Authenticating with storedPasscode next,
				// with this flag false, makes a successful auth go on to setLocalName instead of
				// powerOn.
				passcodeAlreadySet = false;
				if ((deviceName != null) && (false == deviceName.isEmpty())) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bleManager != null) {
								bleManager.authPasscode(storedPasscode);
							}
						}
					}, 500);
				}
				else {
					disconnect();
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "ID_SET_PASSCODE : エラー", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "ID_SET_PASSCODE : エラー", Toast.LENGTH_SHORT).show();
		}
	}

	private void handlePowerOnResponse(byte[] value) {
		// A frame whose first byte is 0x06 is ignored without a toast or a disconnect, and the
		// sequence waits for the next frame.
		if ((value != null) && (8 < value.length) && (0x06 == value[0])) {
			return;
		}
		else if ((value != null) && (8 < value.length) && (0x0f == value[3])) {
			// 電源ON完了
			if (0 == value[6]) {
				Toast.makeText(getApplicationContext(), "ID_POEWR_ON : 電源ON成功", Toast.LENGTH_SHORT).show();
			}
			else if (1 == value[6]) {
				Toast.makeText(getApplicationContext(), "ID_POEWR_ON : 既に電源ONされている", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), "ID_POEWR_ON : エラー", Toast.LENGTH_SHORT).show();
				disconnect();
				return;
			}
			// The passcode is set before the name. If both fields are empty, the sequence ends
			// here.
			if ((passcode != null) && (false == passcode.isEmpty())) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bleManager != null) {
							bleManager.setPasscode(passcode);
						}
					}
				}, 500);
			}
			else if ((deviceName != null) && (false == deviceName.isEmpty())) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bleManager != null) {
							bleManager.setLocalName(deviceName);
						}
					}
				}, 500);
			}
			else {
				disconnect();
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "ID_POEWR_ON : エラー", Toast.LENGTH_SHORT).show();
			disconnect();
		}
	}

	private void handleAuthResponse(byte[] value) {
		// A matching frame with a nonzero byte 6 takes no action, leaving the connection as it is.
		if ((value != null) && (8 < value.length) && (0x0c == value[3])) {
			// パスコード認証結果
			if (0 == value[6]) {
				Toast.makeText(getApplicationContext(), "ID_AUTH_PASSCODE : 認証成功", Toast.LENGTH_SHORT).show();
				// On a device that already has a passcode, the order is confirm, auth, power on,
				// set passcode, auth again, and then set the name. After the second auth, this
				// flag is false because handleSetPasscodeResponse cleared it.
				if (true == passcodeAlreadySet) {
					// 初回設定済み
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bleManager != null) {
								bleManager.powerOn();
							}
						}
					}, 500);
				}
				else {
					// 初回設定未実施
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bleManager != null) {
								bleManager.setLocalName(deviceName);
							}
						}
					}, 500);
				}
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "ID_AUTH_PASSCODE : エラー", Toast.LENGTH_SHORT).show();
			disconnect();
		}
	}

	private void handleConfirmPasscodeResponse(byte[] value) {
		// パスコード初期設定確認結果
		if ((value != null) && (9 < value.length) && (0x1b == value[3])) {
			if (0 == value[7]) {
				Toast.makeText(getApplicationContext(), "ID_CONFIRM_PASSCODE : 初期設定されていない", Toast.LENGTH_SHORT).show();
				// Without an initial passcode, power on comes first with no auth step. From there,
				// handlePowerOnResponse decides between setting the passcode and setting the name.
				passcodeAlreadySet = false;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bleManager != null) {
							bleManager.powerOn();
						}
					}
				}, 500);
			}
			else {
				Toast.makeText(getApplicationContext(), "ID_CONFIRM_PASSCODE : 既に初期設定されている", Toast.LENGTH_SHORT).show();
				passcodeAlreadySet = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bleManager != null) {
							bleManager.authPasscode(storedPasscode);
						}
					}
				}, 500);
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "ID_CONFIRM_PASSCODE : エラー", Toast.LENGTH_SHORT).show();
			disconnect();
		}
	}

	private void fillWifiSsid() {
		WifiConnector wifiConnector = new WifiConnector(getApplicationContext());
		String ssid = wifiConnector.getConnectedSsid();

		TextView textWiFiSSID = findViewById(R.id.textWiFiSSID);
		textWiFiSSID.setText(ssid);
	}

	private void showProgress(String text, boolean flag) {
		// Showing while a dialog is already up is ignored, and hiding when none is shown does
		// nothing. For example, two true calls in a row produce one dialog, and one false call
		// closes it.
		if ( (progressDialog == null || progressDialog.isShowing() == false) && flag == true ) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(text);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The user can cancel the dialog, but the BLE operation keeps running.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		else if ( progressDialog != null && progressDialog.isShowing() == true && flag == false ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void handleSetLocalNameResponse(byte[] value) {
		if ((value != null) && (8 < value.length) && (0x13 == value[3])) {
			// 名前設定完了
			if (0 == value[6]) {
				Toast.makeText(getApplicationContext(), "ID_SET_LOCALNAME : 名前設定成功", Toast.LENGTH_SHORT).show();
				CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
				if (db != null) {
					db.close();
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "ID_SET_LOCALNAME : エラー", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "ID_SET_LOCALNAME : エラー", Toast.LENGTH_SHORT).show();
		}
		// Runs on every outcome, so setting the name is always the last step of a sequence.
		disconnect();
	}
}
