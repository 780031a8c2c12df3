/*
 * Tests HeliTracker's actions through the Host, each test starting from a fresh host set up by
 * PluginTest. The tests cover the user read back by getUser, diary creation, editing and range
 * retrieval, and translations that must survive a simulated process restart. They also cover the
 * first-time and installation settings, a tapped notification's intent answered once, and an
 * unknown action's result.
 */
package com.lorrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.lorrotec.utils.NotificationHelper;

import java.time.Instant;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HeliTrackerTest extends PluginTest {

    @Test
    public void setUserIsReadBackByGetUser() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        JSONObject user = new JSONObject(ok("HeliTracker", "getUser"));
        assertEquals(7, user.getInt("id"));
        assertEquals("token-7", user.getString("accessToken"));
        assertEquals("en", user.getString("language"));
        assertEquals("user7", user.getString("username"));
    }

    @Test
    public void createdDiaryGetsLocalIdsAndEditOverwritesIt() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        // The diary has two tasks, 30 and 45. The created diary gets a local_id and id -1, and
        // each task links back through local_health_diary_id.
        JSONObject created = new JSONObject(ok("HeliTracker", "createHealthDiary", diary(7, 1000L, "walk", 30, 45).put("recordable_category_id", 1)));
        long localId = created.getLong("local_id");
        JSONArray tasks = created.getJSONArray("DiaryTasks");
        assertEquals(-1, created.getInt("id"));
        assertEquals(localId, tasks.getJSONObject(1).getLong("local_health_diary_id"));
        JSONObject first = new JSONArray(ok("HeliTracker", "retrieveEntry", new JSONObject().put("healthDiaryId", localId))).getJSONObject(0);
        assertEquals(1, first.getInt("recordable_category_id"));
        // The 'Z' times are UTC in any zone; the build runs the tests outside UTC.
        assertEquals(System.currentTimeMillis(), Instant.parse(first.getString("modified")).toEpochMilli(), 60000);

        // The edit carries only one task, with the first task's local_id and a new amount of 60.
        JSONObject edit = diary(7, 1000L, "long walk", 60).put("recordable_category_id", 3);
        edit.put("local_id", localId).put("modified", "2026-12-02T10:00:00.000Z");
        edit.getJSONArray("DiaryTasks").getJSONObject(0).put("local_id", tasks.getJSONObject(0).getLong("local_id"))
                .put("local_health_diary_id", localId);
        ok("HeliTracker", "editHealthDiary", edit);

        JSONObject stored = new JSONArray(ok("HeliTracker", "retrieveEntry", new JSONObject().put("healthDiaryId", localId))).getJSONObject(0);
        assertEquals("long walk", stored.getString("notes"));
        assertEquals(3, stored.getInt("recordable_category_id"));
        assertEquals(60, stored.getJSONArray("DiaryTasks").getJSONObject(0).getDouble("amount"), 0);
        // The second task, absent from the edit, keeps its 45, so tasks missing from an edit are
        // left in place rather than deleted.
        assertEquals(45, stored.getJSONArray("DiaryTasks").getJSONObject(1).getDouble("amount"), 0);
    }

    @Test
    public void editOfUnknownDiaryAnswersErrorAfterEarlierWrites() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        // Local id 99 was never created.
        JSONObject edit = diary(7, 1000L, "none").put("local_id", 99).put("modified", "2026-12-02T10:00:00.000Z");
        List<PluginResult> results = execute("HeliTracker", "editHealthDiary", edit);
        // The edit must answer with an ERROR result rather than an OK.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        try {
            // Writing a server id to local id 99 must throw, which shows the failed edit created
            // no row. fail throws an AssertionError, which the catch of Exception does not
            // swallow.
            storage().updateHealthEntriesIds(new JSONArray().put(new JSONObject().put("id", 5).put("local_id", 99).put("DiaryTasks", new JSONArray())));
            fail("server id written to no diary");
        } catch (Exception expected) {
        }
    }

    @Test
    public void retrieveTakesTheUsersDiariesInAHalfOpenRange() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, "first", 1));
        ok("HeliTracker", "createHealthDiary", diary(7, 2000L, "second", 2));
        ok("HeliTracker", "createHealthDiary", diary(8, 1500L, "other user", 3));

        // Only user 7's diary at 1000 falls in the range. The diary at 2000 lies on the excluded
        // upper bound, and the one at 1500 belongs to user 8.
        JSONArray range = new JSONArray(ok("HeliTracker", "retrieve",
                new JSONObject().put("startTimeMillis", 1000L).put("endTimeMillis", 2000L)));
        assertEquals(1, range.length());
        assertEquals("first", range.getJSONObject(0).getString("notes"));
    }

    @Test
    public void translationsReachTheNotificationTextsAndOutliveTheProcess() throws Exception {
        JSONObject translations = new JSONObject().put("dialog.notification.tracker.ongoing", "Bett %s, Schlaf %s, am Stück %s");
        ok("HeliTracker", "setTranslations", new JSONObject().put("translations", translations));
        // The three %s take 5400000, 3600000 and 1800000 ms as hours and minutes: 01:30, 01:00 and
        // 00:30.
        assertEquals("Bett 01:30, Schlaf 01:00, am Stück 00:30",
                NotificationHelper.getNotificationText(context, 5400000, 3600000, 1800000, null));

        // startHost clears the singletons and builds a new host as a new process would. The same
        // text afterwards shows that the translations were stored beyond those singletons.
        startHost();
        assertEquals("Bett 01:30, Schlaf 01:00, am Stück 00:30",
                NotificationHelper.getNotificationText(context, 5400000, 3600000, 1800000, null));
    }

    @Test
    public void settingsKeepFirstTimeAndTheFirstInstallationTime() throws Exception {
        // isFirstTime reads true until it is set to false.
        assertTrue(new JSONObject(ok("HeliTracker", "getIsFirstTime")).getBoolean("isFirstTime"));
        ok("HeliTracker", "setIsFirstTime", new JSONObject().put("isFirstTime", false));
        assertFalse(new JSONObject(ok("HeliTracker", "getIsFirstTime")).getBoolean("isFirstTime"));

        ok("HeliTracker", "setUser", user(7));
        ok("HeliTracker", "setInstallationTime");
        String installed = storage().getSetting("installationDateTime");
        // After the sleep, a second setInstallationTime must not overwrite the first stored value.
        Thread.sleep(5);
        ok("HeliTracker", "setInstallationTime");
        assertEquals(installed, storage().getSetting("installationDateTime"));
        JSONObject meta = new JSONObject(ok("HeliTracker", "getNotificationMeta"));
        assertEquals(0, meta.getInt("installationElapsedDays"));
        // Until a notification has gone out, the meta has no lastNotificationHour.
        assertFalse(meta.has("lastNotificationHour"));
    }

    @Test
    public void newIntentIsAnsweredOnceByGetIntentAndClearedByResetIntent() throws Exception {
        Intent tapped = new Intent().putExtra("action", "remindMood").putExtra("notificationText", "How are you?");
        // The tap is delivered as the activity would deliver it, straight to the plugin's
        // onNewIntent.
        host.plugins.get("HeliTracker").onNewIntent(tapped);
        JSONObject intent = new JSONObject(ok("HeliTracker", "getIntent"));
        assertEquals("remindMood", intent.getString("action"));
        assertEquals("How are you?", intent.getString("notificationText"));
        assertTrue(intent.getBoolean("isDeferredIntent"));
        // A second getIntent finds no action, so the intent is answered once.
        assertFalse(new JSONObject(ok("HeliTracker", "getIntent")).has("action"));

        host.plugins.get("HeliTracker").onNewIntent(tapped);
        // resetIntent clears an intent that getIntent has not read yet.
        ok("HeliTracker", "resetIntent");
        assertFalse(new JSONObject(ok("HeliTracker", "getIntent")).has("action"));
    }

    @Test
    public void authorizationAndPermissionsAnswerSuccessAndUnknownActionsAreInvalid() throws Exception {
        ok("HeliTracker", "requestAuthorization");
        ok("SleepTracker", "requestPermissions");
        // Host answers INVALID_ACTION when the plugin's execute returns false for an action it
        // does not know.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), execute("HeliTracker", "dance").get(0).getStatus());
    }
}
