/*
 * Restarts background work when its broadcast arrives: it queues and starts SyncService, starts
 * the Firebase messaging service, then has HeliTracker set up five notification schedules and
 * three sync schedules. SyncService sends this broadcast from onDestroy, so every destruction of
 * the sync service leads to another queued sync.
 */
package com.lorrotec.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrotec.plugins.HeliTracker;
import com.lorrotec.utils.NotificationHelper;

import org.apache.cordova.firebase.FirebasePluginMessagingService;

public class SyncRestartReceiver extends BroadcastReceiver {
	private static final String TAG = "SyncRestartReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Sync Service restart");

        try {
            // Both the enqueued job and the direct start run SyncService. The job comes first:
            // a direct start from the background throws on newer systems. A failure is only
            // logged, so the later steps still run.
            Intent intentSync = new Intent(context, SyncService.class);
            SyncService.enqueueWork(context.getApplicationContext(), NotificationHelper.BACKGROUND_SYNC_NOTIFICATION_ID, intentSync);
            context.startService(new Intent(context, SyncService.class));
        } catch(Exception e) {
            Log.e(TAG,"Failed to restart sync service", e);
        }

        // A separate try, so a failed Firebase start still lets the schedules below be set up.
        try {
            context.startService(new Intent(context, FirebasePluginMessagingService.class));
        } catch(Exception e) {
            Log.e(TAG,"Failed to restart firebase service", e);
        }

        Log.i(TAG, "Set up notification schedules");
        // These calls sit outside any try, so an exception from one skips the ones after it.
        HeliTracker.setUpNotificationSchedule(context, 10);
        HeliTracker.setUpNotificationSchedule(context, 14);
        HeliTracker.setUpNotificationSchedule(context, 16);
        HeliTracker.setUpNotificationSchedule(context, 18);
        HeliTracker.setUpNotificationSchedule(context, 20);

        Log.i(TAG, "Set up sync up schedules");
        HeliTracker.setUpSyncSchedule(context, 10);
        HeliTracker.setUpSyncSchedule(context, 14);
        HeliTracker.setUpSyncSchedule(context, 18);
	}
}
