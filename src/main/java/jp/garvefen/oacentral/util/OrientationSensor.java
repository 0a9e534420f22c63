/*
 * Turns device sensor readings into a coarse orientation of -90, 0, 90 or 180 and reports changes
 * to one OrientationListener. The constructor registers this object for accelerometer, magnetic
 * field and orientation events and reads the display rotation once. Every event stores its values
 * and recomputes the orientation. It uses the orientation sensor's own values once that sensor
 * reports while no nonzero magnetic reading has arrived, and the rotation-matrix path otherwise.
 * The first orientation computed while a listener is set is reported at once, and later changes
 * only after ten further agreeing events; stop unregisters all sensors.
 */
package jp.garvefen.oacentral.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.EventListener;

/**
 * Wrapper class for the orientation sensors
 */

public class OrientationSensor implements SensorEventListener  {
	/**
	 * Listener interface to notify orientation changes.
	 */
	public interface OrientationListener extends EventListener {
		void onOrientationChanged(int orientation);
	}
	
	private SensorManager sensorManager = null;
	/**
	 * Holds the orientation from the previous event; stableCount counts consecutive events that
	 * repeated it.
	 */
	private int lastOrientation = -1;
	/**
	 * Stays -1 until the first report; afterwards it holds the last value passed to the listener.
	 */
	private int reportedOrientation = -1;
	private int stableCount = 0;
	private OrientationListener listener = null;

	private float[] rotationMatrix = new float[16];
	private float[] remappedMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];
	private float[] orientations = new float[3];

	private float[] magneticValues = new float[3], accelerometerValues = new float[3];
	private float[] orientationValues = new float[3];
	private int displayRotation = 0;
	boolean useOrientationSensor = false;
	boolean gotN = false;
	
	public OrientationSensor(Context context) {
		if (this.sensorManager == null) {
			this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			
			// Enable the sensors
			if (null!= this.sensorManager) {
			
				this.sensorManager.registerListener(
			            this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                    SensorManager.SENSOR_DELAY_UI);

				this.sensorManager.registerListener(
			            this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
	                    SensorManager.SENSOR_DELAY_UI);
				
				this.sensorManager.registerListener(
			            this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 
			            SensorManager.SENSOR_DELAY_UI);
			}

			// Get the display rotation
			Display display = ((WindowManager) context
                    .getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // The rotation is read only here, so rotating the display after construction does not
            // change the axis handling.
            this.displayRotation =  display.getRotation();
		}
	}
	
	public void setListener(OrientationListener listener) {
		this.listener = listener;
	}
	
	public void stop() {
		if (this.sensorManager != null) {
			this.sensorManager.unregisterListener(this);
			this.sensorManager = null;
		}
	}	
    
    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            	// Copies are stored because these readings are combined with other sensors'
            	// readings on later events.
            	this.accelerometerValues = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
            	this.magneticValues = event.values.clone();
            	
            	// Only a reading with some nonzero axis sets gotN, which from then on turns the
            	// orientation-sensor path off at the next orientation event.
            	if (0 != event.values[0] || 0 != event.values[1] || 0 != event.values[2]) {
            		this.gotN = true;
            	}
                break;
            case Sensor.TYPE_ORIENTATION:
            	if (0 != event.values[0] || 0 != event.values[1] || 0 != event.values[2]) {
	                this.orientationValues = event.values.clone();
	
	                // The orientation sensor is used only while no magnetic field values have arrived
	                if (!this.gotN) {
	                	this.useOrientationSensor = true;
	                } else {
	                	this.useOrientationSensor = false;
	                }
            	}
                break;
            default:
                break;
        }
        
        // Every sensor's event reaches this point, so stability is counted in events of any type,
        // not just orientation events.
        if (this.useOrientationSensor) {
        	int orientation = 0;
			float roll = this.orientationValues[1];
			// orientationValues[2] is shifted by the display rotation, reduced modulo 360, and
			// values above 180 are lowered by 360. Java's remainder keeps the sign, e.g.
			// ROTATION_180 with -100 gives -190, which stays -190 and maps to 180.
			int azimuth = (int) this.orientationValues[2];
			
			switch(this.displayRotation) {
			case Surface.ROTATION_0:
				azimuth += 90;
				break;
				
			case Surface.ROTATION_90:
				break;
				
			case Surface.ROTATION_180:
				azimuth -= 90;
				break;

			case Surface.ROTATION_270:
				azimuth += 180;
				break;
			}
			azimuth %= 360;
			if (azimuth > 180) {
				azimuth -= 360;
			}

			// Quantizes to 0 within ±45, to 90 or -90 by sign within ±135, and to 180 beyond that;
			// e.g. 120 gives 90.
			if (azimuth <= 45 && azimuth >= -45) {
				orientation = 0;
			} else if (azimuth >= -135 && azimuth <= 135) {
				if (azimuth < -45) {
					orientation = -90;
				} else {
					orientation = 90;
				}
			} else {
				orientation = 180;
			}

			// While nothing has been reported yet, the first computed orientation goes out
			// immediately whenever a listener is set.
			if (-1 == this.reportedOrientation) {
				// Force reporting of the orientation on start-up
				if (null != this.listener) {
					this.listener.onOrientationChanged(orientation);
					reportedOrientation = orientation;
				}
			}
						
			if (this.lastOrientation != orientation) {
				this.stableCount = 0;
			} else { 
				++this.stableCount;
				
				// The report fires once per stable run, when the count reaches exactly 10, and
				// only if the value differs from the last one reported.
				if (idSetOrientationWaitCount == this.stableCount) {
					if (null != this.listener && this.reportedOrientation != orientation) {
						this.listener.onOrientationChanged(orientation);
						this.reportedOrientation = orientation;
					}
				}
			}
			this.lastOrientation = orientation;
		} else {
			if (null != magneticValues && null != accelerometerValues) {
				
				int xAxis = SensorManager.AXIS_X;
				int yAxis = SensorManager.AXIS_Y;
				// Device axes are remapped by display rotation before orientation is taken; an
				// unlisted rotation falls through to the ROTATION_0 mapping.
				switch (this.displayRotation)
				{
				default:	
				case Surface.ROTATION_0:
					xAxis = SensorManager.AXIS_X;
					yAxis = SensorManager.AXIS_Z;
					break;
					
				case Surface.ROTATION_90:
					xAxis = SensorManager.AXIS_Z;
					yAxis = SensorManager.AXIS_MINUS_X;
					break;
					
				case Surface.ROTATION_180:
					xAxis = SensorManager.AXIS_MINUS_X;
					yAxis = SensorManager.AXIS_MINUS_Z;
					break;
					
				case Surface.ROTATION_270:
					xAxis = SensorManager.AXIS_MINUS_Z;
					yAxis = SensorManager.AXIS_X;
					break;
				}

				// Compute the values for pitch and roll
				SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.accelerometerValues, this.magneticValues);
					
				SensorManager.remapCoordinateSystem(rotationMatrix, xAxis, yAxis, remappedMatrix);
				// getOrientation writes azimuth, pitch and roll in radians to indices 0, 1 and 2
				// of orientations.
				SensorManager.getOrientation(remappedMatrix, orientations);

				// A pitch above 60 and up to 150 degrees sets vertical, which resets the stable
				// count below so no change is reported while it holds.
				boolean vertical = isTiltInRange(orientations[1]);
				int orientation = mapRollToOrientation(orientations[2]);

				if (-1 == this.reportedOrientation) {
					// Force reporting of the orientation on start-up
					if (null != this.listener) {
						this.listener.onOrientationChanged(orientation);
						reportedOrientation = orientation;
					}
				}
				
				// Notify only if we are observing changes in orientation
				// sufficiently long enough to be pretty sure they are final
				if (this.lastOrientation != orientation || vertical) {
					this.stableCount = 0;
				} else { 
					++this.stableCount;
					
					if (idSetOrientationWaitCount == this.stableCount) {
						if (null != this.listener && this.reportedOrientation != orientation) {
							this.listener.onOrientationChanged(orientation);
							this.reportedOrientation = orientation;
						}
					}
				}
				this.lastOrientation = orientation;
			}
		}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }
    
    public int getReportedOrientation() {
		return this.reportedOrientation;
	}

	/**
	 * The number of consecutive agreeing events needed before a change is reported.
	 */
	private final int idSetOrientationWaitCount = 10;
	private static final float tiltMinAngle = 60.0f;
	private static final float tiltMaxAngle = 150.0f;
	private static final float rollLandscapeRange = 45.0f;
	private static final float rollPortraitRange = 225.0f;

	/*
	 * Check if the tilt exists in the corresponding range
	 */
	private boolean isTiltInRange(float radiansVal) {
		// The degree value is floored, so 1.2 rad (about 68.75°) becomes 68 and counts as in
		// range; exactly 60 does not count, and 150 does.
		float degVal = (float) Math.floor(Math.toDegrees(radiansVal));
		if (tiltMinAngle < degVal && degVal <= tiltMaxAngle) {
			return true;
		}
		return false;
	}

	/*
	 * Map the roll angle to an orientation in degrees
	 */
	private int mapRollToOrientation(float radiansVal) {
		float degVal = (float) (Math.floor(Math.toDegrees(radiansVal)));

		return quantizeRollAngle(degVal);
	}

	/*
	 * Quantize the roll angle into one of the orientations -90, 0, 90 and 180
	 */
	private int quantizeRollAngle(float angle) {
		// The half-open bands in degrees are (-225,-135] for -90, (-135,-45] for 180, (-45,45] for
		// 90, (45,135] for 0, (135,225] for -90, and 0 otherwise; e.g. a roll of -100 gives 180.
		if (-rollPortraitRange < angle && angle <= -180 + rollLandscapeRange) {
			return -90;
		} else if (-180 + rollLandscapeRange < angle
				&& angle <= -rollLandscapeRange) {
			return 180;
		} else if (-rollLandscapeRange < angle && angle <= rollLandscapeRange) {
			return 90;
		} else if (rollLandscapeRange < angle && angle <= 180
				- rollLandscapeRange) {
			return 0;
		} else if (180 - rollLandscapeRange < angle
				&& angle <= rollPortraitRange) {
			return -90;
		} else {
			return 0;
		}
	}
}
