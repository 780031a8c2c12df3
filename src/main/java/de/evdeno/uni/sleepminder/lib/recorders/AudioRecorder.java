package de.evdeno.uni.sleepminder.lib.recorders;

/**
 * Microphone source of the Recorder. Recorder never creates one, so there is nothing to release.
 */
public class AudioRecorder {
	public void close() {
	}
}
