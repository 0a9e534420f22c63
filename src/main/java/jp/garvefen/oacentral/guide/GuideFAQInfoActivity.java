/*
 * Shows one FAQ entry from the intent as its question, its answer and an optional link, and for a
 * PDF link fetches the document and opens it in an external viewer. A tap on the link goes through
 * loadFaqUrl, which shows a progress dialog and may first drop the camera Wi-Fi network.
 * checkInternetConnection then probes a fixed page once a second until it answers or 20 attempts
 * have failed, after which downloadFaqFile saves the PDF into the cache and openFaqPdf hands it to
 * a viewer. The lifecycle methods and the network callbacks share the paused, downloading and
 * probePending flags: onPause sets paused and cancels, the probe steps and openFaqPdf check paused
 * before going on, and onResume restarts a probe that was parked midway.
 */
package jp.garvefen.oacentral.guide;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.cysarex.CysaRexDatabase;
import camera.control.CameraApi;
import camera.control.HttpCallbacks;
import app.wifi.connect.WifiConnector;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.remocon.ImageUtils;
import jp.garvefen.oacentral.util.Utilities;
import jp.garvefen.oacentral.view.CustomDialogFragment;

/**
 * Displays the detailed information about a selected FAQ item.
 */
public class GuideFAQInfoActivity extends Activity {
    /**
     * Entry read from the FAQ_CONTENT extra in onCreate; onResume builds the whole screen from its
     * note, caption, title, text and validity.
     */
    private GuideEntry faqItem;
    // Download
    private boolean downloading = false;
    /**
     * True from onPause until onResume; the probe steps and openFaqPdf check it, so nothing new is
     * requested or opened while the screen is not shown.
     */
    private boolean paused = false;
    /**
     * URL of the link last tapped; loadFaqUrl sets it, and downloadFaqFile uses it both for the
     * request and to derive the file name.
     */
    private String faqUrl = "";
    /**
     * Failed probes since the last tap; loadFaqUrl resets it, and the 20th failure gives up.
     */
    private int retryCount = 0;
    /**
     * Cache path of the PDF. The download writes to it through onProgress, and openFaqPdf reads
     * it.
     */
    private String localPdfPath = "";
    /**
     * Set when a connectivity probe step is reached while paused, so onResume runs the probe again.
     */
    private boolean probePending = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_guide_faq_info);

        // The cast only succeeds if the list screen stored a GuideEntry under this same key.
        faqItem = (GuideEntry)getIntent().getSerializableExtra("FAQ_CONTENT");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu items based on the returned id.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Stop keep the screen on.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stop downloading process.
        paused = true;
        // Only a download in progress is aborted here; a pending probe is not cancelled but stops
        // itself when its next step sees paused.
        if (downloading) {
            CameraApi api = new CameraApi(this, "Olympus", 5000);
            api.abort();
        }
        downloading = false;

        // Dismiss progress dialog.
        dismissProgressDialog();

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        CameraApplication application = (CameraApplication)getApplication();

        if (application.isWifiConnected()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Set up Action bar.
        Resources resources = getResources();
        ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(resources.getString(R.string.IDS_OA_GUIDE_FAQ_0));
        actionBar.setLogo(R.mipmap.icon_central);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // paused must be false before the probe restarts, otherwise its delayed step would find it
        // set and park itself in probePending again.
        paused = false;
        // onPause dismissed the progress dialog, so it is shown again before the interrupted probe
        // restarts; retryCount keeps the count it had before the pause.
        if (probePending) {
            probePending = false;
            showProgressDialog(null);
            checkInternetConnection();
        }

        // Set up question text.
        TextView textViewQuestion = findViewById(R.id.textViewQuestion);
        String questionStr = resources.getString(R.string.IDS_OA_GUIDE_Q) + faqItem.getNote();
        textViewQuestion.setText(questionStr);

        TextView textViewAnswer = findViewById(R.id.textViewFAQ);
        textViewAnswer.setText(faqItem.getCaption());

        TextView textViewLink = findViewById(R.id.textViewFAQLink);
        // An entry without a valid link gets an invisible link view, which still takes up its
        // space in the layout.
        if (faqItem.isValid()) {
            // 1) Get link text.
            // 2) Get link URL.
            String linkText = faqItem.getTitle();
            final String link = faqItem.getText();

            // Only the all-lowercase and all-uppercase spellings of .pdf are checked, anywhere in
            // the URL; a link with neither is turned into inline links in the answer text instead.
            if (link.contains(".pdf") || link.contains(".PDF")) {
                Spannable spanText = Spannable.Factory.getInstance().newSpannable(linkText);
                UnderlineSpan span = new UnderlineSpan();
                spanText.setSpan(span, 0, linkText.length(), spanText.getSpanFlags(span));
                textViewLink.setText(spanText, TextView.BufferType.SPANNABLE);
                textViewLink.setVisibility(View.VISIBLE);

                // Set click listener.
                textViewLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadFaqUrl(link);
                    }
                });
            }
            else {
                // Add link to TextView.
                Pattern pattern = Pattern.compile(linkText);
                Linkify.addLinks(textViewAnswer, pattern, link, null, new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        // Every match links to the FAQ URL.
                        return link;
                    }
                });
            }
        }
        else {
            // Hide link view.
            textViewLink.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when a Wi-Fi connector exists and the connected SSID, with its quote
     * characters removed, equals the SSID stored in the camera database. For example, a connected
     * value of "CAM-1" in quotes becomes CAM-1 before the comparison. On a match it also stops the
     * push event, and the disconnect runs later from that listener's callback, so it may still be
     * pending when true is returned.
     */
    private boolean checkDeviceToken() {
        CameraApplication application = (CameraApplication)getApplication();

        // Check whether the current Wi-Fi network is the stored camera network.
        final WifiConnector wifi = application.getWifiConnector();
        if (wifi != null) {
            String connectedStr = wifi.getConnectedSsid();
            String ssid = connectedStr.replace("\"", "");

            String tableSSID = "";
            CysaRexDatabase cameraDatabase = new CysaRexDatabase(this).open();
            if (cameraDatabase != null) {
                tableSSID = cameraDatabase.getWifiSsid();
                cameraDatabase.close();
            }

            if (tableSSID.equals(ssid)) {
                // Stop push event.
                application.stopPushEvent(new CameraApplication.ResultListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onResult(int result) {
                        // Disconnect camera Wi-Fi device.
                        wifi.disconnectCurrent(null);
                    }
                });
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the PDF at faqUrl into the image cache directory under the URL's last path segment,
     * then opens it on success. For example, a URL ending in /info/list.pdf gives the path
     * cache-dir/list.pdf. If the directory cannot be created, the method only closes the dialog;
     * if the URL yields no file name, it shows the load error.
     */
    private void downloadFaqFile() {
        String saveDirPath = ImageUtils.getCacheDir();
        if (!Utilities.ensureDirectory(saveDirPath)) {
            dismissProgressDialog();
            return;
        }

        String fileName = "";
        String tmp;
        // String.split drops trailing empty pieces, so a URL ending in a slash takes the segment
        // before it as the name, and an empty faqUrl splits into one empty piece and so gives an
        // empty name.
        String[] urlSplit = faqUrl.split("/");
        if (urlSplit.length > 0) {
            tmp = urlSplit[(urlSplit.length - 1)];
            fileName = tmp;
        }
        // The path is stored before the empty-name check; the callbacks below and openFaqPdf read
        // this field rather than a local copy.
        localPdfPath = saveDirPath + "/" + fileName;

        if (fileName.isEmpty()) {
            showErrorMessage(R.string.ID_FAILED_TO_LOAD_DATA);
            return;
        }

        // Set before the request goes out, so an onPause during the download triggers the abort.
        downloading = true;
        CameraApi api = new CameraApi(this, "Olympus", 10000);
        api.setCallback(new HttpCallbacks.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> headers, byte[] responseBody) {
                // Clearing the flag first means a pause after this point no longer aborts;
                // openFaqPdf then checks paused itself before opening anything.
                downloading = false;

                // Dismiss progress dialog.
                dismissProgressDialog();

                openFaqPdf();
            }

            @Override
            public void onFailure(int statusCode, Throwable paramThrowable, int flag) {
                downloading = false;
                String error = "";

                // Concatenation turns the throwable into its toString text, which includes the
                // exception class name; a null throwable gives the text null.
                error += paramThrowable;

                // Dismiss progress dialog.
                dismissProgressDialog();

                // For this one fixed address, a failure whose text names
                // SSLPeerUnverifiedException hands the address to whatever app handles ACTION_VIEW
                // instead of showing an error; every other failure shows the load error.
                if (faqUrl.equals("http://www.vendor.example/en/support/imsg/digicamera/info/distributors_list_local.pdf")
                        && error.contains("SSLPeerUnverifiedException")) {
                    Uri uri = Uri.parse("http://www.vendor.example/en/support/imsg/digicamera/info/distributors_list_local.pdf");
                    Intent intentUri = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intentUri);
                }
                else {
                    showErrorMessage(R.string.ID_FAILED_TO_LOAD_DATA);
                }
            }

            @Override
            public String onProgress(long filesize, long currentSize) {
                // Each progress call returns the same cache path that openFaqPdf later reads,
                // whereas the probe in checkInternetConnection returns null here.
                return localPdfPath;
            }
        });
        api.sendCommand(faqUrl);
    }

    /**
     * Opens the file at localPdfPath with an ACTION_VIEW intent whose type comes from the pdf
     * extension. It returns without doing anything if the cache directory is unavailable or the
     * activity is paused, so a download that finishes in the background opens nothing.
     */
    private void openFaqPdf() {
        if (!Utilities.ensureDirectory(ImageUtils.getCacheDir())) {
            return;
        }

        if (paused) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        // From Android 7.0 (API 24) a content URI from the FileProvider authority is used, because
        // file URIs passed to other apps are rejected there; earlier releases get a plain file
        // URI.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            uri = FileProvider.getUriForFile(this, "jp.garvefen.oacentral.fileprovider", new File(localPdfPath));
        }
        else {
            uri = Uri.fromFile(new File(localPdfPath));
        }
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String type = map.getMimeTypeFromExtension("pdf");
        intent.setDataAndType(uri, type);
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI, and
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the PDF type.
            showErrorMessage(R.string.ID_FAILED_TO_LOAD_DATA);
        }
    }

    /**
     * Schedules one probe of a fixed page a second later, on a Handler bound to the calling
     * thread; success moves on to downloadFaqFile and failure reschedules the probe. For example,
     * failures one to nineteen each schedule another probe, and the twentieth closes the dialog
     * and shows the no-connection message, so at most twenty requests go out per tap. At each step
     * a set paused flag parks the probe in probePending instead.
     */
    private void checkInternetConnection() {
        // Wait one second before every request.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    probePending = true;
                    return;
                }
                CameraApi api = new CameraApi(GuideFAQInfoActivity.this, "Olympus", 5000);
                api.setCallback(new HttpCallbacks.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, String> headers, byte[] responseBody) {
                        if (paused) {
                            probePending = true;
                            return;
                        }
                        downloadFaqFile();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable paramThrowable, int flag) {
                        if (paused) {
                            probePending = true;
                            return;
                        }
                        // Allow 20 retries.
                        retryCount++;
                        if (20 <= retryCount) {
                            // Dismiss progress dialog.
                            dismissProgressDialog();

                            // Display connection error message.
                            showErrorMessage(R.string.IDS_NO_INTERNET_CONNECTION);
                        }
                        else {
                            // Try again.
                            checkInternetConnection();
                        }
                    }

                    @Override
                    public String onProgress(long filesize, long currentSize) {
                        return null;
                    }
                });

                // Check if internet is accessible.
                String url = "http://gwapp.vendor.example/soft/om20/check/index.html";
                api.sendCommand(url);
            }
        }, 1000);
    }

    /**
     * Starts the fetch for a tapped PDF link by storing the URL, showing the progress dialog and
     * resetting the retry count before anything asynchronous runs. When the phone is on the stored
     * camera network, checkDeviceToken begins the disconnect; the probe starts in both cases, and
     * its first request goes out one second later.
     */
    private void loadFaqUrl(String url) {
        faqUrl = url;

        // Display progress dialog.
        showProgressDialog(null);
        retryCount = 0;

        if (checkDeviceToken()) {
            checkInternetConnection();
        }
        else {
            checkInternetConnection();
        }
    }

    /**
     * Finds the progress dialog by its tag and dismisses it; with no such fragment it does
     * nothing, so every exit path can call it.
     */
    private void dismissProgressDialog() {
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("CustomDialog:Progress");
        if ((fragment != null) && (fragment instanceof CustomDialogFragment)) {
            CustomDialogFragment customDialog = (CustomDialogFragment)fragment;
            customDialog.dismiss();
        }
    }

    /**
     * Shows at most one progress dialog: it returns when the activity is finishing or when a
     * fragment with the progress tag already exists, so calls from both loadFaqUrl and onResume
     * never stack dialogs. The tag must match the one dismissProgressDialog looks up.
     */
    private void showProgressDialog(String msg) {
        if (this.isFinishing())
            return;

        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("CustomDialog:Progress");
        if ((fragment != null) && (fragment instanceof CustomDialogFragment)) {
            // Do nothing.
            return;
        }

        CustomDialogFragment fragmentDialog = CustomDialogFragment.newInstance(16,
                msg, null, null, false);
        fragmentDialog.setTag(0);
        fragmentDialog.show(fragmentManager, "CustomDialog:Progress");
    }

    /**
     * Shows an alert built from the given string resource, with a close button whose null listener
     * just dismisses it; large text is applied after show.
     */
    private void showErrorMessage(int resourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Resources resources = getResources();
        String message = resources.getString(resourceId);

        builder.setPositiveButton(R.string.IDS_CLOSE, null);
        builder.setMessage(message);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Utilities.applyLargeText(alertDialog); // Apply large text.
    }
}
