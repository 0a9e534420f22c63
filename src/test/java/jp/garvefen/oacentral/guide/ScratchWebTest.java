package jp.garvefen.oacentral.guide;

import app.cysarex.CysaRexDatabase;
import jp.garvefen.oacentral.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchWebTest {
    @Test
    public void walk() throws Exception {
        System.setProperty("camera.address", "127.0.0.1:9");
        CysaRexDatabase db = new CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        db.saveAirInfo("CAM-1", "123456", "00:11:22:33:44:55", "CAM-A01-x", "secret12", false);
        db.close();
        AppRunner r = new AppRunner(System.out).launch();
        if (System.getProperty("steps1") != null) {
            r.run(System.getProperty("steps1").split(";"));
            System.out.println("BACKSTACK " + r.top().getFragmentManager().getBackStackEntryCount() + " saved " + r.top().getFragmentManager().isStateSaved());
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DLG " + d + " " + d.isShowing());
            r.top().onBackPressed();
            System.out.println("BACKSTACK " + r.top().getFragmentManager().getBackStackEntryCount() + " finishing " + r.top().isFinishing());
        }
        r.run(System.getProperty("steps").split(";"));
    }
}
