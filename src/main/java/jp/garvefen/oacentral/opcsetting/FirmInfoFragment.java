/*
 * Shows the firmware versions offered for the camera body and for the lens, and drives a firmware
 * update as a chain of messages to FirmHandler. A tap on an update button does three things: it
 * stores the firmware type in the activity's transition step, moves the phone off the camera's
 * Wi-Fi if needed, and opens the license screen. When the fragment resumes with transition
 * progress 1, the chain runs from there. It downloads the image to a file, reconnects to the
 * camera and switches it to maintenance mode, then sends the size and the image in chunks of up to
 * 1 MiB. After that it asks the camera to check the image, polls its status and finally starts the
 * update. Each step posts the next message id, and most failure paths dismiss the dialogs and
 * reset the activity's transition progress and step to 0. The steps share the open file stream
 * with its byte counters, the pending Wi-Fi callback, and three preference keys that describe the
 * downloaded image.
 */
package jp.garvefen.oacentral.opcsetting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.CameraPreferences;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.ImageUtils;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

import org.apache.http.entity.ByteArrayEntity;

/**
	ファーム情報画面
	
*/
public class  FirmInfoFragment extends Fragment {				
			
	private static final String TAG = FirmInfoFragment.class.getSimpleName();
	
	/**
		Wi-Fi切り替え前に接続していたSSID
	 */ 
	private String lastWifiSsid = "";
	
	/**
	 * Callback given to connectWifiThen. onConfirmed runs once the phone has left the camera's
	 * network, or at once if it was not on it; onCancelled runs only when the 45-second timeout
	 * (message 11) fires first.
	 */
	public interface ActionCallback extends EventListener {	
		
		/**
			アクションが進行可能になった
			@return void
		 */ 		
		public void

			onConfirmed();
		
		/**
			アクションはキャンセルされた
			@return void
		 */ 		
		public void

			onCancelled();
	};     
	
	/**
	 * Only one action waits at a time: each connectWifiThen call replaces it. Both
	 * checkCameraConnection and the timeout handler read it.
	 */
	private	ActionCallback			pendingAction;
	
	/**
	 * Set by the timeout message 11 so that checkCameraConnection stops re-posting its 2-second
	 * poll; connectWifiThen clears it before each new wait.
	 */
	private boolean       					connectTimedOut 			= false;	
	/**
	 * Taken from the activity in refreshFirmInfoView. The click listeners and the send steps
	 * dereference it without a null check, so they rely on a refresh having found a checker.
	 */
	private	FirmwareChecker					firmInfo 					= null;
	
	
	/**
	 * Fetched lazily from the application by connectToCamera or connectWifiThen, whichever runs
	 * first; checkCameraConnection uses it without fetching and so needs one of them to have run.
	 */
	private	WifiConnector							cameraConnection	= null;	
	/**
	 * Created once in refreshFirmInfoView and kept across pauses; the steps that post messages
	 * check it for null.
	 */
	private FirmHandler								handler 			= null;
	/**
	 * 1 selects the primary firmware and 2 the secondary one, matching the steps 1 and 2 that the
	 * camera and lens update buttons set; refreshFirmInfoView copies it from the activity's
	 * transition step.
	 */
	private int										firmType			= 0;
	/**
	 * Horizontal percent dialog shared by the download and the transfer to the camera;
	 * showDownloadProgress creates it only when this field is null.
	 */
	private ProgressDialog							progressDialog 		= null;
	
	/**
	 * ファーム情報更新中フラグ（ボタン２度押下対策）
	 */
	private boolean	updateInProgress = false;
	
	/**
		この画面の非同期メッセージを処理するハンドラ
	 */
	static class FirmHandler extends Handler  {
		
		/**
			コールバックする画面のオブジェクト
		 */ 		
		WeakReference<FirmInfoFragment> view; 
		
		/**
			コンストラクタ
			@param current メッセージをコールバックする画面
		 */ 			
		FirmHandler( FirmInfoFragment current) {
			// A weak reference means delayed messages such as the 45-second timeout do not keep a
			// destroyed fragment alive; handleMessage drops any message that arrives after the
			// fragment is gone.
			this.view = new WeakReference<FirmInfoFragment>(current);
		}

		
		/**
		  * 非同期メッセージを処理
		 */
		@Override
		public void 
			handleMessage(
				Message msg
			) {
			
			FirmInfoFragment 	act = this.view.get();
			if ( null == act) return;
			// Update chain: 13 download → 14 connect to camera → (21 lens check) → 15 size → 16
			// chunks, repeated → 20 check → 18 status (repeated while busy) → 17 start. Messages
			// 10 and 11 serve the Wi-Fi switch in connectWifiThen.
			switch( msg.what ) {
						
			// Posted first 3 seconds after connectWifiThen disconnects, then every 2 seconds by
			// checkCameraConnection itself.
			case  10:
				//Wi-Fiの切り替え完了をチェック
				act.checkCameraConnection();
				break;
				
			// Fires 45 seconds after connectWifiThen unless checkCameraConnection removed it on
			// success, or onPause removed it.
			case  11:
				//Wifi切り替え中ダイアログを消す
				act.connectTimedOut = true;
				act.updateInProgress = false;
				SettingsOpcActivity	owner = (SettingsOpcActivity)act.getActivity();
				// The step is reset only when no transition is in progress, so a timeout during a
				// running update leaves that update's step intact.
				if( 0 == owner.getTransitionProgress() ) {
					owner.setTransitionStep( 0 );
				}
				if( null != act.pendingAction) {
					act.pendingAction.onCancelled();
				}
				act.dismissConnectDialog();
				//通信のタイムアウトの場合にエラーを出す
				act.showMessageDialog( String.format(act.getResources().getString( R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER), -1) );
				break;

			case  13:				
				//ファームをダウンロードする
				act.prepareDownload();
				break;	
				
			case  14:								
				//カメラへ接続する
				act.connectToCamera();								
				break;
				
			case  15:		
				//ファームイメージの情報(サイズ)を送る
				act.sendFirmwareInfo();
				break;
				
			case  16:		
				//ファームの一部を送る
				act.sendFirmwareChunk();
				break;	
				
			case  17:		
				//アップデートを開始する
				act.startFirmup();
				break;
				
			case  18:		
				//ファームの状態をチェック
				act.requestFirmStatus();
				break;
				
			case  20:		
				//ファームのチェックを開始する
				act.startFirmCheck();
				break;
				
			case  21:		
				//カメラからファーム情報を取得する
				act.getFrmVersions();
				break;

			default:
				break;
				
			}
		}
	};		
	/**
	 * カメラ詳細情報
	 */
	private 	 View.OnClickListener		cameraDetailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps are ignored while the activity reports a transition in progress, and also when
			// the primary firmware has no detail URL.
			SettingsOpcActivity parent = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();
				if(0 == parent.getTransitionProgress()){
					if(false == FirmInfoFragment.this.firmInfo.getPrimaryFirmware().getDetailUrl().isEmpty()){
						//リンク先を開くのでネットワーク切り替えが必要
						FirmInfoFragment.this.connectWifiThen(new ActionCallback(){
							/**
							 * インターネット接続完了コールバック
							 */
							@Override
							public void onConfirmed() {															
								final String url = FirmInfoFragment.this.firmInfo.getPrimaryFirmware().getDetailUrl() ;
								final SettingsOpcActivity activity = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

								// The browser is opened only after the phone is off the camera's
								// network, so that the URL can be reached.
								FirmInfoFragment.this.startActivity(intent);							
								
								// Keeps the camera link while the browser is in front;
								// refreshFirmInfoView sets this back to false when the fragment
								// resumes.
								activity.setKeepCameraConnected(true);																
							}

							/**
							 * インターネットへの接続キャンセル
							 */
							@Override
							public void onCancelled() {
								// nop
								
							}
							
						});							
					}
				}
		}
		
	};
	
	/**
	 * カメラアップデート
	 */
	private View.OnClickListener		cameraUpdateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		   final SettingsOpcActivity	self = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();
		   // Ignored while an update transition runs; updateInProgress below also blocks a second
		   // tap before the first has moved on.
		   if (  0 != self.getTransitionProgress() ) return; 	
		   if ( updateInProgress ) {
			   // 更新中は抜ける
			   return; 
		   }
		   	// 更新を開始	
		   updateInProgress	=	true; 
		   // Step 1 marks the primary firmware. This listener only reaches the license screen. The
		   // download itself starts in refreshFirmInfoView when the fragment resumes with
		   // transition progress 1.
		   self.setTransitionStep( 1 );
		   FirmInfoFragment.this.connectWifiThen(new ActionCallback(){
			   /**
			    * ネット接続完了
			    */
			   @Override
			   public void onConfirmed() {		
				   /**
				    * ライセンス確認画面へ移行する
				    */
				   final  String	KEY_EULA = FirmInfoFragment.this.getResources().getString( R.string.opc_setting_key_firm_license );
				   ((SettingsOpcActivity)FirmInfoFragment.this.getActivity()).showSettingFragment( KEY_EULA );									
			   }
			   /**
			    * ネット接続キャンセル
			    */				
			   @Override
			   public void onCancelled() {
				   //nop						
			   }						
		   });				
		}
		
	};
	/**
	 * レンズ詳細情報
	 */
	private 	 View.OnClickListener		lensDetailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same flow as the camera detail link, using the secondary firmware's detail URL.
			SettingsOpcActivity parent = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();			
					if(0 == parent.getTransitionProgress()){
					if(false == FirmInfoFragment.this.firmInfo.getSecondaryFirmware().getDetailUrl().isEmpty()){
						//リンク先を開くのでネットワーク切り替えが必要
						FirmInfoFragment.this.connectWifiThen(new ActionCallback(){
							@Override
							public void onConfirmed() {	
								final String url = FirmInfoFragment.this.firmInfo.getSecondaryFirmware().getDetailUrl() ;
								final SettingsOpcActivity activity = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								FirmInfoFragment.this.startActivity(intent);
								activity.setKeepCameraConnected(true);																
							}

							@Override
							public void onCancelled() {
								// nop
								
							}
							
						});					
					}
				}
		}
		
	};
	/**
	 * レンズアップデート
	 */
	private View.OnClickListener	lensUpdateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		   final SettingsOpcActivity	self = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();
		   if (  0 != self.getTransitionProgress() ) return; 	
		   if ( updateInProgress ) {
			   // 更新中は抜ける
			   return; 
   		    }
		   	// 更新を開始	
		   updateInProgress	=	true; 
		   // Step 2 marks the secondary firmware; otherwise the flow is the same as the camera
		   // update button.
		   self.setTransitionStep( 2 );
		   FirmInfoFragment.this.connectWifiThen(new ActionCallback(){
			   /**
			    * ネット接続完了
			    */
			   @Override
			   public void onConfirmed() {		
				   /**
				    * ライセンス確認画面へ移行する
				    */
				   final  String	KEY_EULA = FirmInfoFragment.this.getResources().getString( R.string.opc_setting_key_firm_license );
				   ((SettingsOpcActivity)FirmInfoFragment.this.getActivity()).showSettingFragment( KEY_EULA );									
			   }
			   /**
			    * ネット接続キャンセル
			    */				
			   @Override
			   public void onCancelled() {
				   //nop						
			   }						
		   });	
		}
		
	};
	
	@Override
	public View
	onCreateView(
			LayoutInflater inflater, 
			// 現在のLayoutの親ViewGroup
			ViewGroup container,
			Bundle savedInstanceState
	) {
		return inflater.inflate(R.layout.fragment_opcsettings_firminfo_srv ,container ,false) ;
	}

		
	@Override 
	public void 
	onActivityCreated(
			Bundle savedInstanceState
	) {
		super.onActivityCreated(savedInstanceState);		
	}


	@Override
	public void 
	onCreate(
		Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);	
	}	
	
	@Override
	public void
	onPause(
	) {
		// Pending poll and timeout messages are removed so that neither fires while the fragment
		// is paused.
		if(null == this.handler) {
			
		}
		else if( this.handler.hasMessages( 11 ) ) {
			this.handler.removeMessages( 11 );			
		}	
		
		if(null == this.handler) {
			
		}
		else if( this.handler.hasMessages( 10 ) ) {
			this.handler.removeMessages( 10 );			
		}			
		
		//プログレスダイアログを閉じる
		dismissDownloadProgress();
		//プログレスダイアログを閉じる
		dismissWaitDialog();
		
		
		//ファイルを閉じる
		if(( null != this.firmwareStream ) ) {
			
			try {
				// Only the stream is dropped; firmwareSentBytes is kept, so sendFirmwareChunk
				// reopens the file and skips the bytes already sent.
				this.firmwareStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.firmwareStream = null;

		super.onPause();
	}
	
	@Override
	public void
	onResume(
	) {
		super.onResume();				
		
		Resources resources = getResources();
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(resources.getString(R.string.IDS_UPDATE));
		
		// Rebuilt on every resume, because this is where an update that was interrupted by the
		// license screen or by a reconnect picks up again.
		refreshFirmInfoView();
	}	

	/**
	 * 接続中ダイアログを出す
	 * 
	 * @return void
	 */
	private void
	showProgressDialog(
		String    message
	) {
		// Does nothing once the view is detached, since the fragment manager may no longer accept
		// a dialog.
		if( this.getView() == null ){
			return;
		}
		Fragment fragment = (Fragment)this.getFragmentManager().findFragmentByTag("CustomDialog:Progress");		
		// An existing dialog under the shared tag is kept, so a second call while one shows does
		// not replace its message.
		if( null == fragment
		|| !( fragment instanceof CustomDialogFragment ) ){
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(
																	16,
																	message,
																	null,
																	null,
																	false);
			dialog.setTag(0);
			dialog.show(this.getFragmentManager(), "CustomDialog:Progress");
		}		
	}	
	
	
	/**
	 * Wi-Fiの切り替え完了のチェック
	 * 
	 * @return void
	 */
	private void
	checkCameraConnection(
	) {
		// After the view is gone, both the poll and the timeout are cancelled, so the chain stops
		// here.
		if( this.getView() == null ){
			if( null == this.handler ) {
				
			}
			else if( this.handler.hasMessages( 11 ) ) {
				this.handler.removeMessages( 11 );			
			}	
			
			if(null == this.handler) {
				
			}
			else if( this.handler.hasMessages( 10 ) ) {
				this.handler.removeMessages( 10 );			
			}			
			return;
		}

		// Double quotes are stripped so the name can be compared with the bare SSID that was
		// stored in lastWifiSsid.
		String ssid = this.cameraConnection.getConnectedSsid().replace( "\"", ""); 
		// Success means a non-empty SSID that differs from the camera's. For example, with
		// lastWifiSsid "X", a reading of "" or "X" re-polls, while "Y" confirms.
		if( false == ssid.isEmpty() && false == ssid.equals( this.lastWifiSsid ) ) {
			//接続完了すれば次の処理をする
		    if( null == this.handler ) {
		    	
		    }
		    else if( this.handler.hasMessages( 11 ) ) {
		    	// The timeout is cancelled so it cannot call onCancelled after the action has
		    	// already been confirmed.
		    	this.handler.removeMessages( 11 );			
		    }	
			
			dismissConnectDialog();
			if( null != FirmInfoFragment.this.pendingAction) {
				FirmInfoFragment.this.pendingAction.onConfirmed();
			}
		}
		else{
			//接続していなければ2秒後に再度チェックする
			if( ( null != this. handler ) && (!connectTimedOut ) ) {
				// No further poll is posted once the timeout has fired, so the loop ends there.
				this.handler.sendEmptyMessageDelayed( 10, 2000);
			}
		}			
	}
	
	/**
	 * 通信のダイアログを消す
	 * 
	 * @return void
	 */
	private void
	dismissConnectDialog(
	) {
		if( getView() == null ){
			return;
		}				
		// Clears the activity's progress listener along with the dialog that was shown under the
		// shared tag.
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();		
		self.setProgressListener( null );
			
		Fragment fragment = (Fragment)this.getFragmentManager().findFragmentByTag("CustomDialog:Progress");
		if( null != fragment
		&& fragment instanceof CustomDialogFragment ){
			CustomDialogFragment dialog = (CustomDialogFragment)fragment;
			dialog.dismiss();
		}
	}	
	
	/**
	 * ダウンロードのプログレスダイアログを消す
	 * 
	 * @return void
	 */
	private void
	dismissDownloadProgress(
	) {
		// The field is cleared only together with dismissing a dialog that is showing.
		if(( this.progressDialog != null ) && ( this.progressDialog.isShowing() ) ) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}	
	
	/**
	 * 待機ダイアログを消す
	 * 
	 * @return void
	 */
	private void
	dismissWaitDialog(
	) {
		((SettingsOpcActivity)getActivity()).setProgressListener( null );
		// Dismisses the same tagged dialog as dismissConnectDialog, but without checking for a
		// view first.
		Fragment fragment = (Fragment)this.getFragmentManager().findFragmentByTag("CustomDialog:Progress");
		if( null != fragment
		&& fragment instanceof CustomDialogFragment ){
			CustomDialogFragment dialog = (CustomDialogFragment)fragment;
			dialog.dismiss();
		}
	}	
		
	/**
	 * カメラに接続する
	 * @return void
	 */
	private void 
	connectToCamera(
	) {
		if(null == this.cameraConnection) {
			this.cameraConnection = ((CameraApplication) getActivity().getApplication()).getWifiConnector();	
		}
		
		//SSIDとPASSフレーズを取得する	
		String  ssid = "";
		String  pass = "";
		//カメラのSSIDとパスをＤＢから取得
		CysaRexDatabase cameraDb =  new CysaRexDatabase( getActivity() );
		// When the database cannot be opened, the SSID and pass phrase stay empty strings and the
		// connect attempt goes ahead with them.
		CysaRexDatabase db = cameraDb.open();
		if(db != null){
			ssid = db.getWifiSsid();
			pass = db.getWifiPassword();
			db.close();
		}			
		((CameraApplication)getActivity().getApplication()).setCurrentCamMode( "" );			
		this.cameraConnection.connectWithHidden( ssid, pass, false, new WifiConnector.ResultListener(){

			@Override
			public void onResult(
					boolean connected, 
					int result) {
				// Only a connection that reports result 1 counts. Any other result ends the update
				// with the camera-not-found error and resets the transition state.
				if( connected && ( 1 == result )) {
					//接続完了リスナー設定
					( (SettingsOpcActivity)getActivity()).checkCameraConnection( new SettingsOpcActivity.ConnectListener(){

						@Override
						public void onConnected() {
							// カメラから接続完了が帰ってきたらファームの更新
							runFirmupSequence();
						}

						@Override
						public void onConnectFailed() {
							//接続ダイアログを消す
							dismissConnectDialog();
							//ファイルダウンロードのプログレスを消す							
							dismissDownloadProgress();								
							//エラーを通知
							showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);		
							// The transition progress and step return to 0 so that the buttons
							// work again and a later resume does not restart the update.
							SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
							//画面遷移用フラグを元に戻す
							activity.setTransitionProgress( 0 );
							activity.setTransitionStep( 0 );
						}
						
					});						
				}
				else
				{
					//接続ダイアログを消す
					dismissConnectDialog();	
					//プログレスを消す							
					dismissDownloadProgress();					
					//エラーを通知
					showErrorDialog( false, R.string.IDS_OA_MSG_AIR_NOTFOUND_TURN_SWITCH_ON);	
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );
				}
			}
			
		}, 30000 );   
	}	
	
	/**
	 * ファームのダウンロードを準備する
	 */
	private void
	prepareDownload(
	) {
		String filesDir =  ImageUtils.getFilesDirPath( getActivity() );
		// If the files directory cannot be ensured, the method returns without a message and
		// leaves any dialog as it is.
		if(false == Utilities.ensureDirectory( filesDir )) {
			return;
		}
		
		FirmwareChecker.FirmwareInfo	info = null;
		// Any firm type other than 1 selects the secondary firmware here, unlike saveFirmupPrefs
		// and sendFirmwareInfo, which accept only 1 or 2.
		if( 1 == this.firmType ){
			info = FirmInfoFragment.this.firmInfo.getPrimaryFirmware();
		}
		else {
			info = FirmInfoFragment.this.firmInfo.getSecondaryFirmware();
		}
		
		// The same fixed path is written by the download, read by sendFirmwareChunk and deleted by
		// startFirmup.
		String filePath =  filesDir + "/a.bin";
		if( null == info) {
			return;
		}
		else {
			//前回のファイルを消す
			File delFile = new File( filePath);
			ImageUtils.deleteRecursively( delFile );	
		}
		
		CameraApplication	app = (CameraApplication)(getActivity().getApplication());
		CameraPreferences preferences = app.getPreferences();
		
		// The image description is zeroed until the download succeeds and saveFirmupPrefs writes
		// the real values.
		preferences.putInt( "KEY:app.FirmupDataType", 0);
		preferences.putString( "KEY:app.FirmupModelID", "");
		preferences.putLong( "KEY:app.FirmupSize", 0L );
		
		String url = info.getUrl() ;
		//Dialogをプログレス表示にする
		String downloading = this.getResources().getString( R.string.IDS_OA_DOWNLOADING );
		showDownloadProgress(downloading, false);
		
		downloadFirmware( url , filePath );
	}
	
	/** 
	 * カメラのファームの更新状態を取得
	 */
	private void 															
	requestFirmStatus(							
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		// Requests to the camera use a fixed host, an agent string and a 30-second timeout.
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 30000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
				
				
				if ( 200 == statusCode) {
					String body = "";
					if( null != responseBody ) {
						try {
							body = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					
					// A 200 response with an empty body only closes the wait dialog. No retry
					// dialog is shown and no next message is posted.
					if( true == body.isEmpty() ) {
						FirmInfoFragment.this.dismissWaitDialog();
						return;
					}
					
					String logstr = "SettingsOpcFirmInfoFragment.getFirmStatus content=" + body;
					
					int ret = -1;
					// Takes the text between the first status tags and trims it. For example,
					// "<r><status> Busy </status></r>" yields "Busy".
					int startIdx = body.indexOf( "<status>" );
					int endIdx = body.indexOf( "</status>" );
					if (( 0 <= startIdx) && ( 0 <= endIdx )) {
						String status = body.substring(
								startIdx + "<status>".length(),
								endIdx
								).trim();
						if( false == status.isEmpty() ) {
							if( status.equals( "Success" ) ) {
								
								ret = 1;
							}
							else if ( status.equals( "Busy" ) ) {
								//少し待って再度チェックする
								if( null !=handler){
									// While the camera is busy, the status is polled again every 5
									// seconds and the wait dialog stays up.
									handler.sendEmptyMessageDelayed( 18, 5000);
								}
								return;
							}
							else {
								ret = -1;
							}
						}
						else{
							ret = -1;
						}
					}
					else {
						ret = -1;
					}					
					
					// Anything other than Success or Busy, including a missing or empty tag, leads
					// to the power-off retry dialog.
					if( -1 == ret )	 {
						FirmInfoFragment.this.dismissWaitDialog();

						showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );							
					}
					else
					{
						if( null !=handler){
							//アップデートを開始する
							handler.sendEmptyMessage( 17 );
						}
					}

				}
				else {
					if( getView() == null ){
						return;
					}		
					
					dismissDownloadProgress();														
					FirmInfoFragment.this.dismissWaitDialog();
					showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );
				}

			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.getFirmStatus error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null ) {
					return;
				}			
				
				FirmInfoFragment.this.dismissWaitDialog();		
				dismissDownloadProgress();				
				showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
				//画面遷移用フラグを元に戻す
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );
			}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});

		// The result arrives through the listener set above and continues the chain there.
		api.getFirmwareStatus( );
	}
	
	/**
	 * 画面を再表示する
	 */
	private void
	refreshFirmInfoView(
	) {
		if( null == FirmInfoFragment.this.handler ) {
			FirmInfoFragment.this.handler = new FirmHandler( this );
		}
		
		SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
		// Clears the flag that the detail links set before opening the browser.
		activity.setKeepCameraConnected( false );
		FirmInfoFragment.this.firmInfo = activity.getFirmwareChecker();
		// Without a checker or primary firmware, the screen keeps its layout defaults and no
		// interrupted update is resumed.
		if( null == FirmInfoFragment.this.firmInfo ) {
			return;
		}
		FirmwareChecker.FirmwareInfo firmInfo = FirmInfoFragment.this.firmInfo.getBodyInfo();
		FirmwareChecker.FirmwareInfo firmBody = FirmInfoFragment.this.firmInfo.getPrimaryFirmware();
		FirmwareChecker.FirmwareInfo firmLens = FirmInfoFragment.this.firmInfo.getSecondaryFirmware();
		if( null == firmBody ) {
			return;
		}
		
		//アップデート中の解除
		updateInProgress	=	false;
		
		//カメラ情報を設定
		String model,version,comma;
		Resources resources = FirmInfoFragment.this.getResources();
					
		model = firmInfo.getModelName();
		comma = "\n Ver";
		version = firmBody.getVersion();
		//先頭の2桁を "a.b" の形にする
		String verstr = "";
		// Copies the first two characters with a dot after the first. For example, "0120" gives
		// "0.1", "5" gives "5." and "" gives "".
		for( int i = 0; i < version.length(); i++) {
			verstr += version.substring( i , i + 1 );
			if( 1 <= i ) break;
			verstr += "."; 
		}
		model = model + comma +verstr;
		((TextView)getActivity().findViewById(R.id.txtFirmCamInfo)).setText(model);
		View v;
		// An empty version means no update is offered, so the update controls are hidden and the
		// "latest" message is shown.
		if( true == firmBody.getVersion().isEmpty() ) {
			//更新不要のときは、更新ボタンとかを見せない
			v = getActivity().findViewById( R.id.layoutCamUpdateInfo );
			if ( null != v ) 	v.setVisibility(View.GONE);
			((TextView)getActivity().findViewById(R.id.txtFirmCamMes)).setText(resources.getString(R.string.IDS_OA_THIS_IS_LATEST));
			
		}
		else {
			((TextView)getActivity().findViewById(R.id.txtFirmCamMes)).setText(resources.getString(R.string.IDS_OA_UPDATE_ENABLE));
		}
	
		v = getActivity().findViewById( R.id.txtCamDetil );
		if ( null != v ) {
			v.setOnClickListener( this.cameraDetailClickListener );
		}
		v = getActivity().findViewById( R.id.txtCamUpdate );
		if ( null != v ) {
			v.setOnClickListener( this.cameraUpdateClickListener );
		}
				
    	List<FirmwareChecker.FirmwareInfo> firmList = FirmInfoFragment.this.firmInfo.getFirmwareList();
		v = getActivity().findViewById( R.id.layoutFirmLensInfoSrv );
		// The lens section appears only when the checker lists firmware, and it then reads the
		// secondary firmware's name and version.
		if( false == firmList.isEmpty() ) {
			//レンズの詳細を表示させる
			v.setVisibility(View.VISIBLE);
			
			model = firmLens.getModelName();
			comma = "\n Ver";
			version = firmLens.getVersion();
			verstr = "";
			for( int i = 0; i < version.length(); i++) {
				verstr += version.substring( i , i+ 1 );
				if( 1 <= i ) break;
				verstr += "."; 
			}
			model = model + comma +verstr;
			((TextView)getActivity().findViewById(R.id.txtFirmLensInfo)).setText(model);
			if( true == firmLens.getVersion().isEmpty() ) {
				//更新不要のときは、更新ボタンとかを見せない
				v = getActivity().findViewById( R.id.layoutLensUpdateInfo );
				if ( null != v ) 	v.setVisibility(View.GONE);
				((TextView)getActivity().findViewById(R.id.txtFirmLensMes)).setText(resources.getString(R.string.IDS_OA_THIS_IS_LATEST));
				
			}
			else {
				((TextView)getActivity().findViewById(R.id.txtFirmLensMes)).setText(resources.getString(R.string.IDS_OA_UPDATE_ENABLE));
			}
		
			v = getActivity().findViewById( R.id.txtLensDetil );
			if ( null != v ) {
				v.setOnClickListener( this.lensDetailClickListener );
			}
			
			v = getActivity().findViewById( R.id.txtLensUpdate );
			if ( null != v ) {
				v.setOnClickListener( this.lensUpdateClickListener );
			}	
		}
		else {	
			v.setVisibility(View.GONE);
		}
		
		//アップデート処理の途中であれば続きを行う
		if( ( 1 == activity.getTransitionProgress() )
		|| ( 2 == activity.getTransitionProgress() ) ){
			// The transition step holds the firm type chosen by the button: 1 for the primary
			// firmware, 2 for the secondary one.
			FirmInfoFragment.this.firmType = activity.getTransitionStep();
			if( FirmInfoFragment.this.handler != null) {
				FirmwareChecker.FirmwareInfo info = null;
				if(1 == FirmInfoFragment.this.firmType) {
					info = FirmInfoFragment.this.firmInfo.getPrimaryFirmware();
				}						
				else if(2 == FirmInfoFragment.this.firmType){
					info = FirmInfoFragment.this.firmInfo.getSecondaryFirmware();
				}
				
				if( null != info ) {
					CameraApplication	app = (CameraApplication)(getActivity().getApplication());
					CameraPreferences preferences = app.getPreferences();
					
					String size = info.getFileSize();
					// Long.valueOf throws NumberFormatException if the file size is not a decimal
					// number.
					preferences.putLong( "KEY:app.FirmupSize", Long.valueOf( size).longValue());
				}
				// Progress 1 means the license screen came back. The phone must be on the internet
				// before message 13 starts the download.
				if( 1 == activity.getTransitionProgress() ) {
					this.connectWifiThen(new ActionCallback(){
						
						/**
						 * インターネット接続完了コールバック
						 */
						
						@Override
						public void onConfirmed() {									
							FirmInfoFragment.this.handler.sendEmptyMessage( 13 );																													
						}

						/**
						 * インターネットへの接続キャンセル
						 */
						
						@Override
						public void onCancelled() {
							// nop							
						}
						
					} );
				}
				else {
				//Wifi切り替え中ダイアログを出す
				String wifiChange = resources.getString(R.string.IDS_OA_CONNECTING_TO_OPC);
				// Progress 2 (set by sendFirmwareInfo) means the transfer had begun. The chain
				// goes straight back to the camera, and runFirmupSequence starts the transfer
				// again.
				showConnectingDialog(wifiChange);
				
					//OPCへ接続する
					this.connectToCamera();
				}
			}	
		}
		else if( 3 == activity.getTransitionProgress() ){
		  // Progress 3 (set by startFirmCheck) means the camera already holds the image, so the
		  // user is only offered a power-off.
		  showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );		
		}	
	}			
	
	
	private void
	saveFirmupPrefs() {
		// Called after a successful download. The model ID stored here is what getFrmVersions
		// compares with the lens that is attached.
		FirmwareChecker.FirmwareInfo info = null;
		if(1 == FirmInfoFragment.this.firmType) {
			info = FirmInfoFragment.this.firmInfo.getPrimaryFirmware();
		}						
		else if(2 == FirmInfoFragment.this.firmType){
			info = FirmInfoFragment.this.firmInfo.getSecondaryFirmware();
		}
		
		if( null != info ) {
			CameraApplication	app = (CameraApplication)(getActivity().getApplication());
			CameraPreferences preferences = app.getPreferences();
			
			preferences.putInt( "KEY:app.FirmupDataType", this.firmType);
			preferences.putString( "KEY:app.FirmupModelID", info.getHardCode());
			preferences.putLong( "KEY:app.FirmupSize", Long.valueOf( info.getFileSize()).longValue() );
		}
	}
	/*
	 分割でファームイメージを送る
	 */
	private InputStream firmwareStream = null;
	
	/**
	 * Total size set by sendFirmwareInfo; each chunk's progress percentage is computed against it.
	 */
	private long firmwareTotalSize = 0;
	/**
	 * Offset of the next chunk. sendFirmwareInfo resets it to 0, and so do showErrorDialog and
	 * showRetryDialog.
	 */
	private long firmwareSentBytes = 0;
	private void
	sendFirmwareChunk(							
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 30000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
				
				
				if ( 200 == statusCode) {
					// After the last chunk is acknowledged, the file is closed and the firmware
					// check (message 20) follows half a second later.
					if( firmwareSentBytes >= firmwareTotalSize) {
						if( null != handler ) {
							//ファイル転送のプログレスを消す							
							dismissDownloadProgress();
							handler.sendEmptyMessageDelayed( 20 , 500);
						}
						if(( null != firmwareStream ) ) {
							
							try {
								firmwareStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						firmwareStream = null;
						}
					}
					else {
						if( null != handler ) {
							// Each acknowledged chunk posts message 16 again, so chunks go out one
							// at a time.
							handler.sendEmptyMessage( 16 );
						}
					}

				}
				else {
					if( getView() == null ){
						return;
					}					
					dismissDownloadProgress();	
					if(( null != firmwareStream ) ) {
						
						try {
							firmwareStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
					firmwareStream = null;
					showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );
				}

			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.sendFirmData error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null )	{
					return;
				}		
			
				dismissDownloadProgress();		
				if(( null != firmwareStream ) ) {
					
					try {
						firmwareStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}					
				firmwareStream = null;
				showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
				//画面遷移用フラグを元に戻す
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();				
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );			
				}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});
		
		// The stream is opened lazily. Skipping to firmwareSentBytes lets a transfer continue
		// after onPause has closed the file.
		if( null == this.firmwareStream ) {
			String filesDir =  ImageUtils.getFilesDirPath( getActivity() );
			String fileName = filesDir + "/a.bin";
			
			try {
				this.firmwareStream = new FileInputStream( fileName );
				this.firmwareStream.skip( this.firmwareSentBytes );
			} catch (IOException e) {
				e.printStackTrace();
				this.showErrorDialog( false, R.string.IDS_OA_MSG_ERR_SETTINGS );
				//画面遷移用フラグを元に戻す
				self.setTransitionProgress( 0 );
				self.setTransitionStep( 0 );	
				return;
			}
		}
		if( null != this.progressDialog ) {
			// Shows the share already sent before this chunk. For example, 2,097,152 of 2,500,000
			// bytes gives 83.
			progressDialog.setProgress( (int)(this.firmwareSentBytes * 100 /this.firmwareTotalSize) );
		}
		if (this.firmwareSentBytes < this.firmwareTotalSize) {
			//1回に送るのは最大1MB
			long part = 1048576L;
			
			// Only the last chunk is shortened. For example, with a total of 2,500,000 the chunks
			// are 1,048,576, then 1,048,576, then 402,848.
			if( this.firmwareSentBytes +part > this.firmwareTotalSize ) {
				part = this.firmwareTotalSize -this.firmwareSentBytes;
			}
			byte[] firm = new byte[(int)part];
			int len = -1;
			try {
				len = this.firmwareStream.read( firm ,0 ,firm.length );
				// A file shorter than the announced size ends the transfer with the update-failed
				// error.
				if( ( -1 == len)||( 0 == len ) ) {
					//ファイルの送信を終了する
					dismissDownloadProgress();
					this.showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE );
					//画面遷移用フラグを元に戻す
					self.setTransitionProgress( 0 );
					self.setTransitionStep( 0 );
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				this.showErrorDialog( false, R.string.IDS_OA_MSG_ERR_SETTINGS );
				//画面遷移用フラグを元に戻す
				self.setTransitionProgress( 0 );
				self.setTransitionStep( 0 );	
				return;
			}
			ByteArrayEntity entity = new ByteArrayEntity(firm);
			// The offset and length are sent as decimal strings, and the offset is the value from
			// before this chunk.
			api.sendFirmwareSplit( String.valueOf(this.firmwareSentBytes), String.valueOf( len ), entity);
			// The counter advances right after the send is issued, so the next message 16 reads
			// the following part of the file.
			this.firmwareSentBytes += len;
			
		}
	}
	
	/*
		ファームイメージの情報(サイズ)を送る
	 */
	private void
	sendFirmwareInfo(							
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		// Progress 2 makes a later resume reconnect to the camera rather than download again.
		self.setTransitionProgress( 2 );
		// Uses a shorter timeout (10 seconds) than the chunk and status calls.
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 10000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
								
				
				
				if ( 200 == statusCode) {
					
					if( null != handler ) {
						handler.sendEmptyMessage( 16 );
					}

				} 
				else {
					if( getView() == null ){
						return;
					}	
					dismissDownloadProgress();						
					showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );
				}

			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.sendFirmInfo error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null ){
					return;
				}					
				dismissDownloadProgress();	
				showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
				//画面遷移用フラグを元に戻す
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );
			}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});
		
		FirmwareChecker.FirmwareInfo info = null;
		if(1 == FirmInfoFragment.this.firmType) {
			info = FirmInfoFragment.this.firmInfo.getPrimaryFirmware();
		}						
		else if(2 == FirmInfoFragment.this.firmType){
			info = FirmInfoFragment.this.firmInfo.getSecondaryFirmware();
		}
		else {
			// An unknown firm type fails before anything is sent. The transition progress has
			// already been set to 2, though.
			dismissDownloadProgress();
			showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
			return;
		}

		// Starting every transfer from offset 0 means runFirmupSequence can safely repeat this
		// step after a reconnect.
		this.firmwareTotalSize = Long.valueOf( info.getFileSize() ).longValue() ;
		this.firmwareSentBytes = 0;
		api.sendFirmwareInfo( String.valueOf(this.firmwareTotalSize) );

		String message = getResources().getString( R.string.IDS_OA_TRANSFERRING_FIRMWARE_TO_AIR );
		showDownloadProgress( message , false);	
	}	
	
	/**
	 * 転送したファームのチェックを開始する
	 * @return void
	 */
	private void
	startFirmCheck(
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		// Progress 3 marks that the camera holds the whole image. refreshFirmInfoView then offers
		// only a power-off.
		self.setTransitionProgress( 3 );
		
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 30000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
								
				
				
				if ( 200 == statusCode) {
					if( null != handler ) {
						// An accepted check request leads to the status poll (message 18).
						handler.sendEmptyMessage( 18 );
					}
				} 
				else {

					if( getView() == null ){
						return;
					}	
					showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );						
				}

			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.startFirmCheck error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null ){
					return;
				}					
								
				dismissWaitDialog();
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
				//画面遷移用フラグを元に戻す
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );					
				showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
			}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});

		api.checkFirmwareUpdate( );
		String message = getResources().getString( R.string.IDS_OA_FIRMWARE_CHECKING_OPC );
		// The wait dialog stays up through the status polls, and requestFirmStatus or startFirmup
		// dismisses it.
		showProgressDialog( message );
	}	
	
	/**
	 * アップデートを開始する
	 * @return void
	 */
	private void
	startFirmup(							
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 30000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
				
				// If the view is already gone, the response is dropped and the downloaded file and
				// preferences stay as they are.
				if( getView() == null ){
					return;
				}
				dismissWaitDialog();

				String body = "";
				if( null != responseBody ) {
					try {
						body = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				String logstr = "SettingsOpcFirmInfoFragment.startFirmup content=" + body;
				
				//<status>Success</status> などを取り出す
				int startIdx = body.indexOf( "<status>" );
				int endIdx = body.indexOf( "</status>" );
				// A response without a status tag shows nothing, but the cleanup below still runs.
				if (( 0 <= startIdx) && ( 0 <= endIdx )) {
					String status = body.substring(
							startIdx + "<status>".length(),
							endIdx
							).trim();
					if( false == status.isEmpty() ) {
						if( status.equals( "Success" ) ) {
							final  String	firmup_end = FirmInfoFragment.this.getResources().getString( R.string.opc_setting_key_firm_finish );
							((SettingsOpcActivity)FirmInfoFragment.this.getActivity()).showSettingFragment( firmup_end );
						}
						else {
							FirmInfoFragment.this.showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
						}
					}
				}
			
			//ファイルを消す
				String 		filesDir =  ImageUtils.getFilesDirPath( FirmInfoFragment.this.getActivity() );
				// The image file and the three preference keys are cleared after any response that
				// arrives while the view exists, whatever its status.
				String		filePath =  filesDir + "/a.bin";
				File delFile = new File( filePath);
				ImageUtils.deleteRecursively( delFile);	
				CameraApplication			AP = (CameraApplication)( FirmInfoFragment.this.getActivity().getApplication());
				CameraPreferences preferences = AP.getPreferences();
				
				preferences.putInt( "KEY:app.FirmupDataType", 0);
				preferences.putString( "KEY:app.FirmupModelID", "");
				preferences.putLong( "KEY:app.FirmupSize", 0L );	
				
			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.startFirmup error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null ){
					return;
				}	

				dismissWaitDialog();
				showRetryDialog( false, R.string.IDS_OA_TURN_OFF_AND_TRY_AGAIN );
			}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});

		api.updateFirmware( );
		}

	private void
	runFirmupSequence(
	) {
		final SettingsOpcActivity self = (SettingsOpcActivity)this.getActivity();
		// Mode switches run in order: standalone, recording, standalone again, then maintenance.
		// Each step starts inside the previous one's result callback.
		self.connectThenRun(  new SettingsOpcActivity.StateListener(){

			@Override
			public void onStateReady() {
				//StandAloneモードにする
				((SettingsOpcActivity)getActivity()).switchCamMode("standalone"	, new SettingsOpcActivity.SwitchListener(){

					@Override
					public void onSwitchResult( int code) {
						((SettingsOpcActivity)getActivity()).switchToRecMode( new SettingsOpcActivity.SwitchListener(){

							@Override
							public void onSwitchResult(int code) {
								((SettingsOpcActivity)getActivity()).switchCamMode("standalone"	, new SettingsOpcActivity.SwitchListener(){

									@Override
									public void onSwitchResult( int codeStandalone) {
										//メンテナンスモードにする
										((SettingsOpcActivity)getActivity()).switchCamMode("maintenance" , new SettingsOpcActivity.SwitchListener(){
								
											@Override
											public void onSwitchResult(int code) {
												// Only the maintenance switch's code is checked; the
												// codes of the earlier switches are ignored.
												dismissDownloadProgress();
												dismissConnectDialog();
												if(code == 200){
													// For the lens, the attached lens is checked first
													// (message 21); the camera body goes straight to
													// sending the size (message 15).
													if( 2 == FirmInfoFragment.this.firmType ){
														//レンズの場合は装着されているレンズを確認する
														FirmInfoFragment.this.handler.sendEmptyMessage( 21 );															
													}
													else {	
														FirmInfoFragment.this.handler.sendEmptyMessage( 15 );
													}
												}
												else{
													//エラーを通知
													showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
													SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
													//画面遷移用フラグを元に戻す
													activity.setTransitionProgress( 0 );
													activity.setTransitionStep( 0 );													
												}
											}
										});										
									}			
								});										

							}	
						});		
					}			
				});										
			}
			
		});

	}
	
		/**
		 * インターネットに接続する
		 * @param listener コールバック用オブジェクト
		 * @return void
		 */
		private void connectWifiThen( ActionCallback listener) {
			
			//接続の完了を待ってactionする
			this.pendingAction = listener;
			
			//カメラのSSIDを取得
			CysaRexDatabase db = new CysaRexDatabase( getActivity() ).open();
			// The stored camera SSID decides whether a network switch is needed.
			String ssid = "";
			if(db != null){
				ssid = db.getWifiSsid();
				db.close();
			}
			if(this.cameraConnection == null){
				this.cameraConnection = ((CameraApplication) getActivity().getApplication()).getWifiConnector();	
			}
			String current = this.cameraConnection.getConnectedSsid().replace( "\"", "");
			// Only when the phone is on the camera's network does the method wait for a switch;
			// otherwise onConfirmed runs synchronously inside this call.
			if( current.equals( ssid ) )
			{
				//カメラに接続中なので切り替えを待つ
				this.lastWifiSsid = ssid;
				showConnectingDialog(getResources().getString(R.string.IDS_OA_WIFI_CONNECTING));
				this.connectTimedOut = false;
				if( ( null != this. handler ) ) {
					// The first check comes after 3 seconds and the timeout after 45 seconds, both
					// scheduled before the disconnect is requested.
					this.handler.sendEmptyMessageDelayed( 10, 3000);
					this.handler.sendEmptyMessageDelayed( 11, 45000);
				}
				// Dropping the camera network lets the phone move to another network, which
				// checkCameraConnection then waits for.
				this.cameraConnection.disconnectStored( null );		
			}
			else
			{
				if( null != this.pendingAction )
				{			
					this.pendingAction.onConfirmed();
				}
			}
		}
	
	/*
	カメラから取得したファーム情報で装着されているレンズを確認する
	 */
	private void 															
	getFrmVersions(							
	) {
		SettingsOpcActivity	self = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();									
		CameraApi api = new CameraApi(self, "http://192.168.0.10", "OlympusCameraKit", 10000 );

		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
				FirmInfoFragment.this.dismissWaitDialog();
				if ( 200 == statusCode) {
					CameraApplication curApp = ((CameraApplication) getActivity().getApplication());
					CameraPreferences	pref = curApp.getPreferences();
					// The model ID that saveFirmupPrefs stored after the download.
					String  hardCode = pref.getString( "KEY:app.FirmupModelID" , "" );									
					
					//レスポンスからファーム情報を取得する
					FirmwareChecker firmInfo = new FirmwareChecker( getActivity() );
					firmInfo.parseProductIds( responseBody);
					
						
					boolean ret = false;
					if( null != hardCode ) {
						List<FirmwareChecker.FirmwareInfo> firmList = firmInfo.getFirmwareList();
						int listSize = firmList.size();
						if( 0 < listSize ) {
							// The check passes only when the camera reports exactly one firmware
							// entry and its hard code equals the stored model ID. Zero entries or
							// two or more entries fail with the no-lens error.
							if( 2 <= listSize ) {}//複数ある場合は対象外
							else {
								FirmwareChecker.FirmwareInfo info = firmList.get(0);
								String firmupID = info.getHardCode();									
								if( hardCode.equals(firmupID)) { ret = true; }
							}
						}							
					}
					// A matching lens continues to the size step (message 15), the same step the
					// camera body takes.
					if( ret ) {
						
						//成功した
						FirmInfoFragment.this.handler.sendEmptyMessage( 15 );
					}
					else{
						
						dismissDownloadProgress();						
						showErrorDialog( false, R.string.IDS_OA_MSG_LENSUP_NO_LENS);	
						//画面遷移用フラグを元に戻す
						SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
						activity.setTransitionProgress( 0 );
						activity.setTransitionStep( 0 );							
					}

				} else {
					dismissDownloadProgress();								
					showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
					//画面遷移用フラグを元に戻す
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );						
				}
			
			}
			
			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				FirmInfoFragment.this.dismissWaitDialog();
				String logstr = "SettingsOpcFirmInfoFragment.getFrmVersions error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				dismissDownloadProgress();							
				showErrorDialog( false, R.string.IDS_OA_FAILED_TO_UPDATE_FIRMWARE);
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
				//画面遷移用フラグを元に戻す
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );					
			}
						
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				return null;
			}

		});	

		api.getFirmwareVersions( );
	}			
	/**
	 * Wi-Fi接続中ダイアログを出す
	 * @param message 表示するメッセージ
	 * 
	 */
	private void
	showConnectingDialog(
			String message
	) {
		// Behaves like showProgressDialog: nothing happens once the view is gone, and an existing
		// tagged dialog is reused.
		if( this.getView() == null ) {
			return;
		}
		
		Fragment fragment = (Fragment)this.getFragmentManager().findFragmentByTag("CustomDialog:Progress");		
		if( null	== fragment
		|| !( fragment instanceof CustomDialogFragment ) ) {
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(
																	16, 
																	message , 
																	null ,
																	null,
																	false
																	);
			dialog.setTag(0);
			dialog.show(this.getFragmentManager(), "CustomDialog:Progress");
		}
	}	
	
	/**
	 * ダイアログを表示する
	 * @param isIndeterminate 不定ダイアログにするか
	 * @return void
	 */
	private void 
	showDownloadProgress( 
		String message,
		boolean isIndeterminate) {
		
		// A dialog that already exists keeps its message, so a new message takes effect only after
		// dismissDownloadProgress has cleared the field.
		if( null == this.progressDialog ){
			this.progressDialog = new ProgressDialog( getActivity() );
			this.progressDialog.setMessage( message );
			this.progressDialog.setMax(100);
			this.progressDialog.setProgress(0);
			this.progressDialog.setIndeterminate(false);
			if ( isIndeterminate ) {
				// 不定のときスタイルスピナー
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			} else {
				// 定のときスタイル横棒
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			
			// With both formats set to null, only the bar is shown, without count or percent text.
			this.progressDialog.setProgressNumberFormat(null);
			this.progressDialog.setProgressPercentFormat(null);
			
			this.progressDialog.incrementProgressBy(0);
			// Cannot be cancelled, so the user cannot drop out in the middle of a download or
			// transfer.
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			Utilities.applyLargeText(this.progressDialog);
		}			
	}	
	/**
	 * メッセージダイアログを出す
	 * @param message メッセージ
	 * @return
	 */
	private void 
	showMessageDialog(
		String message
	) {
		// Does nothing once the view is detached.
		if( null == this.getView() ) {
			return;
		}			
		
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setPositiveButton( R.string.ID_OK, null );
		
		//メッセージ指定
		builder.setMessage( message );
		
		//AlertDialog生成
		AlertDialog alertDialog = builder.create();
		
		alertDialog.show();
		Utilities.applyLargeText( alertDialog );
	}
	
	/**
	 * 	ファームウェアをダウンロードする
	 * @param url ファームのURL
	 * @param filepath 保存先のパス
	 * @return void
	 */
	public void 
	downloadFirmware( String url , final String filepath) {
	
		SettingsOpcActivity	self = (SettingsOpcActivity)getActivity();
		// This constructor takes no camera host, and the full URL is passed to sendCommand below.
		CameraApi api = new CameraApi(self, "CameraAgent", 10000 );
		
		api.setCallback(new HttpCallbacks.ResponseListener(){

			@Override
			public void 
				onSuccess(
					int statusCode,
					Map<String, String> headers,
					byte[] responseBody
				) {
				
			
				if ( 200 == statusCode)
				{
					// The image description is stored before message 14 moves on to the camera
					// connection.
					saveFirmupPrefs();
					if( null != handler ) {
						handler.sendEmptyMessage( 14 );
					}
				} 
				else 
				{
					if( getView() == null ){
						return;
					}					
					
					dismissDownloadProgress();							
					// The server's HTTP status fills the number in the failure message.
					String message = String.format(getResources().getString( R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER ), statusCode );
					showMessageDialog( message );
					SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
					//画面遷移用フラグを元に戻す
					activity.setTransitionProgress( 0 );
					activity.setTransitionStep( 0 );						
				}

			}
			
			@Override
			public String
				onProgress(
					long totalByteCount, 
					long receivedByteCount
				) {
				//プログレスが進んだことを通知
				int current = (int)(receivedByteCount * 100/ totalByteCount);
				// Percent is received × 100 / total. For example, 512,000 of 2,048,000 gives 25.
				// The returned path tells CameraApi where to write the body.
				if( null != FirmInfoFragment.this.progressDialog ) {
					FirmInfoFragment.this.progressDialog.setProgress( current );
				}
				//ファイル出力先
				return filepath;
			}

			@Override
			public void 
				onFailure(
					int failureStatusCode,
					Throwable error,
					int errorCode
				) { 
				String logstr = "SettingsOpcFirmInfoFragment.downloadFirm error statusCode:" + failureStatusCode + " venderCode:" + errorCode;
				
				if( getView() == null ){				
					return;
				}		
				
				dismissDownloadProgress();							
				String message = String.format(getResources().getString( R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER ), failureStatusCode );
				showMessageDialog( message );
				SettingsOpcActivity	activity = (SettingsOpcActivity)getActivity();
				//画面遷移用フラグを元に戻す
				activity.setTransitionProgress( 0 );
				activity.setTransitionStep( 0 );						
			}

		});
		
		//テスト用ファイルがあればテストサーバを使う
		String 		downTest =	Utilities.getSaveDir() + "/useTestSrv";
		File check = new File( downTest);
		try {
			if ( check.exists() ) {
				// When a marker file named useTestSrv exists in the save directory, a fixed URL
				// prefix is rewritten to another host before the request.
				url = url.replace( "http://cache-test.example/", "http://192.168.1.77/" );
			}
		}
		catch(Exception e){
		}
		api.sendCommand(url);	
	}	
	/**
	 * 閉じるボタンのみのエラーダイアログ
	 */
	private void
	showErrorDialog(
			boolean           isCancelable,
			int               messageId
	) {
		// Any error resets the transfer, so the next sendFirmwareInfo or sendFirmwareChunk starts
		// the file from byte 0.
		this.firmwareSentBytes = 0;
		if( null != firmwareStream ) {
			try {
				firmwareStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			firmwareStream = null;
		}

		// The dialog is built only when isCancelable is false; with true, the method only resets
		// the transfer state.
		if(!isCancelable){						
			String message            =   this.getResources().getString( messageId );
			
			// The message is looked up before the view check, so getResources runs even when no
			// dialog follows.
			if (this.getView() == null) {
				return;
			}
			
			AlertDialog.Builder       builder   =   new AlertDialog.Builder(getActivity()  );
			
			//ボタン設定
			builder.setPositiveButton(
					R.string.IDS_CLOSE,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void 
						onClick(
								DialogInterface                dialog,
								int                            which
						) {
							//nop
						}
					});

			//キャンセルしても何もしない
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void 
				onCancel(
                        DialogInterface     dialog
                ) {
				}
			});
			
			//メッセージ指定
			builder.setMessage(message);
			
			//AlertDialog生成
			AlertDialog               alertDialog =   builder.create();
			
			alertDialog.show();
			Utilities.applyLargeText(alertDialog) ;
		}
	}	
	/**
	 * カメラのOFFを促すエラーダイアログ
	 */
	private void
	showRetryDialog(
			boolean           isCancelable,
			int               messageId
	) {
		// Resets the transfer the same way as showErrorDialog before showing the dialog.
		this.firmwareSentBytes = 0;
		if( null != firmwareStream ) {
			try {
				firmwareStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			firmwareStream = null;
		}

		if(!isCancelable){						
			String message            =   this.getResources().getString( messageId );
			
			if (this.getView() == null) {
				return;
			}
			
			AlertDialog.Builder       builder   =   new AlertDialog.Builder(getActivity()  );
			
			//ボタン設定
			builder.setPositiveButton(
					R.string.IDS_CAMERA_OFF,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void 
						onClick(
								DialogInterface                dialog,
								int                            which
						) {
							//PowerOFFして、接続失敗状態にする
							SettingsOpcActivity	self       = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();							
							// Powers off the camera and finishes the activity with result true;
							// the cancel listener below does the same, so both ways out of the
							// dialog end the screen.
							self.powerOffCamera( null ); 	
							self.finishWithResult( true );
						}
					});

			//キャンセルしてもPowerOFFする
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void 
				onCancel(
                        DialogInterface     dialog
                ) {
					//PowerOFFして、接続失敗状態にする
					SettingsOpcActivity	self       = (SettingsOpcActivity)FirmInfoFragment.this.getActivity();	
					self.powerOffCamera( null ); 	
					self.finishWithResult( true );
				}
			});
			
			//メッセージ指定
			builder.setMessage(message);
			
			//AlertDialog生成
			AlertDialog               alertDialog =   builder.create();
			
			alertDialog.show();
			Utilities.applyLargeText(alertDialog) ;
		}
	}		
}
