/*
 * Drives the app's main screen through AppRunner's scripted steps (touch, click, wait, wifi, back,
 * pick, install) and checks its views, tab fragments, the camera's received commands and the
 * runner's printed log. Each test builds a fresh runner with a paired camera, and the runner is
 * closed after the test. Dialogs and intents sent to other apps are checked by searching the
 * captured log. connect() starts with launch(); joinCamera() alone serves a test whose app is
 * already running. pendingFirmware() has to run before connect so the firmware offer is there when
 * the camera connects.
 */
package jp.garvefen.oacentral.opcmain;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.CameraApplication;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.guide.GuideMainActivity;
import jp.garvefen.oacentral.initwizard.WizardTopActivity;
import jp.garvefen.oacentral.opcsetting.SettingsOpcActivity;
import jp.garvefen.oacentral.remocon.RemoconActivity;
import jp.garvefen.oacentral.settings.SettingsMainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's tabs and its camera-info tab, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Collects everything the runner prints (steps, dialogs, intents for other apps); tests search
     * it with contains, and reset() drops earlier text so a later check sees only new output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * JUnit 4 builds a new test object for each test, so every test gets its own runner and
     * freshly paired camera; the PrintStream flushes on each println, so printed is current
     * whenever it is read.
     */
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true)).pairCamera();

    @After
    public void stopCamera() {
        // Runs even when a test fails, so the camera is closed before the next test builds its
        // own.
        runner.close();
    }

    private Activity main() {
        // Looked up anew on each call: a click can start another activity, so a kept reference
        // could point at a screen that is no longer on top.
        return runner.top();
    }

    private boolean shown(int id) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // parent layout also gives false.
        return main().findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    private Object tab(String tag) {
        // Returns null when no fragment has that tag; the assertNotNull checks rely on this to
        // tell which tab's fragment is attached.
        return main().getFragmentManager().findFragmentByTag(tag);
    }

    /** Launch, tap the connect circle, join the camera's network in the Wi-Fi settings, back. */
    private void connect() throws Exception {
        runner.launch();
        joinCamera();
    }

    /** Tap the connect circle, join in the Wi-Fi settings, back; wait for the camera's state. */
    private void joinCamera() throws Exception {
        // The 3000 ms wait lets the connect flow reach the system Wi-Fi settings before the wifi
        // step joins with the camera's current SSID and password; back then returns to the app.
        runner.run("touch:#imgConnectButton", "wait:3000",
                "wifi:" + runner.camera.ssid + "=" + runner.camera.password, "back");
        // Polls while the remaining-shots text is empty, at most 40 × 500 ms = 20 s; the loop ends
        // quietly either way, leaving the assertions to fail if the camera's state never arrived.
        for (int i = 0; i < 40 && text(R.id.txtOpcRemainCount).isEmpty(); i++) {
            runner.run("wait:500");
        }
    }

    /** A downloaded camera firmware waiting for the camera, as the firmware screen leaves it. */
    private void pendingFirmware() throws Exception {
        CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
        // The same file name FirmwareUpdateTest expects to be gone from the files directory after
        // an update.
        File file = new File(app.getFilesDir(), "a.bin");
        try (FileOutputStream o = new FileOutputStream(file)) {
            // 1,500,000 zero bytes; finishedFirmwareUpdateShowsTheCompleteScreen checks that
            // exactly this many reach the camera.
            o.write(new byte[1500000]);
        }
        // Stored from file.length() rather than a constant, so the recorded size always matches
        // the file written above.
        app.getPreferences().putLong("KEY:app.FirmupSize", file.length());
        app.getPreferences().putInt("KEY:app.FirmupDataType", 1);
    }

    /**
     * The default locale here is not Japanese, so the news tab's layout is hidden; the 3000 ms
     * wait after the apps tab lets its fragment attach.
     */
    @Test
    public void tabsSwitchTheFragmentAndNewsIsHiddenOutsideJapanese() throws Exception {
        runner.launch();
        assertNotNull(tab("TagOpcInfo"));
        assertFalse(shown(R.id.layoutTabNews));
        runner.run("click:#imgTabApps", "wait:3000");
        assertNotNull(tab("TagAppList"));
        runner.run("click:#imgTabOpc");
        assertNotNull(tab("TagOpcInfo"));
    }

    /**
     * The ja qualifier changes the locale for this test only, and with it the news tab becomes
     * visible.
     */
    @Test
    @Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
    public void newsTabIsShownAndOpensInJapanese() throws Exception {
        runner.launch();
        assertTrue(shown(R.id.layoutTabNews));
        runner.run("click:#imgTabNews");
        assertNotNull(tab("TagNewsWeb"));
    }

    @Test
    public void connectWakesTheCameraOverBluetoothThenJoinsItsWifi() throws Exception {
        // Starting with the camera off makes the connect go through waking it; poweredOn being
        // true afterwards proves the wake happened.
        runner.camera.poweredOn = false;
        connect();
        String s = printed.toString();
        // The Wi-Fi settings belong to another app, so the runner only logs the intent; passing s
        // as the message prints the whole log when the check fails.
        assertTrue(s, s.contains("intent for another app: Intent { act=android.settings.WIFI_SETTINGS }"));
        assertTrue(runner.camera.poweredOn);
        assertTrue(shown(R.id.layoutConnect));
        assertTrue(shown(R.id.imgOpcBatteryHi));
        assertEquals("850", text(R.id.txtOpcRemainCount));
        assertEquals("01:02:05", text(R.id.txtOpcRemMovie));
        assertEquals("play", runner.camera.mode);
        assertFalse(runner.camera.utcTime.isEmpty());
    }

    @Test
    public void withoutBluetoothTheConnectGoesStraightToWifi() throws Exception {
        // With no Bluetooth radio nothing can wake the camera, yet the connection still completes
        // and the camera receives the push-event start on port 65000.
        runner.radios.bluetooth("none");
        connect();
        assertTrue(shown(R.id.layoutConnect));
        assertEquals("850", text(R.id.txtOpcRemainCount));
        assertTrue(runner.camera.received.contains("start_pushevent.cgi?port=65000"));
    }

    @Test
    public void cameraOutOfReachShowsTheNotFoundDialogOnTheNotConnectedView() throws Exception {
        runner.radios.inRange(runner.camera, false);
        runner.launch();
        assertTrue(shown(R.id.layoutNoConnect));
        // 26 s of waiting lets the search give up; the view must still be the not-connected one
        // and the not-found dialog must have been logged.
        runner.run("touch:#imgConnectButton", "wait:26000");
        assertTrue(shown(R.id.layoutNoConnect));
        assertTrue(printed.toString(), printed.toString().contains("dialog: \"Msg air notfound radiowave switch on"));
    }

    @Test
    public void lowBatteryWarnsOnceAndAMissingCardShowsDashes() throws Exception {
        runner.camera.properties.get("BATTERY_LEVEL").value = "WARNING";
        runner.camera.cardStatus = "unmount";
        connect();
        assertTrue(shown(R.id.imgOpcBatteryLow));
        assertEquals("----", text(R.id.txtOpcRemainCount));
        assertEquals("--:--:--", text(R.id.txtOpcRemMovie));
        // Close dismisses the first low-battery dialog; the event then makes the app ask for the
        // state again, giving the second get_state.cgi, and the log emptied by reset shows the
        // unchanged low battery is not warned twice.
        runner.run("click:Close");
        runner.camera.event(120, "");
        printed.reset();
        runner.run("wait:2000");
        assertEquals(2, java.util.Collections.frequency(runner.camera.received, "get_state.cgi"));
        assertFalse(printed.toString(), printed.toString().contains("Msg battery low"));
    }

    @Test
    public void presetMainImageIsKept() throws Exception {
        connect();
        // Opens the image chooser from the image frame and picks the first preset thumbnail.
        runner.run("touch:#layoutMainGuide", "touch:#imgOpcImageFrame", "click:Camera image", "click:#imgMainImageThumb");
        assertTrue(main() instanceof OpcMainContainerActivity);
        // -1 is the default for a missing key, so reading 0 proves a position was written.
        assertEquals(0, ((CameraApplication) main().getApplication()).getPreferences().getInt("KEY:app.MainImagePos", -1));
        assertNotNull(((ImageView) main().findViewById(R.id.imgOpcCenterImage)).getDrawable());
    }

    @Test
    public void pictureFromTheDocumentPickerIsKept() throws Exception {
        connect();
        runner.run("touch:#layoutMainGuide", "touch:#imgOpcImageFrame", "click:Select image");
        // The last intent sent to another app must be the document picker; the pick step then
        // answers it with a file path.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, runner.foreignIntents.get(runner.foreignIntents.size() - 1).getAction());
        runner.run("pick:Pictures/photo.png");
        // The stored path defaults to empty, which never ends with the picked path, so an unsaved
        // choice fails here.
        assertTrue(((CameraApplication) main().getApplication()).getPreferences()
                .getString("KEY:app.MainImagePath", "").endsWith("/Pictures/photo.png"));
        assertTrue(shown(R.id.layoutConnect));
    }

    @Test
    public void declinedFirmwareOfferPowersTheCameraOff() throws Exception {
        pendingFirmware();
        connect();
        // Cancel declines the firmware offer; the app then sends exec_pwoff.cgi and the main
        // screen falls back to not connected.
        runner.run("click:Cancel", "wait:2000");
        assertFalse(runner.camera.poweredOn);
        assertTrue(runner.camera.received.contains("exec_pwoff.cgi"));
        assertTrue(shown(R.id.layoutNoConnect));
    }

    @Test
    public void finishedFirmwareUpdateShowsTheCompleteScreen() throws Exception {
        pendingFirmware();
        connect();
        runner.run("click:Transfer", "wait:8000");  // the camera answers Busy once: asked again 5 s later
        assertTrue(main() instanceof CompleteFirmupActivity);
        // One update run, and all 1,500,000 bytes written by pendingFirmware reached the camera.
        assertEquals(1, runner.camera.firmwareUpdates);
        assertEquals(1500000, runner.camera.firmwareReceived);
        runner.run("click:#txtOpcMainFirupClose");
        assertTrue(shown(R.id.layoutNoConnect));
    }

    @Test
    public void viewerButtonOpensTheStorePageWhenTheViewerIsMissing() throws Exception {
        connect();
        // Kept before the clicks because the top activity changes; isFinishing on it shows the
        // main screen closes itself after sending the intent.
        Activity screen = main();
        runner.run("touch:#layoutMainGuide", "click:#imgOpcViewer", "click:Download", "wait:5000");
        Intent store = runner.foreignIntents.get(runner.foreignIntents.size() - 1);
        assertEquals("market://details?id=jp.garvefen.oaviewer", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void viewerButtonOpensTheInstalledViewer() throws Exception {
        connect();
        Activity screen = main();
        runner.run("install:jp.garvefen.oaviewer", "touch:#layoutMainGuide", "click:#imgOpcViewer");
        Intent viewer = runner.foreignIntents.get(runner.foreignIntents.size() - 1);
        assertEquals("jp.garvefen.oaviewer", viewer.getComponent().getPackageName());
        // The extra's key is found by its suffix; findFirst().get() throws when no key ends that
        // way, failing the test.
        String key = viewer.getExtras().keySet().stream().filter(k -> k.endsWith(":CallingAppPackage")).findFirst().get();
        assertEquals("jp.garvefen.oacentral", viewer.getStringExtra(key));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsOpenGuideSettingsDeviceSettingsWizardAndRemoteControl() throws Exception {
        runner.launch();
        runner.run("click:Start initial setup");
        assertTrue(main() instanceof WizardTopActivity);
        // Closing the wizard asks for confirmation, and Setup cancel returns to the main screen.
        runner.run("click:#layoutWizClose", "click:Setup cancel");
        runner.run("click:#imgHeaderGuide");
        assertTrue(main() instanceof GuideMainActivity);
        runner.run("back");
        runner.run("click:#imgHeaderSetting");
        assertTrue(main() instanceof SettingsMainActivity);
        runner.run("back");
        // The app is already launched, so only the join is needed here rather than connect().
        joinCamera();
        runner.run("touch:#layoutMainGuide");
        // Ok confirms the dialog that comes before the camera's settings open; the remote control
        // below opens the same way.
        runner.run("click:#imgOpcSetting", "click:Ok");
        assertTrue(main() instanceof SettingsOpcActivity);
        runner.run("back", "back");
        runner.run("click:#imgOpcEasyCam", "click:Ok");
        assertTrue(main() instanceof RemoconActivity);
    }
}
