/*
 * Keeps translated strings in one process-wide instance, backed by the SharedPreferences file
 * HeliTranslations. setTranslations copies each entry of a JSON object into both the in-memory map
 * and the preferences, and saves the full key list under "keys". loadTranslations reads that list
 * back to refill the map. getInstance creates the instance on first use and reloads from
 * preferences whenever the map is empty, so a new process sees translations saved earlier.
 * getTranslation returns the stored value or the caller's fallback.
 */
package com.lorrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationHelper {

    /**
     * Preference file written by setTranslations and read by loadTranslations; the key list is
     * stored in it under "keys".
     */
    public static final String TRANSLATION_PREFS = "HeliTranslations";
    /**
     * In-memory copy read by getTranslation; while it is empty, getInstance reloads it from
     * preferences.
     */
    private Map<String, String> translations;
    private static TranslationHelper instance;
    private Context context;
    private static final String TAG = "TranslationHelper";
    /**
     * Keys looked up with getTranslation; each caller passes its own fallback text.
     */
    public static final String NOTIFICATION_REMINDER_MOOD = "dialog.notification.reminder.mood";
    public static final String NOTIFICATION_SYNC_ENTRIES_FAILED = "dialog.notification.sync.failed";
    public static final String NOTIFICATION_SYNC_ENTRIES_SUCCESS = "dialog.notification.sync.success";
    public static final String NOTIFICATION_FEEDBACK_REQUEST = "dialog.notification.tracker.health";
    public static final String NOTIFICATION_TRACKER_STOP = "dialog.notification.tracker.stop";
    public static final String NOTIFICATION_TRACKER_SCHEDULING = "dialog.notification.tracker.scheduling";
    public static final String NOTIFICATION_TRACKER_VALIDATE = "dialog.notification.tracker.validate";
    public static final String NOTIFICATION_TRACKER_MANUAL = "dialog.notification.tracker.manual";
    public static final String MEASUREMENT_UNIT_HOURS = "model.MeasurementUnit.10102";
    public static final String RECORDABLE_TYPE_IN_BED = "model.RecordableType.401";
    public static final String RECORDABLE_TYPE_ASLEEP = "model.RecordableType.402";
    public static final String RECORDABLE_TYPE_CONTINUOUS_SLEEP = "model.RecordableType.403";

    private TranslationHelper(Context context) {

        this.context = context;
        this.translations = new HashMap<String, String>();
    }

    /**
     * The Context from the first call is kept for the life of the process, and later arguments are
     * ignored. The reload runs on every call while the map is empty, so with nothing stored each
     * call rereads preferences.
     */
    public static synchronized TranslationHelper getInstance(Context c) {

        if (instance == null) {
            instance = new TranslationHelper(c);
        }

        if (instance.translations.size() == 0) {
            instance.loadTranslations();
        }

        return instance;
    }

    public void setTranslations(JSONObject translations) {

        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(
                TRANSLATION_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        Iterator<String> keys = translations.keys();

        // The key is added to the set before its value is read, so a key whose getString fails is
        // still listed and later loads as an older stored value or "Missing Translation".
        Set<String> keySet = new HashSet<String>();
        while (keys.hasNext()) {
            String key = keys.next();
            keySet.add(key);
            try {
                String value = translations.getString(key);
                editor.putString(key, value);
                this.translations.put(key, value);
            } catch (JSONException e) {
                Log.e(TAG, "missing translation for " + key);
            }
        }

        // Replaces the previous key list; the map is not cleared, so keys dropped from the list
        // stay in this process but are not loaded in a later one.
        editor.putStringSet("keys", keySet);
        editor.apply();
    }

    public void loadTranslations() {

        Context applicationContext = context.getApplicationContext();
        SharedPreferences preferences = applicationContext.getSharedPreferences(
                TRANSLATION_PREFS, Context.MODE_PRIVATE);

        Set<String> keys = preferences.getStringSet("keys", new HashSet<String>());
        // Adds to the map without clearing it; a listed key with no stored string gets "Missing
        // Translation".
        for (String key : keys) {

            this.translations.put(key, preferences.getString(key, "Missing Translation"));
        }
    }

    /**
     * A present key always wins over the fallback, even one loaded as "Missing Translation".
     */
    public String getTranslation(String key, String fallbackText) {

        if (this.translations.containsKey(key)) {
            return this.translations.get(key);
        } else {
            return fallbackText;
        }
    }
}
