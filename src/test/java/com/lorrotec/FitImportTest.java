package com.lorrotec;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.lorrotec.utils.DateTimeHelper;
import com.lorrotec.utils.HealthKitHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FitImportTest extends PluginTest {
    private static final long HOUR = DateTimeHelper.ONE_HOUR_MILLIS;
    private static final long DAY = DateTimeHelper.ONE_DAY_MILLIS;
    /**
     * Local midnight of the current day, in the zone set by nearNoon.
     */
    private long today;

    @Before
    public void today() {
        // nearNoon must run before zeroTime, so that today is midnight in the changed zone and
        // today + 10h40 still lies before now.
        nearNoon();
        today = DateTimeHelper.zeroTime(System.currentTimeMillis());
    }

    /**
     * Inserts one raw data point spanning start to end. It blocks on await, so the point is stored
     * before the next plugin call reads history.
     */
    private void record(DataType type, Field field, long start, long end, float value) {
        DataSet dataSet = DataSet.create(new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_RAW).build());
        DataPoint point = dataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        // Distance and calories take float values. Every other field here is an integer, so value
        // is truncated by the cast.
        if (field == Field.FIELD_DISTANCE || field == Field.FIELD_CALORIES) {
            point.getValue(field).setFloat(value);
        } else {
            point.getValue(field).setInt((int) value);
        }
        dataSet.add(point);
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Fitness.HISTORY_API).build();
        Fitness.HistoryApi.insertData(client, dataSet).await();
    }

    /**
     * Writes the four measured quantities of one 10-minute interval starting at at, so they all
     * fall on the same local day as at.
     */
    private void recordDay(long at, int steps, float meters, float calories, int moveMinutes) {
        record(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, at, at + 600000, steps);
        record(DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, at, at + 600000, meters);
        record(DataType.TYPE_CALORIES_EXPENDED, Field.FIELD_CALORIES, at, at + 600000, calories);
        record(DataType.TYPE_MOVE_MINUTES, Field.FIELD_DURATION, at, at + 600000, moveMinutes);
    }

    /**
     * Returns the amount of the first task with the given measurement unit, or 0 if the diary has
     * none. Every matched task must carry source 1, which separates imported tasks from the source
     * 2 that diary() uses.
     */
    private double amount(JSONObject diary, int measurementUnit) throws Exception {
        JSONArray tasks = diary.getJSONArray("DiaryTasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getInt("measurement_unit_id") == measurementUnit) {
                assertEquals(1, tasks.getJSONObject(i).getInt("source_id"));
                return tasks.getJSONObject(i).getDouble("amount");
            }
        }
        return 0;
    }

    private JSONArray retrieveAll() throws Exception {
        // The range from epoch 0 to the end of today covers every stored diary.
        return new JSONArray(ok("HeliTracker", "retrieve", new JSONObject().put("startTimeMillis", 0).put("endTimeMillis", today + DAY)));
    }

    @Test
    public void fetchStoresOneDiaryPerPastDayOnce() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        recordDay(today - 3 * DAY + 8 * HOUR, 1200, 900.4f, 150.6f, 20);
        recordDay(today - 3 * DAY + 20 * HOUR, 800, 600f, 100f, 10);
        recordDay(today - DAY + 23 * HOUR + 30 * 60000, 300, 200f, 40f, 5);
        recordDay(today + 9 * HOUR, 5000, 4000f, 300f, 60);

        // Today's record is counted for today and not stored, so only the two past days below
        // appear as diaries.
        assertEquals(14, new JSONObject(ok("HeliTracker", "fetch")).getInt("numFetchedEntries"));
        JSONArray diaries = retrieveAll();
        assertEquals(2, diaries.length());
        JSONObject first = diaries.getJSONObject(0);
        assertEquals(today - 3 * DAY, first.getLong("time_millis"));
        // Day -3 sums both of its intervals: 1200 + 800 = 2000 steps, and 900.4 + 600 = 1500.4
        // meters, stored as 1500.
        assertEquals(2000, amount(first, 10401), 0);
        assertEquals(1500, amount(first, 10201), 0);
        // 150.6 + 100 = 250.6 calories is stored as 251, so amounts are rounded, not truncated. 20
        // + 10 = 30 move minutes.
        assertEquals(251, amount(first, 10301), 0);
        assertEquals(30, amount(first, 10101), 0);
        // The point at 23:30 to 23:40 of day -1 belongs to day -1, not today. Day -2 has no data
        // and so has no diary.
        assertEquals(today - DAY, diaries.getJSONObject(1).getLong("time_millis"));
        assertEquals(300, amount(diaries.getJSONObject(1), 10401), 0);

        // A second fetch finds those days already imported and adds nothing.
        assertEquals(0, new JSONObject(ok("HeliTracker", "fetch")).getInt("numFetchedEntries"));
        assertEquals(2, retrieveAll().length());
    }

    @Test
    public void fetchWithoutUserImportsNothing() throws Exception {
        recordDay(today - 2 * DAY + 8 * HOUR, 1200, 900f, 150f, 20);
        // Without a user set by setUser, fetch imports nothing even though history has data.
        assertEquals(0, new JSONObject(ok("HeliTracker", "fetch")).getInt("numFetchedEntries"));
    }

    @Test
    public void fetchPartialAnswersTodaySoFarAndStoresNothing() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        recordDay(today + 9 * HOUR, 500, 400f, 30f, 6);
        // Both of today's intervals end before noon, so the partial answer sums them: 6 + 4 = 10
        // minutes, 400 + 100 = 500 meters, 30 + 20 = 50 calories, 500 + 250 = 750 steps.
        recordDay(today + 10 * HOUR + 30 * 60000, 250, 100f, 20f, 4);

        JSONArray partial = new JSONArray(ok("HeliTracker", "fetchPartial"));
        assertEquals(1, partial.length());
        JSONObject entry = partial.getJSONObject(0);
        assertEquals(true, entry.getBoolean("isPartial"));
        // The partial entry is stamped with the start of the current hour, not with midnight.
        assertEquals(DateTimeHelper.truncateHour(System.currentTimeMillis()), entry.getLong("time_millis"));
        JSONArray tasks = entry.getJSONArray("DiaryTasks");
        assertEquals(10, tasks.getJSONObject(0).getDouble("amount"), 0);
        assertEquals(500, tasks.getJSONObject(1).getDouble("amount"), 0);
        assertEquals(50, tasks.getJSONObject(2).getDouble("amount"), 0);
        assertEquals(750, tasks.getJSONObject(3).getDouble("amount"), 0);
        // The partial answer is returned only and never stored.
        assertEquals(0, retrieveAll().length());
    }

    @Test
    public void daysEndAtLocalMidnightIncludingTheLastHour() throws Exception {
        // There are three step points: the day's first minute, its last minute ending exactly at
        // the next midnight, and the first minute of the next day.
        long day = today - 5 * DAY;
        record(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, day, day + 60000, 1);
        record(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, day + DAY - 60000, day + DAY, 10);
        record(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, day + DAY, day + DAY + 60000, 100);
        HealthKitHelper helper = new HealthKitHelper(context);
        helper.connect();

        JSONArray days = helper.queryAggregatedByTime(day, day + 2 * DAY);
        assertEquals(2, days.length());
        assertEquals(day, days.getJSONObject(0).getLong("startDateTime"));
        assertEquals(day + DAY, days.getJSONObject(0).getLong("endDateTime"));
        // The point ending exactly at midnight counts in the day it started, so the first bucket
        // sums 1 + 10 = 11 and the next day holds only 100.
        assertEquals(11, days.getJSONObject(0).getInt("steps"));
        assertEquals(100, days.getJSONObject(1).getInt("steps"));
        // An empty range yields no buckets at all.
        assertEquals(0, helper.queryAggregatedByTime(day, day).length());
    }

    @Test
    public void activityQueryEmitsTheLastMovingRunToo() throws Exception {
        // Yesterday's only activity segment is a single 20-minute walk with 1500 steps in the same
        // interval. It is also the last run of the query range, so it must be emitted, with a
        // duration of 20 minutes.
        long at = today - DAY + 8 * HOUR;
        DataSet segment = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_ACTIVITY_SEGMENT).setType(DataSource.TYPE_RAW).build());
        DataPoint point = segment.createDataPoint().setTimeInterval(at, at + 20 * 60000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_ACTIVITY).setActivity("walking");
        segment.add(point);
        Fitness.HistoryApi.insertData(new GoogleApiClient.Builder(context).addApi(Fitness.HISTORY_API).build(), segment).await();
        record(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, at, at + 20 * 60000, 1500);
        HealthKitHelper helper = new HealthKitHelper(context);
        helper.connect();

        JSONArray runs = helper.queryAggregatedByActivityType(today - DAY, today);
        assertEquals(1, runs.length());
        assertEquals("walking", runs.getJSONObject(0).getString("activity"));
        assertEquals(1500, runs.getJSONObject(0).getInt("steps"));
        assertEquals(20, runs.getJSONObject(0).getDouble("duration"), 0);
    }

    @Test
    public void nextFetchResumesTheDayAfterTheLastImport() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        // The first fetch imports day -3 with 1000 steps.
        recordDay(today - 3 * DAY + 8 * HOUR, 1000, 0f, 0f, 0);
        ok("HeliTracker", "fetch");
        // A later point on the already-imported day -3 is not added to it. The point on day -2
        // starts a new diary.
        recordDay(today - 3 * DAY + 9 * HOUR, 50, 0f, 0f, 0);
        recordDay(today - 2 * DAY + 9 * HOUR, 70, 0f, 0f, 0);

        assertEquals(2, new JSONObject(ok("HeliTracker", "fetch")).getInt("numFetchedEntries"));
        JSONArray diaries = retrieveAll();
        assertEquals(2, diaries.length());
        assertEquals(1000, amount(diaries.getJSONObject(0), 10401), 0);
        // Day -3 still holds 1000 steps, not 1050, and day -2 holds 70.
        assertEquals(70, amount(diaries.getJSONObject(1), 10401), 0);
    }
}
