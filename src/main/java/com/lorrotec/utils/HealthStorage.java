/*
 * Keeps one user's health diary data in a local SQLite database, reached through a single
 * process-wide instance: diary rows, their tasks, sleep sensor entries and a key-value settings
 * table. Diaries can be written on the device without a server id and given one later. Rows are
 * turned to and from the JSON shape used for sync, where "modified" travels as a UTC date string
 * and is stored as epoch milliseconds. The prepare methods return bound but unstepped statements;
 * retrieveEntriesForStatement steps them, groups rows into diaries with nested DiaryTasks arrays
 * and disposes them. Every method uses one connection, which the constructor opens and gives its
 * schema before any other call can run.
 */
package com.lorrotec.utils;

import android.content.Context;
import android.util.Log;

import io.liteglue.SQLiteConnection;
import io.liteglue.SQLiteConnector;
import io.liteglue.SQLiteStatement;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthStorage {
    /**
     * Recordable type ids stored in diary_tasks3.recordable_type_id. The three sleep types are
     * consecutive, 401 to 403, so a range query with those bounds covers all of them.
     */
    public static final int TIME_IN_BED_RECORDABLE_TYPE = 401;
    public static final int TIME_ASLEEP_RECORDABLE_TYPE = 402;
    public static final int TIME_CONTINUOUS_SLEEP_RECORDABLE_TYPE = 403;
    public static final int WALKING_RECORDABLE_TYPE = 104;

    /**
     * Measurement unit ids stored in diary_tasks3.measurement_unit_id; getMeasurementUnitOrder
     * maps four of them to a display order.
     */
    public static final int ACTIVITY_HOURS_MEASUREMENT_UNIT = 10102;
    public static final int ACTIVITY_MINS_MEASUREMENT_UNIT = 10101;
    public static final int ACTIVITY_MILLIS_MEASUREMENT_UNIT = 10104;
    public static final int ACTIVITY_SECS_MEASUREMENT_UNIT = 10103;
    public static final int ACTIVITY_METERS_MEASUREMENT_UNIT = 10201;
    public static final int ACTIVITY_CALORIES_MEASUREMENT_UNIT = 10301;
    public static final int WALKING_STEPS_MEASUREMENT_UNIT = 10401;

    /**
     * Source ids stored in diary_tasks3.source_id; getLastHealthKitTimeMillisFromSource filters on
     * one of them.
     */
    public static final int HEALTH_KIT_SOURCE_ID = 1;
    public static final int SLEEP_TRACKER_SOURCE_ID = 3;

    /**
     * Category ids for health_diaries3.recordable_category_id. insertHealthDiary writes 0 when no
     * category is given, and 0 matches none of these.
     */
    public static final int PHYSICAL_ACTIVITY_RECORDABLE_CATEGORY = 1;
    public static final int FOOD_INTAKE_RECORDABLE_CATEGORY = 2;
    public static final int EMOTIONS_RECORDABLE_CATEGORY = 3;
    public static final int BIOMETRIC_RECORDABLE_CATEGORY = 5;
    public static final int SLEEP_RECORDABLE_CATEGORY = 4;
    public static final int MENTAL_PRACTICE_RECORDABLE_CATEGORY = 6;

    public static final int AEROBIC_RECORDABLE_TYPE = 101;

    /**
     * Keys under which values are kept in settings3 through setSetting and getSetting.
     */
    public static final String INSTALLATION_DATE_TIME = "installationDateTime";
    public static final String TAG = "HealthStorage";
    /**
     * key is the primary key, so there is one row per key; setSetting counts rows first so it
     * updates an existing key instead of inserting it again.
     */
    public static final String SETTINGS_TABLE ="create table if not exists settings3(key TEXT PRIMARY KEY, value TEXT)";
    /**
     * local_id is the device-side key assigned by SQLite; id and health_diary_id hold the server's
     * ids and are NULL or -1 until the server provides them. local_health_diary_id links each task
     * to its diary's local_id. modified is epoch milliseconds and deleted is stored as 1 or 0.
     */
    public static final String DIARY_TASKS_TABLE = "create table if not exists diary_tasks3(local_id INTEGER PRIMARY KEY AUTOINCREMENT, local_health_diary_id INT, id INT, health_diary_id INT, amount FLOAT, source_id INT, recordable_type_id INT, measurement_unit_id INT, modified INT, deleted BOOLEAN)";
    /**
     * Uses the same key scheme as the tasks: local_id on the device, id from the server.
     * time_millis is when the entry happened and modified is when the row last changed, both in
     * epoch milliseconds.
     */
    public static final String HEALTH_DIARIES_TABLE = "create table if not exists health_diaries3(local_id INTEGER PRIMARY KEY AUTOINCREMENT, id INT, user_id INT, time_millis INT, recordable_category_id INT, latitude FLOAT, longitude FLOAT, notes TEXT, modified INT, deleted BOOLEAN)";
    // Add a recordable_category_id column into the health_diaries table
    public static final String ADD_RECORDABLE_CATEGORY_ID = "alter table health_diaries3 add column recordable_category_id INT";
    /**
     * Index on the column that BASE_HEALTH_DIARIES_QUERY and JOIN_DIARY_TASK_QUERY join on.
     */
    public static final String DIARY_TASKS_INDEX = "create index if not exists diary_task_local_health_diary_id3 on diary_tasks3(local_health_diary_id)";
    /**
     * Supports the time_millis range filter in prepareEntriesForTimeRangeStatement and the
     * max(time_millis) queries.
     */
    public static final String HEALTH_DIARIES_INDEX = "create index if not exists health_diaries_time_millis on health_diaries3(time_millis)";
    /**
     * time_millis is the primary key, so two sleep entries with the same timestamp can't both be
     * stored. sleep_start_time groups the entries of one session and is indexed below for
     * retrieveSleepEntries.
     */
    public static final String SLEEP_ENTRY_TABLE = "create table if not exists sleep_entries3(time_millis INTEGER PRIMARY KEY, sleep_start_time INT, noise_event INT, light_event INT, motion_event INT)";
    public static final String SLEEP_ENTRY_INDEX = "create index if not exists sleep_entry_sleep_start_time3 on sleep_entries3(sleep_start_time)";
    /**
     * Joins each diary row to its tasks, so a diary with n tasks comes back as n rows with the
     * diary columns repeated; the LEFT JOIN also keeps diaries without tasks. The order of the
     * select list fixes indexes 0 to 15 in retrieveEntriesForStatement. The user id is always
     * parameter 1, and callers append an " and ..." clause.
     */
    private static final String BASE_HEALTH_DIARIES_QUERY = "SELECT hd.user_id as hd_user_id, hd.local_id as hd_local_id, hd.id as hd_id, hd.time_millis as hd_time_millis, hd.recordable_category_id as hd_recordable_category_id, hd.notes as hd_notes, hd.modified as hd_modified, hd.deleted as hd_deleted, dt.local_id as dt_local_id, dt.id as dt_id, dt.amount as dt_amount, dt.recordable_type_id as dt_recordable_type_id, dt.measurement_unit_id as dt_measurement_unit_id, dt.source_id as dt_source_id, dt.modified as dt_modified, dt.deleted as dt_deleted FROM health_diaries3 hd LEFT JOIN diary_tasks3 dt ON hd.local_id = dt.local_health_diary_id WHERE hd.user_id=?";
    /**
     * Appended after BASE_LAST_TIME_MILLIS_QUERY. It is an inner join, so only diaries with at
     * least one task count toward the maximum. Callers append further " and ..." filters after the
     * user id parameter.
     */
    private static final String JOIN_DIARY_TASK_QUERY = " JOIN diary_tasks3 dt on (dt.local_health_diary_id = hd.local_id) WHERE hd.user_id=? ";
    /**
     * Used by getHeliSyncDateTime: the largest event time among this user's diaries changed after
     * a given moment.
     */
    private static final String MAX_DATE_TIME_QUERY = "SELECT max(time_millis) as max_time_millis FROM health_diaries3 where user_id=? and modified >?";
    /**
     * Leaves out id, so a diary inserted this way keeps a NULL server id, which is what
     * prepareNewEntriesStatement selects.
     */
    private static final String HEALTH_DIARY_INSERT_QUERY = "INSERT INTO health_diaries3 (user_id, time_millis, notes, modified, deleted, recordable_category_id) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Used for diaries that arrive as JSON; insertHealthEntries binds -1 when the id is missing.
     */
    private static final String HEALTH_DIARY_WITH_ID_INSERT_QUERY = "INSERT INTO health_diaries3 (id, user_id, time_millis, notes, modified, deleted, recordable_category_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * createSchema runs this and the diary_tasks2 drop on every start, before it creates the
     * tables it uses.
     */
    private static final String DROP_HEALTH_DIARIES_TABLE = "DROP TABLE IF EXISTS health_diaries2";
    /**
     * Ends after VALUES; insertSleepEntries appends one placeholder group per entry.
     */
    private static final String SLEEP_ENTRY_INSERT_QUERY = "INSERT INTO sleep_entries3 (time_millis, sleep_start_time, noise_event, light_event, motion_event) VALUES ";
    private static final String SLEEP_ENTRY_QUERY = "SELECT time_millis, sleep_start_time, noise_event, light_event, motion_event from sleep_entries3 WHERE sleep_start_time=?";
    /**
     * Leaves out id and health_diary_id, so tasks created on the device have NULL in both.
     */
    private static final String DIARY_TASK_INSERT_QUERY = "INSERT INTO diary_tasks3 (local_health_diary_id, amount, source_id, recordable_type_id, measurement_unit_id, modified, deleted) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String DIARY_TASK_WITH_ID_INSERT_QUERY = "INSERT INTO diary_tasks3 (id, health_diary_id, local_health_diary_id, amount, source_id, recordable_type_id, measurement_unit_id, modified, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Matches on local_id and overwrites every other column.
     */
    private static final String UPDATE_HEALTH_DIARY_QUERY = "UPDATE health_diaries3 SET id=?, user_id=?, time_millis=?, notes=?, modified=?, deleted=?, recordable_category_id=? WHERE local_id=?";
    /**
     * Sets only the server id and leaves the other columns unchanged.
     */
    private static final String UPDATE_HEALTH_DIARY_ID_QUERY = "UPDATE health_diaries3 SET id=? WHERE local_id=?";
    private static final String DROP_DIARY_TASKS_TABLE = "DROP TABLE IF EXISTS diary_tasks2";
    private static final String UPDATE_DIARY_TASK_QUERY = "UPDATE diary_tasks3 SET local_health_diary_id=?, id=?, health_diary_id=?, amount=?, source_id=?, recordable_type_id=?, measurement_unit_id=?, modified=?, deleted=? WHERE local_id=?";
    private static final String UPDATE_DIARY_TASK_ID_QUERY = "UPDATE diary_tasks3 SET id=?, health_diary_id=? WHERE local_id=?";
    private static final String BASE_LAST_MODIFIED_QUERY = "SELECT max(hd.modified) as last_modified FROM health_diaries3 hd";
    /**
     * Combined with JOIN_DIARY_TASK_QUERY and a task filter to find the latest event time among a
     * user's diaries that have a matching task.
     */
    private static final String BASE_LAST_TIME_MILLIS_QUERY = "SELECT max(hd.time_millis) as last_time_millis FROM health_diaries3 hd";

    public static final String LAST_GET_INTENT_TIME = "lastGetIntentTime";
    public static final String LAST_NOTIFICATION_TIME = "lastNotificationTime";
    public static final String LAST_NOTIFICATION_OFFSET = "lastNotificationOffset";
    public static final String USER_ID = "userId";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String LANGUAGE = "language";
    public static final String IS_FIRST_TIME = "isFirstTime";
    /**
     * The quoted 'Z' is literal text, so the format is set to UTC below, as the server's times are.
     * This one shared instance is used for every date string in this class.
     */
    public static final SimpleDateFormat HELI_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        HELI_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String USERNAME = "username";

    /**
     * JSON key of a server id, read by the insert and update methods.
     */
    public static final String ID = "id";

    /**
     * File name resolved to a full path by Context.getDatabasePath in openDb.
     */
    private static final String HELI_DB = "heli3.db";
    /**
     * Static, but assigned on each construction; getInstance builds only one instance.
     */
    private static SQLiteConnector sqliteConnector;
    /**
     * The one connection every query uses. The constructor opens it and only finalize disposes it.
     */
    private SQLiteConnection heliDb;
    private static HealthStorage instance = null;
    /**
     * Kept so openDb can resolve the database path.
     */
    private Context context;

    /**
     * The first call builds the instance, which opens the database and creates the schema; later
     * calls return that instance and ignore their context argument. synchronized stops two threads
     * from both seeing null and opening two connections.
     */
    public static synchronized HealthStorage getInstance(Context context) throws Exception {
        if (instance == null) {
            instance = new HealthStorage(context);
        }
        return instance;
    }

    /**
     * openDb must run before createSchema, because createSchema prepares its statements on heliDb.
     */
    private HealthStorage(Context context) throws Exception {
        this.context = context;
        sqliteConnector = new SQLiteConnector();
        this.heliDb = this.openDb();
        this.createSchema();
    }

    @Override
    public void finalize() throws Exception {
        System.out.println("HealthStorage instance is getting destroyed");
        closeDb();
    }

    /**
     * Writes four settings one after another, each with its own check-then-write in setSetting, so
     * a failure part way leaves the earlier ones stored. userId is stored as a decimal string,
     * which getUserId parses back.
     */
    public void setUser(int userId, String accessToken, String language, String userName) throws Exception {
        setSetting(USER_ID, String.valueOf(userId));
        setSetting(ACCESS_TOKEN, accessToken);
        setSetting(LANGUAGE, language);
        setSetting(USERNAME, userName);
    }

    /**
     * Returns -1 when no user id is stored. A stored value that is not a decimal integer makes
     * parseInt throw NumberFormatException.
     */
    public int getUserId() throws Exception {
        String userId = getSetting(USER_ID);
        if (userId == null) {
            return -1;
        }
        return Integer.parseInt(userId);
    }

    public String getAccessToken() throws Exception {
        return getSetting(ACCESS_TOKEN);
    }

    public String getLanguage() throws Exception {
        return getSetting(LANGUAGE);
    }

    public String getUsername() throws Exception {
        return getSetting(USERNAME);
    }

    /**
     * Uses UPDATE when the key already has a row and INSERT otherwise, so settings3 keeps at most
     * one row per key. Both queries take value as parameter 1 and key as parameter 2, which is why
     * the INSERT lists its columns as (value, key).
     */
    public void setSetting(String key, String value) throws Exception {
        Log.d(TAG, "HealthKitHelper.TAG" + "setUser");

        String query;
        int counter = getCounterSetting(key);
        if (counter > 0) {
            query = "UPDATE settings3 SET value=? WHERE key = ?";
        } else {
            query = "INSERT INTO settings3 (value, key) values (?,?)";
        }
        try {
            SQLiteStatement statement = heliDb.prepareStatement(query);
            statement.bindTextNativeString(1, value);
            statement.bindTextNativeString(2, key);
            statement.step();
            statement.dispose();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to save Setting", e);
            throw new Exception("Unable to save Setting", e);
        }
    }

    public Long getLastHealthKitTimeMillisFromSource(int userId, Integer sourceId) throws Exception {
        // The full query is "SELECT max(hd.time_millis) ... JOIN diary_tasks3 ... WHERE
        // hd.user_id=? and dt.source_id=?". It finds the latest event time among the user's
        // diaries that have at least one task from the source, such as HEALTH_KIT_SOURCE_ID 1.
        SQLiteStatement statement = heliDb.prepareStatement(BASE_LAST_TIME_MILLIS_QUERY + JOIN_DIARY_TASK_QUERY + " and dt.source_id=?");
        statement.bindInteger(1, userId);
        statement.bindInteger(2, sourceId);
        return getLastTimeMillisForStatement(statement);
    }

    /**
     * Reads column 0 of the first result row and then disposes the statement, so the statement
     * can't be reused after this call. max() without GROUP BY returns one row even when nothing
     * matches.
     */
    public Long getLastTimeMillisForStatement(SQLiteStatement statement) throws Exception {
        Log.d(TAG, "Query last time millis for statement");

        Long max_date_time_millis = null;
        try {
            if (statement.step()) {
                max_date_time_millis = statement.getColumnLong(0);
            }
            statement.dispose();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to query last time millis for statement", e);
            throw new Exception("Unable to query last time millis for statemnt", e);
        }
        Log.d(TAG, "Got last time millis for statement: " + new Date(max_date_time_millis));
        return max_date_time_millis;
    }

    /**
     * Returns one more than the largest time_millis among the user's diaries modified after
     * timeGiven, so the result is strictly later than every such entry. For example, a maximum of
     * 1700 gives 1701.
     */
    public long getHeliSyncDateTime(int userId, long timeGiven) throws Exception {
        Log.d(TAG, "Query Heli Sync date time");

        long max_date_time_millis = 0L;
        try {
            SQLiteStatement statement = heliDb.prepareStatement(MAX_DATE_TIME_QUERY);
            statement.bindInteger(1, userId);
            statement.bindLong(2, timeGiven);
            if (statement.step()) {
                max_date_time_millis = statement.getColumnLong(0) + 1;
            }
            statement.dispose();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to query Heli Sync date time", e);
            throw new Exception("Unable to query Heli Sync date time", e);
        }
        Log.d(TAG, "Heli Sync date time: " + new Date(max_date_time_millis));
        return max_date_time_millis;
    }

    private SQLiteConnection openDb() throws Exception {
        try {
            // Opens the file in the app's database directory and creates it if it doesn't exist.
            File file = this.context.getDatabasePath(HELI_DB);
            // Open flags 6 = read-write | create
            return sqliteConnector.newSQLiteConnection(file.getAbsolutePath(), 6);
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't open DB", e);
            throw new Exception("Unable to open Heli DB", e);
        }
    }

    private void closeDb() throws Exception {
        try {
            // Does nothing when no connection was opened; a dispose failure is wrapped in
            // Exception.
            if (this.heliDb != null) {
                this.heliDb.dispose();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't close DB", e);
            throw new Exception("Unable to close Heli DB", e);
        }
    }

    /**
     * For statements without parameters or useful results, such as DDL. SQLException reaches the
     * caller unwrapped.
     */
    private void executeSingleStatement(String query) throws SQLException {
        SQLiteStatement statement = heliDb.prepareStatement(query);
        statement.step();
        statement.dispose();
    }

    public void createSchema() throws Exception {
        // Runs on every construction. It drops the two tables with the "2" suffix, then creates
        // the "3" tables and their indexes only where they are missing, so rows already stored are
        // kept. Any failure in this list ends the method with SQLException.
        Log.d(TAG, "(Re)creating schema");
        String[] initQueries = new String[]{DROP_HEALTH_DIARIES_TABLE, DROP_DIARY_TASKS_TABLE, HEALTH_DIARIES_TABLE, DIARY_TASKS_TABLE, SETTINGS_TABLE, DIARY_TASKS_INDEX, HEALTH_DIARIES_INDEX, SLEEP_ENTRY_TABLE, SLEEP_ENTRY_INDEX};
        for (String initQuery : initQueries) {
            executeSingleStatement(initQuery);
        }
        try {
            // HEALTH_DIARIES_TABLE already declares recordable_category_id, so this ALTER succeeds
            // only on a health_diaries3 created without that column. Anywhere else SQLite rejects
            // the duplicate column, and the error is logged and dropped.
            executeSingleStatement(ADD_RECORDABLE_CATEGORY_ID);
        } catch (SQLException e) {
            // Ignore if column was added previously
            Log.d(TAG, "Failed to add recordable_category_id column" + e.getMessage());
        }
        Log.d(TAG, "(Re)created schema");
    }

    public String getSetting(String key) throws Exception {
        Log.d(TAG, "Query settings for key: " + key);

        String value = null;
        try {
            // Returns null when the key has no row.
            SQLiteStatement statement = heliDb.prepareStatement("SELECT value FROM settings3 where key=?");
            statement.bindTextNativeString(1, key);
            if (statement.step()) {
                value = statement.getColumnTextNativeString(0);
            }
            statement.dispose();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to query settings for key: " + key, e);
            throw new Exception("Unable to query settings for key: " + key, e);
        }
        Log.d(TAG, "Got setting for key: " + key);
        return value;
    }

    public int getCounterSetting(String key) throws Exception {
        Log.d(TAG, "Query count setting for key: " + key);

        int count = 0;
        try {
            // The count is 0 or 1 because key is the primary key; setSetting uses it to choose
            // between INSERT and UPDATE.
            SQLiteStatement statement = heliDb.prepareStatement("SELECT count(*) FROM settings3 where key=?");
            statement.bindTextNativeString(1, key);
            if (statement.step()) {
                count = statement.getColumnInteger(0);
            }
            statement.dispose();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to query settings for key: " + key, e);
            throw new Exception("Unable to query settings for key: " + key, e);
        }
        Log.d(TAG, "Got counter setting for key: " + key + " value: " + count);
        return count;
    }

    public SQLiteStatement prepareNewEntriesStatement(int userId) throws Exception {
        try {
            // Selects diaries without a server id: NULL after insertHealthDiary, or -1 when
            // insertHealthEntries or updateHealthEntries got none. The statement is returned bound
            // but not stepped; pass it to retrieveEntriesForStatement, which steps and disposes
            // it.
            SQLiteStatement statement = heliDb.prepareStatement(BASE_HEALTH_DIARIES_QUERY + " and (hd.id is null or hd.id <0)");
            statement.bindInteger(1, userId);
            return statement;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to prepare diaries query by time range", e);
            throw new Exception("Unable to to prepare diaries query by time range", e);
        }
    }

    public SQLiteStatement prepareModifiedEntriesStatement(int userId, long modifiedTimeMillis) throws Exception {
        try {
            // Selects diaries that already have a server id and changed strictly after
            // modifiedTimeMillis. For example, 1000 excludes a diary modified at 1000 and includes
            // one modified at 1001.
            SQLiteStatement statement = heliDb.prepareStatement(BASE_HEALTH_DIARIES_QUERY + " and hd.id > 0 and hd.modified > ?");
            statement.bindInteger(1, userId);
            statement.bindLong(2, modifiedTimeMillis);
            return statement;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to prepare diaries query by time range", e);
            throw new Exception("Unable to to prepare diaries query by time range", e);
        }
    }

    public SQLiteStatement prepareEntriesForLocalHealthDiaryIdStatement(int userId, long local_id) throws Exception {
        try {
            // Selects one diary by its device-side key, together with all its tasks.
            SQLiteStatement statement = heliDb.prepareStatement(BASE_HEALTH_DIARIES_QUERY + " and hd.local_id = ?");
            statement.bindInteger(1, userId);
            statement.bindLong(2, local_id);
            return statement;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to prepare diaries query by local id", e);
            throw new Exception("Unable to to prepare diaries query by local id", e);
        }
    }

    public SQLiteStatement prepareEntriesForHealthDiaryIdStatement(int userId, int id) throws Exception {
        try {
            // Same lookup as by local id, but on the server id column.
            SQLiteStatement statement = heliDb.prepareStatement(BASE_HEALTH_DIARIES_QUERY + " and hd.id = ?");
            statement.bindInteger(1, userId);
            statement.bindInteger(2, id);
            return statement;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to prepare diaries query by local id", e);
            throw new Exception("Unable to to prepare diaries query by local id", e);
        }
    }

    public SQLiteStatement prepareEntriesForTimeRangeStatement(int userId, long startTime, long endTime) throws Exception {
        try {
            // A half-open range: startTime is included and endTime excluded, so consecutive ranges
            // such as [0,100) and [100,200) never return the same diary twice.
            SQLiteStatement statement = heliDb.prepareStatement(BASE_HEALTH_DIARIES_QUERY + " and hd.time_millis >= ? and hd.time_millis < ?");
            statement.bindInteger(1, userId);
            statement.bindLong(2, startTime);
            statement.bindLong(3, endTime);
            return statement;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to prepare diaries query by local id", e);
            throw new Exception("Unable to to prepare diaries query by local id", e);
        }
    }

    public Long getLastHealthKitTimeMillisForRecordableTypeRange(int userId, int minRecordableType, int maxRecordableType) throws Exception {
        // between includes both bounds, so 401 and 403 cover TIME_IN_BED, TIME_ASLEEP and
        // TIME_CONTINUOUS_SLEEP.
        SQLiteStatement statement = heliDb.prepareStatement(BASE_LAST_TIME_MILLIS_QUERY + JOIN_DIARY_TASK_QUERY + " and dt.recordable_type_id between ? and ?");
        statement.bindInteger(1, userId);
        statement.bindInteger(2, minRecordableType);
        statement.bindInteger(3, maxRecordableType);
        return getLastTimeMillisForStatement(statement);
    }

    /**
     * Parses each object's "modified" string with HELI_DATE_FORMAT and returns the latest time in
     * epoch milliseconds plus one. For example, strings that parse to 5000 and 7000 give 7001. An
     * empty array gives 0 because max starts at -1. An object without "modified", or with a string
     * that won't parse, returns -1 at once.
     */
    public static long getLatestModifiedDateTime(JSONArray eventsArray) {
        long max = -1;

        Date date = null;
        for (int i = 0; i < eventsArray.length(); i++){
            try {
                String modifiedString = eventsArray.getJSONObject(i).getString("modified");
                date = HELI_DATE_FORMAT.parse(modifiedString);
                if (max < date.getTime()) {
                    max = date.getTime();
                }
            } catch (ParseException e) {
                return -1;
            } catch (JSONException e) {
                return -1;
            }
        }
        return max + 1;
    }

    /**
     * Returns every row with the given sleep_start_time as JSON objects. The camelCase keys match
     * the ones bindInsertSleepEntryFields reads, so entries can be written back unchanged. An
     * empty array means no rows matched. SQL and JSON errors are rethrown as unchecked exceptions.
     */
    public JSONArray retrieveSleepEntries(Long sleepStartTime) {
        try {
            JSONArray sleepEntriesJSON = new JSONArray();
            SQLiteStatement statement = heliDb.prepareStatement(SLEEP_ENTRY_QUERY);
            statement.bindLong(1, sleepStartTime);
            // step() returning true means a row is ready; the do-while reads it before stepping
            // again.
            if (statement.step()) {
                JSONObject entryJSON = null;
                do {
                    entryJSON = new JSONObject();

                    entryJSON.put("timeMillis", statement.getColumnLong(0));
                    entryJSON.put("sleepStartTime", statement.getColumnLong(1));
                    entryJSON.put("noiseEvent", statement.getColumnInteger(2));
                    entryJSON.put("lightEvent", statement.getColumnInteger(3));
                    entryJSON.put("motionEvent", statement.getColumnInteger(4));

                    sleepEntriesJSON.put(entryJSON);
                } while (statement.step());
            }
            statement.dispose();
            return sleepEntriesJSON;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to retrieve sleep entries", e);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to JSON serialize sleep entries", e);
        }
    }

    // Rows are ordered by health diary; consecutive rows of one diary are grouped into its DiaryTasks array
    public JSONArray retrieveEntriesForStatement(SQLiteStatement statement) throws Exception {
        // Steps and disposes the statement, so each prepared statement serves one call. A row
        // whose hd_local_id differs from the previous row's starts a new diary object, and every
        // row adds one task object to the current diary. For example, rows with local ids 7, 7, 9
        // give two diaries, holding two tasks and one task.
        try {
            JSONArray diariesJson = new JSONArray();
            if (statement.step()) {
                // -1 makes the first row always start a new diary, because AUTOINCREMENT local ids
                // are positive.
                long lastDiaryLocalId = -1;
                JSONObject diaryJson = null;
                JSONArray diaryTasksJson = null;
                do {
                    // Indexes 0 to 15 follow the order of the select list in
                    // BASE_HEALTH_DIARIES_QUERY.
                    int user_id = statement.getColumnInteger(0);
                    long hd_local_id = statement.getColumnLong(1);
                    Integer hd_id = statement.getColumnInteger(2);
                    long hd_time_millis = statement.getColumnLong(3);
                    long hd_recordable_category_id = statement.getColumnLong(4);
                    String hd_notes = statement.getColumnTextNativeString(5);
                    long hd_modified = statement.getColumnLong(6);
                    int hd_deleted = statement.getColumnInteger(7);
                    long dt_local_id = statement.getColumnLong(8);
                    Integer dt_id = statement.getColumnInteger(9);
                    double dt_amount = statement.getColumnDouble(10);
                    int dt_recordable_type_id = statement.getColumnInteger(11);
                    int dt_measurement_unit_id = statement.getColumnInteger(12);
                    int dt_source_id = statement.getColumnInteger(13);
                    long dt_modified = statement.getColumnLong(14);
                    int dt_deleted = statement.getColumnInteger(15);

                    JSONObject diaryTaskJson = new JSONObject();
                    diaryTaskJson.put("local_id", dt_local_id);
                    diaryTaskJson.put("local_health_diary_id", hd_local_id);
                    diaryTaskJson.put("amount", dt_amount);
                    diaryTaskJson.put("recordable_type_id", dt_recordable_type_id);
                    diaryTaskJson.put("measurement_unit_id", dt_measurement_unit_id);
                    diaryTaskJson.put("source_id", dt_source_id);
                    // Milliseconds go out as UTC strings through HELI_DATE_FORMAT;
                    // insertHealthEntries and updateHealthEntries parse them back into
                    // milliseconds.
                    diaryTaskJson.put("modified", HELI_DATE_FORMAT.format(new Date(dt_modified)));
                    diaryTaskJson.put("deleted", dt_deleted == 1);
                    diaryTaskJson.put("order", getMeasurementUnitOrder(dt_measurement_unit_id));
                    // Server ids are written only when positive, so a stored -1 never reaches the
                    // JSON and the entry still reads as having no server id.
                    if (dt_id != null && dt_id > 0) {
                        diaryTaskJson.put("id", dt_id);
                    }
                    if (hd_id != null && hd_id > 0) {
                        diaryTaskJson.put("health_diary_id", hd_id);
                    }
                    if (hd_local_id != lastDiaryLocalId) {
                        diaryJson = new JSONObject();
                        diaryTasksJson = new JSONArray();
                        diaryJson.put("local_id", hd_local_id);
                        diaryJson.put("user_id", user_id);
                        diaryJson.put("time_millis", hd_time_millis);
                        diaryJson.put("recordable_category_id", hd_recordable_category_id);
                        diaryJson.put("notes", hd_notes);
                        // The empty array goes into diaryJson before it is filled; later rows of
                        // the same diary append to this same array object through diaryTasksJson.
                        diaryJson.put("DiaryTasks", diaryTasksJson);
                        diaryJson.put("modified", HELI_DATE_FORMAT.format(new Date(hd_modified)));
                        diaryJson.put("deleted", hd_deleted == 1);
                        if (hd_id != null && hd_id > 0) {
                            diaryJson.put("id", hd_id);
                        }
                        diariesJson.put(diaryJson);
                    }
                    diaryTasksJson.put(diaryTaskJson);

                    lastDiaryLocalId = hd_local_id;
                } while (statement.step());
            }
            statement.dispose();
            return diariesJson;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to query health entries", e);
            throw new Exception("Unable to query health entries", e);
        }
    }

    public long insertHealthDiary(Integer userId, Long timeMillis) throws Exception {
        // The overloads fill in defaults: empty notes, then recordable category 0.
        return insertHealthDiary(userId, timeMillis, "");
    }

    public long insertHealthDiary(Integer userId, Long timeMillis, String notes) throws Exception {
        return insertHealthDiary(userId, timeMillis, notes, 0);
    }

    public long insertHealthDiary(Integer userId, Long timeMillis, String notes, int recordableCategoryId) throws Exception {
        Log.d(TAG, "Inserting health diary to SQLite");
        // Sets modified to the current time and deleted to 0, and leaves id NULL so
        // prepareNewEntriesStatement picks the diary up. The returned row id is the new local_id,
        // because an INTEGER PRIMARY KEY column is SQLite's rowid.
        Date now = new Date();
        SQLiteStatement insertStatement = heliDb.prepareStatement(HEALTH_DIARY_INSERT_QUERY);
        insertStatement.bindInteger(1, userId);
        insertStatement.bindLong(2, timeMillis);
        insertStatement.bindTextNativeString(3, notes);
        insertStatement.bindLong(4, now.getTime());
        insertStatement.bindInteger(5, 0);
        insertStatement.bindInteger(6, recordableCategoryId);
        insertStatement.step();
        insertStatement.dispose();
        return heliDb.getLastInsertRowid();
    }

    public long insertDiaryTask(Long localHealthDiaryId, Double amount, Integer recordable_type_id, Integer measurement_unit_id, Integer source_id, Long date) throws Exception {
        // Creates a device-side task under localHealthDiaryId with modified set to date and no
        // server ids. It returns the new task's local_id.
        SQLiteStatement insertStatement = heliDb.prepareStatement(DIARY_TASK_INSERT_QUERY);
        insertStatement.bindLong(1, localHealthDiaryId);
        insertStatement.bindDouble(2, amount);
        insertStatement.bindInteger(3, source_id);
        insertStatement.bindInteger(4, recordable_type_id);
        insertStatement.bindInteger(5, measurement_unit_id);
        insertStatement.bindLong(6, date);
        insertStatement.bindInteger(7, 0);
        insertStatement.step();
        insertStatement.dispose();
        return heliDb.getLastInsertRowid();
    }

    public void bindInsertSleepEntryFields(SQLiteStatement insertStatement, int fieldsOffset, JSONObject sleepEntry) throws Exception {
        // Binds one entry's five fields starting at fieldsOffset, in the column order of
        // SLEEP_ENTRY_INSERT_QUERY. Incrementing the parameter changes only this method's copy, so
        // the caller's offset stays the same. A missing key makes the JSON getter throw.
        Log.d(TAG, "Inserting sleep entry to SQLite");
        insertStatement.bindLong(fieldsOffset++, sleepEntry.getLong("timeMillis"));
        insertStatement.bindLong(fieldsOffset++, sleepEntry.getLong("sleepStartTime"));
        insertStatement.bindInteger(fieldsOffset++, sleepEntry.getInt("noiseEvent"));
        insertStatement.bindInteger(fieldsOffset++, sleepEntry.getInt("lightEvent"));
        insertStatement.bindInteger(fieldsOffset++, sleepEntry.getInt("motionEvent"));
    }

    public void insertSleepEntries(JSONArray sleepEntries) throws Exception {
        int numEntries = sleepEntries.length();
        // Without this return, the final placeholder group below would still be appended and
        // stepped with nothing bound.
        if (numEntries == 0)
            return;

        // One multi-row INSERT with five placeholders per entry
        StringBuffer query = new StringBuffer(HealthStorage.SLEEP_ENTRY_INSERT_QUERY);
        // n-1 groups followed by commas, then the last group ending in ";". For example, 3 entries
        // give "(...),(...),(...);".
        String fieldListTemplate = "(?, ?, ?, ?, ?)" + ",";
        for (int i = 0; i < numEntries - 1; i++) {
            query.append(fieldListTemplate);
        }
        query.append("(?, ?, ?, ?, ?)" + ";");
        SQLiteStatement insertStatement = heliDb.prepareStatement(query.toString());
        for (int i = 0; i < numEntries; i++) {
            // Entry i's parameters start at 5i+1; for three entries that is 1, 6 and 11.
            int fieldsOffset = (5 * i) + 1;
            bindInsertSleepEntryFields(insertStatement, fieldsOffset, sleepEntries.getJSONObject(i));
        }
        // All rows go in as one statement. A time_millis that matches a stored row, or another
        // entry in the batch, breaks the primary key, and SQLite then inserts none of the rows.
        insertStatement.step();
        insertStatement.dispose();
    }

    public long insertDiaryTask(Long local_health_diary_id, Integer id, Integer health_diary_id, Double amount, Integer recordable_type_id, Integer measurement_unit_id, Integer source_id, Long date) throws Exception {
        // For tasks that carry server ids. The bind order follows DIARY_TASK_WITH_ID_INSERT_QUERY,
        // not the order of the arguments.
        SQLiteStatement insertStatement = heliDb.prepareStatement(DIARY_TASK_WITH_ID_INSERT_QUERY);
        insertStatement.bindInteger(1, id);
        insertStatement.bindInteger(2, health_diary_id);
        insertStatement.bindLong(3, local_health_diary_id);
        insertStatement.bindDouble(4, amount);
        insertStatement.bindInteger(5, source_id);
        insertStatement.bindInteger(6, recordable_type_id);
        insertStatement.bindInteger(7, measurement_unit_id);
        insertStatement.bindLong(8, date);
        insertStatement.bindInteger(9, 0);
        insertStatement.step();
        insertStatement.dispose();
        return heliDb.getLastInsertRowid();
    }

    public void insertHealthEntries(JSONArray healthDiariesJson) throws Exception {
        // Inserts each diary as a new row whatever its id, then inserts its tasks pointing at the
        // new local_id. No transaction wraps the loop, so a failure keeps the diaries inserted
        // before it. JSONException and ParseException from missing or malformed fields pass out
        // unwrapped; only SQLException is rewrapped.
        Log.d(TAG, "Inserting health entries to SQLite");
        try {
            for (int i = 0; i < healthDiariesJson.length(); i++) {
                JSONObject healthDiaryJson = healthDiariesJson.getJSONObject(i);
                SQLiteStatement insertStatement = heliDb.prepareStatement(HEALTH_DIARY_WITH_ID_INSERT_QUERY);
                // A missing server id is stored as -1, so the diary is selected by
                // prepareNewEntriesStatement.
                insertStatement.bindInteger(1, healthDiaryJson.has(ID) ? healthDiaryJson.getInt(ID) : -1);
                insertStatement.bindInteger(2, healthDiaryJson.getInt("user_id"));
                insertStatement.bindLong(3, healthDiaryJson.getLong("time_millis"));
                insertStatement.bindTextNativeString(4, healthDiaryJson.getString("notes"));
                // "modified" must be in HELI_DATE_FORMAT form, or parse throws ParseException.
                insertStatement.bindLong(5, HELI_DATE_FORMAT.parse(healthDiaryJson.getString("modified")).getTime());
                // deleted is optional and defaults to false.
                insertStatement.bindInteger(6, (healthDiaryJson.has("deleted") && healthDiaryJson.getBoolean("deleted")) ? 1 : 0);
                // optInt yields 0 when the key is missing.
                insertStatement.bindInteger(7, healthDiaryJson.optInt("recordable_category_id"));
                insertStatement.step();
                // The last insert rowid is 0 only while the connection has not yet inserted any
                // row.
                if (heliDb.getLastInsertRowid() == 0) {
                    throw new Exception("Did not insert health diary");
                }
                // Read before any task insert, because each task insert changes the last insert
                // rowid.
                long heli_diary_id = heliDb.getLastInsertRowid();
                insertStatement.dispose();
                // Every diary must carry a DiaryTasks array, even an empty one; getJSONArray
                // throws otherwise.
                JSONArray diaryJsonArray = healthDiaryJson.getJSONArray("DiaryTasks");
                for (int j = 0; j < diaryJsonArray.length(); j++) {
                    JSONObject diaryTaskJson = diaryJsonArray.getJSONObject(j);
                    SQLiteStatement insertDiaryTaskStatement = heliDb.prepareStatement(DIARY_TASK_WITH_ID_INSERT_QUERY);
                    insertDiaryTaskStatement.bindInteger(1, diaryTaskJson.has(ID) ? diaryTaskJson.getInt(ID) : -1);
                    insertDiaryTaskStatement.bindInteger(2, diaryTaskJson.has("health_diary_id") ? diaryTaskJson.getInt("health_diary_id") : -1);
                    // The task's own local_health_diary_id in the JSON is not used; the task
                    // always points at the diary row just inserted.
                    insertDiaryTaskStatement.bindLong(3, heli_diary_id);
                    insertDiaryTaskStatement.bindDouble(4, diaryTaskJson.getDouble("amount"));
                    insertDiaryTaskStatement.bindInteger(5, diaryTaskJson.getInt("source_id"));
                    insertDiaryTaskStatement.bindInteger(6, diaryTaskJson.getInt("recordable_type_id"));
                    insertDiaryTaskStatement.bindInteger(7, diaryTaskJson.getInt("measurement_unit_id"));
                    insertDiaryTaskStatement.bindLong(8, HELI_DATE_FORMAT.parse(diaryTaskJson.getString("modified")).getTime());
                    insertDiaryTaskStatement.bindInteger(9, (diaryTaskJson.has("deleted") && diaryTaskJson.getBoolean("deleted")) ? 1 : 0);
                    insertDiaryTaskStatement.step();
                    insertDiaryTaskStatement.dispose();
                    if (heliDb.getLastInsertRowid() == 0) {
                        throw new Exception("Did not insert diary task");
                    }
                }
            }
            Log.d(TAG, "Inserted health entries to SQLite");
        } catch (SQLException e) {
            Log.e(TAG, "Failed to insert health entries to SQLite", e);
            throw new Exception("Failed to insert health entries to SQLite", e);
        }
    }

    /**
     * Overwrites every stored field of each diary and task, matched by local_id. A missing id or
     * health_diary_id is written as -1, a missing recordable_category_id as 0, and "modified"
     * strings are parsed back to milliseconds.
     */
    public void updateHealthEntries(JSONArray healthDiariesJson) throws Exception {
        Log.d(TAG, "Updating health diary IDs to SQLite");
        try {
            int last_total_changes = heliDb.getTotalChanges();
            for (int i = 0; i < healthDiariesJson.length(); i++) {
                JSONObject healthDiaryJson = healthDiariesJson.getJSONObject(i);
                // The array is read before the diary update, so a diary without DiaryTasks throws
                // before anything is written for it.
                JSONArray diaryJsonArray = healthDiaryJson.getJSONArray("DiaryTasks");
                SQLiteStatement updateStatement = heliDb.prepareStatement(UPDATE_HEALTH_DIARY_QUERY);
                updateStatement.bindInteger(1, healthDiaryJson.has(ID) ? healthDiaryJson.getInt(ID) : -1);
                updateStatement.bindInteger(2, healthDiaryJson.getInt("user_id"));
                updateStatement.bindLong(3, healthDiaryJson.getLong("time_millis"));
                updateStatement.bindTextNativeString(4, healthDiaryJson.getString("notes"));
                updateStatement.bindLong(5, HELI_DATE_FORMAT.parse(healthDiaryJson.getString("modified")).getTime());
                updateStatement.bindInteger(6, (healthDiaryJson.has("deleted") && healthDiaryJson.getBoolean("deleted")) ? 1 : 0);
                updateStatement.bindInteger(7, healthDiaryJson.optInt("recordable_category_id"));
                // local_id selects the row, so the JSON must describe rows already in this
                // database, for example as returned by retrieveEntriesForStatement.
                updateStatement.bindLong(8, healthDiaryJson.getLong("local_id"));
                updateStatement.step();
                // The connection's total change count only grows, so an unchanged count after the
                // step means the UPDATE matched no row with that local_id. The count is taken
                // before the first statement and saved after each check, so each statement is
                // measured from there.
                if (heliDb.getTotalChanges() == last_total_changes) {
                    throw new Exception("Did not update health diary with server Id");
                }
                last_total_changes = heliDb.getTotalChanges();
                updateStatement.dispose();
                if (diaryJsonArray != null) {
                    for (int j = 0; j < diaryJsonArray.length(); j++) {
                        JSONObject diaryTaskJson = diaryJsonArray.getJSONObject(j);
                        SQLiteStatement updateDiaryTaskStatement = heliDb.prepareStatement(UPDATE_DIARY_TASK_QUERY);
                        // For tasks from retrieveEntriesForStatement, this is the parent diary's
                        // local_id.
                        updateDiaryTaskStatement.bindInteger(1, diaryTaskJson.getInt("local_health_diary_id"));
                        updateDiaryTaskStatement.bindInteger(2, diaryTaskJson.has(ID) ? diaryTaskJson.getInt(ID) : -1);
                        updateDiaryTaskStatement.bindInteger(3, diaryTaskJson.has("health_diary_id") ? diaryTaskJson.getInt("health_diary_id") : -1);
                        updateDiaryTaskStatement.bindDouble(4, diaryTaskJson.getDouble("amount"));
                        updateDiaryTaskStatement.bindInteger(5, diaryTaskJson.getInt("source_id"));
                        updateDiaryTaskStatement.bindInteger(6, diaryTaskJson.getInt("recordable_type_id"));
                        updateDiaryTaskStatement.bindInteger(7, diaryTaskJson.getInt("measurement_unit_id"));
                        updateDiaryTaskStatement.bindLong(8, HELI_DATE_FORMAT.parse(diaryTaskJson.getString("modified")).getTime());
                        updateDiaryTaskStatement.bindInteger(9, (diaryTaskJson.has("deleted") && diaryTaskJson.getBoolean("deleted")) ? 1 : 0);
                        updateDiaryTaskStatement.bindLong(10, diaryTaskJson.getLong("local_id"));
                        updateDiaryTaskStatement.step();
                        updateDiaryTaskStatement.dispose();
                        // Same check as for the diary: an unchanged count means no task has that
                        // local_id, and the run stops with the earlier updates kept.
                        if (heliDb.getTotalChanges() == last_total_changes) {
                            throw new Exception("Did not update diary task with server Id and health Diary Id");
                        }
                        last_total_changes = heliDb.getTotalChanges();
                    }
                }
            }
            Log.d(TAG, "Updated health diary to SQLite");
        } catch (SQLException e) {
            Log.e(TAG, "Failed to update health diary to SQLite", e);
            throw new Exception("Failed to update health diary to SQLite", e);
        }
    }

    /**
     * Writes server ids onto stored rows matched by local_id and leaves every other column alone.
     * Each diary needs "id" and "local_id", and each task needs "id", "health_diary_id" and
     * "local_id"; a missing key throws JSONException. Each UPDATE has to change a row, or an
     * Exception stops the run, keeping the updates already made.
     */
    public void updateHealthEntriesIds(JSONArray healthDiariesJson) throws Exception {
        Log.d(TAG, "Updating health diary IDs to SQLite");
        try {
            // Baseline for the total-changes check after each UPDATE, as in updateHealthEntries.
            int last_total_changes = heliDb.getTotalChanges();
            for (int i = 0; i < healthDiariesJson.length(); i++) {
                JSONObject healthDiaryJson = healthDiariesJson.getJSONObject(i);
                JSONArray diaryJsonArray = healthDiaryJson.getJSONArray("DiaryTasks");
                SQLiteStatement updateStatement = heliDb.prepareStatement(UPDATE_HEALTH_DIARY_ID_QUERY);
                updateStatement.bindInteger(1, healthDiaryJson.getInt(ID));
                updateStatement.bindLong(2, healthDiaryJson.getLong("local_id"));
                updateStatement.step();
                if (heliDb.getTotalChanges() == last_total_changes) {
                    throw new Exception("Did not update health diary with server Id");
                }
                last_total_changes = heliDb.getTotalChanges();
                updateStatement.dispose();
                if (diaryJsonArray != null) {
                    for (int j = 0; j < diaryJsonArray.length(); j++) {
                        JSONObject diaryTaskJson = diaryJsonArray.getJSONObject(j);
                        SQLiteStatement updateDiaryTaskStatement = heliDb.prepareStatement(UPDATE_DIARY_TASK_ID_QUERY);
                        updateDiaryTaskStatement.bindInteger(1, diaryTaskJson.getInt(ID));
                        updateDiaryTaskStatement.bindInteger(2, diaryTaskJson.getInt("health_diary_id"));
                        updateDiaryTaskStatement.bindLong(3, diaryTaskJson.getLong("local_id"));
                        updateDiaryTaskStatement.step();
                        updateDiaryTaskStatement.dispose();
                        if (heliDb.getTotalChanges() == last_total_changes) {
                            throw new Exception("Did not update diary task with server Id and health Diary Id");
                        }
                        last_total_changes = heliDb.getTotalChanges();
                    }
                }
            }
            Log.d(TAG, "Updated health diary IDs to SQLite");
        } catch (SQLException e) {
            Log.e(TAG, "Failed to update health diary IDs to SQLite", e);
            throw new Exception("Failed to update health diary IDs to SQLite", e);
        }
    }

    // Display order of a diary task by its measurement unit
    private int getMeasurementUnitOrder(int measurementUnitId) {
        // For example, calories come first with 1, then meters 2, minutes 3 and steps 4. Units not
        // listed, such as hours, seconds and milliseconds, get 0.
        switch (measurementUnitId) {
            case ACTIVITY_METERS_MEASUREMENT_UNIT:
                return 2;
            case ACTIVITY_CALORIES_MEASUREMENT_UNIT:
                return 1;
            case ACTIVITY_MINS_MEASUREMENT_UNIT:
                return 3;
            case WALKING_STEPS_MEASUREMENT_UNIT:
                return 4;
        }
        return 0;
    }
}
