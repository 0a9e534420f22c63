/*
 * Runs a remote shooting screen for a camera reached over Wi-Fi: it shows live view frames, lets
 * the user tap to focus, zoom optically and digitally, and take pictures, then downloads and
 * stores the result. Most camera requests use a new CameraApi object per call, whose callbacks
 * update the activity's fields. Camera push events arrive through connectionListener and are
 * replayed on the main thread by recvCamEvent. MessageHandler turns delayed message codes into
 * calls back into the activity. teardown empties that queue and nulls uiHandler, after which most
 * callbacks stop scheduling further work.
 */
package jp.garvefen.oacentral.remocon;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MotionEventCompat;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import camera.control.CameraApi;
import camera.control.HttpCallbacks.ResponseListener;
import liveview.stream.LiveViewBuffer;
import liveview.stream.LiveViewController;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.CameraApplication.ResultListener;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.CameraCommandTask;
import jp.garvefen.oacentral.util.DebugLog;
import jp.garvefen.oacentral.util.OrientationSensor;
import jp.garvefen.oacentral.util.PeriodicTimer;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.AfFrameView;
import jp.garvefen.oacentral.view.AutoAngleRelativeLayout;
import jp.garvefen.oacentral.view.CustomDialogFragment;
import jp.garvefen.oacentral.view.CustomDialogFragment.DialogListener;
import jp.garvefen.oacentral.view.LiveView;
import jp.garvefen.oacentral.view.ZoomPanelView;

import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All screen state lives in instance fields shared by the touch listeners, the CameraApi callbacks
 * and MessageHandler; applyFrame and changeAngle are the only synchronized methods.
 */
public class RemoconActivity extends FragmentActivity {
	
	private static final String				TAG                  			= RemoconActivity.class.getSimpleName();
	
	/**
	 * Static so the TagCallback subclasses in switchCamMode and switchCamModeRec can record the
	 * camera mode; it is assigned in onCreate.
	 */
	private static CameraApplication	app					= null;
	
	private static final String				connectString					= "http://192.168.0.10";
	
	private static final String				CONNECT_USER_AGENT				= "OlympusCameraKit";
	
	/**
	 * Bundle key under which onSaveInstanceState stores digitalZoom so onRestoreInstanceState can
	 * bring it back after the activity is recreated.
	 */
	private static final String				FLOAT_BUNDLE_DIGITALZOOM		= "OACENTRAL_DIGITAL_ZOOM";
	
	/**
	 * Names of private app files: onPhotoTaken writes the preview bytes to the first before
	 * launching RecViewActivity; onResume decodes the second as the play-button thumbnail and
	 * teardown deletes it.
	 */
	private static final String 			SHARED_PREFERENCE_RECVIEW		= "Recview.jpg";
	private static final String 			SHARED_PREFERENCE_THUMBNAIL		= "Thumbnail.jpg";
	
	private static final String 			TAKE_MODE_IAUTO					= "iAuto";
	
	/**
	 * Values for the camera's DESTINATION_FILE property; switchToTakeMode pairs the first with
	 * destination 1 and the second with destination 2.
	 */
	private static final String 			DESTINATION_CAMERA					= "DESTINATION_FILE_MEDIA";
	private static final String 			DESTINATION_DEVICE					= "DESTINATION_FILE_WIFI";
	
	/**
	 * Fragment tags used to look up a dialog already on screen, so each show method skips creating
	 * a second dialog of the same kind while one is present.
	 */
	private static final String				DIALOG_TAG_MESSAGE				= "CustomDialog:Message";
	private static final String				DIALOG_TAG_PROGRESS				= "CustomDialog:Progress";
	private static final String				DIALOG_TAG_TIMEOUT				= "CustomDialog:TimeoutLV";
	
	/**
	 * Request code for RecViewActivity; onActivityResult treats result code 100 as a request to
	 * tear down and finish.
	 */
	private static final int				REQEST_FILE_DESTINATION			= 10;
	
	/**
	 * Command codes handed to CameraCommandTask by the blocking helpers lockAfPosition,
	 * releaseAfPosition, releaseLockAfPosition, stopLiveviewSync and setAfPosition.
	 */
	private static final int				CMD_STOP_LIVEVIEW				= 5;
	private static final int				CMD_SET_AF_POSITION				= 6;
	private static final int				CMD_RELEASE_AF_POSITION			= 7;
	private static final int				CMD_LOCK_AF_POSITION			= 8;
	private static final int				CMD_RELEASE_LOCK_AF				= 9;
	
	/**
	 * Bit flags for enableButtons: each set bit enables one control group and each clear bit
	 * disables it, so UI_ALL enables everything and 0 disables every control that enableButtons
	 * touches.
	 */
	private static final int				UI_ZOOMPANEL_SCROLL				= 0x4;
	private static final int				UI_ZOOMPANEL_OPEN				= 0x8;
	private static final int				UI_CAPTURE						= 0x40;
	private static final int				UI_PLAYMENU						= 0x100;
	private static final int				UI_ALL							= 0xffff;
	
	/**
	 * Message codes dispatched by MessageHandler.handleMessage; they must stay distinct because
	 * hasMessages and removeMessages select pending messages only by this code.
	 */
	private static final int				STREAM_FRAME_RECEIVED				= 0x1;
	
	private static final int 				UPDATE_CAMERA_INFO				= 0x2;
	
	private static final int 				RESET_FRAME						= 0x3;
	
	private static final int 				REC_VIEW_IMG					= 0x4;
	
	private static final int				STORE_IMAGE						= 0x5;
	
	private static final int				CAPTURE_RECENT_VIEW					= 0x8;
	
	/**
	 * Armed for 10 s by startTake and setOpticalZoom and for 5 s by startStandaloneMode; if it
	 * fires, the handler reports a connection failure, clears zoomInProgress and slides the
	 * shutter open.
	 */
	private static final int 				CAPTURE_TIMEOUT_VALUE			= 0xa;
	
	private static final int 				INVALID_LENS_FAILURE			= 0xb;
	
	private static final int 				EXTEND_LENS_DIALOG			= 0xc;
	
	private static final int 				UPDATE_CAMERA_STATUS				= 0xd;
	
	private static final int 				START_CAPTURE_RETRY				= 0xf;
	
	/**
	 * Re-armed for 30 s by every accepted live view frame, so it only fires when the stream
	 * stalls; the handler then shows the timeout dialog.
	 */
	private static final int 				LIVEVIEW_TIMEOUT_VALUE				= 0x10;
	
	private static final int 				TAKE_TIMEOUT_VALUE				= 0x11;
	
	/**
	 * Milliseconds the back-key toast stays fully visible before its fade starts; together with
	 * the fade, a second back press within about 2300 ms exits.
	 */
	private static final int ToastDelay=2000;
	
	/**
	 * Fade length in milliseconds, shared by the toast and by the alpha and slide animations in
	 * animatePanel.
	 */
	private static final int fadeDelay=300;
	
	/**
	 * Set by afTouchListener when the AF frame is pressed while its frame type has bit 2 or bit 4
	 * set.
	 */
	private boolean afFrameTouched;
	
	private WifiConnector					wifiInfo;
	
	private int								lastEventId;
	
	private int targetOpticalZoom;
	
	private LiveViewController liveViewCtl = null;
	
	private OrientationSensor orientation = null;
	
	/**
	 * Device rotation used by every view/camera coordinate conversion; rotateLayouts stores each
	 * new value and reports of plus or minus 180 are dropped before reaching it.
	 */
	private int deviceAngle = 90;
	
	private MessageHandler uiHandler=null;
	
	/**
	 * Port for the live view stream; startLiveViewStream replaces it with the value checkPort
	 * returns, and startLiveview sends it to the camera.
	 */
	private int liveViewPort = 0;
	
	/**
	 * Cache of camera property values, created on the first onResume; getValue results drive
	 * manual-focus handling and the touch effective area.
	 */
	private DescriptorStore descriptors=null;
	
	private CameraStatus cameraStatus=null;
	
	/**
	 * Panel currently slid open, or null; closeOpeningView hides it and unpresses the button that
	 * toggleZoomPanel stored in its tag.
	 */
	private View openedView=null;
	
	private RemoteConnection remoteConnection = null;
	
	/**
	 * View coordinates of the last AF tap; a value of 0 on either axis is read by rotateAfAeFrame
	 * and the orientation listener as no frame placed.
	 */
	private float touchX=0f;
	
	private float touchY=0f;
	
	/**
	 * Camera-space coordinates matching touchX and touchY, produced by convertViewToCam; -1 until
	 * the first accepted tap.
	 */
	private int								afCamX								= -1;
	
	private int								afCamY								= -1;
	
	/**
	 * Stream rotation in degrees (0, 90, 180 or 270), recomputed by applyFrame from each frame's
	 * orientation code.
	 */
	private int camAngle= 0;
	
	/**
	 * Stream rotation at the moment of capture, stays -1 until push event 103 or 108 sets it; it
	 * is passed to RecViewActivity as CaptureAngle.
	 */
	private int								captureAngle						= -1;
	
	/**
	 * Index 0 equal to 1 turns on the mirrored mapping in applyFrame and both coordinate
	 * conversions; index 1 is an angle compared with deviceAngle after 180 is folded to 0.
	 */
	private int[]							mirrorState							= new int[2];
	
	private boolean							bMirrorFlag							= false;
	
	/**
	 * Position of the last ACTION_DOWN inside the live view; ACTION_UP counts as a tap only within
	 * 10 px of it on each axis.
	 */
	private Point							touchAnchor							= new Point();
	
	/**
	 * AF state: 0 means no position set and 1 follows a tap handled by handleLiveViewTouch; 2 is
	 * treated as its own state by prepareAfFrame, handleFocusResult and push event 130, and taps
	 * are ignored while it holds.
	 */
	private int								afMode						=0;
	
	/**
	 * capture and onShutterReleased take their single-shot path only when this equals 1.
	 */
	private int								captureSeq									= 1;
	
	/**
	 * Digital zoom as a factor where 1.0 means none; requests and the zoom panel use hundredths,
	 * so 1.5 is sent as 150.
	 */
	private float digitalZoom=1.0f;
	
	private PeriodicTimer zoomTimer = null;
	
	/**
	 * Preview JPEG bytes from getRecView; while non-null, onPhotoTaken saves them and opens
	 * RecViewActivity instead of just re-enabling buttons.
	 */
	private byte[] recViewBytes = null;	
	
	/**
	 * Set by onCameraReady; onFrameReceived drops every frame until then.
	 */
	private boolean 					started = false;
	
	/**
	 * True while RecViewActivity is being shown or returned from: teardown stops after cleaning
	 * the stream, onPause and onUserLeaveHint do not finish, and a successful startLiveview calls
	 * onCameraReady.
	 */
	private boolean awaitingResult = false;
	
	/**
	 * Makes onWindowFocusChanged register listeners and fix the initial angle only on the first
	 * focus change.
	 */
	private boolean needsInit=true;
	
	/**
	 * Set by the first teardown call so later calls return at once; dialogs refuse to show while
	 * it is set, and onResume clears it.
	 */
	private boolean tearingDown=false;
	
	/**
	 * 10 after RecViewActivity has been launched, reset to 0 in onActivityResult; non-zero makes
	 * onPhotoTaken skip the preview and savePhoto skip the progress dialog.
	 */
	private int saveState=0;
	
	/**
	 * Last focal length known to the activity; a frame reporting a different value triggers the
	 * panel refresh in onFrameReceived.
	 */
	private int  lastOpticalZoom= 0;
	
	/**
	 * True from a zoom-panel optical request until 300 ms after push event 122, a request failure
	 * or the capture timeout; while true, new optical requests, frame-driven panel refresh and
	 * scheduleZoomRefresh are skipped.
	 */
	private boolean zoomInProgress=false;
	
	/**
	 * Free-space value carried by each frame, -1 before the first; 0 blocks capture and shows a
	 * storage warning when saving to the camera.
	 */
	private int freeSpace=-1;
	
	/**
	 * True while the back-key toast is visible, so the next back press exits instead of showing
	 * the toast again.
	 */
	private boolean exitArmed=false;
	
	/**
	 * False while the lens state disables zooming; enableButtons then leaves the zoom button alone
	 * so it stays disabled.
	 */
	private boolean zoomEnabled=true;
	
	/**
	 * Electric-zoom flag from the previous panel refresh; when the current flag differs, the
	 * refresh falls into the branch that closes the panel and disables zoom.
	 */
	private boolean lensWasMounted = false;
	
	/**
	 * Counts finished downloads: the preview adds 1 and a saved full image adds 2, so with device
	 * destination onPhotoTaken proceeds only at 3, when both have completed.
	 */
	private int photoCount=0;
	
	/**
	 * Status flags from each frame; bit 0x10 makes capture show the card-error message instead of
	 * shooting.
	 */
	private int cardFlags=0;
	
	/**
	 * Cleared at the start of teardown and set again when startLiveview succeeds; onFrameReceived
	 * drops frames while it is false.
	 */
	private boolean liveviewReady = true;
	
	/**
	 * Property names queued for the next getDescList, which sends them all in one request and then
	 * clears the list.
	 */
	private ArrayList<String> propNames=new ArrayList<String>();
	
	/**
	 * True once onResume finds a connected SSID and false after a Wi-Fi disconnect; every camera
	 * request method returns early while it is false.
	 */
	private boolean connected=false;
	
	/**
	 * Makes checkStorage show the save-to-device notice only once.
	 */
	private boolean ignoreNoCard=false;
	
	/**
	 * Set once a storage shortage has been reported, so onFrameReceived does not repeat its
	 * warning on every frame.
	 */
	private boolean warnNoStorage=false;
	
	/**
	 * True from capture until startTake's callback, so repeated shutter presses do not start a
	 * second take.
	 */
	private boolean capturing=false;
	
	/**
	 * 0 before take mode is set up, 1 when pictures go to the camera card, 2 when they go to the
	 * device; 2 skips every card check.
	 */
	private int destination=0;
	
	/**
	 * Callback run by push event 201; switchCamMode and switchCamModeRec store it just before
	 * sending their request.
	 */
	private ModeListener modeListener=null;
	
	/**
	 * Consumes every touch so taps on the progress overlay do not reach views beneath it.
	 */
	private View.OnTouchListener noOpTouch=new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Returns false so the event still reaches the frame view; it only records afFrameTouched on
	 * ACTION_DOWN when frame type bit 2 or 4 is set.
	 */
	private View.OnTouchListener afTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
				int status=((AfFrameView)v).getFrameType();
				if ((status & 2) != 0 || (status & 4) != 0) {
					afFrameTouched=true;
				}
			}
			return false;
		}
	};
	
	/**
	 * In manual focus the touch only closes an open panel and is not consumed; otherwise
	 * handleLiveViewTouch decides whether it becomes an AF tap.
	 */
	private View.OnTouchListener liveViewTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final LiveView tv=findViewById(R.id.liveView);
			final int viewWidth=tv.getWidth();
			final int viewHeight=tv.getHeight();
			int size=liveviewSize();
			ImageUtils.calcCropRect(viewWidth, viewHeight, size >> 8, size & 0xff, deviceAngle, camAngle);
			if (descriptors.getValue("FOCUS_STILL").equals("FOCUS_MF")) {
				dismissOverlay();
				return false;
			}
			return handleLiveViewTouch(event);
		}
	};
	
	/**
	 * Optical zoom is sent only when no zoom is running, the lens has electric zoom, the value is
	 * positive and differs from lastOpticalZoom; all buttons stay disabled until onZoomSettled.
	 */
	private ZoomPanelView.PositionListener zoomPanelListener=new ZoomPanelView.PositionListener() {
		@Override
		public void onPositionChanged(int opticalZoom, int digitalZoom) {
			if (null == cameraStatus) return;
			if (zoomInProgress == false
					&& cameraStatus.isElectricZoom()
					&& 0 < opticalZoom
					&& lastOpticalZoom!=opticalZoom) {
				zoomInProgress = true;
				targetOpticalZoom = opticalZoom;
				setOpticalZoom(opticalZoom);
				enableButtons(0);
			}
			// The panel reports digital zoom in hundredths, so 150 is compared against 1.5 and
			// only a change sends a request.
			if (RemoconActivity.this.digitalZoom!=digitalZoom / 100f) {
				setDigitalZoom(digitalZoom);
			}
		}
	};
	
	/**
	 * On ACTION_DOWN an open panel is closed first and the touch is then not consumed, so the
	 * press that closes something does not also toggle the zoom panel.
	 */
	private View.OnTouchListener zoomSettingsTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (dismissOverlay()) return false;
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				toggleZoomPanel(v);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setPressed(false);
				break;
			default:
				break;
			}
			v.performClick();
			return true;
		}
	};
	
	private View.OnClickListener closeListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Card checks and the capture start on ACTION_DOWN, not on release; up, cancel and outside
	 * only clear the pressed look.
	 */
	private View.OnTouchListener shutterTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dismissOverlay();
				v.setPressed(true);
				checkCardInfo();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setPressed(false);
				break;
			default:
				break;
			}
			v.performClick();
			return true;
		}
	};
	
	/**
	 * Release on the play button runs onPhotoTaken, which opens the preview when preview bytes are
	 * available.
	 */
	private View.OnTouchListener playTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dismissOverlay();
				v.setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				onPhotoTaken();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setPressed(false);
				break;
			default:
				break;
			}
			v.performClick();
			return true;
		}
	};
	
	/**
	 * Only ACTION_DOWN passes through, after closing any open panel; every other action is
	 * consumed.
	 */
	private View.OnTouchListener operationTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_DOWN!=event.getAction()) {
				v.performClick();
				return true;
			}
			dismissOverlay();
			return false;
		}
	};
	
	/**
	 * Scale between camera pixels and view pixels, overwritten by each convertCamToView call.
	 */
	private float viewScale=1f;
	
	/**
	 * Remote-connection callbacks: errors are ignored and only data with key 2 is forwarded, with
	 * the event id carried in value.
	 */
	RemoteConnection.ConnectionListener connectionListener = new RemoteConnection.ConnectionListener() {
		@Override
		public void onError(Exception cause) {
		}
		
		@Override
		public void onData(int key, int value, byte[] data) {
			if (2 == key) recvCamEvent(value, data);
		}
	};
	
	/**
	 * Queue of destination paths for full-size saves: savePhoto appends, onPhotoReceived takes the
	 * oldest on success and drops the newest on failure; while it is non-empty onPhotoTaken waits.
	 */
	private List<String> marStoreImagePath=new ArrayList<String>();
	
	/**
	 * Handles dialog buttons by the tag each dialog was given; the button type is not consulted.
	 */
	private DialogListener dialogListener=new DialogListener() {
		@Override
		public void onButtonClick(int dialogTag, int buttonType) {
			switch (dialogTag) {
				case 1:
				{
					// Aborts the current camera operation with a 500 ms timeout.
					new CameraApi(RemoconActivity.this, connectString, CONNECT_USER_AGENT, 500).abort();
					break;
				}
				case 3:
				case 99:
				{
					// Stops camera push events first and finishes with result 100 only from the
					// stop callback.
					getApp().stopPushEvent(new ResultListener() {
						@Override
						public void onResult(int result) {
							setResult(100);
							finish();
						}
					});
					break;
				}
				case 4: 
				{
					// Tears down, switching the camera to standalone only while still connected,
					// before finishing.
					teardown(connected);
					setResult(100);
					finish();
					break;
				}
				case 6:	
				{
					powerOff();
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Set by getDescList when BATTERY_LEVEL is in the batch, so its success callback also runs the
	 * battery check.
	 */
	private boolean batteryQueried=false;
	
	/**
	 * Failed TAKE_DRIVE=DRIVE_NORMAL attempts so far; sendCommand retries up to 5 times and resets
	 * it after the last failure.
	 */
	private int		retryCount				= 0;
	
	public RemoconActivity() {
		new AutoAngleRelativeLayout.AutoAngleListener() {
			@Override
			public void onAngleChanged(int angle) {
				changeAngle(angle);
			}
		};
	}
	
	/**
	 * Runs from RESET_FRAME 5 s after setAfPosition unless a focus result cancels it first; it
	 * releases the position and hides the frame.
	 */
	private void resetAfFrame() {
		releaseAfPosition();
		((AfFrameView)findViewById(R.id.imgAfFrame)).setVisibility(View.INVISIBLE);
		afMode=0;
	}
	
	/**
	 * Reached through UPDATE_CAMERA_INFO after the digital zoom scope is read, or directly from
	 * startLiveview when returning from the preview.
	 */
	private void onCameraReady() {
		refreshZoom();
		if (awaitingResult) {
			awaitingResult=false;
			Handler handler=uiHandler;
			// Returning from the preview, the top layout is shown 500 ms later through
			// CAPTURE_RECENT_VIEW instead of at once.
			if (handler!=null) handler.sendEmptyMessageDelayed(CAPTURE_RECENT_VIEW, 500);
		} else {
			showRemoconTop();
		}
		// From here onFrameReceived accepts frames, provided liveviewReady is also set.
		started = true;
		showProgress(false,false,false,null);
		refreshAll();
	}
	
	/**
	 * awaitingResult is set so that the next successful startLiveview calls onCameraReady; result
	 * code 100, with or without the preview request code, instead tears down without a mode switch
	 * and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		awaitingResult=true;
		saveState=0;
		if (REQEST_FILE_DESTINATION==requestCode && 100==resultCode) {
			awaitingResult=false;
			teardown(false);
			setResult(resultCode);
			finish();
		}
		if (resultCode==100) {
			awaitingResult=false;
			teardown(false);
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remocon);
		
		// Created before any request so early callbacks have a handler to post to.
		uiHandler=new MessageHandler(this);
		
		mirrorState[0] = 0;
		mirrorState[1] = 0;
		
		// Each of these panels is set to follow device rotation with animation when it exists in
		// the layout.
		AutoAngleRelativeLayout panel=findViewById(R.id.layoutSettingsTopClose);
		if (panel!=null) {
			panel.setAutoAngleEnabled(true);
			panel.setRotationAnimated(true);
		}

		panel=findViewById(R.id.layoutTimerStop);
		if (panel!=null) {
			panel.setAutoAngleEnabled(true);
			panel.setRotationAnimated(true);
		}

		panel=findViewById(R.id.layoutCaptureMes);
		if (panel!=null) {
			panel.setAutoAngleEnabled(true);
			panel.setRotationAnimated(true);
		}

		panel=findViewById(R.id.layoutProgressRotate);
		if (panel!=null) {
			panel.setAutoAngleEnabled(true);
			panel.setRotationAnimated(true);
		}
		
		// Clears the download cache on each create, removing any download.jpg left by an earlier
		// session.
		String dirPath = ImageUtils.getCacheDir();
		ImageUtils.deleteRecursively(new File(dirPath));

		app = getApp();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first back press only shows the toast and arms exitArmed; a press while armed hides
		// the toast, tears down and finishes.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (!exitArmed) {
				showToast(R.string.IDS_MSG_TAP_AGAIN_TO_EXIT, ToastDelay);
				return true;
			}
			TextView toast=findViewById(R.id.txtToast);
			toast.clearAnimation();
			toast.setAlpha(1f);
			toast.setVisibility(View.INVISIBLE);
			exitArmed=false;
			awaitingResult=false;
			teardown(connected);
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// On API level 26 and above the orientation is forced to portrait while paused and back to
		// landscape in onResume.
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The disconnect receiver is unregistered before teardown so a disconnect during cleanup
		// does not raise the disconnect dialog.
		wifiInfo.unregisterDisconnectReceiver();

		teardown(connected);
		
		// When the screen is off, the application is flagged with camera mode active and the
		// activity finishes unless the preview is in front.
		boolean screenOn=((PowerManager)getSystemService("power")).isScreenOn();
		if (!screenOn) {
			((CameraApplication)getApplication()).setCamModeActive(true);
			if (!awaitingResult) finish();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.trace();
		// Bundle.getFloat returns 0 when the key is missing, which would leave digitalZoom at 0
		// rather than 1.0.
		digitalZoom=savedInstanceState.getFloat(FLOAT_BUNDLE_DIGITALZOOM);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		wifiInfo = getApp().getWifiConnector();
		
		// Reuses an existing remote client by attaching the listener, or connects a new one and
		// starts push events.
		remoteConnection = getApp().getRemoconClient();
		Bitmap thumb = null;
		if (remoteConnection!=null) {
			getApp().setRemoconThread(connectionListener);
		} else {
			getApp().connectRemocon();
			remoteConnection = getApp().getRemoconClient();
			if (remoteConnection!=null) remoteConnection.setListener(connectionListener);
			getApp().startPushEvent(null);
		}
		
		// Without a connected SSID the method stops here, before connected is set, so no camera
		// request or stream starts.
		if (wifiInfo.getConnectedSsid().isEmpty()) {
			return;
		}
		connected=true;
		// Cleared so that the next teardown runs fully again; the handler is recreated because
		// teardown nulls it.
		tearingDown=false;
		if (uiHandler==null) uiHandler=new MessageHandler(this);
		
		// A Wi-Fi drop marks the activity disconnected, which stops all later requests, and shows
		// the disconnect dialog.
		wifiInfo.setDisconnectListener(new WifiConnector.DisconnectListener() {
			@Override
			public void onDisconnected() {
				connected=false;
				showDisconnectDialog();
			}
		});
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (descriptors==null) descriptors=new DescriptorStore(getApplicationContext());
		if (cameraStatus==null) cameraStatus=new CameraStatus();
		// openFileInput throws when no thumbnail exists yet; the exception is caught and thumb
		// stays null, leaving the play button hidden.
		try {
			FileInputStream fis = openFileInput(SHARED_PREFERENCE_THUMBNAIL);
			thumb = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (thumb != null) {
			ImageView imgCaptureTumb = findViewById(R.id.imgCaptureTumb);
			imgCaptureTumb.setImageBitmap(thumb);
			findViewById(R.id.layoutPlayButton).setVisibility(View.VISIBLE);
		}
		
		initOrientationSensor();
		findViewById(R.id.layoutRemoconTop).setVisibility(View.INVISIBLE);
		
		// Passing true makes the controller's onStop start the standalone, date, rec-mode and
		// take-mode setup chain.
		startLiveViewStream(true);
		
		enableButtons(UI_ALL);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.trace();
		outState.putFloat(FLOAT_BUNDLE_DIGITALZOOM, digitalZoom);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Leaving by Home tears down and finishes unless the preview activity is the reason the
		// screen is leaving.
		if (!awaitingResult) {
			teardown(connected);
			finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (needsInit) {
			needsInit=false;
			registerTouchListeners();
			if (this.orientation!=null) {
				final int angle=orientation.getReportedOrientation();
				// When the sensor reports neither 90 nor -90, deviceAngle is first set to 90 so
				// rotateLayouts takes its portrait branch, which ends with deviceAngle 0.
				if (90!=Math.abs(angle)) {
					deviceAngle=90;
					rotateLayouts(0);
				} else {
					deviceAngle=angle;
				}
			}
		}
	}
	
	/**
	 * Listeners are attached on first focus, after the layout has been inflated; each view is
	 * skipped when absent.
	 */
	private void registerTouchListeners() {
		View lvBase=findViewById(R.id.layoutLiveView);
		if (lvBase != null) lvBase.setOnTouchListener(liveViewTouchListener);

		View afFrame=findViewById(R.id.imgAfFrame);
		if (afFrame != null) afFrame.setOnTouchListener(afTouchListener);
		
		ZoomPanelView zoomPanel=findViewById(R.id.imgZoomPanel);
		if (zoomPanel!=null) zoomPanel.setListener(zoomPanelListener);
		
		View zoomSettingsTop=findViewById(R.id.layoutSettingsTopZoom);
		if (zoomSettingsTop!=null) zoomSettingsTop.setOnTouchListener(zoomSettingsTouchListener);
		
		View settingsTopClose=findViewById(R.id.layoutSettingsTopClose);
		if (settingsTopClose!=null) settingsTopClose.setOnClickListener(closeListener);

		View shutterButton=findViewById(R.id.layoutShutterButton);
		if (shutterButton!=null) shutterButton.setOnTouchListener(shutterTouchListener);
		
		View iv=findViewById(R.id.imgPlay);
		if (iv!=null) iv.setOnTouchListener(playTouchListener);
		
		View operationBase=findViewById(R.id.layoutOperationBase);
		if (operationBase!=null) operationBase.setOnTouchListener(operationTouchListener);
		
		View layoutProgress=findViewById(R.id.layoutProgress);
		if (layoutProgress!=null) layoutProgress.setOnTouchListener(noOpTouch);
	}
	
	/**
	 * The sensor is created only once per session; teardown stops it and sets it to null so the
	 * next onResume creates a new one.
	 */
	private void initOrientationSensor()
	{
		if (orientation != null)
		{
			return;
		}
		orientation = new OrientationSensor(this);
		orientation.setListener(new OrientationSensor.OrientationListener() {

			@Override
			public void onOrientationChanged(int newAngle) {
				if (newAngle != deviceAngle) {
					// Upside-down readings are ignored, so layouts and the AF frame keep their
					// last orientation.
					if (180 == Math.abs(newAngle)) return;
					// A placed AF frame is carried to the new rotation with computeFrameOrigin2
					// and clamped with computeFrameOrigin before the layouts rotate.
					if (0 != touchX && 0 != touchY) {
						final Point point=computeFrameOrigin2(newAngle, touchX, touchY);
						if (point!=null) {
							touchX=point.x;
							touchY=point.y;
							AfFrameView view=findViewById(R.id.imgAfFrame);
							final Point anchor=computeFrameOrigin(touchX, touchY);
							view.setX(anchor.x);
							view.setY(anchor.y);
						}
					}
					rotateLayouts(newAngle);
				}
			}
			
		});
	}
	
	/**
	 * Blocks the calling thread on future.get until the CameraCommandTask finishes; returns its
	 * Integer result, or -1 when disconnected or when the task throws, and shuts its one-thread
	 * executor down afterwards.
	 */
	private int lockAfPosition() {
		if (!connected) return -1;
		int result=-1;
		ExecutorService executor=Executors.newFixedThreadPool(1);
		Future future=executor.submit(new CameraCommandTask(this, CMD_LOCK_AF_POSITION, null, null, 3000));
		try {
			result=(Integer)future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return result;
	}
	
	/**
	 * Finishes with result 100 whether the power-off request succeeds or fails.
	 */
	private void powerOff() {
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 10000);
		api.setCallback(new ResponseListener() {

			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				setResult(100);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				setResult(100);
				finish();
			}

			@Override
			public String onProgress(long total, long current) {
				return null;
			}
			
		});
		
		api.powerOff();
	}

	/**
	 * Steps afMode down in order, releasing the lock when it is 2 and then the position when it is
	 * 1, before showing the frame with an empty end listener.
	 */
	private void prepareAfFrame() {
		if (2 == afMode) {
			releaseLockAfPosition();
			afMode = 1;
		}
		if (1 == afMode) {
			releaseAfPosition();
			afMode = 0;
		}
		AfFrameView afFrame=findViewById(R.id.imgAfFrame);
		afFrame.setListener(new AfFrameView.FrameEndListener() {
			@Override
			public void onFrameEnd(int frameType) {
			}
		});
		afFrame.setAnimatedVisible(true);
	}
	
	/**
	 * Same blocking pattern as lockAfPosition with CMD_RELEASE_AF_POSITION.
	 */
	private int releaseAfPosition() {
		if (!connected) return -1;
		int result=-1;
		ExecutorService executor=Executors.newFixedThreadPool(1);
		Future future=executor.submit(new CameraCommandTask(this, CMD_RELEASE_AF_POSITION, null, null, 3000));
		try {
			result=(Integer)future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return result;
	}
	
	/**
	 * Same blocking pattern as lockAfPosition with CMD_RELEASE_LOCK_AF.
	 */
	private int releaseLockAfPosition() {
		if (!connected) return -1;
		int result=-1;
		ExecutorService executor=Executors.newFixedThreadPool(1);
		Future future=executor.submit(new CameraCommandTask(this, CMD_RELEASE_LOCK_AF, null, null, 3000));
		try {
			result=(Integer)future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return result;
	}
	
	/**
	 * Recomputes the view point from the stored camera point under the current angles, converts it
	 * back so afCamX and afCamY match the new mapping, and moves the frame there.
	 */
	private void rotateAfAeFrame() {
		if (0 != touchX && 0 != touchY) {
			final Point backPointFrom=convertCamToView(deviceAngle, (float)afCamX, (float)afCamY);

			if (backPointFrom!=null) {
				touchX=backPointFrom.x;
				touchY=backPointFrom.y;
				final Point point=convertViewToCam(touchX, touchY);
				if (point!=null) {
					afCamX=point.x;
					afCamY=point.y;
					AfFrameView imgView=findViewById(R.id.imgAfFrame);
					final Point fixedPoint=computeFrameOrigin(touchX, touchY);
					imgView.setX(fixedPoint.x);
					imgView.setY(fixedPoint.y);
				}
			}
		}
	}

	/**
	 * Prepares a numbered file in the save directory, queues its path and starts the download into
	 * the cache; any directory failure shows the save error and stops.
	 */
	private void savePhoto() {
		String cacheDir = ImageUtils.getCacheDir();
		if (!Utilities.ensureDirectory(cacheDir)) {
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}
		String savePath = cacheDir + "/download.jpg";

		String saveDir = Utilities.getSaveDir();
		if (!Utilities.ensureDirectory(saveDir)) {
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}

		// Names are OA plus six digits one above the current number, so 41 gives OA000042.jpg; at
		// 999999 or more no name is left and saving fails.
		int fileCount = Utilities.getNextFileNumber(saveDir, "OA"); 
		if (fileCount >= 999999) {
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE); 
			return;
		}
		String fileName = String.format(Locale.ENGLISH, "%s%06d.jpg", "OA", Integer.valueOf(fileCount + 1));
		File file = new File(saveDir + "/" + fileName);
		
		try {
			marStoreImagePath.add(file.getCanonicalPath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This check catches a failed getCanonicalPath only when no other save was already queued.
		if (marStoreImagePath.isEmpty()) {
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE); 
			return;
		}

		// The transfer progress dialog is shown only when no preview has been launched (saveState
		// 0).
		if (0 == saveState) {
			Resources res = getResources();
			showProgressDialog(16
					, res.getString(R.string.IDS_TRANSFERRING)
					+ "\n"
					+ res.getString(R.string.IDS_OA_MSG_DONOT_EXIT_APP_TRANSFFER)
					, null
					, null
					, 0);
		}

		// The JPEG downloads to the cache path; onPhotoReceived later resizes it into the queued
		// save path.
		storeImage(savePath);
	}
	
	/**
	 * Sends sendLocationInfo to the camera; the UI is only affected when the request fails or
	 * returns a status other than 200.
	 */
	private void sendGeoLocationOff() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 != statusCode) {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}

			@Override
			public String onProgress(long total, long current) {
				return null;
			}
			
		});
		
		api.sendLocationInfo();
	}
	
	/**
	 * Sends the current UTC time as yyyyMMdd'T'HHmmss together with the device's zone offset in Z
	 * form such as +0900; both results are ignored.
	 */
	private void setDateTime() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		sdf.setTimeZone(cal.getTimeZone());
		
		api.setUtcTimeDiff(sdf.format(cal.getTime())
				, "utcdiff"
				, new SimpleDateFormat("Z", Locale.getDefault()).format(new Date()));
	}
	
	private void setDriveNormal() {
		// Reached from START_CAPTURE_RETRY, so a failure goes back through the retry logic in
		// sendCommand.
		sendCommand("TAKE_DRIVE", "DRIVE_NORMAL");
	}
	
	/**
	 * Rebuilds the zoom panel from the last parsed camera status and applies the lens-state rules;
	 * non-electric lenses get an optical range of 0 to 0.
	 */
	private void updateZoomPanel() {
		final ZoomPanelView view=findViewById(R.id.imgZoomPanel);
		int minZoom=cameraStatus.getWideFocalLength();
		int maxZoom=cameraStatus.getTeleFocalLength();
		if (!cameraStatus.isElectricZoom()) {
			minZoom=0;
			maxZoom=0;
		}
		final int curZoom=cameraStatus.getFocalLength();
		lastOpticalZoom=curZoom;
		final int minDigital=(int)(cameraStatus.getLowerZoom()*100f);
		final int maxDigital=(int)(cameraStatus.getUpperZoom()*100f);
		// With electric zoom below tele, any digital zoom above 1.0 is reset to the lower limit,
		// for example 1.0 when getLowerZoom returns 1.0 (100).
		if (cameraStatus.isElectricZoom() && curZoom < maxZoom && 1f < digitalZoom) {
			setDigitalZoom(minDigital);
			digitalZoom=minDigital/100f;
		} else if (1f < digitalZoom) {
			setDigitalZoom((int)(digitalZoom*100f));
		}
		// The range is set only when both digital limits are positive, so a status without them
		// leaves the panel as it was.
		if (minDigital > 0 && maxDigital > 0) {
			view.setRange(minZoom, maxZoom, minDigital, maxDigital);
			view.setZoomValue(curZoom, (int)(digitalZoom * 100f));
		}
		final int lensState=cameraStatus.getLensMountStatus();
		// Lens states 34 and 35 disable the zoom button, close the panel and show a blocking
		// message; only 34 also marks zoom disabled.
		if (34==lensState) {
			View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
			zoomButton.setEnabled(false);
			if (view.isShown()) toggleZoomPanel(zoomButton);
			findViewById(R.id.imgSettingsTopZoom).setEnabled(false);
			dismissProgress();
			showProgress(true, false, true, getResources().getString(R.string.IDS_OA_MSG_EXTEND_LENS));
			zoomEnabled=false;
		} else if (35==lensState) {
			View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
			zoomButton.setEnabled(false);
			if (view.isShown()) toggleZoomPanel(zoomButton);
			findViewById(R.id.imgSettingsTopZoom).setEnabled(false);
			dismissProgress();
			showProgress(true, false, true, getResources().getString(R.string.IDS_OA_MSG_LENS_UNSUPPORTED));
		} else if (32!=lensState && lensWasMounted==cameraStatus.isElectricZoom()) {
			findViewById(R.id.layoutSettingsTopZoom).setEnabled(true);
			findViewById(R.id.imgSettingsTopZoom).setEnabled(true);
			zoomEnabled=true;
			showProgress(false, false, false, null);
		} else {
			View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
			if (view.isShown()) toggleZoomPanel(zoomButton);
			dismissProgress();
			zoomEnabled=false;
		}
		lensWasMounted=cameraStatus.isElectricZoom();
	}
	
	/**
	 * Tag 99 makes the close button stop push events and finish with result 100.
	 */
	private void showDisconnectDialog() {
		Fragment prev = getFragmentManager().findFragmentByTag("CustomDialog:Disconnect");
		if (prev == null || !(prev instanceof CustomDialogFragment)) {
			Resources res = getResources();
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(34,
					res.getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_RADIOWAVE_SWITCH_ON_AND_CONFIRM_WIFI),
					res.getString(R.string.IDS_CLOSE), null, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(99);
			dialog.show(getFragmentManager(), "CustomDialog:Disconnect");
		}
	}
	
	private void showExtendLensDialog() {
		Resources res = getResources();
		showProgressDialog(34
				, res.getString(R.string.IDS_OA_MSG_EXTEND_LENS)
				, res.getString(R.string.ID_OK)
				, null
				, 1);
	}
	
	/**
	 * Skipped during teardown, after a disconnect or while finishing; tag 3 makes its button stop
	 * push events and finish.
	 */
	private void showTimeoutDialog() {
		if (tearingDown) return;
		if (!connected) return;
		if (isFinishing()) return;
		
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_TIMEOUT);
		if (prev == null || !(prev instanceof CustomDialogFragment)){
			Resources res = getResources();
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(34, res.getString(R.string.IDS_CAMERA_CONNECTION_FAILED),
					res.getString(R.string.ID_OK), null, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(3);
			dialog.show(getFragmentManager(), DIALOG_TAG_TIMEOUT);
		}
	}
	
	/**
	 * Common end point of the capture pipeline, reached by the play button and by STORE_IMAGE
	 * after the preview download or the full-size save.
	 */
	private void onPhotoTaken() {
		prepareAfFrame();
		// A full-size save still pending makes this call wait; onPhotoReceived posts STORE_IMAGE
		// again once the queued path has been consumed.
		if (!marStoreImagePath.isEmpty()) return;

		dismissProgress();
		
		// After the preview has been opened, later calls only reset the preview bytes and
		// re-enable the controls.
		if (0 != saveState) {
			recViewBytes = null;
			enableButtons(UI_ALL);
			animateShutter(true);
			return;
		}
		
		// When saving to the device, a preview arriving while the save is pending gives 1, and the
		// save then adds 2; any count other than 3 resets and stops here.
		if (2 == destination && 3 != photoCount) {
			photoCount=0;
			showProgress(false, false, false, null);
			return;
		}
		photoCount=0;
		
		// Writes the preview bytes to the private file read by RecViewActivity and stops live view
		// with a blocking call before the activity starts.
		if (null != recViewBytes) {
			FileOutputStream fos = null;
			try {
				fos = openFileOutput(SHARED_PREFERENCE_RECVIEW, MODE_PRIVATE);
				if (null != fos) {
					fos.write(recViewBytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			stopLiveviewSync();

			Intent intent = new Intent(getApplicationContext(), RecViewActivity.class);
			intent.putExtra("CaptureAngle", captureAngle);
			intent.putExtra("FileDest", destination);
			startActivityForResult(intent, REQEST_FILE_DESTINATION);

			// Marks the preview as launched so teardown during the hand-off keeps the camera
			// session.
			saveState = 10;
			awaitingResult = true;
			hideAfFrameIfIdle();
			showProgress(false, false, false, null);
			return;
		}
		enableButtons(UI_ALL);
	}
	
	private void showRemoconTop() {
		RelativeLayout layoutTop=findViewById(R.id.layoutRemoconTop);
		if (!layoutTop.isShown()) layoutTop.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts camera-side streaming to liveViewPort; success also sets liveviewReady, and during a
	 * return from the preview it calls onCameraReady.
	 */
	private void startLiveview() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					liveviewReady=true;
					if (awaitingResult) onCameraReady();
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				awaitingResult=false;
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		api.startLiveView(String.valueOf(liveViewPort));
	}
	
	/**
	 * Stops camera-side streaming without blocking; request failures are ignored and only a
	 * non-200 response shows an error.
	 */
	private void stopLiveview() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 != statusCode) {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.stopLiveView();
	}
	
	/**
	 * Blocking variant used right before RecViewActivity starts, following the lockAfPosition
	 * pattern.
	 */
	private int stopLiveviewSync() {
		if (!connected) return -1;
		int result=-1;
		ExecutorService executor=Executors.newFixedThreadPool(1);
		Future future=executor.submit(new CameraCommandTask(this, CMD_STOP_LIVEVIEW, null, null, 3000));
		try {
			result=(Integer)future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		return result;
	}
	
	/**
	 * Handles push event 107: opens the shutter, cancels the capture timeout and releases an AF
	 * position set by a tap.
	 */
	private void resetCaptureState() {
		animateShutter(true);
		Handler handler=uiHandler;
		if (handler!=null && handler.hasMessages(CAPTURE_TIMEOUT_VALUE)) uiHandler.removeMessages(CAPTURE_TIMEOUT_VALUE);
		if (1 == afMode) {
			releaseAfPosition();
			afMode=0;
		}
	}
	
	/**
	 * Handles push event 108: cancels the take timeout and, in single-shot mode, fetches the
	 * preview through REC_VIEW_IMG; without a handler it only restores the controls.
	 */
	private void onShutterReleased() {
		Handler handler=uiHandler;
		if (handler!=null && handler.hasMessages(TAKE_TIMEOUT_VALUE)) {
			uiHandler.removeMessages(TAKE_TIMEOUT_VALUE);
		}
		
		if (1==captureSeq) {
			handler=uiHandler;
			if (handler!=null) {
				handler.sendEmptyMessage(REC_VIEW_IMG);
			} else {
				animateShutter(true);
				enableButtons(UI_ALL);
			}
		} else {
			animateShutter(true);
			enableButtons(UI_ALL);
			hideAfFrameIfIdle();
		}
	}
	
	/**
	 * Handles push event 122: cancels the capture timeout and re-enables controls 300 ms later so
	 * the panel does not restart a zoom at once.
	 */
	private void onZoomSettled() {
		Handler handler=uiHandler;
		if (handler!=null && handler.hasMessages(CAPTURE_TIMEOUT_VALUE)) {
			uiHandler.removeMessages(CAPTURE_TIMEOUT_VALUE);
		}
		handler=uiHandler;
		if (handler!=null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					zoomInProgress=false;
					enableButtons(UI_ALL);
				}
			}, 300);
		} else {
			zoomInProgress=false;
			enableButtons(UI_ALL);
		}
	}
	
	/**
	 * Handles push events 6 and 117: starts the full-size save and re-enables every control.
	 */
	private void savePhotoAndRefresh() {
		savePhoto();
		enableButtons(UI_ALL);
	}
	
	private CameraApplication getApp() {
		return (CameraApplication)getApplication();
	}
	
	/**
	 * Last step of take-mode setup: parses the returned status, posts UPDATE_CAMERA_INFO so
	 * onCameraReady runs, then starts live view.
	 */
	private void getDigitalZoomScope() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					cameraStatus.parseStatus(responseBody);
					
					if (uiHandler!=null) uiHandler.sendEmptyMessage(UPDATE_CAMERA_INFO);
					
					startLiveview();
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
				dismissProgress();
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.startDigitalZoomScope();
	}
	
	private void refreshCameraState() { refreshCameraInfo(true); }
	
	/**
	 * Downloads the preview image; success stores the bytes, counts one download and posts
	 * STORE_IMAGE so onPhotoTaken can act on it.
	 */
	private void getRecView() {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					recViewBytes = responseBody;
					
					if (uiHandler!=null) {
						++photoCount;
						uiHandler.sendEmptyMessage(STORE_IMAGE);
					}
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.getRecView();
	}
	
	/**
	 * Dismisses the progress dialog if present and always hides the progress overlay as well.
	 */
	private void dismissProgress() {
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
		if (prev!=null && (prev instanceof CustomDialogFragment)) {
			((CustomDialogFragment)prev).dismiss();
		}
		showProgress(false, false, false, null);
	}
	
	private void closeOpeningView() {
		if (openedView!=null) {
			openedView.setVisibility(View.INVISIBLE);
			
			final View button=(View)openedView.getTag(R.string.tag_rm_open_button);
			if (button!=null) button.setPressed(false);
			openedView=null;
		}
	}
	
	/**
	 * Shows the spinner and arms a 5 s timeout, then switches to standalone; push event 201
	 * continues with the date, rec mode and a status fetch that calls switchToTakeMode.
	 */
	private void startStandaloneMode() {
		showProgress(true, true, false, null);
		if (uiHandler!=null) uiHandler.sendEmptyMessageDelayed(CAPTURE_TIMEOUT_VALUE, 5000);
		switchCamMode("standalone", new ModeListener() {
			@Override
			public void onDone() {
				modeListener=null;
				setDateTime();
				switchCamModeRec(new ModeListener() {
					@Override
					public void onDone() {
						modeListener=null;
						refreshCameraInfo(false);
					}
				});
			}
		});
	}
	
	/**
	 * Card status 16, 18 or 19 sends pictures to the device (destination 2); any other status
	 * keeps them on the card (destination 1).
	 */
	private void switchToTakeMode() {
		if (uiHandler!=null && uiHandler.hasMessages(CAPTURE_TIMEOUT_VALUE)) {
			uiHandler.removeMessages(CAPTURE_TIMEOUT_VALUE);
		}
		sendCommand("TAKEMODE", TAKE_MODE_IAUTO);
		destination=1;
		
		Map<String, String> propMap=new HashMap<String, String>();
		
		int cardStatus = cameraStatus.getCardStatus();
		String fileDestination;
		if (16!=cardStatus && 18!=cardStatus && 19!=cardStatus) {
			fileDestination=DESTINATION_CAMERA;
		} else {
			destination=2;
			fileDestination=DESTINATION_DEVICE;
		}
		
		// Fixed shooting settings sent as one property list.
		propMap.put("DESTINATION_FILE", fileDestination);
		propMap.put("TAKE_DRIVE", "DRIVE_NORMAL");
		propMap.put("ASPECT_RATIO", "04_03");
		propMap.put("RAW", "OFF");
		propMap.put("IMAGESIZE", "1600x1200");
		propMap.put("COMPRESSIBILITY_RATIO", "CMP_4");
		propMap.put("GPS", "OFF");
		
		setPropertyList(propMap);
		// Queued names go out in the single getDescList request below, which also clears the
		// queue.
		propNames.add("FOCUS_STILL");
		propNames.add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
		propNames.add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
		propNames.add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
		propNames.add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
		propNames.add("BATTERY_LEVEL");
		getDescList(false);
		
		sendGeoLocationOff();

		refreshCameraInfo(true);
		getDigitalZoomScope();
	}
	
	private void refreshZoom() { updateZoomPanel(); }
	
	private void queryBatteryLevel() { getPropertyDesc("BATTERY_LEVEL", false); }
	
	/**
	 * Handles push event 120 by debouncing: each event pushes the status refresh 500 ms later, so
	 * a burst of events refreshes once.
	 */
	private void scheduleZoomRefresh() {
		if (zoomInProgress) return;
		Handler handler=uiHandler;
		if (handler!=null) {
			if (handler.hasMessages(INVALID_LENS_FAILURE)) handler.removeMessages(INVALID_LENS_FAILURE);
			handler.sendEmptyMessageDelayed(INVALID_LENS_FAILURE, 500);
		}
	}

	/**
	 * Runs on shutter press: with the card destination, card status 16, 18 or 19, card flag 0x10
	 * or zero free space each show a message and stop before capture.
	 */
	private void checkCardInfo() {
		if (2!=destination) {
			int cardStatus = cameraStatus.getCardStatus();
			Resources res = getResources();
			boolean blocking=true;
			
			switch (cardStatus) {
			case 16:
				showErrorMessage(R.string.IDS_REMOCON_NO_CARD, false);
				break;
			case 18:
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_CARD_ERROR)
						, false);
				break;
			case 19:
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_OA_WRITE_PROTECT)
						, false);
				break;
			default:
				blocking=false;
				break;
			}
			
			if (blocking) return;
			
			if ((cardFlags&0x10)!=0) {
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_CARD_ERROR)
						, false);
				return;
			}
			
			if (0==freeSpace) {
				showStorageWarning(R.string.IDS_REMOCON_SHORTAGE_OF_STORAGE);
				return;
			}
		}
		
		// -1 for both coordinates makes startTake shoot without a focus point.
		capture(-1, -1);
	}
	
	/**
	 * Run after each status parse: the zoom panel, card, temperature and storage checks, in that
	 * order.
	 */
	private void refreshAll() {
		updateZoomPanel();
		checkCardStatus();
		checkTemperature();
		checkStorage();
	}

	/**
	 * Card status 18, 19 or 20 shows a close dialog; 20 also marks the storage warning as given.
	 */
	private void checkCardStatus() {
		if (2==destination) return;
		int cardStatus=cameraStatus.getCardStatus();
		int errorMessageId=0;
		switch (cardStatus)
		{
			case 18:
				errorMessageId=R.string.IDS_CARD_ERROR;
				break;
			case 19:
				errorMessageId=R.string.IDS_OA_WRITE_PROTECT;
				break;
			case 20:
				errorMessageId=R.string.IDS_OA_MSG_SHORTAGE_OF_STORAGE;
				warnNoStorage=true;
				break;
			default:
				break;
		}
		if (errorMessageId!=0) showDialog(errorMessageId, R.string.IDS_CLOSE);
	}
	
	/**
	 * With device destination, less than 52428800 bytes (50 × 1024 × 1024) free shows a space
	 * dialog; otherwise the card-state notice is shown once.
	 */
	private void checkStorage() {
		if (2!=destination) return;
		if (52428800L>Utilities.getFreeSpace()) {
			showDialog(R.string.IDS_OA_NO_ENOUGH_SPACE_IN_DEVICE, R.string.IDS_CLOSE);
		} else if (!ignoreNoCard) {
			ignoreNoCard=true;
			final int status=cameraStatus.getCardStatus();
			Resources res=getResources();
			String msg=res.getString(R.string.IDS_OA_MSG_NO_CARD) + "\n" + res.getString(R.string.IDS_OA_MSG_SAVE_TO_DEVICE);
			switch(status)
			{
				case 16:
					msg=res.getString(R.string.IDS_OA_MSG_NO_CARD) + "\n" + res.getString(R.string.IDS_OA_MSG_SAVE_TO_DEVICE);
					break;
				case 18:
					msg=res.getString(R.string.IDS_CARD_ERROR) + "\n" + res.getString(R.string.IDS_OA_MSG_SAVE_TO_DEVICE);
					break;
				case 19:
					msg=res.getString(R.string.IDS_OA_WRITE_PROTECT) + "\n" + res.getString(R.string.IDS_OA_MSG_SAVE_TO_DEVICE);
					break;
				case 20:
					msg=res.getString(R.string.IDS_OA_MSG_SHORTAGE_OF_STORAGE) + "\n"
						+ res.getString(R.string.IDS_OA_MSG_SAVE_TO_DEVICE);
					break;
				default:
					break;
			}
			showMessageDialog(msg, R.string.ID_OK);
		}
	}
	
	private boolean dismissOverlay() {
		return dismissOverlayIfShown(true, true);
	}
	
	/**
	 * A negative imaging state shows the temperature dialog whose tag 6 powers the camera off when
	 * its button is pressed.
	 */
	private void checkTemperature() {
		final int temp=cameraStatus.getImagingState();
		if (0>temp) {
			showProgressDialog2(R.string.IDS_OA_MSG_OSC_TEMPERATUREIS_TOO_HIGH, R.string.IDS_CAMERA_OFF, 6);
		}
	}
	
	/**
	 * Hides the frame only when no AF position is held.
	 */
	private void hideAfFrameIfIdle() {
		if (0 == afMode) {
			((AfFrameView)findViewById(R.id.imgAfFrame)).setAnimatedVisible(false);
		}
	}
	
	/**
	 * Marks the warning as given and shows the message with a close button under tag 1.
	 */
	private void showStorageWarning(int msgId) {
		warnNoStorage=true;
		Resources res=getResources();
		showProgressDialog(34
				, res.getString(msgId)
				, res.getString(R.string.IDS_CLOSE)
				, null
				, 1);
	}
	
	/**
	 * Stops the stream and timers, restores the camera destination and optionally switches the
	 * camera to standalone before releasing sensors; a second call returns immediately.
	 */
	private void teardown(boolean switchStandalone) {
		// Cleared before the guard so frames stop even when teardown is repeated.
		liveviewReady=false;
		if (tearingDown) return;
		tearingDown=true;
		
		Handler handler=uiHandler;
		if (handler!=null) {
			if (handler.hasMessages(STREAM_FRAME_RECEIVED)) uiHandler.removeMessages(STREAM_FRAME_RECEIVED);
			if (uiHandler.hasMessages(UPDATE_CAMERA_INFO)) uiHandler.removeMessages(UPDATE_CAMERA_INFO);
			if (uiHandler.hasMessages(RESET_FRAME)) uiHandler.removeMessages(RESET_FRAME);
			if (uiHandler.hasMessages(REC_VIEW_IMG)) uiHandler.removeMessages(REC_VIEW_IMG);
			if (uiHandler.hasMessages(STORE_IMAGE)) uiHandler.removeMessages(STORE_IMAGE);
			if (uiHandler.hasMessages(6)) uiHandler.removeMessages(6);
			if (uiHandler.hasMessages(CAPTURE_TIMEOUT_VALUE)) uiHandler.removeMessages(CAPTURE_TIMEOUT_VALUE);
			if (uiHandler.hasMessages(LIVEVIEW_TIMEOUT_VALUE)) uiHandler.removeMessages(LIVEVIEW_TIMEOUT_VALUE);
			if (uiHandler.hasMessages(TAKE_TIMEOUT_VALUE)) uiHandler.removeMessages(TAKE_TIMEOUT_VALUE);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getApp().setRemoconThread(null);
		if (liveViewCtl!=null) {
			liveViewCtl.stop();
			liveViewCtl.reset();
			liveViewCtl=null;
		}
		
		stopLiveview();

		// While the preview is pending, push events, the camera mode, the sensor and the handler
		// are left in place for the return.
		if (awaitingResult) {
			return;
		}
		
		// Saving to the device is undone here so the camera saves to its card again.
		if (2 == destination) {
			sendCommand("DESTINATION_FILE", DESTINATION_CAMERA);
		}
		
		getApp().stopPushEvent(null);
		
		deleteFile(SHARED_PREFERENCE_THUMBNAIL);
		
		prepareAfFrame();
		
		if (switchStandalone) switchCamMode("standalone", null);
		
		if (orientation!=null) {
			orientation.stop();
			orientation=null;
		}
		
		if (zoomTimer!=null) {
			zoomTimer.stop();
			zoomTimer=null;
		}
		
		// After this, postings guarded by a null check are skipped until onResume creates a new
		// handler.
		uiHandler=null;
	}
	
	/**
	 * For example flags 0x140 (UI_CAPTURE | UI_PLAYMENU) enable the shutter and play button and
	 * disable the zoom panel and, unless blocked, the zoom button.
	 */
	void enableButtons(int flags)
	{
		// While zoomEnabled is false the zoom button keeps the disabled state set by the lens
		// checks.
		if (zoomEnabled) {
			final boolean cond1=(flags & UI_ZOOMPANEL_OPEN) != 0;
			findViewById(R.id.layoutSettingsTopZoom).setEnabled(cond1);
			findViewById(R.id.imgSettingsTopZoom).setEnabled(cond1);
		}
		final boolean cond2=(flags & UI_ZOOMPANEL_SCROLL) != 0;
		findViewById(R.id.imgZoomPanel).setEnabled(cond2);
		final boolean cond3=(flags & UI_CAPTURE) != 0;
		findViewById(R.id.layoutShutterButton).setEnabled(cond3);
		final boolean cond4=(flags & UI_PLAYMENU) != 0;
		findViewById(R.id.layoutPlayButton).setEnabled(cond4);
		final View imgThumb=findViewById(R.id.imgCaptureTumb);
		final View imgPlay=findViewById(R.id.imgPlay);
		if (cond4) {
			imgThumb.setVisibility(View.VISIBLE);
			imgPlay.setVisibility(View.VISIBLE);
		} else {
			imgThumb.setVisibility(View.INVISIBLE);
			imgPlay.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Animates the three panel groups to the new angle after 50 ms over 50 ms, then resizes them
	 * from the base size captured before the animation starts.
	 */
	private void rotateLayouts(int newAngle) {
		final View layoutTop=findViewById(R.id.layoutPanelTop);
		final View layoutBottom=findViewById(R.id.layoutPanelBottom);
		final View layoutRight=findViewById(R.id.layoutPanelRight);
		final View layoutBase=findViewById(R.id.layoutLiveViewBase);
		final ViewGroup.LayoutParams topParams=layoutTop.getLayoutParams();
		final ViewGroup.LayoutParams bottomParams=layoutBottom.getLayoutParams();
		final ViewGroup.MarginLayoutParams rightParams=(ViewGroup.MarginLayoutParams)layoutRight.getLayoutParams();
		final int baseWidth=layoutBase.getWidth();
		final int baseHeight=layoutBase.getHeight();
		final int settingTopHeight=getResources().getDimensionPixelSize(R.dimen.remocon_setting_top_height);
		// The same dimension read twice: once rounded by getDimensionPixelSize and once truncated
		// from getDimension.
		final int rotatedMargin=(int)getResources().getDimension(R.dimen.remocon_setting_top_height);
		
		// Landscape angles keep the base width and height and set the right panel's left margin to
		// the setting-bar height.
		if (90==newAngle) {
			final AnimatorSet animSet=new AnimatorSet();
			animSet.playTogether(
					ObjectAnimator.ofFloat(layoutTop, "rotation", deviceAngle - 90, 0f)
					, ObjectAnimator.ofFloat(layoutBottom, "rotation", deviceAngle - 90, 0f)
					, ObjectAnimator.ofFloat(layoutBottom, "translationX", layoutBottom.getX(), 0f)
					, ObjectAnimator.ofFloat(layoutRight, "rotation", deviceAngle - 90, 0f)
					, ObjectAnimator.ofFloat(layoutRight, "translationX", layoutRight.getX(), 0f)
					, ObjectAnimator.ofFloat(layoutRight, "translationY", layoutRight.getY(), 0f)
					);
			animSet.setDuration(50);
			animSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					topParams.width=baseWidth;
					topParams.height=baseHeight;
					layoutTop.requestLayout();
					bottomParams.width=baseWidth;
					bottomParams.height=baseHeight;
					layoutBottom.requestLayout();
					rightParams.width=baseWidth;
					rightParams.height=baseHeight;
					rightParams.leftMargin=rotatedMargin;
					layoutRight.requestLayout();
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			});
			animSet.setStartDelay(50);
			animSet.start();
		}
		else if (-90 == newAngle) {
			final AnimatorSet animSet=new AnimatorSet();
			animSet.playTogether(
					ObjectAnimator.ofFloat(layoutTop, "rotation", -90f, -180f)
					, ObjectAnimator.ofFloat(layoutBottom, "rotation", -90f, -180f)
					, ObjectAnimator.ofFloat(layoutBottom, "translationX", layoutBottom.getX(), 0f)
					, ObjectAnimator.ofFloat(layoutRight, "rotation", -90f, -180f)
					, ObjectAnimator.ofFloat(layoutRight, "translationX", layoutRight.getX(), 0f)
					, ObjectAnimator.ofFloat(layoutRight, "translationY", layoutRight.getY(), 0f)
					);
			animSet.setDuration(50);
			animSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					topParams.width=baseWidth;
					topParams.height=baseHeight;
					layoutTop.requestLayout();
					bottomParams.width=baseWidth;
					bottomParams.height=baseHeight;
					layoutBottom.requestLayout();
					rightParams.width=baseWidth;
					rightParams.height=baseHeight;
					rightParams.leftMargin=rotatedMargin;
					layoutRight.requestLayout();
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			});
			animSet.setStartDelay(50);
			animSet.start();
		}
		else if (90 == Math.abs(deviceAngle)) {
			final AnimatorSet animSet=new AnimatorSet();
			animSet.playTogether(
					ObjectAnimator.ofFloat(layoutTop, "rotation", deviceAngle - 90, -90f)
					, ObjectAnimator.ofFloat(layoutBottom, "rotation", deviceAngle - 90, -90f)
					, ObjectAnimator.ofFloat(layoutBottom, "translationX", (float)(baseWidth - baseHeight - settingTopHeight))
					, ObjectAnimator.ofFloat(layoutRight, "rotation", deviceAngle - 90, -90f)
					, ObjectAnimator.ofFloat(layoutRight, "translationX", layoutRight.getX(), (baseWidth - baseHeight) / 2)
					, ObjectAnimator.ofFloat(layoutRight, "translationY", layoutRight.getY(), 0f)
					);
			animSet.setDuration(50);
			animSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					topParams.width=baseHeight;
					topParams.height=baseWidth;
					layoutTop.requestLayout();
					bottomParams.width=baseHeight;
					bottomParams.height=baseWidth;
					layoutBottom.requestLayout();
					rightParams.width=baseHeight;
					rightParams.height=baseWidth;
					rightParams.leftMargin=0;
					layoutRight.requestLayout();
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			});
			animSet.setStartDelay(50);
			animSet.start();
		}

		// Stored last so the animations above could start from the previous angle.
		deviceAngle = newAngle;
	}
	
	/**
	 * Disables every control before sending the take so it cannot be pressed again during the
	 * request.
	 */
	private void zoomTo(int x, int y) {
		enableButtons(0);
		startTake(x, y);
	}
	
	/**
	 * factor is in hundredths, so 200 requests 2.0; digitalZoom changes and the AF frame hides
	 * only when the camera answers 200.
	 */
	private void setDigitalZoom(final int factor) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					digitalZoom=factor / 100f;
					AfFrameView afFrameView=findViewById(R.id.imgAfFrame);
					afFrameView.hideFrame();
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.digitalZoom(String.valueOf(factor));
	}
	
	/**
	 * ACTION_DOWN records the touch only inside the effective image area; ACTION_UP near it places
	 * the AF frame and sends the position.
	 */
	private boolean handleLiveViewTouch(MotionEvent event) {
		final float touchX=event.getX();
		final float touchY=event.getY();
		final int action=MotionEventCompat.getActionMasked(event);
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				dismissOverlay();
				
				int viewX=(int)touchX;
				int viewY=(int)touchY;
				if (!isInLiveviewRange(viewX, viewY)) {
					return true;
				}
				
				touchAnchor.x = viewX;
				touchAnchor.y = viewY;
				
				this.touchX=touchX;
				this.touchY=touchY;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// With ACTION_DOWN at (300, 200), an ACTION_UP at (308, 195) is a tap, while one
				// at (315, 200) is not.
				Rect rcTouch = new Rect(touchAnchor.x - 10, touchAnchor.y - 10
						, touchAnchor.x + 10, touchAnchor.y + 10);
				
				if (rcTouch.contains((int)touchX, (int)touchY) && 2 != afMode) {
					this.touchX=touchX;
					this.touchY=touchY;
					
					final Point point=convertViewToCam(this.touchX, this.touchY);
					// A point outside the image or with no stream size yet leaves the touch
					// unconsumed.
					if (point==null) return false;
					
					final AfFrameView afFrameView=findViewById(R.id.imgAfFrame);
					final Point anchor=computeFrameOrigin(this.touchX, this.touchY);
					afFrameView.setX(anchor.x);
					afFrameView.setY(anchor.y);
					afFrameView.setAfFrame(1);
					afCamX=point.x;
					afCamY=point.y;
					afMode = 1;
					
					setAfPosition(afCamX, afCamY);
				}
				break;
			}
			default:
				break;
		}
		return true;
	}
	
	/**
	 * A focus point is sent as zero-padded camera coordinates, so (320, 240) becomes 0320x0240.
	 */
	private void startTake(int x, int y) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					Handler handler=uiHandler;
					if (handler!=null) {
						// Both timeouts run 10 s; push events 107 and 108 cancel them when the
						// capture finishes.
						handler.sendEmptyMessageDelayed(CAPTURE_TIMEOUT_VALUE, 10000);
						if (handler.hasMessages(TAKE_TIMEOUT_VALUE)) handler.removeMessages(TAKE_TIMEOUT_VALUE);
						handler.sendEmptyMessageDelayed(TAKE_TIMEOUT_VALUE, 10000);
					}
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
					enableButtons(UI_ALL);
				}
				capturing=false;
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				// Status 520 gets the failed-take message instead of the generic connection
				// failure.
				if (520 == statusCode) {
					showErrorDelayed(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO);
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
				capturing=false;
				enableButtons(UI_ALL);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});

		if (-1 != x && -1 != y) {
			api.startTakeAt(String.format(Locale.ENGLISH, "%04dx%04d", Integer.valueOf(x), Integer.valueOf(y)));
		} else {
			api.startTake();
		}
	}
	
	/**
	 * Closes the progress dialog and shows the error 100 ms later through UPDATE_CAMERA_STATUS,
	 * which also aborts the camera operation; nothing happens once the handler is gone.
	 */
	private void showErrorDelayed(int msgId) {
		if (uiHandler!=null) {
			dismissProgress();
			Message message=Message.obtain();
			message.what=UPDATE_CAMERA_STATUS;
			message.arg1=msgId;
			uiHandler.sendMessageDelayed(message, 100);
		}
	}
	
	/**
	 * Requests a fixed focal length; on success the capture timeout guards the zoom until push
	 * event 122 cancels it.
	 */
	private void setOpticalZoom(final int zoom) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					lastOpticalZoom=zoom;
					if (uiHandler!=null) uiHandler.sendEmptyMessageDelayed(CAPTURE_TIMEOUT_VALUE, 10000);
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
					zoomInProgress=false;
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				zoomInProgress=false;
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.zoom("start", "fix", String.valueOf(zoom));
	}

	/**
	 * Tests against the touch effective area mapped into view coordinates, which
	 * adjustRectToEffectiveRange applies below 2.0 digital zoom.
	 */
	private boolean isInLiveviewRange(int xPos, int yPos) {
		final LiveView tv=findViewById(R.id.liveView);
		final int viewWidth=tv.getWidth();
		final int viewHeight=tv.getHeight();

		int size=liveviewSize();
		Rect rcImage=ImageUtils.calcCropRect(viewWidth, viewHeight, size >> 8, size & 0xff, deviceAngle, camAngle);
		adjustRectToEffectiveRange(rcImage);
		if (null==rcImage) return false;
		return rcImage.contains(xPos, yPos);
	}
	
	/**
	 * Refused during teardown, after a disconnect or while finishing; tag 0 matches no action in
	 * dialogListener.
	 */
	void showDialog(final int msgRId, final int btnRid)
	{
		if (msgRId==0 || tearingDown || !connected || isFinishing()) return;
		
		Resources res = getResources();
		String msg = res.getString(msgRId);
		String btn = res.getString(btnRid);
		
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_MESSAGE);
		if (prev == null || !(prev instanceof CustomDialogFragment)){
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(34, msg, btn, null, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(0);
			dialog.show(getFragmentManager(), DIALOG_TAG_MESSAGE);
		}
	}
	
	/**
	 * Returns the frame's top-left corner so it is centred on the point but stays inside the image
	 * rectangle.
	 */
	private Point computeFrameOrigin(float newX, float newY){
		AfFrameView imageView=findViewById(R.id.imgAfFrame);
		final LiveView tv=findViewById(R.id.liveView);
		final int viewWidth=tv.getWidth();
		final int viewHeight=tv.getHeight();
		final float frameWidth= imageView.getWidth();
		final float frameHeight=imageView.getHeight();
		final int size=liveviewSize();
		Rect rcImage = ImageUtils.calcCropRect(viewWidth, viewHeight, size >> 8, size & 0xff
				, deviceAngle, camAngle);
		int nLeftWpos=(int)(newX - frameWidth / 2);
		int nTopWPos=(int)(newY - frameHeight / 2);
		int nRightWpos=(int)(nLeftWpos + frameWidth);
		int nBottomPos=(int)(nTopWPos + frameHeight);
		// For a 100 px frame in an image starting at x 0, a touch at x 30 gives left -20, clamped
		// to 0 with right 100.
		if (rcImage.left > nLeftWpos) {
			nRightWpos=(int)(rcImage.left + frameWidth);
			nLeftWpos=rcImage.left;
		}

		if (rcImage.top > nTopWPos) {
			nBottomPos=(int)(rcImage.top + frameHeight);
			nTopWPos=rcImage.top;
		}

		// With the image ending at x 800, a touch at 780 gives right 830, so left moves back by 30
		// to 700.
		if (rcImage.right < nRightWpos) {
			nLeftWpos=nLeftWpos - (nRightWpos - rcImage.right);
		}

		if (rcImage.bottom < nBottomPos) {
			nTopWPos=nTopWPos - (nBottomPos - rcImage.bottom);
		}
		return new Point(nLeftWpos, nTopWPos);
	}
	
	/**
	 * Fetches camera state; true runs refreshAll, false continues the startup chain in
	 * switchToTakeMode.
	 */
	private void refreshCameraInfo(final boolean refresh) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					cameraStatus.parseStatus(responseBody);
					if (refresh) {
						refreshAll();
					} else {
						switchToTakeMode();
					}
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		api.getState();
	}
	
	/**
	 * Replaces the crop rectangle with the camera's touch effective area mapped into view
	 * coordinates, keeping the corners ordered.
	 */
	private Rect adjustRectToEffectiveRange(Rect rect) {
		if (rect == null) return rect;
		// From 2.0 digital zoom the full crop rectangle is used unchanged.
		if (2.0 <= digitalZoom) return rect;
		
		// Each descriptor is hex text holding x in its upper 16 bits and y in its lower 16;
		// "00200018" gives x 32, y 24.
		long upperLeft=Long.decode("0x" + descriptors.getValue("TOUCH_EFFECTIVE_AREA_UPPER_LEFT"));
		long lowerRight=Long.decode("0x" + descriptors.getValue("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT"));
		int left=(int)(upperLeft >> 16);
		int top=(int)(upperLeft & 0xffffL);
		int right=(int)(lowerRight >> 16);
		int bottom=(int)(lowerRight & 0xffffL);
		Point posTL=convertCamToView(deviceAngle, (float)left, (float)top);
		Point posBR=convertCamToView(deviceAngle, (float)right, (float)bottom);
		rect.left=Math.min(posTL.x, posBR.x);
		rect.top=Math.min(posTL.y, posBR.y);
		rect.right=Math.max(posTL.x, posBR.x);
		rect.bottom=Math.max(posTL.y, posBR.y);
		return rect;
	}
	
	/**
	 * Maps the frame's orientation code to camAngle, moves the AF frame when that changes, then
	 * draws the frame rotated by deviceAngle - 90 (90 draws at 0, -90 at -180).
	 */
	private synchronized void applyFrame(LiveViewBuffer frame) {
		int newCamAngle;
		switch (frame.getOrientation()) {
			case 3: newCamAngle=180; break;
			case 6: newCamAngle=90; break;
			case 8: newCamAngle=270; break;
			default: newCamAngle=0; break;
		}
		if (camAngle!=newCamAngle) {
			camAngle=newCamAngle;
			rotateAfAeFrame();
		}
		LiveView view=findViewById(R.id.liveView);
		int rotation;
		if (1 == mirrorState[0]) {
			int curAngle=Math.abs(deviceAngle);
			if (180==curAngle) curAngle=0;
			int mirrorAngle=Math.abs(mirrorState[1]);
			if (180==mirrorAngle) mirrorAngle=0;
			if (curAngle!=mirrorAngle && !bMirrorFlag) {
				rotation=deviceAngle + 90;
			} else {
				rotation=deviceAngle - 90;
			}
		} else {
			rotation=deviceAngle - 90;
		}
		view.drawFrameAsync(frame, rotation);
	}
	
	/**
	 * Flips x when the mirrored and current angles disagree and the device is not at 90, or agree
	 * at 90; otherwise flips y.
	 */
	private Point mapTouchToLiveView(float x, float y) {
		final LiveView view=findViewById(R.id.liveView);
		final int width=view.getWidth();
		final int height=view.getHeight();
		int curAngle=Math.abs(deviceAngle);
		if (180==curAngle) curAngle=0;
		int mirrorAngle=Math.abs(mirrorState[1]);
		if (180==mirrorAngle) mirrorAngle=0;
		if (curAngle!=mirrorAngle ? 90!=curAngle : 90==curAngle) {
			x=width - x;
		} else {
			y=height - y;
		}
		return new Point((int)x, (int)y);
	}
	
	/**
	 * Level 1 shows the low-battery dialog once, using the application's connected flag as the
	 * already-shown marker; any other known level clears it.
	 */
	private void checkBattery(int statusCode) {
		if (200 == statusCode) {
			final String battery=descriptors.getValue("BATTERY_LEVEL");
			final Integer value=RemoconConstants.batteryLevels.get(battery);
			if (value==null) return;
			
			if (1==value.intValue()) {
				if (!getApp().isConnected()) {
					getApp().setConnected(true);
					showDialog(R.string.IDS_OA_MSG_BATTERY_LOW, R.string.ID_OK);
				}
			} else {
				getApp().setConnected(false);
			}
		}
	}
	
	/**
	 * Handles push event 130 while afMode is 2: returns to no AF position and shows the frame
	 * without an end listener.
	 */
	private void resetAfState() {
		afMode=0;
		AfFrameView afFrameView=findViewById(R.id.imgAfFrame);
		afFrameView.setListener(null);
		afFrameView.setAnimatedVisible(true);
	}
	
	/**
	 * Connects at most one controller; frames go to the main thread as STREAM_FRAME_RECEIVED
	 * messages and a stop, when start is true, begins the standalone setup chain.
	 */
	private void startLiveViewStream(final boolean start) {
		if (liveViewCtl != null) return;
		
		liveViewCtl=((CameraApplication)getApplication()).getLiveViewController();
		if (liveViewCtl==null) return;
		
		liveViewCtl.setListener(new LiveViewController.LiveViewListener() {

			@Override
			public void onFrame(LiveViewBuffer frame) {
				if (frame == null) return;
				if (uiHandler!=null) {
					Message message = Message.obtain();
					message.what = STREAM_FRAME_RECEIVED;
					message.obj = frame;
					uiHandler.sendMessage(message);
				}
			}
			
			@Override
			public void onStatus(int status) {
			}
			
			@Override
			public void onStop() {
				if (start && uiHandler!=null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							startStandaloneMode();
						}
					});
				}
			}
		});
		
		liveViewPort=liveViewCtl.checkPort(liveViewPort);
		liveViewCtl.start();
	}
	
	/**
	 * With open false a hidden shutter slides into place; with open true a visible one slides out
	 * and is then hidden; calls in any other state do nothing.
	 */
	private void animateShutter(final boolean open) {
		final View shutter=findViewById(R.id.layoutShutter);
		if (!open && shutter.isShown()) return;
		if (open && !shutter.isShown()) return;
		
		// At 90 the shutter moves along y from -height to 0 when closing; at 0 it moves along x
		// from -width.
		String translation=90==Math.abs(deviceAngle) ? "translationY" : "translationX";
		float end=0f;
		shutter.setX(0f);
		shutter.setY(0f);
		float offset;
		switch (deviceAngle) {
		case -180: offset=shutter.getWidth(); break;
		case -90: offset=shutter.getHeight(); break;
		case 0: offset=-shutter.getWidth(); break;
		case 90: offset=-shutter.getHeight(); break;
		case 180: offset=shutter.getWidth(); break;
		default: offset=0f; break;
		}
		float start;
		if (open) {
			end=offset;
			start=0f;
		} else {
			start=offset;
		}
		
		ObjectAnimator a=ObjectAnimator.ofFloat(shutter, translation, start, end);
		a.setDuration(200);
		a.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				shutter.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (open) shutter.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) { }
			
			@Override
			public void onAnimationRepeat(Animator animation) {	}
		});
		a.start();
	}
	
	/**
	 * Draws each accepted frame and reads card flags, free space and focal length from it.
	 */
	private void onFrameReceived(LiveViewBuffer frame) {
		if (!liveviewReady || !started) return;
		applyFrame(frame);
		cardFlags=frame.getStatusFlags();
		freeSpace=frame.getFreeSpace();
		
		// Camera destination only: the first frame reporting zero free space warns once.
		if (!warnNoStorage && 0==freeSpace && 2!=destination) {
			warnNoStorage=true;
			showStorageWarning(R.string.IDS_TANSFER_SHORTAGE_OF_STORAGE);
		}
		
		Handler handler=uiHandler;
		if (handler!=null) {
			// Pushes the 30 s live view watchdog back on every frame.
			if (handler.hasMessages(LIVEVIEW_TIMEOUT_VALUE)) uiHandler.removeMessages(LIVEVIEW_TIMEOUT_VALUE);
			uiHandler.sendEmptyMessageDelayed(LIVEVIEW_TIMEOUT_VALUE, 30000);
		}
		
		// Repeats the zoom-panel and lens-state logic of updateZoomPanel using the frame's focal
		// length whenever it changes and no zoom is running.
		if (!zoomInProgress && frame.getOpticalZoom()!=lastOpticalZoom) {
			final int minZoom=cameraStatus.getWideFocalLength();
			final int maxZoom=cameraStatus.getTeleFocalLength();
			final int minDigital=(int)(cameraStatus.getLowerZoom()*100f);
			final int maxDigital=(int)(cameraStatus.getUpperZoom()*100f);
			lastOpticalZoom=frame.getOpticalZoom();
			if (lastOpticalZoom > 0 && cameraStatus.isElectricZoom() && lastOpticalZoom < maxZoom && 1f < digitalZoom) {
				setDigitalZoom(minDigital);
				digitalZoom=minDigital/100f;
			}
			final ZoomPanelView view=findViewById(R.id.imgZoomPanel);
			if (minDigital > 0 && maxDigital > 0) {
				view.setRange(minZoom, maxZoom, minDigital, maxDigital);
				view.setZoomValue(lastOpticalZoom, (int)(digitalZoom * 100f));
			}
			final int lensState=cameraStatus.getLensMountStatus();
			if (34==lensState) {
				View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
				zoomButton.setEnabled(false);
				if (view.isShown()) toggleZoomPanel(zoomButton);
				findViewById(R.id.imgSettingsTopZoom).setEnabled(false);
				dismissProgress();
				showProgress(true, false, true, getResources().getString(R.string.IDS_OA_MSG_EXTEND_LENS));
				zoomEnabled=false;
			} else if (35==lensState) {
				View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
				zoomButton.setEnabled(false);
				if (view.isShown()) toggleZoomPanel(zoomButton);
				findViewById(R.id.imgSettingsTopZoom).setEnabled(false);
				dismissProgress();
				showProgress(true, false, true, getResources().getString(R.string.IDS_OA_MSG_LENS_UNSUPPORTED));
			} else if (32!=lensState && lensWasMounted==cameraStatus.isElectricZoom()) {
				findViewById(R.id.layoutSettingsTopZoom).setEnabled(true);
				findViewById(R.id.imgSettingsTopZoom).setEnabled(true);
				zoomEnabled=true;
				showProgress(false, false, false, null);
			} else {
				View zoomButton=findViewById(R.id.layoutSettingsTopZoom);
				if (view.isShown()) toggleZoomPanel(zoomButton);
				dismissProgress();
				zoomEnabled=false;
			}
		}
	}
	
	/**
	 * Arms the 5 s frame reset, sends the point as 0000x0000 text, and on status 200 follows with
	 * lockAfPosition, returning that result instead.
	 */
	@SuppressLint("DefaultLocale")
	private int setAfPosition(int newX, int newY)
	{
		if (!connected) return -1;
		int result=-1;
		
		ExecutorService executor=Executors.newFixedThreadPool(1);
		Handler handler=uiHandler;
		if (handler!=null) {
			if (handler.hasMessages(RESET_FRAME)) uiHandler.removeMessages(RESET_FRAME);
			uiHandler.sendEmptyMessageDelayed(RESET_FRAME, 5000);
		}
		
		String params=String.format(Locale.ENGLISH, "%04dx%04d", Integer.valueOf(newX), Integer.valueOf(newY));
		Future future=executor.submit(new CameraCommandTask(this, CMD_SET_AF_POSITION, params, null, 3000));
		
		try {
			result=(Integer)future.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();
		
		return 200==result ? lockAfPosition() : result;
	}
	
	/**
	 * Shows the message, arms exitArmed, and fades it out after delay; the end or cancel callback
	 * disarms the back key and restores full alpha.
	 */
	private void showToast(int msg, int delay) {
		final TextView toast=findViewById(R.id.txtToast);
		toast.setText(msg);
		toast.setVisibility(View.VISIBLE);
		exitArmed=true;
		final ObjectAnimator toastAnimator=ObjectAnimator.ofFloat(toast, "alpha", 1f, 0f);
		toastAnimator.setDuration(fadeDelay);
		toastAnimator.setStartDelay(delay);
		toastAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				exitArmed=false;
				toast.setVisibility(View.INVISIBLE);
				toast.setAlpha(1f);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				exitArmed=false;
				toast.setVisibility(View.INVISIBLE);
				toast.setAlpha(1f);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationStart(Animator animation) {}
		});
		toastAnimator.start();
	}
	
	/**
	 * Moves a view point to where it lies after rotating from deviceAngle to newAngle, scaling by
	 * the ratio of the two crop rectangles' longer sides, such as 600 / 800 = 0.75.
	 */
	private Point computeFrameOrigin2(int newAngle, float newX, float newY) {
		Point pnt=new Point();

		final LiveView lvImg=findViewById(R.id.liveView);
		final int viewWidth=lvImg.getWidth();
		final int viewHeight=lvImg.getHeight();
		final int streamWidth=lvImg.getImageWidth();
		final int streamHeight=lvImg.getImageHeight();

		// Returns null until the live view has a stream size.
		if (0==streamWidth||0==streamHeight) return null;

		final int size=liveviewSize();
		final int liveWidth=size >> 8;
		final int liveHeight=size & 0xff;
		Rect rcImage = ImageUtils.calcCropRect(viewWidth, viewHeight, liveWidth, liveHeight, deviceAngle, camAngle);
		Rect rcFrameImage = ImageUtils.calcCropRect(viewWidth, viewHeight, liveWidth, liveHeight, newAngle, camAngle);

		float fScale = Math.max((float)rcFrameImage.width(), (float)rcFrameImage.height())
				/ Math.max((float)rcImage.width(), (float)rcImage.height());
		if ((0 == deviceAngle || 180 == Math.abs(deviceAngle)) && 90 == newAngle) {
			float x = (newX - rcImage.left) * fScale;
			float y = (rcImage.bottom - newY) * fScale;
			pnt.x = (int)(rcFrameImage.left + y);
			pnt.y = (int)(rcFrameImage.top + x);
		} else if ((0 == deviceAngle || 180 == Math.abs(deviceAngle)) && -90 == newAngle) {
			float x = (newX - rcImage.left) * fScale;
			float y = (rcImage.bottom - newY) * fScale;
			pnt.x = (int)(rcFrameImage.right - y);
			pnt.y = (int)(rcFrameImage.bottom - x);
		} else if (90 == Math.abs(deviceAngle) && 90 == Math.abs(newAngle)) {
			pnt.x = (int)(viewWidth - newX * fScale);
			pnt.y = (int)(viewHeight - newY * fScale);
		} else if (90 == deviceAngle && newAngle == 0 || 180 == Math.abs(newAngle)) {
			float x = (newX - rcImage.left) * fScale;
			float y = (newY - rcImage.top) * fScale;
			pnt.x = (int)(rcFrameImage.left + y);
			pnt.y = (int)(rcFrameImage.height() - (rcFrameImage.top + x));
		} else if (-90 == deviceAngle && newAngle == 0 || 180 == Math.abs(newAngle)) {
			float x = (newX - rcImage.left) * fScale;
			float y = (newY - rcImage.top) * fScale;
			pnt.x = (int)(rcFrameImage.right - y);
			pnt.y = (int)(rcFrameImage.height() - (rcFrameImage.bottom - x));
		}
		return pnt;
	}

	/**
	 * Parses result and location from the focus event XML and updates the frame; a frame reset
	 * still pending is cancelled first.
	 */
	private void handleFocusResult(byte[] eventBody) {
		String strResult = "";
		if (uiHandler!=null && uiHandler.hasMessages(RESET_FRAME)) {
			uiHandler.removeMessages(RESET_FRAME);
		}
		String strLocation = "";
		try {
			String strBody = new String(eventBody, "UTF-8");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(strBody));

			int eventType = parser.getEventType();
			while (XmlPullParser.END_DOCUMENT != eventType) {
				if (XmlPullParser.START_TAG == eventType) {
					String name = parser.getName();
					if (name.equals("result")) {
						strResult = parser.nextText();
					} else if (name.equals("location")) {
						strLocation = parser.nextText();
					}
					// nextText may leave the parser at the end, so the loop stops before calling
					// next again.
					if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// On ok, afMode 1 shows frame type 2, afMode 2 shows type 4, and afMode 0 places type 2 at
		// the reported location.
		if (strResult.equals("ok")) {
			if (1 == afMode) {
				releaseLockAfPosition();
				if (uiHandler!=null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							((AfFrameView)findViewById(R.id.imgAfFrame)).setAfFrame(2);
						}
					});
				}
			} else if (2 == afMode) {
				if (uiHandler!=null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							((AfFrameView)findViewById(R.id.imgAfFrame)).setAfFrame(4);
						}
					});
				}
			} else if (0 == afMode) {
				afMode = 0;
				if (null != strLocation && !strLocation.isEmpty()) {
					int posX = 0;
					int posY = 0;
					// A location such as 0320x0240 splits on x into camera point (320, 240); fewer
					// than two parts leaves (0, 0).
					String[] wk = strLocation.split("x");
					if (2 <= wk.length) {
						posX = Integer.valueOf(wk[0]);
						posY = Integer.valueOf(wk[1]);
					}

					final Point framePoint = convertCamToView(deviceAngle, (float)posX, (float)posY);
					if (uiHandler!=null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								AfFrameView afFrameView=findViewById(R.id.imgAfFrame);
								final Point anchor=computeFrameOrigin((float)framePoint.x, (float)framePoint.y);
								afFrameView.setX(anchor.x);
								afFrameView.setY(anchor.y);
								afFrameView.showFrame(2, false);
							}
						});
					}
				}
			}
		} else if (strResult.equals("ng")) {
			if (uiHandler!=null && uiHandler.hasMessages(TAKE_TIMEOUT_VALUE)) {
				uiHandler.removeMessages(TAKE_TIMEOUT_VALUE);
			}
			if (uiHandler!=null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						AfFrameView afFrameView=findViewById(R.id.imgAfFrame);
						if (0==afMode) {
							View lvBase=findViewById(R.id.layoutLiveViewBase);
							final int x=lvBase.getWidth()/2;
							final int y=lvBase.getHeight()/2;
							final Point anchor=computeFrameOrigin((float)x, (float)y);
							if (anchor!=null) {
								afFrameView.setX(anchor.x);
								afFrameView.setY(anchor.y);
							}
						}
						afFrameView.setAfFrame(8);
						afMode=0;
					}
				});
			}
			releaseLockAfPosition();
			releaseAfPosition();
			enableButtons(UI_ALL);
		} else if (strResult.equals("none")) {
			if (2 != afMode) {
				if (1 == afMode) {
					releaseLockAfPosition();
					releaseAfPosition();
				}
				((AfFrameView)findViewById(R.id.imgAfFrame)).setVisibility(View.INVISIBLE);
				afMode = 0;
			}
		}
	}
	
	/**
	 * Repositions the AF frame for a new angle, ignoring 180-degree readings; deviceAngle itself
	 * is not changed here.
	 */
	private synchronized void changeAngle(int newAngle) {
		if (newAngle != deviceAngle) {
			if (180 == Math.abs(newAngle)) return;
			rotateAfAeFrame();
		}
	}
	
	/**
	 * Returns true when a panel was open and has just been closed.
	 */
	private boolean dismissOverlayIfShown(boolean cancelProgress, boolean invokedFromOutside) {
		if (openedView!=null) {
			closeOpeningView();
			return true;
		}
		return false;
	}
	
	/**
	 * Slides the panel in 39 px along x while fading in and records it as open, or reverses the
	 * animation and clears the record.
	 */
	private void toggleZoomPanel(View button) {
		View zoomPanel=findViewById(R.id.imgZoomPanel);
		if (zoomPanel==null) return;
		
		if (!zoomPanel.isShown()) {
			animatePanel(zoomPanel, true, 39, 0, true);
			dismissOverlay();
			openedView=zoomPanel;
			openedView.setTag(R.string.tag_rm_open_button, button);
		} else {
			animatePanel(zoomPanel, false, 0, 39, true);
			openedView=null;
			if (button!=null) button.setPressed(false);
		}
	}
	
	/**
	 * The fade and the slide run together over fadeDelay; the panel is made visible at start and
	 * hidden at the end only when closing.
	 */
	private void animatePanel(final View panel, final boolean show, int from, int to, boolean isHorizontal) {
		List<Animator> anim = new ArrayList<Animator>();
		
		if (!show) {
			ObjectAnimator a=ObjectAnimator.ofFloat(panel, "alpha", 1f, 0f);
			a.setDuration(fadeDelay);
			anim.add(a);
		} else {
			ObjectAnimator a=ObjectAnimator.ofFloat(panel, "alpha", 0f, 1f);
			a.setDuration(fadeDelay);
			anim.add(a);
		}
		
		ObjectAnimator transitionAnim=ObjectAnimator.ofFloat(panel
				, isHorizontal?"translationX":"translationY"
				, from
				, to);
		transitionAnim.setDuration(fadeDelay);
		anim.add(transitionAnim);
		
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(anim);
		animSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				panel.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!show) panel.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animSet.start();
	}

	/**
	 * Converts a view point to camera pixels: offset inside the crop rectangle, a rotation case
	 * for camAngle and deviceAngle, then division by the view-per-stream scale.
	 */
	private Point convertViewToCam(float fX, float fY) {
		float viewX;
		float viewY;
		Point mirrored;
		if (1 == mirrorState[0] && (mirrored = mapTouchToLiveView(fX, fY)) != null) {
			viewX = mirrored.x;
			viewY = mirrored.y;
		} else {
			viewX = fX;
			viewY = fY;
		}
		Point pnt = new Point();

		final LiveView tv = findViewById(R.id.liveView);
		final int viewWidth = tv.getWidth();
		final int viewHeight = tv.getHeight();
		final int streamWidth = tv.getImageWidth();
		final int streamHeight = tv.getImageHeight();
		float fScale = 0.0f;
		
		final int size=liveviewSize();
		Rect rcImage = ImageUtils.calcCropRect(viewWidth, viewHeight, size >> 8, size & 0xff
				, deviceAngle, camAngle);
		// Points outside the crop rectangle, or before a stream size is known, give null.
		if (!rcImage.contains((int)viewX, (int)viewY)) return null;

		if (0 == streamWidth || 0 == streamHeight) {
			return null;
		}
		// fScale is view pixels per stream pixel; a 600 px tall image of a 480 px tall stream
		// gives 1.25, so a touch 250 px right and 125 px down maps to (200, 100) at camAngle 0 and
		// deviceAngle 90.
		if (0 == camAngle || 180 == camAngle) {
			if (90 == Math.abs(deviceAngle)) {
				fScale = (float) rcImage.height() / streamHeight;
			} else {
				fScale = (float) rcImage.height() / streamWidth;
			}
		} else if (90 == camAngle || 270 == camAngle) {
			if (90 == Math.abs(deviceAngle)) {
				fScale = (float) rcImage.height() / streamWidth;
			} else {
				fScale = (float) rcImage.height() / streamHeight;
			}
		}

		if (90 == camAngle) {
			if (90 == deviceAngle) {
				float y = viewY - rcImage.top;
				float x = rcImage.width() - (viewX - rcImage.left);
				pnt.x = (int) (y / fScale);
				pnt.y = (int) (x / fScale);
			} else if (-90 == deviceAngle) {
				float y = viewY - rcImage.top;
				float flipped = rcImage.height() - y;
				float x = viewX - rcImage.left;
				pnt.x = (int) (flipped / fScale);
				pnt.y = (int) (x / fScale);
			} else {
				float x = viewX - rcImage.left;
				float y = viewY - rcImage.top;
				pnt.x = (int) ((int) x / fScale);
				pnt.y = (int) ((int) y / fScale);
			}
		} else if (270 == camAngle) {
			if (90 == deviceAngle) {
				float y = viewY - rcImage.top;
				float flipped = rcImage.height() - y;
				float x = viewX - rcImage.left;
				pnt.x = (int) (flipped / fScale);
				pnt.y = (int) (x / fScale);
			} else if (-90 == deviceAngle) {
				float y = viewY - rcImage.top;
				float x = rcImage.width() - (viewX - rcImage.left);
				pnt.x = (int) (y / fScale);
				pnt.y = (int) (x / fScale);
			} else {
				float fUpDownOffsetX = viewX - rcImage.left;
				float fUpDownOffsetY = viewY - rcImage.top;
				fUpDownOffsetX = (int) (rcImage.width() - fUpDownOffsetX);
				fUpDownOffsetY = (int) (rcImage.height() - fUpDownOffsetY);
				pnt.x = (int) (fUpDownOffsetX / fScale);
				pnt.y = (int) (fUpDownOffsetY / fScale);
			}
		} else if (180 == camAngle) {
			if (90 == deviceAngle) {
				float x = rcImage.width() - (viewX - rcImage.left);
				float y = rcImage.height() - (viewY - rcImage.top);
				pnt.x = (int) (x / fScale);
				pnt.y = (int) (y / fScale);
			} else if (-90 == deviceAngle) {
				float x = viewX - rcImage.left;
				float y = viewY - rcImage.top;
				pnt.x = (int) (x / fScale);
				pnt.y = (int) (y / fScale);
			} else {
				float y = (int) (viewY - rcImage.top);
				float x = (int) (rcImage.width() - (viewX - rcImage.left));
				pnt.x = (int) (y / fScale);
				pnt.y = (int) (x / fScale);
			}
		} else {
			if (90 == deviceAngle) {
				float x = viewX - rcImage.left;
				float y = viewY - rcImage.top;
				pnt.x = (int) (x / fScale);
				pnt.y = (int) (y / fScale);
			} else if (-90 == deviceAngle) {
				float x = rcImage.width() - (viewX - rcImage.left);
				float y = rcImage.height() - (viewY - rcImage.top);
				pnt.x = (int) (x / fScale);
				pnt.y = (int) (y / fScale);
			} else {
				float y = viewY - rcImage.top;
				float flipped = (int) (rcImage.height() - y);
				float x = (int) (viewX - rcImage.left);
				pnt.x = (int) (flipped / fScale);
				pnt.y = (int) (x / fScale);
			}
		}
		// With mirroring on and differing angles, the point is reflected across the whole stream.
		if (1 == mirrorState[0]) {
			int curAngle = Math.abs(deviceAngle);
			if (180 == curAngle) {
				curAngle = 0;
			}
			int mirrorAngle = Math.abs(mirrorState[1]);
			if (180 == mirrorAngle) {
				mirrorAngle = 0;
			}
			if (curAngle != mirrorAngle) {
				if (90 == curAngle) {
					pnt.x = streamWidth - pnt.x;
					pnt.y = streamHeight - pnt.y;
				} else {
					pnt.x = streamWidth - pnt.x;
					pnt.y = streamHeight - pnt.y;
				}
			}
		}
		return pnt;
	}
	
	/**
	 * Same rules as showDialog but for an already built message string.
	 */
	void showMessageDialog(String msg, int btnRid)
	{
		if (msg==null || tearingDown || !connected || isFinishing()) return;
		
		String btn = getResources().getString(btnRid);
		
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_MESSAGE);
		if (prev == null || !(prev instanceof CustomDialogFragment)){
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(34, msg, btn, null, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(0);
			dialog.show(getFragmentManager(), DIALOG_TAG_MESSAGE);
		}
	}
	
	/**
	 * Optionally aborts the camera operation, then shows the message under tag 1, restores every
	 * control and hides overlays.
	 */
	private void showMessageAndClose(String msg, boolean abort) {
		if (msg!=null && !tearingDown) {
			if (abort) {
				new CameraApi(this, connectString, CONNECT_USER_AGENT, 500).abort();
			}
			showRemoconTop();
			showProgressDialog(34, msg, getResources().getString(R.string.IDS_CLOSE), null, 1);
			enableButtons(UI_ALL);
			dismissOverlay();
			showProgress(false, false, false, null);
		}
	}

	/**
	 * Inverse of convertViewToCam for angle newAngle; the crop rectangle is centred in the view,
	 * so a 1000 px view with an 800 px image has offsetX 100.
	 */
	private Point convertCamToView(int newAngle, float camX, float camY) {
		Point pnt = new Point();

		final LiveView lvImg = findViewById(R.id.liveView);
		final int viewWidth = lvImg.getWidth();
		final int viewHeight = lvImg.getHeight();
		final int width = lvImg.getImageWidth();
		final int height = lvImg.getImageHeight();

		if (0 == width || 0 == height) {
			return null;
		}
		final int size=liveviewSize();
		Rect rcImage = ImageUtils.calcCropRect(viewWidth, viewHeight, size >> 8, size & 0xff
				, newAngle, camAngle);

		// Scales use deviceAngle while the rectangle uses newAngle; with camAngle 0 and both at
		// 90, camX 200 at scale 1.25 lands at x 100 + 250 = 350.
		viewScale = 1.0f;
		if (0 != camAngle && 180 != camAngle) {
			if (90 == camAngle || 270 == camAngle) {
				if (90 == Math.abs(deviceAngle)) {
					viewScale = (float) rcImage.height() / width;
				} else {
					viewScale = (float) rcImage.height() / height;
				}
			}
		} else if (90 == Math.abs(deviceAngle)) {
			viewScale = (float) rcImage.height() / height;
		} else {
			viewScale = (float) rcImage.height() / width;
		}

		final int offsetX = (viewWidth - rcImage.width()) / 2;
		final int offsetY = (viewHeight - rcImage.height()) / 2;
		
		if (90 == camAngle) {
			if (90 == newAngle) {
				pnt.x = (int)(offsetX + (int)(height - camY) * viewScale);
				pnt.y = (int)(offsetY + (int)camX * viewScale);
			} else if (-90 == newAngle) {
				pnt.x = (int)(offsetX + (int)camY * viewScale);
				pnt.y = (int)(offsetY + (int)(width - camX) * viewScale);
			} else {
				pnt.x = (int)(offsetX + (int)camX * viewScale);
				pnt.y = (int)(offsetY + (int)camY * viewScale);
			}
		} else if (270 == camAngle) {
			if (90 == newAngle) {
				pnt.x = (int)(offsetX + (int)camY * viewScale);
				pnt.y = (int)(offsetY + (int)(width - camX) * viewScale);
			} else if (-90 == newAngle) {
				pnt.x = (int)(offsetX + (int)(height - camY) * viewScale);
				pnt.y = (int)(offsetY + (int)camX * viewScale);
			} else {
				pnt.x = (int)(offsetX + (int)(width - camX) * viewScale);
				pnt.y = (int)(offsetY + (int)(height - camY) * viewScale);
			}
		} else if (180 == camAngle) {
			if (90 == newAngle) {
				pnt.x = (int)(offsetX + (int)(width - camX) * viewScale);
				pnt.y = (int)(offsetY + (int)(height - camY) * viewScale);
			} else if (-90 == newAngle) {
				pnt.x = (int)(offsetX + (int)camX * viewScale);
				pnt.y = (int)(offsetY + (int)camY * viewScale);
			} else {
				pnt.x = (int)(offsetX + (int)(height - camY) * viewScale);
				pnt.y = (int)(offsetY + (int)camX * viewScale);
			}
		} else if (90 == newAngle) {
			pnt.x = (int)(offsetX + (int)camX * viewScale);
			pnt.y = (int)(offsetY + (int)camY * viewScale);
		} else if (-90 == newAngle) {
			pnt.x = (int)(offsetX + (int)(width - camX) * viewScale);
			pnt.y = (int)(offsetY + (int)(height - camY) * viewScale);
		} else {
			pnt.x = (int)(offsetX + (int)camY * viewScale);
			pnt.y = (int)(offsetY + (int)(width - camX) * viewScale);
		}
		
		// Mirrored mode reflects across the view when the angles differ, then passes the point
		// through mapTouchToLiveView.
		if (1 == mirrorState[0]) {
			int curAngle = Math.abs(newAngle);
			if (180 == curAngle) {
				curAngle = 0;
			}
			int mirrorAngle = Math.abs(mirrorState[1]);
			if (180 == mirrorAngle) {
				mirrorAngle = 0;
			}
			if (curAngle != mirrorAngle) {
				pnt.x = viewWidth - pnt.x;
				pnt.y = viewHeight - pnt.y;
			}
			Point wkPnt = mapTouchToLiveView((float)pnt.x, (float)pnt.y);
			if (null != wkPnt) {
				pnt = wkPnt;
			}
		}
		return pnt;
	}

	/**
	 * Repeats the card checks of checkCardInfo, then starts a single take unless one is already in
	 * flight.
	 */
	private void capture(int x, int y) {
		if (2!=destination) {
			int cardStatus = cameraStatus.getCardStatus();
			Resources res = getResources();
			boolean blocking=true;

			switch (cardStatus) {
			case 16:
				showErrorMessage(R.string.IDS_REMOCON_NO_CARD, false);
				break;
			case 18:
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_CARD_ERROR)
						, false);
				break;
			case 19:
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_OA_WRITE_PROTECT)
						, false);
				break;
			default:
				blocking=false;
				break;
			}

			if (blocking) return;

			if ((cardFlags&0x10)!=0) {
				showMessageAndClose(res.getString(R.string.IDS_OA_MSG_FAILED_TAKE_PHOTO)
						+ "\n"
						+ res.getString(R.string.IDS_CARD_ERROR)
						, false);
				return;
			}

			if (0==freeSpace) {
				showStorageWarning(R.string.IDS_REMOCON_SHORTAGE_OF_STORAGE);
				return;
			}
		}
		
		if (capturing) return;
		
		if (1 == captureSeq) {
			capturing=true;
			zoomTo(x, y);
		}
	}

	/**
	 * The event id is the low byte of key, so 0x165 becomes 101; handling is posted to the main
	 * thread and dropped once teardown has removed the handler.
	 */
	private void recvCamEvent(int key, final byte[] data) {
		if (uiHandler==null) return;

		final int eventId=key & 0xff;

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (eventId) {
					case 5:
						queryBatteryLevel();
						break;
					case 6:
						savePhotoAndRefresh();
						break;
					case 101:
						handleFocusResult(data);
						break;
					case 102:
						lastEventId=102;
						animateShutter(false);
						break;
					case 103:
						lastEventId=103;
						captureAngle=camAngle;
						break;
					case 106:
						lastEventId=106;
						break;
					case 107:
						lastEventId=107;
						resetCaptureState();
						break;
					case 108:
						if (-1 == captureAngle) captureAngle=camAngle;
						onShutterReleased();
						break;
					case 117:
						savePhotoAndRefresh();
						break;
					case 120:
						scheduleZoomRefresh();
						break;
					case 122:
						onZoomSettled();
						break;
					case 130:
						if (2==afMode) {
							resetAfState();
						}
						break;
					case 201:
						if (modeListener!=null) modeListener.onDone();
						break;
					case 206:
						handlePropertyChanged(data);
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Takes the text between the first <prop> and </prop>, so <prop>FOCUS_STILL</prop> yields
	 * FOCUS_STILL; only the focus properties are re-read.
	 */
	private void handlePropertyChanged(byte[] data) {
		String strBody;
		try {
			strBody = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			strBody = "";
		}
		if (strBody.isEmpty()) return;
		
		int tagPos = strBody.indexOf("<prop>");		
		int tagEnd = strBody.indexOf("</prop>");		

		if ((0 <= tagPos) && (0 <= tagEnd)) {
			String propID = strBody.substring(tagPos + "<prop>".length(), tagEnd); 
			if (propID.equals("FOCUS_STILL") || propID.equals("FOCUS_MOVIE")) {
				getPropertyDesc(propID, false);
			} 
		}
	}
	
	/**
	 * A failed status, missing file or size mismatch drops the newest queued path; success takes
	 * the oldest, resizes into it and counts two downloads.
	 */
	private void onPhotoReceived(String path, int statusCode, Map<String, String> headers, byte[] body) {
		File file = new File(path);
		if (200 != statusCode) {
			removeFile(file);
			if (!marStoreImagePath.isEmpty()) {
				marStoreImagePath.remove(marStoreImagePath.size() - 1);
			}
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}
		if (!file.exists()) {
			dismissProgress();
			if (!marStoreImagePath.isEmpty()) {
				marStoreImagePath.remove(marStoreImagePath.size() - 1);
			}
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}
		// A case-insensitive map lets Content-Length match however the header was cased.
		Map<String, String> named = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		named.putAll(headers);
		long contentSize = Long.valueOf(named.get("Content-Length"));
		if (contentSize != file.length()) {
			removeFile(file);
			dismissProgress();
			if (!marStoreImagePath.isEmpty()) {
				marStoreImagePath.remove(marStoreImagePath.size() - 1);
			}
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}
		// Device saves pass size setting "0" instead of the stored preference.
		String saveSize = ((CameraApplication)getApplication()).getPreferences().getSetting("KEY:setting.SaveSize");
		if (2 == destination) {
			saveSize = "0";
		}
		String savePath;
		if (!marStoreImagePath.isEmpty()) {
			savePath = marStoreImagePath.remove(0);
		} else {
			savePath = "";
		}
		if (savePath.isEmpty()) {
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
			return;
		}
		boolean saved = ImageUtils.resizeImage(path, savePath, saveSize);
		if (saved) {
			Handler handler = uiHandler;
			if (handler != null) {
				photoCount += 2;
				handler.sendEmptyMessage(STORE_IMAGE);
			}
			// Registers the saved file with the gallery by its jpg extension.
			Utilities.addGalleryByExtension(this, new File(savePath), "jpg");
		} else {
			dismissProgress();
			showErrorDelayed(R.string.ID_FAILED_TO_SAVE);
		}
	}
	
	private void removeFile(File file) {
		if (!file.exists()) return;
		if (file.isFile()) file.delete();
	}
	
	/**
	 * bShow false hides the whole overlay with GONE; otherwise spinner and text are shown or
	 * hidden separately and text replaces the message only when non-null.
	 */
	private void showProgress(boolean bShow, boolean bSpin, boolean bText, String text) {
		final View layoutProgress = findViewById(R.id.layoutProgress);
		final View progSpin = findViewById(R.id.progSpin);
		final TextView textProgMes = findViewById(R.id.textProgMes);
		
		if (bShow) {
			if (bSpin) progSpin.setVisibility(View.VISIBLE);
			else progSpin.setVisibility(View.INVISIBLE);
			if (bText) {
				textProgMes.setVisibility(View.VISIBLE);
				if (text != null) textProgMes.setText(text);
			}
			else textProgMes.setVisibility(View.INVISIBLE);
			layoutProgress.setVisibility(View.VISIBLE);
		} else layoutProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Like showDialog but with a caller-chosen tag, which decides what dialogListener does with
	 * the button.
	 */
	private void showProgressDialog2(int msgRid, int btnRid, int tag) {
		if (msgRid==0 || tearingDown || !connected || isFinishing()) return;
		
		Resources res = getResources();
		String msg = res.getString(msgRid);
		String btn = res.getString(btnRid);
		
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_MESSAGE);
		if (prev == null || !(prev instanceof CustomDialogFragment)){
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(34, msg, btn, null, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(tag);
			dialog.show(getFragmentManager(), DIALOG_TAG_MESSAGE);
		}
	}

	private void showErrorMessage(int msgCode, boolean abort) {
		if (msgCode!=0 && !tearingDown && connected && !isFinishing()) {
			showMessageAndClose(getResources().getString(msgCode), abort);
		}
	}

	/**
	 * If a progress dialog is already on screen, the new one is dropped and the first message
	 * stays.
	 */
	private void showProgressDialog(int type, String msg, String btn, String btn2, int tag) {
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
		if (prev==null || !(prev instanceof CustomDialogFragment)) {
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(type, msg, btn, btn2, true);
			dialog.setDialogListener(dialogListener);
			dialog.setTag(tag);
			dialog.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
		}
	}
	
	private void handlePropertyStatus(String propName, int statusCode) {
		if (propName.equals("BATTERY_LEVEL")) {
			checkBattery(statusCode);
		}
	}
	
	/**
	 * Stores listener before sending so push event 201 can continue the chain; success records the
	 * mode string carried by TagCallback.
	 */
	private void switchCamMode(final String mode, final ModeListener listener) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new TagCallback(mode) {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					app.setCurrentCamMode(tag());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		modeListener=listener;
		api.switchCameraMode(mode);
	}
	
	/**
	 * Switches to rec mode with 0640x0480 and records "rec" on success; the stored listener runs
	 * on event 201.
	 */
	private void switchCamModeRec(final ModeListener listener) {
		if (!connected) return;
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new TagCallback("rec") {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					app.setCurrentCamMode(tag());
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		modeListener=listener;
		
		api.switchRecMode("0640x0480");
	}
	
	/**
	 * Requests descriptors for every queued name in one body, for example <desclist><prop
	 * name="BATTERY_LEVEL"/></desclist>, and clears the queue even if the request fails.
	 */
	public void getDescList(final boolean sendUpdate) {
		if (!connected) return;
		
		batteryQueried=false;
		
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					descriptors.loadDescriptors(responseBody);
					
					if (sendUpdate && uiHandler!=null) uiHandler.sendEmptyMessage(UPDATE_CAMERA_INFO);
					if (batteryQueried) handlePropertyStatus("BATTERY_LEVEL", 200);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		String body = "";
		for (String propName : propNames) {
			if ((null != propName) && (!propName.isEmpty())) {
				if (propName.equals("BATTERY_LEVEL")) {
					batteryQueried=true;
				}
				body+="<prop name=\"PROP_NAME\"/>".replace("PROP_NAME", propName);
			}
		}
		propNames.clear();
		
		if (body.isEmpty()) return;
		
		body="<?xml version=\"1.0\"?><desclist>" + body + "</desclist>";
		StringEntity entity;
		try {
			entity = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		api.getPropDescList(entity);
	}
	
	/**
	 * With sendMsg, success posts UPDATE_CAMERA_INFO; otherwise it runs the property status check;
	 * an empty name with sendMsg still posts the update.
	 */
	private void getPropertyDesc(final String propName, final boolean sendMsg) {
		if (!connected) return;
		
		if ((propName != null) && (!propName.isEmpty())) {
			CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
			api.setCallback(new ResponseListener() {
				
				@Override
				public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
					if (200 == statusCode) {
						descriptors.loadDescriptors(responseBody);
						if (sendMsg && (uiHandler!=null)) uiHandler.sendEmptyMessage(UPDATE_CAMERA_INFO);
						else handlePropertyStatus(propName, statusCode);
					} else {
						showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Throwable error, int venderCode) {
					handlePropertyStatus(propName, statusCode);
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
				
				@Override
				public String onProgress(long total, long current) {
					return null;
				}
			});
			
			api.getPropDesc(propName);
			return;
		}
		
		if (sendMsg) {
			Handler handler=uiHandler;
			if (handler!=null) handler.sendEmptyMessage(UPDATE_CAMERA_INFO);
		}
	}
	
	/**
	 * Sends one property as <set><value>…</value></set> and caches the value only after a 200
	 * response.
	 */
	private void sendCommand(final String name, final String value) {
		if (!connected) return;
		
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					descriptors.setValue(name, value);
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				// Failed DRIVE_NORMAL commands retry after 500 ms; the fifth consecutive failure
				// takes retryCount to 5, and the next one shows the error and resets it to 0.
				if ("TAKE_DRIVE" == name && "DRIVE_NORMAL" == value) {
					if (5 > retryCount) {
						++retryCount;
						if (uiHandler!=null) uiHandler.sendEmptyMessageDelayed(START_CAPTURE_RETRY, 500);
					} else {
						showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
						retryCount=0;
					}
					return;
				}
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		String body="<?xml version=\"1.0\"?><set><value>PROP_VALUE</value></set>".replace("PROP_VALUE", value);
		StringEntity entity;
		try {
			entity = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		api.setProp(name, entity);
	}
	
	/**
	 * Empty names or values are skipped; with nothing left, no request is sent.
	 */
	private void setPropertyList(final Map<String, String> propMap) {
		if (!connected) return;
		
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				if (200 == statusCode) {
					applyPropertyResponse(responseBody, propMap);
				} else {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
			}
			
			@Override
			public String onProgress(long total, long current) {
				return null;
			}
		});
		
		ArrayList<Map.Entry<String, String>> propList=new ArrayList<Map.Entry<String, String>>(propMap.entrySet());
		
		String body = "";
		for (int i = 0; i < propList.size(); i++) {
			String propName = propList.get(i).getKey();
			String propValue = propList.get(i).getValue();
			if ((propName == null) || (propName.isEmpty())
					|| (propValue == null) || (propValue.isEmpty())) continue;
			
			body+="<prop name=\"PROP_NAME\"><value>PROP_VALUE</value></prop>"
					.replace("PROP_NAME", propName)
					.replace("PROP_VALUE", propValue);
		}
		
		if (body.isEmpty()) return;
		
		body="<?xml version=\"1.0\"?><set>" + body + "</set>";
		StringEntity entity;
		try {
			entity = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		api.setCamPropList(entity);
	}
	
	/**
	 * Parses the reply, then stores every non-empty requested value in the descriptor cache.
	 */
	private void applyPropertyResponse(byte[] responseBody, Map<String, String> propMap) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			Map<String, String> propCheckMap=new HashMap<String, String>();
			propCheckMap.putAll(propMap);
			
			String body = new String(responseBody, "UTF-8");
			parser.setInput(new StringReader(body));
			
			int eventType = parser.getEventType();
			while (XmlPullParser.END_DOCUMENT != eventType) {
				if (XmlPullParser.START_TAG == eventType) {
					if (parser.getName().equals("prop") && (0 < parser.getAttributeCount())) {
						String propName = parser.getAttributeValue(null, "name");
						if (propCheckMap.containsKey(propName)) {
							propCheckMap.remove(propName);
						}
					}
					if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<Map.Entry<String, String>> propList=new ArrayList<Map.Entry<String, String>>(propMap.entrySet());
		
		for (int i = 0; i < propList.size(); i++) {
			String propName = propList.get(i).getKey();
			String propValue = propList.get(i).getValue();
			if ((propName == null) || (propName.isEmpty())
					|| (propValue == null) || (propValue.isEmpty())) continue;
			
			descriptors.setValue(propName, propValue);
		}
	}
	
	/**
	 * Downloads the last JPEG into path and hands the outcome, success or failure, to
	 * onPhotoReceived.
	 */
	private void storeImage(final String path) {
		if (!connected) return;
		
		CameraApi api = new CameraApi(this, connectString, CONNECT_USER_AGENT, 5000);
		api.setCallback(new ResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, Map<String, String> responseHdr, byte[] responseBody) {
				onPhotoReceived(path, statusCode, responseHdr, responseBody);
				if (200 != statusCode) {
					showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
				}
			}
			
			// the download is written to the returned path
			@Override
			public String onProgress(long total, long current) {
				return path;
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, int venderCode) {
				onPhotoReceived(path, statusCode, null, null);
			}
		});
		
		api.getLastJpg();
	}

	/**
	 * Packs the live view size as 0x403: shifting right by 8 gives 4 and masking with 0xff gives
	 * 3, the width and height arguments passed to calcCropRect.
	 */
	private int liveviewSize() {
		return 0x400+3;
	}
	
	/**
	 * Response listener that carries a string, so a callback can report which mode it requested.
	 */
	public abstract class TagCallback implements ResponseListener {
		
		public String tag;
		
		TagCallback(final String tag) {
			this.tag=tag;
		}

		public String tag() {
			return tag;
		}
	}
	
	/**
	 * Holds the activity only weakly, so messages arriving after it has been collected are
	 * dropped.
	 */
	static class MessageHandler extends Handler
	{
		WeakReference<RemoconActivity> activityRef;
		
		MessageHandler(RemoconActivity activity) {
			activityRef = new WeakReference<RemoconActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			RemoconActivity activity = activityRef.get();
			if (activity == null) return;
			switch (msg.what) {
				case STREAM_FRAME_RECEIVED: activity.onFrameReceived((LiveViewBuffer)msg.obj); break;
				case UPDATE_CAMERA_INFO:    activity.onCameraReady(); break;
				case RESET_FRAME:           activity.resetAfFrame(); break;
				case REC_VIEW_IMG:          activity.getRecView(); break;
				case STORE_IMAGE:           activity.onPhotoTaken(); break;
				case CAPTURE_RECENT_VIEW:     activity.showRemoconTop(); break;
				// A capture or zoom timeout reports a connection failure, unblocks zooming and
				// slides the shutter open.
				case CAPTURE_TIMEOUT_VALUE:
				{
					activity.showErrorDelayed(R.string.IDS_CAMERA_CONNECTION_FAILED);
					activity.zoomInProgress = false;
					activity.animateShutter(true);
					break;
				}
				case INVALID_LENS_FAILURE:  activity.refreshCameraState(); break;
				case EXTEND_LENS_DIALOG:  activity.showExtendLensDialog(); break;
				case UPDATE_CAMERA_STATUS:  activity.showErrorMessage(msg.arg1, true); break;
				case START_CAPTURE_RETRY:  activity.setDriveNormal(); break;
				case LIVEVIEW_TIMEOUT_VALUE:  activity.showTimeoutDialog(); break;
				default: break;
			}
		}
	}
	
	/**
	 * One-shot continuation for the mode-switch chain, run by push event 201.
	 */
	public interface ModeListener extends EventListener {
		void onDone();
	}
}
