/*
 * Drives the SleepTracker plugin, Recorder and ReportingHandler under Robolectric by feeding
 * sensor events through the host and advancing the shadow clock one recording cycle at a time.
 * Tests that expect a diary set user 7 through HeliTracker first, and entries are read back from
 * storage by the session's start time. Scheduled sessions are driven from the alarms that
 * setSchedule registers: each alarm is fired by its action, followed by the jobs it enqueues. The
 * last two tests call ReportingHandler and MotionRecorder directly with fixed data, to pin down
 * how sleep figures and motion events are derived.
 */
package com.lorrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.evdeno.uni.sleepminder.lib.Recorder;
import de.evdeno.uni.sleepminder.lib.recorders.MotionRecorder;
import de.evdeno.uni.sleepminder.reporting.ReportingHandler;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

public class SleepTest extends PluginTest {
    /**
     * These are the notification ids of the ongoing recording notice and of the validation prompt,
     * which also carries the manual input request.
     */
    private static final int ONGOING = -574543951;
    private static final int VALIDATE = -574543952;

    /** One recording cycle passes. */
    private void cycle() throws Exception {
        // A few real milliseconds pass first. Then the shadow clock jumps by RECORDING_CYCLE, read
        // as seconds by Duration.ofSeconds, and the host is settled before the next sensor event.
        Thread.sleep(5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(Recorder.RECORDING_CYCLE));
        host.settle();
    }

    /** Light on with two movements, then dark and still. */
    private void restlessThenQuiet() throws Exception {
        // The light reading and both accelerations come before the first cycle, so the entry
        // written for that cycle carries both light and motion. The darkness reported before the
        // two later cycles leaves their entries quiet.
        host.sense(Sensor.TYPE_LIGHT, 0, 500);
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 6, 0, 0);
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 1500, 0, 6, 0);
        cycle();
        host.sense(Sensor.TYPE_LIGHT, 3000, 0);
        cycle();
        cycle();
    }


    /**
     * Checks the three tasks of one sleep diary: type ids 401, 402 and 403 in that order, each
     * with unit 10102 and source 3. The first amount must be at least as large as the other two;
     * no order is required between the second and the third.
     */
    private void assertSleepDiary(JSONObject diary) throws Exception {
        JSONArray tasks = diary.getJSONArray("DiaryTasks");
        assertEquals(3, tasks.length());
        double[] hours = new double[3];
        for (int i = 0; i < 3; i++) {
            JSONObject task = tasks.getJSONObject(i);
            assertEquals(401 + i, task.getInt("recordable_type_id"));
            assertEquals(10102, task.getInt("measurement_unit_id"));
            assertEquals(3, task.getInt("source_id"));
            hours[i] = task.getDouble("amount");
        }
        assertTrue(hours[1] <= hours[0] && hours[2] <= hours[0]);
    }

    @Test
    public void startRecordsEntriesAndReportsLiveToTheBoundCallback() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        List<PluginResult> bound = execute("SleepTracker", "bind");
        execute("SleepTracker", "start");
        restlessThenQuiet();

        // Only the last result on the bound callback is read, which is the newest live report.
        // keepCallback true means the callback stays open for further reports.
        JSONObject report = new JSONObject(bound.get(bound.size() - 1).getMessage());
        assertTrue(bound.get(bound.size() - 1).getKeepCallback());
        assertTrue(report.getBoolean("isRecording"));
        assertTrue(report.has("inBedHours") && report.has("asleepHours") && report.has("continousSleepHours"));
        long start = report.getLong("startTimeMillis");
        // The report's startTimeMillis is the key for reading this session's entries back from
        // storage.
        JSONArray entries = storage().retrieveSleepEntries(start);
        // There are four entries after the three cycles. Index 1 is the restless cycle, with light
        // and motion both 1, and index 2 is the first quiet one.
        assertEquals(4, entries.length());
        assertEquals(1, entries.getJSONObject(1).getInt("lightEvent"));
        assertEquals(1, entries.getJSONObject(1).getInt("motionEvent"));
        assertEquals(0, entries.getJSONObject(2).getInt("lightEvent"));
        assertEquals(0, entries.getJSONObject(2).getInt("motionEvent"));
        // The restless entry is awake, the quiet ones after it make the longest quiet stretch.
        ReportingHandler figures = new ReportingHandler(context);
        figures.readData(start);
        // 3000 is the in-bed time of 4000 scaled by the 3 quiet entries out of 4: 4000 × 3/4.
        assertEquals(3000, figures.getAsleepMillis(4000));
        // The expected stretch runs from restless entry 1 to the last quiet entry, 3, so it is
        // measured from the entry just before the quiet run.
        assertEquals(entries.getJSONObject(3).getLong("timeMillis") - entries.getJSONObject(1).getLong("timeMillis"),
                figures.getContinuousSleepMillis());
        Notification ongoing = shadowOf(notifications()).getNotification(ONGOING);
        assertTrue(shadowOf(ongoing).getContentText().toString().startsWith("In Bed: "));
        assertTrue(new JSONObject(ok("SleepTracker", "isRecording")).getBoolean("isRecording"));
    }

    @Test
    public void stopStoresAndAnswersTheSleepDiary() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        execute("SleepTracker", "bind");
        execute("SleepTracker", "start");
        restlessThenQuiet();
        cycle();

        // stop answers a JSON array of the diaries it stored; one session gives exactly one diary.
        JSONArray stored = new JSONArray(ok("SleepTracker", "stop"));
        assertEquals(1, stored.length());
        assertSleepDiary(stored.getJSONObject(0));
        assertFalse(Recorder.getInstance().isRunning());
        // The fifth entry, not yet saved in a pair, is saved at the stop.
        assertEquals(5, storage().retrieveSleepEntries(stored.getJSONObject(0).getLong("time_millis")).length());
        // The sensors stay off, even when the screen goes off later.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        cycle();
        // After the screen-off broadcast and another cycle, the shadow SensorManager must list no
        // listener, so nothing registers the sensors again once recording has stopped.
        assertTrue(shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        // A second stop finds nothing bound and unbinds nothing more.
        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        // The status is compared by ordinal because PluginResult.getStatus gives an int.
        assertEquals(PluginResult.Status.ERROR.ordinal(), execute("SleepTracker", "stop").get(0).getStatus());
        assertEquals(unbound, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void startWithoutBindRecords() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        // start is executed without bind, so no callback receives reports, yet after one cycle the
        // Recorder singleton is running.
        execute("SleepTracker", "start");
        cycle();
        assertTrue(Recorder.getInstance().isRunning());
    }

    @Test
    public void stopWithoutUserStoresNothing() throws Exception {
        execute("SleepTracker", "bind");
        execute("SleepTracker", "start");
        cycle();
        // With no user, stop yields an empty result list. After the user is set, a retrieve over
        // the full range 0 to Long.MAX_VALUE still finds no diary.
        assertEquals(0, execute("SleepTracker", "stop").size());
        ok("HeliTracker", "setUser", user(7));
        assertEquals(0, new JSONArray(ok("HeliTracker", "retrieve",
                new JSONObject().put("startTimeMillis", 0).put("endTimeMillis", Long.MAX_VALUE))).length());
    }


    /** The schedule's alarm with that action goes off, and Android runs the job it enqueues. */
    private void alarm(String action) throws Exception {
        // Only the first alarm whose "action" extra matches is sent, followed by settle and
        // runJobs. When no such alarm is scheduled the helper throws, so a missing schedule fails
        // the test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"))) {
                alarm.operation.send();
                host.settle();
                host.runJobs();
                return;
            }
        }
        throw new AssertionError("no " + action + " alarm");
    }

    private JSONObject schedule(long startsBeforeNowMillis) throws Exception {
        nearNoon();
        // Formatting as HH:mm drops the seconds, so the requested start lies up to 59 seconds
        // earlier than now minus the offset.
        String start = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() - startsBeforeNowMillis));
        return new JSONObject().put("sleepStartTime", start).put("duration", 8);
    }

    @Test
    public void scheduleRecordsFromTheStartAlarmAndStoresTheDiaryAtTheStopAlarm() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        ok("SleepTracker", "setSchedule", schedule(3600000));
        // One alarm starts the recording and one stops it.
        assertEquals(2, alarms().size());

        alarm("start");
        assertTrue(Recorder.getInstance().isRunning());
        restlessThenQuiet();
        // Firing the stop alarm ends the recording and stores the diary; the diary's local id
        // reaches the validation notification's tap intent.
        alarm("stop");

        assertFalse(Recorder.getInstance().isRunning());
        Notification validate = shadowOf(notifications()).getNotification(VALIDATE);
        assertEquals("Please validate the last sleep entry", shadowOf(validate).getContentText());
        Intent tap = shadowOf(validate.contentIntent).getSavedIntent();
        assertEquals("validateSleep", tap.getStringExtra("action"));
        // The diary is looked up by the local id taken from the tap intent, so the check also
        // covers the id the notification hands on.
        long diaryId = tap.getLongExtra("localHealthDiaryId", -1);
        assertSleepDiary(new JSONArray(ok("HeliTracker", "retrieveEntry", new JSONObject().put("healthDiaryId", diaryId))).getJSONObject(0));

        ok("SleepTracker", "removeSchedule");
        assertEquals(0, alarms().size());
    }

    @Test
    public void lateScheduledStartAsksForManualInput() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        // The start lies 8 × 3,600,000 − 30 × 60,000 = 27,000,000 ms, or 7.5 hours, before now.
        // The previous test starts one hour before now and records; this one expects no recording.
        ok("SleepTracker", "setSchedule", schedule(8 * 3600000 - 30 * 60000));
        alarm("start");

        // Recorder.getInstance() can be null here, so the check accepts either no instance or one
        // that is not running.
        assertFalse(Recorder.getInstance() != null && Recorder.getInstance().isRunning());
        assertEquals(null, shadowOf(notifications()).getNotification(ONGOING));
        Notification manual = shadowOf(notifications()).getNotification(VALIDATE);
        assertEquals("Sleep tracker did not started (battery saving mode), manual input required", shadowOf(manual).getContentText());
    }

    @Test
    public void asleepShareAndLongestQuietStretchFollowTheEntries() throws Exception {
        ReportingHandler handler = new ReportingHandler(context);
        long start = 1000000;
        // Six entries are made, 5000 ms apart, the first 5000 ms after start. Each row gives
        // {light, motion}, so entries 1 and 4 are awake and entries 0, 2, 3 and 5 are quiet.
        int[][] lightAndMotion = {{0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 1}, {0, 0}};
        JSONArray entries = new JSONArray();
        for (int i = 0; i < lightAndMotion.length; i++) {
            entries.put(new JSONObject().put("sleepStartTime", start).put("timeMillis", start + 5000 * (i + 1))
                    .put("noiseEvent", 0).put("lightEvent", lightAndMotion[i][0]).put("motionEvent", lightAndMotion[i][1]));
        }
        handler.saveData(entries);
        // 4 quiet entries out of 6 scale 60000 down to 40000. The longest quiet run is entries 2
        // and 3, counted from awake entry 1: (start + 20000) − (start + 10000) = 10000. That beats
        // entry 5's 5000 after entry 4.
        assertEquals(40000, handler.getAsleepMillis(60000));
        assertEquals(10000, handler.getContinuousSleepMillis());
        // saveData also writes the entries to storage, where they are found by their
        // sleepStartTime.
        assertEquals(6, storage().retrieveSleepEntries(start).length());
    }

    @Test
    public void motionCountsOnePerSecondPerKindAndNeedsTwo() throws Exception {
        // The accelerations at 0, 500 and 900 give no event on their own, and the rotation
        // readings at 0 and 1500 add none either.
        MotionRecorder motion = new MotionRecorder(context);
        motion.start();
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 6, 0, 0);
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 500, 6, 0, 0);
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 900, 4, 0, 0);
        assertEquals(0, motion.getEvent());
        host.sense(Sensor.TYPE_ROTATION_VECTOR, 0, 0.0005f, 0, 0);
        host.sense(Sensor.TYPE_ROTATION_VECTOR, 1500, 0.001f, 0, 0);
        assertEquals(0, motion.getEvent());
        // Only this acceleration, placed after the first second, turns the event count to 1; reset
        // then brings it back to 0.
        host.sense(Sensor.TYPE_LINEAR_ACCELERATION, 1200, 0, 0, 7);
        assertEquals(1, motion.getEvent());
        motion.reset();
        assertEquals(0, motion.getEvent());
        motion.stop(context);
    }
}
