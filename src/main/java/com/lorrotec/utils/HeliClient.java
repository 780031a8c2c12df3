/*
 * Moves health diary entries between the phone's local store, the device's fitness history and the
 * Heli web service. sync() reads the stored access token and user id, pushes locally created
 * entries first and modified entries second, and sends both through syncToServer, which posts them
 * as JSON to the HealthDiaries endpoint and parses the array it returns. fetch() queries
 * aggregated fitness buckets through HealthKitHelper and stores each non-empty bucket as a diary
 * with one task per nonzero measure. Push progress is kept per user in SharedPreferences. The
 * fetch start point comes from the latest fitness-sourced time held in storage.
 */
package com.lorrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.liteglue.SQLiteStatement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeliClient {
    private static final String TAG = "HeliClient";
    /**
     * Name of the private preferences file that holds the last push time for each mode and user,
     * under keys of the form "mode_userId".
     */
    public static final String HELI_TRACKER_FETCH_PREFS = "HeliTrackerFetchPrefs";

    /**
     * Used as the mode part of a preference key, so user 42 gets the key "PhoneToHeli_42".
     */
    public static final String PHONE_TO_HELI = "PhoneToHeli";
    public static final String HELI_TO_PHONE = "HeliToPhone";

    public static final String HEALTH_KIT = "HealthKit";

    /**
     * Base endpoint; each call appends an API method name and an access_token query parameter,
     * e.g. "createWithNestedObjects?access_token=...".
     */
    private static final String HEALTH_DIARY_URL = "https://heli-service.example/lb/api/HealthDiaries/";

    /**
     * Process-wide singleton; the Context given on the first getInstance call is kept and reused
     * by every later call.
     */
    private static HeliClient instance = null;

    private Context context;

    private HeliClient(Context c) {
        context = c;
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; after the first
     * call, the context argument is ignored.
     */
    public static synchronized HeliClient getInstance(Context context) {

        if (instance == null) {
            instance = new HeliClient(context);
        }

        return instance;
    }

    /**
     * Returns how many entries the server echoed back across both pushes, or 0 when no token or
     * user id is stored; a user id that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int sync() throws Exception {
        HealthStorage storage = HealthStorage.getInstance(context);

        int numberOfEntriesSynced = 0;

        String accessToken = storage.getSetting("accessToken");
        String userIdStr = storage.getSetting("userId");

        if (accessToken != null && userIdStr != null) {
            int userId = Integer.parseInt(userIdStr);

            // Sync new entries from Phone to Heli
            numberOfEntriesSynced += syncNewEntriesPhoneToHeli(storage, userId, accessToken);

            // Sync modified entries from Phone to Heli
            numberOfEntriesSynced += syncModifiedEntriesPhoneToHeli(storage, userId, accessToken);
        }

        return numberOfEntriesSynced;
    }

    /**
     * The count added here is the number of buckets the fitness query returned, including buckets
     * skipped for having only zero values, so it can be larger than the number of diaries actually
     * inserted.
     */
    public int fetch() throws Exception {

        HealthStorage storage = HealthStorage.getInstance(context);
        HealthKitHelper healthKitHelper = new HealthKitHelper(context);

        int numberOfEntriesFetched = 0;

        String accessToken = storage.getSetting("accessToken");
        String userIdStr = storage.getSetting("userId");

        if (accessToken != null && userIdStr != null) {

            int userId = Integer.parseInt(userIdStr);

            // Upper bound of the fitness query, taken from DateTimeHelper.getEndTime and passed
            // unchanged to fetchHealthEntries.
            long currentTimeMillis = DateTimeHelper.getEndTime();

            JSONArray googleFitEntries = fetchHealthEntries(storage, healthKitHelper, userId, currentTimeMillis);
            numberOfEntriesFetched += googleFitEntries.length();
        }

        return numberOfEntriesFetched;
    }

    private void syncHeliToPhone(HealthStorage storage,
                                 int userId, String accessToken, long endTime) throws Exception {

        Long lastSyncDate = storage.getLastHealthKitTimeMillisFromSource(userId, HealthStorage.HEALTH_KIT_SOURCE_ID);

        if (lastSyncDate == null) {
            JSONArray heliEntries = fetchFromServer(userId, accessToken, lastSyncDate);

            if (heliEntries.length() > 0) {

                JSONArray newEntries = new JSONArray();

                JSONArray modifiedEntries = new JSONArray();

                // Each server entry is looked up locally by its "id"; entries with no local row
                // are collected in newEntries, and the write steps below run only when their
                // collection is non-empty.
                for (int i = 0; i < heliEntries.length(); i++) {
                    JSONObject heliEntry = heliEntries.getJSONObject(i);
                    int heliDiaryId = heliEntry.getInt("id");

                    SQLiteStatement sqlStatement = storage.prepareEntriesForHealthDiaryIdStatement(userId, heliDiaryId);

                    JSONArray localEntries = storage.retrieveEntriesForStatement(sqlStatement);

                    if (localEntries.length() <= 0) {
                        newEntries.put(heliEntry);
                    }
                }

                if (modifiedEntries.length() > 0) {
                    storage.updateHealthEntries(heliEntries);
                }

                if (newEntries.length() > 0) {
                    // some fetched entries don't exist locally, store the fetched entries in DB
                    storage.insertHealthEntries(heliEntries);
                }
            } else {
                Log.d(TAG, "Sync Heli to Phone  - No entries fetched");
            }
        }
    }

    /**
     * Builds one task object for the server's diary format; the order field sets its position,
     * which googleFitEntriesToHealthDiary assigns as calories 1, distance 2, minutes 3 and steps
     * 4.
     */
    private static JSONObject getDiaryTask(double quantity, int resourceId, int unitId, int order) throws JSONException {
        JSONObject diaryTask = new JSONObject();
        diaryTask.put("amount", quantity);
        diaryTask.put("recordable_type_id", resourceId);
        diaryTask.put("measurement_unit_id", unitId);
        diaryTask.put("order", order);
        return diaryTask;
    }

    /**
     * Converts one fitness bucket into a server-shaped diary. A partial bucket keeps its own
     * endDateTime, while a complete one is stamped with the current clock time. Each measure is
     * rounded with Math.round, so 12.6 steps becomes 13.
     */
    public static JSONObject googleFitEntriesToHealthDiary(JSONObject googleFit)
            throws JSONException {
        JSONObject healthDiary = new JSONObject();

        boolean isPartial = googleFit.getBoolean("isPartial");

        long endDateTime;

        if (isPartial) {
            endDateTime = googleFit.getLong("endDateTime");
        } else {
            endDateTime = System.currentTimeMillis();
        }

        healthDiary.put("time_millis", endDateTime);
        healthDiary.put("notes", "");

        JSONArray diaryTasks = new JSONArray();

        // Every measure becomes a task here even when its value is zero, unlike
        // fetchHealthEntries, which stores no task for a zero value.
        JSONObject exerciseTimeTask = getDiaryTask(Math.round(googleFit.getDouble("duration")), HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_MINS_MEASUREMENT_UNIT, 3);
        diaryTasks.put(exerciseTimeTask);

        JSONObject distanceTask = getDiaryTask(Math.round(googleFit.getDouble("distance")), HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_METERS_MEASUREMENT_UNIT, 2);
        diaryTasks.put(distanceTask);

        JSONObject caloriesTask = getDiaryTask(Math.round(googleFit.getDouble("calories")), HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_CALORIES_MEASUREMENT_UNIT, 1);
        diaryTasks.put(caloriesTask);

        JSONObject stepsTask = getDiaryTask(Math.round(googleFit.getDouble("steps")), HealthStorage.WALKING_RECORDABLE_TYPE, HealthStorage.WALKING_STEPS_MEASUREMENT_UNIT, 4);
        diaryTasks.put(stepsTask);

        healthDiary.put("DiaryTasks", diaryTasks);

        return healthDiary;
    }

    /**
     * Reads fitness buckets from a start time up to endTime and writes each one that has any
     * nonzero rounded measure into storage. The start is one calendar day after the latest stored
     * fitness-sourced time, keeping the same clock time. When no positive time is stored, the
     * start falls back to the default of 14 days ago. Returns the raw bucket array, skipped
     * buckets included.
     */
    private JSONArray fetchHealthEntries(HealthStorage storage,
                                    HealthKitHelper healthKitHelper, int userId, long endTime) throws Exception {

        Log.i(TAG, "Fetch Health Entries started on - " + new Date());

        long lastSyncDate = storage.getLastHealthKitTimeMillisFromSource(userId, HealthStorage.HEALTH_KIT_SOURCE_ID);

        long googleFitSyncFrom = defaultLastSyncTimeMillis();

        // A stored value of 0 or less counts as "never fetched" and leaves the 14-day default in
        // place.
        if (lastSyncDate > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastSyncDate);
            calendar.add(Calendar.DATE, 1);

            googleFitSyncFrom = calendar.getTimeInMillis();
        }

        Log.i(TAG, "###### ======> Fetching Google Fit from " + new Date(googleFitSyncFrom) + " to " + new Date(endTime));

        // Connects before querying; queryAggregatedByTime runs on the connected helper.
        healthKitHelper.connect();
        JSONArray googleFitEntries = healthKitHelper.queryAggregatedByTime(googleFitSyncFrom, endTime);

        Log.i(TAG, "Number of entries retrieved from google fit - " + googleFitEntries.length());

        if (googleFitEntries.length() > 0) {
            for (int i = 0; i < googleFitEntries.length(); i++) {
                JSONObject googleFit = googleFitEntries.getJSONObject(i);
                long startTimeMillis = googleFit.getLong("startDateTime");

                // Values are rounded before the emptiness test, so a bucket with only 0.4 steps
                // rounds to 0 and is skipped as empty.
                double durationVal = Math.round(googleFit.getDouble("duration"));
                double stepsVal = Math.round(googleFit.getDouble("steps"));
                double distanceVal = Math.round(googleFit.getDouble("distance"));
                double caloriesVal = Math.round(googleFit.getDouble("calories"));

                if (!(durationVal > 0 || stepsVal > 0 || distanceVal > 0 || caloriesVal > 0)) {
                    Log.d(TAG, "Health entries in DB are up to date, nothing fetch");
                    continue;
                }

                // The diary is keyed to the bucket's start time, and the returned row id becomes
                // the parent of each task. Every task is also stamped with that start time and the
                // fitness source id, so the next run's getLastHealthKitTimeMillisFromSource can
                // see it.
                long healthDiary = storage.insertHealthDiary(userId, startTimeMillis, "");
                if (caloriesVal > 0) storage.insertDiaryTask(healthDiary, caloriesVal, HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_CALORIES_MEASUREMENT_UNIT, HealthStorage.HEALTH_KIT_SOURCE_ID, startTimeMillis);
                if (distanceVal > 0) storage.insertDiaryTask(healthDiary, distanceVal, HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_METERS_MEASUREMENT_UNIT, HealthStorage.HEALTH_KIT_SOURCE_ID, startTimeMillis);
                if (durationVal > 0) storage.insertDiaryTask(healthDiary, durationVal, HealthStorage.AEROBIC_RECORDABLE_TYPE, HealthStorage.ACTIVITY_MINS_MEASUREMENT_UNIT, HealthStorage.HEALTH_KIT_SOURCE_ID, startTimeMillis);
                if (stepsVal > 0) storage.insertDiaryTask(healthDiary, stepsVal, HealthStorage.WALKING_RECORDABLE_TYPE, HealthStorage.WALKING_STEPS_MEASUREMENT_UNIT, HealthStorage.HEALTH_KIT_SOURCE_ID, startTimeMillis);
            }

        } else {
            Log.d(TAG, "Sync Health Kit - No entries fetched");
        }

        return googleFitEntries;
    }

    /**
     * Selects the rows storage treats as new, posts them to createWithNestedObjects and writes the
     * server ids back over the local ids. It returns the length of the server's response, not of
     * the local set, so an empty reply yields 0 even when entries were sent.
     */
    private int syncNewEntriesPhoneToHeli(HealthStorage storage, int userId, String accessToken)
            throws Exception {

        Log.i(TAG, "Sync new entries phone to heli ");

        SQLiteStatement selectQuery = storage.prepareNewEntriesStatement(userId);
        JSONArray newEntries = storage.retrieveEntriesForStatement(selectQuery);

        int numberOfNewEntries = newEntries.length();

        Log.i(TAG, "Number of new entries to sync phone to heli " + newEntries.length());

        if (numberOfNewEntries > 0) {
            JSONArray newEntriesResponse = createEntriesInServer(newEntries, accessToken);

            Log.i(TAG, "Number of entries sent phone to heli server " + newEntriesResponse.length());

            // Write new IDs returned from server in place of old local IDs
            // in the sync entries
            storage.updateHealthEntriesIds(newEntriesResponse);

            Log.i(TAG, "Updated new entry ids from server");

            return newEntriesResponse.length();
        } else {
            Log.d(TAG, "No new entries to sync phone to heli");
        }

        return 0;
    }

    /**
     * Selects entries modified after this user's stored push time, which defaults to 14 days ago,
     * and posts them as edits. The latest modified time in the response becomes the new stored
     * push time. If the response is empty or carries no positive time, the stored time stays the
     * same and the same entries are selected on the next run.
     */
    private int syncModifiedEntriesPhoneToHeli(HealthStorage storage, int userId, String accessToken) throws Exception {
        Log.i(TAG, "Sync modified entries phone to heli ");

        long lastSyncTimeMillis = getLastSyncTimeMillis(userId, PHONE_TO_HELI);

        Log.i(TAG, "Get entries modified after: " + new Date(lastSyncTimeMillis));

        SQLiteStatement selectQuery = storage.prepareModifiedEntriesStatement(userId, lastSyncTimeMillis);

        JSONArray modifiedEntries = storage.retrieveEntriesForStatement(selectQuery);

        int numberOfModifiedEntries = modifiedEntries.length();

        Log.i(TAG, "Number of modified entries to sync phone to heli " + modifiedEntries.length());

        if (numberOfModifiedEntries > 0) {
            JSONArray modifiedEntriesResponse = updateEntriesInServer(modifiedEntries, accessToken);

            Log.i(TAG, "Number of modified entries sent phone to heli " + modifiedEntriesResponse.length());

            // Write new IDs returned from server in place of old local IDs
            // in the sync modified entries
            storage.updateHealthEntriesIds(modifiedEntriesResponse);

            Log.i(TAG, "Updated modified entry ids from server");

            // Update the max modified time
            long maxModifiedDateTime = HealthStorage.getLatestModifiedDateTime(modifiedEntriesResponse);

            if (maxModifiedDateTime > 0) {
                setLastSyncTimeMillis(userId, PHONE_TO_HELI, maxModifiedDateTime);
            }

            return modifiedEntriesResponse.length();
        } else {
            Log.d(TAG, "No modified entries to sync phone to heli");
        }

        return 0;
    }

    /**
     * Missing keys fall back to defaultLastSyncTimeMillis, so a user with no stored push time
     * starts 14 days back.
     */
    private long getLastSyncTimeMillis(long userId, String mode) {
        SharedPreferences preferences = this.context.getSharedPreferences(
                HELI_TRACKER_FETCH_PREFS, Context.MODE_PRIVATE);

        long lastSyncTimeMillis = preferences.getLong(mode + "_" + userId, defaultLastSyncTimeMillis());

        return lastSyncTimeMillis;
    }

    private void setLastSyncTimeMillis(long userId, String mode, long lastSyncTimeMillis) {
        SharedPreferences preferences = this.context.getSharedPreferences(
                HELI_TRACKER_FETCH_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(mode + "_" + userId, lastSyncTimeMillis);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        editor.apply();
    }

    /**
     * Takes the moment 14 calendar days before now and passes it through DateTimeHelper.zeroTime;
     * both the fetch start and the push time default to this value.
     */
    private long defaultLastSyncTimeMillis() {
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -14);

        return DateTimeHelper.zeroTime(cal.getTimeInMillis());
    }

    private JSONArray createEntriesInServer(JSONArray entries, String accessToken) throws Exception {
        String apiMethod = "createWithNestedObjects";

        return syncToServer(entries, accessToken, apiMethod);
    }

    private JSONArray updateEntriesInServer(JSONArray entries, String accessToken) throws Exception {
        String apiMethod = "editWithNestedObjects";

        return syncToServer(entries, accessToken, apiMethod);
    }

    /**
     * A null or empty input returns an empty array without any request. Otherwise the entries are
     * sent as {"event": [...]} and the reply is parsed as a JSON array. An IOException or an
     * unparseable reply is rethrown as Exception. Because RestClient returns an empty string for
     * any non-200 status, a server error produces an empty array here, not an exception.
     */
    private static JSONArray syncToServer(JSONArray entries, String accessToken, String apiMethod) throws Exception {

        if (entries == null || entries.length() == 0) {
            return new JSONArray();
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("event", entries);

        String url = HEALTH_DIARY_URL + apiMethod + "?access_token=" + accessToken;

        String postData = requestBody.toString();
        String responseData;

        JSONArray syncedEntries = new JSONArray();

        try {
            responseData = RestClient.postRequest(url, postData);
        } catch (IOException e) {
            Log.e(TAG, "Failed to sync to Heli service", e);
            throw new Exception("Failed to sync to Heli service", e);
        }

        if (responseData != null && responseData.length() > 0) {
            try {
                syncedEntries = new JSONArray(responseData);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse Heli service response", e);
                throw new Exception("Failed to parse Heli service response ", e);
            }
        }

        return syncedEntries;
    }

    /**
     * Asks fetchWithNestedObjects for diaries whose modified time is after lastSyncDate, using the
     * filter shape shown below, and parses the reply with the same error handling as syncToServer.
     */
    private static JSONArray fetchFromServer(long userId, String accessToken, long lastSyncDate) throws Exception {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // UTC is set so that the literal 'Z' appended by the pattern matches the formatted time.
        formatter.setTimeZone(TimeZone.getTimeZone("utc"));

        // {"filter" : { "where" : { "modified" : { "gt" : <UTC timestamp> } } } }
        JSONObject request = new JSONObject();
        JSONObject filter = new JSONObject();
        JSONObject where = new JSONObject();
        JSONObject modified = new JSONObject();

        modified.put("gt", formatter.format(new Date(lastSyncDate)));
        where.put("modified", modified);
        filter.put("where", where);
        request.put("filter", filter);

        String requestBody = request.toString();

        String apiMethod = "fetchWithNestedObjects";

        String url = HEALTH_DIARY_URL + apiMethod + "?access_token=" + accessToken;

        String responseData;

        JSONArray syncedEntries = new JSONArray();

        try {
            responseData = RestClient.postRequest(url, requestBody);
        } catch (IOException e) {
            Log.e(TAG, "Failed to sync to Heli service", e);
            throw new Exception("Failed to sync to Heli service", e);
        }

        if (responseData != null && responseData.length() > 0) {
            try {
                syncedEntries = new JSONArray(responseData);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse Heli service response", e);
                throw new Exception("Failed to parse Heli service response ", e);
            }
        }

        return syncedEntries;
    }
}
