package com.lorrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.fitness.Fitness;
import com.lorrotec.example.Host;
import com.lorrotec.utils.HealthStorage;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the plugins as a new app process would, through the example's Host, and gives each test
 * the host's calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    protected Host host;
    protected Context context;
    private TimeZone zone;

    @Before
    public void startHost() throws Exception {
        // The singletons of the last test's process would outlive it in this sandbox.
        for (String name : new String[]{"com.lorrotec.utils.HealthStorage", "com.lorrotec.utils.HeliClient",
                "com.lorrotec.utils.NotificationHelper", "com.lorrotec.utils.TranslationHelper",
                "de.evdeno.uni.sleepminder.lib.Recorder"}) {
            // Each listed class's static instance field is set to null, so its next use builds a
            // new instance. A class without that field makes setup throw.
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // So is the sleep tracker's report callback, and what the Google Fit stand-in recorded.
        com.lorrotec.plugins.SleepTracker.callbackContext = null;
        Field recorded = Fitness.HistoryApi.getClass().getDeclaredField("recorded");
        recorded.setAccessible(true);
        ((Map<?, ?>) recorded.get(Fitness.HistoryApi)).clear();
        // pending is package-private in another package, so it is reached by reflection.
        Field jobs = Class.forName("com.lorrotec.example.EnqueuedJobs").getDeclaredField("pending");
        jobs.setAccessible(true);
        ((List<?>) jobs.get(null)).clear();
        // The host is built last, so its plugins start on the state cleared above.
        host = new Host(null);
        context = RuntimeEnvironment.getApplication();
    }

    /** Local time is put near noon, so that today has whole past hours and the next day is far. */
    protected void nearNoon() {
        // Kept for restoreZone, which restores it only when this method ran.
        zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour, for example UTC 15:20 gives GMT-03:00 and local
        // 12:20, so local time always lies between 12:00 and 12:59.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    @After
    public void restoreZone() {
        if (zone != null) {
            TimeZone.setDefault(zone);
        }
    }

    protected List<PluginResult> execute(String service, String action, Object... args) throws Exception {
        // Each argument becomes one array element, for example ("x", {"a":1}) gives ["x",{"a":1}],
        // and no arguments give [].
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            json.put(arg);
        }
        return host.execute(service, action, json.toString());
    }

    /** The one result of a call, which must be OK. */
    protected String ok(String service, String action, Object... args) throws Exception {
        List<PluginResult> results = execute(service, action, args);
        // A call that keeps its callback and sends more than one result fails here.
        assertEquals(1, results.size());
        // A failing status check shows the result's message.
        assertEquals(results.get(0).getMessage(), PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return results.get(0).getMessage();
    }

    protected JSONObject user(int id) throws Exception {
        return new JSONObject().put("id", id).put("accessToken", "token-" + id).put("language", "en").put("username", "user" + id);
    }

    /**
     * Each amount becomes one task with type 101, unit 10101 and source 2. Without amounts, the
     * diary has an empty task list.
     */
    protected JSONObject diary(int userId, long timeMillis, String notes, double... amounts) throws Exception {
        JSONArray tasks = new JSONArray();
        for (double amount : amounts) {
            tasks.put(new JSONObject().put("amount", amount).put("recordable_type_id", 101).put("measurement_unit_id", 10101)
                    .put("source_id", 2).put("modified", "2026-12-01T10:00:00.000Z"));
        }
        return new JSONObject().put("user_id", userId).put("time_millis", timeMillis).put("notes", notes).put("DiaryTasks", tasks);
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    protected NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected HealthStorage storage() throws Exception {
        return HealthStorage.getInstance(context);
    }
}
