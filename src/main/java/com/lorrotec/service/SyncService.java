/*
 * Runs one HeliClient fetch and then one sync per queued job, and on destruction broadcasts to
 * SyncRestartReceiver, which queues this work again and sets up the schedules.
 */
package com.lorrotec.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.lorrotec.utils.HeliClient;
import com.lorrotec.utils.NotificationHelper;
import com.lorrotec.utils.TranslationHelper;

public class SyncService extends JobIntentService {
  public static final String NUM_FETCHED_ENTRIES = "numFetchedEntries";
  public static final String NUM_SYNCED_ENTRIES = "numSyncedEntries";

  private static final String TAG = "SyncService";

  @Override
  protected void onHandleWork(Intent intent) {
    Log.d(TAG, "ON HANDLE WORK");

    if (intent != null) {
      // get instances of the helper classes
      HeliClient heliClient = HeliClient.getInstance(getApplicationContext());

      // The returned instances are not kept; the calls only run getInstance for these helpers with
      // the application context before fetch and sync.
      NotificationHelper.getInstance(getApplicationContext());
      TranslationHelper.getInstance(getApplicationContext());

      // A fetch failure is logged, and sync still runs.
      try {
        heliClient.fetch();
      } catch(Exception e) {
        Log.e(TAG, "Failed to fetch", e);
      }

      try {
        heliClient.sync();
      } catch(Exception e) {
        Log.e(TAG, "Failed to sync", e);
      }
    }
  }

  public static void enqueueWork(Context context, int jobId, Intent work) {
    Log.d(SyncService.TAG, "SYNC WORK");
    JobIntentService.enqueueWork(context, SyncService.class, jobId, work);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // An explicit intent to SyncRestartReceiver, sent whenever this service is destroyed.
    Intent broadcastIntent = new Intent(this, SyncRestartReceiver.class);
    sendBroadcast(broadcastIntent);
  }

}
