package jp.garvefen.oacentral.opcsetting;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jp.garvefen.oacentral.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h900dp")
public class SettingsOpcTest {
    private final AppRunner runner = new AppRunner(System.out);

    @Test
    public void debug() throws Exception {
        runner.pairCamera().launch();
        runner.start(new Intent(RuntimeEnvironment.getApplication(), SettingsOpcActivity.class));
        runner.print();
        runner.run(System.getProperty("steps", "wait:2000").split(";"));
        System.out.println("RECEIVED " + runner.camera.received);
    }
}
