package camera.control;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Sends commands to a camera's HTTP API.
 * 
 * List of API commands:
 * <ul>
 * <li>abort
 * <li>checkFirmwareUpdate
 * <li>digitalZoom
 * <li>eraseAll
 * <li>formatMedia
 * <li>getCameraIndicatorState
 * <li>getCommandList
 * <li>getConnectMode
 * <li>getFirmwareStatus
 * <li>getFirmwareVersions
 * <li>getLastJpg
 * <li>getProp
 * <li>getPropDesc
 * <li>getPropDescList
 * <li>getRecView
 * <li>getState
 * <li>modifyPassword
 * <li>pixelMapping
 * <li>powerOff
 * <li>post
 * <li>registerMySet
 * <li>requestCalibration
 * <li>reset
 * <li>sendCommand
 * <li>sendFirmwareInfo
 * <li>sendFirmwareSplit
 * <li>sendLocationInfo
 * <li>setCallback
 * <li>setCamPropList
 * <li>setFirmwareUpdateMode
 * <li>setProp
 * <li>setUtcTimeDiff
 * <li>startDigitalZoomScope
 * <li>startLiveView
 * <li>startPushEvent
 * <li>startTake
 * <li>startTakeAt
 * <li>stopLiveView
 * <li>stopPushEvent
 * <li>storeImage
 * <li>switchCameraMode
 * <li>switchCommPath
 * <li>switchRecMode
 * <li>updateFirmware
 * <li>zoom
 * </ul>
 * 
 */
public class CameraApi  {
	/**
	 * Stays null until setCallback is called; each request is given whatever value it holds at
	 * send time.
	 */
	private HttpCallbacks.ResponseListener callback = null;
    private Context context = null;

	/**
	 * The camera's HTTP API base URL
	 */
	public String baseUrl;
	/**
	 * Passed on with each request
	 */
	public String userAgent;
	private int timeout;

	/**
	 * Creates a command factory for a given camera's API endpoint.
	 * 
	 * @param context the application context
	 * @param baseUrl the HTTP API URL of the camera
	 * @param userAgent passed on with each request
	 * @param timeout passed on with each request
	 */
	public CameraApi(Context context, String baseUrl, String userAgent, int timeout) {
		if (baseUrl.endsWith("/")) {
			this.baseUrl = baseUrl;
		} else {
			this.baseUrl = baseUrl + "/";
		}
		this.userAgent = userAgent;
		this.timeout = timeout;
        this.context = context;
	}
	
	/**
	 * Creates a command factory with an empty base URL.
	 * Set {@link #baseUrl} before sending commands.
	 * 
	 * @param context the application context
	 * @param userAgent passed on with each request
	 * @param timeout passed on with each request
	 */
	public CameraApi(Context context, String userAgent, int timeout) {
		// With an empty base, each command URL is just the relative command path until baseUrl is
		// assigned.
		this.baseUrl = "";
		this.userAgent = userAgent;
		this.timeout = timeout;
        this.context = context;
	}

	/**
	 * Registers a callback for the results from the Camera HTTP API.
	 *
	 * @param l callback object
	 */
	public void setCallback(HttpCallbacks.ResponseListener l) {
		// Requests sent after this call use the new listener, because each request reads this
		// field when it is sent.
		callback  = l;
	}

	/************************************
	 * 
	 * Camera Control
	 * 
	 *************************************/

	public void abort() {
        // Builds its own HttpCallbacks from the current base URL and user agent; no listener or
        // timeout is passed.
        new HttpCallbacks(context,baseUrl,userAgent).cancelAll();
	}

	public void digitalZoom(String zoom) {
		sendCommand("exec_takemisc.cgi?com=newctrldigizoom&scope=" + zoom);
	}

	public void startLiveView(String port) {
		sendCommand("exec_takemisc.cgi?com=startliveview&port=" + port);
	}

	public void startTakeAt(String point) {
		// Sends the same command as startTake, plus the point parameter.
		sendCommand("exec_takemotion.cgi?com=newstarttake&point=" + point);
	}

	public void powerOff() {
		sendCommand("exec_pwoff.cgi");
	}

	public void reset() {
		sendCommand("exec_reset.cgi");
	}

	public void storeImage() {
		sendCommand("exec_storeimage.cgi");
	}

	public void getLastJpg() {
		sendCommand("exec_takemisc.cgi?com=getlastjpg");
	}

	public void getRecView() {
		sendCommand("exec_takemisc.cgi?com=getrecview");
	}

	public void switchCameraMode(String mode) {
		sendCommand("switch_cameramode.cgi?mode=" + mode);
	}

	public void switchRecMode(String lvqty) {
		// The mode is always rec; only the live view quality varies.
		sendCommand("switch_cameramode.cgi?mode=rec&lvqty=" + lvqty);
	}

	public void startTake() {
		sendCommand("exec_takemotion.cgi?com=newstarttake");
	}

	public void checkFirmwareUpdate() {
		sendCommand("fwup_check.cgi");
	}

	public void getFirmwareStatus() {
		sendCommand("fwup_getfirmstatus.cgi");
	}

	public void getFirmwareVersions() {
		sendCommand("fwup_getversions.cgi");
	}

	public void updateFirmware() {
		sendCommand("fwup_update.cgi");
	}

	public void setFirmwareUpdateMode() {
		sendCommand("fwup_updatemode.cgi");
	}

	public void getCameraIndicatorState() {
		sendCommand("get_camindstate.cgi");
	}

	public void getCommandList() {
		sendCommand("get_commandlist.cgi");
	}

	public void getConnectMode() {
		sendCommand("get_connectmode.cgi");
	}

	public void getState() {
		sendCommand("get_state.cgi");
	}

	public void modifyPassword() {
		sendCommand("modify_pwd.cgi");
	}

	public void registerMySet() {
		sendCommand("register_myset.cgi");
	}

	public void sendLocationInfo() {
		// The location parameter is always the literal "void".
		sendCommand("send_locationinfo.cgi?location=void");
	}

	public void stopPushEvent() {
		sendCommand("stop_pushevent.cgi");
	}
	/**
	 * Sends the given command, relative to the base URL.
	 * 
	 * No URL escaping will be done.
	 * 
	 * @param uri command path relative to the base URL
	 */
	public void sendCommand(String uri) {
		// A new HttpCallbacks is made for every command. baseUrl, userAgent, callback and timeout are
		// read at call time, so changing the public fields affects later commands.
		HttpCallbacks cb = new HttpCallbacks(context, baseUrl, userAgent);
		cb.get(baseUrl + uri, callback, timeout);
	}

	public void eraseAll() {
		sendCommand("exec_allerase.cgi");
	}

	public void formatMedia() {
		sendCommand("exec_format.cgi");
	}

	public void pixelMapping() {
		sendCommand("exec_pixelmapping.cgi");
	}

	public void sendFirmwareInfo(String ObjectCompressSize) {
		sendCommand("fwup_sendinfo.cgi?ObjectCompressSize=" + ObjectCompressSize);
	}

	public void getPropDesc(String list) {
		sendCommand("get_camprop.cgi?com=desc&propname=" + list);
	}

	public void getProp(String prop) {
		sendCommand("get_camprop.cgi?com=get&propname=" + prop);
	}

	public void requestCalibration(String mode) {
		sendCommand("req_calibration.cgi?com=" + mode);
	}

	public void startPushEvent(String port) {
		sendCommand("start_pushevent.cgi?port=" + port);
	}

	public void startDigitalZoomScope() {
		sendCommand("exec_takemisc.cgi?com=newdigizoomscope");
	}

	public void stopLiveView() {
		sendCommand("exec_takemisc.cgi?com=stopliveview");
	}

	public void switchCommPath(String path) {
		sendCommand("switch_commpath.cgi?path=" + path);
	}

	public void setUtcTimeDiff(String utctime, String key, String value) {
		// key and value are appended as a second query parameter. For example, utctime "U", key
		// "diff" and value "540" give "set_utctimediff.cgi?utctime=U&diff=540".
		sendCommand("set_utctimediff.cgi?utctime=" + utctime + "&" + key + "=" + value);
	}

	/************************************
	 * 
	 * HttpEntities & Headers
	 * 
	 *************************************/

	/**
	 * Sends a request with custom headers and a body.
	 * 
	 * @param headers custom headers to send
	 * @param uri command path relative to the base URL
	 * @param entity custom data
	 */
	public void post(Map<String, String> headers, String uri, HttpEntity entity) {
		HttpCallbacks cb = new HttpCallbacks(context, baseUrl, userAgent);
		// uri is relative to baseUrl, as in sendCommand; the headers and entity go with the same
		// request.
		cb.post(headers, baseUrl + uri, entity, callback, timeout);
	}

	public void sendFirmwareSplit(String OffsetPos, String Byte, HttpEntity he) {
		Map<String, String> h = new HashMap<String, String>();
		// The firmware chunk is sent as raw bytes; the property commands below send XML bodies.
		h.put("Content-type", "application/octet-stream");
		post(h, "fwup_sendsplit.cgi?OffsetPos=" + OffsetPos + "&Byte=" + Byte, he);
	}

	public void getPropDescList(HttpEntity he) {
		Map<String, String> h = new HashMap<String, String>();
		h.put("Content-type", "text/xml");
		// The description list is requested with a body, unlike getPropDesc, which names the
		// properties in the query.
		post(h, "get_camprop.cgi?com=desc&propname=desclist", he);
	}

	public void setCamPropList(HttpEntity he) {
		Map<String, String> h = new HashMap<String, String>();
		h.put("Content-type", "text/xml");
		post(h, "set_camprop.cgi?com=setlist", he);
	}

	public void setProp(String propname, HttpEntity he) {
		Map<String, String> h = new HashMap<String, String>();
		h.put("Content-type", "text/xml");
		post(h, "set_camprop.cgi?com=set&propname=" + propname, he);
	}

	public void zoom(String ctrl, String dir, String method) {
		// ctrl and dir must not be null, since equals is called on them. For any other dir, the
		// parameter name stays empty and method is appended directly after dir.
		String mkey = "";

		if (dir.equals("fix")) {
			mkey = "&focallen=";
		} else if (dir.equals("tele") || dir.equals("wide")) {
			mkey = "&method=";
		}

		// Only a start call carries dir and the extra parameter. For example, ("start", "tele",
		// "X") gives "...&ctrl=start&dir=tele&method=X". Any other ctrl sends just ctrl.
		if (ctrl.equals("start")) {
			sendCommand("exec_takemisc.cgi?com=newctrlzoom&ctrl=" + ctrl + "&dir=" + dir + mkey + method);
		} else {
			sendCommand("exec_takemisc.cgi?com=newctrlzoom&ctrl=" + ctrl);
		}
		
	}

}
