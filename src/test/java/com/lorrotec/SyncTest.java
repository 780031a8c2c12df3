/*
 * Checks HeliTracker's sync against the HTTPS service at SERVICE. Diaries are created locally
 * through the plugin, sync is run, and the service's copy is fetched directly with RestClient to
 * compare notes, tasks and ids. Each case rests on the plugin's numSyncedEntries answer and on
 * whether a server id was written back into the local diary.
 */
package com.lorrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lorrotec.plugins.HeliTracker;
import com.lorrotec.utils.HealthStorage;
import com.lorrotec.utils.RestClient;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Sync against the Heli service stand-in that the build starts. */
public class SyncTest extends PluginTest {
    private static final String SERVICE = "https://heli-service.example/lb/api/HealthDiaries/";
    /**
     * nanoTime makes the notes of each test instance differ, so a held diary is checked against
     * notes that no other test wrote, even when the service also holds other tests' diaries.
     */
    private final String marker = "sync-" + System.nanoTime();

    /** What the stand-in holds for this test, by server id. */
    private JSONObject held(int serverId) throws Exception {
        // Every held diary is fetched with the cursor "0" and the id is picked out here. null
        // comes back when the service holds no diary with that id.
        String filter = "{\"filter\":{\"where\":{\"modified\":{\"gt\":\"0\"}}}}";
        JSONArray all = new JSONArray(RestClient.postRequest(SERVICE + "fetchWithNestedObjects?access_token=test", filter));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == serverId) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray retrieveAll() throws Exception {
        // The range 0 to 10000 takes in the diaries these tests create at 1000 and 2000 ms.
        return new JSONArray(ok("HeliTracker", "retrieve", new JSONObject().put("startTimeMillis", 0).put("endTimeMillis", 10000)));
    }

    private int sync() throws Exception {
        return new JSONObject(ok("HeliTracker", "sync")).getInt("numSyncedEntries");
    }

    @Test
    public void syncCreatesDiariesOnTheServiceAndWritesTheirIdsBack() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, marker + " a", 1, 2));
        ok("HeliTracker", "createHealthDiary", diary(7, 2000L, marker + " b", 3));

        // New diaries go through createWithNestedObjects, and, modified since the default cursor,
        // through editWithNestedObjects too.
        assertEquals(4, sync());
        JSONArray local = retrieveAll();
        // After sync, each local diary's id is its server id, and each task's id equals the server
        // task id at the same position. Each task's health_diary_id points at the diary's server
        // id.
        for (int i = 0; i < local.length(); i++) {
            JSONObject diary = local.getJSONObject(i);
            JSONObject held = held(diary.getInt("id"));
            assertEquals(diary.getString("notes"), held.getString("notes"));
            JSONArray tasks = diary.getJSONArray("DiaryTasks");
            assertEquals(tasks.length(), held.getJSONArray("DiaryTasks").length());
            for (int j = 0; j < tasks.length(); j++) {
                assertEquals(diary.getInt("id"), tasks.getJSONObject(j).getInt("health_diary_id"));
                assertEquals(held.getJSONArray("DiaryTasks").getJSONObject(j).getInt("id"), tasks.getJSONObject(j).getInt("id"));
            }
        }
        // A second sync finds nothing left to send.
        assertEquals(0, sync());
    }

    @Test
    public void editedDiaryReachesTheServiceAsAnEdit() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, marker, 1));
        sync();
        JSONObject diary = retrieveAll().getJSONObject(0);
        // The edit is stamped a minute ahead of now, in the storage's date format, on both the
        // diary and its first task, so both carry a modified time later than the one given at
        // creation.
        String later = HealthStorage.HELI_DATE_FORMAT.format(new Date(System.currentTimeMillis() + 60000));
        diary.put("notes", marker + " edited").put("modified", later);
        diary.getJSONArray("DiaryTasks").getJSONObject(0).put("amount", 9).put("modified", later);
        ok("HeliTracker", "editHealthDiary", diary);

        assertEquals(1, sync());
        JSONObject held = held(diary.getInt("id"));
        assertEquals(marker + " edited", held.getString("notes"));
        // A delta of 0 makes the amount comparison exact.
        assertEquals(9, held.getJSONArray("DiaryTasks").getJSONObject(0).getDouble("amount"), 0);
        assertEquals(0, sync());
    }

    @Test
    public void syncWithoutUserSendsNothing() throws Exception {
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, marker, 1));
        // Without a user nothing is sent. Once the user is set, the diary still has no "id", so no
        // server id was written back.
        assertEquals(0, sync());
        ok("HeliTracker", "setUser", user(7));
        assertTrue(!retrieveAll().getJSONObject(0).has("id"));
    }

    @Test
    public void refusedRequestSyncsNothing() throws Exception {
        ok("HeliTracker", "setUser", user(7).put("accessToken", ""));
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, marker, 1));
        assertEquals(0, sync());
        assertTrue(!retrieveAll().getJSONObject(0).has("id"));
    }

    @Test
    public void backgroundSyncRunsFromTheAlarmToTheService() throws Exception {
        ok("HeliTracker", "setUser", user(7));
        ok("HeliTracker", "createHealthDiary", diary(7, 1000L, marker, 1));
        Context context = host.activity.getApplicationContext();
        // The broadcast carries the same "backgrounfSync" action extra as the scheduled sync
        // alarms, and it is followed by settle and runJobs as in the scheduled case.
        context.sendBroadcast(new Intent(context, HeliTracker.HeliSyncBroadcastReceiver.class).putExtra("action", "backgrounfSync"));
        host.settle();
        host.runJobs();

        // The local diary now holds a server id, and the service's copy under that id carries this
        // test's marker.
        int serverId = retrieveAll().getJSONObject(0).getInt("id");
        assertEquals(marker, held(serverId).getString("notes"));
        // SyncService ended: SyncRestartReceiver set the schedules again.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setSchedule is never called in this test, so the alarms found here were set on the sync
        // path.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() > 0);
    }
}
