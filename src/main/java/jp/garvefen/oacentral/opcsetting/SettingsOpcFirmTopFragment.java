/*
 * Shows the camera body and lens firmware versions and runs an update check against a remote
 * server. Pressing confirm disconnects the camera, waits 2 s, and then startFirmCheck arms a loop
 * on FirmTopHandler. Message 10 (handleUpdateStatus) polls for a different network or internet
 * access, message 11 is the timeout, and message 12 sends the HTTP request with up to three
 * attempts. requestState, timedOut and retryCount are shared by the handler, the callbacks and the
 * dialogs. A 200 response is parsed into the activity's FirmwareChecker, and the firmware info
 * fragment is opened.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.CameraStatus;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;

import org.apache.http.entity.StringEntity;

/**
 * Fragment of OPC settings top menu Firmware Information screen
 */
public class SettingsOpcFirmTopFragment extends Fragment {
	private static final String TAG = SettingsOpcFirmTopFragment.class.getSimpleName();
	private FirmwareChecker firmInfo = null;
	private CameraStatus cameraInfo = null;
	private WifiConnector cameraConnection = null;
	private FirmTopHandler handler = null;
	/**
	 * SSID read from the database, compared with the current SSID (quotes removed) to tell whether
	 * the phone is still on that network.
	 */
	private String savedSsid = "";

	/**
	 * Set when message 11 fires and cleared when polling is armed in startFirmCheck; while it is
	 * set, a failed internet check does not reschedule message 10.
	 */
	private boolean timedOut = false;
	/**
	 * Holds the message last scheduled (10 polling, 12 request, 0 after confirm); the timeout uses
	 * 10 to choose the retry dialog over the error dialog.
	 */
	private int requestState = 0;
	/**
	 * Counts failed request attempts across success and failure callbacks; only
	 * restartFirmInfoRequest resets it.
	 */
	private int retryCount = 0;

	/**
	 * the store handler can be reference to its outer class object
	 */
	static class FirmTopHandler extends Handler {
		/**
		 * A weak reference, so delayed messages still queued do not keep a destroyed fragment
		 * reachable.
		 */
		WeakReference<SettingsOpcFirmTopFragment> activityRef;

		FirmTopHandler(SettingsOpcFirmTopFragment parent) {
			this.activityRef = new WeakReference<SettingsOpcFirmTopFragment>(parent);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// if reference to its outer class object has been finalized, return directly
			SettingsOpcFirmTopFragment activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
				case 10: {
					activity.handleUpdateStatus();
					break;
				}
				case 11: {
					activity.timedOut = true;
					activity.dismissProgress();
					// A timeout while still polling for a connection offers a retry; in any other
					// state a generic error is shown with status -1.
					if(activity.requestState == 10) {
						activity.showRetryDialog();
					} else {
						activity.showErrorDialog(-1);
					}
					break;
				}
				case 12: {
					// Starts the server request with a fresh retry count.
					activity.restartFirmInfoRequest();
				}
				default: {
					break;
				}
			}
		}
	}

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
		return inflater.inflate(R.layout.fragment_opcsettings_firminfo_cam, container, false);
	}

	@Override
	public void onPause() {
		// Removes all three message kinds so neither the polling nor the timeout fires while
		// paused; onResume does not reschedule them.
		if (handler != null) {
			if (handler.hasMessages(11)) {
				handler.removeMessages(11);
			}
			if (handler.hasMessages(10)) {
				handler.removeMessages(10);
			}
			if (handler.hasMessages(12)) {
				handler.removeMessages(12);
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (handler == null) {
			handler = new FirmTopHandler(this);
		}

		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		activity.setKeepActivityOpen(true);

		if (cameraConnection == null) {
			CameraApplication application = (CameraApplication) getActivity().getApplication();
			cameraConnection = application.getWifiConnector();
		}

		String currentSsid = cameraConnection.getConnectedSsid();
		// The SSID may come wrapped in double quotes, which are stripped so it compares equal to
		// the stored value.
		currentSsid = currentSsid.replace("\"", "");
		// When the current network differs from the stored SSID, only the title, the stored SSID
		// and the version display are refreshed, and the maintenance-mode switch below is skipped.
		if(!currentSsid.equals(savedSsid)) {
			Resources resources = getResources();
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle(resources.getString(R.string.IDS_OA_FIRMWARE));
			CysaRexDatabase dba = new CysaRexDatabase(getActivity());
			dba = dba.open();
			if (dba != null) {
				savedSsid = dba.getWifiSsid();
				dba.close();
			}
			this.showFirmInfo();
			return;
		}
		CameraApplication application = (CameraApplication) activity.getApplication();
		// While push events run, the camera is switched to maintenance mode before the info is
		// shown, and a non-200 result gives the error dialog. Otherwise the info is shown at once
		// and the switch waits until the activity reports the state is ready.
		if (application.isPushEventRunning()) {
			activity.switchCamMode("maintenance", new SettingsOpcActivity.SwitchListener() {
				@Override
				public void onSwitchResult(int result) {
					if (result == 200) {
						showFirmInfo();
					} else {
						showErrorDialog(-1);
					}
				}
			});
		} else {
			showFirmInfo();
			// please keep in maintain mode after connect
			activity.maintainAfterConnect(new SettingsOpcActivity.StateListener() {
				@Override
				public void onStateReady() {
					SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
					if (null == activity) {
						return;
					}
					activity.switchCamMode("maintenance", null);
				}
			});
		}

		Resources res = getResources();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(res.getString(R.string.IDS_OA_FIRMWARE));
		// Reloaded on each resume so that later SSID comparisons use the current stored value.
		CysaRexDatabase dba = new CysaRexDatabase(getActivity());
		dba = dba.open();
		if (dba != null) {
			savedSsid = dba.getWifiSsid();
			dba.close();
		}
	}

	private void startFirmCheck() {
		if (cameraConnection == null) {
			return;
		}
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();

		// If the phone is still on the stored network, that network is dropped first and polling
		// is armed only from the disconnect callback; otherwise it is armed at once. In both cases
		// the first poll comes after 3 s and the timeout after 45 s.
		if(cameraConnection.getConnectedSsid().replace("\"", "").equals(savedSsid)) {//the same one
			cameraConnection.disconnectCurrent(new WifiConnector.ResultListener() {
				@Override
				public void onResult(boolean success, int resultCode) {
					timedOut = false;
					if (handler != null) {
						requestState = 10;
						handler.sendEmptyMessageDelayed(10, 3000);
						handler.sendEmptyMessageDelayed(11, 45000);
					}
				}});
		} else {
			timedOut = false;
			if (handler != null) {
				requestState = 10;
				handler.sendEmptyMessageDelayed(10, 3000);
				handler.sendEmptyMessageDelayed(11, 45000);
			}
		}
		activity.setKeepActivityOpen(true);
	}

	private void dismissProgress() {
		if (getView() == null) {
			return;
		}
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		activity.setResultListener(null);

		FragmentManager fm = getFragmentManager();
		Fragment frag = fm.findFragmentByTag("CustomDialog:Progress");
		if (frag != null && frag instanceof CustomDialogFragment) {
			((CustomDialogFragment)frag).dismiss();
		}
	}

	private void showFirmInfo() {
		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		firmInfo = activity.getFirmwareChecker();
		cameraInfo = activity.getCameraState();
		if(firmInfo == null || cameraInfo == null) {
			return;
		}

		FirmwareChecker.FirmwareInfo info = firmInfo.getBodyInfo();
		List<FirmwareChecker.FirmwareInfo> lenses = firmInfo.getFirmwareList();

		TextView text = activity.findViewById(R.id.txtFirmCamName);
		text.setText(cameraInfo.getCameraModel());
		// An empty body model name is filled from the camera status.
		if (info.getModelName().isEmpty()) {
			info.setModelName(cameraInfo.getCameraModel());
		}

		text = activity.findViewById(R.id.txtFirmCamVer);
		String version = info.getFirmwareVersion();
		// Formatting starts at index 4 and takes two characters joined by a dot, so "12345678"
		// gives "5.6"; a 5-character string gives "5." and 4 or fewer characters give "".
		int offset = 4;
		String firm = "";
		for(int i = offset; i < version.length(); i++) {
			firm += version.substring(i, i+1);
			if(offset + 1 <= i) {//2 blocks
				break;
			}
			firm += ".";
		}
		text.setText(firm);

		View layout = activity.findViewById(R.id.layoutFirmLensInfo);
		// Only the first lens entry is shown; an empty list hides the lens row.
		if(!lenses.isEmpty()) {
			layout.setVisibility(View.VISIBLE);
			text = activity.findViewById(R.id.txtFirmLensVer);
			version = lenses.get(0).getFirmwareVersion();
			firm = "";
			for(int i = offset; i < version.length(); i++) {
				firm += version.substring(i, i+1);
				if(offset + 1 <= i) {//2 blocks
					break;
				}
				firm += ".";
			}
			text.setText(firm);
		} else {
			layout.setVisibility(View.GONE);
		}

		View button = activity.findViewById(R.id.btnFirmConfirm);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestState = 0;
				SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
				activity.disconnectCamera();

				Handler handler = new Handler();
				// startFirmCheck runs 2 s after the disconnect and is skipped if the fragment has
				// detached by then, while the progress dialog is shown right away.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						startFirmCheck();
					}
				}, 2000);

				String title = getResources().getString(R.string.IDS_OA_UPDATE_CONFIRMING);
				showProgress(title);
			}
		});
	}

	private void requestFirmInfo() {
		// Copied to a local so the null check and the XML build use the same object.
		FirmwareChecker firmInfo = this.firmInfo;
		if (firmInfo == null) {
			return;
		}
		String body = firmInfo.buildRequestXml();

		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		final CameraApi httpConnector = new CameraApi(activity, "Vendor", 30000);
		httpConnector.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public String onProgress(long done, long total) {
				return null;
			}

			@Override
			public void onSuccess(int status, Map<String,String> headers, byte[] content) {
				if (getView() == null) {
					return;
				}

				if (content != null) {
					String strCont = "";
					try {
						strCont = new String(content, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// Progress is dismissed before the status check, so a retry after a non-200 status
				// runs without the progress dialog.
				dismissProgress();
				if (HttpURLConnection.HTTP_OK == status) {
					// Parses the raw bytes into the shared checker, then resets progress and step
					// to 0 before the firmware info screen is opened.
					SettingsOpcFirmTopFragment.this.firmInfo.parseFirmwareXml(content);

					String title = getResources().getString(R.string.opc_setting_key_firm_Info);
					SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
					activity.setTransitionProgress(0);
					activity.setTransitionStep(0);
					activity.showSettingFragment(title);
				} else {
					retryCount++;
					// Shared counter with onFailure: the first two failed attempts retry after 3 s
					// each, and the third shows the error with its status.
					if (retryCount < 3) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								requestFirmInfo();
							}
						}, 3000);
					} else {
						showErrorDialog(status);
					}
				}
			}

			@Override
			public void onFailure(int status, Throwable err, int resultCode) {
				if (getView() == null) {
					return;
				}

				retryCount++;
				if (retryCount < 3) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							requestFirmInfo();
						}
					}, 3000);
				} else {
					// Progress is dismissed here only when giving up, so it stays visible during
					// retries.
					dismissProgress();
					showErrorDialog(status);
				}
			}
		});

		Map<String, String> reqHeader = new HashMap<String, String>();
		StringEntity reqBody = null;
		try {
			reqBody = new StringEntity(body, "UTF-8");
			reqBody.setContentType("text/xml");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
			return;
		}
		reqHeader.put("Accept", "*/*");

		String reqUrl = "http://fw01.firmware.example/ww_inform/fcache.do";
		// The presence of a useTestSrv file in the save directory switches the request to a
		// different host.
		String url = Utilities.getSaveDir() + "/useTestSrv";
		File check = new File(url);
		try {
			if (check.exists()) {
				reqUrl = "http://192.168.1.77/ww_inform/fcache.do";
			}
		} catch (Exception e) {
		}
		httpConnector.post(reqHeader, reqUrl, reqBody);
	}

	private void showRetryDialog() {
		if (getView() == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.IDS_NO_INTERNET_CONNECTION);
		builder.setNegativeButton(R.string.IDS_CLOSE, null);
		builder.setPositiveButton(R.string.IDS_OA_RETRY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlgif, int which) {
				Handler handler = new Handler();
				// After a 2 s delay, polling is rearmed on the fragment's FirmTopHandler, with the
				// first poll 2 s later and a 30 s timeout.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						requestState = 10;
						SettingsOpcFirmTopFragment.this.handler.sendEmptyMessageDelayed(10, 2000);
						SettingsOpcFirmTopFragment.this.handler.sendEmptyMessageDelayed(11, 30000);
					}
				}, 2000);

				String title = getResources().getString(R.string.IDS_OA_UPDATE_CONFIRMING);
				showProgress(title);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);
	}

	private void restartFirmInfoRequest() {
		// The count is reset so each new request cycle gets three attempts.
		retryCount = 0;
		requestFirmInfo();
	}

	private void handleUpdateStatus() {
		// With the view gone, all pending messages are removed, which ends the polling loop.
		if (getView() == null) {
			if (handler != null) {
				if (handler.hasMessages(11)) {
					handler.removeMessages(11);
				}
				if (handler.hasMessages(10)) {
					handler.removeMessages(10);
				}
				if (handler.hasMessages(12)) {
					handler.removeMessages(12);
				}
			}
			return;
		}

		String currentSsid = cameraConnection.getConnectedSsid();
		currentSsid = currentSsid.replace("\"", "");
		// An empty SSID (no network) falls through to the internet check. A different non-empty
		// SSID means the phone is on another network, so the timeout is cancelled and the request
		// is scheduled in 3 s.
		if(!currentSsid.isEmpty() && !currentSsid.equals(savedSsid)) {// a different network is connected
			if (handler != null && handler.hasMessages(11)) {
				handler.removeMessages(11);
			}
			if (handler != null) {
				requestState = 12;
				handler.sendEmptyMessageDelayed(12, 3000);
			}
			return;
		}

		SettingsOpcActivity activity = (SettingsOpcActivity) getActivity();
		activity.checkInternetAccess(new SettingsOpcActivity.ConnectionCheckListener() {
			@Override
			public void onConnectionChecked(int status) {
				// With internet reachable, the timeout is cancelled and the request is scheduled
				// in 3 s; otherwise the next poll comes after 2 s unless the timeout has already
				// fired.
				if (HttpURLConnection.HTTP_OK == status) {
					if (handler != null) {
						handler.removeMessages(11);
						requestState = 12;
						handler.sendEmptyMessageDelayed(12, 3000);
					}
				} else {
					if (handler != null && !timedOut) {
						requestState = 10;
						handler.sendEmptyMessageDelayed(10, 2000);
					}
				}
			}
		});
	}

	private void showProgress(String title) {
		if (getView() == null) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		Fragment frag = fm.findFragmentByTag("CustomDialog:Progress");
		// The tag lookup keeps only one progress dialog; calls made while one is showing do
		// nothing.
		if (frag == null || !(frag instanceof CustomDialogFragment)) {
			CustomDialogFragment newFragment = CustomDialogFragment.newInstance(16, title, null, null, false);
			newFragment.setTag(0);
			newFragment.show(fm, "CustomDialog:Progress");
		}
	}

	private void showErrorDialog(int status) {
		if (getView() == null) {
			return;
		}

		Resources resources = getResources();
		// The status goes into the message format; the timeout and the failed mode switch pass -1.
		String text = String.format(resources.getString(R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER), status);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.IDS_CLOSE, null);
		builder.setMessage(text);
		AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.applyLargeText(dialog);
	}
}
