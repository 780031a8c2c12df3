package de.evdeno.uni.sleepminder.lib.detection;

/**
 * Noise event of the current recording cycle: 0 silent, 1 snore, 2 noise, as ReportingHandler
 * reads them. No audio reaches the model (Recorder creates no AudioRecorder), so every cycle is
 * silent, with no intensity.
 */
public class NoiseModel {
	public static final int EVENT_SILENT = 0;

	public int getEvent() {
		return EVENT_SILENT;
	}

	public double getIntensity() {
		return 0;
	}

	public void resetEvents() {
	}
}
