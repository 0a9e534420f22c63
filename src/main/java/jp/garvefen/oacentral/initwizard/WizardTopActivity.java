/*
 * Runs a paged setup wizard on a ViewPager whose pages are the entries of one of four ordered
 * maps, chosen in initWizard by whether the phone has a camera and whether the CameraController
 * probe succeeds. Each page key picks a title, message, button layout and step banner in showPage,
 * and the button handlers either move between pages or start work. That work is a BLE scan that
 * checks each found device in turn and hands one to WizSetBleActivity, QR or SSID sub-activities
 * for Wi-Fi, or an HTTP sequence that switches the camera link to Wi-Fi and saves settings when
 * the command list names an "opc" element. Sub-activity results land in resultState, which
 * initWizard reads on the next onResume to choose the page to show. The connecting flag and
 * timeout message 1 keep only one connection attempt or BLE step pending at a time.
 */
package jp.garvefen.oacentral.initwizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cysarex.CameraController;
import app.cysarex.CameraInfo;
import app.cysarex.CameraListener;
import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.CameraPreferences;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import jp.garvefen.oacentral.util.DebugLog;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;
import jp.garvefen.oacentral.view.ToastHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ウィザードトップ画面アクティビティ
 * 
 */
@SuppressLint("UseSparseArrays")
public class WizardTopActivity extends Activity {
    /** Tagging */
    private static final String TAG = WizardTopActivity.class.getSimpleName();

    /** 画面タイトルリソースIDセット */
    private static final Map<Integer, Integer> titleResIds = new HashMap<Integer, Integer>();
    static {
        // Keyed by page key. showPage unboxes the looked-up value into an int, so every key used
        // in a page map must be present here. Keys 96 and 97 share one title, and so do 256 and
        // 272.
        titleResIds.put(16, R.string.IDS_OA_SETUP_REMOVE_AIRCUP);
        titleResIds.put(32, R.string.IDS_OA_SETUP_REAR_COVER_OFF_TITLE);
        titleResIds.put(48, R.string.IDS_OA_SETUP_ENTER_CARD);
        titleResIds.put(64, R.string.IDS_OA_SETUP_TURN_RADIOWAVE_ON);
        titleResIds.put(65, R.string.IDS_OA_SETUP_TURN_OPC_ON);
        titleResIds.put(80, R.string.IDS_OA_SETUP_BLE_CONNECTION_COMPLETE);
        titleResIds.put(96, R.string.IDS_OA_SETUP_SET_WIFI_CONNECTION);
        titleResIds.put(97, R.string.IDS_OA_SETUP_SET_WIFI_CONNECTION);
        titleResIds.put(112, R.string.IDS_OA_SETUP_WIFI_CONNECTION_COMPLETE);
        titleResIds.put(128, R.string.IDS_OA_SETUP_ATTACH_REAR_COVER);
        titleResIds.put(144, R.string.IDS_OA_SETUP_ATTACH_AUTO_OPEN_CAP_TITLE);
        titleResIds.put(256, R.string.IDS_OA_SETUP_ATTACH_LENS);
        titleResIds.put(272, R.string.IDS_OA_SETUP_ATTACH_LENS);
        titleResIds.put(288, R.string.IDS_OA_SETUP_SET_AIRCUP);
    }

    /** 画面メッセージリソースIDセット */
    private static final Map<Integer, Integer> messageResIds = new HashMap<Integer, Integer>();
    static {
        // Same keys as the title map. The texts for 112 and 80 are not shown as they are: showPage
        // formats the connected SSID into the 112 text and appends the BLE name and passcode to
        // the 80 text.
        messageResIds.put(16, R.string.IDS_OA_SETUP_REMOVE_AIRCUP_EXP);
        messageResIds.put(32, R.string.IDS_OA_SETUP_REAR_COVER_OFF);
        messageResIds.put(48, R.string.IDS_OA_SETUP_ENTER_CARD_EXP);
        messageResIds.put(64, R.string.IDS_OA_SETUP_TURN_RADIOWAVE_ON_EXP);
        messageResIds.put(65, R.string.IDS_OA_SETUP_TURN_OPC_ON_EXP);
        messageResIds.put(80, R.string.IDS_OA_SETUP_BLE_OPC_CONNECTION_COMPLETE);
        messageResIds.put(96, R.string.IDS_OA_SETUP_SET_WIFI_WITH_QR);
        messageResIds.put(97, R.string.IDS_OA_SETUP_SET_WIFI_SSID);
        messageResIds.put(112, R.string.IDS_OA_SETUP_WIFI_CONNECTION_COMPLETE_EXP);
        messageResIds.put(128, R.string.IDS_OA_SETUP_ATTACH_REAR_COVER_EXP);
        messageResIds.put(144, R.string.IDS_OA_SETUP_ATTACH_AUTO_OPEN_CAP);
        messageResIds.put(256, R.string.IDS_OA_SETUP_ATTACH_LENS_EXP_2);
        messageResIds.put(272, R.string.IDS_OA_SETUP_ATTACH_LENS_EXP);
        messageResIds.put(288, R.string.IDS_OA_SETUP_ATTACH_AIRCUP_AND_READY);
    }

    /** 画面イメージリソースIDセット(デフォルト：カメラ、OPCいずれも無し) */
    private static final LinkedHashMap<Integer, Integer> pictureResIdsDefault = new LinkedHashMap<Integer, Integer>();
    static {
        // Insertion order is page order: a ViewPager position is the index of an entry in
        // iteration order, which is why LinkedHashMap is used. This variant has 11 pages with no
        // 64, 80 or 96, so position 3 is key 65. The values are the background drawables that
        // WizardPagerAdapter shows.
        pictureResIdsDefault.put(16, R.drawable.setup_01);
        pictureResIdsDefault.put(32, R.drawable.guide_08);
        pictureResIdsDefault.put(48, R.drawable.setup_08);
        pictureResIdsDefault.put(65, R.drawable.setup_03);
        pictureResIdsDefault.put(97, R.drawable.setup_06);
        pictureResIdsDefault.put(112, R.drawable.setup_07);   
        pictureResIdsDefault.put(128, R.drawable.guide_12);
        pictureResIdsDefault.put(144, R.drawable.guide_17);
        pictureResIdsDefault.put(256, R.drawable.guide_20);
        pictureResIdsDefault.put(272, R.drawable.setup_09);
        pictureResIdsDefault.put(288, R.drawable.setup_10);
    }

    /** 画面イメージリソースIDセット(A：カメラ有り、OPC無し) */
    private static final LinkedHashMap<Integer, Integer> pictureResIdsVariantA = new LinkedHashMap<Integer, Integer>();
    static {
        // Same as the default list with page 96 (QR scan) added before 97, giving 12 pages.
        pictureResIdsVariantA.put(16, R.drawable.setup_01);
        pictureResIdsVariantA.put(32, R.drawable.guide_08);
        pictureResIdsVariantA.put(48, R.drawable.setup_08);
        pictureResIdsVariantA.put(65, R.drawable.setup_03);
        pictureResIdsVariantA.put(96, R.drawable.setup_05);
        pictureResIdsVariantA.put(97, R.drawable.setup_06);
        pictureResIdsVariantA.put(112, R.drawable.setup_07);   
        pictureResIdsVariantA.put(128, R.drawable.guide_12);
        pictureResIdsVariantA.put(144, R.drawable.guide_17);
        pictureResIdsVariantA.put(256, R.drawable.guide_20);
        pictureResIdsVariantA.put(272, R.drawable.setup_09);
        pictureResIdsVariantA.put(288, R.drawable.setup_10);
    }

    /** 画面イメージリソースIDセット(B：カメラ無し、OPC有り) */
    private static final LinkedHashMap<Integer, Integer> pictureResIdsVariantB = new LinkedHashMap<Integer, Integer>();
    static {
        // Replaces page 65 with the BLE pages 64 and 80 and has no 96, giving 12 pages. Only this
        // variant and variant C contain page 80, the only page where isAirWifi can be set.
        pictureResIdsVariantB.put(16, R.drawable.setup_01);
        pictureResIdsVariantB.put(32, R.drawable.guide_08);
        pictureResIdsVariantB.put(48, R.drawable.setup_08);
        pictureResIdsVariantB.put(64, R.drawable.setup_02);
        pictureResIdsVariantB.put(80, R.drawable.setup_04);
        pictureResIdsVariantB.put(97, R.drawable.setup_06);
        pictureResIdsVariantB.put(112, R.drawable.setup_07);   
        pictureResIdsVariantB.put(128, R.drawable.guide_12);
        pictureResIdsVariantB.put(144, R.drawable.guide_17);
        pictureResIdsVariantB.put(256, R.drawable.guide_20);
        pictureResIdsVariantB.put(272, R.drawable.setup_09);
        pictureResIdsVariantB.put(288, R.drawable.setup_10);
    }

    /** 画面イメージリソースIDセット(C：カメラ有り、OPC有り) */
    private static final LinkedHashMap<Integer, Integer> pictureResIdsVariantC = new LinkedHashMap<Integer, Integer>();
    static {
        // All 13 keys in order: 16, 32, 48, 64, 80, 96, 97, 112, 128, 144, 256, 272, 288. Here 96
        // is index 5, 97 is index 6, 112 is index 7 and 128 is index 8, the positions the result
        // handling in initWizard and parseCommandList move between.
        pictureResIdsVariantC.put(16, R.drawable.setup_01);
        pictureResIdsVariantC.put(32, R.drawable.guide_08);
        pictureResIdsVariantC.put(48, R.drawable.setup_08);
        pictureResIdsVariantC.put(64, R.drawable.setup_02);
        pictureResIdsVariantC.put(80, R.drawable.setup_04);
        pictureResIdsVariantC.put(96, R.drawable.setup_05);
        pictureResIdsVariantC.put(97, R.drawable.setup_06);
        pictureResIdsVariantC.put(112, R.drawable.setup_07);   
        pictureResIdsVariantC.put(128, R.drawable.guide_12);
        pictureResIdsVariantC.put(144, R.drawable.guide_17);
        pictureResIdsVariantC.put(256, R.drawable.guide_20);
        pictureResIdsVariantC.put(272, R.drawable.setup_09);
        pictureResIdsVariantC.put(288, R.drawable.setup_10);
    }

    /** 結果状態 */
    private static final int RESULT_NONE = -1;
    /**
     * onActivityResult sets these and initWizard reads them. RESULT_NONE holds only until the
     * first initWizard, which resets the state to RESULT_NG, so RESULT_NG also means a resume with
     * no new sub-activity result.
     */
    private static final int RESULT_NG = 0;
    private static final int RESULT_WIFI_OK = 1;
    private static final int RESULT_WIFI_SET_SUCCESS = 2;
    private static final int RESULT_WIFI_SET_FAILURE = 3;
    private static final int RESULT_WIFI_SKIP = 4;

    /** データ保存キー */
    private static final String WIZCURPAGE = "KEY:app.WizCurPage";
    
    /** 画面表示状態 */
    private LinkedHashMap<Integer, Integer> pageMap = null;
    
    /** BLE制御クラス */
    private CameraController bleManager = null;

    /** ウィザードpager */
    private ViewPager wizardPager = null;

    /** ページ管理 */
    private int currentPage = 0;
   
    /** BLE ListenerParam */
    private String bleName = "";
    /**
     * Filled from the WizSetBleActivity result (request 11). sendWifiSettings stores all three,
     * and showPage shows the name and passcode on page 80.
     */
    private String blePasscode = "";
    private String bleAddress = "";

    /** Wifi ListenerParam */
    private String wifiName = "";
    /**
     * Filled from the QR result (request 12) or the SSID selection result (request 13).
     * parseCommandList overwrites wifiName with the SSID that is actually connected.
     */
    private String wifiPasscode = "";

    /** Dialog結果受信 Listenerパラメータ */
    private int resultState = RESULT_NONE;
    
    /** 接続対象OPC */
    private CameraInfo currentDevice = null;
    /** 検索されたOPC数 */
    private int deviceCount = 0;
    
    /** 拡張仕様フラグ */
    private boolean isExtendedFlow = false;

    /** BACKキー押下済みフラグ */
    private boolean backPressed = false;

    /**
     * Set by getCommandList on an HTTP 200 and read at once by parseCommandList.
     */
    private byte[] responseBody = null;
    /** WifiConnector */
    private WifiConnector cameraClient = null;

    /** 接続試行中Flag */
    private boolean connecting = false;
    /** airWiFi状態Flag */
    private boolean isAirWifi = false;
    
    /** 検索されたBLEデバイスリスト */
    private List<CameraInfo> searchedDevices = new ArrayList<CameraInfo>();
    /** 使用済みOPCリスト(設定済み) */
    private List<CameraInfo> initializedDevices = new ArrayList<CameraInfo>();
    /** 未使用OPCリスト(設定未) */
    private List<CameraInfo> uninitializedDevices = new ArrayList<CameraInfo>();
    /** Timeout検知Handler */
    private WeakHandler timeoutHandler = null;
    /** UI描画用 */
    private Handler uiHandler = null;

    /** BACKキー2度押し */
    private final Runnable resetBackPressed = new Runnable() {
        // Posted 2000 ms after the first BACK press in onKeyUp, so a second press counts as "exit"
        // only within that window.
        @Override
        public void run() {
            backPressed = false;
        }
    };
    
    /**
     * ON_CLICK：ウィザード終了処理
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        /**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // setup画面をcloseする
            onCloseWizard();
        }
    };

    /**
     * ON_CLICK：ウィザード操作処理
     */
    private View.OnClickListener execClickListener = new View.OnClickListener() {
        /**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // showPage sets this tag to 64, 96 or 97 on pages whose action button is visible and
            // to 0 otherwise. A missing tag also gives 0, which onExecuteAction ignores.
            int tag = 0;
            Integer tagObj = (Integer)v.getTag(R.string.tag_wiz_execbutton);
            if (tagObj != null) {
                tag = tagObj.intValue();
            }
            onExecuteAction(tag);
        }
    };

    /**
     * ON_CLICK：前画面に戻る
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pager position is turned into a page key by copying the map entries to a list
            // and indexing it. This relies on the map's fixed insertion order.
            int current = wizardPager.getCurrentItem();
            // ※注意：pageはindex(0始まり)で採番されている
            List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
            int key = pagesIter.get(current).getKey();
            // showPage also hides the back arrow on pages 80 and 112, so this is a second guard
            // that keeps the user from returning into the BLE or Wi-Fi steps once they have
            // completed.
            switch (key) {
            case 80:
            case 112:
                // 前画面に戻らない
                break;
            case 128:
                // isAirWifi is true only after page 80 took the AIR-SSID shortcut, where
                // parseCommandList jumped forward over 96, 97 and 112. Back from 128 therefore
                // returns to page 80 instead of stepping into those skipped pages.
                if (isAirWifi) {
                    // BLE設定スキップ時は、BLE接続完了ページに戻る
                    for (int i = 0; i < pageMap.size(); i++) {
                        if (80 == pagesIter.get(i).getKey()) {
                            wizardPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                } else {
                    if (current > 0) {
                        wizardPager.setCurrentItem((current - 1), true);
                    }
                }
                break;
            default:
                if (current > 0) {
                    wizardPager.setCurrentItem((current - 1), true);
                }
                break;
            }
        }
    };

    /**
     * ON_CLICK：次画面にすすむ
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int current = wizardPager.getCurrentItem();
            // ※注意：pageはindex(0始まり)で採番されている
            List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
            // Same position-to-key lookup as the back handler. The pages handled here either do
            // nothing, because their action button does the work, or start a connection instead of
            // advancing.
            int key = pagesIter.get(current).getKey();
            
            switch (key) {
            // showPage hides the next arrow on page 64, and the search is started through the
            // action button (tag 64).
            case 64:
                // BLEスキャンボタン選択時は次画面へ遷移しない
                // ボタンによる処理
                break;
            case 80:
                // If the phone is already on an AIR-style SSID, the BLE-to-Wi-Fi steps are
                // skipped: the camera is contacted over the current Wi-Fi, and on success
                // parseCommandList jumps straight to page 128. The connecting flag stops a second
                // tap from starting a parallel attempt.
                isAirWifi = false;
                if (isAirWifiSsid()) {
                    // AIR製品SSIDに設定されている場合はBLE設定をスキップ
                    isAirWifi = true;
                    if (connecting) {
                        return;
                    }
                    connecting = true;
                    String msg  = getResources().getString(R.string.IDS_OA_WIFI_CONNECTING);
                    showProgressDialog(msg);
                    startCommPathSwitch();
                } else if (pageMap.size()-1 > current) {
                    wizardPager.setCurrentItem((current + 1), true);
                }
                break;
            case 96:
                // QR指定はボタンによる処理
                break;
            // On the SSID page, Next tries the currently connected Wi-Fi. The page only advances
            // later, in parseCommandList, once the camera answers with an "opc" command list.
            // connecting stays true until that result or a failure is reported.
            case 97:
                if (connecting) {
                    return;
                }
                connecting = true;
                // 接続中メッセージ表示
                String msg  = getResources().getString(R.string.IDS_OA_WIFI_CONNECTING);
                // プログレスダイアログの表示
                showProgressDialog(msg);
                // Wifi通信を行う。
                startCommPathSwitch();
                break;
            default:
                // 終端ではない場合のみ進める
                if (pageMap.size()-1 > current) {
                    wizardPager.setCurrentItem((current + 1), true);
                }
                break;
            }
        }
    };
    
    /**
     * ページ遷移監視
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The stored position is what onPause saves and initWizard restores. The texts and
            // buttons are redrawn for the newly selected key.
            currentPage = position;
            // ※注意：pageはindex(0始まり)で採番されている
            List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
            int key = pagesIter.get(position).getKey();
            showPage(key);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // no-op
        }
        
    };

    /** BLE検索INDEX */
    private int deviceIndex = 0;
    
    /** 通信試行数 */
    private int commRetryCount = 0;
    
    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Android delivers this before onResume, so the resultState set here is read by the
        // initWizard call that follows. Request 11 is WizSetBleActivity, 12 is WizSetQrActivity
        // and 13 is WifiSelectActivity. Request 14, the Bluetooth enable prompt, takes the default
        // branch and changes nothing.
        switch (requestCode) {
        case 11:
            // BLEセットアップから戻ってきた
            if ((null != data) && (1 == resultCode)) {
                // 値ハンドリング
                bleName = data.getStringExtra("WIZ_BLE_NAME");
                blePasscode = data.getStringExtra("WIZ_BLE_PASS");
                bleAddress = data.getStringExtra("WIZ_BLE_ADDR");
                // With RESULT_WIFI_OK, initWizard advances one page past the saved one, for
                // example from 64 (index 3 in variant C) to 80 (index 4).
                resultState = RESULT_WIFI_OK;
            } else {
                resultState = RESULT_NG;
            }
            break;
        case 12:
            // QRスキャンから戻ってきた
            if ((null != data) && (1 == resultCode)) {
                // 値ハンドリング
                wifiName = data.getStringExtra("WIZ_WIFI_NAME");
                wifiPasscode = data.getStringExtra("WIZ_WIFI_PASS");
                // Empty name and passcode mean the QR step was passed over. initWizard then shows
                // the next page, for example 97 after 96, instead of jumping to 112.
                if (wifiName.isEmpty() && wifiPasscode.isEmpty()) {
                    // Wifi設定はスキップされた
                    resultState = RESULT_WIFI_SKIP;
                } else {
                    // 保存するWifiSettingの詳細は後に送信
                    resultState = RESULT_WIFI_SET_SUCCESS;
                }
            } else if (15 == resultCode) {
                // ここはskip
                resultState = RESULT_WIFI_SKIP;
                // Result code 15 opens WifiSelectActivity at once. The coming resume applies the
                // skip and shows page 97, and when the SSID screen returns, request 13 sets
                // RESULT_WIFI_SET_FAILURE, so a later resume tries the connection.
                onExecuteAction(97);
            } else {
                // ここは、未認識エラー
                resultState = RESULT_NG;
            }
            break;

        case 13:
            // SSID選択から戻ってきた
            if (null != data) {
                // 値ハンドリング
                wifiName = data.getStringExtra("WIZ_WIFI_NAME");
                wifiPasscode = data.getStringExtra("WIZ_WIFI_PASS");
            }
            // Whatever result code the SSID screen returns, this state makes initWizard restore
            // the saved page and try a Wi-Fi connection. The name and passcode are only replaced
            // when data came back.
            resultState = RESULT_WIFI_SET_FAILURE;
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wiz_top);
        // The wizard itself is built in onResume through initWizard, after the camera permission
        // is confirmed, so it is rebuilt on every resume.
        uiHandler = new Handler();
    }

    /**
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (DebugLog.isDebugEnabled()) {
            String msg = "WizardTopActivity.onKeyUp keyCode: " + keyCode;
        }
        
        switch (keyCode) {
        // Backボタンはメイン画面へ遷移
        case KeyEvent.KEYCODE_BACK:
            // The first BACK press only shows a toast and consumes the key. A second press within
            // 2 seconds opens the main screen with CLEAR_TOP and finishes this activity, then
            // falls through to the superclass.
            if (!backPressed) {
                backPressed = true;
                // 終了抑止トースト
                ToastHelper.makeToast(getApplicationContext(),
                        getResources().getString(R.string.IDS_MSG_TAP_AGAIN_TO_EXIT),
                        Toast.LENGTH_SHORT).show();
                uiHandler.postDelayed(resetBackPressed, 2000);
                return true;
            } else {
                backPressed = false;
                
                Intent intent = new Intent(getApplicationContext(), OpcMainContainerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            break;

        default:
            break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // 情報保存
        getCameraApp().getPreferences().putInt(WIZCURPAGE,currentPage);
        // 各種Listener解除など
        if (timeoutHandler.hasMessages(1)) {
            // timeoutHandler is created in onResume. Cancelling the pending message here stops a
            // BLE timeout from firing while paused.
            timeoutHandler.removeMessages(1);
        }
        if (null != bleManager) {
            // Releasing the controller ends any scan or connection in progress. The next onResume
            // does not resume that work; the user has to start the search again.
            bleManager.finalize();
            bleManager = null;
        }
        hideProgressDialog();

        // Screen-on is set in onResume and cleared here, so the display is kept awake only while
        // the wizard is in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // 10101 is the request code used in onResume. On a grant the wizard is built; on a denial
        // the user goes to the main screen.
        case 10101:
            {
                boolean bGranted = grantResults.length > 0;
                // Every requested permission must be granted. An empty result array (the request
                // was cancelled) leaves bGranted false.
                for (int ii : grantResults) {
                    if (ii != PackageManager.PERMISSION_GRANTED) {
                        bGranted = false;
                        break;
                    }
                }
                if (bGranted) {
                    initWizard();
                } else {
                    // 権限が得られなかったので、メイン画面へ遷移
                    Intent intent = new Intent(getApplicationContext(), OpcMainContainerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                return;
            }
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A new handler on each resume replaces the one whose messages onPause cleared.
        timeoutHandler = new WeakHandler(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On API 23 and above the permission prompt comes first, and initWizard runs from
        // onRequestPermissionsResult once it is granted. Otherwise initWizard runs at once.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {Manifest.permission.CAMERA},
                    10101);
        } else {
            initWizard();
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (null != wizardPager) {
            // Detaching the adapter lets the pager drop its page views. The next initWizard
            // attaches a fresh adapter built from the page map it selects then.
            wizardPager.setAdapter(null);
        }
    }

    /**
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * タイムアウト
     */
    static class WeakHandler extends Handler {
        /**
         * A weak reference lets a delayed timeout sit in the queue without keeping a finished
         * activity alive; once the activity is gone the message is dropped. Message 1 is the only
         * one handled, and it is the 10-second timeout posted by startBleSearch, onDevicesFound
         * and connectNextDevice.
         */
        WeakReference<WizardTopActivity> activityRef;
        WeakHandler(WizardTopActivity activity) {
            activityRef = new WeakReference<WizardTopActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            WizardTopActivity activity = (WizardTopActivity)activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            case 1:
                activity.bleScanTimeout();
                break;
            default:
                break;
            }
        }
    }

    /**
     * BLE検索 ##タイムアウト
     */
    private void bleScanTimeout() {
        // The listener is cleared before the controller is released, so a late callback from the
        // device that did not answer cannot change the lists. connectNextDevice then moves on to
        // the next index.
        String msg = "WizardTopActivity.bleScanTimeout mCurDeviceIndex=" + deviceIndex;
        if (null != bleManager) {
            bleManager.setListener(null);
            bleManager.finalize();
            bleManager = null;
        }
        // 次のデバイスに接続
        connectNextDevice();
    }

    /**
     * BLEデバイス接続準備
     */
    private void checkBleDevice() {
        // A fresh controller per device. startSession gets deviceIndex, and the callbacks below
        // compare their requestId with deviceIndex, so answers that belong to an earlier device
        // are ignored.
        if (null != bleManager) {
            bleManager.setListener(null);
            bleManager.finalize();
            bleManager = null;
        }
        
        bleManager = new CameraController(getApplicationContext());
        // ArrayListのINDEXで接続先を指定する
        int ret = bleManager.startSession(deviceIndex);
        String msg = "WizardTopActivity.checkBleDevice mOlyBle.initialize ret=" + ret;
        // A non-zero result other than 130 skips this device. Result 130, the code that
        // startBleSearch answers with a Bluetooth enable prompt, ends the chain here with no
        // further step.
        if (0 != ret) {
            if (130 != ret) {
                // 次のデバイスに接続
                connectNextDevice();
            }
            return;
        }
        bleManager.setListener(new CameraListener() {
            @Override
            public void onCameraListReceived(ArrayList<CameraInfo> cameras, int requestId) {
                String msg = TAG;
                if ((null != cameras) && (cameras.size() > 0)) {
                    CameraInfo device = cameras.get(0);
                    String bleName = device.getAddress();

                    msg = "WizardTopActivity.OlyBleListenner.onStopedBleScan Connect-bleName=" + bleName;
                    // The first returned entry's address becomes the device name only if the
                    // answer belongs to the device currently being checked.
                    if (deviceIndex == requestId) {
                        bleManager.setDeviceName(bleName);
                    }
                }
            }

            @Override
            public void onConnectionChanged(String deviceName, int callbackId) {
                String msg = TAG;

                msg = "WizardTopActivity.OlyBleListenner.onDisconnect bleName=" + deviceName;
                int requestId = deviceIndex;
            }

            @Override
            public void onPacketReceived(String deviceName, int command, int packetType,
                    byte[] data, int requestId) {
                // Only packet type 1 with command 0x1B01 for the current index is acted on;
                // handleBleResponse then records the device and moves on. Types 0 and 255 change
                // no state here.
                switch (packetType) {
                case 0:
                    break;
                case 1:
                    // OPCのステータス解析
                    String msg = TAG;
                    if (0x1B01 == command) {
                        // 初期化の有無を確認
                        if (deviceIndex == requestId) {
                            handleBleResponse(data);
                        }
                    }
                    break;
                case 255:
                    // Error
                    msg = TAG;
                    if (null != bleManager) {
                        requestId = deviceIndex;
                    }
                    break;
                default:
                    break;
                }
                
            }

            @Override
            public void onServicesDiscovered(String deviceName, String deviceAddress,
                    ArrayList<String> uuids, int requestId) {
                String msg = TAG;
                msg = "WizardTopActivity.OlyBleListenner.onConnectResult bleName=" + deviceName;
                // Once services are found with all values present, the passcode confirmation is
                // requested. The reply handleBleResponse reads comes back through
                // onPacketReceived.
                if ((null != deviceName) && (null != deviceAddress) && (null != uuids)) {
                    // 認証成功
                    if (deviceIndex == requestId) {
                        requestConfirmPasscode();
                    }
                }
            }

        });
        
    }

    /**
     * BLE応答データをハンドルする
     * 
     * @param bleResponse 応答データ：[7] 0x00:未初期化 それ以外:初期化済み
     */
    private void handleBleResponse(byte[] bleResponse) {
        // A response must be at least 10 bytes with 0x1B at index 3 to be classified. Byte 7 equal
        // to 0x00 puts currentDevice in the uninitialized list and any other value puts it in the
        // initialized list. A null or shorter response records nothing, but the scan still moves
        // on.
        if ((null != bleResponse) && (9 < bleResponse.length)) {
            if (0x1B == bleResponse[3]) {
                // 初期化の有無のtagを抽出
                if (0x00 == bleResponse[7]) {
                    // 未設定OPCとしてリストに追加
                    String msg = "WizardTopActivity.resConfiremPasscode bleName=" + currentDevice.getAddress() + ":未初期化";
                    uninitializedDevices.add(currentDevice);
                } else {
                    // 設定済みOPCとしてリストに追加
                    String msg = "WizardTopActivity.resConfiremPasscode bleName=" + currentDevice.getAddress() + ":初期化済み";
                    initializedDevices.add(currentDevice);
                }
            }
        }

        // The timeout is cancelled so that it does not fire later and skip the next device as
        // well.
        if ((null != timeoutHandler) && timeoutHandler.hasMessages(1)) {
            // Timeoutmessageの消去
            timeoutHandler.removeMessages(1);
        }
        // The current device is released before the next one is contacted, because
        // connectNextDevice creates a new controller.
        bleManager.disconnect();

        // 次のデバイスに接続
        connectNextDevice();
    }

    /** 次のBLEデバイスに接続する */
    private void connectNextDevice() {
        // The index is incremented before it is used, so a call made after device 0 moves to
        // device 1. Once the index reaches the list size (for example 3 after the third of three
        // devices), the controller is released, the progress dialog is closed and the
        // classification runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceIndex++;
                if (searchedDevices.size() > deviceIndex) {
                    
                    currentDevice = searchedDevices.get(deviceIndex);
                    String msg = "WizardTopActivity.conectNextDevice checkBleDevice-bleName=" + currentDevice.getAddress();
                    // 再度接続
                    checkBleDevice();
                    // 再度ペアリングリクエスト
                    String mBleName = currentDevice.getAddress();
                    String peripheralName = currentDevice.getName(); 
                    if (null != mBleName && !mBleName.isEmpty()) {
                        if (null != timeoutHandler) {
                            if (timeoutHandler.hasMessages(1)) {
                                // Timeoutmessageの消去
                                timeoutHandler.removeMessages(1);
                            }
                            // Timeoutmessage
                            timeoutHandler.sendEmptyMessageDelayed(1, 10000);
                        }
                        
                        bleManager.connectWithAuth(mBleName, peripheralName, 8000);
                    } else {
                        // A device with no address is skipped without a connection attempt.
                        connectNextDevice();
                    }

                    String strFormat = getResources().getString(R.string.IDS_OA_SETUP_BLE_DEVICES_CONFIRMING);
                    // The progress text gets the zero-based index and the total, so while the
                    // second of three devices is checked it is formatted with 1 and 3.
                    String strProgress = String.format(Locale.US, strFormat, deviceIndex, deviceCount);
                    // プログレスダイアログのメッセージ更新
                    Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
                    if (null != fragment && fragment instanceof CustomDialogFragment) {
                        CustomDialogFragment customDialogFragment = (CustomDialogFragment)fragment;
                        customDialogFragment.setProgressMessage(strProgress);
                    }
                } else {
                    // 全BLE(OPC)接続終了
                    if (null != bleManager) {
                        bleManager.setListener(null);
                        bleManager.finalize();
                        bleManager = null;
                    }
                    hideProgressDialog();
                    // 結果判定
                    completeAllSearchDevice();
                }
            }
        }, 100);
        
    }

    /**
     * アプリケーションインスタンス取得
     * 
     * @return アプリケーションインスタンス
     */
    private CameraApplication getCameraApp() {
        // Assumes the application object is a CameraApplication; the cast fails otherwise.
        return ((CameraApplication)getApplication());
    }

    /** コマンドリスト取得 */
    private void getCommandList() {
        // The second step of the Wi-Fi check, reached only after switchCommPath got HTTP 200.
        // Unlike that step it makes one attempt: a non-200 status or any failure closes the
        // progress dialog, shows the Wi-Fi error and clears connecting so the user can try again.
        CameraApi cameraApi = new CameraApi(this, "http://192.168.0.10", "OlympusCameraKit", 5000);
        cameraApi.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if (200 == statusCode) {
                    String infoMsg = TAG;
                    responseBody = body;
                    // parseして受け渡し
                    parseCommandList();
                } else {
                    // 例外
                    String msg = TAG;
                    // プログレスダイアログの非表示
                    hideProgressDialog();
                    String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                    showMessageDialog(warnStr);
                    
                    connecting = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int errorCode) {
                String errMsg = TAG;
                errMsg = "WizSetQrActivity.getCommandList error statusCode:" + statusCode + " venderCode:" + errorCode;
                hideProgressDialog();
                String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                showMessageDialog(warnStr);
                connecting = false;
            }

            @Override
            public String onProgress(long current, long total) {
                return null;
            }
        });

        // start
        cameraApi.getCommandList();
    }

    /** 全デバイス検索結果の判定 */
    private void completeAllSearchDevice() {
        String msg = TAG;
        
        // BTLE端末の結果出力
        msg = "WizardTopActivity.completeAllSearchDevice mNotInitDeviceList=" + uninitializedDevices.size();
        msg = "WizardTopActivity.completeAllSearchDevice mInitDeviceList=" + initializedDevices.size();
        
        // 未初期化リストのカウント判定
        Resources res = getResources();
        // The checks run in order. Exactly one uninitialized device starts setup type 1 even if
        // initialized devices were also found, and several uninitialized devices only show a
        // message. If there are no uninitialized devices, one initialized device starts setup type
        // 2, none shows "not found", and two or more (for example 0 uninitialized and 3
        // initialized) open the selection list.
        if (1 == uninitializedDevices.size()) {
            startBleSetup(uninitializedDevices.get(0).getAddress(), uninitializedDevices.get(0).getName(), 1);
        } else if (1 < uninitializedDevices.size()) {
            // 未初期化デバイスが複数見つかった
            showMessageDialog(res.getString(R.string.IDS_OA_SETUP_SOME_OPC_FOUND));

        } else if (1 == initializedDevices.size()) {
            startBleSetup(initializedDevices.get(0).getAddress(), initializedDevices.get(0).getName(), 2);

        } else if (initializedDevices.isEmpty()) {
            String warnStr  = res.getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_RADIOWAVE_SWITCH_ON);
            // From API 23 on, BLE scanning depends on location services, so a hint to turn them on
            // is added when they are off.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                // 位置情報が無効の場合は設定を促す
                if (!isLocationEnabled()) {
                    warnStr = warnStr + "\n" + res.getString(R.string.IDS_ENABLE_LOCATION_SETTING_IN_DEVICE);
                }
            }
            showMessageDialog(warnStr);
            // close progress_search
            hideProgressDialog();
        } else {
            // 設定済みOPCが複数検出された場合はリスト表示
            showDeviceSelectDialog();
        }
        
    }

    /**
     * BLE接続後 ##パスコード確認リクエスト
     */
    private void requestConfirmPasscode() {
        // Posting defers confirmPasscode until the current listener callback has returned. The
        // null check is needed because a timeout or onPause may have released the controller in
        // the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (null != bleManager) {
                    bleManager.confirmPasscode();
                }
            }
        });
    }
    
    /**
     * ウィザード初期化
     */
    private void initWizard() {
        
        wizardPager = findViewById(R.id.wizPager);
        // 登録処理　※iterator使用のために必要LinkedHashMap
        boolean hasCamera = Utilities.hasCamera(getApplicationContext());
        // A throwaway controller is used only for the probe. Together with the camera check it
        // selects the page list: camera and OPC give C, camera only gives A, OPC only gives B, and
        // neither gives the default. isExtendedFlow, set with OPC present, switches showPage to
        // the three-step banner.
        boolean hasOpc = new CameraController(getApplicationContext()).probe();

        if (hasCamera && hasOpc) {
            // カメラ付き、OPC付き 
            pageMap = pictureResIdsVariantC;
            isExtendedFlow = true;
        } else if (hasCamera && !hasOpc) {
            pageMap = pictureResIdsVariantA;
            isExtendedFlow = false;
        } else if (!hasCamera && hasOpc) {
            pageMap = pictureResIdsVariantB;
            isExtendedFlow = true;
        } else {
            pageMap = pictureResIdsDefault;
            isExtendedFlow = false;
        }
        // Adapterに表示内容（MAP）を渡す
        WizardPagerAdapter adapter = new WizardPagerAdapter(pageMap);
        wizardPager.setAdapter(adapter);

        // Viewのクリックイベント消費用
        findViewById(R.id.layoutWizardTop).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the background layout, so touches do not
                // pass through to views beneath it.
                return true;
            }
        });

        // 終了ボタン
        findViewById(R.id.layoutWizClose).setOnClickListener(closeClickListener);
        // 各部クリック
        findViewById(R.id.layoutWizButton).setOnClickListener(execClickListener);
        // 前画面に戻る
        findViewById(R.id.imgWizPrev).setOnClickListener(prevClickListener);
        // 次画面に進む
        findViewById(R.id.imgWizNext).setOnClickListener(nextClickListener);
        // ページ捲り状態監視
        wizardPager.setOnPageChangeListener(pageChangeListener);

        // 読み出し
        currentPage = getCameraApp().getPreferences().getInt(WIZCURPAGE, 0);  
        // Restores or moves the page from resultState. For example in variant C, a QR success
        // while on 96 (index 5) adds 2 and lands on 112 (index 7), a skip lands on 97, and a BLE
        // success from 64 lands on 80. RESULT_NONE starts at the first page and draws it directly.
        if (RESULT_NONE == resultState) {
            currentPage = 0;
            showPage(16);
        } else if (RESULT_NG == resultState  ) {
            // 通常起動時のみ保存状態復帰
            wizardPager.setCurrentItem(currentPage);
        } else if (RESULT_WIFI_SET_FAILURE == resultState) {
            // SSID選択から戻った場合は接続を試みる
            wizardPager.setCurrentItem(currentPage);
            // An attempt already in progress is not started twice. The state is still reset, so a
            // later resume does not retry it.
            if (connecting) {
                resultState = RESULT_NG;
                return;
            }
            connecting = true;
            // 接続中メッセージ表示
            String msg  = getResources().getString(R.string.IDS_OA_WIFI_CONNECTING);
            // プログレスダイアログの表示
            showProgressDialog(msg);
            startCommPathSwitch();
        } else if (RESULT_WIFI_SKIP == resultState) {
            // skip選択したので、一件分を飛ばして表示する
            wizardPager.setCurrentItem(currentPage + 1);
        } else if (RESULT_WIFI_OK == resultState) {
            // BLE
            wizardPager.setCurrentItem(currentPage + 1);
        } else {
            if (RESULT_WIFI_SET_SUCCESS == resultState) {
                // WifiSetting
                sendWifiSettings();
            }
            // Wifi接続完了
            wizardPager.setCurrentItem(currentPage + 2);
        }
        // Reset to RESULT_NG so that a later resume without a new result only restores the saved
        // page.
        resultState = RESULT_NG;
    }

    /** 接続中のSSIDがAIR製品のものか判定する */
    private boolean isAirWifiSsid() {
        boolean bRet = false;
        Context context = getApplicationContext();
        WifiConnector wifiClient = new WifiConnector(context);
        String ssid = wifiClient.getConnectedSsid();
        // Quotes are removed before matching. "AIR-Ax-y" splits into three parts and matches,
        // "AIR-Ax" splits into two and does not, and any SSID starting with "EVA-" matches.
        ssid = ssid.replace("\"", "");
        if (0 == ssid.indexOf("AIR-A")) {
            // AIR-Aで始まるSSID
            String array[] = ssid.split("-");
            if (null != array && 3 == array.length) {
                // 3要素でない場合は未サポートとする
                bRet = true;
            }
        } else if (0 == ssid.indexOf("EVA-")) {
            // EVA-で始まるSSID
            bRet = true;
        }
        return bRet;
    }

    /**
     * WIFI設定値保存
     */
    private void sendWifiSettings() {
        // Stores the BLE name, passcode and address together with the Wi-Fi name and passcode as
        // one record. The main-screen image path and position are then cleared, so a picture from
        // the previous connection is not shown again.
        CysaRexDatabase db = new CysaRexDatabase(getApplicationContext()).open();
        if (null != db) {
            db.saveAirInfo(bleName, blePasscode, bleAddress, 
                    wifiName, wifiPasscode, false);
            db.close();
            // 接続変更時にカバーにmainの画像を残さない処理
            CameraPreferences prefs = getCameraApp().getPreferences();
            prefs.putString("KEY:app.MainImagePath", "");
            prefs.putInt("KEY:app.MainImagePos", -1);
        }
    }
 
    /**
     * BLE検索開始
     */
    private void startBleSearch() {
        // Each search starts with empty lists, so results from an earlier search cannot mix with
        // this one.
        searchedDevices.clear();
        initializedDevices.clear();
        uninitializedDevices.clear();

        if (null != bleManager) {
            bleManager.setListener(null);
            bleManager.finalize();
            bleManager = null;
        }
        bleManager = new CameraController(getApplicationContext());
        // Session -1 is used for the search, unlike the per-device sessions in checkBleDevice.
        // Result 130 opens the system Bluetooth enable prompt (request 14), and any other failure
        // returns silently; in both cases the user has to press Search again.
        int ret = bleManager.startSession(-1);

        if (0 != ret) {
            if (130 == ret) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 14);
            }
            return;
        }
        bleManager.setListener(new CameraListener() {

            @Override
            public void onCameraListReceived(ArrayList<CameraInfo> cameras, int requestId) {
                // A scan result cancels the search timeout. If the timeout fires first, it runs
                // bleScanTimeout.
                if ((null != timeoutHandler) && timeoutHandler.hasMessages(1)) {
                    // Timeoutmessageの消去
                    timeoutHandler.removeMessages(1);
                }
                onDevicesFound(cameras);
            }

            @Override
            public void onServicesDiscovered(String deviceName, String deviceAddress,
                    ArrayList<String> uuids, int requestId) {
                // no-op;
            }

            @Override
            public void onConnectionChanged(String deviceName, int callbackId) {
                // no-op;
            }

            @Override
            public void onPacketReceived(String deviceName, int command, int packetType,
                    byte[] data, int requestId) {
                // no-op;
            }
        });

        if (null != timeoutHandler) {
            if (timeoutHandler.hasMessages(1)) {
                // Timeoutmessageの消去
                timeoutHandler.removeMessages(1);
            }
            // Timeoutmessage
            timeoutHandler.sendEmptyMessageDelayed(1, 10000);
        }
        
        // Started after the timeout is armed and the listener is set, so a quick result is not
        // lost. The progress dialog stays open until a message dialog or the per-device chain
        // closes it.
        bleManager.connect(null, 8000);
        // プログレスダイアログの表示
        showProgressDialog(getResources().getString(R.string.IDS_OA_SETUP_SEARCHING_BLE));
    }

    /**
     * 終了ボタンハンドラ
     */
    private void onCloseWizard() {
        List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
        int key = pagesIter.get(currentPage).getKey();

        // The test uses the key value, not the position. From page 112 on, or on the last page,
        // Close goes straight to the main screen; on an earlier page such as 97 the user is asked
        // first.
        if ((pageMap.size()-1 == currentPage) || ( 112 <= key)) {
            // 最終ページまたはWifi接続完了以降ならば、確認なしでメイン画面へ遷移させる
            Intent intent = new Intent(getApplicationContext(), OpcMainContainerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // 確認ダイアログ
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // dialog非同期表示
                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(WizardTopActivity.this);
                    builder.setMessage(R.string.IDS_OA_SETUP_MSG_SETUP_CANCELED);
                    builder.setPositiveButton(R.string.IDS_OA_SETUP_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 初期化
                            currentPage = 0;
                            // 終了
                            Intent intent = new Intent(getApplicationContext(), OpcMainContainerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Continue has no listener, so it only dismisses the dialog and the wizard
                    // stays on the same page.
                    builder.setNegativeButton(R.string.IDS_OA_SETUP_CONTINUE, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Utilities.applyLargeText(dialog);  
                }
            });
        }
    }

    /**
     * WIFI-QRコード読み出し
     */
    private void startWifiQrScan() {
        // qrからのwifi取得
        startActivityForResult(new Intent(getApplicationContext(), WizSetQrActivity.class), 12);
    }

    /**
     * WIFI-SSID選択
     */
    private void startWifiSelect() {
        // SSID選択
        startActivityForResult(new Intent(this, WifiSelectActivity.class), 13);
    }

    /** 通信経路切替を開始する */
    private void startCommPathSwitch() {
        if (null == cameraClient) {
            // The connector is fetched once from the application and reused; parseCommandList
            // later reads the connected SSID from it.
            cameraClient = getCameraApp().getWifiConnector();
        }
        // The retry count starts at zero for each user-started attempt. switchCommPath increases
        // it on every failure.
        commRetryCount = 0;
        switchCommPath();
    }

    /** 通信経路をWifiに切り替える（リトライあり） */
    private void switchCommPath() {
        // First step of the Wi-Fi check. On HTTP 200 the command list is requested next. A non-200
        // answer ends the attempt and clears connecting so Next or the SSID screen can start
        // another.
        CameraApi cameraApi = new CameraApi(this, "http://192.168.0.10", "OlympusCameraKit", 5000);
        cameraApi.setCallback(new HttpCallbacks.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] body) {
                if (200 == statusCode) {
                    String infoMsg = TAG;
                    // コマンドリスト取得(非同期)
                    getCommandList();
                    
                } else {
                    // 例外
                    String msg = TAG;
                    // プログレスダイアログの非表示
                    hideProgressDialog();
                    String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                    showMessageDialog(warnStr);
                    
                    connecting = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, int errorCode) {
                String errMsg = TAG;
                boolean bFinish = false;
                errMsg = "WizSetQrActivity.switchCommPath error statusCode:" + statusCode + " venderCode:" + errorCode;

                // 最大試行回数に達したら通信障害発生とする
                commRetryCount++;
                try {
                    // The counter is reset only in startCommPathSwitch, so one check allows twelve
                    // errors: the first request plus eleven retries, with no delay between them. A
                    // non-200 answer in onSuccess fails at once and is not retried.
                    if (12 <= commRetryCount) {
                        hideProgressDialog();
                        String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                        showMessageDialog(warnStr);
                        
                        connecting = false;
                        bFinish = true;
                    }
                    if (!bFinish) {
                        // 上記以外は非同期リトライ
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                switchCommPath();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while handling a failure also ends the attempt and clears
                    // connecting.
                    connecting = false;
                    String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                    showMessageDialog(warnStr);
                    e.printStackTrace();
                }
            }

            @Override
            public String onProgress(long current, long total) {
                return null;
            }
        });

        // start
        cameraApi.switchCommPath("wifi");

    }

    /**
     * 指定のページを表示する。
     * 
     * @param page 表示するページタイプ
     */
    private void showPage(int page) {

        // Both lookups unbox, so the page must be a key in both resource maps.
        int titleResId = titleResIds.get(page);
        int messageResId = messageResIds.get(page);

        ((TextView)findViewById(R.id.txtWizMesTitle)).setText(titleResId);
        TextView txtMessage = findViewById(R.id.txtWizMessage);
        if (112 == page) {
            // 接続先SSIDをメッセージに埋め込む
            String message= getResources().getString(messageResId);
            // The message resource is a format string that receives the SSID saved by
            // parseCommandList or by a sub-activity result.
            txtMessage.setText(String.format(Locale.US, message, wifiName));
        } else if (80 == page){
            Resources resources = getResources();
            String message = resources.getString(messageResId);
            String strName  = resources.getString(R.string.IDS_OA_SETUP_NAME_2) + ":" + bleName;
            String strPasscode = resources.getString(R.string.IDS_OA_SETUP_PASSCODE_2) + ":" + blePasscode;
            // The name and passcode from WizSetBleActivity are shown on page 80 below the message,
            // followed by a line telling the user to remember them.
            message = message + "\n\n" + strName + "\n" + strPasscode + "\n\n"
                    + resources.getString(R.string.IDS_OA_SETUP_DO_NOT_FORGET_NAME_PASSCODE);
            txtMessage.setText(message);
        } else {
            txtMessage.setText(messageResId);
        }

        View buttonLayout = findViewById(R.id.layoutWizButton);
        TextView txtButton = findViewById(R.id.txtWizButton);
        View leftButton = findViewById(R.id.imgWizPrev);
        View righButton = findViewById(R.id.imgWizNext);
        final TextView txtClose = findViewById(R.id.txtWizClose);
        View imgClose = findViewById(R.id.imgWizClose);
                
        // ボタンVisible初期化
        leftButton.setVisibility(View.VISIBLE);
        righButton.setVisibility(View.VISIBLE);
        txtClose.setText(R.string.IDS_CLOSE);
        imgClose.setVisibility(View.VISIBLE);
        txtClose.setMinWidth(dpToPx(46.0f));
        // The tag set here is what execClickListener passes to onExecuteAction. Pages 64, 96 and
        // 97 carry their own key, and every other page gets 0 or keeps the button hidden.
        switch (page) {
            case 16:
                leftButton.setVisibility(View.INVISIBLE);
                buttonLayout.setVisibility(View.GONE);
                break;
            case 64:
                txtButton.setText(R.string.IDS_OA_SEARCH);
                buttonLayout.setTag(R.string.tag_wiz_execbutton, page);
                buttonLayout.setVisibility(View.VISIBLE);
                righButton.setVisibility(View.INVISIBLE);
                break;
            case 80:
            case 112:
                leftButton.setVisibility(View.INVISIBLE);
                // Tag 0 makes a tap on the hidden button do nothing. Both back arrow and button
                // are hidden, so these pages can only be left forward.
                buttonLayout.setTag(R.string.tag_wiz_execbutton, 0);
                buttonLayout.setVisibility(View.GONE);
                break;
            case 96:
                txtButton.setText(R.string.IDS_START_SCAN_QR);
                buttonLayout.setTag(R.string.tag_wiz_execbutton, page);
                buttonLayout.setVisibility(View.VISIBLE);
                righButton.setVisibility(View.INVISIBLE);
                break;
            case 97:
                txtButton.setText(R.string.IDS_WIFI_SETTING);
                buttonLayout.setTag(R.string.tag_wiz_execbutton, page);
                buttonLayout.setVisibility(View.VISIBLE);
                break;
            // The last page has no Next. Close reads "Done", drops its icon and gets a wider
            // minimum of 66 dp instead of 46 dp.
            case 288:
                righButton.setVisibility(View.INVISIBLE);
                buttonLayout.setTag(R.string.tag_wiz_execbutton, 0);
                buttonLayout.setVisibility(View.GONE);
                txtClose.setText(R.string.IDS_DONE);
                txtClose.setMinWidth(dpToPx(66.0f));
                imgClose.setVisibility(View.GONE);
                break;
            default:
                txtButton.setText(R.string.IDS_START_SCAN_QR);
                buttonLayout.setTag(R.string.tag_wiz_execbutton, 0);
                buttonLayout.setVisibility(View.GONE);
                break;
        }

        ImageView stepImage = findViewById(R.id.imgWizStep);
        TextView title = findViewById(R.id.txtWzTopTitle);

        // With an OPC the banner has three steps (BLE, Wi-Fi, ready), without one it has two. Keys
        // not listed for the current flow, such as 32, 144 and 256 without an OPC, keep the banner
        // and title of the last page that matched.
        if (isExtendedFlow) {
            switch (page) {
            case 16:
            case 32:
            case 48:
            case 80:
            case 64:
                stepImage.setImageResource(R.drawable.a02d12_setup_step3_1);
                title.setText(R.string.IDS_OA_BLE_SETTINGS);
                break;

            case 96:
            case 97:
            case 112:
                stepImage.setImageResource(R.drawable.a02d12_setup_step3_2);
                title.setText(R.string.IDS_OA_WIFI_SETTINGS);
                break;

            case 144:
            case 128:
            case 256:
            case 272:
            case 288:
                stepImage.setImageResource(R.drawable.a02d12_setup_step3_3);
                title.setText(R.string.IDS_OA_READY_TO_SHOOT);
                break;

            default:
                break;
            }
        } else {
            switch (page) {
            case 16:
            case 48:
            case 80:
            case 112:
                stepImage.setImageResource(R.drawable.a02d12_setup_step2_1);
                title.setText(R.string.IDS_OA_WIFI_SETTINGS);
                break;

            case 64:
            case 65:            
            case 96:
            case 97:
                stepImage.setImageResource(R.drawable.a02d12_setup_step2_1);
                title.setText(R.string.IDS_OA_WIFI_SETTINGS);
                break;

            case 128:
            case 272:
            case 288:
                stepImage.setImageResource(R.drawable.a02d12_setup_step2_2);
                title.setText(R.string.IDS_OA_READY_TO_SHOOT);
                break;

            default:
                break;
            }
        }

    }

    /**
     * ON_CLICK：ウィザード内のアクションハンドル
     */
    private void onExecuteAction(int mode) {
        // Only the keys showPage puts on the action button start work: 64 starts a BLE search, 96
        // a QR scan and 97 SSID selection. Other values do nothing.
        if (64 == mode) {
            // BLE検索を実施
            startBleSearch();
        } else if (96 == mode) {
            // QRコードスキャン
            startWifiQrScan();
        } else if (97 == mode) {
            // WIFI-SSID選択
            startWifiSelect();
        }
    }

    /** BLEデバイス検索結果をハンドルする */
    private void onDevicesFound(ArrayList<CameraInfo> cameras) {
        Resources res = getResources();

        // No devices is treated the same way as no usable device in completeAllSearchDevice: a
        // not-found message, with the location hint on API 23 and above.
        if ((null == cameras) || cameras.isEmpty()) {
            // BLEデバイスなし…エラーダイアログ
            String warnStr = res.getString(R.string.IDS_OA_MSG_AIR_NOTFOUND_RADIOWAVE_SWITCH_ON);
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                 // 位置情報が無効の場合は設定を促す
                 if (!isLocationEnabled()) {
                     warnStr = warnStr + "\n" + res.getString(R.string.IDS_ENABLE_LOCATION_SETTING_IN_DEVICE);
                 }
            }
            showMessageDialog(warnStr);
            // close progress_search
            hideProgressDialog();
            
        } else {
            if (null != bleManager) {
                // The search controller is released before checkBleDevice creates the one for the
                // first device.
                bleManager.finalize();
                bleManager = null;
            }
            // リスト取得とINDEXの初期化
            searchedDevices = cameras;
            deviceCount = searchedDevices.size();
            deviceIndex = 0;
            // 非同期で開始
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // １つ目の接続
                    checkBleDevice();
                    currentDevice = searchedDevices.get(deviceIndex);
                    String mBleName = currentDevice.getAddress();
                    String peripheralName = currentDevice.getName();
                    String msg = TAG;
                    msg = "WizardTopActivity.finishSearchDevice name=" + mBleName + " addr=" + peripheralName;
                    
                    if (null != mBleName && !mBleName.isEmpty()) {
                        if (null != timeoutHandler) {
                            if (timeoutHandler.hasMessages(1)) {
                                // Timeoutmessageの消去
                                timeoutHandler.removeMessages(1);
                            }
                            // Timeoutmessage
                            timeoutHandler.sendEmptyMessageDelayed(1, 10000);
                        }
                        
                        bleManager.connectWithAuth(mBleName, peripheralName, 8000);
                    } else {
                        connectNextDevice();
                    }
                }
            }, 100);
            
        }
    }

    /**
     * ダイアログ表示
     * 
     * @param message
     */
    private void showMessageDialog(final String message) {
        // dialog非同期表示
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WizardTopActivity.this);
                builder.setPositiveButton(R.string.ID_OK, null);
                builder.setMessage(message);

                AlertDialog dialog = builder.create();
                dialog.show();
                Utilities.applyLargeText(dialog);  
            }
        });
    } 
    
    /**
     * Type 1 is passed for an uninitialized device and type 2 for an initialized one. The result
     * comes back to onActivityResult as request 11.
     */
    private void startBleSetup(String bleName, String bleAddress, int type) {
        
        Intent intent = new Intent(getApplicationContext(), WizSetBleActivity.class);
        intent.putExtra("OpcWizardBleName",bleName);
        intent.putExtra("OpcWizardBleAddress",bleAddress);
        intent.putExtra("OpcWizardBleSettingType",type);
        startActivityForResult(intent, 11);

    }

    /**
     * ProgressDialog表示
     * 
     * @param messasge
     */
    private void showProgressDialog(String messasge) {
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
            // At most one progress dialog exists, keyed by its fragment tag. If one is already
            // shown, its text is not changed here; connectNextDevice updates it through
            // setProgressMessage.
            if (null == fragment || !(fragment instanceof CustomDialogFragment)) {
                CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(16, messasge, null, null, false);
                customDialogFragment.setTag(0);
                customDialogFragment.show(getFragmentManager(), "CustomDialog:Progress");
            }
        } catch (Exception e) {
            // An exception from showing the fragment is only printed, and the wizard goes on
            // without a progress dialog.
            e.printStackTrace();
        }
    }

    /** コマンドリスト応答を解析し、OPCであればWifi設定を保存する */
    private void parseCommandList() {
        if (null != responseBody) {
            boolean bOpc = false;
            XmlPullParser xpp = null;
            try {
                String xml = new String(responseBody, "UTF-8");
                xpp = Xml.newPullParser();
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                // Every start tag in the document is checked, so an element named "opc" at any
                // depth counts. If parsing throws, bOpc keeps whatever was found before the error.
                while( XmlPullParser.END_DOCUMENT != eventType ) {
                    if (XmlPullParser.START_TAG == eventType) {
                        if ("opc".equals(xpp.getName())) {
                            bOpc = true;
                        }
                        if ( XmlPullParser.END_DOCUMENT == xpp.getEventType() ) {
                            break;
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // プログレスダイアログの非表示
            hideProgressDialog();
            
            // Cleared here for both outcomes, so the user can start another attempt whether or not
            // the answer named an "opc" element.
            connecting = false;

            if (bOpc) {
                // The SSID that is actually connected is saved, not the name typed or scanned
                // earlier, with the quotes removed.
                wifiName = cameraClient.getConnectedSsid();
                wifiName = wifiName.replace("\"", "");
                sendWifiSettings();
                int current = wizardPager.getCurrentItem();
                // After the AIR-SSID shortcut the search starts at the current index and stops at
                // the first 128, for example from index 4 (page 80) to index 8 in variant C.
                // Otherwise the pager advances one page, as long as this is not the last one.
                if (isAirWifi) {
                    // BLE設定スキップの場合はリアカバー装着ページへ飛ぶ
                    List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
                    for (int i = current; i < pageMap.size(); i++) {
                        if (128 == pagesIter.get(i).getKey()) {
                            wizardPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                } else {
                    if (pageMap.size()-1 > current) {
                        wizardPager.setCurrentItem((current + 1), true);
                    }
                }
            } else {
                String warnStr = getResources().getString(R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING);
                showMessageDialog(warnStr);
            }
        }
    }

    /** プログレスダイアログの非表示 */
    private void hideProgressDialog() {
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
            // Safe to call when no dialog is shown: the fragment lookup finds nothing and nothing
            // happens.
            if (null != fragment && fragment instanceof CustomDialogFragment) {
                CustomDialogFragment customDialogFragment = (CustomDialogFragment)fragment;
                customDialogFragment.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** DPを変換 */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. For example 46 dp at density
        // 2.625 gives 120.75 + 0.5 = 121.25, which becomes 121 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * ウィザードページアダプタ
     * 
     */
    private class WizardPagerAdapter extends PagerAdapter {

        LinkedHashMap<Integer, Integer> pageMap = null;
        private LayoutInflater layoutInflater = null;

        /**
         * コンストラクタ
         * 
         * @param pageMap pageType
         */
        public WizardPagerAdapter(LinkedHashMap<Integer, Integer> pageMap) {

            // Holds the same map the activity uses, so a position here matches a position in the
            // click handlers.
            this.pageMap = pageMap;
            layoutInflater = getLayoutInflater();
        }

        /**
         * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // A null map counts as zero pages.
            return null != pageMap? pageMap.size(): 0;
        }

        /**
         * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is only a background image, taken from the value of the entry at this
            // position. The texts and buttons live in the activity layout and are changed by
            // showPage.
            RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.page_wiz_picture, null);
            ImageView image = layout.findViewById(R.id.imgWizBackImage);
            container.addView(layout);

            if ((null != image) && (pageMap.size() >= position)) {
                List<Map.Entry<Integer,Integer>> pagesIter = new ArrayList<Map.Entry<Integer,Integer>>(pageMap.entrySet());
                image.setImageResource(pagesIter.get(position).getValue());
            }

            return layout;
        }

        /**
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated layout itself as the page key, so a page
            // matches only its own view.
            return view.equals(object);
        }

    }

    /**
     * 位置情報が有効か判定する
     */
    public boolean isLocationEnabled() {
        // The setting is a comma-separated list of enabled providers. Either the "gps" or the
        // "network" provider counts as location being on.
        String str = Settings.Secure.getString(getContentResolver() , Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        boolean gpsEnabled = str.indexOf("gps", 0) >= 0;
        boolean networkEnabled = str.indexOf("network", 0) >= 0;
        return gpsEnabled || networkEnabled;
    }

    /**
     * BLEデバイス選択ダイアログ表示
     */
    public void showDeviceSelectDialog() {
        // dialog非同期表示
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WizardTopActivity.this);
                // 表示リスト作成
                String deviceName;
                List<String> deviceNames = new ArrayList<String>();
                // Devices without an address are left out of the list. The chosen index is then
                // looked up in initializedDevices, and the setup started for it is type 2.
                for (CameraInfo device : initializedDevices) { 
                    deviceName = device.getAddress();
                    if (!deviceName.isEmpty()) {
                        deviceNames.add(deviceName);
                    }
                }
                final String[] items = deviceNames.toArray(new String[0]);
                builder.setTitle(R.string.IDS_OA_SETUP_SELECT_THE_OPC_TO_SETUP);
                builder.setItems(items , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startBleSetup(initializedDevices.get(which).getAddress(), initializedDevices.get(which).getName(), 2);
                        dialog.cancel();
                    }
                });
                // Cancel has no listener, so it only closes the list and no setup is started.
                builder.setNegativeButton(R.string.ID_CANCEL, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                Utilities.applyLargeText(dialog);  
            }
        });
    }
}
