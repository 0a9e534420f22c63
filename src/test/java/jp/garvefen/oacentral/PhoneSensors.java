package jp.garvefen.oacentral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.WindowManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone's accelerometer and magnetic-field sensor for the runner, which report how the phone
 * is held: upright, its back towards north, turned on its side the way the screen is rotated (a
 * landscape screen, rotation 90: the phone's top to the left). Each tick sends the registered
 * listeners one reading of each.
 */
public class PhoneSensors {
    /** Gravity (m/s^2), the geomagnetic field's northward and downward parts (uT, as in Tokyo). */
    private static final float G = 9.81f, NORTH = 30f, DOWN = 35f;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    public PhoneSensors() {
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetic);
    }

    /** Called as time passes: a reading of each sensor to its listeners. */
    public void tick() {
        // The phone's axis pointing up: y upright, x with the top turned to the left (rotation 90).
        double turn = Math.toRadians(90 * ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation());
        float upX = Math.round(Math.sin(turn));
        float upY = Math.round(Math.cos(turn));
        // The accelerometer reads the lift against gravity; the field points north (out of the
        // phone's back, -z) and down.
        send(accelerometer, G * upX, G * upY, 0);
        send(magnetic, -DOWN * upX, -DOWN * upY, -NORTH);
    }

    private void send(Sensor sensor, float x, float y, float z) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }
}
