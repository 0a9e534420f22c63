/*
 * Walks the firmware update from the connected main screen into the device settings' Advanced and
 * Firmware pages, steering the camera's reported firmware, the phone's free storage and whether
 * the web server is reachable. advanced() runs first; checkForUpdate() builds on it and ends with
 * the phone off the camera's Wi-Fi, asking the server. Assertions read the top activity's text
 * views, the camera's received commands and the captured log, usually only the part after a given
 * step. The server's online switch is static and is set back after each test.
 */
package jp.garvefen.oacentral.opcsetting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import jp.garvefen.oacentral.util.Utilities;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import standin.WebStandIn;

/**
 * The firmware update from the main screen (connected, device settings, Advanced, Firmware)
 * against the camera stand-in and the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirmwareUpdateTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true)).pairCamera();

    @After
    public void stop() {
        // Put back online after every test, even a failing one, since
        // noInternetThenAServerErrorShowTheirMessages turns it off through a static call that
        // outlives the test.
        WebStandIn.setOnline(true);
        runner.close();
    }

    /** Launch, connect to the camera, open the device settings' Advanced page. */
    private void advanced() throws Exception {
        runner.launch();
        // Fixed waits rather than polling: 5000 ms after back for the connection, then time for
        // the settings activity and the Advanced page to load; too short and the next click finds
        // no target.
        runner.run("touch:#imgConnectButton", "wait:3000", "wifi:" + runner.camera.ssid + "=" + runner.camera.password,
                "back", "wait:5000", "click:#imgOpcSetting", "click:Ok", "wait:3000", "click:Advanced", "wait:2000");
    }

    /** Advanced, Firmware, Check for update: the phone leaves the camera's Wi-Fi and asks the server. */
    private void checkForUpdate() throws Exception {
        advanced();
        // 13 s after Check for update covers leaving the camera's Wi-Fi and the server's answer.
        runner.run("click:Firmware", "wait:3000", "click:Check for update", "wait:13000");
    }

    private String text(int id) {
        return ((TextView) runner.top().findViewById(id)).getText().toString();
    }

    private String printedSince(String step) {
        String s = printed.toString();
        // Cuts the log at the last echo of the step, written as "> " plus the step, so earlier
        // dialogs of the same kind are not counted; if the step was never echoed, lastIndexOf
        // gives -1 and substring throws.
        return s.substring(s.lastIndexOf("> " + step));
    }

    @Test
    public void firmwareScreenShowsBodyAndLensVersionsAfterTheLensAndSpaceChecks() throws Exception {
        // An extra lens entry makes the firmware page first ask for the lenses to be updated.
        runner.camera.firmware.lenses.add(new String[] {"0B09", "00001000", "LX1"});
        advanced();
        runner.run("click:Firmware", "wait:3000");
        assertTrue(printedSince("click:Firmware"), printedSince("click:Firmware").contains("dialog: \"Msg update lenses"));
        runner.camera.firmware.lenses.remove(1);
        File storage = new File(Utilities.getSaveDir()).getParentFile();
        // 2^20 blocks with only 100 free and available on the storage holding the save directory,
        // so the space check refuses the update.
        ShadowStatFs.registerStats(storage, 1 << 20, 100, 100);
        runner.run("click:Ok", "click:Firmware", "wait:3000");
        assertTrue(printedSince("click:Firmware"), printedSince("click:Firmware").contains("dialog: \"Err update no enough strage"));
        // All blocks free now: the space check passes and the page shows the body and lens
        // versions.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        runner.run("click:Ok", "click:Firmware", "wait:3000");
        assertEquals("CAM-A01", text(R.id.txtFirmCamName));
        assertEquals("1.0", text(R.id.txtFirmCamVer));
        assertEquals("1.0", text(R.id.txtFirmLensVer));
    }

    @Test
    public void checkShowsUpdateAvailableAndUpToDateAndALowBatteryStopsTheUpdate() throws Exception {
        runner.camera.properties.get("BATTERY_LEVEL").value = "LOW";
        checkForUpdate();
        // The check left the camera's network to reach the server.
        assertTrue(printed.toString().contains("wifi: left"));
        assertEquals("CAM-A01\n Ver1.1", text(R.id.txtFirmCamInfo));
        assertEquals("Update enable", text(R.id.txtFirmCamMes));
        assertEquals("LENS 14-42\n Ver", text(R.id.txtFirmLensInfo));
        assertEquals("This is latest", text(R.id.txtFirmLensMes));
        runner.run("click:Update", "click:Agree", "click:Update", "wait:2000");
        assertTrue(printedSince("click:Update"), printedSince("click:Update").contains("dialog: \"Msg battery is not enough to firmup"));
        // A low camera battery stops the update before it starts: the transition progress stays 0.
        assertEquals(0, ((SettingsOpcActivity) runner.top()).getTransitionProgress());
    }

    @Test
    public void wholeUpdateEndsOnTheFinishPageAndTheCameraReportsTheNewVersion() throws Exception {
        checkForUpdate();
        // Disagree on the terms leaves the transition at step 0.
        runner.run("click:Update", "click:Disagree");
        assertEquals(0, ((SettingsOpcActivity) runner.top()).getTransitionStep());
        runner.run("click:Update", "click:Agree", "click:Update", "wait:20000");
        assertTrue(printed.toString().contains("wifi: joined " + runner.camera.ssid));
        // The second split starts at 1,048,576 (2^20) and carries 451,424 bytes, so the send ends
        // at byte 1,500,000.
        assertTrue(runner.camera.received.contains("fwup_sendsplit.cgi?OffsetPos=1048576&Byte=451424"));
        assertEquals(2, java.util.Collections.frequency(runner.camera.received, "fwup_getfirmstatus.cgi"));
        assertEquals(1, runner.camera.firmwareUpdates);
        assertEquals("00001100", runner.camera.firmware.body[1]);
        Activity settings = runner.top();
        assertEquals(9, ((SettingsOpcActivity) settings).getTransitionProgress());
        // The downloaded firmware file is deleted once the update is done.
        assertFalse(new File(settings.getFilesDir(), "a.bin").exists());
        runner.run("click:Close", "wait:2000");
        assertTrue(runner.top() instanceof OpcMainContainerActivity);
        assertTrue(runner.top().findViewById(R.id.layoutNoConnect).isShown());
    }

    @Test
    public void noInternetThenAServerErrorShowTheirMessages() throws Exception {
        runner.camera.firmware.body[0] = "0A99";  // a body the server's catalogue does not know
        WebStandIn.setOnline(false);
        checkForUpdate();
        // 35 s lets the app give up waiting for the internet and show the dialog.
        runner.run("wait:35000");
        assertTrue(printedSince("wait:35000"), printedSince("wait:35000").contains("dialog: \"No internet connection\" [Close] [Retry]"));
        WebStandIn.setOnline(true);
        // Back online, Retry reaches the server, which does not know the body set above and
        // answers 404.
        runner.run("click:Retry", "wait:35000");
        assertTrue(printedSince("click:Retry"), printedSince("click:Retry").contains("dialog: \"Msg failed to connect server 404"));
        assertFalse(printedSince("click:Retry").contains("server -1"));  // the wait for the internet has ended
    }
}
