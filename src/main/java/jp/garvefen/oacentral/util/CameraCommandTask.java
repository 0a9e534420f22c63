/*
 * Sends one camera command over HTTP per task. call() maps the numeric commandId to a CGI URL,
 * usually appending propertyParam, and issues it through getRequest, or through postRequest with
 * requestBody for the set command. Each request builds a fresh HTTP client, which is
 * CameraHttpClient when HttpCallbacks reports a custom client is enabled. The client gets
 * timeoutMs for connecting and reading and has its connection manager shut down afterward. The
 * HTTP status code becomes the task's Integer result, with -1 when no status was obtained, and a
 * response body of known length is kept in responseBuffer.
 */
package jp.garvefen.oacentral.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import camera.control.CameraHttpClient;
import camera.control.HttpCallbacks;

public class CameraCommandTask implements Callable<Integer> {
	/**
	 * Holds the body of the last response whose length was known, flipped so reading starts at its
	 * first byte.
	 */
	private ByteBuffer responseBuffer = null;
	private String requestBody = null;
	private Context context = null;
	private int timeoutMs;
	private int commandId;
	/**
	 * The builders that use this append it to the URL as given, so it must already be valid in a
	 * query string.
	 */
	private String propertyParam;
	
	public CameraCommandTask(Context context, int commandId, String propertyParam, String requestBody, int timeoutMs) {
		this.timeoutMs = timeoutMs;
		this.commandId = commandId;
		this.propertyParam = propertyParam;
		this.requestBody = requestBody;
		this.context = context;
	}

	private int queryProperty() {
		String commandUrl = "http://192.168.0.10/get_camprop.cgi?com=desc&propname=";
		commandUrl += propertyParam;
		return getRequest(commandUrl);
	}
	
	private int setProperty() {
		String commandUrl = "http://192.168.0.10/set_camprop.cgi?com=set&propname=";
		commandUrl += propertyParam;
		return postRequest(commandUrl);
	}
	
	private int startLiveView() {
		String commandUrl = "http://192.168.0.10/exec_takemisc.cgi?com=startliveview&port=";
		commandUrl += propertyParam;
		return getRequest(commandUrl);
	}
	
	private int stopLiveView() {
		String commandUrl = "http://192.168.0.10/exec_takemisc.cgi?com=stopliveview";
		return getRequest(commandUrl);
	}

	private int switchToPlayMode() {
		String commandUrl = "http://192.168.0.10/switch_cameramode.cgi?mode=play";
		return getRequest(commandUrl);
	}
	
	private int switchToRecMode() {
		String commandUrl = "http://192.168.0.10/switch_cameramode.cgi?mode=rec&lvqty=";
		commandUrl += propertyParam;
		
		return getRequest(commandUrl);
	}
	
	private int switchToStandaloneMode() {
		String commandUrl = "http://192.168.0.10/switch_cameramode.cgi?mode=standalone";
		return getRequest(commandUrl);
	}

	private int releaseAeLock(int commandId) {
		String commandUrl = "http://192.168.0.10/exec_takemotion.cgi";
		// Id 9 sends newreleaseaflock; 13, the other id routed here, sends newreleaseaelock.
		if (9 == commandId) {
			commandUrl += "?com=newreleaseaflock";
		} else {
			commandUrl += "?com=newreleaseaelock";
		}
		return getRequest(commandUrl);
	}
	
	@Override
	public Integer call() {
		
		int result = 0;
		
		// Ids 6 to 13 come in pairs four apart that share one builder, which picks the af command
		// for the lower id and the ae command for the higher, e.g. 6 and 10. An id not listed
		// sends nothing and yields 0.
		switch (commandId) {
		case 129:
			result = queryProperty();
			break;
		case 130:
			result = setProperty();
			break;
		case 4:
			result = startLiveView();
			break;
		case 5:
			result = stopLiveView();
			break;
		case 1:
			result = switchToPlayMode();
			break;
		case 2:
			result = switchToRecMode();
			break;
		case 3:
			result = switchToStandaloneMode();
			break;
		case 6:
		case 10:
			result = assignFrame(commandId);
			break;
		case 7:
		case 11:
			result = releaseFrame(commandId);
			break;
		case 8:
		case 12:
			result = executeAeLock(commandId);
			break;
		case 9:
		case 13:
			result = releaseAeLock(commandId);
			break;
		}
		
		return Integer.valueOf(result);
	}
	
	private int assignFrame(int id) {
		String commandUrl;
		if (6 == id) {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newassignafframe&point=";
		} else {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newassignaeframe&point=";
		}
		commandUrl += propertyParam;
		return getRequest(commandUrl);
	}

	private int executeAeLock(int id) {
		String commandUrl;
		if (8 == id) {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newexecaflock";
		} else {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newexecaelock";
		}
		return getRequest(commandUrl);
	}

	private int releaseFrame(int id) {
		String commandUrl;
		if (7 == id) {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newreleaseafframe";
		} else {
			commandUrl = "http://192.168.0.10/exec_takemotion.cgi" + "?com=newreleaseaeframe";
		}

		return getRequest(commandUrl);
	}
	
	protected int postRequest(String url)
	{
		DefaultHttpClient httpclient = null;
		
		if (HttpCallbacks.isCustomClientEnabled()) {
			httpclient = new CameraHttpClient(this.context);
		} else {
			httpclient = new DefaultHttpClient();
		}
		
		try {
			int statusCode = 0;
			try
			{
				// An empty url returns -1 before any connection. A null url throws inside the try
				// and also ends as -1, and the finally block still shuts the client down.
				if (url.length() == 0)
				{
					return -1;
				}
				HttpParams params = httpclient.getParams();
				
				// timeoutMs bounds both connecting and each wait for data.
				HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		        HttpConnectionParams.setSoTimeout(params, timeoutMs);
		        
		        params.setParameter(HttpProtocolParams.USER_AGENT, "OlympusCameraKit");
		        		        
				HttpPost httppost = new HttpPost(HttpCallbacks.toCamera(url));
				StringEntity se = null;
				try {
					// requestBody becomes the POST entity; if it cannot be encoded, the method
					// returns -1.
					se = new StringEntity(requestBody);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return -1;
				}
				httppost.setEntity(se);
				
				 
			    HttpResponse response = httpclient.execute(httppost);
			    
			    // Read response data into buffer
			    statusCode = response.getStatusLine().getStatusCode();
				
				// Chunks of up to 100 KiB are appended to a growing stream, so bodies larger than
				// this buffer are still read completely.
				byte[]  rspBuff = new byte[100*1024];
				int len = 0;
				HttpEntity resEntity = response.getEntity();
				long totalLen = resEntity.getContentLength();
				InputStream is = null;

				// A content length of -1 means the length is unknown, as with chunked replies. The
				// body is then not read, and responseBuffer keeps whatever an earlier request on
				// this task left.
				if (-1 != totalLen)
				{
					is = resEntity.getContent();
					if (this.responseBuffer != null)
					{
						this.responseBuffer.clear();
					}
					
					ByteArrayOutputStream received = new ByteArrayOutputStream();
										
					while (-1 != (len = is.read(rspBuff)))
					{
						received.write(rspBuff, 0, len);
					}
					is.close();
					
					byte[] data = received.toByteArray();
					this.responseBuffer = ByteBuffer.allocate(data.length);
					this.responseBuffer.put(data);
					// flip sets position 0 and the limit to the body length, e.g. limit 512 for a
					// 512-byte body, ready for reading.
					this.responseBuffer.flip();
			    }
				
				// Any status is returned as received, so a 404 reply yields 404 rather than -1.
				return statusCode;
			}
			catch (ClientProtocolException e)
			{
	    		e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// This is reached only after an exception. If the status line had already been read,
			// e.g. 200 before the body read failed, that status is returned; otherwise the result
			// is -1.
			return (statusCode == 0) ? -1 : statusCode;
		} finally {
			// A new client is built per request, so its connection manager is shut down on every
			// exit path, including early returns.
			ClientConnectionManager connMgr = httpclient.getConnectionManager();
			connMgr.shutdown();
		}
	}

	/**
	 * Follows the same flow as postRequest but sends a GET with no body and a fresh execution
	 * context.
	 */
	protected int getRequest(String url)
	{
		DefaultHttpClient httpclient = null;
		if (HttpCallbacks.isCustomClientEnabled()) {
			httpclient = new CameraHttpClient(this.context);
		} else {
			httpclient = new DefaultHttpClient();
		}
		
		try {
			int statusCode = 0;
			try
			{
				if (url.length() == 0)
				{
					return -1;
				}

				HttpParams params = httpclient.getParams();
				
				HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		        HttpConnectionParams.setSoTimeout(params, timeoutMs);
		        params.setParameter(HttpProtocolParams.USER_AGENT, "OlympusCameraKit");

				HttpGet httpget = new HttpGet(HttpCallbacks.toCamera(url));
			    HttpContext httpcontext = new BasicHttpContext();
			    HttpResponse response = httpclient.execute(httpget, httpcontext);

			    // Read response data into buffer
			    statusCode = response.getStatusLine().getStatusCode();
				byte[]  rspBuff = new byte[100*1024];
				int len = 0;
				HttpEntity resEntity = response.getEntity();
				long totalLen = resEntity.getContentLength();
				InputStream is = null;

				if (-1 != totalLen)
				{
					is = resEntity.getContent();
					if (this.responseBuffer != null)
					{
						this.responseBuffer.clear();
					}
					
					ByteArrayOutputStream received = new ByteArrayOutputStream();
										
					while (-1 != (len = is.read(rspBuff)))
					{
						received.write(rspBuff, 0, len);
					}
					is.close();
					
					byte[] data = received.toByteArray();
					this.responseBuffer = ByteBuffer.allocate(data.length);
					this.responseBuffer.put(data);
					this.responseBuffer.flip();
			    }
				
				return statusCode;
			}
			catch (ClientProtocolException e)
			{
	    		e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return (statusCode == 0) ? -1 : statusCode;
		} finally {
			ClientConnectionManager connMgr = httpclient.getConnectionManager();
			connMgr.shutdown();
		}
	}
}
