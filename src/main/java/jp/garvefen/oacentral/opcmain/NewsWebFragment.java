/*
 * Shows a news page in a WebView with back/forward buttons, a title and an error view, and
 * coordinates loading with a camera Wi-Fi connection. On resume, startLoad either loads the page
 * directly or, when the current network matches the saved camera SSID, connects to the camera
 * first. After connecting, checkInternet polls a check URL until it succeeds or its retries run
 * out. The needsReload flag is shared by the load paths, onPause and the web client's error
 * handler. It is cleared once a load starts and set again after a load error or exhausted retries.
 * External links go to the browser only after a confirmation dialog.
 */
package jp.garvefen.oacentral.opcmain;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.settings.SettingsMainActivity;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

public class NewsWebFragment extends Fragment {

	static final String TAG = NewsWebFragment.class.getSimpleName();
	
	// Widget
	private WebView 	webView 		= null;
	private TextView	titleView		= null;
	private ImageView 	prevButton		= null;
	private ImageView 	nextButton		= null;
	private TextView	errorView		= null;
    private ImageView   settingsButton	= null;
	/**
	 * True until the news page has been loaded; set again on errors so the next resume reloads
	 * instead of keeping a failed page.
	 */
	private Boolean		needsReload		= true;
    /**
     * Last URL intercepted by a web client; read later when the user confirms opening it in the
     * browser.
     */
    String lastUrl;
	
	/*
	 *  Construction.
	 */
	public NewsWebFragment() {
	}

	/*
	 *  Event on activity is created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/*
	 *  Event on creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 *  Event on creation view
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_news_web, container, false);

		// Obtain widget.
		webView = view.findViewById(R.id.webViewNews);
		prevButton = view.findViewById(R.id.imgHeaderPrev);
		nextButton = view.findViewById(R.id.imgHeaderNext);
		settingsButton = view.findViewById(R.id.imgHeaderSetting);
		titleView = view.findViewById(R.id.txtNewsTitle);
		errorView = view.findViewById(R.id.textViewError);
		
		Resources res = getResources();
		String errString = res.getString(R.string.IDS_CANNOT_OPEN_WEB_PAGE);
		String noInternet = res.getString(R.string.IDS_NO_INTERNET_CONNECTION);
		
		// The error text is fixed at two lines, the cannot-open message followed by the
		// no-internet message.
		errorView.setText( errString + "\n" + noInternet );

		// Both start disabled; updateNavigation enables them from the WebView history.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		
		// Configure webview

			webView.getSettings().setJavaScriptEnabled(true);
			// Overview mode with a wide viewport fits the full page width into the view.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
		// Lets scripts open windows without a user gesture; below KitKat those windows reach
		// onCreateWindow.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Below API 19, new windows are routed through a temporary WebView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			webView.getSettings().setSupportMultipleWindows(true);
			webView.setWebViewClient( new ErrorAwareWebClient() );
			webView.setWebChromeClient( new WebChromeClient(){
			    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			        WebView newWebView = new WebView(view.getContext());
			        // Every URL loaded in the temporary WebView prompts to open in the browser,
			        // whatever its host, unlike the host check in NewsWebClient.
			        newWebView.setWebViewClient(new WebViewClient() {

	                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Saved on the fragment so the positive button can read it later.
                            lastUrl = url;
			                    AlertDialog dialog = new AlertDialog.Builder( getActivity() )
			                            .setMessage( R.string.IDS_OA_VIEW_IN_BROWSER )
			                            .setNegativeButton( R.string.ID_CANCEL, new DialogInterface.OnClickListener() {
			                                @Override
			                                public void onClick(DialogInterface dialogInterface, int i) {
			                                    // Nothing.
			                                }
			                            })
			                            .setPositiveButton(R.string.IDS_DISPLAY, new DialogInterface.OnClickListener() {
			                                @Override
			                                public void onClick(DialogInterface dialogInterface, int i) {
			                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl));
			                                    getActivity().startActivity(intent);
			                                }
			                            }).create();
			                        dialog.show();
			                        Utilities.applyLargeText( dialog );
	                        return true;
	                    }

	                });
	                // Hands the temporary WebView back to the requester through the message's
	                // transport, then sends the message.
	                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	                transport.setWebView(newWebView);
	                resultMsg.sendToTarget();
	                return false;
	            }
			});
		}
		else
			webView.setWebViewClient( new NewsWebClient( this ) );
		return view;
	}

  @Override
  public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);

  }

	@Override
	public void onPause() {

		// When a reload is pending, the WebView switches to a blank page before pausing; startLoad
		// loads the news page again on the next resume.
		if( needsReload ){
			webView.loadUrl("about:blank");
		}
		try {
			// Calls WebView.onPause through reflection; each reflection failure is printed and
			// pausing continues.
			Method pauseMethod = WebView.class.getMethod( "onPause" );
			pauseMethod.invoke(webView);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Closes a connecting dialog that startLoad may have left open.
		dismissProgressDialog();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing to load if onCreateView has not run.
		if( webView == null ) return;
		
		// Runs on every resume; setErrorVisible(false) then brings the WebView back if an earlier
		// error hid it.
		startLoad();
		setErrorVisible( false );

		prevButton.setOnClickListener( backClickListener );
		nextButton.setOnClickListener( forwardClickListener );
		settingsButton.setOnClickListener(settingsClickListener);
	}
	
	private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), SettingsMainActivity.class);
            startActivity(intent);
        }
    };
	
	/**
	 * Counts failed connectivity checks after a camera connection; reset to 0 when the connection
	 * callback fires.
	 */
	private int retryCount = 0;

	/*
	 *  Connects to the saved camera if it is the current network, otherwise loads the page.
	 */
	private void startLoad(){

		if( getView() == null ) return;

		// Called with 4 here and with 65535 once loading has started or is not needed; on the
		// connecting path, checkInternet sends 65535 later.
		OpcMainContainerActivity activity = (OpcMainContainerActivity) getActivity();
		activity.applyTabState( 4 );

		CameraApplication application = (CameraApplication) getActivity().getApplication();
		final WifiConnector connector = application.getWifiConnector();
		boolean connecting;

		if( connector != null ){
			String ssid = connector.getConnectedSsid();
			String savedSsid = "";
			// Strips quotes from the SSID so it compares with the saved value.
			String currentSsid = ssid.replace("\"", "");

			CysaRexDatabase database = new CysaRexDatabase( getActivity() ).open();
			if( database != null ){
				savedSsid = database.getWifiSsid();
				database.close();
			}

			// Only an exact, non-empty match with the saved SSID leads to a camera connection;
			// otherwise the page loads directly.
			if( !savedSsid.isEmpty() && savedSsid != null && savedSsid.length() > 0 && savedSsid.equals( currentSsid ) ){
				showProgressDialog( getResources().getString( R.string.IDS_OA_CONNECTING ) );
				application.setAutoConnect( false );
				// The result code is not checked: any callback marks the camera connected and
				// moves on to the connectivity check.
				application.connectCamera( new CameraApplication.ConnectCallback() {
					@Override
					public void onConnectResult( int result ) {
						OpcMainContainerActivity containerActivity = (OpcMainContainerActivity) getActivity();
						if( containerActivity != null ){
							containerActivity.setCameraConnected( true );
						}
						// Clears the connector's listener and restarts the retry count before the
						// first check.
						connector.setResultListener( null );
						retryCount = 0;
						checkInternet();
					}
				});
				connecting = true;
			}
			else {
				connecting = false;
			}
		}
		else {
			connecting = false;
		}

		if( !connecting ){
			// Loads only when needed, so returning to the fragment keeps the current page and
			// history.
			if( needsReload ){
				webView.clearHistory();
				updateNavigation();
				webView.loadUrl("http://news.example/");
				needsReload = false;
			}
			activity.applyTabState( 65535 );
		}
	}
    
	/*
	 *  Connectivity check
	 */

	public void checkInternet(){
		
		// Stops when the fragment's view is gone, which also ends a pending retry chain.
		if( getView() == null ) return;

		CameraApi camera = new CameraApi( (OpcMainContainerActivity)getActivity(), "AppClient" , 3000);
		camera.setCallback(new HttpCallbacks.ResponseListener() {
			
			@Override
			public void onSuccess( int statusCode, Map<String, String> headers, byte[] body ) {

				if( needsReload ){

					webView.clearHistory();

					updateNavigation();

					// Load the news page.
					webView.loadUrl("http://news.example/");

					needsReload = false;
				}

				dismissProgressDialog();

				OpcMainContainerActivity containerActivity = (OpcMainContainerActivity) getActivity();
				if( containerActivity != null )
					containerActivity.applyTabState( 65535 );
			}
			
			@Override
			public void onFailure( int statusCode, Throwable error, int venderCode ) {
				// Retries up to five times, three seconds apart. With the first attempt that makes
				// six requests and about 15 seconds of waiting before the error view is shown.
				if( 5 > retryCount ){
					retryCount++;
					Handler handler = new Handler();
					handler.postDelayed( new Runnable() {

						@Override
						public void run() {
							checkInternet();
						}
					}, 3000 );
				}
				else {
					setErrorVisible(true);
					// Marks the page for reload so the next resume tries again.
					needsReload = true;
					dismissProgressDialog();
					OpcMainContainerActivity containerActivity = (OpcMainContainerActivity) getActivity();
					if( containerActivity != null ){
						containerActivity.applyTabState( 65535 );
					}
				}
			}
			
			@Override
			public String onProgress( long current, long total ) {
				return null;
			}
		});
		// Any success response counts as connectivity; the body is ignored.
		camera.sendCommand("http://gateway.example/soft/om20/check/index.html");
	}
	
	//True on external url.
	public boolean isExternalUrl(String url)
	{
		boolean external = false;

    	try{
	    	URI uri = new URI(url);
	    	String domain = uri.getHost();
	    	if( domain == null || !domain.equals( "news.example" ) )
	    		external = true;
    	}
    	catch (Exception e){
    		e.printStackTrace();
    		external = true;
    	}
    	return external;
	}
	
	/*
	 * 	Browser controls
	 */
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( webView.canGoBack() )
				webView.goBack();
		}
	};
	
	private View.OnClickListener forwardClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( webView.canGoForward() )
				webView.goForward();		
		}
	};
	
	/*
	 *  Progress dialog.
	 */
	private void showProgressDialog(String message){
		// Adds the dialog only when none with this tag exists, so repeated calls leave a single
		// dialog.
		if( getView() == null ) return;

		Fragment dialog = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
		if( dialog != null && dialog instanceof CustomDialogFragment)
			;
		else {
			CustomDialogFragment newFragment = CustomDialogFragment.newInstance(16,
											message, null, null, false);
			newFragment.setTag(0);

			newFragment.show(getFragmentManager(), "CustomDialog:Progress");
		}
	}
	
	private void dismissProgressDialog(){
		// Check fragment is added or not.
		if( getView() == null ) return;

		// Looks the dialog up by the tag used in showProgressDialog and does nothing if none is
		// present.
		Fragment dialog = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
		if( dialog != null && dialog instanceof CustomDialogFragment)
			((CustomDialogFragment)dialog).dismiss();
	}
	
	/*
	 * 	Navigation UI update related functions.
	 */
	public class ErrorAwareWebClient extends WebViewClient {
		/**
		 * Refreshes the buttons and title after each page finishes loading.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			updateNavigation();
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Hides the WebView behind the error text and marks the page for reload on the next
		 * resume.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			setErrorVisible( true );
			needsReload = true;
		}
	}
	
	/**
	 * Mirrors the WebView history into the buttons' enabled state and shows the current page
	 * title.
	 */
	public void updateNavigation(){
		if( webView.canGoBack() )
			prevButton.setEnabled(true);
		else
			prevButton.setEnabled(false);
		
		if( webView.canGoForward() )
			nextButton.setEnabled(true);
		else
			nextButton.setEnabled(false);

		titleView.setText( webView.getTitle() );
	}
	
	public void setErrorVisible( Boolean state ){
		
		if( getView() == null ) return;
		
		// Each branch acts only when the WebView is in the opposite state, so repeated calls with
		// the same value change nothing. The title is cleared both ways, and updateNavigation
		// fills it again after the next page finishes.
		if( state ) {

			if( View.VISIBLE == webView.getVisibility() ){
				errorView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				prevButton.setVisibility( View.INVISIBLE );
				nextButton.setVisibility( View.INVISIBLE );
				titleView.setVisibility(View.INVISIBLE);
				titleView.setText("");
			}
		}
		else {
			
			if( View.INVISIBLE == webView.getVisibility() ){
				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.INVISIBLE);
				prevButton.setVisibility( View.VISIBLE );
				nextButton.setVisibility( View.VISIBLE );
				titleView.setText("");
				titleView.setVisibility(View.VISIBLE);
			}
		}
	}
}
