/*
 * Checks the guide opened from the main screen: picture guides, the Wi-Fi page, the FAQ and the
 * online manual. Every test starts on the guide screen, after the runner pairs a camera, launches
 * and taps the header guide icon. Screen texts are checked in the printed log;
 * runner.foreignIntents holds the intents sent outside the app, and assertViewerShows compares the
 * PDF handed to a viewer with the bytes at its web address. After each test WebStandIn is set
 * online again, so the offline test cannot leave later tests offline.
 */
package jp.garvefen.oacentral.guide;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.initwizard.WizardTopActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.WebStandIn;

/** The guide from the main screen: picture guides, the Wi-Fi page, the FAQ and the online manual. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuideTest {
    /**
     * Every run, click and wait of the runner prints here; tests search this text.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true));

    @Before
    public void openGuide() throws Exception {
        // Each test begins on the guide screen; the chain works because pairCamera() and launch()
        // return the runner.
        runner.pairCamera().launch().run("click:#imgHeaderGuide");
    }

    @After
    public void online() {
        // Resets the offline switch used by the no-internet test.
        WebStandIn.setOnline(true);
    }

    /**
     * Reads a whole stream and closes it through try-with-resources, also when reading throws.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** The PDF the viewer was handed equals what the server holds at the address. */
    private void assertViewerShows(String url) throws Exception {
        // Takes the most recent intent sent outside the app; with none sent, get(-1) throws and
        // the test fails.
        Intent viewer = runner.foreignIntents.get(runner.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        Uri file = viewer.getData();
        // The PDF must reach the viewer through the app's file provider as a content URI, not as a
        // plain file path.
        assertEquals("jp.garvefen.oacentral.fileprovider", file.getAuthority());
        // Both sides are read in full and compared byte for byte, so a truncated download fails.
        assertArrayEquals(bytes(new URL(url).openStream()),
                bytes(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file)));
    }

    @Test
    public void eachPictureGuideShowsItsTitleTextsAndStepDots() throws Exception {
        // Each row holds the title to tap, the description text expected beside the checked title
        // in the log, and the number of step dots.
        String[][] guides = {
            {"Names of parts", "1. Lens mount\n2. Shutter button\n3. Power button\n4. Status lamp", "3"},
            {"Charging the battery", "Connect the USB cable to the camera's USB connector.", "3"},
            {"Inserting a memory card", "Turn the camera off and open the card slot cover.", "3"},
            {"Attaching a lens", "Take the body cap off the camera and the rear cap off the lens.", "6"},
            {"Attaching the air cup", "The air cup holds the camera on the back of the phone. Wipe the phone clean before you attach it.", "7"},
        };
        for (String[] g : guides) {
            // Clearing the log means the check below sees only this guide's output, not an earlier
            // guide's.
            printed.reset();
            runner.run("click:" + g[0]);
            // The printed line must hold the quoted text, the marker (checked), then the quoted
            // title.
            assertTrue(printed.toString(), printed.toString().contains("\"" + g[1] + "\" (checked) \"" + g[0] + "\""));
            RadioGroup dots = runner.top().findViewById(R.id.radioGroupGuideStep);
            assertEquals(Integer.parseInt(g[2]), dots.getChildCount());
            // The test relies on the first page's dot having id 100 and the second 101; a swipe
            // must move the check from one to the other.
            assertEquals(100, dots.getCheckedRadioButtonId());
            runner.run("swipe:#viewPagerGuide");
            assertEquals(101, dots.getCheckedRadioButtonId());
            assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
            // The checked and the unchecked dot must draw different drawable states.
            assertNotEquals(dots.getChildAt(0).getBackground().getCurrent(), dots.getChildAt(1).getBackground().getCurrent());
            // Returns to the guide list so the next row's title can be tapped.
            runner.run("back");
        }
    }

    @Test
    public void wifiGuideButtonOpensTheSetupWizardAndHidesWhenConnected() throws Exception {
        runner.run("click:Connecting over Wi-Fi", "click:Wifi setting");
        assertTrue(runner.top() instanceof WizardTopActivity);
        // Opening the wizard from this page must remove the guide's main activity from the stack.
        assertFalse(runner.stack.stream().anyMatch(c -> c.get() instanceof GuideMainActivity));

        // Starting the guide again with Connected=true must hide the Wi-Fi page's setup button.
        runner.start(new Intent(RuntimeEnvironment.getApplication(), GuideMainActivity.class).putExtra("Connected", true));
        runner.run("click:Connecting over Wi-Fi");
        assertTrue(runner.top() instanceof GuideSettingInfoActivity);
        assertFalse(runner.top().findViewById(R.id.layoutGuideSettingButton).isShown());
    }

    @Test
    public void faqShowsQuestionsAndAnswersAndOpensTheDistributorListPdf() throws Exception {
        runner.run("click:FAQ", "click:Where are my pictures saved?");
        assertTrue(printed.toString().contains("\"Q. Where are my pictures saved?\" \"Pictures are saved on the memory card"));
        // The three-second wait leaves time for the download before the file name is checked.
        runner.run("back", "click:Where can I get the camera serviced?", "click:List of distributors (PDF)", "wait:3000");
        assertTrue(printed.toString(), printed.toString().contains("file: distributors_list_local.pdf"));
        assertViewerShows("http://www.vendor.example/en/support/imsg/digicamera/info/distributors_list_local.pdf");
    }

    @Test
    public void onlineManualLeavesTheCameraWifiAndOpensTheDownloadedManual() throws Exception {
        // Joins the camera's Wi-Fi first, so the test can see the app leave it.
        runner.run("wifi:" + runner.camera.ssid + "=" + runner.camera.password);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // WifiInfo.getSSID() returns the name wrapped in double quotes, so they are removed before
        // comparing.
        assertEquals(runner.camera.ssid, wifi.getConnectionInfo().getSSID().replace("\"", ""));
        runner.run("click:Online manual", "wait:3000");
        // Opening the online manual must leave the camera's network.
        assertNotEquals(runner.camera.ssid, wifi.getConnectionInfo().getSSID().replace("\"", ""));
        assertTrue(printed.toString(), printed.toString().contains("file: manual.pdf"));
        assertViewerShows("http://manuals.example/manual/man_a01_enu.pdf");
    }

    @Test
    public void onlineManualWithoutInternetShowsTheDialogAfterTheTries() throws Exception {
        WebStandIn.setOnline(false);
        // After 15 seconds offline the dialog must not yet show; after 8 more (23 in all) it must.
        runner.run("click:Online manual", "wait:15000");
        assertFalse(printed.toString().contains("No internet connection"));
        runner.run("wait:8000");
        assertTrue(printed.toString(), printed.toString().contains("dialog: \"No internet connection\" [Close]"));
        // No viewer may be opened when the download failed.
        assertTrue(runner.foreignIntents.isEmpty());
        // A second tap tries as many times again.
        runner.run("click:Close");
        // The log length marks where the second tap's output starts, so the check below reads only
        // that part.
        int before = printed.toString().length();
        runner.run("click:Online manual", "wait:15000");
        assertFalse(printed.toString().substring(before).contains("No internet connection"));
    }
}
