package jp.garvefen.oacentral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would and takes the steps given in -Dsteps, separated by ';'
 * (see README). Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        AppRunner runner = new AppRunner(System.out);
        if (System.getProperty("lang") != null) RuntimeEnvironment.setQualifiers("+" + System.getProperty("lang"));
        if (Boolean.getBoolean("paired")) runner.pairCamera();
        if (Boolean.getBoolean("qr")) runner.phoneCamera.showLabel(runner.camera);
        runner.launch();
        runner.run(System.getProperty("steps", "").isEmpty() ? new String[0] : System.getProperty("steps").split(";"));
    }
}
