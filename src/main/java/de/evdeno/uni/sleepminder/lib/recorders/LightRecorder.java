/*
 * Decides whether the room light is on from the default light sensor and reports it as 1 or 0
 * through getEvent. start registers a screen-off receiver and the sensor listener; stop
 * unregisters both. Each reading more than one second after the last decision compares the lux
 * value with a fraction of the sensor's maximum range and sets lightOn. The relative change is
 * only logged.
 */
package de.evdeno.uni.sleepminder.lib.recorders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LightRecorder {
	private final static String TAG = "LightRecorder";
	private SensorEventListener sensorListener = null;
	private Context context = null;
	private static final long TIME_THRESHOLD = 1000;
	private static final float LIGHT_CHANGE_THRESHOLD = .1F;
	private static final double LUX_THRESHOLD = .005;
	private BroadcastReceiver screenOffReceiver = null;
	private Float prevLightBaseline = null;
	private boolean lightOn = false;
	private double maxRange = 10000;

	private long lastLightChangeMillis = 0;

	public boolean start(Context context) {
		this.context = context;

		// After each screen-off broadcast, the light listener is registered again after 2000 ms on
		// the main looper, until stop.
		context.registerReceiver(screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (screenOffReceiver != null) {
								registerSensorListener(LightRecorder.this.context);
							}
						}
					}, 2000);
				}
			}
		}, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		return registerSensorListener(context);
	}

	private boolean registerSensorListener(Context context) {
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (lightSensor != null) {
			// Scales the threshold: a sensor whose maximum is 10000 lux gives 100, so a reading
			// counts as light when above 100 × 0.005 = 0.5 lux.
			maxRange = lightSensor.getMaximumRange() / 100.0;

			// Dropping the old listener first keeps a re-registration after screen-off from
			// leaving two listeners fed.
			if (sensorListener != null) {
				sensorManager.unregisterListener(sensorListener);
			}
			sensorListener = new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {
					// Moves the current wall time by the gap between the event timestamp and
					// System.nanoTime, converting nanoseconds to milliseconds.
					long timeMillis = System.currentTimeMillis()
							+ (event.timestamp - System.nanoTime()) / 1000000L;

					float baseline = event.values[0];
					if (prevLightBaseline == null) {
						prevLightBaseline = baseline;
					}

					float change = (baseline - prevLightBaseline)
							/ prevLightBaseline;
					// With no positive previous value the ratio has no use (zero gives infinity or
					// NaN), so it becomes 1 when light appears and 0 when it stays dark; previous
					// 0 and reading 3 gives 1.
					if (prevLightBaseline <= 0) { // If prev equals zero (max
													// change)
						if (baseline > 0) {
							change = 1;
						} else {
							change = 0;
						}
					}

					long millisSinceLastEvent = timeMillis
							- lastLightChangeMillis;
					// Readings within one second of the last decision are ignored;
					// lastLightChangeMillis starts at 0, so the first reading passes.
					if (millisSinceLastEvent > TIME_THRESHOLD) {
						Log.d(TAG, "Lux: " + baseline + "Light diff:"
								+ change + " elapsed:"
								+ millisSinceLastEvent);
						if (baseline / maxRange > LUX_THRESHOLD) {
							Log.d(TAG, "Light turned ON");
							prevLightBaseline = baseline;
							lightOn = true;
						} else {
							Log.d(TAG, "Light turned OFF");
							prevLightBaseline = baseline;
							lightOn = false;
						}
						lastLightChangeMillis = timeMillis;
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			return sensorManager.registerListener(sensorListener, lightSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// No light sensor: nothing is registered and start reports false.
		return false;
	}

	public int getEvent() {
		Log.d(TAG, "Light is " + (lightOn ? "ON" : "OFF"));
		return lightOn ? 1 : 0;
	}

	public void reset() {
		lightOn = false;
	}

	public void stop(Context context) {
		// Clearing the receiver field also makes a pending delayed re-registration skip its work.
		if (screenOffReceiver != null) {
			context.unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
		if (sensorListener == null) {
			return;
		}
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener);
		sensorListener = null;
	}
}
