/*
 * Lets the user change the camera's Bluetooth name and six-character passcode, then applies the
 * change through a chained BLE exchange. onResume fills the two fields from the database, and the
 * set button is enabled only for a valid, changed pair. A click first asks the camera over HTTP to
 * switch its communication path to BLE, and on a 200 reply connectToCamera opens a
 * CameraController session. Listener callbacks are posted to a Handler and drive a series of
 * response handlers; each success sends the next request 50 ms later, and the last one saves the
 * name and shows a power-off dialog. A bad reply, a lost connection or the 25-second timeout shows
 * an error and tears the session down through disconnect, which onPause also calls.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import app.cysarex.CameraInfo;
import app.cysarex.CameraController;
import app.cysarex.CameraListener;
import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

/**
 * SettingsOpcBluetoothFragment is to display the name/password of Bluetooth.
 */
public class SettingsOpcBluetoothFragment extends Fragment {

	/**
	 * class name
	 */
	private static final String TAG = SettingsOpcBluetoothFragment.class.getSimpleName();

    /**
     * inputFilters
     */
	private InputFilter[] inputFilters = {new AlphanumericFilter(), new InputFilter.LengthFilter(8)};

    /**
     * bleConnection
     */
	private CameraController bleConnection = null;

    /**
     * bleName
     */
	private String bleName = "";

    /**
     * blePassword
     */
	private String blePassword = "";

    /**
     * newName
     */
	private String newName = "";

    /**
     * newPassword
     */
	private String newPassword = "";

    /**
     * bleAddress
     */
	private String bleAddress = "";

    /**
     * needsPairing
     */
	private boolean needsPairing = false;

    /**
     * pendingRestart
     */
	private boolean pendingRestart = false;

    /**
     * timeoutHandler
     */
	private TimeoutHandler timeoutHandler = null;

    /**
     * On activity created.
     *
     * @param savedInstanceState savedInstanceState
     */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * On create.
     *
     * @param savedInstanceState savedInstanceState
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    /**
     * On create view.
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return View view
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_opcsettings_bluetooth, container, false);
	}

    /**
     * On pause.
     */
	@Override
	public void onPause() {
		// Stops the timeout and closes any open session first, so no delayed message or callback
		// acts on a paused fragment.
		disconnect();

		View view = this.getView();
		if (null != view) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// The turn-off dialog was requested but not answered; power the camera off anyway, but
		// without finishing the activity as the dialog's own handlers do.
		if (this.pendingRestart) {
			final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
			this.pendingRestart = false;
			activity.powerOffCamera(new  SettingsOpcActivity.PowerOffListener() {
	    		@Override
	    		public void onPowerOffResult(int result) {
	    			activity.clearSessionListener();
	    		}
			});
		}
		super.onPause();
	}

    /**
     * On resume.
     */
	@Override
	public void onResume() {
		super.onResume();

		Resources res = this.getResources();
		String title = res.getString(R.string.IDS_OA_BLUETOOTH);
		this.getActivity().getActionBar().setTitle(title);

		EditText edtName = this.getActivity().findViewById(R.id.edtBleName);
		// Filters the name field before setupViews places the stored name in it.
		edtName.setFilters(this.inputFilters);

		this.setupViews();
	}

    /**
     * Setup views.
     */
	private void setupViews() {

		// Loads the stored name, passcode and address; if open returns null, the previous values
		// (initially empty strings) stay in place.
		CysaRexDatabase airDatabase = new CysaRexDatabase(this.getActivity()).open();
		if (airDatabase != null) {
			this.bleName = airDatabase.getBleDeviceName();
			this.blePassword = airDatabase.getBlePasscode();
			this.bleAddress = airDatabase.getBleAddress();
			airDatabase.close();
		}

		// Only the first resume creates it; later resumes reuse the same handler.
		if (this.timeoutHandler == null) {
			this.timeoutHandler = new TimeoutHandler(this);
		}
		EditText txtBleName = this.getActivity().findViewById(R.id.edtBleName);
		txtBleName.setText(this.bleName);
		// The name watcher and the passcode watcher below apply the same rule from opposite sides,
		// because either field may be edited last.
		txtBleName.addTextChangedListener(new TextWatcher() {

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		int length = s.length();

        		final View btnSetBleNamePass = getActivity().findViewById(R.id.btnSetBleNamePass);
        		EditText edtBlePass = getActivity().findViewById(R.id.edtBlePass);
        		String currentPass = edtBlePass.getText().toString();

        		// False only when both fields still equal the stored values, so a change to either
        		// one can enable the button.
        		boolean bEnabled = s.toString().equals(bleName) && currentPass.equals(blePassword) ? false : true;

        		// Enabled when the name has 1 to 8 characters, the passcode exactly 6, and
        		// something changed; for example, with stored "ABC" and "123456", typing name
        		// "ABCD" with passcode "123456" enables it, while passcode "12345" disables it.
        		if (0 < length && 8 >= length && 6 == edtBlePass.length() && bEnabled) {
        			btnSetBleNamePass.setEnabled(true);
        		} else {
        			btnSetBleNamePass.setEnabled(false);
        		}
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        	@Override
        	public void afterTextChanged(Editable s) {}
		});

		EditText txtBlePass = this.getActivity().findViewById(R.id.edtBlePass);
		txtBlePass.setText(this.blePassword);
		txtBlePass.addTextChangedListener(new TextWatcher() {

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {

        		int length = s.length();

        		final View btnSetBleNamePass = getActivity().findViewById(R.id.btnSetBleNamePass);
        		EditText edtBleName = getActivity().findViewById(R.id.edtBleName);
        		String currentName = edtBleName.getText().toString();

        		boolean bEnabled = s.toString().equals(blePassword) && currentName.equals(bleName) ? false : true;

        		// Same rule with the roles swapped: this field is the passcode, which must be
        		// exactly 6 characters, and the other field is the name.
        		if (6 == length && 0 < edtBleName.length() && 8 >= edtBleName.length() && bEnabled) {
        			btnSetBleNamePass.setEnabled(true);
        		} else {
        			btnSetBleNamePass.setEnabled(false);
        		}
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        	@Override
        	public void afterTextChanged(Editable s) {}
		});
		final View button = this.getActivity().findViewById(R.id.btnSetBleNamePass);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// Disabled at once so a second tap cannot start a second exchange; showErrorDialog
        		// turns it back on.
        		button.setEnabled(false);

        		EditText edtName = getActivity().findViewById(R.id.edtBleName);
        		newName = edtName.getText().toString();

        		EditText txtPass = getActivity().findViewById(R.id.edtBlePass);
        		newPassword = txtPass.getText().toString();

        		// Rechecks the change against the stored values; with no difference nothing is
        		// sent and the button stays disabled.
        		if (0 != bleName.compareTo(newName) || 0 != blePassword.compareTo(newPassword)) {
        			switchCommPath();
        		}
			}
		});
    	// Starts disabled because both fields hold the stored values until the user edits one.
    	button.setEnabled(false);
	}

    /**
     * Show error dialog.
     */
	private void showErrorDialog() {
		// Does nothing once the view is gone, which also leaves the button as it is.
		if(this.getView() == null) {
        	return;
        }
		Resources res = this.getResources();
		String msg = res.getString(R.string.IDS_OA_MSG_ERR_SETTINGS);
		String strBtnClose = res.getString(R.string.IDS_CLOSE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(msg);
		builder.setPositiveButton(strBtnClose, null);
    	AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);

    	// Re-enables the set button so the user can retry after a failure anywhere in the
    	// exchange.
    	final View btnSetBleNamePass = this.getActivity().findViewById(R.id.btnSetBleNamePass);
    	btnSetBleNamePass.setEnabled(true);
	}

    /**
     * Show turn off dialog.
     */
	private void showTurnOffDialog() {
		// Set before the view check so that even when no dialog can be shown, the camera is
		// powered off on the next onPause.
		this.pendingRestart = true;
		if(this.getView() == null) {
        	return;
        }
		Resources res = this.getResources();
		String msg = res.getString(R.string.IDS_OA_MSG_OPC_OFF_TO_SET);
		String strBtnClose = res.getString(R.string.IDS_TURN_OFF);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(msg);
		// Confirming clears the pending flag, powers the camera off, clears the session listener
		// and finishes the activity with a true result.
		builder.setPositiveButton(strBtnClose, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
	     		pendingRestart = false;
	     		activity.powerOffCamera(new  SettingsOpcActivity.PowerOffListener() {
	         		@Override
	         		public void onPowerOffResult(int result) {
	         			activity.clearSessionListener();
	         			activity.finishWithResult(true);
	         		}
	     		});
		      }
		});
		// Cancelling takes exactly the same path as the button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
	        	 final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
	     		pendingRestart = false;
	     		activity.powerOffCamera(new  SettingsOpcActivity.PowerOffListener() {
	         		@Override
	         		public void onPowerOffResult(int result) {
	         			activity.clearSessionListener();
	         			activity.finishWithResult(true);
	         		}
	     		});
			}
		});
    	AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);
	}

    /**
     * Switch comm path.
     */
	private void switchCommPath() {
		final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		// The BLE steps start only after the camera answers this HTTP request.
		CameraApi api = new CameraApi(activity, "http://192.168.0.10", "OlympusCameraKit", 5000);
		api.setCallback(new HttpCallbacks.ResponseListener() {
	        @Override
	        public String onProgress(long bytes, long totalBytes) {
	            return null;
	        }

	        @Override
	        public void onSuccess(int statusCode, Map<String, String> headers, byte[] bodyBytes) {
	        	// Only status 200 continues to the BLE connection; any other success status does
	        	// nothing further.
	        	if (200 == statusCode) {
		            String tag = TAG;
		            SettingsOpcBluetoothFragment.this.connectToCamera();
	        	} else {
		            String tag = TAG;
	        	}
	        }

	        @Override
	        public void onFailure(int statusCode, Throwable error, int venderCode) {
	            String tag = TAG;
	            String msg = "SettingsOpcNetBluetoothFragment.switchCommPath error statusCode:"+statusCode + " venderCode:"+venderCode;
	            // A failed request shows the error dialog, which also re-enables the set button.
	            SettingsOpcBluetoothFragment.this.showErrorDialog();
	        }
		});
		api.switchCommPath("ble");
	}

    /**
     * On timeout.
     */
	private void onTimeout() {
		// Reached from TimeoutHandler when the exchange has not been disconnected within 25 000 ms
		// of connectWithAuth.
		this.showErrorDialog();
		this.disconnect();
	}

    /**
     * Connect to camera.
     */
	private void connectToCamera() {
		// The spinner stays up until disconnect hides it.
		this.showSpinner(this.getResources().getString(R.string.ID_PROCESSING));

		this.connectBle();
		// connectBle has already shown the error and cleared the field when startSession fails.
		if (null == this.bleConnection) {
			return;
		}
		// Connects with the stored name and address, not the newly typed ones; the new values are
		// sent only in later steps.
		this.bleConnection.connectWithAuth(this.bleName, this.bleAddress, 10000);
		if (null != this.timeoutHandler) {
			// Arms the overall 25 000 ms timeout; disconnect removes it.
			this.timeoutHandler.sendEmptyMessageDelayed(1, 25000);
		}
	}

    /**
     * Disconnect.
     */
	private void disconnect() {
		if (null != this.timeoutHandler) {
    		// Removing message 1 keeps onTimeout from firing after the exchange has ended.
    		if (this.timeoutHandler.hasMessages(1)) {
    			this.timeoutHandler.removeMessages(1);
    		}
		}

    	if (null != this.bleConnection) {
    		this.bleConnection.disconnect();
			// The controller is finalized and dropped after disconnecting, so a later connectBle
			// always builds a new one.
			this.bleConnection.finalize();
			this.bleConnection = null;
    	}
		// hideSpinner also clears the activity's result listener.
		this.hideSpinner();
	}

    /**
     * Start pairing.
     */
	private void startPairing() {
		// Sends confirmPasscode 50 ms later; the null check covers a disconnect in between.
		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending reset.
			public void run() {
				if (bleConnection != null) {
					bleConnection.confirmPasscode();
				}
			}
		}, 50);
	}

    /**
     * Connect ble.
     */
	private void connectBle() {
        // Any leftover controller is finalized before a new one replaces it.
        if (null != this.bleConnection) {
        	this.bleConnection.finalize();
            this.bleConnection = null;
        }
        this.bleConnection = new CameraController(this.getActivity());
		// A nonzero result from startSession counts as failure, and the listener is then never
		// set.
		int result = this.bleConnection.startSession(1);
		if (0 != result) {
			this.showErrorDialog();
			this.disconnect();
			return;
		}
  		// Callbacks that touch views post their work through a Handler instead of running it
  		// inline.
  		this.bleConnection.setListener(new CameraListener() {
	        @Override
	        public void onConnectionChanged(final String deviceName, final int callbackId) {
	            String tag = TAG;
	            String msg = "SettingsOpcNetBluetoothFragment.onDisconnect name="+deviceName;
	            Handler handler = new Handler();
	            handler.post(new Runnable() {
	                  public void run() {

	                	  SettingsOpcBluetoothFragment.this.showErrorDialog();
	                	  SettingsOpcBluetoothFragment.this.disconnect();
	                  }
	           });
	        }

	        @Override
	        public void onPacketReceived(final String deviceName, final int cmdId, final int type,
                 final byte[] data, int callbackId) {
	            String tag = TAG;
	            String msg = "SettingsOpcNetBluetoothFragment.onReceiveData cmdId="+cmdId+" type="+type;
	            Handler handler = new Handler();
	            handler.post(new Runnable() {
	                  public void run() {
	                      // Only type 0x01 replies are acted on: cmdId 3074, 6913, 3841, 3073 and
	                      // 4865 go to their handlers, 3585 and 4866 are ignored, and type 0xFF or
	                      // any other type does nothing.
	                      switch (type) {
	                      case 0x01:
	                    	  switch (cmdId) {
							case 3074: {
				                String tag = TAG;
								SettingsOpcBluetoothFragment.this.handlePairingResponse(data);
							}
							break;

							case 3585: {
				                String tag = TAG;
							}
							break;

							case 6913: {
				                String tag = TAG;
								SettingsOpcBluetoothFragment.this.handleStatusResponse(data);
							}
							break;

							case 3841: {
				                String tag = TAG;
								SettingsOpcBluetoothFragment.this.handlePowerOnResponse(data);
							}
							break;

							case 3073: {
				                String tag = TAG;
								SettingsOpcBluetoothFragment.this.handlePasswordChangeResponse(data);
							}
							break;

							case 4865: {
				                String tag = TAG;
								SettingsOpcBluetoothFragment.this.handleNameChangeResponse(data);
							}
							break;

							case 4866: {
				                String tag = TAG;
							}
							break;

	    					default:
	    						break;
	    					}
	                          break;
	                        case		0xFF: {
	                            String tag = TAG;
	                            String msg = "SettingsOpcNetBluetoothFragment.onReceiveData ERROR cmdId="+cmdId;
	                        }
	                             	break;
	                    default:
	                            break;
	                     }
	                  }

	           });
	        }

			@Override
			public void onCameraListReceived(final ArrayList<CameraInfo> cameraList, final int callbackId) {
			    // When the camera list arrives non-empty, the controller is given the stored
			    // device name.
			    if (cameraList != null && !cameraList.isEmpty() && bleConnection != null) {
					bleConnection.setDeviceName(bleName);
				}
			}

			@Override
			public void onServicesDiscovered(final String deviceName, final String deviceAddress,
           final ArrayList<String> uuids, final int callbackId) {
			    new Handler().post(new Runnable() {
			    	public void run() {
			            // A null name, address or UUID list from discovery ends with an error;
			            // otherwise pairing begins.
			            if (deviceName == null || deviceAddress == null || uuids == null) {
			            	showErrorDialog();
			            	disconnect();
	                    } else {
	                        startPairing();
	                    }
			    	}
			    });
			}
         });
	}

    /**
     * Handle status response.
     *
     * @param data data
     */
	private void handleStatusResponse(byte[] data) {
        // Needs at least 10 bytes with byte 3 equal to 27; byte 7 then picks the path: 0 clears
        // needsPairing and sends powerOn, while any other value sets it and authenticates with the
        // stored passcode first.
        if (null == data || 9 >= data.length || 27 != data[3]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else if (0 == data[7]) {
        	this.needsPairing = false;
    		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
    			public void run() {
    				if (bleConnection != null) {
    					bleConnection.powerOn(15000);
    				}
    			}
    		}, 50);
        } else {
        	this.needsPairing = true;
    		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
    			public void run() {
    				if (bleConnection != null) {
                    	bleConnection.authPasscode(blePassword);
    				}
    			}
    		}, 50);
        }
	}

    /**
     * Handle name change response.
     *
     * @param data data
     */
	private void handleNameChangeResponse(byte[] data) {
		// Needs at least 9 bytes, byte 3 equal to 19 and byte 6 equal to 0; only then is the new
		// name saved.
		if (null == data || 8 >= data.length || 19 != data[3]) {
        	this.showErrorDialog();
        } else if (0 != data[6]) {
        	this.showErrorDialog();
        } else {
        	final CysaRexDatabase airDatabase = new CysaRexDatabase(this.getActivity()).open();
        	if (airDatabase != null) {
				airDatabase.updateBleDeviceName(this.newName);
    			airDatabase.close();
        	}
    		// Posted 50 ms later, so the dialog appears after the disconnect below has hidden the
    		// spinner.
    		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
    			public void run() {
    				SettingsOpcBluetoothFragment.this.showTurnOffDialog();
    			}
    		}, 50);
		}
        // Runs on success as well, because the name change is the last BLE step.
        this.disconnect();
	}

    /**
     * Handle pairing response.
     *
     * @param data data
     */
	private void handlePairingResponse(byte[] data) {
        // At least 9 bytes, byte 3 equal to 12 and byte 6 equal to 0 mean success; needsPairing
        // then chooses between powerOn and going straight to the name.
        if (null == data || 8 >= data.length || 12 != data[3]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else if (0 != data[6]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else {
        	if (this.needsPairing) {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
	                    if (null != bleConnection) {
	                        bleConnection.powerOn(15000);
	                    }
        			}
        		}, 50);
        	} else {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
		                if (null != bleConnection) {
		                    bleConnection.setLocalName(newName);
		                }
        			}
        		}, 50);
        	}
        }
	}

    /**
     * Handle password response.
     *
     * @param data data
     */
	private void handlePowerOnResponse(byte[] data) {
		// Byte 0 equal to 6 in a reply longer than 8 bytes is an error even when the later checks
		// would pass, so it is tested first.
		if (null != data && 8 < data.length && 6 == data[0]) {
        	this.showErrorDialog();
        	this.disconnect();
		}  else if (null == data || 8 >= data.length || 15 != data[3]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else if (0 == data[6]) {
			if (null != this.newPassword && !this.newPassword.isEmpty()) {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
		                if (null != bleConnection) {
		                    bleConnection.setPasscode(newPassword);
		                }
        			}
        		}, 50);
			} else if (null != this.newName && !this.newName.isEmpty()) {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
		                if (null != bleConnection) {
		                    bleConnection.setLocalName(newName);
		                }
        			}
        		}, 50);
        	} else {
	        	this.showErrorDialog();
	        	this.disconnect();
        	}
        } else if (1 == data[6]) {
			if (null != this.newPassword && !this.newPassword.isEmpty()) {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
		                if (null != bleConnection) {
		                    bleConnection.setPasscode(newPassword);
		                }
        			}
        		}, 50);
			} else if (null != this.newName && !this.newName.isEmpty()) {
        		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
        			public void run() {
		                if (null != bleConnection) {
		                    bleConnection.setLocalName(newName);
		                }
        			}
        		}, 50);
        	} else {
	        	this.showErrorDialog();
	        	this.disconnect();
        	}
        } else {
        	this.showErrorDialog();
        	this.disconnect();
        }
	}

    /**
     * Handle password change response.
     *
     * @param data data
     */
	private void handlePasswordChangeResponse(byte[] data) {
        // Accepts the same shape as the pairing reply: at least 9 bytes, byte 3 equal to 12 and
        // byte 6 equal to 0.
        if (null == data || 8 >= data.length || 12 != data[3]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else if (0 != data[6]) {
        	this.showErrorDialog();
        	this.disconnect();
        } else {
        	final CysaRexDatabase airDatabase = new CysaRexDatabase(this.getActivity()).open();
        	if (airDatabase != null) {
        		airDatabase.updateBlePasscode(this.newPassword);
    			airDatabase.close();
        	}
			// The new passcode becomes the stored one, so the authPasscode below sends it;
			// clearing needsPairing makes any later successful pairing reply go to setLocalName
			// instead of powerOn.
			this.blePassword = this.newPassword;
        	this.needsPairing = false;
        	// The name step follows only when a name was captured; otherwise the exchange ends
        	// with the error dialog.
        	if (null != this.newName && !this.newName.isEmpty()) {
	    		new Handler().postDelayed(new Runnable() { // Wait 50ms before sending request.
	    			public void run() {
	                   	if (null != bleConnection) {
		                    bleConnection.authPasscode(blePassword);
	                   	}
	    			}
	    		}, 50);
        	} else {
        		this.showErrorDialog();
            	this.disconnect();
        	}
		}
	}

    /**
     * Hide spinner.
     */
	private void hideSpinner() {
        if(this.getView() == null) {
        	return;
        }
        ((SettingsOpcActivity) this.getActivity()).setResultListener(null);
        FragmentManager fm = this.getFragmentManager();
        // Looks up the spinner by the same tag that showSpinner uses.
        Fragment fr = fm.findFragmentByTag("BLE_Fragment:SPINER");
        if(fr != null && fr instanceof CustomDialogFragment) {
        	((CustomDialogFragment) fr).dismiss();
        }
    }

    /**
     * Show spinner.
     *
     * @param message message
     */
	private void showSpinner(String message) {
        if(this.getView() == null) {
        	return;
        }

        String type = null;
        boolean isQuit = false;
        FragmentManager fm = this.getFragmentManager();
        Fragment fr = fm.findFragmentByTag("BLE_Fragment:SPINER");
        // Checking for an existing spinner by tag keeps repeated calls from stacking dialogs.
        if(fr != null && fr instanceof CustomDialogFragment) {
        	// already displayed
        } else {
        	CustomDialogFragment dlg = CustomDialogFragment.newInstance(16, message, type, null, isQuit);
        	dlg.setTag(0);
        	dlg.show(this.getFragmentManager(), "BLE_Fragment:SPINER");
        }
	}

	/**
	 *  Input filter.
	 */
    class AlphanumericFilter implements InputFilter {
        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
        	// The whole inserted text must be digits, spaces or ASCII letters, or all of it is
        	// dropped; for example, pasting "ab-c" inserts nothing. A deletion passes an empty
        	// source, which fails the pattern and returns the same empty replacement, so deletions
        	// still work.
        	String s = source.toString();
        	if(s.matches( "^[0-9 a-zA-Z]+$" ) ) {
        		return source;
        	}
            return "";
        }
    }

    /**
     *  Timeout handler.
     */
	static class TimeoutHandler extends Handler {

		/** weak reference */
		WeakReference<SettingsOpcBluetoothFragment> fragmentRef;

        /**
         * Instantiates a new Timeout handler.
         *
         * @param fragment fragment
         */
		TimeoutHandler(SettingsOpcBluetoothFragment fragment) {
			// A weak reference lets the fragment be collected while a delayed timeout message is
			// still queued.
			this.fragmentRef = new WeakReference<SettingsOpcBluetoothFragment>(fragment);
		}

        /**
         * Handle message.
         *
         * @param msg msg to handle
         */
		@Override
		public void handleMessage(Message msg) {
			SettingsOpcBluetoothFragment fragment = this.fragmentRef.get();
			if (null == fragment) {
				return;
			}

			// Only what 1 is handled; it is the message that connectToCamera sends.
			switch (msg.what) {
			case 1:
				fragment.onTimeout();
				break;
			}
		}
	}
}
