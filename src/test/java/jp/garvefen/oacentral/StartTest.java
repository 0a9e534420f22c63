/*
 * Checks the app's start under Robolectric by driving an AppRunner that writes what happens to an
 * in-memory buffer, then checking the order of the printed events and which activity ends on top.
 * Before each test the stored air info is deleted, so a test that does not call storeCamera() sees
 * a first run. storeCamera() saves one camera record, which makes launch end on the main container
 * activity instead of the welcome screen. The main screen's visible tab is identified by the tag
 * of the fragment it added.
 */
package jp.garvefen.oacentral;

import static org.junit.Assert.*;

import android.content.Intent;
import app.cysarex.CysaRexDatabase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jp.garvefen.oacentral.initwizard.WizardTopActivity;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: splash, permissions, then the welcome or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Collects all AppRunner output for the test; the PrintStream on the next line flushes on
     * every println, so toString() already holds each line written.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true));

    @Before
    public void noCamera() {
        // Runs before every test, so the camera.address property is set before any launch.
        System.setProperty("camera.address", "127.0.0.1:9");
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        // Clearing the air info makes each test start with no stored camera, whatever an earlier
        // test saved.
        db.deleteAirInfo();
        db.close();
    }

    private void storeCamera() {
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        // The save must report success, or the later launch would take the first-run path and the
        // test would fail for the wrong reason.
        assertTrue(db.saveAirInfo("CAM-1", "123456", "00:11:22:33:44:55", "CAM-A01-x", "secret12", false));
        db.close();
    }

    @Test
    public void firstRunShowsSplashPermissionsThenWelcomeWhoseButtonOpensTheWizard() throws Exception {
        runner.launch();
        String s = printed.toString();
        // Order check by position in the log; the whole log is the failure message, so a failing
        // run shows what was printed.
        assertTrue(s, s.indexOf("activity: SplashActivity") < s.indexOf("permission request: android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(s, s.indexOf("permission request") < s.indexOf("activity: WelcomeActivity"));
        runner.run("click:Start initial setup");
        assertTrue(runner.top() instanceof WizardTopActivity);
    }

    @Test
    public void storedCameraOpensTheMainScreenOnItsInfoTab() throws Exception {
        storeCamera();
        runner.launch();
        assertTrue(runner.top() instanceof OpcMainContainerActivity);
        assertNotNull(((OpcMainContainerActivity) runner.top()).getFragmentManager().findFragmentByTag("TagOpcInfo"));
    }

    @Test
    public void pageExtraChoosesTheTab() throws Exception {
        storeCamera();
        // An anonymous Intent subclass answers "APP_LIST" for any extra whose name ends in
        // ":DisplayPage" and defers every other name to the real extras.
        runner.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class) {
            @Override
            public String getStringExtra(String name) {
                return name.endsWith(":DisplayPage") ? "APP_LIST" : super.getStringExtra(name);
            }
        });
        assertTrue(runner.top() instanceof OpcMainContainerActivity);
        // "TagAppList" instead of "TagOpcInfo" shows the extra overrode the default tab.
        assertNotNull(((OpcMainContainerActivity) runner.top()).getFragmentManager().findFragmentByTag("TagAppList"));
    }
}
