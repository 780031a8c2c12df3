/*
 * Counts body movements from the linear acceleration and rotation vector sensors, at most one
 * count per kind each second, and reports through getEvent whether enough occurred since the last
 * reset. A reading is used only once onAccuracyChanged has reported at least medium accuracy for
 * its sensor; the accuracy fields start at 0, so readings before that report are dropped. start
 * registers this object for both sensors and stop unregisters it.
 */
package de.evdeno.uni.sleepminder.lib.recorders;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class MotionRecorder implements SensorEventListener {
	private static final String TAG = "MotionRecorder";
	private SensorManager sensorManager;
	private Sensor accelerationSensor;
	private Sensor rotationSensor;
	private int accelerationAccuracy;
	private int rotationAccuracy;
	private boolean recording = false;
	private static final float LINEAR_ACCELERATION_MOVEMENT_THRESHOLD = 5;
	private static final float ROTATION_VECTOR_MOVEMENT_THRESHOLD = .8F;
	private long lastAccelerationMovementMillis = 0;
	private long lastRotationMovementMillis = 0;
	private int accelerationMovements = 0;
	private int rotationMovements = 0;
	private static final int MOVEMENTS_THRESHOLD = 1;
	private static final long TIME_THRESHOLD = 1000;
	private float prevRotX = 0, prevRotY = 0, prevRotZ = 0;

	public MotionRecorder(Context context) {
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		accelerationSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		rotationSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long timeMillis = System.currentTimeMillis()
				+ (event.timestamp - System.nanoTime()) / 1000000L;

		if (Sensor.TYPE_LINEAR_ACCELERATION == event.sensor.getType()
				&& accelerationAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// Magnitude of the acceleration vector: x 3, y 4, z 0 gives 5, which is not above the
			// threshold of 5 and is not counted.
			float acceleration = (float) Math.sqrt(x * x + y * y + z * z);
			long timeSinceLastAccEvent = timeMillis-lastAccelerationMovementMillis;
			if (acceleration > LINEAR_ACCELERATION_MOVEMENT_THRESHOLD && timeSinceLastAccEvent > TIME_THRESHOLD) {
				Log.d(TAG, "Linear Acceleration Movement detected:"+acceleration+" elapsed:"+timeSinceLastAccEvent);
				lastAccelerationMovementMillis = timeMillis;
				accelerationMovements++;
			}
		} else if (Sensor.TYPE_ROTATION_VECTOR == event.sensor.getType()
				&& rotationAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// Distance between this and the previous rotation vector, scaled by 1000: a change of
			// 0.001 in x alone gives 1.0, above 0.8. The previous values start at 0, so the first
			// reading is measured from the origin.
			float rotation = (float) Math.sqrt((prevRotX - x) * (prevRotX - x)
					+ (prevRotY - y) * (prevRotY - y) + (prevRotZ - z) * (prevRotZ - z))*1000;
			prevRotX = x;
			prevRotY = y;
			prevRotZ = z;
			long timeSinceLastRotEvent = timeMillis-lastRotationMovementMillis;
			if (rotation > ROTATION_VECTOR_MOVEMENT_THRESHOLD && timeSinceLastRotEvent > TIME_THRESHOLD) {
				Log.d(TAG, "Rotation Movement detected:"+rotation+" elapsed:"+timeSinceLastRotEvent);
				lastRotationMovementMillis = timeMillis;
				rotationMovements++;
			}
		}
	}

	public int getEvent() {
		Log.d(TAG, "Num acceleration movements:" + accelerationMovements
				+ " Num Rotation Movements:" + rotationMovements);
		// A count must exceed 1, so a cycle needs at least two movements of one kind to report 1.
		if (accelerationMovements > MOVEMENTS_THRESHOLD
				|| rotationMovements > MOVEMENTS_THRESHOLD) {
			return 1;
		}
		return 0;
	}

	public void reset() {
		accelerationMovements = 0;
		rotationMovements = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Keeps accuracy per sensor type; changes for other sensors are ignored.
		if (Sensor.TYPE_LINEAR_ACCELERATION == sensor.getType()) {
			accelerationAccuracy = accuracy;
		} else if (Sensor.TYPE_ROTATION_VECTOR == sensor.getType()) {
			rotationAccuracy = accuracy;
		}

	}

	public void start() {
		boolean accListener = sensorManager.registerListener(this,
				accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
		boolean rotListener = sensorManager.registerListener(this,
				rotationSensor, SensorManager.SENSOR_DELAY_GAME);
		// Recording is marked if either sensor registered, so stop unregisters even when only one
		// did.
		this.recording = accListener || rotListener;
	}

	public void stop(Context context) {
		if (!recording) {
			return;
		}
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Removing this listener drops both sensor registrations at once.
		sensorManager.unregisterListener(this);
	}

}
