package de.evdeno.uni.sleepminder.lib.detection;

/**
 * Noise state of the current recording cycle. Events are 0 silent, 1 snore and 2 noise, as
 * ReportingHandler reads them. No audio reaches the model, so it reports silence until the events
 * are reset.
 */
public class NoiseModel {
	public static final int EVENT_SILENT = 0;

	private int event = EVENT_SILENT;
	private double intensity = 0;

	public int getEvent() {
		return event;
	}

	public double getIntensity() {
		return intensity;
	}

	public void resetEvents() {
		event = EVENT_SILENT;
		intensity = 0;
	}
}
