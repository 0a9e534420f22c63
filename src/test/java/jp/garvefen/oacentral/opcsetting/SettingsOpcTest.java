/*
 * Exercises the camera's settings screens reached through the main screen's device-settings
 * button, then checks what the camera received: its property values, settings counters, power
 * state, names and password. openSettings() launches, connects, shows the main guide layout and
 * opens the settings; openSettingsConnected() is its last part alone, for a test that reconnects
 * inside the running app. Screen and dialog contents are read back from the captured log through
 * last(), which returns the newest line with a given start. Tests that turn the camera off end by
 * checking disconnectedMainScreen().
 */
package jp.garvefen.oacentral.opcsetting;

import static org.junit.Assert.*;

import app.cysarex.CysaRexDatabase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.CameraStandIn;

/** The camera's settings screens, reached from the main screen's device-settings button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
public class SettingsOpcTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true)).pairCamera();
    /**
     * The same object as runner.camera, so values set here are the ones the app talks to.
     */
    private final CameraStandIn camera = runner.camera;

    @After
    public void stopCamera() {
        runner.close();
    }

    /** Launch, connect to the camera, open the device settings and confirm. */
    private void openSettings() throws Exception {
        runner.launch();
        connect();
        runner.run("touch:#layoutMainGuide");
        openSettingsConnected();
    }

    private void openSettingsConnected() throws Exception {
        // Ok confirms the dialog shown before the settings; 1500 ms lets the settings activity
        // open before its type is checked.
        runner.run("click:#imgOpcSetting", "click:Ok", "wait:1500");
        assertTrue(runner.top() instanceof SettingsOpcActivity);
    }

    private void connect() throws Exception {
        runner.run("touch:#imgConnectButton", "wait:3000", "wifi:" + camera.ssid + "=" + camera.password, "back");
        // Polls until the device-settings button shows, at most 20 × 500 ms = 10 s, then returns
        // either way; camera.password is read at call time, so after a password change the new one
        // is used.
        for (int i = 0; i < 20 && !runner.top().findViewById(R.id.imgOpcSetting).isShown(); i++) runner.run("wait:500");
    }

    /** What the last printed line with this start showed. */
    private String last(String start) {
        String s = printed.toString();
        // Searching with a leading newline matches whole lines only, so the start text inside a
        // line is skipped; a line at the very beginning of the log has no newline before it and is
        // not found.
        int i = s.lastIndexOf("\n" + start);
        // The result drops that newline and stops before the next one; it is empty when no such
        // line exists.
        return i < 0 ? "" : s.substring(i + 1, s.indexOf('\n', i + 1));
    }

    private String value(String property) {
        // Reads the camera's current value of a named property; a name with no entry makes get
        // return null and this line throw.
        return camera.properties.get(property).value;
    }

    private boolean disconnectedMainScreen() {
        return runner.top() instanceof OpcMainContainerActivity && runner.top().findViewById(R.id.layoutNoConnect).isShown();
    }

    /**
     * The slide on the power-off control turns the camera off and goes all the way back to the
     * not-connected main screen.
     */
    @Test
    public void topShowsTheCameraAndItsSliderPowersTheCameraOffBackToANotConnectedMainScreen() throws Exception {
        openSettings();
        assertTrue(last("screen:"), last("screen:").contains("\"Turn off\" \"Slide to turn the camera off\""));
        runner.run("slide:#sbPowerOff", "wait:500");
        assertFalse(camera.poweredOn);
        assertTrue(disconnectedMainScreen());
    }

    @Test
    public void generalSendsTimeSleepSoundLensResetLevelCardAndImageQualityToTheCamera() throws Exception {
        openSettings();
        runner.run("click:General", "wait:1000", "click:Date and time", "wait:500");
        // Date and time sends the phone's clock; the camera's value then has the form eight
        // digits, T, six digits.
        assertTrue(camera.utcTime.matches("\\d{8}T\\d{6}"));
        assertTrue(last("dialog:").contains("Msg datetime setting complete"));
        runner.run("click:Ok", "click:Sleep");
        // The sleep dialog ticks the camera's current value, 5min at the start.
        assertEquals("dialog: \"Sleep\" \"1min\" \"3min\" \"5min\" (checked) \"10min\" [Cancel]", last("dialog:"));
        // Each choice is followed by a wait so the camera has applied it before its values are
        // checked.
        runner.run("click:10min", "wait:500", "click:Beep sound", "click:Off", "wait:500", "click:Lens reset", "wait:500");
        assertEquals("10", value("SLEEP"));
        assertEquals("OFF", value("SOUND_VOLUME_LEVEL"));
        assertEquals("OFF", value("LENS_RESET"));
        assertTrue(last("screen:"), last("screen:").contains("\"Lens reset\" \"Level adjust\" \"Sleep\" \"10min\" \"Beep sound\" \"Off\""));

        // Level adjust: calibrate to the current position, then reset to default, each confirmed
        // with Ok.
        runner.run("click:Level adjust", "wait:500", "click:Adjusts 0 level to current position", "click:Ok");
        assertEquals("calibrated", camera.settings.levelZero);
        runner.run("click:Ok", "click:Resets to default", "click:Ok");
        assertEquals("default", camera.settings.levelZero);
        assertTrue(last("dialog:").contains("Msg reset complete"));

        // Cancel on the erase dialog leaves the count at 120; the second attempt clicks the row
        // and then the dialog's button with the same label.
        runner.run("click:Ok", "back", "wait:500", "click:Card setup", "wait:500", "click:Image all erase", "click:Cancel");
        assertEquals(120, camera.settings.cardImages);
        runner.run("click:Image all erase", "click:Image all erase", "wait:500");
        assertEquals(0, camera.settings.cardImages);
        assertTrue(last("dialog:").contains("Msg all erase complete"));
        runner.run("click:Ok", "click:Card format", "click:Card format", "wait:500");
        assertEquals(1, camera.settings.cardFormats);
        assertTrue(last("dialog:").contains("Msg formatting complete"));

        // The camera's image size has no label: no row is ticked; after a choice its row is.
        runner.run("click:Ok", "back", "wait:500", "click:Image quality mode", "wait:500", "click:Pixel count");
        assertFalse(last("dialog:"), last("dialog:").contains("(checked)"));
        runner.run("click:5m details", "wait:500", "click:Pixel count");
        assertTrue(last("dialog:"), last("dialog:").contains("\"5m details\" (checked)"));
        runner.run("back", "click:Compression ratio", "click:Superfine", "wait:500", "back", "wait:500");
        // 5m details sets 2560x1920, that is 4,915,200 pixels, and Superfine sets CMP_2_7; the
        // screen then joins both as 5m-Superfine.
        assertEquals("2560x1920", value("IMAGESIZE"));
        assertEquals("CMP_2_7", value("COMPRESSIBILITY_RATIO"));
        assertTrue(last("screen:"), last("screen:").contains("\"Image quality mode\" \"5m-Superfine\""));
    }

    @Test
    public void standaloneChoosersListTheCamerasLabelledValuesTickItsValueAndSendTheChoice() throws Exception {
        openSettings();
        // Setting the release button to picture P sets TAKEMODE to P; the picture mode dialog then
        // lists the labelled values and ticks the camera's current one.
        runner.run("click:Standalone shooting", "wait:1000", "click:Release button", "click:Picture p", "wait:500",
                "click:Picture mode");
        assertEquals("P", value("TAKEMODE"));
        assertEquals("dialog: \"Picture mode\" \"Flat capital\" \"Picture mode natural\" (checked) \"Picture mode monotone\""
                + " \"Portrat\" \"Ifinish\" \"Vivids capital\" \"Scene e portrait\" [Cancel]", last("dialog:"));
        runner.run("click:Picture mode monotone", "wait:500", "click:Pict tone", "click:R red", "wait:500", "click:Wb",
                "click:Wb fluorescent", "wait:500", "click:Wb");
        assertEquals("Monotone", value("COLORTONE"));
        assertEquals("RED", value("MONOTONECOLOR_MONOCHROME"));
        assertEquals("MWB_FLUORESCENCE1", value("WB"));
        // Reopening Wb shows the fluorescent row ticked.
        assertTrue(last("dialog:"), last("dialog:").contains("\"Wb fluorescent\" (checked) \"Wb underwater\""));
        runner.run("back", "click:Iso", "click:400", "wait:500", "click:Aspect", "click:16 9 aspect", "wait:500",
                "click:Raw jpeg", "wait:500");
        assertEquals("400", value("ISO"));
        assertEquals("16_09", value("ASPECT_RATIO"));
        assertEquals("ON", value("RAW"));
        assertTrue(last("screen:"), last("screen:").contains("\"Picture mode\" \"Picture mode monotone\" \"Pict tone\" \"R red\""));
        // Switching the release button to Movie makes the movie quality setting available.
        runner.run("click:Release button", "click:Movie", "wait:500", "click:Movie quality mode", "click:Full hd fine", "wait:500");
        assertEquals("QUALITY_MOVIE_FULL_HD_FINE", value("QUALITY_MOVIE"));
        assertTrue(last("screen:"), last("screen:").contains("\"Movie quality mode\" \"Full hd fine\""));
    }

    @Test
    public void bluetoothNameAndPasscodeFollowTheInputRulesAndAreChangedOnTheCamera() throws Exception {
        openSettings();
        // Typing CAM-2 leaves the name field empty: the whole text is refused, not just the
        // hyphen.
        runner.run("click:Network", "wait:500", "click:Bluetooth", "type:#edtBleName=CAM-2");
        assertEquals("", ((android.widget.EditText) runner.find("#edtBleName")).getText().toString());
        runner.run("type:#edtBleName=CAM 2", "type:#edtBlePass=65432");
        // A five-digit passcode keeps the set button disabled; six digits enable it.
        assertFalse(runner.find("#btnSetBleNamePass").isEnabled());
        runner.run("type:#edtBlePass=654321", "click:#btnSetBleNamePass", "wait:1000");
        assertEquals("CAM 2", camera.bleName);
        assertEquals("654321", camera.blePasscode);
        // The app's own database holds the same name and passcode; it is opened and closed around
        // the reads.
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals("CAM 2", db.getBleDeviceName());
        assertEquals("654321", db.getBlePasscode());
        db.close();
        runner.run("click:Turn off", "wait:500");
        assertFalse(camera.poweredOn);
        assertTrue(disconnectedMainScreen());
    }

    @Test
    public void wifiPasswordChangeIsShownAndTheNewPasswordJoinsThenNetworkChangeTurnsTheCameraOff() throws Exception {
        openSettings();
        runner.run("click:Network", "wait:500", "click:Wifi password", "wait:500");
        // The screen shows the label and the current password run together.
        assertTrue(last("screen:"), last("screen:").contains("\"Passwordcamera01\""));
        runner.run("click:Change", "wait:500");
        // Change gives the camera a new password and turns it off; the dialog then names the new
        // password.
        assertNotEquals("camera01", camera.password);
        assertFalse(camera.poweredOn);
        assertEquals("dialog: \"Msg wifi password changed 2 " + camera.password + "\" [Close]", last("dialog:"));
        runner.run("click:Close", "wait:500");
        // connect() reads camera.password now, so it joins with the new password.
        connect();
        openSettingsConnected();
        runner.run("click:Network", "wait:500", "click:Wifi conection", "click:Wifi speed priority", "wait:500");
        // After speed priority the camera's channel is one of 1, 6 or 11.
        assertTrue(value("WIFI_CH").matches("1|6|11"));
        runner.run("click:Turn off", "wait:500");
        assertFalse(camera.poweredOn);
        assertTrue(disconnectedMainScreen());
    }

    @Test
    public void advancedRunsPixelMappingAndResetsTheCamerasSettings() throws Exception {
        // A non-default sleep before the reset, so the reset's return to 5 is visible.
        camera.properties.get("SLEEP").value = "10";
        openSettings();
        runner.run("click:Advanced", "wait:500", "click:Pixel mapping", "click:Start", "wait:1000");
        assertEquals(1, camera.settings.pixelMappings);
        assertTrue(last("dialog:").contains("Msg pixel mapping complete"));
        // Opc reset is clicked twice: the row, then the confirming button.
        runner.run("click:Ok", "click:Opc reset", "click:Opc reset", "wait:500");
        assertEquals("5", value("SLEEP"));
        runner.run("click:Ok", "back", "click:General", "wait:1000");
        assertTrue(last("screen:"), last("screen:").contains("\"Sleep\" \"5min\""));
    }

    @Test
    public void cardSetupIsOffWhenTheCameraHasNoUsableCard() throws Exception {
        camera.cardStatus = "unmount";
        openSettings();
        runner.run("click:General", "wait:500");
        // The row is found by its label and is disabled while the card is unmounted.
        assertFalse(runner.find("Card setup").isEnabled());
    }
}
