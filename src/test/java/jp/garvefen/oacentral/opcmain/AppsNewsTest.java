/*
 * Checks the Apps tab, filled from the app-list server, and the News tab shown with Japanese
 * settings. Native graphics mode lets downloaded icons decode into real bitmaps. screen() returns
 * the log from the last "screen: " line on, so checks read the latest screen only; web view events
 * are read from the whole log. WebStandIn is set online after each test, since the news error test
 * takes it offline.
 */
package jp.garvefen.oacentral.opcmain;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.settings.SettingsMainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.WebStandIn;

/** The Apps tab (list from the app-list server) and the News tab (Japanese phones). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppsNewsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true));

    @After
    public void online() {
        // Undoes the offline switch of the news error test for later tests.
        WebStandIn.setOnline(true);
    }

    private String screen() {
        String s = printed.toString();
        // Starts at the last screen dump; a log with no "screen: " line gives index -1 and
        // substring throws.
        return s.substring(s.lastIndexOf("screen: "));
    }

    @Test
    public void appListComesFromTheServerSortedWithCachedImagesInBothViews() throws Exception {
        runner.pairCamera().launch().run("click:#imgTabApps", "wait:2000");
        // The three apps must appear in this order, each with its date in M/d/yy and a download
        // button.
        assertTrue(screen(), screen().contains("\"Time Lapse: a shot every few seconds\" \"11/20/15\" [Get it now]"
                + " \"Art Filters: looks for your photos\" \"9/15/15\" [Get it now]"
                + " \"Photo Album: sort your shots into albums\" \"3/1/16\" [Get it now]"));
        assertFalse(screen().contains("Sky Map"));
        // The header list icon switches to the icon grid, which must hold one cell per app.
        runner.run("click:#imgHeaderListIcon", "wait:1000");
        GridView grid = runner.top().findViewById(R.id.gridViewAppIcon);
        assertTrue(grid.isShown());
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView icon = grid.getChildAt(i).findViewById(R.id.imgAppIcon);
            assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        }
        // The app caches each app's pictures in the AppList folder of the cache directory, named
        // by package id.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "AppList");
        for (String id : new String[] {"jp.example.timelapse", "jp.example.artfilter", "jp.example.album"}) {
            // The server's file name is the id's last segment, with artfilter shortened:
            // jp.example.artfilter gives art, so art.jpg and art.png.
            String name = id.substring(id.lastIndexOf('.') + 1).replace("artfilter", "art");
            for (String ext : new String[] {".jpg", ".png"}) {
                try (InputStream server = new URL("http://applist.example/" + name + ext).openStream()) {
                    // Both the .jpg and the .png of each app must equal the server's bytes
                    // exactly.
                    assertArrayEquals(server.readAllBytes(), Files.readAllBytes(new File(dir, id + ext).toPath()));
                }
            }
        }
        runner.run("click:#imgHeaderSetting");
        assertTrue(runner.top() instanceof SettingsMainActivity);
    }

    @Test
    public void openingAnAppLaunchesItWhenInstalledOrOpensItsDownloadPage() throws Exception {
        // Marking jp.example.album installed before launch turns its button into App open.
        runner.pairCamera().run("install:jp.example.album");
        runner.launch().run("click:#imgTabApps", "wait:2000");
        assertTrue(screen(), screen().contains("\"Photo Album: sort your shots into albums\" \"3/1/16\" [App open]"));
        runner.run("click:App open");
        // The first intent sent outside the app must be a launcher intent for the installed
        // package.
        Intent launch = runner.foreignIntents.get(0);
        assertEquals("jp.example.album", launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        // A second launch; foreignIntents keeps the first intent, so the new one is at index 1.
        runner.launch().run("click:#imgTabApps", "wait:2000", "click:Get it now");
        Intent page = runner.foreignIntents.get(1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opened is Time Lapse's, the first listed app still showing Get it now.
        assertEquals("http://applist.example/timelapse.html", page.getDataString());
    }

    @Test
    @Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
    public void japaneseListAndNewsPageWhoseOutsideLinksOpenInTheBrowserAfterTheDialog() throws Exception {
        runner.pairCamera().launch().run("click:#imgTabApps", "wait:2000");
        // With Japanese settings the list shows Japanese titles and leaves out Photo Album.
        assertTrue(screen(), screen().contains("\"タイムラプス：数秒ごとに一枚\""));
        assertFalse(screen().contains("Photo Album"));
        runner.run("click:#imgTabNews");
        // Opening News must load the news site's start page, and the page must finish with HTTP
        // 200.
        assertTrue(printed.toString(), printed.toString().contains("web view loads http://news.example/\n"
                + "web client: onPageFinished http://news.example/ (HTTP 200)"));
        runner.run("link:カメラのファームウェアを更新しました");
        // A link inside the news site returns false from shouldOverrideUrlLoading, so it loads in
        // the web view.
        assertTrue(printed.toString().contains("shouldOverrideUrlLoading http://news.example/firmware.html -> false\n"
                + "web view loads http://news.example/firmware.html\nweb client: onPageFinished"));
        runner.run("link:お知らせ一覧へ", "link:新しいレンズのご案内");
        // A link to another site sends no intent until the dialog is confirmed.
        assertTrue(runner.foreignIntents.isEmpty());
        assertTrue(screen(), screen().contains("dialog: \"View in browser\" [Cancel] [Display]"));
        runner.run("click:Display");
        assertEquals(Intent.ACTION_VIEW, runner.foreignIntents.get(0).getAction());
        assertEquals("http://shop.example/lens", runner.foreignIntents.get(0).getDataString());
    }

    @Test
    @Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
    public void newsLoadErrorShowsNoInternetAndTheSettingsButtonsReturnReloads() throws Exception {
        WebStandIn.setOnline(false);
        runner.pairCamera().launch().run("click:#imgTabNews");
        // Reading the text from resources keeps the check in the phone's language.
        String noInternet = runner.top().getString(R.string.IDS_NO_INTERNET_CONNECTION);
        // Offline, the start page must reach onReceivedError and the screen must show the
        // no-internet text.
        assertTrue(printed.toString(), printed.toString().contains("web client: onReceivedError http://news.example/"));
        assertTrue(screen(), screen().contains(noInternet));
        WebStandIn.setOnline(true);
        runner.run("click:#imgHeaderSetting");
        assertTrue(runner.top() instanceof SettingsMainActivity);
        // Clearing the log means the checks below see only what happened on the way back from
        // settings.
        printed.reset();
        runner.run("back");
        // Going back to the News tab with the connection restored must load the start page again.
        assertTrue(printed.toString(), printed.toString().contains("web view loads http://news.example/\n"
                + "web client: onPageFinished http://news.example/ (HTTP 200)"));
        assertFalse(screen().contains(noInternet));
    }
}
