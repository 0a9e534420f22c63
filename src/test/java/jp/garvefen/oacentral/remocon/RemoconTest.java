/*
 * Drives the remote-control screen: opening it from the connected main screen, live-view frames
 * and their rotation, shooting and saving to the phone, touch autofocus, the zoom panel, warnings
 * and teardown. The camera answers in real time, so tests wait with until(), which lets runner
 * time pass in 200 ms steps, rather than with fixed waits. Checks read the camera's received
 * command list under its lock, the live-view bitmap from the TextureView's shadow, dialogs from
 * Robolectric's shown-dialog list and MediaStore inserts recorded by the content resolver's
 * shadow. Every test starts with openRemote().
 */
package jp.garvefen.oacentral.remocon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import jp.garvefen.oacentral.AppRunner;
import jp.garvefen.oacentral.R;
import jp.garvefen.oacentral.opcmain.OpcMainContainerActivity;
import jp.garvefen.oacentral.view.AfFrameView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import standin.RemoteShooting;
import standin.TextureViewDisplay;

/** The remote-control screen, reached from the app's start (main screen, connected, remote button). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemoconTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AppRunner runner = new AppRunner(new PrintStream(printed, true)).pairCamera();
    /**
     * The camera's remote-shooting part: orientation, focus, zoom, battery and state changes are
     * set through it.
     */
    private final RemoteShooting camera = runner.camera.shooting;

    @After
    public void stopCamera() {
        runner.close();
    }

    /** Launch, connect (Wi-Fi settings, back), then the remote-control button; live view runs. */
    private RemoconActivity openRemote() throws Exception {
        runner.launch();
        // 6000 ms lets the main screen receive the camera's state before the remote button is
        // pressed; Ok confirms the dialog that comes before the remote screen.
        runner.run("touch:#imgConnectButton", "wait:3000",
                "wifi:" + runner.camera.ssid + "=" + runner.camera.password, "back", "wait:6000",
                "click:#imgOpcEasyCam", "click:Ok");
        RemoconActivity remote = (RemoconActivity) runner.top();
        // Ready only once the shutter shows and the live view has drawn a frame.
        until(() -> remote.findViewById(R.id.layoutShutterButton).isShown() && display(remote).shown() != null);
        return remote;
    }

    /** Lets time pass until the condition holds (the camera's replies take real time). */
    private void until(BooleanSupplier condition) throws Exception {
        // At most 100 × 200 ms = 20 s of runner time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) runner.waitFor(200);
        // On failure the whole captured log goes to standard output before the assertion fails.
        if (!condition.getAsBoolean()) System.out.println(printed);
        assertTrue(condition.getAsBoolean());
        runner.print();
    }

    private static boolean dialog(int text) {
        // isShowing filters out dialogs in the list that have since been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches when any text in the dialog's window contains the resource string, so a
            // longer message also counts.
            if (d.isShowing() && AppRunner.texts(d.getWindow().getDecorView()).contains(getString(text))) return true;
        }
        return false;
    }

    private boolean sent(String command) {
        // Reads lock the list itself, so no writer that synchronizes on the same list can change
        // it mid-scan.
        synchronized (runner.camera.received) {
            return runner.camera.received.contains(command);
        }
    }

    private boolean sentStarting(String command) {
        synchronized (runner.camera.received) {
            // Prefix match for commands whose end varies, such as a port or a point.
            return runner.camera.received.stream().anyMatch(c -> c.startsWith(command));
        }
    }

    private static TextureViewDisplay display(RemoconActivity remote) {
        // The live view's shadow keeps the bitmap drawn into it; openRemote treats a null shown()
        // as no frame yet.
        return (TextureViewDisplay) Shadow.extract(remote.findViewById(R.id.liveView));
    }

    private int shownPixel(RemoconActivity remote, float x, float y) {
        Bitmap shown = display(remote).shown();
        // x and y are fractions of the bitmap's size, so 0.5, 0.8 is the middle column four fifths
        // down; both must stay below 1, since 1 lands one pixel past the edge.
        return shown.getPixel((int) (shown.getWidth() * x), (int) (shown.getHeight() * y));
    }

    private static boolean green(int c) {
        // Takes green from bits 8–15, red from 16–23 and blue from 0–7 of the ARGB int and needs
        // green above both by more than 40: 0xFF20A020 has green 160, red and blue 32, so it
        // counts.
        return ((c >> 8) & 0xff) > ((c >> 16) & 0xff) + 40 && ((c >> 8) & 0xff) > (c & 0xff) + 40;
    }

    @Test
    public void liveViewStartsAndItsFramesAreDrawnTurnedByTheirOrientation() throws Exception {
        RemoconActivity remote = openRemote();
        // Entering rec mode with a 640x480 live view, setting the take mode and starting live view
        // on a port are all sent while the screen opens.
        assertTrue(sent("switch_cameramode.cgi?mode=rec&lvqty=0640x0480"));
        assertTrue(sent("set_camprop.cgi?com=set&propname=TAKEMODE"));
        assertTrue(sentStarting("exec_takemisc.cgi?com=startliveview&port="));
        assertEquals("rec", runner.camera.mode);
        assertTrue(remote.findViewById(R.id.layoutShutterButton).isShown());
        runner.run("shot:" + System.getProperty("java.io.tmpdir") + "/remote-live-view.png");
        // The screen is turned to landscape and the phone with it (angle 90): an upright frame
        // (code 1) is drawn upright, the ground below the middle; a frame marked as taken turned
        // (code 6) is turned a quarter clockwise, so the ground lies left of the middle.
        assertTrue(green(shownPixel(remote, 0.5f, 0.8f)) && !green(shownPixel(remote, 0.4f, 0.5f)));
        // The screen is paused (another screen comes over it) and resumed: frames go on being drawn.
        runner.stack.get(runner.stack.size() - 1).pause().resume();
        // Frames are marked with orientation code 6 from now on, so they must turn and the ground
        // move left of the middle.
        camera.orientation = 6;
        until(() -> green(shownPixel(remote, 0.4f, 0.5f)) && !green(shownPixel(remote, 0.5f, 0.8f)));
        // No frame for 30 s (the camera's live view stops; a camera turned off would take its network
        // with it): the timeout dialog.
        runner.camera.commands.get("exec_takemisc.cgi?com=stopliveview").apply(null);
        // 31 s is just past the 30 s without frames.
        runner.run("wait:31000");
        assertTrue(dialog(R.string.IDS_CAMERA_CONNECTION_FAILED));
    }

    @Test
    public void shutterShowsTheRecViewAndSavesTheShotToThePhoneInTheSetSize() throws Exception {
        // Committed before the screen opens, so the save size is in place when the shot is taken.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KEY:setting.SaveSize", "1024x768").commit();
        RemoconActivity remote = openRemote();
        runner.run("touch:#layoutShutterButton");
        until(() -> runner.top() instanceof RecViewActivity);
        assertTrue(sent("exec_takemisc.cgi?com=getrecview"));
        assertTrue(printed.toString().contains(getString(R.string.IDS_OA_RECVIEW_SAVED_CARD)));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(remote.getContentResolver()).getInsertStatements();
        // Exactly one MediaStore insert, into the external images table.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues saved = inserts.get(0).getContentValues();
        assertTrue(saved.getAsString(MediaStore.Images.Media.DATA).endsWith("/OA000001.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the bounds, so width and height are read without loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAsString(MediaStore.Images.Media.DATA), o);
        assertEquals(1024, o.outWidth);
        assertEquals(768, o.outHeight);
        // Close on the rec view closes the remote screen too.
        runner.run("click:Close");
        assertTrue(runner.top() instanceof OpcMainContainerActivity);
    }

    @Test
    public void withoutACardTheShotGoesToThePhoneAtFullSizeBeforeTheRecViewOpens() throws Exception {
        runner.camera.cardStatus = "unmount";
        RemoconActivity remote = openRemote();
        // With the card unmounted the screen warns first; after Ok the camera's destination
        // becomes Wi-Fi, sending shots to the phone.
        until(() -> dialog(R.string.IDS_OA_MSG_NO_CARD));
        runner.run("click:Ok");
        assertEquals("DESTINATION_FILE_WIFI", runner.camera.properties.get("DESTINATION_FILE").value);
        runner.run("touch:#layoutShutterButton");
        until(() -> runner.top() instanceof RecViewActivity);
        assertTrue(printed.toString().contains(getString(R.string.IDS_OA_RECVIEW_SAVED_DEVICE)));
        ContentValues saved = shadowOf(remote.getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAsString(MediaStore.Images.Media.DATA), o);
        // No save size is set in this test, and the saved image is 1600 pixels wide.
        assertEquals(1600, o.outWidth);
    }

    @Test
    public void touchAfSetsLocksAndShowsTheResultThenReleases() throws Exception {
        RemoconActivity remote = openRemote();
        AfFrameView frame = (AfFrameView) remote.findViewById(R.id.imgAfFrame);
        runner.run("touch:#layoutLiveView");
        // Waits for frame type 2; the camera has then received the point assignment, the lock and
        // the release.
        until(() -> frame.getFrameType() == 2);
        assertTrue(sentStarting("exec_takemotion.cgi?com=newassignafframe&point="));
        assertTrue(sent("exec_takemotion.cgi?com=newexecaflock"));
        assertTrue(sent("exec_takemotion.cgi?com=newreleaseaflock"));
        // With the camera unable to focus, the frame reaches type 8 and the camera keeps neither a
        // point nor a lock.
        camera.focusable = false;
        runner.run("touch:#layoutLiveView");
        until(() -> frame.getFrameType() == 8);
        assertNull(camera.afPoint);
        assertFalse(camera.afLocked);
    }

    @Test
    public void zoomPanelShowsTheLensRangeAndZoomsOpticallyThenDigitally() throws Exception {
        RemoconActivity remote = openRemote();
        runner.run("touch:#layoutSettingsTopZoom", "wait:1000");
        View panel = remote.findViewById(R.id.imgZoomPanel);
        assertTrue(panel.isShown());
        // Read by reflection from the panel's fields: the range 14 to 42 matches the LENS 14-42
        // the camera reports.
        assertEquals(14, (int) ReflectionHelpers.getField(panel, "rangeStart"));
        assertEquals(42, (int) ReflectionHelpers.getField(panel, "rangeEnd"));
        assertEquals(400, (int) ReflectionHelpers.getField(panel, "valueEnd"));
        // A finger on the knob at its start (194 of the panel's 232dp), up, still in the lower (optical) half:
        // a longer focal length.
        runner.run("drag:#imgZoomPanel@0.5,0.836>0.5,0.67");
        // Waits until the focal length has passed 14 and the shutter button is enabled again.
        until(() -> runner.camera.focalLength > 14 && remote.findViewById(R.id.layoutShutterButton).isEnabled());
        assertTrue(sentStarting("exec_takemisc.cgi?com=newctrlzoom&ctrl=start&dir=fix&focallen="));
        runner.run("drag:#imgZoomPanel@0.5,0.67>0.5,0.1");  // knob to the top: full optical, then digital
        // Past 42, the lens's end, the zoom goes on digitally, giving digitalZoom above 100.
        until(() -> runner.camera.focalLength == 42 && camera.digitalZoom > 100);
    }

    @Test
    public void warningsForBatteryCardLensHeatAndPhoneStorage() throws Exception {
        RemoconActivity remote = openRemote();
        // Each condition is set on the camera; from the card error on, stateChanged() announces it
        // before the wait for its dialog.
        camera.battery("WARNING");
        until(() -> dialog(R.string.IDS_OA_MSG_BATTERY_LOW));
        runner.run("click:Ok");
        runner.camera.cardStatus = "error";
        camera.stateChanged();
        until(() -> dialog(R.string.IDS_CARD_ERROR));
        runner.run("click:Close");
        runner.camera.cardStatus = "normal";
        // Lens not extended: a progress message asks for it and the zoom control is disabled.
        runner.camera.lensMountStatus = "down";
        camera.stateChanged();
        until(() -> remote.findViewById(R.id.textProgMes).isShown() && getString(R.string.IDS_OA_MSG_EXTEND_LENS)
                .equals(((android.widget.TextView) remote.findViewById(R.id.textProgMes)).getText().toString()));
        assertFalse(remote.findViewById(R.id.layoutSettingsTopZoom).isEnabled());
        runner.camera.lensMountStatus = "normal";
        runner.camera.imagingState = "hightemp";
        camera.stateChanged();
        until(() -> dialog(R.string.IDS_OA_MSG_OSC_TEMPERATUREIS_TOO_HIGH));
        // The camera-off button in the heat dialog powers the camera off and returns to the main
        // screen.
        runner.run("click:" + getString(R.string.IDS_CAMERA_OFF));
        until(() -> runner.top() instanceof OpcMainContainerActivity);
        assertFalse(runner.camera.poweredOn);
    }

    @Test
    public void lowPhoneStorageIsWarnedWhenShotsGoToThePhone() throws Exception {
        // Only 1000 free blocks on external storage, with shots going to the phone because the
        // card is unmounted.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        runner.camera.cardStatus = "unmount";
        openRemote();
        until(() -> dialog(R.string.IDS_OA_NO_ENOUGH_SPACE_IN_DEVICE));
    }

    @Test
    public void backTwiceOrCloseTearsDownAndReturnsToTheMainScreen() throws Exception {
        runner.camera.cardStatus = "unmount";
        openRemote();
        until(() -> dialog(R.string.IDS_OA_MSG_NO_CARD));
        // The first back after the dialog does not leave the remote screen; the second tears it
        // down.
        runner.run("click:Ok", "back");
        assertTrue(runner.top() instanceof RemoconActivity);
        runner.run("back");
        // Waits for stop_pushevent as well as the main screen, since teardown goes on after the
        // screen changes.
        until(() -> runner.top() instanceof OpcMainContainerActivity && sent("stop_pushevent.cgi"));
        assertTrue(sent("exec_takemisc.cgi?com=stopliveview"));
        assertTrue(sent("stop_pushevent.cgi"));
        // Teardown puts the destination back to media, undoing the Wi-Fi destination set when
        // there was no card.
        assertEquals("DESTINATION_FILE_MEDIA", runner.camera.properties.get("DESTINATION_FILE").value);
        assertTrue(standaloneAfterStop());
        // Cleared so the waits below see only the second round's commands.
        runner.camera.received.clear();
        until(() -> runner.top().findViewById(R.id.imgOpcEasyCam).isEnabled());  // the main screen has the camera's state again
        runner.run("click:#imgOpcEasyCam", "click:Ok");
        until(() -> dialog(R.string.IDS_OA_MSG_NO_CARD));
        runner.run("click:Ok");
        assertEquals("rec", runner.camera.mode);
        // The close button tears down the same way as back.
        runner.run("click:#layoutSettingsTopClose");
        until(() -> runner.top() instanceof OpcMainContainerActivity && sent("stop_pushevent.cgi"));
        assertTrue(standaloneAfterStop());
    }

    /** The camera was put back to standalone after push events were stopped (teardown's order). */
    private boolean standaloneAfterStop() {
        synchronized (runner.camera.received) {
            // lastIndexOf gives -1 for an absent command, so a missing standalone switch fails;
            // comparing last occurrences means the latest round is the one checked.
            return runner.camera.received.lastIndexOf("stop_pushevent.cgi")
                    < runner.camera.received.lastIndexOf("switch_cameramode.cgi?mode=standalone");
        }
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
