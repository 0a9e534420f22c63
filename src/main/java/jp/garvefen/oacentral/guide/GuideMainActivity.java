/*
 * Shows the guide menu as a numbered list of guide sections and opens the matching guide screen on
 * a tap. It also fetches a language-specific PDF manual when the online manual button is pressed.
 * The manual flow goes openManual, then checkNetworkThenDownload, which probes a check page once a
 * second until it answers or 20 attempts fail, then downloadManual writes the PDF into the cache
 * directory, then openDownloadedManual hands it to a PDF viewer. The paused, probePending and
 * downloadingManual fields carry that flow across onPause and onResume. One progress dialog, found
 * by a fixed tag, stays up for the whole sequence.
 */
package jp.garvefen.oacentral.guide;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.initwizard.WizardTopActivity;
import jp.garvefen.oacentral.remocon.ImageUtils;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;
import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;

public class GuideMainActivity extends Activity
{
    /**
     * Set when the PDF request is sent and cleared by either of its callbacks or by onPause;
     * onPause uses it to decide whether to abort the transfer.
     */
    private boolean downloadingManual = false;
    /**
     * True between onPause and onResume. A connectivity probe step reached while paused sets
     * probePending, so onResume runs the probe again.
     */
    private boolean paused = false;
    private boolean probePending = false;
    /**
     * Guide ids in display order from GuideSection.getGuideIds; list positions index into it in
     * both the adapter and the item click listener.
     */
    private ArrayList<Integer> guideIds;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		guideIds = GuideSection.getGuideIds();
		setContentView(R.layout.activity_guide);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
        {
        case android.R.id.home:
	        finish();
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause()
    {
        // Only an in-flight manual download is aborted; the flag is cleared either way, so the
        // next pause does not abort again.
        if(this.downloadingManual)
        {
            CameraApi camera = new CameraApi(this, "CameraClient", 5000);
            camera.abort();
        }
        this.downloadingManual = false;
        paused = true;
        // Keep-screen-on is dropped while paused and restored in onResume only if the application
        // still reports Wi-Fi connected.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        paused = false;
        // Restarts a probe that was skipped while paused. The progress dialog is requested again,
        // and showProgressDialog returns early if the tagged one still exists. retryCount is not
        // reset here, so attempts already used still count toward the limit of 20.
        if (probePending) {
            probePending = false;
            showProgressDialog(null);
            checkNetworkThenDownload();
        }
        if(((CameraApplication)getApplication()).isWifiConnected())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // アクションバーの設定
        Resources resources = getResources();
        ActionBar actionBar = getActionBar();
		actionBar.setTitle(resources.getString(R.string.IDS_GUIDE));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // The list, its adapter and the click listener are set up again on every resume from the
        // same guideIds.
        ListView listViewMenu = findViewById(R.id.listViewGuide);
        listViewMenu.setOnItemClickListener(itemClickListener);

        GuideListAdapter adapter = new GuideListAdapter(getBaseContext(), 0, guideIds);
        listViewMenu.setAdapter(adapter);

        Button button = findViewById(R.id.buttonOnline);
        button.setText(resources.getString(R.string.IDS_OA_ONLINE_MANUAL));
        button.setOnClickListener(onlineManualClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one the item click listener uses, and result code 2 is what
		// GuideSettingInfoActivity sets when its setting button is pressed, so that button leads
		// here to the Wi-Fi setup wizard.
		if(requestCode == 100 &&
            (resultCode == 2))
        {
            // Wi-Fi設定画面へ遷移し、このActivityを終了します。
            Intent intentWifiConnect = new Intent(getApplicationContext(), WizardTopActivity.class);
            startActivity(intentWifiConnect);
            finish();
        }
    }

    /**
     * Returns true only when the connected SSID matches the SSID stored in CysaRexDatabase. In that
     * case it also stops push events and then disconnects the current Wi-Fi. Returns false with no
     * side effect when there is no WifiConnector or the SSIDs differ.
     */
    private boolean isConnectedToSameCamera()
    {
        CameraApplication application = (CameraApplication)getApplication();

        WifiConnector wifiConnector = application.getWifiConnector();
        if(wifiConnector == null)
            return false;

        // Double quotes are stripped from the connected SSID before the comparison, so a name
        // reported inside quotes still compares equal to the same name without them.
        String connectedSsid = wifiConnector.getConnectedSsid().replace("\"", "");
        String ssid = "";
        CysaRexDatabase db = new CysaRexDatabase(this).open();
        if(db != null)
        {
            ssid = db.getWifiSsid();
            db.close();
        }

        if(!ssid.equals(connectedSsid))
            return false;

        application.stopPushEvent
        (
            new CameraApplication.ResultListener()
            {
                @Override
                public void onResult(int result)
                {
                    // The disconnect waits until stopPushEvent reports back, and it runs whatever
                    // result code that call passes in.
                    wifiConnector.disconnectCurrent(null);
                }
            }
        );

        return true;
    }

    private void downloadManual()
    {
        String dirPath = ImageUtils.getCacheDir();
        // If the cache directory cannot be created, the download is abandoned and only the
        // progress dialog is closed; no error dialog is shown.
        if(!Utilities.ensureDirectory(dirPath))
        {
	        dismissProgressDialog();
            return;
        }
        // Fixed file name: each download overwrites the previous manual, and openDownloadedManual
        // builds this same path to find it.
        final String filePath = dirPath + "/manual.pdf";

        this.downloadingManual = true;
        
        CameraApi camera = new CameraApi(this, "CameraClient", 5000);
        camera.setCallback
        (
            new HttpCallbacks.ResponseListener()
            {
				@Override
				public void onSuccess(	int statusCode, Map<String, String> header,
										byte[] responseBody)
				{
					// The flag is cleared before the viewer opens, so a later onPause does not try
					// to abort a finished transfer.
					downloadingManual = false;
			        dismissProgressDialog();
					openDownloadedManual();
				}

				@Override
				public String onProgress(long size, long currentPos)
				{
					// ファイルパスを設定して、その場でファイルに書き込みます。
					return filePath;
				}

				@Override
				public void onFailure(int statusCode, Throwable error, int resultCode)
				{
					downloadingManual = false;
			        dismissProgressDialog();
			        showErrorDialog(R.string.ID_FAILED_TO_LOAD_DATA);
				}
			}
        );

        // Picks the manual by the locale's language code: ja, fr and es each have their own file,
        // and any other language code, such as de, gets the default file.
        String lang = getResources().getConfiguration().locale.getLanguage();
        String url = "http://manuals.example/manual/man_a01_enu.pdf";
        if(lang.equals("ja"))
        	url = "http://manuals.example/manual/man_a01_jpn.pdf";
        else if(lang.equals("fr"))
        	url = "http://manuals.example/manual/man_a01_fra.pdf";
        else if(lang.equals("es"))
        	url = "http://manuals.example/manual/man_a01_esp.pdf";

        camera.sendCommand(url);
    }

    private void openManual()
    {
        // The dialog shown here stays up through every probe retry and the download. It is closed
        // on final success, on final failure, or when the cache directory is unavailable.
        // retryCount starts from zero on each press of the button.
        showProgressDialog(null);
        retryCount = 0;

        // isConnectedToSameCamera is called for its side effect, which stops push events and
        // disconnects Wi-Fi when the SSIDs match; the probe starts in either case.
        if(isConnectedToSameCamera())
        {
            checkNetworkThenDownload();
        }
        else
        {
            checkNetworkThenDownload();
        }
    }

    private void openDownloadedManual()
    {
        String dirPath = ImageUtils.getCacheDir();
        if(!Utilities.ensureDirectory(dirPath))
            return;

        String filePath = dirPath + "/manual.pdf";

        Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri contentUri;
		// From API 24 a file URI may not be handed to another app, so a content URI from the
		// FileProvider authority is used; older versions pass the file URI directly.
		if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT)
		{
			File file = new File(filePath);
			contentUri = FileProvider.getUriForFile(this,
				"jp.garvefen.oacentral.fileprovider", file);
		}
		else
			contentUri = Uri.fromFile(new File(filePath));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        intent.setDataAndType(contentUri, mime);
		// NEW_TASK lets the viewer start in its own task, and GRANT_READ_URI_PERMISSION gives it
		// read access to the content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app can view PDFs; the shared load-failure message is
            // shown.
            showErrorDialog(R.string.ID_FAILED_TO_LOAD_DATA);
        }
    }
	
    /**
     * Number of failed probes since the last openManual; only openManual resets it.
     */
    private int retryCount = 0;
    private void checkNetworkThenDownload()
    {
        // Each attempt waits 1000 ms before probing, so a run of 20 failures takes at least about
        // 20 seconds before the no-internet dialog appears. The Handler posts to the thread that
        // calls this method.
        new Handler().postDelayed
        (
			new Runnable()
			{
				@Override
				public void run()
				{
					// Checked before the request and again in each callback, so neither a probe
					// nor the download starts while paused; onResume then restarts the probe from
					// the top.
					if (paused) {
						probePending = true;
						return;
					}
					CameraApi camera = new CameraApi(GuideMainActivity.this, "CameraClient", 5000);
					camera.setCallback
					(
						new HttpCallbacks.ResponseListener()
						{
							@Override
							public void onSuccess(	int statusCode, Map<String, String> header,
													byte[] responseBody)
							{
								if (paused) {
									probePending = true;
									return;
								}
                                // Any successful response to the check page counts as
                                // connectivity; the body is not examined.
                                downloadManual();
							}

							@Override
							public String onProgress(long size, long currentPos)
							{
								// ファイルパスの設定を行わなければ、onSuccessの引数にあるbyte配列にファイルの中身を出力します。
								return null;
							}

							@Override
							public void onFailure(int statusCode, Throwable error, int resultCode)
							{
								if (paused) {
									probePending = true;
									return;
								}
                                // Retry rule: the count becomes 1, 2 and so on, and a new probe is
                                // scheduled while it stays below 20. The 20th failure, after 20
                                // probes in all, ends the loop with the no-internet dialog.
                                retryCount++;
                                if(20 > retryCount)
                                {
                                    checkNetworkThenDownload();
                                }
                                else
                                {
                                    dismissProgressDialog();

                                    int strId = R.string.IDS_NO_INTERNET_CONNECTION;
                                    showErrorDialog(strId);
                                }
                            }
						}
					);
					camera.sendCommand("http://gateway.example/soft/om20/check/index.html");
				}
			},
			1000L
		);
    }

    private void showProgressDialog(String title)
    {
        // No fragment is shown on an activity that is finishing.
        if(isFinishing())
            return;

        // If a progress dialog already exists under this tag, no new one is shown, so repeated
        // calls, such as from onResume after a pending probe, never stack dialogs.
        Fragment old = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
        if((old != null) && (old instanceof CustomDialogFragment))
            return;

        CustomDialogFragment dialog =
            CustomDialogFragment.newInstance(
				16,
                    title, null, null, false);
        dialog.setTag(0);
        dialog.show(getFragmentManager(), "CustomDialog:Progress");
    }

    private void dismissProgressDialog()
    {
        try
        {
            // Uses the same tag as showProgressDialog; when no dialog is shown this does nothing.
            Fragment fragment = getFragmentManager().findFragmentByTag("CustomDialog:Progress");
            if((fragment != null) && (fragment instanceof CustomDialogFragment))
            {
                CustomDialogFragment dialog = (CustomDialogFragment)fragment;
                dialog.dismiss();
            }
        }
        catch(Exception e)
        {
            // Any exception from the lookup or dismiss is printed and swallowed, so the calling
            // callback continues.
            e.printStackTrace();
        }
    }

    private void showErrorDialog(int strId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(strId);
        builder.setPositiveButton(R.string.IDS_CLOSE, null);
        builder.setMessage(message);

        final AlertDialog dialog = builder.create();
		dialog.show();
        // Applied after show(), once the dialog's views exist.
        Utilities.applyLargeText(dialog);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            // position indexes guideIds, the same list the adapter displays, so row n maps to the
            // nth guide id.
            Integer itemValue = guideIds.get(position);
            Intent intent = null;
			switch (itemValue)
			{
            case GuideSection.GUIDE_ID_PARTS:
            case GuideSection.GUIDE_ID_CHARGING:
            case GuideSection.GUIDE_ID_INSERT:
            case GuideSection.GUIDE_ID_ATTACH_LENS:
            case GuideSection.GUIDE_ID_ATTACH_AIRCUP:
				intent = new Intent(parent.getContext(), GuideInfoActivity.class);
				break;
			case GuideSection.GUIDE_ID_WIFICONNECT:
                {
                    // The Connected flag is forwarded from this activity's own intent;
                    // GuideSettingInfoActivity hides its setting button when it is true.
                    boolean isConnected = getIntent().getBooleanExtra("Connected", false);
                    intent = new Intent(parent.getContext(), GuideSettingInfoActivity.class);
                    intent.putExtra("Connected", isConnected);
                }
				break;
			case GuideSection.GUIDE_ID_FAQ:
				intent = new Intent(parent.getContext(), GuideFAQListActivity.class);
				break;
			}

            // An id with no case leaves intent null, and the tap does nothing.
            if(intent != null)
            {
                // GUIDE_INFO carries the chosen id, and request code 100 is the value
                // onActivityResult checks.
                intent.putExtra("GUIDE_INFO", itemValue.intValue());
                startActivityForResult(intent, 100);
            }
		}
	};
    private View.OnClickListener onlineManualClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            openManual();
		}
	};

	/**
	 * Renders each guide id as a row with a 1-based bracketed index and the section title; for
	 * example, position 0 shows [1].
	 */
	public class GuideListAdapter extends ArrayAdapter<Integer>
	{
		private LayoutInflater inflater;

		public GuideListAdapter(Context context, int textViewResourceId, List<Integer> objects)
		{
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Integer item = (Integer) this.getItem(position);
			// Recycled rows are reused, and only new rows are inflated.
			if (convertView == null)
			{
				// 行要素作成
				convertView = inflater.inflate(R.layout.parts_guide_list_contents, null);
			}
			String text = GuideSection.getSectionTitle(getBaseContext(), item);
			if(text != null)
			{
				((TextView) convertView.findViewById(R.id.textViewIndex)).setText("[" + Integer.toString(position + 1) + "]");
				((TextView) convertView.findViewById(R.id.textViewContents)).setText(text);
			}
			return convertView;
		}

	}
}
