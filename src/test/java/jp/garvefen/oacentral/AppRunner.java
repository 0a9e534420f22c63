package jp.garvefen.oacentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app under Robolectric: starts the launcher activity,
 * follows the activities the app starts, hands results back, answers permission requests with
 * Allow, and takes a user's steps. After each step it prints what the screen shows.
 */
public class AppRunner {
    public final PrintStream out;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents the app sent to other apps, in order. */
    public final List<Intent> foreignIntents = new ArrayList<>();
    private int toastsSeen;
    private Object lastPermissionRequest;
    /** The camera stand-ins in the phone's reach (the first is camera), and the phone's radios that reach them. */
    public final List<standin.CameraStandIn> cameras = new ArrayList<>();
    public final standin.CameraStandIn camera;
    public final PhoneRadios radios;
    /** The phone's camera (the setup wizard's QR page reads the camera's label through it). */
    public final PhoneCamera phoneCamera = new PhoneCamera();
    /** The phone's accelerometer and magnetic-field sensor (how the phone is held). */
    public final PhoneSensors sensors = new PhoneSensors();
    private static final List<standin.CameraStandIn> running = new ArrayList<>();
    /** A screen of another app started for a result, and what asked for it (null when none). */
    private Intent foreign;
    private final Map<WebView, String> webLoads = new WeakHashMap<>();
    private final Map<WebView, String> webPages = new WeakHashMap<>();

    public AppRunner(PrintStream out) {
        this(out, 1);
    }

    public AppRunner(PrintStream out, int cameraCount) {
        this.out = out;
        standin.WebStandIn.start();
        for (int n = 1; n <= cameraCount; n++) cameras.add(new standin.CameraStandIn(n));
        camera = cameras.get(0);
        synchronized (AppRunner.class) {
            for (standin.CameraStandIn c : running) c.stop();
            running.clear();
            running.addAll(cameras);
        }
        // Camera requests an earlier run left in the app's (static) queue would hold up this one's.
        new camera.control.CameraApi(RuntimeEnvironment.getApplication(), "", 1000).abort();
        try {
            for (standin.CameraStandIn c : cameras) c.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        radios = new PhoneRadios(cameras, out);
        // The phone's shared storage: 4 GiB free (Robolectric reports none by default).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Each run is a new app process: the storage paths the app and the FileProvider keep are
        // found anew.
        ReflectionHelpers.setStaticField(jp.garvefen.oacentral.util.Utilities.class, "baseDir", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        installDocumentPicker();
        // Screen frames run only as the runner lets time pass, so an endless animation (the
        // connect circle) does not keep the looper busy forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the launcher activity as the system would. */
    public AppRunner launch() {
        return launch("");
    }

    /** Starts the launcher activity; "KEY=VALUE" adds that string extra, as another app may. */
    public AppRunner launch(String extra) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        int eq = extra.indexOf('=');
        return launch(eq < 0 ? intent : intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1)));
    }

    /** Starts the launcher activity with the given intent, printing the screens on the way. */
    public AppRunner launch(Intent intent) {
        open(intent, -1);
        print();
        settle();
        print();
        return this;
    }

    public AppRunner start(Intent intent) {
        open(intent, -1);
        settle();
        return this;
    }

    /** Runs the steps one by one, printing the screen after each. */
    public AppRunner run(String... steps) throws Exception {
        for (String step : steps) {
            step(step.trim());
        }
        return this;
    }

    public void step(String step) throws Exception {
        out.println("> " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "launch": launch(arg); break;
            case "click": click(arg); break;
            case "type": {
                int eq = arg.indexOf('=');
                // "type:=TEXT" types into the only text field shown (e.g. a dialog's field with no id).
                ((EditText) (eq == 0 ? find(EditText.class) : find(arg.substring(0, eq)))).setText(arg.substring(eq + 1));
                break;
            }
            case "back": back(); break;
            case "ok": ok(); break;
            case "internet": standin.WebStandIn.setOnline(arg.equals("on")); break;
            case "touch": touch(arg); break;
            case "drag": drag(arg); break;
            case "wifi": radios.userJoins(arg); break;
            case "bluetooth": radios.bluetooth(arg); break;
            case "pick": pick(arg); break;
            case "install": install(arg); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "start": start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    arg.startsWith(".") ? "jp.garvefen.oacentral" + arg : arg)); break;
            case "shot": shot(arg); break;
            case "link": link(arg); break;
            case "swipe": swipe(arg); break;
            case "slide": slide(arg); break;
            default:
                if (!verb.matches("camera\\d*")) throw new IllegalArgumentException("unknown step " + step);
                setCamera(verb, arg);
        }
        settle();
        print();
    }

    public void click(String what) {
        View v = find(what);
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) {
                // A disabled view takes the tap and does nothing, as on a phone.
                if (c.isEnabled()) c.performClick();
                else out.println("not enabled: " + what);
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    public void back() {
        if (foreign != null) {
            returnFromForeign(Activity.RESULT_CANCELED, null);
            return;
        }
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
            return;
        }
        // The Back key as the system sends it: down, then up (the activity's key handlers run).
        Activity a = top();
        boolean stacked = a.getFragmentManager().getBackStackEntryCount() > 0;
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        if (stacked && a.isFinishing()) {
            // Robolectric's onBackPressed only finishes; a phone's first pops the fragment back stack.
            ReflectionHelpers.setField(a, "mFinished", false);
            a.getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Answers the other app's screen (started for a result) with OK; the system's Bluetooth-enable
     * request turns the phone's Bluetooth on first.
     */
    public void ok() {
        if (foreign != null && android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(foreign.getAction())) {
            radios.bluetooth("on");
        }
        returnFromForeign(Activity.RESULT_OK, null);
    }

    /** Ends the run: the app's push-event connection and the camera stand-ins stop. */
    public void close() {
        ((CameraApplication) RuntimeEnvironment.getApplication()).disconnectRemocon();
        for (standin.CameraStandIn c : cameras) c.stop();
    }

    /**
     * "NAME=VALUE" for the camera named "camera" (the first) or "cameraN": a field or property of
     * the stand-in, or inRange (whether the camera is in the phone's reach).
     */
    public void setCamera(String which, String setting) {
        standin.CameraStandIn c = cameras.get(which.equals("camera") ? 0 : Integer.parseInt(which.substring(6)) - 1);
        int eq = setting.indexOf('=');
        String name = setting.substring(0, eq);
        String value = setting.substring(eq + 1);
        if (name.equals("inRange")) radios.inRange(c, Boolean.parseBoolean(value));
        else c.change(name, value);
        radios.tick();
    }

    /** Stores the camera stand-in as the paired camera, as the setup wizard leaves it. */
    public AppRunner pairCamera() {
        app.cysarex.CysaRexDatabase db = new app.cysarex.CysaRexDatabase(RuntimeEnvironment.getApplication()).open();
        db.deleteAirInfo();
        db.saveAirInfo(camera.bleName, camera.blePasscode, camera.bleAddress, camera.ssid, camera.password, false);
        db.close();
        return this;
    }

    /**
     * A tap (down and up) on a view that reads touches: "#idName" at its middle, or
     * "#idName@X,Y" at fractions X,Y of its width and height.
     */
    public void touch(String what) {
        String[] at = (what + "@0.5,0.5").split("@");
        View v = find(at[0]);
        float[] p = point(v, at[1]);
        drag(v, p, p, 0);
    }

    /** A finger drags "#idName@X1,Y1>X2,Y2" on a view, between points at those fractions of it. */
    public void drag(String what) {
        String[] at = what.split("[@>]");
        View v = find(at[0]);
        drag(v, point(v, at[1]), point(v, at[2]), 10);
    }

    private static float[] point(View v, String xy) {
        String[] f = xy.split(",");
        return new float[] {v.getWidth() * Float.parseFloat(f[0]), v.getHeight() * Float.parseFloat(f[1])};
    }

    /**
     * A finger down at one point of the view, moved to the other in this many steps, lifted there:
     * the events go to the view's window at those points, so the topmost view there gets them first.
     */
    private static void drag(View v, float[] from, float[] to, int moves) {
        View window = v.getRootView();
        from = inWindow(v, from.clone());
        to = inWindow(v, to.clone());
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= moves; i++) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / moves, from[1] + (to[1] - from[1]) * i / moves, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + moves * 10 + 10, android.view.MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** Turns a point of the view into its window's: through each view's turn, scale and place, and each parent's scroll. */
    private static float[] inWindow(View v, float[] point) {
        for (View w = v; ; ) {
            w.getMatrix().mapPoints(point);
            point[0] += w.getLeft();
            point[1] += w.getTop();
            if (!(w.getParent() instanceof View)) return point;
            w = (View) w.getParent();
            point[0] -= w.getScrollX();
            point[1] -= w.getScrollY();
        }
    }

    /**
     * Chooses a picture in the document picker the app opened: a file under the phone's shared
     * storage (made as a small picture of one colour if missing), handed back as the picker's
     * document address.
     */
    public void pick(String path) throws java.io.IOException {
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(file)) {
                Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                picture.eraseColor(0xff3f7fbf);
                picture.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        returnFromForeign(Activity.RESULT_OK, new Intent().setData(android.provider.DocumentsContract
                .buildDocumentUri("com.android.externalstorage.documents", "primary:" + path)));
    }

    /** The phone's document picker and the shared-storage documents provider it hands out. */
    private static void installDocumentPicker() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        pm.addActivityIfNotPresent(picker);
        android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            f.addDataType("*/*");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(picker, f);
        ComponentName docs = new ComponentName("com.android.externalstorage", "com.android.externalstorage.ExternalStorageProvider");
        android.content.pm.ProviderInfo provider = pm.addProviderIfNotPresent(docs);
        provider.authority = "com.android.externalstorage.documents";
        provider.exported = true;
        pm.addOrUpdateProvider(provider);
        pm.addIntentFilterForProvider(docs, new android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE));
    }

    /** Installs another app (a launcher activity in that package). */
    public void install(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Leaves the other app's screen, handing its result to the activity that asked. */
    private void returnFromForeign(int resultCode, Intent data) {
        if (foreign == null) throw new IllegalStateException("no other app's screen is open");
        Intent request = foreign;
        foreign = null;
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        shadowOf(top.get()).receiveResult(request, resultCode, data);
        top.restart().resume().windowFocusChanged(true);
    }

    /** Lets time pass on the main looper while the app's background threads run. */
    public void waitFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            phoneCamera.tick(top());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            follow();
        }
    }

    public void shot(String path) throws Exception {
        View v = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (Dialog d : dialogs()) d.getWindow().getDecorView().draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("saved " + path);
    }

    /**
     * A view by "#idName" or by its text, "[N]" after it for the N-th shown one (from 1). While a
     * dialog shows, only in it (dialogs are modal), else on the screen.
     */
    public View find(String what) {
        Matcher m = Pattern.compile("(.*?)(?:\\[(\\d+)])?").matcher(what);
        m.matches();
        String name = m.group(1);
        int id = name.startsWith("#") ? RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name.substring(1), "id", "jp.garvefen.oacentral") : View.NO_ID;
        List<View> found = shown(v -> id != View.NO_ID ? v.getId() == id
                : v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString().trim()));
        int n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        if (found.size() < n) throw new IllegalArgumentException("not on screen: " + what);
        return found.get(n - 1);
    }

    /** The first shown view of this class, in the dialog shown last, else on the screen. */
    public View find(Class<? extends View> type) {
        List<View> found = shown(type::isInstance);
        if (found.isEmpty()) throw new IllegalArgumentException("not on screen: " + type.getSimpleName());
        return found.get(0);
    }

    /** The shown views that match, in the dialog shown last (it takes the touches), else on the screen. */
    private List<View> shown(java.util.function.Predicate<View> match) {
        List<Dialog> dialogs = dialogs();
        List<View> found = new ArrayList<>();
        matching(dialogs.isEmpty() ? top().getWindow().getDecorView()
                : dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), match, found);
        return found;
    }

    private static void matching(View v, java.util.function.Predicate<View> match, List<View> found) {
        if (!v.isShown()) return;
        if (match.test(v)) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            matching(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    /** The dialogs showing over the top screen, in the order shown (a closed screen's are gone with it). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == top()) shown.add(d);
        }
        return shown;
    }

    /** Runs the main looper a little, following started and finished activities. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            phoneCamera.tick(top());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            follow();
        }
    }

    private void follow() {
        radios.tick();
        sensors.tick();
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult next = top == null
                    ? null : shadowOf(top).getNextStartedActivityForResult();
            if (next == null) {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null) next = new ShadowActivity.IntentForResult(intent, -1);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                open(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing()) {
                    close(i);
                    changed = true;
                    break;
                }
            }
            if (top() != null) grantPermissions(top());
        }
        orient();
        for (ActivityController<? extends Activity> c : stack) webViews(c.get().getWindow().getDecorView());
    }

    /**
     * Turns the phone to the orientation the top screen asks for (upright when it asks for none),
     * as a phone does: a screen laid out the other way is started again (it handles no
     * configuration change itself), its state saved and restored.
     */
    private void orient() {
        Activity a = top();
        if (a == null || foreign != null) return;
        int wanted = turn(a.getRequestedOrientation());
        if (ReflectionHelpers.<android.content.res.Configuration>getField(a, "mCurrentConfig").orientation == wanted) return;
        android.os.Bundle state = new android.os.Bundle();
        stack.get(stack.size() - 1).pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> again = Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        stack.set(stack.size() - 1, again.windowFocusChanged(true));
    }

    /** Turns the phone for a screen's requested orientation; returns the phone's orientation. */
    private static int turn(int requested) {
        boolean land = android.content.pm.ActivityInfo.isFixedOrientationLandscape(requested);
        int wanted = land ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT;
        if (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation != wanted) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        }
        return wanted;
    }

    private void grantPermissions(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null || request == lastPermissionRequest) return;
        lastPermissionRequest = request;
        out.println("permission request: " + String.join(", ", request.requestedPermissions) + " -> Allow");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void open(Intent intent, int requestCode) {
        ComponentName c = intent.getComponent();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return;
        if (c == null || !c.getPackageName().equals("jp.garvefen.oacentral")) {
            foreignIntents.add(intent);
            if (requestCode >= 0 && foreign == null && !stack.isEmpty()) {
                foreign = intent;
                stack.get(stack.size() - 1).pause().stop();
            }
            out.println("intent for another app: " + describe(intent) + fileOf(intent));
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.size() - 1);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            // The new screen opens with the phone upright: no screen of the app fixes an orientation
            // in the manifest (one it asks for later turns the phone then).
            turn(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            controller.windowFocusChanged(true);
            if (!stack.isEmpty()) {
                Activity below = stack.get(stack.size() - 1).stop().get();
                // android:noHistory: once it has started another screen, it is gone.
                if ((ReflectionHelpers.<android.content.pm.ActivityInfo>getField(below, "mActivityInfo").flags
                        & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0) below.finish();
            }
            stack.add(controller);
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        boolean wasTop = index == stack.size();
        ShadowActivity finished = shadowOf(controller.get());
        controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(parent.get()).receiveResult(controller.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
            }
            parent.restart().resume().windowFocusChanged(true);
        }
    }

    /** An intent with its whole data address and its string extras (a chooser's inner intent's too). */
    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(intent.toInsecureString());
        for (String key : intent.getExtras() == null ? java.util.Set.<String>of() : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value instanceof CharSequence) b.append(' ').append(key).append("=\"").append(value).append('"');
            if (value instanceof Intent) b.append(' ').append(key).append('=').append(describe((Intent) value));
        }
        return b.toString();
    }

    /** The name and size of the file a content: address hands to another app (a viewer). */
    private static String fileOf(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !"content".equals(uri.getScheme())) return "";
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return " file: none";
            return " file: " + c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    + " (" + c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)) + " bytes)";
        } catch (RuntimeException e) {
            return " file: unreadable (" + e + ")";
        }
    }

    /**
     * Plays the web engine Robolectric's WebView lacks: each address the app loads is fetched
     * (through the hosts file, so from the stand-ins) and the WebViewClient gets what a page load
     * calls; both are printed. The page enters the view's history, its {@code <title>} is the view's
     * title, and goBack/goForward load the page they go to.
     */
    private void webViews(View v) {
        if (v instanceof WebView) {
            WebView w = (WebView) v;
            // The page the view goes to: the one last loaded, or the one goBack/goForward went to.
            String url = w.getUrl();
            if (url == null || url.equals(webLoads.put(w, url))) return;
            out.println("web view loads " + url);
            android.webkit.WebHistoryItem current = w.copyBackForwardList().getCurrentItem();
            if (current == null || !url.equals(current.getUrl())) shadowOf(w).pushEntryToHistory(url);
            ((standin.WebViewTitle) shadowOf(w)).title = null;  // the address, until the page gives its own
            WebViewClient client = shadowOf(w).getWebViewClient();
            if (client == null || !url.startsWith("http")) return;
            client.onPageStarted(w, url, null);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                webPages.put(w, page);
                Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
                if (title.find()) ((standin.WebViewTitle) shadowOf(w)).title = title.group(1);
                out.println("web client: onPageFinished " + url + " (HTTP " + c.getResponseCode() + ")");
                client.onPageFinished(w, url);
            } catch (IOException e) {
                out.println("web client: onReceivedError " + url + " (" + e + ")");
                client.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Taps the link with this text on the page a visible WebView shows. */
    public void link(String text) {
        for (Map.Entry<WebView, String> page : webPages.entrySet()) {
            Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(page.getValue());
            if (!page.getKey().isShown() || !m.find()) continue;
            WebViewClient client = shadowOf(page.getKey()).getWebViewClient();
            boolean handled = client != null && client.shouldOverrideUrlLoading(page.getKey(), m.group(1));
            out.println("web client: shouldOverrideUrlLoading " + m.group(1) + " -> " + handled);
            if (!handled) page.getKey().loadUrl(m.group(1));
            return;
        }
        throw new IllegalArgumentException("no link on a shown page: " + text);
    }

    /** A view its parent has scrolled sideways out of sight (a pager's other pages). */
    private static boolean scrolledAway(View v) {
        if (!(v.getParent() instanceof ViewGroup)) return false;
        ViewGroup p = (ViewGroup) v.getParent();
        return p.getWidth() > 0 && (v.getRight() <= p.getScrollX() || v.getLeft() >= p.getScrollX() + p.getWidth());
    }

    /** Swipes the view from right to left (to a pager's next page), as a finger would. */
    public void swipe(String what) {
        View v = find(what);
        drag(v, point(v, "0.9,0.5"), point(v, "0.2,0.5"), 10);
        for (int i = 0; i < 50; i++) {  // the frames that run the scroll to its end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            v.computeScroll();
        }
    }

    /** Slides a slider (a SeekBar) from its start to its end with a finger. */
    public void slide(String what) {
        View v = find(what);
        drag(v, new float[] {1, v.getHeight() / 2f}, new float[] {v.getWidth() - 1, v.getHeight() / 2f}, 10);
    }

    /** Prints the current activity, the screen's texts and buttons, dialogs and new toasts. */
    public void print() {
        Activity top = top();
        out.println("activity: " + (top == null ? "(none)" : top.getClass().getSimpleName()));
        if (top != null) out.println("screen: " + texts(top.getWindow().getDecorView()));
        for (Dialog d : dialogs()) out.println("dialog: " + texts(d.getWindow().getDecorView()));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            out.println("toast: " + (t.getView() != null ? texts(t.getView())
                    : ReflectionHelpers.getField(shadowOf(t), "text")));
        }
    }

    /** The visible texts of a view tree; buttons and clickable views in brackets. */
    public static String texts(View root) {
        StringBuilder b = new StringBuilder();
        collect(root, b);
        return b.toString().trim();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown() || scrolledAway(v)) return;
        boolean button = v instanceof Button || (v.isClickable() && !(v instanceof EditText));
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if (!text.isEmpty()) {
            b.append(button ? " [" + text + "]" : " \"" + text + "\"");
        } else if (button && v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            b.append(" [#").append(v.getResources().getResourceEntryName(v.getId())).append(']');
        }
        if (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked()) b.append(" (checked)");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }
}
