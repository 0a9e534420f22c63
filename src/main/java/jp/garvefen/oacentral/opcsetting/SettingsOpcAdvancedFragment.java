/*
 * Runs the advanced settings screen for the OPC camera: three preferences start a firmware-update
 * check, a pixel-mapping run or a camera reset, each sent as an HTTP command through CameraApi. On
 * every resume the fragment checks that the phone is on the Wi-Fi network whose SSID is stored in
 * CysaRexDatabase, rejoins it if not, and then switches the camera into maintenance mode. Network
 * callbacks and timers post numbered messages to MessageHandler, which calls back into the
 * fragment, so most dialogs are shown from one place. The handler, the Wi-Fi connector, the
 * firmware checker and the dialogShown flag are shared by these paths, and the host activity must
 * be a SettingsOpcActivity because each path casts to it.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

/**
 * A {@code PreferenceFragment} for OPC advanced setting
 */
public class SettingsOpcAdvancedFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	private static final String TAG = SettingsOpcAdvancedFragment.class.getSimpleName();

	/** Message handler class instance */
	private MessageHandler messageHandler = null;
	/** An instance of {@code FirmwareChecker} */
	private FirmwareChecker firmwareInfo = null;
	/** An instance of {@code WifiConnector} */
	private WifiConnector cameraSettings = null;

	/**
	 * Set while the connection-error dialog is up, so overlapping failure callbacks show only one;
	 * cleared in onResume and when that dialog is closed or cancelled.
	 */
	private boolean dialogShown = false;

	// Called when OPC pixel mapping is complete
	private SettingsOpcActivity.ProcessListener mappingListener = new SettingsOpcActivity.ProcessListener() {
		@Override
		public void onProcessProgress(int progress) { }

		@Override
		public void onProcessResult(boolean success) {
			// Message 10 is queued before the result message, so pending state is cleared and
			// progress closed before the result dialog appears.
			if (null != messageHandler) {
				if (messageHandler.hasMessages(11))
					messageHandler.removeMessages(11);
				messageHandler.sendEmptyMessage(10);
			}

			Resources r = getResources();
			String message = r.getString(R.string.IDS_OA_MSG_PIXEL_MAPPING_COMPLETE);
			int msgType = 12;

			if (false == success) {	// failed to do OPC pixel mapping
				message = r.getString(R.string.IDS_OA_MSG_PIXEL_MAPPING_FAILED);
				msgType = 16;
			}

			Message m = Message.obtain();
			m.what = msgType;
			m.obj  = message;
			if (null != messageHandler)
				messageHandler.sendMessage(m);
		}
	};

	/**
	 * Called when the fragment is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each key must exist in settings_opc_advanced, since findPreference returns null
		// otherwise and the following listener call would throw.
		addPreferencesFromResource(R.xml.settings_opc_advanced);

		Resources res = getResources();
		String keyFirmup   = res.getString(R.string.opc_setting_key_firmware);
		String keyMapping  = res.getString(R.string.opc_setting_key_pixel_map);
		String keyReset    = res.getString(R.string.opc_setting_key_reset);

		Preference pf = findPreference(keyFirmup);
		pf.setOnPreferenceClickListener(this);

		pf = findPreference(keyMapping);
		pf.setOnPreferenceClickListener(this);

		pf = findPreference(keyReset);
		pf.setOnPreferenceClickListener(this);
	}

	/**
	 * Called when the fragment is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Cleared on every resume so a flag left set before pausing does not block a new error
		// dialog.
		dialogShown = false;

		Resources res = getResources();

		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(res.getString(R.string.IDS_OA_ADVANCED));

		// A new handler on each resume; its weak reference lets queued messages be dropped once
		// the fragment is gone.
		messageHandler = new MessageHandler(this);

		// The cast requires the host to be a SettingsOpcActivity; each visit sets keepActivityOpen
		// to false.
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
		opcActivity.setKeepActivityOpen(false);

		// Runs after the handler exists, because the reconnect path posts message 15 to it.
		checkConnection();
	}

	/**
	 * Called when the fragment is paused
	 */
	@Override
	public void onPause() {
		// The pixel-mapping timeout and a pending maintenance entry are dropped and progress
		// closed, so neither fires while the screen is paused; onResume checks the connection again.
		cancelPending();

		if (null != messageHandler) {
			if (messageHandler.hasMessages(11))
				messageHandler.removeMessages(11);
			if (messageHandler.hasMessages(15))
				messageHandler.removeMessages(15);
		}

		super.onPause();
	}

	/**
	 * Called when clicked a preference
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the mapping and reset keys are compared; any other key, which among the three
		// listeners set in onCreate is the firmware one, starts the standalone mode sequence.
		String key = preference.getKey();
		Resources res = getResources();
		String keyMapping = res.getString(R.string.opc_setting_key_pixel_map);
		String keyReset   = res.getString(R.string.opc_setting_key_reset);

		if (key.equals(keyMapping)) {
			confirmPixelMapping();
		} else if (key.equals(keyReset)) {
			confirmReset();
		} else {
			enterStandaloneMode();
		}
		// Returning true marks the click as handled.
		return true;
	}

	/**
	 * Check the current connection for camera (opc) and go next if connected
	 */
	private void checkConnection() {
		//check camera connection first
		if (null == cameraSettings) {
			// The connector is fetched once from CameraApplication and reused on later resumes of
			// this fragment instance.
			Application app = getActivity().getApplication();
			cameraSettings = ((CameraApplication)app).getWifiConnector();
		}

		// The stored SSID is the target network; if the database cannot be opened, target keeps
		// its initial value.
		CysaRexDatabase db = new CysaRexDatabase(getActivity()).open();
		String target = "";
		if (null != db) {
			target = db.getWifiSsid();
			db.close();
		}

		// Quotes are stripped from the connected SSID before comparing, so a reported value "CAM"
		// with quotes matches a stored CAM.
		boolean myNetwork = cameraSettings.getConnectedSsid().replace("\"", "").equals(target);

		if (myNetwork) {
			enterMaintenanceMode();
		} else {
			// Not on the camera's network: the application's current camera mode is cleared, a
			// rejoin is started and progress is shown while it runs.
			Application app = getActivity().getApplication();
			((CameraApplication)app).setCurrentCamMode("");
			// Only a callback with result true and event 1 counts as joined; any other combination
			// is handled as a failed join.
			cameraSettings.connectWithHidden(target, "", false, new WifiConnector.ResultListener() {
				@Override
				public void onResult(boolean result, int event) {
					// The callback can arrive after the fragment is detached, so it stops when
					// there is no activity.
					if (null == getActivity()) {
						return;
					}
					if (result && 1 == event) {
						Activity activity = getActivity();
						SettingsOpcActivity opcActivity = (SettingsOpcActivity) activity;
						opcActivity.checkCameraConnection(new SettingsOpcActivity.ConnectListener() {
							@Override
							public void onConnected() {
								// The runnable runs 1000 ms later on the looper of the thread that
								// called onConnected, then asks the activity to bring the camera
								// to a ready state.
								Handler handler = new Handler();
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										Activity activity = getActivity();
										if (null == activity) {
											return;
										}
										SettingsOpcActivity opc = (SettingsOpcActivity) activity;
										// connectThenRun races the 10-second fallback below: if
										// onStateReady arrives while message 15 is still queued,
										// the queued one is removed and 15 is sent at once; if 15
										// already fired or was removed, nothing is sent, so this
										// path enters maintenance mode at most once.
										opc.connectThenRun(new SettingsOpcActivity.StateListener() {
											@Override
											public void onStateReady() {
												if (null != messageHandler) {
													if (messageHandler.hasMessages(15)) {
														messageHandler.removeMessages(15);
														messageHandler.sendEmptyMessage(15);
													}
												}
											}
										});

										if (null != messageHandler) {
											// Fallback so maintenance mode is still tried 10000 ms
											// later if onStateReady never arrives.
											messageHandler.sendEmptyMessageDelayed(15, 10000);
										}
									}
								};

								handler.postDelayed(runnable, 1000);
							}

							@Override
							public void onConnectFailed() {
								if (null == getActivity()) {
									return;
								}
								// Closes progress and drops any queued message 15 so maintenance
								// mode is not entered after the error is shown.
								dismissProgressDialog();
								if (null != messageHandler) {
									if (messageHandler.hasMessages(15))
										messageHandler.removeMessages(15);
								}
								showConnectionError();
							}
						});
					} else {
						dismissProgressDialog();
						if (null != messageHandler) {
							if (messageHandler.hasMessages(15))
								messageHandler.removeMessages(15);
						}
						showConnectionError();
					}
				}
			}, 30000);

			Resources res = getResources();
			showProgressDialog(res.getString(R.string.IDS_OA_CONNECTING));
		}
	}

	/**
	 * Shows connection err dialog
	 */
	private void showConnectionError() {
		// Nothing is shown once the view is gone, and no second dialog opens while one is up.
		if (null == getView()) {
			return;
		} else if (dialogShown) {
			return;
		}

		dialogShown = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources res = getResources();
		String message = res.getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
		builder.setPositiveButton(R.string.IDS_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing or cancelling the dialog finishes the whole activity, so a failed
				// connection leaves the settings screens.
				getActivity().finish();
				dialogShown = false;
			}
		});

		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
				dialogShown = false;
			}
		});

		builder.setMessage(message);
		AlertDialog dlg = builder.create();

		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Switches the camera modes in turn and then fetches the firmware information
	 */
	private void enterStandaloneMode() {
		// Each switch runs only when the previous one returns 200; the first other result closes
		// progress and shows the connection error, so the later steps never run.
		Activity activity = getActivity();
		final SettingsOpcActivity opc = (SettingsOpcActivity)activity;

		Resources res = getResources();
		opc.showProgressDialog(res.getString(R.string.ID_PROCESSING));

		// standalone -> rec -> standalone -> maintenance
		opc.switchCamMode("standalone", new SettingsOpcActivity.SwitchListener() {
			@Override
			public void onSwitchResult(int result) {
				if (200 == result) {
					opc.switchToRecMode(new SettingsOpcActivity.SwitchListener() {
						@Override
						public void onSwitchResult(int result) {
							if (200 == result) {
								opc.switchCamMode("standalone", new SettingsOpcActivity.SwitchListener() {
									@Override
									public void onSwitchResult(int result) {
										if (200 == result) {
											opc.switchCamMode("maintenance", new SettingsOpcActivity.SwitchListener() {
												@Override
												public void onSwitchResult(int result) {
													if (200 == result) {
														// The detach check comes only at the last step,
														// before the two firmware requests.
														if (null == getActivity()) {
															return;
														}
														// Both requests go out back to back without waiting
														// for each other; firmwareInfo must already have
														// been set by enterMaintenanceMode, and the versions
														// body reaches checkFirmwareUpdate through message
														// 14.
														fetchFirmwareMode();
														fetchFirmwareVersions();
													} else {
														opc.dismissProgressDialog();
														showConnectionError();
													}
												}
											});
										} else {
											opc.dismissProgressDialog();
											showConnectionError();
										}
									}
								});
							} else {
								opc.dismissProgressDialog();
								showConnectionError();
							}
						}
					});
				} else {
					opc.dismissProgressDialog();
					showConnectionError();
				}
			}
		});
	}

	/**
	 * Enter the maintenance mode and create new {@code FirmwareChecker} to check the
	 * firmware update control
	 */
	private void enterMaintenanceMode() {
		Activity activity = getActivity();
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
		opcActivity.switchCamMode("maintenance", new SettingsOpcActivity.SwitchListener() {
			@Override
			public void onSwitchResult(int result) {
				// Progress is dismissed whatever the result; only a result other than 200 shows
				// the connection error.
				dismissProgressDialog();

				if (200 != result) {
					showConnectionError();
				}
			}
	    });

		// Taken right after the switch is requested, not in its callback, so firmwareInfo is set
		// even if the switch later fails; the firmware steps read it.
		firmwareInfo = opcActivity.getFirmwareChecker();
	}

	/**
	 * Fetch firmware version for Lens to check updating
	 */
	private void fetchFirmwareVersions() {
		Activity activity = getActivity();
		final SettingsOpcActivity opc = (SettingsOpcActivity)activity;
		// Each request creates its own CameraApi with the same arguments and its own callback.
		CameraApi api = new CameraApi(opc, "http://192.168.0.10", "OlympusCameraKit", 10000);

		api.setCallback(new HttpCallbacks.ResponseListener() {

			@Override
			public String onProgress(long current, long total) { return null; }

			@Override
			public void onSuccess(int statusCode, Map<String, String> header, byte[] body) {
                // On HTTP 200 progress is closed and the raw body is handed to the handler as
                // message 14; any other status, or onFailure, closes progress and shows the
                // connection error.
                if (HttpURLConnection.HTTP_OK == statusCode) {
					Activity activity = getActivity();
					SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                	opcActivity.dismissProgressDialog();

                	Message m = Message.obtain();
                	m.what = 14;
                	m.obj  = body;
                	if (null != messageHandler)
                		messageHandler.sendMessage(m);
                } else {
					Activity activity = getActivity();
					SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                	opcActivity.dismissProgressDialog();
                	showConnectionError();
                }
            }

			@Override
			public void onFailure(int statusCode, Throwable error, int vendorCode) {
				String errStr = "SettingsOpcAdvancedFragment.getFrmVersions error statusCode:" + statusCode + " venderCode:" + vendorCode;

                Activity activity = getActivity();
                SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                opcActivity.dismissProgressDialog();
                showConnectionError();
            }
        });

		api.getFirmwareVersions();
	}

	/**
	 * Fetch firmware mode to set the update mode next
	 */
	private void fetchFirmwareMode() {
		Activity activity = getActivity();
		final SettingsOpcActivity opc = (SettingsOpcActivity)activity;
		CameraApi api = new CameraApi(opc, "http://192.168.0.10", "OlympusCameraKit", 10000);

		api.setCallback(new HttpCallbacks.ResponseListener() {

			@Override
			public String onProgress(long current, long total) { return null; }

			@Override
			public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    // On 200 the body is only parsed into firmwareInfo; progress is left open here
                    // and closed by the versions response.
                    firmwareInfo.parseProductIds(body);
                } else {
					Activity activity = getActivity();
					SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                	opcActivity.dismissProgressDialog();
                	showConnectionError();
                }
            }

			@Override
			public void onFailure(int statusCode, Throwable error, int vendorCode) {
				String errStr = "SettingsOpcAdvancedFragment.getFirmupMode error statusCode:" + statusCode + " venderCode:" + vendorCode;

                Activity activity = getActivity();
                SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                opcActivity.dismissProgressDialog();
                showConnectionError();
            }
        });

		api.setFirmwareUpdateMode();
	}

	/**
	 * Check whether the update control needed by the number of lenses and free space or not
	 * if it gets OK, show the firmware update control
	 * @param jsData The result of firmware query command
	 */
	private void checkFirmwareUpdate(byte[] jsData) {
		Activity activity = getActivity();
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;

		Resources res = getResources();
		// The versions body is parsed into the same firmwareInfo, then two gates apply in order:
		// more than one firmware entry blocks the update, and so does getFreeSpace below
		// 500*1024*1024 = 524,288,000. For example a count of 2 stops at the first check, while a
		// count of 1 with 600*1024*1024 free passes both.
		firmwareInfo.parseProductIds(jsData);

		if (1 < firmwareInfo.getFirmwareCount()) {	// can't update
			String errStr = res.getString(R.string.IDS_OA_MSG_UPDATE_LENSES); // cannot update
			showMessageDialog(errStr);
			return;
		} else if (500*1024*1024 > Utilities.getFreeSpace()) {
			String errStr = res.getString(R.string.IDS_OA_ERR_UPDATE_NO_ENOUGH_STRAGE);
			showMessageDialog(errStr);
			return;
		}

		// Reached only when both checks pass; the activity opens the firmware setting screen by
		// its preference key.
		opcActivity.showSettingFragment(res.getString(R.string.opc_setting_key_firmware));
	}

	/**
	 * Gets confirmation for reset
	 */
	private void confirmReset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources res = getResources();
		String message = res.getString(R.string.IDS_OA_FORMAT_INFO);

		// The reset runs only from the positive button; the negative button just closes the
		// dialog.
		builder.setPositiveButton(res.getString(R.string.IDS_OA_OPC_RESET), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetCamera();
			}
		});

		builder.setNegativeButton(R.string.ID_CANCEL, null);

		builder.setMessage(message);
		AlertDialog dlg = builder.create();

		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Send command to reset Lens
	 */
	private void resetCamera() {
		Activity activity = getActivity();
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;

		CameraApi api = new CameraApi(opcActivity, "http://192.168.0.10", "OlympusCameraKit", 10000);
		api.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public String onProgress(long current, long total) { return null; }

			@Override
			public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                // No progress dialog is shown for the reset; on 200 the completion text goes
                // through the handler as message 12, while any other status or onFailure shows the
                // connection error.
                if (HttpURLConnection.HTTP_OK == statusCode) {
					Activity  activity = getActivity();
					SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
					// Marked before the completion message is posted, even when no handler exists
					// to show it, so the settings screens reload the reset values from the camera.
					opcActivity.setCameraLocked(true);

                	Resources r = getResources();
                	String resetComp = r.getString(R.string.IDS_OA_MSG_RESET_COMPLETE);
                	Message m = Message.obtain();
                	m.what = 12;
                	m.obj  = resetComp;
                	if (null != messageHandler)
                		messageHandler.sendMessage(m);
                } else {
                	showConnectionError();
                }
            }

			@Override
			public void onFailure(int statusCode, Throwable error, int vendorCode) {
				String errStr = "SettingsOpcAdvancedFragment.opcReset error statusCode:" + statusCode + " venderCode:" + vendorCode;

				showConnectionError();
			}
		});

		api.reset();
	}

	/**
	 * Gets confirmation for OPC pixel mapping
	 */
	private void confirmPixelMapping() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources res = getResources();
		String message = res.getString(R.string.IDS_OA_MSG_START_PIXEL_MAPPING);

		builder.setPositiveButton(R.string.IDS_OA_START, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPixelMapping();
			}
		});

		builder.setNegativeButton(R.string.ID_CANCEL, null);

		builder.setMessage(message);
		AlertDialog dlg = builder.create();

		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Executes OPC pixel mapping
	 */
	private void startPixelMapping() {
		Activity activity = getActivity();
		final SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;

		// Set before the request is sent, so a result reported by the activity reaches
		// mappingListener.
		opcActivity.setProgressListener(mappingListener);

		Resources res = getResources();
		String message = res.getString(R.string.ID_PROCESSING);
		opcActivity.showProgressDialog(message);

		CameraApi api = new CameraApi(opcActivity, "http://192.168.0.10", "OlympusCameraKit", 10000);
		api.setCallback(new HttpCallbacks.ResponseListener() {
			@Override
			public String onProgress(long current, long total) { return null; }

			@Override
			public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    if (null != messageHandler) {
                    	// A 200 only means mapping started: message 11 is armed for 3*60*1000 =
                    	// 180,000 ms. If mappingListener reports first it removes 11; otherwise 11
                    	// fires, cancels pending work and closes progress without a result dialog.
                    	messageHandler.sendEmptyMessageDelayed(11, 3 * 60 * 1000);
                    }
                } else {
					Activity activity = getActivity();
					SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
                	opcActivity.dismissProgressDialog();
                	showConnectionError();
                }
            }

			@Override
			public void onFailure(int statusCode, Throwable error, int vendorCode) {
				String errStr = "SettingsOpcAdvancedFragment.pixelMapping error statusCode:" + statusCode + " venderCode:" + vendorCode;

				Activity activity = getActivity();
				SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
            	opcActivity.dismissProgressDialog();

                showConnectionError();
            }
        });

		api.pixelMapping();
	}

	/**
	 * Displays progress dialog
	 * @param message Message string for progress dialog
	 */
	private void showProgressDialog(String message) {
		// Used only by the connection path; the tag lookup keeps at most one such dialog, so a
		// second call while one is shown does nothing and keeps the first message.
		if (null == getView()) {
			return;
		}

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("CustomDialog:Progress");

		if (null == fragment || !(fragment instanceof CustomDialogFragment)) {
			CustomDialogFragment customDialog = CustomDialogFragment.newInstance(16, message, null, null, false);
			customDialog.setTag(0);
			customDialog.show(fragmentManager, "CustomDialog:Progress");
		}
	}

	/**
	 * Displays an error dialog
	 * @param message Message string for message dialog
	 */
	private void showErrorDialog(String message) {
		// Shows message 16 (pixel-mapping failure); unlike showConnectionError, Close only
		// dismisses the dialog and leaves the activity open.
		if (null == getView()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.IDS_CLOSE, null);
		builder.setMessage(message);

		AlertDialog dlg = builder.create();
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Displays a message dialog
	 * @param message Message string for message dialog
	 */
	private void showMessageDialog(String message) {
		// Used for message 12 and by checkFirmwareUpdate; OK only dismisses the dialog.
		if (null == getView()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ID_OK, null);
		builder.setMessage(message);

		AlertDialog dlg = builder.create();
		dlg.show();
		Utilities.applyLargeText(dlg);
	}

	/**
	 * Cancels the process which is pending
	 */
	private void cancelPending() {
		// Messages 10 and 11 and onPause all land here: the mapping timeout is dropped, the
		// activity's result listener cleared and the activity's progress dialog closed.
		if (null != messageHandler) {
			if (messageHandler.hasMessages(11)) {
				messageHandler.removeMessages(11);
			}
		}

		Activity activity = getActivity();
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;

		opcActivity.setResultListener(null);
		opcActivity.dismissProgressDialog();
	}

	/**
	 * Dismisses progress dialog
	 */
	private void dismissProgressDialog() {
		Activity activity = getActivity();
		SettingsOpcActivity opcActivity = (SettingsOpcActivity)activity;
		// Also clears the activity's result listener, then closes only the dialog tagged
		// CustomDialog:Progress in this fragment's manager.
		opcActivity.setResultListener(null);

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("CustomDialog:Progress");

		if (null != fragment && fragment instanceof CustomDialogFragment) {
			((CustomDialogFragment)fragment).dismiss();
		}
	}

	/**
	 * A handler class to process the messages such as the UI component controls
	 */
	static class MessageHandler extends Handler {
		/**
		 * Weak so queued or delayed messages, such as the 3-minute message 11, do not keep a
		 * destroyed fragment in memory; once it is cleared, messages are dropped.
		 */
		WeakReference<SettingsOpcAdvancedFragment> fragment;

		MessageHandler(SettingsOpcAdvancedFragment f) {
			fragment = new WeakReference<SettingsOpcAdvancedFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsOpcAdvancedFragment object = fragment.get();

			if (null == object)
				return;

			// 10 and 11 cancel pending work, 12 shows a plain message, 13 the connection error, 14
			// runs the firmware check on the versions body, 15 enters maintenance mode and 16
			// shows an error message; other codes are ignored.
			switch (msg.what) {
			case 10:
				object.cancelPending();
				break;
			case 11://timeout waiting for the pixel mapping result
				object.cancelPending();
				break;
			case 12:
				object.showMessageDialog((String)msg.obj);
				break;
			case 13:
				object.showConnectionError();
				break;
			case 14:
				object.checkFirmwareUpdate((byte[])msg.obj);
				break;
			case 15:
				object.enterMaintenanceMode();
				break;
			case 16:
				object.showErrorDialog((String)msg.obj);
				break;
			}
		}
	}
}
