/*
 * Shows an ItemList of apps in two switchable views, a list with thumbnails and a grid of icons,
 * and opens, views or fetches whichever item is picked. On resume, refreshAppList first
 * disconnects from the camera Wi-Fi when the device is still on the SSID last stored in the
 * database, then asks AppListLoader for the category data. Only after that disconnect is a failed
 * fetch retried, for up to five attempts three seconds apart. A loaded list passes through
 * fillPackageInfo, which marks each item as installed or not, and then both adapters are built
 * over the same item list. The httpStatus, retryCount and errorShown fields are shared between the
 * loader callbacks and posted runnables, and one static BitmapCache serves both adapters and is
 * emptied on pause and before each new data set.
 */
package jp.garvefen.oacentral.opcmain;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.CameraPreferences;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.settings.SettingsMainActivity;
import jp.garvefen.oacentral.view.CustomDialogFragment;
import jp.garvefen.oacentral.view.ToastHelper;

/**
 * [OPC] アプリ一覧画面
 */
public class AppListFragment extends Fragment {


    private static final String TAG = AppListFragment.class.getSimpleName();


    /** 現在表示中のモード (リスト or アイコン) */
    private String currentViewMode = "TagAppList";

    /**
     * Passed to the loader through setNotify on every fetch, and set back to true whenever
     * setCategoryData receives a null list.
     */
    private Boolean useCache = true;


    /** カテゴリデータ */
    private ItemList categoryData = null;


    /** ネットワークリクエストのステータスコード */
    private int httpStatus = HttpURLConnection.HTTP_OK;

    /** リトライ回数 */
    private int retryCount = 0;
    /**
     * Makes sure the final failure branch in fetchAppCategory rebuilds the views only once per
     * refresh. refreshAppList resets it to false.
     */
    private boolean errorShown = false;



    //================================================================================
    //
    // Lifecycle
    //
    //================================================================================
    /**
     * コンストラクタ
     */
    public AppListFragment() {
        // 未使用のリスト項目クリックリスナー
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentItem item = (ContentItem)parent.getItemAtPosition(position);
            }
        };
    }



    /**
     * (Override) ライフサイクル：アクティビティ生成
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }



    /**
     * (Override) ライフサイクル：フラグメント生成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    /**
     * (Override) ライフサイクル：レイアウトの生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_app_list, container, false);

        /** エラーメッセージの設定 */
        TextView textError = ret.findViewById(R.id.textViewError);
        // Sets the text shown by setEmptyState when no category data is present.
        textError.setText(R.string.IDS_NO_INTERNET_CONNECTION);

        return ret;
    }



    /**
     * (Override) ライフサイクル：フォーカスが失われたタイミング
     */
    @Override
    public void onPause() {
        // Adapters, the item list and cached bitmaps are dropped on pause, so onResume always
        // reloads from AppListLoader instead of showing stale rows.
        clearAppViews();
        BitmapCache.clearBitmaps();

        // [OPC] 現在表示中のモード（リスト or アイコン）の保存
        CameraPreferences pref = ((CameraApplication) getActivity().getApplication()).getPreferences();
        // Stores the mode string ("TagAppList" or "TagAppIcon") so that onResume can restore the
        // same view after the fragment comes back.
        pref.putString("KEY:app.ListCurPage", currentViewMode);

        // Removes a progress dialog left open by refreshAppList so it does not outlive the paused
        // screen.
        dismissProgressDialog();
        super.onPause();
    }



    /**
     * (Override) ライフサイクル：onResume
     */
    @Override
    public void onResume() {
        // Listeners are attached here rather than in onCreateView, and the header buttons and grid
        // get them again on every resume.
        super.onResume();

        ((ImageView)getView().findViewById(R.id.imgHeaderListIcon)).setOnClickListener(viewToggleListener);
        ((ImageView)getView().findViewById(R.id.imgHeaderSetting)).setOnClickListener(settingsClickListener);

        ((GridView)getView().findViewById(R.id.gridViewAppIcon)).setOnItemClickListener(gridItemClickListener);

        // Starts the async load. The mode is restored after this call, so currentViewMode is
        // already set when setCategoryData later calls setEmptyState.
        refreshAppList();

        // [OPC] 現在表示中のモード（リスト or アイコン）の復帰
        CameraPreferences pref = ((CameraApplication) getActivity().getApplication()).getPreferences();
        String mode = pref.getString("KEY:app.ListCurPage", "TagAppList");

        // The default only covers a missing key. This also covers a stored null, because
        // setViewMode treats null as a request to toggle.
        if (mode == null) {
            mode = "TagAppList";
        }

        setViewMode(mode);

    }



    //================================================================================
    //
    // AppList Refresh Data
    //
    //================================================================================
    /**
     * プログレスダイアログの解除
     */
    private void dismissProgressDialog() {
        // Uses the same tag as showProgressDialog. Without a view, nothing is dismissed, because
        // getFragmentManager may not be usable once the fragment is detached.
        if(getView() == null) return;

        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag("CustomDialog:Progress");
        // A fragment stored under this tag that is not a CustomDialogFragment is left alone.
        if (prev != null && prev instanceof CustomDialogFragment) {
            CustomDialogFragment dialog = (CustomDialogFragment) prev;
            dialog.dismiss();
        }
    }



    /**
     * アプリ一覧を取得する
     *
     * カメラのWi-Fiに接続中の場合は切断してから取得する
     */
    private void refreshAppList() {
        ((OpcMainContainerActivity)getActivity()).applyTabState(2);
        // Resets the retry state for this refresh only, so that failures from an earlier resume do
        // not shorten the five-attempt budget.
        errorShown = false;
        retryCount = 0;

        // Becomes true only when the disconnect path is taken. The fetch then starts from the
        // stopPushEvent callback instead of directly at the end.
        boolean running = false;

        CameraApplication app = (CameraApplication) getActivity().getApplication();
        final WifiConnector wifiConnector = app.getWifiConnector();
        if (wifiConnector != null) {

            // 現在接続中のSSIDを取得する
            String connectedSsid = wifiConnector.getConnectedSsid();
            // Removes double quotes from the connected SSID before comparing it with the stored
            // value. For example, "\"CAM01\"" becomes "CAM01".
            connectedSsid = connectedSsid.replace("\"", "");
            // アプリで接続している最新のＳＳＩＤを取得する
            String lastSsid = "";
            CysaRexDatabase db = new CysaRexDatabase(getActivity()).open();
            // When the database does not open, lastSsid stays empty and is compared with the
            // connected SSID as it is.
            if (db != null) {
                lastSsid = db.getWifiSsid();
                db.close();
            }
            // Taken only when the device is still joined to the network this app last stored.
            // Otherwise the list is fetched straight away, without retries.
            if (lastSsid.equals(connectedSsid)) {

                running = true;
                // プログレス表示 「カメラとの接続中...」
                showProgressDialog(getResources().getString(R.string.IDS_OA_CONNECTING));

                // The app is marked disconnected before push events are stopped, and the Wi-Fi is
                // dropped only inside the result callback. The order is: flag, stop events,
                // disconnect, fetch.
                app.setConnected(false);
                app.stopPushEvent(new CameraApplication.ResultListener() {

                    @Override
                    public void onResult(int resultCode) {
                        // The callback may arrive after the fragment has left its activity, so the
                        // activity is checked for null before use.
                        OpcMainContainerActivity activity = (OpcMainContainerActivity) getActivity();
                        if (activity != null) {
                            activity.setGuideShown(true);
                        }
                        // The fetch starts right after disconnecting, while the device may still
                        // be changing networks. This is why this path uses retry=true, which
                        // allows up to five attempts.
                        wifiConnector.disconnectCurrent(null);
                        // Resets the counter here again, so the first attempt after the disconnect
                        // starts the five-attempt budget from zero.
                        retryCount = 0;
                        fetchAppCategory(true);
                    }
                });
            }
        }
        // Runs when there is no WifiConnector or the SSIDs differ. A single non-retrying fetch is
        // made.
        if (!running) {
            fetchAppCategory(false);
        }
    }



    /**
     * ＵＲＬがあるかどうかの確認
     */
    private boolean hasHttpUrl(ContentItem content) {
        boolean ret = false;
        // A download URL beginning with "http" (which includes "https") is treated as a URL to open.
        // A null download URL counts as no URL.
        String downloadUrl = content.getDownloadUrl();
        if (downloadUrl == null) return ret;
        if (downloadUrl.startsWith("http")) {
            ret = true;
        }
        return ret;
    }



    /**
     * カテゴリーデータを取得する
     */
    private void fetchAppCategory(final boolean retry) {
        // Creates a new AppListLoader for each attempt. Any exception while setting it up or
        // starting it is printed and ignored, so no callback arrives and a progress dialog shown
        // by refreshAppList stays until onPause.
        try {
            AppListLoader aplo = new AppListLoader();
            // The cache directory and the useCache flag go to the loader, and the network is
            // always enabled. The request argument passed below is the single string "air".
            aplo.setCacheDir(getActivity().getCacheDir().getPath());
            aplo.setNotify(useCache);
            aplo.setUseNetwork(true);
            aplo.setListener(new AppListLoader.Callback() {
                @Override
                public void onResult(ItemList list) {
                    // retry=true comes only from the disconnect path in refreshAppList and from
                    // the delayed re-calls below.
                    if (retry) {

                        // Success needs both a non-null list and an HTTP OK status, which
                        // onStatusCode records before or during the load. The order is: dismiss
                        // the dialog, clear the old views and bitmaps, then bind the new list.
                        if (list != null && httpStatus == HttpURLConnection.HTTP_OK) {
                            dismissProgressDialog();
                            clearAppViews();
                            BitmapCache.clearBitmaps();
                            setCategoryData(list);
                            OpcMainContainerActivity activity = (OpcMainContainerActivity) getActivity();
                            if (activity != null) {
                                activity.applyTabState(65535);
                            }
                        } else {

                            // Counts failed attempts. The first failure makes it 1, and attempts
                            // continue while it is below 5, so there are five fetches in all: the
                            // first plus four retries.
                            retryCount++;
                            if (5 > retryCount) {

                                // 3秒後に再試行
                                Handler handler = new Handler();
                                // The Handler is bound to the calling thread's looper, and the
                                // re-fetch runs 3000 ms later with retry still true.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchAppCategory(true);
                                    }
                                }, (long) 3000);
                            } else {
                                // Reached on the fifth failure. A null list here leads
                                // setCategoryData to show the empty state with the error text.
                                dismissProgressDialog();
                                if (!errorShown) {
                                    errorShown = true;
                                    clearAppViews();
                                    BitmapCache.clearBitmaps();
                                    setCategoryData(list);
                                }

                                // The toast is posted instead of shown inline, and it is skipped
                                // when the fragment's view no longer exists by the time it runs.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        View view = getView();
                                        if (view == null)
                                            return;
                                        String msg = getResources().getString(R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER);
                                        msg = String.format(msg, httpStatus);
                                        // Resets the shared status to OK so that a later
                                        // non-retrying fetch does not report this error again.
                                        httpStatus = HttpURLConnection.HTTP_OK;

                                        ((OpcMainContainerActivity) getActivity()).applyTabState(65535);
                                        msg = getResources().getString(R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER_2);
                                        // The user sees the IDS_OA_MSG_FAILED_TO_CONNECT_SERVER_2
                                        // text.
                                        ToastHelper.makeToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                    } else {    // retry false

                        // On this path a non-OK status only triggers the toast. The list is still
                        // bound below, whether or not it is null.
                        if (!retry) {
                            if (httpStatus != HttpURLConnection.HTTP_OK) {
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    public void run() {
                                        View view = getView();
                                        if (view == null)
                                            return;
                                        String msg = getResources().getString(R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER);
                                        msg = String.format(msg, httpStatus);
                                        httpStatus = HttpURLConnection.HTTP_OK;

                                        ((OpcMainContainerActivity) getActivity()).applyTabState(65535);
                                        msg = getResources().getString(R.string.IDS_OA_MSG_FAILED_TO_CONNECT_SERVER_2);
                                        ToastHelper.makeToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // On success, only the tab state is updated here. The views are
                                // rebuilt by the shared steps that follow.
                                OpcMainContainerActivity activity = (OpcMainContainerActivity) getActivity();
                                if (activity != null) {
                                    activity.applyTabState(65535);
                                }
                            }
                        }

                        // Runs for every non-retrying result. A null list puts the screen into the
                        // empty state.
                        dismissProgressDialog();
                        clearAppViews();
                        BitmapCache.clearBitmaps();
                        setCategoryData(list);
                    }
                }

                // Stores the status in the shared field that onResult reads to decide between
                // success and retry.
                @Override
                public void onStatusCode(int iStatusCode) {
                    httpStatus = iStatusCode;
                }
            });
            aplo.execute(new String[] { "air" });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * プログレスダイアログの表示）＃カテゴリデータ取得用
     */
    private void showProgressDialog(final String msg) {
        // Uses a single dialog under the tag "CustomDialog:Progress". A new one is created only
        // when none is found, so repeated calls do not stack dialogs.
        if(getView() == null) return;

        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag("CustomDialog:Progress");
        if (prev == null || !(prev instanceof CustomDialogFragment)) {
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(
                    16, msg, null, null, false);
            // The dialog's tag is set to 0 before it is shown.
            dialog.setTag(0);
            dialog.show(getFragmentManager(), "CustomDialog:Progress");
        }
    }



    /**
     * サイズ計算
     */
    private int fitTextSize(float py, int startpixel) {
        // Finds the largest whole text size, starting above startpixel, whose font height stays
        // under py. The font height is taken as |top| + |bottom| from Paint font metrics.
        Paint p = new Paint();
        Paint.FontMetrics fm = new Paint.FontMetrics();

        int height = startpixel;

        // Increases the size one pixel at a time until the measured height reaches py, then
        // returns the size before that. If startpixel + 1 already reaches py, the result is
        // startpixel itself, so the value never drops below the starting size.
        do {
            height++;
            p.setTextSize(height);
            p.getFontMetrics(fm);

        } while (Math.abs(fm.top) + Math.abs(fm.bottom) < py);

        return height - 1;
    }



    //================================================================================
    //
    // View Material Adjustment
    //
    //================================================================================
    /**
     * アプリ表示モードを切り替える
     * @param mode (リスト or アイコン）
     */
    public void setViewMode(String mode) {
        // Does nothing before the view exists or after it is gone. This is also why onResume must
        // call it after the view is created.
        if(getView() == null) return;

        ListView listView = getView().findViewById(R.id.listViewAppInfo);
        GridView gridView = getView().findViewById(R.id.gridViewAppIcon);
        ImageView imgList = getView().findViewById(R.id.imgHeaderListIcon);
        TextView textError = getView().findViewById(R.id.textViewError);

        // A null mode toggles the view: if the list is visible, the icons are shown, and otherwise
        // the list is shown.
        if (mode == null) {
            if (listView.getVisibility() == View.VISIBLE) {
                mode = "TagAppIcon";
            } else {
                mode = "TagAppList";
            }
        }

        if (mode.equals("TagAppList")) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            // The header icon shows the other mode, which is the one a tap on it switches to.
            imgList.setImageResource(R.drawable.a02b31_icon_view);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            imgList.setImageResource(R.drawable.a02b31_list_view);
        }

        imgList.setVisibility(View.VISIBLE);
        // The error text is hidden even when no data has been bound yet. setEmptyState shows it
        // again when a null list arrives.
        textError.setVisibility(View.INVISIBLE);

        // Saved on pause, and read by viewToggleListener and setEmptyState.
        currentViewMode = mode;
    }



    /**
     * [アプリ」ボタン押下
     */
    private void openAppItem(ContentItem item) {

        // enabled comes from fillPackageInfo, which sets it from whether the package is installed,
        // and the result of validateEnabled also applies. An enabled item is started with its
        // launch intent, and the host activity then finishes.
        if (item.getEnabled() == true) {
            try {
                // getLaunchIntentForPackage can return null when the package has no launcher
                // entry. In that case nothing happens and the activity stays open.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(item.getAppId());
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            } catch (Exception ex) {}

        } else if (hasHttpUrl(item)) {

            // OpenURL
            try {
                // An item that is not enabled but has an http(s) download URL is opened as a view
                // intent.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getDownloadUrl()));
                getActivity().startActivity(intent);
                getActivity().finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else { // Not Install
            try {
                String url = item.getDownloadUrl();
                String appId = item.getAppId();
                // With no download URL, a market link for the package name is built
                // instead.
                if (url == null || url.isEmpty()) {
                    url = "market://details?id=" + appId;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
                getActivity().finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Grid taps resolve the item straight from the adapter position and share the same open logic
     * as the list's button.
     */
    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ContentItem item = (ContentItem)parent.getItemAtPosition(position);
            openAppItem(item);
        }
    };



    /**
     * Opens the settings screen without finishing this activity, unlike the item actions.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SettingsMainActivity.class);
            startActivity(intent);
        }
    };



    /**
     * Toggles between the two mode strings. Any value other than "TagAppList" switches to the
     * list.
     */
    private View.OnClickListener viewToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mode;
            if (currentViewMode.equals("TagAppList")) {
                mode = "TagAppIcon";
            } else {
                mode = "TagAppList";
            }
            setViewMode(mode);
        }
    };



    /**
     * Handles the button in each list row. The row position comes from the tag set in
     * AppListAdapter.getView, so the item is fetched from the list adapter and not from the grid.
     */
    private View.OnClickListener appButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag holds a boxed Integer, so this cast unboxes it.
            int position = (int)v.getTag();
            ListView listView = getView().findViewById(R.id.listViewAppInfo);
            AppListAdapter adapter = (AppListAdapter)listView.getAdapter();
            ContentItem item = (ContentItem) adapter.getItem(position);

            openAppItem(item);
        }
    };



    //================================================================================
    //
    // CategoryData Operation
    //
    //================================================================================
    /**
     * カテゴリーデータをセットする
     * リスト / アイコンの Adapter の設定
     */
    public void setCategoryData(ItemList itemList) {
        // A call without a live view is ignored entirely, and categoryData is not updated either.
        if(getView() == null) return;
        categoryData = itemList;

        // A null list shows the error text in place of both views and sets useCache back to true
        // for the next fetch.
        if (categoryData == null) {
            setEmptyState(true);
            useCache = true;
            return;
        }

        setEmptyState(false);

        List<ContentItem> items = itemList.getItems();
        // Installed state and version must be written to the items before the adapters read them
        // in getView.
        fillPackageInfo(items);

        /** リストの設定 */
        AppListAdapter listAdapter = new AppListAdapter(getActivity().getBaseContext(), 0, items);
        ListView listView = getView().findViewById(R.id.listViewAppInfo);
        if (listView != null)
            listView.setAdapter(listAdapter);

        /** アイコンの生成 */
        AppIconAdapter iconAdapter = new AppIconAdapter(getActivity().getBaseContext(), 0, items);
        GridView gridView = getView().findViewById(R.id.gridViewAppIcon);
        if (gridView != null)
            gridView.setAdapter(iconAdapter);

    }



    /**
     * アプリ一覧画面のデータをクリアする
     */
    private void clearAppViews() {
        // Clears the adapters and then the ItemList's own items, so nothing from the previous data
        // remains visible or referenced.
        if(getView() == null) return;

        ListView listView = getView().findViewById(R.id.listViewAppInfo);
        if (listView != null) {
            AppListAdapter listAdapter = (AppListAdapter)listView.getAdapter();
            if (listAdapter != null) {
                listAdapter.clear();
            }
        }

        GridView gridView = getView().findViewById(R.id.gridViewAppIcon);
        if (gridView != null) {
            AppIconAdapter gridAdapter = (AppIconAdapter)gridView.getAdapter();
            if (gridAdapter != null) {
                gridAdapter.clear();
            }
        }
        if (categoryData != null) {
            categoryData.clearItems();
        }
    }




    //================================================================================
    //
    // Package Information
    //
    //================================================================================
    /**
     * パッケージ情報をアイテムにセットする
     */
    private void fillPackageInfo(List<ContentItem> items) {
        // Loops over every item and marks it installed or not using the package manager. The
        // version name, when present, is stored as the item's note.
        if(getView() == null) return;

        int numItem = items.size();

        final PackageManager pm = getActivity().getPackageManager();

        for (int itemidx = 0; itemidx < numItem; ++itemidx) {
            ContentItem item = items.get(itemidx);

            PackageInfo pkgInfo = null;
            String appId =  item.getAppId();

            // A missing package throws NameNotFoundException, and the catch below marks the item
            // disabled. An unknown app id therefore never stops the loop.
            try {
                // Check Installed
                boolean res = false;
                // A missing package throws NameNotFoundException, which marks the item disabled
                // below.
                ApplicationInfo packageInfo = pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    res = true;
                }
                item.setEnabled(res);

                if (res == true) {
                    // Asked only for installed packages, so the note is set only when a version
                    // name can be read.
                    pkgInfo = pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);

                    if (pkgInfo != null)
                        item.setNote(pkgInfo.versionName);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                item.setEnabled(false);
            }

            // The preference flag per app id defaults to true and is written false after the first
            // read. validateEnabled therefore gets true only the first time an app id is
            // processed, and false on every later load.
            CameraPreferences pref = ((CameraApplication) getActivity().getApplication()).getPreferences();
            if (pref != null) {
                Boolean oldEnabled = pref.getBoolean("KEY.appinfo." + item.getAppId(), true);
                item.validateEnabled(oldEnabled);
                if (oldEnabled == true) {
                    pref.putBoolean("KEY.appinfo." + item.getAppId(), false);
                }
            } else {
                // Without preferences, validateEnabled always receives false.
                item.validateEnabled(false);
            }
        }
    }



    //================================================================================
    //
    // View Helper Operation
    //
    //================================================================================
    /**
     * アプリ一覧のクリア用エラー表示の設定
     * @param isEmpty TRUE->表示クリア
     *
     * アプリ一覧のいらないアイテムに対して、非表示の設定をする
     */
    public void setEmptyState( Boolean isEmpty ) {
        // Shows the error text and hides both views and the header toggle when isEmpty is true.
        // Otherwise it shows the view for currentViewMode and the header toggle.
        if(getView() == null) return;

        ListView listView = getView().findViewById(R.id.listViewAppInfo);
        GridView gridView = getView().findViewById(R.id.gridViewAppIcon);
        TextView textError = getView().findViewById(R.id.textViewError);
        ImageView imgList = getView().findViewById(R.id.imgHeaderListIcon);

        if (isEmpty == true) {
            textError.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            imgList.setVisibility(View.INVISIBLE);
        } else {
            // Only the current mode's view is made visible. The other view keeps whatever
            // visibility setViewMode last gave it.
            if (this.currentViewMode.equals("TagAppList")) {
                listView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.VISIBLE);
            }
            imgList.setVisibility(View.VISIBLE);
            textError.setVisibility(View.INVISIBLE);
        }
    }



    //================================================================================
    //
    // AppList Adapter
    //
    //================================================================================
    /**
     * アプリリスト画面のリストアダプター
     */
    public class AppListAdapter extends ArrayAdapter<ContentItem> {

        private LayoutInflater   inflater;
        private java.text.DateFormat dayTimeFormat;

        public AppListAdapter(Context context, int textViewResourceId, List<ContentItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the device's locale date format for release dates.
            dayTimeFormat = android.text.format.DateFormat.getDateFormat(context);
        }


        /**
         * Sizes are worked out only when a row is first inflated, and the text is bound on every
         * call. A recycled convertView keeps the sizes computed for the first row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContentItem item = this.getItem(position);
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.parts_app_list_contents, null);

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);

                // List Margin
                int listLayoutHeight = parent.getWidth() * 465 / 1536;
                RelativeLayout listItemLayout = view.findViewById(R.id.rayoutAppListContents);
                listItemLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, listLayoutHeight));

                // InfoTextList
                int margin = listLayoutHeight * 100 / 150;
                LinearLayout layoutInfo = view.findViewById(R.id.layoutInfo);
                layoutInfo.setPadding(margin, 0, 0, 0);

                TextView txtInfo = view.findViewById(R.id.txtAppInfo);

                // Converts the row height to dp (densityDpi/160), subtracts 8 and 4, and divides
                // by 72. For example, at 480 dpi, 326/3 = 108.67, minus 12 gives 96.67, and /72
                // gives about 1.34.
                float scale = (listLayoutHeight / (metrics.densityDpi / 160f) - 8 - 4) / 72;
                // Scales 14 back to pixels. With the values above, 14*1.34*3 is about 56.4, and
                // fitTextSize then finds the largest size under that height.
                float infoTextHeight = 14 * scale * (metrics.densityDpi / 160f);

                int pt14 = fitTextSize(infoTextHeight, 14);
                txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, pt14);

                TextView txtDate = view.findViewById(R.id.txtAppRelease);
                txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, pt14);

                // Title
                float titleTextHeight = 16 * scale * (metrics.densityDpi / 160f);
                int pt16 = fitTextSize(titleTextHeight, 16);
                TextView txtAppTitle = view.findViewById(R.id.txtAppTitle);
                txtAppTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, pt16);
            }

            /** リストのサムネイルを指定 */
            ImageView imageViewBKG = view.findViewById(R.id.imageViewBKG);

            // Title
            TextView txtAppTitle = view.findViewById(R.id.txtAppTitle);
            txtAppTitle.setText(item.getDescription());

            // Version
            TextView txtInfo = view.findViewById(R.id.txtAppInfo);
            txtInfo.setText(item.getVersion());

            // Release Date
            TextView txtDate = view.findViewById(R.id.txtAppRelease);
            // With no release date, the date text is cleared. Otherwise a recycled row would still
            // show the previous item's date.
            Date releaseDate = item.getReleaseDate();
            if (releaseDate != null) {
                // With no release date, the date text is cleared.
                txtDate.setText(dayTimeFormat.format(releaseDate));
            } else {
                txtDate.setText("");
            }

            // [OPC] ボタンの文字を Open / Get It Now で切り替える
            Resources resource = getResources();
            TextView btnTxtVw = view.findViewById(R.id.buttonAPP);
            // The label, colour and background are set in both branches, so a recycled row never
            // keeps the styling of the other state.
            if (item.getEnabled() == true) {
                btnTxtVw.setText(resource.getString(R.string.IDS_OA_APP_OPEN));
                btnTxtVw.setTextColor(Color.parseColor("#3C3C3C"));
                btnTxtVw.setBackgroundResource(R.drawable.parts_bg_shape_app_list_button);
            } else {
                btnTxtVw.setText(resource.getString(R.string.IDS_OA_GET_IT_NOW));
                btnTxtVw.setTextColor(Color.parseColor("#1EBEA9"));
                btnTxtVw.setBackgroundResource(R.drawable.parts_bg_shape_app_list_button_free);
            }
            // Stores the position for appButtonClickListener. It is reset on every bind because
            // views are recycled.
            btnTxtVw.setTag(position);
            btnTxtVw.setOnClickListener(appButtonClickListener);

            /** サムネイルを生成 */
            Bitmap cached = BitmapCache.getBitmap(item.getFileName());
            // Records which file this ImageView expects, keyed by the view's id. A load that
            // finishes after the row is reused for another item then leaves the image alone.
            imageViewBKG.setTag(R.id.imageViewBKG, item.getFileName());
            if (cached != null) {
                imageViewBKG.setImageBitmap(cached);
            } else {
                // Cleared first, so a recycled row does not show the previous item's thumbnail
                // while loading.
                imageViewBKG.setImageDrawable(null);
                BitmapLoadTask ltk   = new BitmapLoadTask();
                ltk.setImageView(imageViewBKG);
                ltk.setDownloadEnabled(Boolean.valueOf(true));
                ltk.setSourceMode(1);
                ltk.setListener(new BitmapLoadTask.BitmapLoadListener() {
                    @Override
                    public void onLoadComplete(ImageView iv, Bitmap d, ContentItem item) {
                        if (iv != null) {
                            Object key = iv.getTag(R.id.imageViewBKG);
                            // The bitmap is shown only if the view still expects this file, but it
                            // is cached in either case, so a later bind finds it.
                            if (Objects.equals(key, item.getFileName())) {
                                iv.setImageBitmap(d);
                            }
                            BitmapCache.putBitmap(item.getFileName(), d);
                        }
                    }
                });
                ltk.execute(item);
            }
            return view;
        }
    }



    /**
     * アプリ一覧画面のアイコンアダプター
     */
    public class AppIconAdapter extends ArrayAdapter<ContentItem> {

        private LayoutInflater   inflater;

        public AppIconAdapter(Context context, int textViewResourceId, List<ContentItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContentItem item = this.getItem(position);
            View view = convertView;

            if (view == null) {
                // Each tile is a quarter of the display width, and its height is 5/4 of that. For
                // example, 1080 gives tiles of 270 by 337.
                view = inflater.inflate(R.layout.parts_app_icon_list_contents, null);

                // Icon Layout Size
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);

                int layoutWidth = point.x / 4;
                int layoutHeight = layoutWidth * 5 / 4;
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(layoutWidth, layoutHeight);
                view.setLayoutParams(param);
            }

            ImageView imgAppIcon = view.findViewById(R.id.imgAppIcon);

            ImageView imgAppDlBase = view.findViewById(R.id.imgAppDlBase);
            imgAppIcon.setBackgroundResource(R.drawable.a02d35_icon_tile_open);
            // Uninstalled items get a download base and icon on the tile. Installed items have
            // both images cleared, so a recycled tile does not keep the download marks.
            if (item.getEnabled() == false) {
                imgAppDlBase.setImageResource(R.drawable.a02d35_icon_tile_dl);
                ImageView imgDlIcon = view.findViewById(R.id.imgAppDlIcon);
                imgDlIcon.setImageResource(R.drawable.a02i36_app_dl);
            } else {
                imgAppDlBase.setImageDrawable(null);
                ((ImageView) view.findViewById(R.id.imgAppDlIcon)).setImageDrawable(null);
            }

            // Icons are cached by getIconFileName(), while list thumbnails use getFileName(). The two
            // images for one item are stored under separate keys.
            Bitmap cached = BitmapCache.getBitmap(item.getIconFileName());
            // Uses the same stale-load guard as the list thumbnails, keyed by R.id.imgAppIcon.
            imgAppIcon.setTag(R.id.imgAppIcon, item.getIconFileName());
            if (cached != null) {
                imgAppIcon.setImageBitmap(cached);
            } else {
                imgAppIcon.setImageDrawable(null);
                BitmapLoadTask ltk   = new BitmapLoadTask();
                ltk.setImageView(imgAppIcon);
                ltk.setDownloadEnabled(Boolean.valueOf(true));
                // Same load flow as the list rows, but the task runs with source mode 2 instead of
                // 1.
                ltk.setSourceMode(2);
                ltk.setListener(new BitmapLoadTask.BitmapLoadListener() {
                    @Override
                    public void onLoadComplete(ImageView iv, Bitmap d, ContentItem item) {
                        if (iv != null) {
                            Object key = iv.getTag(R.id.imgAppIcon);
                            if (Objects.equals(key, item.getIconFileName())) {
                                iv.setImageBitmap(d);
                            }
                            BitmapCache.putBitmap(item.getIconFileName(), d);
                        }
                    }
                });
                ltk.execute(item);
            }
            return view;
        }
    }



    //================================================================================
    //
    // BitmapCache
    //
    //================================================================================
    /**
     * ビットマップのキャッシュ
     */
    private static class BitmapCache {

        /**
         * Static, so it is shared by every instance and by both adapters, and it stays alive until
         * clearBitmaps runs on pause or before new data is bound.
         */
        private static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

        /**
         * Returns null for an unknown key, and the adapters treat that as a signal to start a
         * BitmapLoadTask.
         */
        public static Bitmap getBitmap(String key) {
            if (bitmaps.containsKey(key)) {
                return bitmaps.get(key);
            } else {
                return null;
            }
        }

        /**
         * A later put for the same key replaces the earlier bitmap.
         */
        public static void putBitmap(String key, Bitmap bm) {
            bitmaps.put(key, bm);
        }

        /**
         * Replaces the map instead of clearing it in place, so every cached entry is dropped at
         * once.
         */
        public static void clearBitmaps() {
            bitmaps = null;
            bitmaps = new HashMap<String, Bitmap>();
        }
    }
}
