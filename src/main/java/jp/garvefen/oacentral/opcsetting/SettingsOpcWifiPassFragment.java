/*
 * Shows the camera's Wi-Fi password and lets the user ask the camera to change it. The password
 * shown is read in onCreate from the activity's DescriptorStore. onResume switches the camera to
 * standalone and then to maintenance mode, and only a 200 reply displays the password and wires
 * the change button. A click sends modifyPassword when Wi-Fi is connected; a reply carrying a
 * password between pwd tags is saved to the database before the activity powers off and shows it.
 * Both error dialogs share one isDialogShowing flag, so only one shows at a time, and closing
 * either re-enables the change button.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.util.Utilities;

/**
 * SettingsOpcWifiPassFragment is to display the password of Wifi.
 */
public class SettingsOpcWifiPassFragment extends Fragment {

	/**
	 * class name
	 */
	private static final String TAG = SettingsOpcWifiPassFragment.class.getSimpleName();

    /**
     * Wifi password
     */
	private String wifiPassword = "";

    /**
     * flag of dialog showing
     */
    private boolean isDialogShowing = false;

    /**
     * Show reset air error.
     */
    private void showResetAirError() {
        if(this.getView() == null) {
            return;
        }
        // The flag is shared with showConnectionError, so whichever error comes first is the only
        // one shown.
        if (this.isDialogShowing) {
            return;
        }
        this.isDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String strMsg = this.getResources().getString(R.string.IDS_OA_ERR_WIFI_PASS_CHANGE_RESET_AIR);
        builder.setPositiveButton(R.string.IDS_CLOSE, null);
        builder.setMessage(strMsg);
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	isDialogShowing = false;

            	// Re-enables the button that the click handler disabled before finding Wi-Fi down.
            	final View btn = SettingsOpcWifiPassFragment.this.getActivity().findViewById(R.id.btnChangeWifiPass);
				btn.setEnabled(true);
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
        Utilities.applyLargeText(dialog);
    }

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
            // Read once on creation; the password displayed later comes from here, not from the
            // database.
            DescriptorStore store = ((SettingsOpcActivity)getActivity()).getDescList();
            if (null != store) {
            	this.wifiPassword = store.getValue("WIFI_PSWD");
			}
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
    	return inflater.inflate(R.layout.fragment_opcsettings_wifipass, container, false);
    }

    /**
     * On pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared here in case a dialog was still marked open when the fragment was paused.
        this.isDialogShowing = false;

		Resources res = this.getResources();
		String title = res.getString(R.string.IDS_OA_WIFI_PASSWORD);
		this.getActivity().getActionBar().setTitle(title);

        final SettingsOpcActivity activity = (SettingsOpcActivity)this.getActivity();
        activity.switchToStandalone(new SettingsOpcActivity.SwitchListener() {
    		@Override
    		public void onSwitchResult(int result) {
    	        // Maintenance mode is requested whatever the standalone switch returned; only this
    	        // second status decides what the screen shows.
    	        activity.switchCamMode("maintenance", new SettingsOpcActivity.SwitchListener() {
    	    		@Override
    	    		public void onSwitchResult(int httpStatusCode) {
    	    			if (httpStatusCode == 200) {
    	    	    		showPassword();
    	    			} else {
    	    	    		showConnectionError();
    	    			}
    	    		}
    	    	});
    		}
    	});
    }

	/**
	 * Change password.
	 */
	private void changePassword() {
		final SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		// The reply body, not just its status, carries the new password.
		CameraApi api = new CameraApi(activity, "http://192.168.0.10", "OlympusCameraKit", 10000);
		api.setCallback(new HttpCallbacks.ResponseListener() {
	        @Override
	        public String onProgress(long bytes, long totalBytes) {
	            return null;
	        }

	        @Override
	        public void onSuccess(int statusCode, Map<String, String> headers, byte[] bodyBytes) {
	        	// Any 2xx status is accepted. The text between the tags is taken:
	        	// "<pwd>abc123</pwd>" gives "abc123". If a tag is missing, the connection error is
	        	// shown and its dismiss re-enables the button.
	        	if (200 <= statusCode && 300 > statusCode) {
		            String tag = TAG;

					String body = null;
					try {
						// Decoded as UTF-8; the encoding exception only falls back to an empty
						// body.
						body = new String(bodyBytes, "UTF-8");
						String startTag = "<pwd>";
						String endTag = "</pwd>";
						int startIndex = body.indexOf(startTag);
						int endIndex = body.indexOf(endTag);
						if (startIndex < 0 || endIndex < 0) {
							SettingsOpcWifiPassFragment.this.showConnectionError();
							return;
						}
						body = body.substring(startIndex + startTag.length(), endIndex);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						body = "";
					}
					// Only a non-empty extracted value is trimmed, saved to the database and
					// followed by powerOffAndShowPassword.
					if (body.isEmpty() == false) {
						String new_password = body.trim();

		        		final CysaRexDatabase airDatabase = new CysaRexDatabase(
		        				SettingsOpcWifiPassFragment.this.getActivity()).open();
		        	    if (airDatabase != null) {
		            		airDatabase.updateWifiPassword(new_password);
		        			airDatabase.close();
		        	    }
						activity.powerOffAndShowPassword();
					}
	        	} else {
		            String tag = TAG;
		            SettingsOpcWifiPassFragment.this.showConnectionError();
	        	}
	        }

	        @Override
	        public void onFailure(int statusCode, Throwable error, int venderCode) {
	            String tag = TAG;
	            String msg = "SettingsOpcNetWiFiPassFragment.changePassword error statusCode:"+statusCode + " venderCode:"+venderCode;
	            SettingsOpcWifiPassFragment.this.showConnectionError();
	        }
		});
		// The callback is set before modifyPassword starts the request.
		api.modifyPassword();
	}

    /**
     * Show password.
     */
	private void showPassword() {
        TextView txt = this.getActivity().findViewById(R.id.txtWiFiPassword);
		Resources res = this.getResources();
    	// The label string is joined directly to the password, with no separator added here.
    	String text = res.getString(R.string.IDS_PASSWORD)+this.wifiPassword;
    	txt.setText(text);

    	final View button = this.getActivity().findViewById(R.id.btnChangeWifiPass);
        // The listener is installed only after a 200 maintenance reply, so until then a click does
        // nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	button.setEnabled(false);
            	// Without Wi-Fi no request is sent; the reset error is shown instead, and
            	// dismissing it re-enables the button.
            	boolean isNetwork = ((CameraApplication)getActivity().getApplication()).getWifiConnector().isWifiConnected();
            	if(isNetwork) {
            		changePassword();
            	}
            	else {
            		showResetAirError();
            	}
            }
        });
	}

	/**
	 * Show connection error.
	 */
	private void showConnectionError() {
		if(this.getView() == null) {
        	return;
        }
        // Returns early while either error dialog is already open.
        if (this.isDialogShowing) {
        	return;
        }
        this.isDialogShowing = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    	String strMsg = this.getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
    	builder.setPositiveButton(R.string.IDS_CLOSE, null);
    	builder.setMessage(strMsg);
    	builder.setCancelable(true);
    	builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	isDialogShowing = false;

            	// Re-enabled on dismiss, because the click handler may have disabled the button
            	// before this error.
            	final View btn = SettingsOpcWifiPassFragment.this.getActivity().findViewById(R.id.btnChangeWifiPass);
            	btn.setEnabled(true);
            }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
		Utilities.applyLargeText(dialog);
	}
}
