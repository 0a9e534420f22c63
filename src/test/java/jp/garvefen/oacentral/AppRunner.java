package jp.garvefen.oacentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    public AppRunner(PrintStream out) {
        this.out = out;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the launcher activity as the system would. */
    public AppRunner launch() {
        return launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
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
            case "launch": launch(); break;
            case "click": click(arg); break;
            case "type": {
                int eq = arg.indexOf('=');
                ((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "start": start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    arg.startsWith(".") ? "jp.garvefen.oacentral" + arg : arg)); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
        print();
    }

    public void click(String what) {
        View v = find(what);
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
            if (c.isClickable() && c.isEnabled()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    public void back() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.onBackPressed();
                return;
            }
        }
        top().onBackPressed();
    }

    /** Lets time pass on the main looper while the app's background threads run. */
    public void waitFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            follow();
        }
    }

    public void shot(String path) throws Exception {
        View v = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.getWindow().getDecorView().draw(new Canvas(b));
        }
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("saved " + path);
    }

    /** A view by "#idName" or by its text, in the showing dialogs first, then on the screen. */
    public View find(String what) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = what.startsWith("#") ? root.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(what.substring(1), "id", "jp.garvefen.oacentral")) : findText(root, what);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("not on screen: " + what);
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper a little, following started and finished activities. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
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
            out.println("intent for another app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.size() - 1);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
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
                shadowOf(parent.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            parent.restart().resume().windowFocusChanged(true);
        }
    }

    /** Prints the current activity, the screen's texts and buttons, dialogs and new toasts. */
    public void print() {
        Activity top = top();
        out.println("activity: " + (top == null ? "(none)" : top.getClass().getSimpleName()));
        if (top != null) out.println("screen: " + texts(top.getWindow().getDecorView()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) out.println("dialog: " + texts(d.getWindow().getDecorView()));
        }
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
        if (!v.isShown()) return;
        boolean button = v instanceof Button || (v.isClickable() && !(v instanceof EditText));
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if (!text.isEmpty()) {
            b.append(button ? " [" + text + "]" : " \"" + text + "\"");
        } else if (button && v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            b.append(" [#").append(v.getResources().getResourceEntryName(v.getId())).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }
}
