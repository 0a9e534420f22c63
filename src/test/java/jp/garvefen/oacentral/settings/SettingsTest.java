/*
 * Drives the app to check the settings screen, opened from the header icon, and the Guide, share
 * and legal pages reached from it. The runner prints each screen's texts into the shared printed
 * buffer, so every check searches that buffer. Clearing it before the last back steps lets the
 * final check see only what settings prints on return.
 */
package jp.garvefen.oacentral.settings;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.guide.GuideMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app settings from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * Output builds up across the whole test, so earlier screens stay searchable until reset.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true));

    @Test
    public void settingsShowVersionCopyrightGuideShareAndLegalPages() throws Exception {
        runner.pairCamera().launch().run("click:#imgHeaderSetting");
        assertTrue(printed.toString(), printed.toString().contains(
                "\"Version\" \"1.0.0\" \"Copyright\" \"Camera Remote\nCopyright © 2015\" \"Setting\""));
        runner.run("click:Guide");
        assertTrue(runner.top() instanceof GuideMainActivity);
        runner.run("back", "click:Tell a friend about this app");
        // Sharing leaves the app, so the runner records the intent. The first one recorded is a
        // chooser wrapping a mailto SENDTO intent.
        Intent chooser = runner.foreignIntents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        runner.run("click:Legal information", "click:Trademarks");
        assertTrue(printed.toString().contains("\"Trademarks\" \"All company names, product names and service names"));
        runner.run("back", "click:3rd party software");
        assertTrue(printed.toString().contains("Apache HttpComponents HttpClient 4.5.14 and HttpCore 4.4.16\nLicence: Apache License, Version 2.0"));
        runner.run("back", "click:Privacy policy for android");
        assertTrue(printed.toString().contains("\"This app does not collect, store on any server or sell your personal information."));
        // Cleared so the next check sees only the text printed by the two back steps.
        printed.reset();
        runner.run("back", "back");
        assertTrue(printed.toString(), printed.toString().endsWith(
                "screen: \"Guide\" \"Tell a friend about this app\" \"Legal information\" \"Version\" \"1.0.0\" \"Copyright\" \"Camera Remote\nCopyright © 2015\" \"Setting\"\n"));
        runner.run("back");
        // A third back leaves the settings screen.
        assertFalse(runner.top() instanceof SettingsMainActivity);
    }
}
