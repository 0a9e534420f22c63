/*
 * Hosts three tab fragments (OpcInfoFragment, AppListFragment, NewsWebFragment) in one container,
 * along with back-press confirmation, a camera mode switch on pause and an overlay guide. The
 * first window focus picks the starting tab from the launching Intent. Every tab change goes
 * through changeFragment, which replaces the fragment and has updateTabIcons record currentTab and
 * redraw the three tab images. currentTab is also read by applyTabState, which enables or greys
 * out tabs. The mode-switch callback stores the new mode on the shared CameraApplication.
 */
package jp.garvefen.oacentral.opcmain;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Map;

import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.util.DebugLog;
import jp.garvefen.oacentral.view.ToastHelper;

public class OpcMainContainerActivity extends Activity {
    private static final String TAG = OpcMainContainerActivity.class.getSimpleName();

    /**
     * Each tag names both the fragment in the FragmentManager and the value kept in currentTab, so
     * onCreate's restore lookup must use these same strings.
     */
    private static final String FRAGMENT_TAG_OPC_INFO = "TagOpcInfo";
    private static final String FRAGMENT_TAG_APP_LIST = "TagAppList";
    private static final String FRAGMENT_TAG_NEWS_WEB = "TagNewsWeb";

    private static CameraApplication cameraApp = null;
    private String initialTab = null;
    /**
     * Null until a tab is shown; changeFragment compares against it to avoid replacing the
     * fragment already visible.
     */
    private String currentTab = null;		// 現在表示中のタブ
    /**
     * Stays true for 2000 ms after a first back press; a second press within that time finishes
     * the activity.
     */
    private boolean backPending = false;
    /**
     * Read and written only through isGuideShown, setGuideShown and setCameraConnected; showGuide
     * and hideGuide leave it unchanged.
     */
    private boolean guideShown = false;

    private final Handler handler = new Handler();
    private final Runnable backResetTask = new Runnable() {
        @Override
        public void run() {
            backPending = false;
        }
    };

    /**
     * OPC情報 タブのクリック
     */
    private View.OnClickListener tabOpcClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFragment(FRAGMENT_TAG_OPC_INFO);
        }
    };

    /**
     * アプリ一覧 タブのクリック
     */
    private View.OnClickListener tabAppsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFragment(FRAGMENT_TAG_APP_LIST);
        }
    };

    /**
     * OPCからのお知らせ タブのクリック
     */
    private View.OnClickListener tabNewsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFragment(FRAGMENT_TAG_NEWS_WEB);
        }
    };

    // 初回のフォーカス取得時のみ初期タブを表示する
    private boolean firstFocus = true;

    /**
     * 選択状態に応じて、タブのイメージを変える。
     * @param tag
     */
    private void updateTabIcons(String tag) {
        final String TAG = "changeTabSelect";
        String msg = "OpcInfoFragment." + TAG + " tag=" + tag;

        // Storing the tag here keeps currentTab in step with the drawn icons, which changeFragment
        // and applyTabState both rely on.
        currentTab = tag;

        ImageView icon;
        icon = findViewById(R.id.imgTabOpc);
        ImageView imgAppList = findViewById(R.id.imgTabApps);
        ImageView imgNewsWeb = findViewById(R.id.imgTabNews);

        // A null tag draws all three tabs unselected. An unrecognised tag is still stored in
        // currentTab but leaves the icons as they were.
        if (tag == null) {
            icon.setImageResource(R.drawable.a02i03_tab_opc);
            icon.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgAppList.setImageResource(R.drawable.a02i03_tab_app);
            imgAppList.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgNewsWeb.setImageResource(R.drawable.a02i03_tab_news);
            imgNewsWeb.setBackgroundResource(R.drawable.a02b03_tab_base);
        } else if (tag.equals(FRAGMENT_TAG_OPC_INFO)) {
            icon.setImageResource(R.drawable.a02i03_tab_opc_selected);
            icon.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
            imgAppList.setImageResource(R.drawable.a02i03_tab_app);
            imgAppList.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgNewsWeb.setImageResource(R.drawable.a02i03_tab_news);
            imgNewsWeb.setBackgroundResource(R.drawable.a02b03_tab_base);
        } else if (tag.equals(FRAGMENT_TAG_APP_LIST)) {
            icon.setImageResource(R.drawable.a02i03_tab_opc);
            icon.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgAppList.setImageResource(R.drawable.a02i03_tab_app_selected);
            imgAppList.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
            imgNewsWeb.setImageResource(R.drawable.a02i03_tab_news);
            imgNewsWeb.setBackgroundResource(R.drawable.a02b03_tab_base);
        } else if (tag.equals(FRAGMENT_TAG_NEWS_WEB)) {
            icon.setImageResource(R.drawable.a02i03_tab_opc);
            icon.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgAppList.setImageResource(R.drawable.a02i03_tab_app);
            imgAppList.setBackgroundResource(R.drawable.a02b03_tab_base);
            imgNewsWeb.setImageResource(R.drawable.a02i03_tab_news_selected);
            imgNewsWeb.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
        }
    }

    /**
     * アクティビティ生成<br>
     * @param savedInstanceState 保存データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_opc_main_container);

        cameraApp = (CameraApplication)getApplication();

        // フラガメント変更時に使用するので、保存する。
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment;

            // On recreation, super.onCreate has already restored the previous fragment, so
            // currentTab is rebuilt from the first tag found (OPC, then apps, then news). The news
            // tag is accepted only for Japanese, matching onResume hiding that tab otherwise.
            if ((fragment = fm.findFragmentByTag(FRAGMENT_TAG_OPC_INFO)) != null) {
                currentTab = FRAGMENT_TAG_OPC_INFO;
            } else if ((fragment = fm.findFragmentByTag(FRAGMENT_TAG_APP_LIST)) != null) {
                currentTab = FRAGMENT_TAG_APP_LIST;
            } else if ((fragment = fm.findFragmentByTag(FRAGMENT_TAG_NEWS_WEB)) != null) {
                String strLocale = getResources().getConfiguration().locale.getLanguage();
                if (strLocale.equals("ja")) {
                    currentTab = FRAGMENT_TAG_NEWS_WEB;
                }
            }

        }
    }

    /**
     * キーアップイベントハンドラ
     * @param keyCode キーコード
     * @param event イベント情報
     * @return 処理結果 true:消費した
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(DebugLog.isDebugEnabled()) {
            String msg = "MainActivity.onKeyUp keyCode: " + keyCode;
        }

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!backPending) {
                backPending = true;
                ToastHelper.makeToast(getApplicationContext(),
                        getResources().getString(R.string.IDS_MSG_TAP_BACK_BUTTON),
                        Toast.LENGTH_SHORT).show();
                // Example: a press at t=0 shows the toast and schedules the reset for t=2000 ms; a
                // second press before then takes the else branch and finishes.
                handler.postDelayed(backResetTask, 2000);
                // Consuming the first press keeps the default back handling from closing the
                // activity.
                return true;
            } else {
                backPending = false;
                finish();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * ポーズ<br>
     */
    @Override
    protected void onPause() {
        CameraApplication cameraApp = (CameraApplication)getApplication();
        // The mode switch is sent only when camera mode is not flagged active and the connected
        // SSID equals the one stored in CysaRexDatabase.
        if(!cameraApp.isCamModeActive()) {
            String ssid = "";
            WifiConnector wifiInfo = cameraApp.getWifiConnector();
            if(null != wifiInfo) {
                ssid = wifiInfo.getConnectedSsid();
                // Quotes are stripped so that a connected SSID reported as "CAM-1" matches a
                // stored CAM-1.
                ssid = ssid.replace("\"", "");

                String savedSsid = "";
                CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
                if(null != db) {
                    savedSsid = db.getWifiSsid();
                    db.close();
                }

                if (savedSsid.equals(ssid)) {
                    switchCamMode("standalone");
                }
            }
        }

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // This runs after this pause's switch decision, so setting the camera-mode flag with the
        // screen off affects only the check at the top of later pauses.
        if (!pm.isScreenOn()) {
            cameraApp.setCamModeActive(true);
        }

        super.onPause();
    }

    /**
     * レジューム<br>
     */
    @Override
    protected void onResume() {
        super.onResume();

        // タブのボタン
        findViewById(R.id.imgTabOpc).setOnClickListener(tabOpcClick);
        findViewById(R.id.imgTabApps).setOnClickListener(tabAppsClick);
        findViewById(R.id.imgTabNews).setOnClickListener(tabNewsClick);

        // ニュースのタブは、日本語のみ表示
        String strLocale = getResources().getConfiguration().locale.getLanguage();
        if (!strLocale.equals("ja")) {
            // ニュースタブの非表示
            View v = findViewById(R.id.layoutTabNews);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * ウィンドウのフォーカス変更時にコールされるメソッド
     * @param hasFocus フォーカスありフラグ
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Guarded by firstFocus, so later focus changes, such as after a dialog closes, do not
        // reset the tab.
        if (firstFocus) {
            firstFocus = false;

            // 初期表示フラグメント管理
            Intent intent = getIntent();
            initialTab = intent.getStringExtra("OpcMainSelectTab");

            // 一度使い終わった情報なので、消去して置く
            intent.removeExtra("OpcMainSelectTab");

            if (initialTab == null) {
                initialTab = FRAGMENT_TAG_OPC_INFO;
            }

            // If onCreate restored currentTab and it equals initialTab, changeFragment keeps the
            // restored fragment and only redraws the icons.
            changeFragment(initialTab);
        }
    }

    /**
     * カメラのモードを切り替える。
     */
    private void switchCamMode(String mode) {
        final String TAG = "switchCamMode";
        String msg = "OpcInfoFragment." + TAG + " mode=" + mode;

        CameraApi api = new CameraApi(this, "http://192.168.0.10", "OlympusCameraKit", 10000);
        // ModeCallback keeps the requested mode so that onSuccess can record the mode the camera
        // was switched to.
        api.setCallback(new ModeCallback(mode) {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, final byte[] data) {
                // Only HTTP 200 updates the stored mode; other status codes and failures leave
                // CameraApplication's current mode unchanged.
                if(HttpURLConnection.HTTP_OK == statusCode) {
                    cameraApp.setCurrentCamMode(getMode());
                }
            }
            @Override
            public void onFailure(int statusCode, Throwable error, int venderCode) {
                String msg = "OpcInfoFragment." + TAG + " error statusCode:" + statusCode + " venderCode:" + venderCode;

            }
            @Override
            public String onProgress(long offset, long length) {
                return null;
            }
        });

        api.switchCameraMode(mode);
    }

    /**
     * Webレイアウト入れ替えメソッド
     * @param fragmentTag フラグメントタグ
     */
    private void changeFragment(String fragmentTag) {
        final String METHOD_NAME = "changeFragment";

        // 表示中のタブと同じ場合は、タブアイコンの更新のみ行う。
        if (fragmentTag != null && fragmentTag.equals(currentTab)) {
            updateTabIcons(fragmentTag);
            return;
        }

        String msg = "OpcInfoFragment." + METHOD_NAME + " tag=" + fragmentTag;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        // A tag other than the three constants creates no fragment, so nothing is replaced and
        // currentTab and the icons stay as they were.
        if(fragmentTag.equals(FRAGMENT_TAG_OPC_INFO)) {
            fragment = new OpcInfoFragment();
        } else if(fragmentTag.equals(FRAGMENT_TAG_APP_LIST)) {
            fragment = new AppListFragment();
        } else if(fragmentTag.equals(FRAGMENT_TAG_NEWS_WEB)) {
            fragment = new NewsWebFragment();
        }

        if(fragment != null) {
            transaction.replace(R.id.fragmentContainer, fragment, fragmentTag);
            // commit() schedules the transaction, so the new fragment may not be attached yet when
            // updateTabIcons runs.
            transaction.commit();

            // コンテンツを入れ替えたら、タブアイコンを切り替える。
            updateTabIcons(fragmentTag);
        }
        // Any real switch cancels a pending back press, so a back press after changing tabs asks
        // for confirmation again.
        backPending = false;
    }

    /**
     *ガイドを表示します。<br>
     *
     *@param rectCam
     *@param rectUpdate
     */
    public void showGuide(RectF rectCam, RectF rectUpdate) {
        // The guide and tab views must already be laid out, because the getWidth, getHeight and
        // getX values read below are 0 before the first layout pass.
        final RelativeLayout guide = findViewById(R.id.layoutMainGuide);
        guide.setVisibility(RelativeLayout.VISIBLE);

        // レイアウトサイズ
        int guideH = guide.getHeight();

        // アプリ一覧
        View menuTabApps = findViewById(R.id.layoutMainTabApps);
        int mTabA_W = menuTabApps.getWidth();
        int mTabA_H = menuTabApps.getHeight();
        int mTabA_X = (int)menuTabApps.getX();

        // アプリ一覧のテキスト
        View txtAppList = findViewById(R.id.txtGuideAppList);
        // The offset is 3% of the guide height; e.g. a 1600-pixel guide gives 48, so the label's
        // bottom margin is the tab height plus 48.
        float offset = guideH * 0.03f;
        // Centres the label over the apps tab. Example: a tab at x=400 with width 200 and a label
        // 120 wide give left = 500 - 60 = 440.
        int left = (mTabA_X + (mTabA_W / 2)) - (txtAppList.getWidth() / 2);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) txtAppList.getLayoutParams();
        lp.bottomMargin = (int)(mTabA_H + offset);
        lp.leftMargin = left;
        guide.updateViewLayout(txtAppList, lp);

       // アプリ一覧の矢印
        View imgArrowAppList = findViewById(R.id.imgArrowAppList);
        left = (mTabA_X + (mTabA_W / 2)) - (imgArrowAppList.getWidth() / 2);
        lp = (ViewGroup.MarginLayoutParams) imgArrowAppList.getLayoutParams();
        lp.bottomMargin = mTabA_H;
        lp.leftMargin = left;
        // The arrow fills the gap between the tab top and the label: offset + 1 pixels, with the
        // float truncated.
        lp.height = (int)(offset + 1.0f);
        guide.updateViewLayout(imgArrowAppList, lp);

        // カメラ情報と更新
        //-- アイコンの幅を設定する。
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // density turns the fixed 90 dp and 10 dp amounts below into pixels; e.g. at density 3.0,
        // 90 dp is 270 px.
        float density = metrics.density;

        View txtCam = findViewById(R.id.txtGuideCam);
        offset = guideH * 0.041f;
        // guideH - rectCam.top turns the rectangle's top edge into a distance from the guide's
        // bottom, so rectCam must be in the guide's coordinate space. The offset (4.1% of guideH)
        // adds a gap, and mTabA_H is subtracted when the margin is set.
        float top = (guideH - rectCam.top + offset);
        // Example: with density 2, rectCam.left 100 and a label 80 wide, leftPos = (100 + 90) - 40
        // + 20 = 170.
        float leftPos = ((rectCam.left + ((90.0f * density) / 2f)) - (txtCam.getWidth() / 2)) + (10.0f * density);
        lp = (ViewGroup.MarginLayoutParams) txtCam.getLayoutParams();
        lp.bottomMargin = (int)top - mTabA_H;
        lp.leftMargin = (int)leftPos;
        guide.updateViewLayout(txtCam, lp);

        View imgArrowCam = findViewById(R.id.imgArrowCam);
        top = (guideH - rectCam.top);
        leftPos = ((rectCam.left + ((90.0f * density) / 2f)) - (imgArrowCam.getWidth() / 2)) + (10.0f * density);
        lp = (ViewGroup.MarginLayoutParams) imgArrowCam.getLayoutParams();
        lp.bottomMargin = (int)top - mTabA_H;
        lp.leftMargin = (int)leftPos;
        lp.height = (int)(guideH * 0.056f);
        guide.updateViewLayout(imgArrowCam, lp);

        // 取扱説明書エリア
        View txtGuide = findViewById(R.id.txtGuideGuide);
        offset = guideH * 0.036f;
        // The manual-area label is placed 3.6% of guideH below rectUpdate.bottom. Only its top
        // margin changes, so its horizontal place comes from the layout.
        top = (rectUpdate.bottom + offset);
        lp = (ViewGroup.MarginLayoutParams) txtGuide.getLayoutParams();
        lp.topMargin = (int)top;
        guide.updateViewLayout(txtGuide, lp);

        View imgArrowGuide = findViewById(R.id.imgArrowGuide);
        top = rectUpdate.bottom;
        leftPos = (rectUpdate.left + (rectUpdate.width() / 2f)) - (imgArrowGuide.getWidth() / 2);
        lp = (ViewGroup.MarginLayoutParams) imgArrowGuide.getLayoutParams();
        lp.topMargin = (int)top;
        lp.leftMargin = (int)leftPos;
        lp.height = (int)(guideH * 0.05f);
        guide.updateViewLayout(imgArrowGuide, lp);

        // Any touch hides the overlay and is consumed, so it does not reach the views beneath;
        // guideShown is not changed here.
        guide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                guide.setVisibility(RelativeLayout.INVISIBLE);

                return true;
            }
        });
    }

    /**
     *ガイドが表示されているかを返します。<br>
     *
     *@return true:ガイドはまだ表示されている
     */
    public boolean isGuideShown() {
        return guideShown;
    }

    /**
     *ガイドを消します。<br>
     *
     */
    public void hideGuide() {
        RelativeLayout guide = findViewById(R.id.layoutMainGuide);
        // INVISIBLE keeps the guide measured in the layout, so a later showGuide can still read
        // its height.
        guide.setVisibility(RelativeLayout.INVISIBLE);
    }

    /**
     * タブの有効/無効を反映する。
     * @param tabState ビット 1:OPC情報 2:アプリ一覧 4:お知らせ
     */
    public void applyTabState(int tabState) {
        // OPC情報
        ImageView img = findViewById(R.id.imgTabOpc);
        // Bit 1 is the OPC tab; e.g. tabState 5 (binary 101) enables the OPC and news tabs and
        // disables the apps tab.
        boolean state = (1 == (tabState & 1));

        // An enabled tab is drawn selected only when it is currentTab, matching updateTabIcons. A
        // disabled tab gets the disable images whatever currentTab holds.
        if (img != null) {
            if (state) {
                String currentTab = this.currentTab;
                if (currentTab == null || !currentTab.equals(FRAGMENT_TAG_OPC_INFO)) {
                    img.setImageResource(R.drawable.a02i03_tab_opc);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base);
                } else {
                    img.setImageResource(R.drawable.a02i03_tab_opc_selected);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
                }
                img.setEnabled(true);
            } else {
                img.setImageResource(R.drawable.a02i03_tab_opc_disable);
                img.setBackgroundResource(R.drawable.a02b03_tab_base_disable);
                // A disabled view does not fire its click listener, so changeFragment cannot be
                // reached from this tab until it is enabled again.
                img.setEnabled(false);
            }
        }

        // アプリ一覧
        img = findViewById(R.id.imgTabApps);
        state = (2 == (tabState & 2));
        if (img != null) {
            if (state) {
                String appListTab = this.currentTab;
                if (appListTab == null || !appListTab.equals(FRAGMENT_TAG_APP_LIST)) {
                    img.setImageResource(R.drawable.a02i03_tab_app);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base);
                } else {
                    img.setImageResource(R.drawable.a02i03_tab_app_selected);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
                }
                img.setEnabled(true);
            } else {
                img.setImageResource(R.drawable.a02i03_tab_app_disable);
                img.setBackgroundResource(R.drawable.a02b03_tab_base_disable);
                img.setEnabled(false);
            }
        }

        // お知らせ
        img = findViewById(R.id.imgTabNews);
        // Bit 4 can enable the news tab even when onResume has hidden its layout for a
        // non-Japanese locale.
        state = (4 == (tabState & 4));
        if (img != null) {
            if (state) {
                String newsTab = this.currentTab;
                if (newsTab == null || !newsTab.equals(FRAGMENT_TAG_NEWS_WEB)) {
                    img.setImageResource(R.drawable.a02i03_tab_news);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base);
                } else {
                    img.setImageResource(R.drawable.a02i03_tab_news_selected);
                    img.setBackgroundResource(R.drawable.a02b03_tab_base_selected);
                }
                img.setEnabled(true);
            } else {
                img.setImageResource(R.drawable.a02i03_tab_news_disable);
                img.setBackgroundResource(R.drawable.a02b03_tab_base_disable);
                img.setEnabled(false);
            }
        }
    }

    public void setGuideShown(boolean shown) {
        guideShown = shown;
    }

    /**
     * Marks that the camera link was dropped for another tab, so the OPC tab reconnects on return.
     */
    public void setCameraConnected(boolean connected) {
        guideShown = connected;
    }

    /**
     * 切り替え先のモードを保持するコールバック
     */
    public abstract class ModeCallback implements HttpCallbacks.ResponseListener {
        public String mode;
        ModeCallback(String mode) {
            this.mode = mode;
        }
        public String getMode() {
            return mode;
        }
    }
}
