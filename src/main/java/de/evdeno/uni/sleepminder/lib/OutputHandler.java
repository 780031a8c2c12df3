/*
 * Receives each JSON batch of sleep entries that Recorder hands off.
 */
package de.evdeno.uni.sleepminder.lib;

import org.json.JSONArray;

public interface OutputHandler {
	public void saveData(JSONArray data);
}
