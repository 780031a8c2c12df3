/*
 * Checks the HeliTracker plugin's reminder schedule under Robolectric. setSchedule registers the
 * alarms, and each test then fires the notify alarm of one hour and inspects the notifications
 * posted and the settings stored. The helpers find alarms through ShadowAlarmManager by the
 * "action" and "hour" extras of each alarm's saved intent. Which reminder is due depends on state
 * the tests write straight into storage beforehand: installationDateTime, moved back with
 * installedDaysAgo, and lastNotificationOffset. Every test calls setSchedule before notifyAt,
 * because notifyAt only fires alarms that are already scheduled.
 */
package com.lorrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.lorrotec.example.Host;
import com.lorrotec.plugins.HeliTracker;
import com.lorrotec.utils.DateTimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends PluginTest {
    /**
     * These are the notification ids the mood reminder and the general health request are posted
     * under; getNotification gives null for an id when nothing was posted under it.
     */
    private static final int MOOD = -574543953;
    private static final int GENERAL_HEALTH = -574543954;



    /**
     * Returns one "action@hour" string for each alarm whose intent targets the given receiver
     * class, with -1 standing for a missing hour extra. The list is sorted so tests can compare it
     * whatever the scheduling order. The sort is by text, which matches hour order only because
     * every hour here has two digits: "notify@8" would sort after "notify@20".
     */
    private List<String> scheduled(Class<?> receiver) {
        List<String> hours = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                hours.add(intent.getStringExtra("action") + "@" + intent.getIntExtra("hour", -1));
            }
        }
        Collections.sort(hours);
        return hours;
    }

    /** The notification alarm of that hour goes off. */
    private void notifyAt(int hour) throws Exception {
        // Only the first alarm with action "notify" and the matching hour is sent, and settle runs
        // before returning, ahead of any check by the caller. With no such alarm the helper
        // throws, so a missing schedule fails the test instead of letting a later null check pass.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("notify".equals(intent.getStringExtra("action")) && intent.getIntExtra("hour", -1) == hour) {
                alarm.operation.send();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no notification alarm at " + hour);
    }

    private void installedDaysAgo(int days) throws Exception {
        // The installation time is stored as epoch milliseconds, set back the given number of
        // whole days plus one hour, so it sits an hour past the day boundary rather than on it.
        // The long cast keeps the product in long arithmetic. A day is 86,400,000 ms, so for 25
        // days the product is 2,160,000,000, which is already past the int maximum of
        // 2,147,483,647.
        storage().setSetting("installationDateTime", String.valueOf(System.currentTimeMillis() - days * (long) DateTimeHelper.ONE_DAY_MILLIS - 3600000));
    }

    @Test
    public void setScheduleKeepsOneAlarmPerHourAndRemoveScheduleCancelsThem() throws Exception {
        ok("HeliTracker", "setSchedule");
        // Each hour is expected once, so a second alarm at the same hour would show up as a
        // duplicate entry in either list.
        assertEquals(Arrays.asList("notify@10", "notify@14", "notify@16", "notify@18", "notify@20"),
                scheduled(HeliTracker.HeliNotifierBroadcastReceiver.class));
        assertEquals(Arrays.asList("backgrounfSync@10", "backgrounfSync@14", "backgrounfSync@18"),
                scheduled(HeliTracker.HeliSyncBroadcastReceiver.class));
        ok("HeliTracker", "removeSchedule");
        // The count covers every scheduled alarm, so removeSchedule must clear the alarms of both
        // receivers.
        assertEquals(0, alarms().size());
    }

    @Test
    public void notificationAlarmPostsTheTranslatedMoodReminder() throws Exception {
        ok("HeliTracker", "setSchedule");
        ok("HeliTracker", "setTranslations", new JSONObject().put("translations",
                new JSONObject().put("dialog.notification.reminder.mood", "Wie fühlst du dich?")));
        // One day after installation the mood reminder is due, as the next test shows, while the
        // general health request is not.
        installedDaysAgo(1);
        notifyAt(10);
        Notification mood = shadowOf(notifications()).getNotification(MOOD);
        assertEquals("Wie fühlst du dich?", shadowOf(mood).getContentText());
        assertNull(shadowOf(notifications()).getNotification(GENERAL_HEALTH));
    }

    @Test
    public void moodIsRemindedOnOddDaysOfEachWeekSinceTheLastEntry() throws Exception {
        ok("HeliTracker", "setSchedule");
        // Each day is taken modulo 7, and the reminder is expected when the remainder is odd. Days
        // 1, 5 and 8 (remainders 1, 5, 1) give a reminder; days 0, 2 and 7 (remainders 0, 2, 0)
        // give none.
        int[] days = {0, 1, 2, 5, 7, 8};
        boolean[] reminded = {false, true, false, true, false, true};
        for (int i = 0; i < days.length; i++) {
            installedDaysAgo(days[i]);
            // Offset 4 marks the last reminder as sent in the 20 o'clock slot, so 10 o'clock is
            // next in turn. Without this reset, a reminder from the previous round would store 0
            // and move the turn on to 14.
            storage().setSetting("lastNotificationOffset", "4");
            // Clears the previous round's notification, so the check sees only what this alarm
            // posted.
            notifications().cancelAll();
            notifyAt(10);
            assertEquals("day " + days[i], reminded[i], shadowOf(notifications()).getNotification(MOOD) != null);
        }
        // A mood entry restarts the count from its own day.
        ok("HeliTracker", "setUser", user(7));
        // The entry is dated two days and an hour back, earlier than the installation time set
        // below. Today is therefore day 2 counted from the entry but day 1 counted from
        // installation.
        JSONObject mood = diary(7, System.currentTimeMillis() - 2 * (long) DateTimeHelper.ONE_DAY_MILLIS - 3600000, "mood", 1);
        mood.getJSONArray("DiaryTasks").getJSONObject(0).put("recordable_type_id", 301);
        ok("HeliTracker", "createHealthDiary", mood);
        installedDaysAgo(1);
        notifications().cancelAll();
        notifyAt(10);
        assertNull(shadowOf(notifications()).getNotification(MOOD));
    }

    @Test
    public void moodReminderMovesToTheSlotAfterTheLastAndWrapsAfterTwenty() throws Exception {
        ok("HeliTracker", "setSchedule");
        installedDaysAgo(1);
        // The notify hours 10, 14, 16, 18 and 20 are slots 0 to 4 of lastNotificationOffset. With
        // offset 1 the last reminder was at 14, so firing 14 posts nothing. Firing 16, the next
        // slot, posts the reminder and stores 2.
        storage().setSetting("lastNotificationOffset", "1");
        notifyAt(14);
        assertNull(shadowOf(notifications()).getNotification(MOOD));
        notifyAt(16);
        assertNotNull(shadowOf(notifications()).getNotification(MOOD));
        assertEquals("2", storage().getSetting("lastNotificationOffset"));

        // Offset 4 is the last slot, 20 o'clock, so the turn wraps to 10 and the stored offset
        // becomes 0.
        storage().setSetting("lastNotificationOffset", "4");
        notifications().cancelAll();
        notifyAt(10);
        assertNotNull(shadowOf(notifications()).getNotification(MOOD));
        assertEquals("0", storage().getSetting("lastNotificationOffset"));
    }

    @Test
    public void generalHealthIsRequestedMonthlyAtTenButNotOnTheInstallationDay() throws Exception {
        ok("HeliTracker", "setSchedule");
        // With installation set to right now, the monthly request is not posted even by the 10
        // o'clock alarm.
        storage().setSetting("installationDateTime", String.valueOf(System.currentTimeMillis()));
        notifyAt(10);
        assertNull(shadowOf(notifications()).getNotification(GENERAL_HEALTH));

        // Finds the latest earlier month whose day of month equals today's. The months == 1 test
        // forces a first pass, because the clone starts equal to now. Calendar clamps short
        // months: on 31 March, one month back gives the end of February, whose day differs, so the
        // loop goes on to 31 January.
        Calendar now = Calendar.getInstance();
        Calendar installed = (Calendar) now.clone();
        for (int months = 1; installed.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH) || months == 1; months++) {
            installed = (Calendar) now.clone();
            installed.add(Calendar.MONTH, -months);
        }
        storage().setSetting("installationDateTime", String.valueOf(installed.getTimeInMillis()));
        // The installation date is the same, but the 14 o'clock alarm posts no request; only the
        // 10 o'clock alarm brings it.
        notifyAt(14);
        assertNull(shadowOf(notifications()).getNotification(GENERAL_HEALTH));
        notifyAt(10);
        Notification request = shadowOf(notifications()).getNotification(GENERAL_HEALTH);
        assertEquals("In general, would you say your health is...", shadowOf(request).getContentText());
    }

    @Test
    public void tappedReminderReachesGetIntentAndTheMeta() throws Exception {
        ok("HeliTracker", "setSchedule");
        installedDaysAgo(1);
        notifyAt(16);
        // The tap intent is read from the notification's content PendingIntent. It must be
        // ACTION_MAIN to serve as the host's launch intent below.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(MOOD).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, tap.getAction());

        // The app starts from the tap: the reminder is the host activity's launch intent.
        host = new Host(tap);
        // Once the host is rebuilt around the tap, getIntent reports the reminder's action and
        // text. After resetIntent, the answer has no "action" key.
        JSONObject intent = new JSONObject(ok("HeliTracker", "getIntent"));
        assertEquals("remindMood", intent.getString("action"));
        assertEquals("Remember to add your emotions daily", intent.getString("notificationText"));
        assertFalse(intent.getBoolean("isDeferredIntent"));
        assertEquals(true, intent.getBoolean("notifAfterIntent"));
        ok("HeliTracker", "resetIntent");
        assertFalse(new JSONObject(ok("HeliTracker", "getIntent")).has("action"));

        JSONObject meta = new JSONObject(ok("HeliTracker", "getNotificationMeta"));
        // The meta still holds the slot fired earlier in this test, although the host was
        // replaced: hour 16 and offset "2", which is 16's index in 10, 14, 16, 18, 20.
        assertEquals(16, meta.getInt("lastNotificationHour"));
        assertEquals("2", meta.getString("lastNotificationOffset"));
        assertNotNull(meta.getString("lastNotificationDateTime"));
    }
}
