/*
 * Passes a queued request on to RecordingService: enqueueWork queues an intent for this job
 * service, onHandleWork reads its action, scheduled, duration and sleepStartTime extras, and
 * launchService copies them into a new intent that starts RecordingService. launchService is
 * static and can also be called without a queued job.
 */
package com.lorrotec.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import de.evdeno.uni.sleepminder.RecordingService;

public class SchedulingService extends JobIntentService {

  private static final String TAG = "SchedulingService";

  @Override
  protected void onHandleWork(Intent intent) {
    Log.d(TAG, "ON HANDLE WORK");

    if (intent != null) {
      String action = intent.getStringExtra("action");
      // Absent extras become scheduled true and duration -1; an absent action or sleepStartTime is
      // forwarded as null.
      boolean scheduled = intent.getBooleanExtra("scheduled", true);
      String sleepStartTime = intent.getStringExtra("sleepStartTime");
      int duration = intent.getIntExtra("duration", -1);
      launchService(getApplicationContext(), action, scheduled, duration, sleepStartTime);
    }
  }

  public static void launchService(Context context, String action, boolean scheduled, int duration, String sleepStartTime) {
    Intent serviceIntent = new Intent(context, RecordingService.class);

    // pass action to the recording service
    serviceIntent.putExtra("action", action);

    // pass scheduled to the recording service
    serviceIntent.putExtra("scheduled", scheduled);
    serviceIntent.putExtra("duration", duration);
    serviceIntent.putExtra("sleepStartTime", sleepStartTime);

    // check for Android O
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // startForegroundService exists only from API 26 (O); older versions start the service
      // plainly.
      context.startForegroundService(serviceIntent);
    } else {
      context.startService(serviceIntent);
    }
  }

  public static void enqueueWork(Context context, int jobId, Intent work) {
    Log.d(SchedulingService.TAG, "ENQUEUE WORK");
    JobIntentService.enqueueWork(context, SchedulingService.class, jobId, work);
  }
}
