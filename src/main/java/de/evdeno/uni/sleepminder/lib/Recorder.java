/*
 * Runs one shared sleep recording: while running, a background thread wakes every RECORDING_CYCLE
 * seconds, records the light, noise and motion event flags with the start and current times as one
 * JSON entry, and passes entries in batches to the OutputHandler. start must come before stop,
 * which hands over pending entries and tears down the sensors and the thread. Sampling and stop
 * lock the same instance, so they never overlap.
 */
package de.evdeno.uni.sleepminder.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import de.evdeno.uni.sleepminder.lib.detection.NoiseModel;
import de.evdeno.uni.sleepminder.lib.recorders.AudioRecorder;
import de.evdeno.uni.sleepminder.lib.recorders.LightRecorder;
import de.evdeno.uni.sleepminder.lib.recorders.MotionRecorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recorder {
	private Context context = null;
	private static String TAG = "SleepMinderRecorder";

	private LightRecorder lightRecorder = null;
	private AudioRecorder audioRecorder = null;
	private MotionRecorder motionRecorder = null;
	private JSONArray sleepEntries = new JSONArray();
	private boolean running = false;
	private boolean scheduled = false;
	private Handler customHandler;
	private long startTimeMillis = -1;
	private NoiseModel noiseModel = new NoiseModel();
	/**
	 * In Seconds
	 */
	public static int RECORDING_CYCLE = 5;

	private OutputHandler outputHandler;

	private Recorder(Context context, OutputHandler outputHandler) {
		this.context = context;
		this.outputHandler = outputHandler;
	}

	private static Recorder instance;

	/**
	 * The first call creates the instance; later calls return it and ignore their arguments.
	 */
	public synchronized static Recorder getInstance(Context context,
			OutputHandler outputHandler) {
		if (instance == null) {
			instance = new Recorder(context, outputHandler);
		}
		return instance;
	}

	/**
	 * Returns null until the two-argument overload has run once.
	 */
	public static Recorder getInstance() {
		return instance;
	}

	/**
	 * Each call starts a new background-priority thread; work posted to the returned Handler runs
	 * there.
	 */
	private Handler getCustomHandler() {
		HandlerThread handlerThread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		return new Handler(handlerThread.getLooper());
	}

	/**
	 * The zero delay runs the first sample at once on the new thread; stop relies on the handler
	 * set here.
	 */
	public void start(long startTimeMillis, boolean scheduled) {
		this.startTimeMillis = startTimeMillis;
		this.scheduled = scheduled;
		this.running = true;
		motionRecorder = new MotionRecorder(context);
		motionRecorder.start();
		lightRecorder = new LightRecorder();
		lightRecorder.start(context);
		customHandler = getCustomHandler();
		customHandler.postDelayed(updateTimerThread, 0);
	}

	public void stop() {
		synchronized (Recorder.this) {
			if (lightRecorder != null) {
				lightRecorder.stop(context);
				lightRecorder = null;
			}
			if (audioRecorder != null) {
				audioRecorder.close();
			}
			if (motionRecorder != null) {
				motionRecorder.stop(context);
				motionRecorder = null;
			}
			// The entries not yet saved are saved while running is still set, as dumpData needs.
			dumpData();
			this.running = false;
			customHandler.removeCallbacks(updateTimerThread);
			// The sampling thread ends with the recording; the next start makes a new one.
			customHandler.getLooper().quitSafely();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	private Runnable updateTimerThread = new Runnable() {

		public void run() {
			synchronized (Recorder.this) {
				// Returning here without posting again ends the sampling loop.
				if (!running || startTimeMillis < 0) {
					return;
				}
				if (lightRecorder == null && audioRecorder == null
						&& motionRecorder == null) {
					return;
				}
					long timeInMilliseconds = System.currentTimeMillis();

				long startTime = getStartTimeMillis();
				int lightEvent = lightRecorder != null ? lightRecorder.getEvent()
						: -1;
				// Stays -1 while no audio recorder is set, and start sets none.
				int noiseEvent = -1;
				if (audioRecorder != null && noiseModel != null) {
					noiseEvent = noiseModel.getEvent();
					noiseModel.getIntensity();
				}
				
				int motionEvent = -1;
				if (motionRecorder != null) {
					motionEvent = motionRecorder.getEvent();
				}
				JSONObject sleepEntry = new JSONObject();
				try {
					sleepEntry.put("sleepStartTime", startTime);
					sleepEntry.put("timeMillis", timeInMilliseconds);
					sleepEntry.put("noiseEvent", noiseEvent);
					sleepEntry.put("lightEvent", lightEvent);
					sleepEntry.put("motionEvent", motionEvent);
				} catch (JSONException e) {
					throw new RuntimeException(
							"Failed to build sleep entry json", e);
				}
				sleepEntries.put(sleepEntry);
				
				// With one entry per cycle, the second run reaches two entries and sends them, so
				// at 5 seconds per cycle a batch of two goes out about every 10 seconds.
				if (sleepEntries.length() > 1) {
					dumpData();
				}

				// Clearing the motion counts makes each entry's motion flag cover only the last
				// cycle.
				motionRecorder.reset();
				noiseModel.resetEvents();

				Recorder.this.customHandler.postDelayed(this, RECORDING_CYCLE * 1000);
			}
		}
	};

	public synchronized long getStartTimeMillis() {
		return startTimeMillis;
	}

	/**
	 * Skipped once running is false or no positive start time is set; otherwise a fresh array
	 * replaces the one handed over.
	 */
	private void dumpData() {
		if (!running || startTimeMillis <= 0) {
			return;
		}
		outputHandler.saveData(sleepEntries);
		sleepEntries = new JSONArray();
	}

}
