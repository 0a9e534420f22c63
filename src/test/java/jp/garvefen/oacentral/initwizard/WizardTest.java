/*
 * Walks the setup wizard from the app's first run: the pages, Bluetooth pairing, and joining Wi-Fi
 * by QR label or by network and password. runner.camera holds the camera's Bluetooth name,
 * passcode and address, its SSID and password, and the requests it received; tests check those
 * values after the app acts on them. toSearch() reaches the Bluetooth search page; pair() goes on
 * through search and passcode to the page after pairing. title() reads the wizard's page heading
 * and screen() the texts of the top window. The runner is closed after each test.
 */
package jp.garvefen.oacentral.initwizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import app.cysarex.CysaRexDatabase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The setup wizard from the app's first run: pages, Bluetooth pairing, Wi-Fi by QR or by SSID. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WizardTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true));

    @After
    public void stopCamera() {
        // Runs after every test, also one that has closed its runner already.
        runner.close();
    }

    private String screen() {
        // Flattens all texts of the top activity's window into one string for contains checks.
        return AppRunner.texts(runner.top().getWindow().getDecorView());
    }

    private String title() {
        return ((TextView) runner.top().findViewById(R.id.txtWizMesTitle)).getText().toString();
    }

    /** First run: welcome, the wizard, the pages up to the Bluetooth search. */
    private void toSearch() throws Exception {
        runner.launch();
        // The welcome button opens the wizard; three Next taps reach the Bluetooth page when the
        // phone has Bluetooth.
        runner.run("click:Start initial setup", "click:#imgWizNext", "click:#imgWizNext", "click:#imgWizNext");
    }

    /** Search and pair with the set-up camera by its passcode, landing on the next page. */
    private void pair() throws Exception {
        toSearch();
        // Nine seconds lets the search find the camera before the passcode, taken from the camera
        // itself, is typed.
        runner.run("click:Search", "wait:9000", "type:#edtWizBlePass=" + runner.camera.blePasscode, "click:#btnSetWizBle", "wait:1000");
    }

    @Test
    public void pagesFollowThePhonesCameraAndBluetoothWithNextAndBack() throws Exception {
        toSearch();
        assertEquals("Setup turn radiowave on", title());
        assertTrue(screen(), screen().contains("\"Ble settings\"") && screen().contains("\"Search\""));
        runner.run("click:#imgWizPrev");
        assertEquals("Setup enter card", title());
        runner.close();
        // A second runner writing to the same buffer, set up with no Bluetooth before it launches.
        AppRunner noBle = new AppRunner(new PrintStream(printed, true));
        noBle.radios.bluetooth("none");
        // With no Bluetooth the same three Next taps end on "Setup turn opc on", and one more tap
        // reaches the Wi-Fi page.
        noBle.launch().run("click:Start initial setup", "click:#imgWizNext", "click:#imgWizNext", "click:#imgWizNext");
        assertEquals("Setup turn opc on", ((TextView) noBle.top().findViewById(R.id.txtWizMesTitle)).getText().toString());
        noBle.run("click:#imgWizNext");
        assertEquals("Setup set wifi connection", ((TextView) noBle.top().findViewById(R.id.txtWizMesTitle)).getText().toString());
        noBle.close();
    }

    @Test
    public void pairsANewCameraWithNameAndPasscode() throws Exception {
        // An uninitialised camera makes the app ask for a name as well as a passcode and set both
        // on the camera.
        runner.camera.bleInitialised = false;
        toSearch();
        runner.run("click:Search", "wait:9000", "type:#edtWizBleName=MYCAM", "type:#edtWizBlePass=246810",
                "click:#btnSetWizBle", "wait:1000");
        assertEquals("Setup ble connection complete", title());
        assertTrue(screen(), screen().contains("Setup name 2:MYCAM") && screen().contains("Setup passcode 2:246810"));
        assertEquals("MYCAM", runner.camera.bleName);
        assertEquals("246810", runner.camera.blePasscode);
        // Pairing must leave the camera holding the typed name and passcode and marked
        // initialised.
        assertTrue(runner.camera.bleInitialised);
    }

    @Test
    public void setUpCameraTakesOnlyItsSixDigitPasscode() throws Exception {
        toSearch();
        runner.run("click:Search", "wait:9000", "type:#edtWizBlePass=12345");
        // Five digits keep the confirm button disabled; six are needed.
        assertFalse(runner.find("#btnSetWizBle").isEnabled());
        runner.run("type:#edtWizBlePass=654321", "click:#btnSetWizBle", "wait:1000");
        // Six digits that differ from the camera's passcode enable the button but end in the
        // incorrect-passcode dialog.
        assertTrue(printed.toString(), printed.toString().contains("dialog: \"Setup passcode incorrect\""));
        // With the phone's Bluetooth off the session cannot start: an error, and the button stays usable.
        runner.run("click:Close", "bluetooth:off", "click:#btnSetWizBle", "wait:1000");
        assertTrue(printed.toString(), printed.toString().contains("dialog: \"Msg err settings\""));
        // With Bluetooth back on and the right passcode, the same button completes pairing.
        runner.run("click:Close", "bluetooth:on", "type:#edtWizBlePass=" + runner.camera.blePasscode, "click:#btnSetWizBle", "wait:1000");
        assertEquals("Setup ble connection complete", title());
    }

    @Test
    public void qrLabelJoinsTheCamerasWifiAndDoneStoresTheCameraForTheMainScreen() throws Exception {
        // The phone camera is given the camera's label before pairing, so the later QR scan finds
        // it.
        runner.phoneCamera.showLabel(runner.camera);
        pair();
        runner.run("click:#imgWizNext", "click:Start scan qr", "wait:5000");
        assertEquals("Setup wifi connection complete", title());
        assertTrue(screen().contains("Connected to " + runner.camera.ssid));
        // Joining Wi-Fi must have sent the camera the request to switch its link to Wi-Fi.
        assertTrue(runner.camera.received.contains("switch_commpath.cgi?path=wifi"));
        // Five Next taps lead from the Wi-Fi page to the page with Done.
        for (int i = 0; i < 5; i++) runner.run("click:#imgWizNext");
        runner.run("click:Done", "wait:3000");
        assertTrue(runner.top() instanceof OpcMainContainerActivity);
        // The main screen must show "850" and the camera must have been asked for its state.
        assertTrue(screen(), screen().contains("\"850\"") && runner.camera.received.contains("get_state.cgi"));
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        // The five stored values are joined with spaces and must equal the camera's own values in
        // the same order.
        String stored = db.getBleDeviceName() + " " + db.getBlePasscode() + " " + db.getBleAddress() + " " + db.getWifiSsid() + " " + db.getWifiPassword();
        db.close();
        assertEquals(runner.camera.bleName + " " + runner.camera.blePasscode + " " + runner.camera.bleAddress + " "
                + runner.camera.ssid + " " + runner.camera.password, stored);
    }

    @Test
    public void wifiByNetworkAndPasswordSaysWhenThePasswordIsWrong() throws Exception {
        pair();
        // The fallback path: no QR scan, then the Wi-Fi settings list, the camera's network, and a
        // wrong password typed into the focused field.
        runner.run("click:#imgWizNext", "click:Start scan qr", "click:Qr cannot scan", "click:Wifi setting", "wait:1000",
                "click:" + runner.camera.ssid, "type:=wrong-pass", "click:Connect");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the app's connection timeout
        // A short wait after the idle lets the failure dialog appear in the log.
        runner.run("wait:200");
        assertTrue(printed.toString(), printed.toString().contains("dialog: \"Wifi connection failed\""));
        // The retry with the right password starts on the same page, without reopening the list.
        runner.run("click:Close", "type:=" + runner.camera.password, "click:Connect", "wait:6000");
        assertEquals("Setup wifi connection complete", title());
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals(runner.camera.ssid + " " + runner.camera.password, db.getWifiSsid() + " " + db.getWifiPassword());
        db.close();
    }
}
