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
        AppRunner runner = new AppRunner(System.out, Integer.getInteger("cameras", 1));
        // -Dcamera.NAME=VALUE, -Dcamera2.NAME=VALUE: the cameras as the user finds them.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.matches("camera\\d*\\..+") && !key.equals("camera.address")) {
                runner.setCamera(key.substring(0, key.indexOf('.')), key.substring(key.indexOf('.') + 1) + "=" + System.getProperty(key));
            }
        }
        runner.radios.addNetworks(System.getProperty("wifi.networks", ""));
        if (System.getProperty("lang") != null) RuntimeEnvironment.setQualifiers("+" + System.getProperty("lang"));
        if (Boolean.getBoolean("paired")) runner.pairCamera();
        String qr = System.getProperty("qr", "false");
        if (qr.equals("true")) runner.phoneCamera.showLabel(runner.camera);
        else if (!qr.equals("false")) runner.phoneCamera.showLabel(runner.camera, qr);
        runner.launch();
        runner.run(System.getProperty("steps", "").isEmpty() ? new String[0] : System.getProperty("steps").split(";"));
    }
}
