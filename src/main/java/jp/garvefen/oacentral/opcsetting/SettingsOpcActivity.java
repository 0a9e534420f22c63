/*
 * Hosts the camera settings screens: it swaps preference fragments into the content area, holds
 * the camera session, mode and settings state that those fragments read, and runs the HTTP
 * requests and push-event handling behind them. On resume it attaches the remote-control channel
 * and starts push events. It then switches the camera to standalone and loads setting descriptors,
 * device status and camera state, and after that requests maintenance mode. Alongside this chain
 * it polls the application's recorded mode until it reads maintenance. Mode switches finish
 * through a shared switchListener, which is answered by push event 0xc9, by an HTTP failure or by
 * a 10-second timeout message. Property writes set the static propertyBusy flag and show a
 * progress dialog that is polled every 500 ms until the response chain clears the flag.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.CameraStatus;
import jp.garvefen.oacentral.remocon.DescriptorStore;
import jp.garvefen.oacentral.remocon.RemoteConnection;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

import org.apache.http.entity.StringEntity;

public class SettingsOpcActivity extends Activity {

    static final String TAG = SettingsOpcActivity.class.getSimpleName();

	/**
	 * Created in onResume on the main thread; it carries the HANDLE_TIMEOUT message for pending
	 * mode switches and runs the 0xc9 success callback, so both reach switchListener on that
	 * thread.
	 */
	private TimeoutHandler timeoutHandler = null;
	/**
	 * Remote-control client taken from the application in connectThenRun; this screen's push
	 * events arrive through cameraEventListener.
	 */
	private RemoteConnection cameraConnection = null;
	/**
	 * Filled by fetchDeviceStatus, fetchCameraState and loadDescList, and handed to fragments
	 * through getCameraState.
	 */
	private CameraStatus cameraState = new CameraStatus();
	private WifiConnector cameraSession = null;
	/**
	 * Setting descriptors that loadDescList loads in bulk and setPropertyParam updates one value
	 * at a time; created once in onCreate with the application context.
	 */
	private DescriptorStore descList = null;
	private FirmwareChecker firmwareChecker = null;

	/**
	 * Receives the outcome of the latest choice dialog or setPropertyParam call; each response
	 * path calls it at most once and then clears it, and a new request replaces any listener still
	 * waiting.
	 */
	private ErrorListener errorListener = null;
	/**
	 * resultListener gets results from events 0xca and 0xcb, progressListener from event 0xcc, and
	 * both get percentages from event 0xc6f's progress payload as parsed in handleCameraEvent.
	 */
	private ResultListener resultListener = null;
	private ProcessListener progressListener = null;
	/**
	 * The pending mode-switch caller, shared by every switch method: each call replaces it, so a
	 * call with null drops whatever listener was still waiting.
	 */
	SwitchListener switchListener = null;
	/**
	 * Set by fetchCameraState and called once, only when the state request returns 200.
	 */
	private StateListener stateListener = null;
	private PowerOffListener powerOffListener = null;
	private CamModeListener camModeListener = null;
	/**
	 * Mode that checkCameraMode waits for; set by refreshCamMode.
	 */
	private String expectedMode = null;
	private PropertyDoneListener propertyListener = null;
	private ConnectListener connectListener = null;

	/**
	 * Transition step and progress are only stored here for fragments to read and write.
	 */
	private int transitionStep = 0;
	private int transitionProgress = 0;
	private boolean firstFocusPending = true;
	/**
	 * When true, leaving the screen or turning the screen off does not abort requests or finish
	 * the activity.
	 */
	private boolean keepCameraConnected = false;
	/**
	 * Whether leaving the screen sends the camera to standalone mode; setSessionListener and
	 * clearSessionListener turn it off.
	 */
	private boolean standaloneOnLeave = true;
	/**
	 * Cleared after descriptors load successfully; fragments set and read it otherwise.
	 */
	private boolean cameraLocked = false;
	/**
	 * Set in onResume once the first standalone switch reports any status, just before maintenance
	 * is requested.
	 */
	private boolean standaloneReady = false;

	/**
	 * Static so mode callbacks and checkCameraMode can reach the application; assigned in
	 * onCreate.
	 */
	private static CameraApplication app = null;
	/**
	 * Static flag for an outstanding property write; checkPropertyFinish polls it, and the
	 * response paths of the write chain clear it.
	 */
	private static boolean propertyBusy = false;
	/**
	 * Static and reset to false in each onCreate; when true, onResume skips the connect sequence
	 * and onPause keeps the session instead of releasing it.
	 */
	private static boolean keepActivityOpen = false;

	private Fragment currentFragment = null;

	// カメラ側からのイベントリスナー
	RemoteConnection.ConnectionListener cameraEventListener = new RemoteConnection.ConnectionListener() {
		// Connection errors from the remote-control client are only logged here.
		@Override
		public void onError(Exception e) {
			Log.d(TAG, "SettingsOpcActivity.onError");
		}

		// Only type 2 messages are treated as camera events; all other types are logged and
		// dropped.
		@Override
		public void onData(int type, int eventId, byte[] data) {
			Log.d(TAG, "SettingsOpcActivity.onData");
			if (2 == type) {
				handleCameraEvent(eventId, data);
			}
		}
	};

	private CameraApplication getCameraApp(){
		return (CameraApplication) getApplication();
	}

	/**
	 * Retry counters for the three polling loops: mode checks and property checks allow 40 retries
	 * at 500 ms, and connection checks allow three attempts at 3 s.
	 */
	private int modeRetryCount = 0;
	private int propertyRetryCount = 0;
	private int connectRetryCount = 0;

	/**
	 * Implemented by fragments that run a long camera command; both methods are driven by push
	 * events in handleCameraEvent.
	 */
	public static interface ResultListener extends EventListener {
		void onCommandResult(boolean success);
		void onCommandProgress(int progress);
	}

	/**
	 * Same shape as ResultListener, but its result comes from event 0xcc, which also counts a
	 * reply without result tags as a failure.
	 */
	public static interface ProcessListener extends EventListener {
		void onProcessResult(boolean success);
		void onProcessProgress(int progress);
	}

	public static interface StateListener extends EventListener {
		void onStateReady();
	}

	public static interface PowerOffListener extends EventListener {
		void onPowerOffResult(int status);
	}

	public static interface CamModeListener extends EventListener {
		void onModeFailed();
	}

	public static interface PropertyDoneListener extends EventListener {
		void onPropertyDone();
	}

	public static interface ConnectListener extends EventListener {
		void onConnected();
		void onConnectFailed();
	}

	/**
	 * Receives the raw status from checkInternetAccess whether the request succeeded or failed.
	 */
	public static interface ConnectionCheckListener extends EventListener {
		void onConnectionChecked(int status);
	}

	/**
	 * Gets -1 for a missing table, the HTTP status of a failed step, or the final status from
	 * registerMyset, which is 200 when the whole write chain succeeded.
	 */
	public static interface ErrorListener extends EventListener {
		void onErrorCode(int status);
	}

	/**
	 * Gets 200 when event 0xc9 confirms a switch, the HTTP status when the request fails, or 408
	 * when the 10-second timeout fires first.
	 */
	public static interface SwitchListener extends EventListener {
        void onSwitchResult(int status);
    }

	// callback that remembers the requested camera mode
	public abstract class CamModeCallback implements HttpCallbacks.ResponseListener {
		/**
		 * An inner class, so its subclasses can reach activity fields; the stored mode lets
		 * onSuccess record which mode the request asked for.
		 */
		public String mode;

		CamModeCallback(String mode) {
			this.mode = mode;
		}

		public String getMode() {
			return mode;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// The top fragment is only added on a fresh start; after recreation the fragment manager
		// restores the existing fragments itself.
		super.onCreate(bundle);
		setContentView(R.layout.activity_opc_setting);
		if (bundle == null) {
			showSettingFragment(getResources().getString(R.string.opc_setting_key_top));
		}

		app = getCameraApp();
		if(descList == null){
			descList = new DescriptorStore(getApplicationContext());
		}
		if(firmwareChecker == null){
			firmwareChecker = new FirmwareChecker(getApplicationContext());
		}

		// The static flag outlives activity instances, so each new instance starts with it
		// cleared.
		keepActivityOpen = false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back on the firmware-finish screen leaves the activity with success instead of popping
		// the back stack; returning false without calling super skips the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager manager = getFragmentManager();
			int count = manager.getBackStackEntryCount();
			if (count > 0) {
				FragmentManager.BackStackEntry bse = manager.getBackStackEntryAt(count - 1);
				// Every pushed entry is named with its fragment key by showSettingFragment, so the
				// top entry's name tells which screen is showing.
				if (bse.getName().equals(getResources().getString(R.string.opc_setting_key_firm_finish))) {
					clearSessionListener();
					finishWithResult(true);
					return false;
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        // Up acts like back: it pops a pushed settings screen, or finishes when only the top
        // screen remains.
        if (id == android.R.id.home) {
			FragmentManager manager = getFragmentManager();
			int count = manager.getBackStackEntryCount();
			if (count > 0) {
				manager.popBackStack();
			} else {
				finish();
			}
		}

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();

		modeRetryCount = 5;
		// The progress dialog and any pending switch timeout are dropped so that neither acts on a
		// paused screen.
		dismissProgressDialog();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (timeoutHandler != null && timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
			timeoutHandler.removeMessages(HANDLE_TIMEOUT);
		}

		// Wi-Fi disconnects are no longer reported once the receiver is unregistered;
		// powerOffAndShowPassword also unregisters it before powering off.
		if (cameraSession != null) {
			cameraSession.unregisterDisconnectReceiver();
		}

		// Normally the camera is released. When keepActivityOpen is set, the session is kept, and
		// only a screen turned off without keepCameraConnected aborts the camera API.
		if(!keepActivityOpen){
			releaseCamera();
		}else{
			if(!keepCameraConnected)
			{
				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				final boolean isScreenOn = pm.isScreenOn();
				Log.d(TAG,"SettingsOpcActivity.onPause isScreenOn=" + isScreenOn);
				if(!isScreenOn)
				{
					if(!keepCameraConnected)
					{
						CameraApi camApi = new CameraApi(this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
						camApi.abort();
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		//ユーザ操作でバックアプリになった場合
		if(!keepCameraConnected)
		{
			CameraApi camApi = new CameraApi(this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
			camApi.abort();
			disconnectCamera();
			if (standaloneOnLeave){
	        	switchCamMode("standalone",null);			}
			if(!keepActivityOpen){
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The handler is created on the main thread here, so timeout messages and posted switch
		// results run there.
		if (timeoutHandler == null) {
			timeoutHandler = new TimeoutHandler(this);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// title
        Resources r = getResources();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(r.getString(R.string.IDS_OA_OPC_SETTINGS));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.show();

        if (cameraSession == null) {
        	cameraSession = ((CameraApplication)getApplication()).getWifiConnector();
        }

        // From here on, a Wi-Fi disconnect shows the not-found dialog, which finishes the activity
        // when it is closed.
        bindSessionListener();

        // Connects and loads state, then switches to standalone. Only after that switch reports,
        // with any status, is maintenance requested without a listener, which also clears
        // switchListener.
        if (!keepActivityOpen) {
        	maintainAfterConnect(new StateListener() {
        		@Override
        		public void onStateReady() {
                	switchCamMode("standalone", new SwitchListener() {
                        @Override
                        public void onSwitchResult(int status) {
                        	standaloneReady = true;
						switchCamMode("maintenance", null);
                        }
                    });
               	}
           	});
		}
	}

	/**
	 * @brief ウィンドウのフォーカスに応じて呼び出される
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(firstFocusPending){
			firstFocusPending = false;
		}
	}

	//camera からのイベントリスナーを分離
	private void handleCameraEvent(final int eventId, final byte[] data) {
		// Only the low byte of the event id selects the case. The payload is decoded as UTF-8 text
		// and stays empty when no data came.
		String xml = "";
		int event = eventId & 0xff;

		try {
			if (data != null && data.length != 0) {
				xml = new String(data, "UTF-8");
			}

			Log.d(TAG, "SettingsOpcActivity.recvCamEvent xml=" + xml);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		boolean success = true;
		switch (event) {
		// Progress: the text between the processing tags is now/max, scaled to a percentage; for
		// example, 3/12 gives 3 * 100 / 12 = 25. Missing tags end the handling, and an empty
		// payload reports nothing because progress stays -1.
		case 0x6f:
			if (progressListener != null || resultListener != null) {
				int progress = -1;
				if (!xml.isEmpty()) {
					int start = xml.indexOf("<processing>");
					int end = xml.indexOf("</processing>");
					if (start < 0 || end < 0) {
						return;
					}
					// 12 is the length of the opening processing tag, so the substring starts
					// right after it.
					String coordinate = xml.substring(start + 12, end).trim();
					if (!coordinate.isEmpty()) {
						String[] dimension = coordinate.split("/");
						if (2 == dimension.length) {
							int now = Integer.valueOf(dimension[0]).intValue();
							int max = Integer.valueOf(dimension[1]).intValue();
							progress = now * 100 / max;
						}
					}
				}
				if (progress >= 0) {
					if (resultListener != null) {
						resultListener.onCommandProgress(progress);
					}
					if (progressListener != null) {
						progressListener.onProcessProgress(progress);
					}
				}
			}
			break;
		// Switch completed: cancel the 10-second timeout and answer the pending switch listener
		// with 200 on the handler's thread. The field is cleared before the call so that the
		// listener may start another switch. With no handler, nothing is answered.
		case 0xc9:
			if (timeoutHandler != null && timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
				timeoutHandler.removeMessages(HANDLE_TIMEOUT);
			}
			if (timeoutHandler != null) {
				timeoutHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "SettingsOpcActivity.onSuccess");
						if (switchListener != null) {
							SwitchListener l = switchListener;
							switchListener = null;
							l.onSwitchResult(200);
						}
					}
				});
			}
			break;
		// Command result: success only when the result tag holds exactly ok. An empty payload
		// counts as a failure, but a payload without result tags is dropped with no callback.
		case 0xca:
		case 0xcb:
			if(resultListener != null) {
				if (!xml.isEmpty()) {
					int start = xml.indexOf("<result>");
					int end = xml.indexOf("</result>");
					if (start < 0 || end < 0) {
						return;
					}
					// 8 is the length of the opening result tag.
					String result = xml.substring(start + 8, end).trim();
					if (result.isEmpty() || !result.equals("ok")) {
						success = false;
					}
				} else {
					success = false;
				}
				resultListener.onCommandResult(success);
			}
			break;
		// Process result: like 0xca and 0xcb, except that a payload without result tags is
		// reported as a failure instead of being dropped.
		case 0xcc:
			if(progressListener != null) {
				if (!xml.isEmpty()) {
					int start = xml.indexOf("<result>");
					int end = xml.indexOf("</result>");
					if (start >= 0 && end >= 0) {
						String result = xml.substring(start + 8, end).trim();
						if (result.isEmpty() || !result.equals("ok")) {
							success = false;
						}
					} else {
						success = false;
					}
				} else {
					success = false;
				}
				progressListener.onProcessResult(success);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a preference key to its fragment. The top screen is not put on the back stack, so an
	 * empty back stack means the top screen is showing. Every other screen is pushed under its
	 * key, which onKeyUp and onOptionsItemSelected rely on.
	 */
	public void showSettingFragment(String target){
		Resources r = getResources();
		String opc_setting_key_top			= r.getString(R.string.opc_setting_key_top);
		String opc_setting_key_general		= r.getString(R.string.opc_setting_key_general);
		String opc_setting_key_standalone	= r.getString(R.string.opc_setting_key_standalone);
		String opc_setting_key_network		= r.getString(R.string.opc_setting_key_network);
		String opc_setting_key_advanced		= r.getString(R.string.opc_setting_key_advanced);
		String opc_setting_key_card_setup	= r.getString(R.string.opc_setting_key_card_setup);
		String opc_setting_key_resolution	= r.getString(R.string.opc_setting_key_resolution);
		String opc_setting_key_level		= r.getString(R.string.opc_setting_key_level);
		String opc_setting_key_net_bluetooth     = r.getString(R.string.opc_setting_key_net_bluetooth);
		String opc_setting_key_net_wifi_pass	= r.getString(R.string.opc_setting_key_net_wifi_pass);
		String opc_setting_key_firmware			= r.getString(R.string.opc_setting_key_firmware);
		String opc_setting_key_firm_Info		= r.getString(R.string.opc_setting_key_firm_Info);
		String opc_setting_key_firm_license		= r.getString(R.string.opc_setting_key_firm_license);
		String opc_setting_key_firm_notes		= r.getString(R.string.opc_setting_key_firm_notes);
		String opc_setting_key_firm_finish		= r.getString(R.string.opc_setting_key_firm_finish);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (target.equals(opc_setting_key_top)) {
			currentFragment = new SettingsOpcPreferenceFragment();
        } else if (target.equals(opc_setting_key_general)) {
			currentFragment = new SettingsOpcGeneralFragment();
			transaction.addToBackStack(target);
        } else if (target.equals(opc_setting_key_standalone)) {
			currentFragment = new OpcSettingFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_network)) {
			currentFragment = new SettingsOpcNetworkFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_advanced)) {
			currentFragment = new SettingsOpcAdvancedFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_card_setup)) {
			currentFragment = new SettingsOpcCardSetupFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_resolution)) {
			currentFragment = new SettingsOpcResolutionFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_level)) {
			currentFragment = new SettingsOpcLevelFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_net_bluetooth)) {
			currentFragment = new SettingsOpcBluetoothFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_net_wifi_pass)) {
			currentFragment = new SettingsOpcWifiPassFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_firmware)) {
			currentFragment = new SettingsOpcFirmTopFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_firm_Info)) {
			currentFragment = new FirmInfoFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_firm_license)) {
			currentFragment = new FirmLicenseFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_firm_notes)) {
			currentFragment = new FirmUpNotesFragment();
			transaction.addToBackStack(target);
		} else if (target.equals(opc_setting_key_firm_finish)) {
			currentFragment = new FirmUpFinishFragment();
			transaction.addToBackStack(target);
		}
		if(currentFragment != null) {
			// replace swaps the fragment inside the activity's root content view.
			transaction.replace(android.R.id.content, currentFragment).commit();
		}
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	public void setProgressListener(ProcessListener listener) {
		progressListener = listener;
	}

	public void setTransitionProgress(final int progress) {
		transitionProgress = progress;
	}

	public int getTransitionProgress() {
		return transitionProgress;
	}

	public void setKeepCameraConnected(boolean keep) {
		keepCameraConnected = keep;
	}

	public boolean isCameraLocked() {
		return cameraLocked;
	}

	public void setCameraLocked(boolean cameraLocked) {
		this.cameraLocked = cameraLocked;
	}

	public boolean isStandaloneReady() {
		return standaloneReady;
	}

	/**
	 * Result code 100 is set only on success and only when the activity is not already finishing;
	 * finish runs in every case.
	 */
	public void finishWithResult(boolean success) {
		if (success && !isFinishing())
			setResult(100, new Intent());
		finish();
	}

	public CameraStatus getCameraState() {
		return cameraState;
	}

	public FirmwareChecker getFirmwareChecker() {
		return firmwareChecker;
	}

	public int getTransitionStep() {
		return transitionStep;
	}

	public void setTransitionStep(int step) {
		transitionStep = step;
	}

	public DescriptorStore getDescList() {
		return descList;
	}

	/**
	 * Attaches cameraEventListener to the remote-control client, connecting it first if the
	 * application has none, then makes sure push events run before switching to standalone. On a
	 * 200 switch result it loads descriptors, device status and camera state, and the caller's
	 * listener fires once the state arrives. Any other switch result shows an error dialog whose
	 * Close button finishes the activity.
	 */
	public void connectThenRun(final StateListener listener) {
		cameraConnection = getCameraApp().getRemoconClient();
		if (cameraConnection != null) {
			getCameraApp().setRemoconThread(cameraEventListener);
		} else {
			getCameraApp().connectRemocon();
			cameraConnection = getCameraApp().getRemoconClient();
			if (cameraConnection != null) {
				getCameraApp().setRemoconThread(cameraEventListener);
			}
		}

		// With push events already running, only the switch is needed; otherwise push events are
		// started first.
		if (getCameraApp().isPushEventRunning()) {
        	switchCamMode("standalone", new SwitchListener() {
        		@Override
        		public void onSwitchResult(int status) {
                	switchListener = null;
                	if (status == 200) {
                    	Log.d(TAG, "connectThenRun. OK");
                    	loadDescList(false);
                    	fetchDeviceStatus();
                    	fetchCameraState(listener);
               		} else {
               			String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
               			showErrorDialog(message);
               		}
           		}
        	});
		} else {
			getCameraApp().startPushEvent(new CameraApplication.ResultListener() {
				@Override
				public void onResult(int status) {
					if (200 == status) {
                		switchCamMode("standalone", new SwitchListener() {
                			@Override
                			public void onSwitchResult(int status) {
                        		switchListener = null;
                        		if (status == 200) {
									Log.d(TAG, "connectThenRun. OK");
                                	loadDescList(false);
                                	fetchDeviceStatus();
									fetchCameraState(listener);
								} else {
									String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
									showErrorDialog(message);
								}
							}
						});
					} else {
						// Any status other than 200 from starting push events restarts the whole
						// sequence at once, including the client lookup.
						connectThenRun(listener);
					}
				}
			});
		}
	}

	/**
	 * Stops push events with no completion callback.
	 */
	public void disconnectCamera() {
		CameraApplication app = getCameraApp();
		app.stopPushEvent(null);
	}

	protected void releaseCamera() {
        // The standalone request is sent before push events stop; passing null also drops any
        // pending switchListener.
        if (standaloneOnLeave){
            switchCamMode("standalone",null);
        }

		getCameraApp().setRemoconThread(cameraEventListener);
		disconnectCamera();

		if(timeoutHandler != null){
			if (timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
				timeoutHandler.removeMessages(HANDLE_TIMEOUT);
			}
		}

		// With the screen off and keepCameraConnected false, the application is flagged with
		// setCamModeActive(true) and requests are aborted. Push events are stopped again, and the
		// activity finishes unless keepActivityOpen is set.
		if(!keepCameraConnected)
		{
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			final boolean isScreenOn = pm.isScreenOn();
			Log.d(TAG,"SettingsOpcActivity.onPause isScreenOn=" + isScreenOn);
			if(!isScreenOn){
				((CameraApplication)getApplication()).setCamModeActive(true);
				if(!keepCameraConnected)
				{
					CameraApi camApi = new CameraApi(this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
					camApi.abort();
					disconnectCamera();
					if (standaloneOnLeave){
						switchCamMode("standalone",null);
					}
					if(!keepActivityOpen){
						finish();
					}
				}
			}
		}
	}

	/**
	 * The flag is static and shared by instances; each onCreate resets it.
	 */
	public void setKeepActivityOpen(boolean keep) {
		keepActivityOpen = keep;
	}

	public void bindSessionListener() {
		if (cameraSession != null) {
			cameraSession.setDisconnectListener(new WifiConnector.DisconnectListener() {
				@Override
				public void onDisconnected() {
					showAirNotFoundDialog();
				}
			});
		}
	}

	/**
	 * Both methods hand a listener, or null, to disconnectStored and turn off the standalone
	 * switch on leave, so releaseCamera and onUserLeaveHint stop sending standalone afterwards.
	 */
	public void setSessionListener(WifiConnector.ResultListener listener) {
		if (cameraSession != null) {
			cameraSession.disconnectStored(listener);
			standaloneOnLeave = false;
		}
	}

	public void clearSessionListener() {
		if (cameraSession != null) {
			cameraSession.disconnectStored(null);
			standaloneOnLeave = false;
		}
	}

	/**
	 * The disconnect receiver is unregistered before the power-off request goes out. Whatever
	 * status the power-off returns, the stored SSID and password are read and given to the Wi-Fi
	 * connector, and the password is shown in a dialog that finishes the activity when dismissed.
	 */
	public void powerOffAndShowPassword() {
		cameraSession.unregisterDisconnectReceiver();

		powerOffCamera(new PowerOffListener() {
			@Override
			public void onPowerOffResult(int status) {
				clearSessionListener();

				// read the stored ssid and password
				CysaRexDatabase db = new CysaRexDatabase(getApplicationContext());
				String ssid, password = "";
				// If the database does not open, the connector is not updated, but the dialog
				// below still appears.
				if ((db = db.open()) != null) {
					ssid = db.getWifiSsid();
					password = db.getWifiPassword();
					db.close();
					cameraSession.updatePassword(ssid, password);
				}

				showPasswordChangedDialog(password);
			}
		});
	}

	/**
	 * Uses a 3000 ms timeout instead of CAM_TIMEOUT. The listener is held in a field and cleared
	 * after its one call; it receives the status on both success and failure, and only 200 to 299
	 * is logged as OK.
	 */
	public void powerOffCamera(final PowerOffListener listener) {
		powerOffListener = listener;
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, 3000);//PowerOff 3秒
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 <= status && 300 > status) {//成功は200～299
					Log.d(TAG, "SettingsOpcNetBluetoothFragment.powerOff OK");
				} else {
					Log.d(TAG, "SettingsOpcNetBluetoothFragment.powerOff NG");
				}
				if (powerOffListener != null) {
					powerOffListener.onPowerOffResult(status);
					powerOffListener = null;
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcNetBluetoothFragment.powerOff error statusCode:" + status + " venderCode:" + resultCode);
				if (powerOffListener != null) {
					powerOffListener.onPowerOffResult(status);
					powerOffListener = null;
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.powerOff();
	}

	/**
	 * Starts the connect chain and, without waiting for it, polls the application's recorded mode
	 * until it reads maintenance. The poll shows a progress dialog and gives up with an error
	 * dialog after 40 checks at 500 ms, about 20 seconds.
	 */
	public void maintainAfterConnect(final StateListener listener) {
		connectThenRun(listener);
		refreshCamMode("maintenance", null);
	}

	/**
	 * Only a 200 response is parsed into cameraState; failures are logged and leave it unchanged.
	 */
	public void fetchDeviceStatus() {
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcFirmTopFragment.getCamIndState OK");
					cameraState.parseCameraInfo(data);
				} else {
					Log.d(TAG, "SettingsOpcFirmTopFragment.getCamIndState Failed");
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcFirmTopFragment.getCamIndState error statusCode:" + status + " venderCode:" + resultCode);
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.getCameraIndicatorState();
	}

	/**
	 * A null table reports -1 and shows nothing, and select is the index pre-checked in the list.
	 * Picking an entry sends that section's name/value map through setPropertyList and closes the
	 * dialog. Cancel closes without writing and without calling the listener.
	 */
	public void showChoiceDialog(final SettingsTable table, final int select, final ErrorListener l){
		if (table == null) {
			if (l != null) {
				l.onErrorCode(-1);
			}
			return ;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = table.getName();
		String[] titles = table.getSectionNames().toArray(new String[0]);

		// Stored before the dialog opens, so the write started by a pick can report back to the
		// caller.
		errorListener = l;

		builder.setTitle(title);
		builder.setSingleChoiceItems(titles, select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, String> item = table.getSection(which);
				setPropertyList(item);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.ID_CANCEL, null);

		// show dialog
		AlertDialog dlg = builder.create();
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * ArrayAdapter shows each item's toString, so the label is what appears; the icon is a
	 * drawable resource id unboxed from the Integer passed in.
	 */
	private static class ChoiceItem {
		private final String label;
		private final int iconRes;

		public ChoiceItem(String title, Integer icon) {
			label = title;
			iconRes = icon;
		}

		public int getIconRes() {
			return iconRes;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Reuses the platform single-choice row and adds the item's icon to the left of its text.
	 */
	private static class ChoiceAdapter extends ArrayAdapter<ChoiceItem> {
		private Context context = null;

		public ChoiceAdapter(Context context, ChoiceItem[] items) {
			super(context, android.R.layout.select_dialog_singlechoice, android.R.id.text1, items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceItem item = getItem(position);
			View view = super.getView(position, convertView, parent);
			TextView textApply = view.findViewById(android.R.id.text1);
			textApply.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
			float scale = context.getResources().getDisplayMetrics().density;
			// 6 dp of padding converted to pixels; at a density of 2.0 that is 12 px.
			textApply.setCompoundDrawablePadding((int)(6 * scale));
			return view;
		}
	}

	/**
	 * Same flow as showChoiceDialog, but each row pairs the i-th section name with the i-th entry
	 * of getIntValues as its icon. The item count follows the names, so the value list must be at
	 * least as long as the name list.
	 */
	public void showChoiceDialogWithIcons(final SettingsTable table, final int select, final ErrorListener l) {
		if (table == null) {
			if (l != null) {
				l.onErrorCode(-1);
			}
			return ;
		}
		List<String> list_t = table.getSectionNames();
		String[] titles = list_t.toArray(new String[0]);
		Integer[] drawable = table.getIntValues().toArray(new Integer[0]);
		ChoiceItem[] items = new ChoiceItem[titles.length];

		errorListener = l;

		for(int i = 0; i < items.length; i++){
			items[i] = new ChoiceItem(titles[i], drawable[i]);
		}
		ChoiceAdapter adapter = new ChoiceAdapter(SettingsOpcActivity.this, items);

		String title = table.getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsOpcActivity.this);

		builder.setTitle(title);
		builder.setSingleChoiceItems(adapter, select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String,String> item = table.getSection(which);
				setPropertyList(item);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.ID_CANCEL, null);

		// show dialog
		AlertDialog dlg = builder.create();
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Compares the mode that the switch callbacks last stored in the application with
	 * expectedMode. A match closes the progress dialog. Otherwise it checks again after 500 ms,
	 * and after 40 retries, about 20 seconds, it notifies camModeListener and shows an error
	 * dialog that finishes the activity on Close.
	 */
	public void checkCameraMode() {
		String mode = app.getCurrentCamMode();
		if (expectedMode.equals(mode)) {
			dismissProgressDialog();
		} else {
			modeRetryCount++;

			try {
				if (40 >= modeRetryCount) {
					Log.d(TAG, "SettingsOpcActivity.getCamMode -> Retry = " + modeRetryCount);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkCameraMode();
						}
					}, 500);
				} else {
					dismissProgressDialog();
					String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
					if(camModeListener != null){
						camModeListener.onModeFailed();
					}
					showErrorDialog(message);
				}
			} catch (Exception e) {
				dismissProgressDialog();
				String message = getResources().getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
				if(camModeListener != null){
					camModeListener.onModeFailed();
				}
				showErrorDialog(message);
			}
		}
	}

	/**
	 * Closing this dialog finishes the activity; a failure to build or show it is only printed.
	 */
	public void showErrorDialog(String message){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsOpcActivity.this);
			builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SettingsOpcActivity.this.finish();
				}
			});
			builder.setMessage(message);
			AlertDialog dlg = builder.create();
			dlg.show();
			Utilities.applyLargeText(dlg);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The tag lookup means repeated calls show at most one progress dialog; dismissProgressDialog
	 * finds it by the same tag.
	 */
	public void showProgressDialog(String message) {
		Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
		if (fragment == null || !(fragment instanceof CustomDialogFragment)) {
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(16, message, null, null, false);
			dialog.setTag(0);
			dialog.show(getFragmentManager(), "CustomDialog:Progress");
		}
	}

	public void dismissProgressDialog() {
		try {
			Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
			if (fragment != null && fragment instanceof CustomDialogFragment) {
				((CustomDialogFragment) fragment).dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a write as busy and starts the progress poll before sending. Only entries with a
	 * non-empty key and value are sent; for example, {A=1, B=} becomes <set><prop
	 * name="A"><value>1</value></prop></set>. A 200 reply reloads the descriptors, which then
	 * registers the set; a failure reports its status to errorListener.
	 */
	private void setPropertyList(Map<String,String> map) {
		propertyBusy = true;
		setPropertyDoneListener(new PropertyDoneListener() {
			@Override
			public void onPropertyDone() {
			}
		});

		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.setPropertyList OK");
					loadDescList(true);
				} else {
					Log.d(TAG, "SettingsOpcActivity.setPropertyList Failed");
					if(errorListener != null){
						errorListener.onErrorCode(status);
						errorListener = null;
					}
					propertyBusy = false;
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.setPropertyList error statusCode:" + status + " venderCode:" + resultCode);
				if(errorListener != null){
					errorListener.onErrorCode(status);
					errorListener = null;
				}
				propertyBusy = false;
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		//{<?xml version="1.0"?><set><prop name="BATTERY_LEVEL"><value>1</value></prop></set>}

		List<Map.Entry<String, String>> entryList = new ArrayList<>(map.entrySet());
		String prop = "";
		for (int i = 0; i < entryList.size(); i++) {
			String key = entryList.get(i).getKey();
			String value = entryList.get(i).getValue();

			if(key == null || key.isEmpty() || value == null || value.isEmpty()){
				continue;
			}

			prop += "<prop name=\"PROP_NAME\"><value>PROP_VALUE</value></prop>".replace("PROP_NAME", key).replace("PROP_VALUE", value);
		}

		// With nothing to send, it returns with propertyBusy still set, and the dialog stays until
		// the poll gives up after 40 checks.
		if(prop.isEmpty()){
			return;
		}

		String xml = "<?xml version=\"1.0\"?><set>" + prop + "</set>";
		StringEntity entity = null;
		try {
			entity = new StringEntity(xml);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		Log.d(TAG, "SettingsOpcActivity.setPropertyList = " + xml);
		camApi.setCamPropList(entity);
	}

	/**
	 * Writes one named property with a body that holds only its value; for example, value 5 sends
	 * <set><value>5</value></set>. On 200 the local descriptor store takes the new value without
	 * reloading, and registerMyset then reports the final status to l. Any failure reports its
	 * status and clears propertyBusy.
	 */
	public void setPropertyParam(final String name, final String value, final ErrorListener l) {
        propertyBusy = true;
        setPropertyDoneListener(new PropertyDoneListener() {
            @Override
            public void onPropertyDone() {
            }
        });

        errorListener = l;

		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
        camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.setPropertyParam OK");
					descList.setValue(name, value);
					registerMyset();
				} else {
					Log.d(TAG, "SettingsOpcActivity.setPropertyParam Failed");
					if(errorListener != null){
						errorListener.onErrorCode(status);
						errorListener = null;
					}
					propertyBusy = false;
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.setPropertyParam error statusCode:" + status + " venderCode:" + resultCode);
				if(errorListener != null){
					errorListener.onErrorCode(status);
					errorListener = null;
				}
				propertyBusy = false;
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
        });

		String xml = "<?xml version=\"1.0\"?><set><value>PROP_VALUE</value></set>".replace("PROP_VALUE", value);
		StringEntity entity = null;
		try {
			entity = new StringEntity(xml);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		Log.d(TAG, "SettingsOpcActivity.setPropertyParam = " + xml);
		camApi.setProp(name, entity);
	}

	/**
	 * Shows the progress dialog and runs the first check at once; callers set propertyBusy
	 * beforehand, so that check starts polling instead of finishing right away.
	 */
	public void setPropertyDoneListener(PropertyDoneListener l) {
		propertyListener = l;

		showProgressDialog(getResources().getString(R.string.IDS_OA_SETTING));

		propertyRetryCount = 0;
		checkPropertyFinish();
	}

	/**
	 * Polls propertyBusy every 500 ms. The listener is called once the flag clears, after 40
	 * retries (about 20 seconds), or on an exception, and the dialog is closed in each case.
	 */
	public void checkPropertyFinish() {
		if (!propertyBusy) {
			dismissProgressDialog();

			if(propertyListener != null){
				propertyListener.onPropertyDone();
			}
		} else {
			propertyRetryCount++;

			try {
				if (40 >= propertyRetryCount) {
					Log.d(TAG, "SettingsOpcActivity.checkPropertyFinish -> Retry = " + modeRetryCount);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkPropertyFinish();
						}
					}, 500);
				} else {
					dismissProgressDialog();
					if(propertyListener != null){
						propertyListener.onPropertyDone();
					}
				}
			} catch (Exception e) {
				dismissProgressDialog();
				if(propertyListener != null){
					propertyListener.onPropertyDone();
				}
			}
		}
	}

	/**
	 * Resets the attempt count, then asks the camera for its connect mode; the listener hears
	 * onConnected on a 200 reply, or onConnectFailed after three failed attempts.
	 */
	public void checkCameraConnection(ConnectListener listener) {
		connectListener = listener;
		connectRetryCount = 0;
		connectToCamera();
	}

	/**
	 * On 200 the status is parsed into cameraState and the listener runs once. A non-200 or failed
	 * request drops the listener without calling it, so a caller waiting on onStateReady, such as
	 * the connectThenRun chain, does not continue.
	 */
	public void fetchCameraState(final StateListener l) {
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.getCameraState OK");
					cameraState.parseStatus(data);
					if (stateListener != null) {
						stateListener.onStateReady();
						stateListener = null;
					}
				} else {
					Log.d(TAG, "SettingsOpcActivity.getCameraState Failed");
					stateListener = null;
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.getCameraState error statusCode:" + status + " venderCode:" + resultCode);
				stateListener = null;
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.getState();
		stateListener = l;
	}

	/**
	 * Requests descriptors for all configured setting names and loads the reply into descList.
	 * With isSet true, a 200 reply goes on to registerMyset and a failure reports to
	 * errorListener; with isSet false, failures are only logged. Every outcome clears
	 * propertyBusy, including the isSet path where registerMyset has only just been started.
	 */
	public void loadDescList(final boolean isSet){
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.getDescList OK");
					try {
						Log.d(TAG, "SettingsOpcActivity.getDescList.onReceive xml=" + new String(data, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					descList.loadDescriptors(data);
					// The battery level, which CameraStatus keeps as its fwVersion, is taken from
					// the descriptor list just loaded, so this must follow loadDescriptors.
					cameraState.setFwVersion(descList.getValue("BATTERY_LEVEL"));
					if(isSet) {
						// set Myset parameters
						registerMyset();
					}

					// A successful descriptor load clears the lock flag that fragments read.
					cameraLocked = false;
				} else {
					Log.d(TAG, "SettingsOpcActivity.getDescList Failed");
					if(isSet) {
						if (errorListener != null) {
							errorListener.onErrorCode(status);
							errorListener = null;
						}
					}
				}

				propertyBusy = false;
			}

			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.getDescList error statusCode:" + status + " venderCode:" + resultCode);
				if(isSet) {
					if (errorListener != null) {
						errorListener.onErrorCode(status);
						errorListener = null;
					}
				}
				propertyBusy = false;
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});

		//{<?xml version="1.0"?><desclist><prop name="BATTERY_LEVEL"/></desclist>}
		String prop = "";
		// Requests descriptors for every name in SettingResources.settingNames, skipping null or empty
		// names. For example, <desclist><prop name="BATTERY_LEVEL"/></desclist>.
		for (String name : SettingResources.settingNames) {
			if(name == null || name.isEmpty()){
				continue;
			}
			prop += "<prop name=\"PROP_NAME\"/>".replace("PROP_NAME", name);
		}

		// With no usable names, nothing is sent, and propertyBusy is left as it was.
		if(prop.isEmpty()){
			return;
		}

		String xml = "<?xml version=\"1.0\"?><desclist>" + prop + "</desclist>";
		StringEntity entity = null;
		try {
			entity = new StringEntity(xml);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		Log.d(TAG, "SettingsOpcActivity.getDescList = " + xml);
		camApi.getPropDescList(entity);
	}

	/**
	 * Ends a property write: errorListener gets the status on both success and failure, so a
	 * caller sees 200 when every step worked. The listener is then cleared and propertyBusy
	 * released.
	 */
	private void registerMyset() {
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.Myset OK");
				} else {
					Log.d(TAG, "SettingsOpcActivity.Myset Failed");
				}

				if(errorListener != null){
					errorListener.onErrorCode(status);
					errorListener = null;
				}

				propertyBusy = false;
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.registerMyset error statusCode:" + status + " venderCode:" + resultCode);
				if(errorListener != null){
					errorListener.onErrorCode(status);
					errorListener = null;
				}
				propertyBusy = false;
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.registerMySet();
	}

	/**
	 * Each non-200 reply or failure counts one attempt and retries after 3 seconds; the third
	 * failure calls onConnectFailed. For example, fail, fail, fail counts 1, 2, 3 and reports the
	 * failure without a fourth request.
	 */
	private void connectToCamera() {
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.connectToCamera.onReceive");
					if(connectListener != null){
						connectListener.onConnected();
					}
				} else {
					Log.d(TAG, "SettingsOpcActivity.connectToCamera.onReceive Failed");
					connectRetryCount++;

					if (connectRetryCount < 3) {
						Handler han = new Handler();
						han.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectToCamera();
							}
						}, 3000);
					} else {
						if(connectListener != null){
							connectListener.onConnectFailed();
						}
					}
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.getConnectMode error statusCode:" + status + " venderCode:" + resultCode);
				connectRetryCount++;

				if (connectRetryCount < 3) {
					Handler han = new Handler();
					han.postDelayed(new Runnable() {
						@Override
						public void run() {
							connectToCamera();
						}
					}, 3000);
				} else {
					if(connectListener != null){
						connectListener.onConnectFailed();
					}
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.getConnectMode();
	}

	/**
	 * The password fills the format string. The dialog can't be cancelled by back or by an outside
	 * touch, and its dismissal finishes the activity.
	 */
	private void showPasswordChangedDialog(String password) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsOpcActivity.this);
		builder.setPositiveButton(R.string.IDS_CLOSE, null);
		builder.setCancelable(false);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SettingsOpcActivity.this.finish();
			}
		});
		builder.setMessage(String.format(getResources().getString(R.string.IDS_OA_MSG_WIFI_PASSWORD_CHANGED_2), password));

		// show dialog
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Closing with the button or cancelling with back both finish the activity.
	 */
	private void showAirNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsOpcActivity.this);
		builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsOpcActivity.this.finish();
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				SettingsOpcActivity.this.finish();
			}
		});
		builder.setMessage(R.string.IDS_OA_MSG_AIR_NOTFOUND_CONFIRM_WIFI);

		// show dialog
		AlertDialog dlg = builder.create();
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Uses a different API constructor with a 3000 ms timeout. Success and failure both hand the
	 * status to the listener, which must judge it.
	 */
	public void checkInternetAccess(final ConnectionCheckListener listener) {
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, "Lumicam", 3000);
		camApi.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(int status, Map<String, String> headers, byte[] data) {
				Log.d(TAG, "NewsWebFragment.chackInternet OK");
				if (listener != null) {
					listener.onConnectionChecked(status);
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "NewsWebFragment.chackInternet error statusCode:" + status + " venderCode:" + resultCode);
				if (listener != null) {
					listener.onConnectionChecked(status);
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.sendCommand("http://gwapp.lumicam.example/soft/om20/check/index.html");
	}

	/**
	 * Same as switchCamMode with a fixed standalone mode. The timeout is armed only when a
	 * listener is given. A 200 reply only records the mode in the application; the listener is
	 * answered by event 0xc9, by the timeout with 408, or on failure with the HTTP status.
	 */
	public void switchToStandalone(final SwitchListener l) {
		switchListener = l;
		if (l != null && timeoutHandler != null) {
			timeoutHandler.sendEmptyMessageDelayed(HANDLE_TIMEOUT, 10000);
		}

		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new CamModeCallback("standalone"){

			@Override
			public void onSuccess(int status, Map<String, String> headers,byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.switchCamMode OK");
					app.setCurrentCamMode(getMode());
				} else {
					Log.d(TAG, "SettingsOpcActivity.switchCamMode Failed");
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.switchCamMode error statusCode:" + status + " venderCode:" + resultCode);

				if (timeoutHandler != null && timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
					timeoutHandler.removeMessages(HANDLE_TIMEOUT);
				}
				if (switchListener != null) {
					switchListener.onSwitchResult(status);
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.switchCameraMode("standalone");
	}

	/**
	 * The HTTP reply does not finish the switch. On 200 the requested mode is recorded so that
	 * checkCameraMode can see it, and completion comes from push event 0xc9 or the 10-second
	 * timeout. On failure the timeout is cancelled and the listener gets the HTTP status.
	 */
	public void switchCamMode(String mode, final SwitchListener l) {
		Log.d(TAG, "SettingsOpcActivity.switchCamMode mode="+mode);

		switchListener = l;
		if (l != null && timeoutHandler != null) {
			timeoutHandler.sendEmptyMessageDelayed(HANDLE_TIMEOUT, 10000);//タイムアウトは10秒？
		}

		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new CamModeCallback(mode){

			@Override
			public void onSuccess(int status, Map<String, String> headers,byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.switchCamMode OK");
					app.setCurrentCamMode(getMode());
				} else {
					Log.d(TAG, "SettingsOpcActivity.switchCamMode Failed");
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.switchCamMode error statusCode:" + status + " venderCode:" + resultCode);

				if (timeoutHandler != null && timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
					timeoutHandler.removeMessages(HANDLE_TIMEOUT);
				}
				if (switchListener != null) {
					switchListener.onSwitchResult(status);
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.switchCameraMode(mode);
	}

	/**
	 * Same pattern as switchCamMode, for rec mode sent with a fixed argument; a 200 reply records
	 * rec as the current mode.
	 */
	public void switchToRecMode(final SwitchListener listener) {
		switchListener = listener;
		if (listener != null && timeoutHandler != null) {
			timeoutHandler.sendEmptyMessageDelayed(HANDLE_TIMEOUT, 10000);
		}
		CameraApi camApi = new CameraApi(SettingsOpcActivity.this, URL_CAM_API_ROOT, CAMERA_SCOPE_OPC, CAM_TIMEOUT);
		camApi.setCallback(new CamModeCallback("rec"){

			@Override
			public void onSuccess(int status, Map<String, String> headers,byte[] data) {
				if (200 == status) {//成功は200
					Log.d(TAG, "SettingsOpcActivity.switchCamModeRec OK");
					app.setCurrentCamMode(getMode());
				} else {
					Log.d(TAG, "SettingsOpcActivity.switchCamModeRec Failed");
				}
			}
			@Override
			public void onFailure(int status, Throwable error, int resultCode) {
				Log.d(TAG, "SettingsOpcActivity.switchCamModeRec error statusCode:" + status + " venderCode:" + resultCode);

				if (timeoutHandler != null && timeoutHandler.hasMessages(HANDLE_TIMEOUT)) {
					timeoutHandler.removeMessages(HANDLE_TIMEOUT);
				}
				if (switchListener != null) {
					switchListener.onSwitchResult(status);
				}
			}
			@Override
			public String onProgress(long now, long max) {
				return null;
			}
		});
		camApi.switchRecMode("0640x0480");
	}

	/**
	 * Starts a fresh mode poll: stores the listener and target mode, shows the refresh progress
	 * dialog and resets the retry count before the first check.
	 */
	public void refreshCamMode(String mode, final CamModeListener listener) {
		camModeListener = listener;
		expectedMode = mode;
		showProgressDialog(getResources().getString(R.string.ID_REFRESH));
		modeRetryCount = 0;
		checkCameraMode();
	}

	/**
	 * HANDLE_TIMEOUT is the what code of the switch-timeout message. CAM_TIMEOUT is the request
	 * timeout passed to CameraApi, in the same unit as the 3000 labelled three seconds in
	 * powerOffCamera.
	 */
	static final int HANDLE_TIMEOUT = 10;
	static final int CAM_TIMEOUT = 10000;
	private static final String URL_CAM_API_ROOT = "http://192.168.0.10";
	private static final String CAMERA_SCOPE_OPC = "OlympusCameraKit";

	/**
	 * Static and holding the activity only weakly, so a queued timeout message does not keep a
	 * destroyed activity in memory; a message for a collected activity is ignored.
	 */
	static class TimeoutHandler extends Handler {
        WeakReference<SettingsOpcActivity> activityRef;

        TimeoutHandler(SettingsOpcActivity activity) {
            this.activityRef = new WeakReference<SettingsOpcActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	SettingsOpcActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == HANDLE_TIMEOUT) {
            	activity.failPendingSwitch();
            }
        }
    }
	
	/**
	 * Answers with 408 a switch that got neither event 0xc9 nor an HTTP failure within 10 seconds;
	 * the field is cleared first, so the listener fires only once.
	 */
	private void failPendingSwitch() {
        if (switchListener != null) {
            SwitchListener l = switchListener;
            switchListener = null;
            l.onSwitchResult(408);
        }
    }
}
