/*
 * Saves and reads sleep entries through HealthStorage, fetched with the stored context, and
 * rethrows any failure as an unchecked RuntimeException so callers need no checked-exception
 * handling.
 */
package de.evdeno.uni.sleepminder.storage;

import android.content.Context;

import com.lorrotec.utils.HealthStorage;

import de.evdeno.uni.sleepminder.lib.OutputHandler;

import org.json.JSONArray;

public class SqliteHandler implements OutputHandler {
    private Context context;

    public SqliteHandler(Context context) {
        this.context = context;
    }

    @Override
    public void saveData(JSONArray data) {
        try {
            // The storage is looked up on every call instead of being kept in a field.
            HealthStorage.getInstance(context).insertSleepEntries(data);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save sleep entries", e);
        }
    }

    public JSONArray readData(Long startTime) {
        try {
            return HealthStorage.getInstance(context).retrieveSleepEntries(startTime);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read sleep entries", e);
        }

    }
}
