package jp.garvefen.oacentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import jp.garvefen.oacentral.util.QRCodeUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import standin.CameraStandIn;

/**
 * The phone's camera for the runner: a back camera with autofocus, the surface a SurfaceView
 * gets (its callbacks told the surface exists), and preview frames handed to the app's one-shot
 * preview callback showing what the phone is pointed at: the QR label of the camera stand-in.
 *
 * <p>The app asks for frames in a loop that posts itself with no delay; Robolectric's looper,
 * whose clock stands still while it runs, would never leave it while frames fail to decode. So the
 * surface is handed over only while a label is in view, and each frame (which then decodes)
 * is handed over before the looper runs again.
 */
public class PhoneCamera {
    private final Map<SurfaceHolder, Set<SurfaceHolder.Callback>> told = new WeakHashMap<>();
    /** The text of the QR label in front of the phone's camera, or null. */
    private String label;

    public PhoneCamera() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Gives the camera stand-in a QR label and points the phone at it: a text the app's own
     * decoding (QRCodeUtils) turns into a network, which becomes the stand-in's network. Returns
     * the text.
     */
    public String showLabel(CameraStandIn camera) {
        Random random = new Random(6);
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        while (true) {
            StringBuilder text = new StringBuilder(String.format("A%02d,", random.nextInt(100)));
            for (int i = 0; i < 8; i++) text.append(chars.charAt(random.nextInt(chars.length())));
            QRCodeUtils.WifiCredentials c;
            try {
                c = QRCodeUtils.decodeQRCode(text.toString());
            } catch (RuntimeException e) {
                continue;
            }
            if (c == null || c.password.isEmpty()) continue;
            showLabel(camera, text.toString());
            return label;
        }
    }

    /**
     * Points the phone at a QR label with this text on the camera stand-in; the network the app's
     * own decoding gives for it becomes the stand-in's (a text it can't decode leaves the network).
     */
    public void showLabel(CameraStandIn camera, String text) {
        label = text;
        QRCodeUtils.WifiCredentials c;
        try {
            c = QRCodeUtils.decodeQRCode(text);
        } catch (RuntimeException e) {
            return;
        }
        if (c == null) return;
        camera.change("ssid", c.ssid);
        camera.change("password", c.password);
    }

    /** Called as time passes, before the looper runs: surfaces and frames for the top screen. */
    public void tick(Activity top) {
        if (top == null || label == null || top.isFinishing()) return;
        surfaces(top.getWindow().getDecorView());
        for (Class<?> c = top.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Camera.class) frame((Camera) ReflectionHelpers.getField(top, f.getName()));
            }
        }
    }

    private void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown()) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            Set<SurfaceHolder.Callback> now = shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks();
            Set<SurfaceHolder.Callback> done = told.computeIfAbsent(holder, h -> new HashSet<>());
            done.retainAll(now);
            for (SurfaceHolder.Callback cb : now.toArray(new SurfaceHolder.Callback[0])) {
                if (done.add(cb)) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** One preview frame (NV21) to a waiting one-shot callback, which the camera then forgets. */
    private void frame(Camera camera) {
        if (camera == null || !shadowOf(camera).isPreviewing()
                || ReflectionHelpers.getField(shadowOf(camera), "previewCallback") == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // The label fills the square the screen asks the user to aim at (the app's focus area).
        int side = Math.min(w, h) * 6 / 10;
        int left = (w - side) / 2;
        int top = (h - side) * 3 / 4;
        try {
            BitMatrix qr = new QRCodeWriter().encode(label, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (qr.get(x, y)) nv21[(top + y) * w + left + x] = 16;
                }
            }
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalStateException(e);
        }
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        callback.onPreviewFrame(nv21, camera);
    }
}
