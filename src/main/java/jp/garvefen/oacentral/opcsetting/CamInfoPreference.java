/*
 * A settings-screen row that carries a slide-to-power-off control. When the row is bound to its
 * view, the seek bar is reset to 0 of 100 and this object becomes its listener. Releasing the
 * thumb snaps it to either 0 or 100, and only a snap to 100 sends a power-off request to the
 * camera over HTTP. A 2xx response is passed on to the listener given to setPowerOffListener, and
 * failures are ignored. The request is built with the context stored during construction.
 */
package jp.garvefen.oacentral.opcsetting;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.util.EventListener;
import java.util.Map;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import jp.garvefen.oacentral.R;

/**
 * カメラの情報のカテゴリ内に表示するカメラの情報表示用Preference<br>
 * スライドバーで電源OFFする
 */
public class CamInfoPreference extends Preference
	                                   implements SeekBar.OnSeekBarChangeListener {

	/** ログ用タグ */
	private static final String TAG = CamInfoPreference.class.getSimpleName();

	/** コンテキスト */
	private Context context = null;

	/** 電源OFFスライドバーOFF時のコールバック */
	private PowerOffListener powerOffListener = null;
	/**
	 * 電源OFFを要求する
	 */
	private  void powerOff() {
		// A new API object is created for each power-off request from the stored context, so the
		// callback set below belongs to this one request only.
		CameraApi api = new CameraApi(context, "http://192.168.0.10",
                        "OlympusCameraKit", 10000 );
		// 実行結果を受け取るリスナーをセット
		api.setCallback(new HttpCallbacks.ResponseListener() {

			@Override
			public void onSuccess(int statusCode, Map<String, String> headers,
					              byte[] responseBody) {
				// Only status codes 200 through 299 count as success. For example, 204 notifies
				// the listener and 304 does not. With no listener registered, the success is
				// simply dropped.
				if(200 <= statusCode && 300 > statusCode) {
					if(null != powerOffListener) {
						powerOffListener.onPowerOff();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, int venderErrorCode) {
				// なし
			}

			@Override
			public String onProgress(long currentCount, long totalCount) {
				return null;
			}} );
		// The callback is set before this call so that the result can be delivered to it.
		api.powerOff();
	}

	/**
	 * Viewと値のバインド時に呼び出される<br>
	 * スライドバーの初期化を行う
	 * @see android.preference.Preference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view) {
		SeekBar sbPowerOff = view.findViewById(R.id.sbPowerOff);
		// スライドバー初期化
		if (sbPowerOff != null) {
			// Progress is reset on every bind so that a thumb left at 100 does not carry over. The
			// max of 100 matches the snap targets used in onStopTrackingTouch.
			sbPowerOff.setProgress(0);
			sbPowerOff.setMax(100);
			sbPowerOff.setOnSeekBarChangeListener(this);
		}
		super.onBindView(view);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// なし
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// なし
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// 50より大きければ100に、50以下なら0に
		seekBar.setProgress(50 < seekBar.getProgress() ? 100 : 0 );
		// Releasing at 51 snaps to 100 and powers off. Releasing at 50 snaps to 0 and sends
		// nothing.
		if(100 == seekBar.getProgress()) {
			// 電源OFF処理
			powerOff();
		}
	}

	/**
	 * 電源OFF用リスナー
	 */
	public interface PowerOffListener extends EventListener {
		public void onPowerOff();
	}

	/**
	 * 初期化処理
	 * @param context コンテキスト
	 */
	private void initialize(Context context) {
		// Uses the layout that is expected to hold the sbPowerOff seek bar looked up in
		// onBindView.
		setLayoutResource( R.layout.parts_caminfo_preference );
		this.context = context;
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CamInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public CamInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	/**
	 * コンストラクタ
	 * @param context
	 */
	public CamInfoPreference(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * 電源OFF用リスナーを登録
	 * @param listener 電源OFF時のコールバック
	 */
	public void setPowerOffListener(PowerOffListener listener) {
		// Replaces any earlier listener. Passing null stops notification.
		powerOffListener = listener;
	}
}
