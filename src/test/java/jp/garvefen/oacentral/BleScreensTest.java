package jp.garvefen.oacentral;

import static org.junit.Assert.*;

import app.cysarex.CysaRexDatabase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two Bluetooth screens nothing in the app starts, started by name as the runner can. */
@RunWith(RobolectricTestRunner.class)
public class BleScreensTest {
    /**
     * The runner's output lands here with autoflush on, so the assertions can read everything
     * printed as soon as a run returns.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true)).pairCamera();

    @After
    public void stopCamera() {
        runner.close();
    }

    @Test
    public void powerOnScreenPowersTheStoredCameraOnAndCloses() throws Exception {
        // Begins powered off, so the check below shows that the screen itself powered the camera
        // on.
        runner.camera.poweredOn = false;
        runner.run("start:.BlePowOnActivity", "wait:3000");
        assertTrue(printed.toString().contains("permission request"));
        assertTrue(runner.camera.poweredOn);
        assertTrue(runner.stack.isEmpty());
    }

    @Test
    public void settingScreenRunsTheCommandsByHandAndStoresTheSsid() throws Exception {
        // Stores an old SSID and closes the database before the screen runs, so the final check
        // shows the screen replaced it.
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        db.updateWifiSsid("OLD-NET");
        db.close();
        runner.camera.bleInitialised = false;
        // A search whose progress is cancelled with Back does not keep the next one's from showing.
        runner.run("start:.BleWifiSettingActivity", "click:#buttBleScan", "back", "wait:6000");
        // Keeps the output length so the next check sees only the second search's output, not the
        // cancelled first one's.
        int before = printed.toString().length();
        runner.run("click:#buttBleScan");
        assertTrue(printed.toString().substring(before).contains("dialog: \"検索中...\""));
        // Joins the camera's own network before Get SSID, so the SSID read back and stored is the
        // camera's.
        runner.run("wait:6000", "type:#editBleName=NEWNAME",
                "type:#editBlePasscode=" + runner.camera.blePasscode, "click:Set", "wait:4000",
                "wifi:" + runner.camera.ssid + "=" + runner.camera.password, "click:Get SSID", "click:#buttOk");
        assertTrue(printed.toString().contains("toast: ID_SET_LOCALNAME"));
        assertEquals("NEWNAME", runner.camera.bleName);
        db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals(runner.camera.ssid, db.getWifiSsid());
        db.close();
    }
}
