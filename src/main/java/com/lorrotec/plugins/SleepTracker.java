/*
 * Bridges Cordova JavaScript to a background RecordingService that records sleep, and schedules
 * daily start and stop alarms for it. execute dispatches each action string. start and bind start
 * and bind the service through one of two ServiceConnections, whose callbacks keep the service
 * reference and push a status object to the stored JS callback. A local broadcast receiver relays
 * "sleepTimeReport" broadcasts to that same callback. stop, on a worker thread, closes the record,
 * unbinds, stops the service and returns the stored diary entries. The static callbackContext,
 * service, isBind and connection fields are the state these paths share, so bind (or
 * requestPermissions) must run before the connection callbacks and the reports have anywhere to
 * go.
 */
package com.lorrotec.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrotec.service.SchedulingService;
import com.lorrotec.utils.DateTimeHelper;
import com.lorrotec.utils.HealthStorage;
import com.lorrotec.utils.NotificationHelper;

import de.evdeno.uni.sleepminder.RecordingService;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepTracker extends CordovaPlugin {

    /**
     * Static, although bind and requestPermissions assign it through this; it is read by both
     * connection callbacks, mMessageReceiver and onRequestPermissionResult, and stays null until
     * one of those two actions has run.
     */
    public static CallbackContext callbackContext;
    public static final String SLEEP_TRACKER_PREFS = "SleepTrackerPrefs";
    public static final String START_TIME_MILLIS_PREF = "SleepTrackerStartTime";

    private static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String JS_NAMESPACE = "cordova.plugins.SleepTracker";
    /**
     * Codes for permission requests; onRequestPermissionResult launches the service after a grant
     * only for START_CODE_ASK_PERMISSIONS.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final int START_CODE_ASK_PERMISSIONS = 124;
    /**
     * PendingIntent request codes; each alarm needs its own so setting one does not replace
     * another, and removeSchedule must cancel with the same codes.
     */
    private static final int START_SLEEP_TRACKER_PENDING_INTENT = 1001;
    private static final int STOP_SLEEP_TRACKER_PENDING_INTENT = 1002;
    private static final int SCHEDULE_SLEEP_TRACKER_PENDING_INTENT = 1003;


    private static String TAG = "HeliSleepTracker";
    /**
     * Set in initialize and shared statically so executeGlobalJavascript can reach the WebView;
     * instance is cleared in onDestroy.
     */
    static SleepTracker instance;
    static CordovaWebView cordovaWebView;
    static CordovaInterface cordovaInterface;

    /**
     * Non-null only after a connection callback has run, and cleared by stopService together with
     * isBind.
     */
    private RecordingService service;
    private boolean isBind = false;

    private enum Event {
        START,
        STOP,
        DATA,
        FAILURE
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
        this.cordovaWebView = webView;
        this.cordovaInterface = cordova;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The binding and the report receiver end with the plugin. A started recording goes on in
        // its service until stop.
        if (connection != null) {
            cordova.getActivity().getApplicationContext().unbindService(connection);
        }
        LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            start(callbackContext);
            return true;
        }
        if (action.equals("stop")) {
            stop(callbackContext);
            return true;
        }
        if (action.equals("bind")) {
            bind(callbackContext);
            return true;
        }
        if (action.equals("isRecording")) {
            isRecording(callbackContext);
            return true;
        }
        if (action.equals("setSchedule")) {
            // args[0] must be an object with a string sleepStartTime and an int duration; a
            // missing key throws JSONException out of execute.
            JSONObject arg_object = args.getJSONObject(0);
            setSchedule(arg_object, callbackContext);
            return true;
        }
        if (action.equals("removeSchedule")) {
            removeSchedule(callbackContext);
            return true;
        }

        if (action.equals("requestPermissions")) {
            requestPermissions(callbackContext);
            return true;
        }

        //no matching action

        return false;
    }


    private void setSchedule(JSONObject arg_object, CallbackContext callbackContext) throws JSONException
    {
        String sleepStartTime = arg_object.getString("sleepStartTime");
        int duration = arg_object.getInt("duration");

        // The application context is used so the alarms are not tied to the current activity.
        setNextSleepAlarms(this.cordova.getActivity().getApplicationContext(), sleepStartTime, duration);

        callbackContext.success();
    }

    public static void setNextSleepAlarms(Context context, String sleepStartTime, int duration)
    {
        // The start time uses offset 0; the stop time adds duration hours, e.g. duration 8 gives
        // an offset of 8 * ONE_HOUR_MILLIS after the same cycle start.
        Calendar startTime = DateTimeHelper.getNextCycle(sleepStartTime, 0);
        // duration is given in hours
        Calendar stopTime = DateTimeHelper.getNextCycle(sleepStartTime, DateTimeHelper.ONE_HOUR_MILLIS * duration);

        // Both alarms repeat daily from their first trigger, and only the "action" extra tells
        // start from stop.
        setSleepAlarm(context, true, sleepStartTime, duration, "start", startTime.getTimeInMillis(), START_SLEEP_TRACKER_PENDING_INTENT);
        setSleepAlarm(context, true, sleepStartTime, duration, "stop", stopTime.getTimeInMillis(), STOP_SLEEP_TRACKER_PENDING_INTENT);
    }

    /**
     * Packs the alarm's parameters as extras; "scheduled" true marks work started by an alarm,
     * while startService sends false for work started from JS.
     */
    private static void setSleepAlarm(Context context, boolean repeat, String sleepStartTime, int duration, String action, long triggerAtMillis, int pendingIntentKey)
    {
        //add params to bundle for background work
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putBoolean("scheduled", true);
        bundle.putInt("duration", duration);
        bundle.putString("sleepStartTime", sleepStartTime);

        PendingIntent pendingIntent = getSchedulingIntent(context, bundle, pendingIntentKey);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (repeat)
        {
            // RTC_WAKEUP fires on wall-clock time even if the device is asleep, then again every
            // INTERVAL_DAY.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * From Android 8 the alarm targets TrackerBroadcastReceiver, which passes the work to
     * SchedulingService; older versions start RecordingService directly. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing PendingIntent with the same code.
     */
    private static PendingIntent getSchedulingIntent(Context context, Bundle bundle, int pendingIntentKey){
        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final Intent intent = new Intent(context, TrackerBroadcastReceiver.class);
            intent.putExtras(bundle);
            pendingIntent = PendingIntent.getBroadcast(context, pendingIntentKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        else
        {
            final Intent intent = new Intent(context, RecordingService.class);
            intent.putExtras(bundle);
            pendingIntent = PendingIntent.getService(context, pendingIntentKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        return pendingIntent;
    }

    private void removeSchedule(CallbackContext callbackContext)
    {
        Context context = this.cordova.getActivity().getApplicationContext();

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //make blank bundle
        Bundle blankBundle = new Bundle();

        alarmManager.cancel(getSchedulingIntent(context, blankBundle, SCHEDULE_SLEEP_TRACKER_PENDING_INTENT));
        alarmManager.cancel(getSchedulingIntent(context, blankBundle, START_SLEEP_TRACKER_PENDING_INTENT));
        alarmManager.cancel(getSchedulingIntent(context, blankBundle, STOP_SLEEP_TRACKER_PENDING_INTENT));

        callbackContext.success();
    }

    /**
     * Stores the callback for later status and reports and succeeds at once, without asking the
     * system for any permission.
     */
    private void requestPermissions(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;

        //permission is assumed to be granted
        callbackContext.success();
    }

    private void start(CallbackContext callbackContext) {
        startService(callbackContext, true);
    }

    private void bind(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        startService(callbackContext, false);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // One denied entry ends the handling with an error naming that permission; the loop stops
        // at the first denial.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS || requestCode == START_CODE_ASK_PERMISSIONS) {
            for (int r = 0; r < grantResults.length; r++) {
                if (grantResults[r] == PackageManager.PERMISSION_DENIED) {
                    callbackContext.error("Permission denied: " + permissions[r] );
                    return;
                }
            }
            //if we were initiated from the "start" method then launch from here
            if (requestCode == START_CODE_ASK_PERMISSIONS)
            {
                startService(callbackContext, true);
            }
            else {
                callbackContext.success();
            }
        }
    }

    private void stop(CallbackContext callbackContext) {
        final CallbackContext ctx = callbackContext;
        // Runs on Cordova's thread pool, so closing the record and the database lookup stay off
        // the WebView thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                stopService(ctx);
            }
        });
    }

    /**
     * shouldStart picks startConnection with action "start", otherwise bindConnection with action
     * "bind". Binding is asynchronous, so the status sent at the end usually reports
     * startTimeMillis -1 and isRecording false, and the connection callback later sends the real
     * status.
     */
    private void startService(CallbackContext callbackContext, boolean shouldStart) {
        Activity activity = this.cordova.getActivity();
        Context applicationContext = activity.getApplicationContext();

        // A recording already bound and running is only reported; no second bind or start happens.
        if (isBind && getIsServiceRecording()) {
            sendStatus(callbackContext);
            return;
        }
        Intent intent = new Intent(applicationContext, RecordingService.class);

        // An earlier binding is released before the new one replaces it.
        if (connection != null) {
            applicationContext.unbindService(connection);
        }
        // The chosen connection is stored in connection so later unbinds release exactly this
        // binding.
        if (shouldStart)
        {
            applicationContext.bindService(intent, connection=startConnection, Context.BIND_ABOVE_CLIENT);
            intent.putExtra("action", "start");
            intent.putExtra("scheduled", false);

        }
        else
        {
            applicationContext.bindService(intent, connection=bindConnection, Context.BIND_ABOVE_CLIENT);
            intent.putExtra("action", "bind");
            intent.putExtra("scheduled", false);
        }

        // Starting the service as well as binding keeps it running after unbind, and delivers the
        // action extras to it.
        applicationContext.startService(intent);

        //topic listener, registered once however often bind and start are called
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        // Unregistering first means repeated calls leave one registration, not several that would
        // each send every report.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("sleepTimeReport"));

        sendStatus(callbackContext);
    }

    /**
     * Used by start; it pushes status to the static callbackContext, which is still null if bind
     * never ran, in which case sendStatus does nothing.
     */
    private final ServiceConnection startConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast requires the service's binder to be a RecordingBinder, as it is for a
            // service in the same process.
            RecordingService.RecordingBinder binder = (RecordingService.RecordingBinder) iBinder;
            isBind = true;
            service = binder.getService();
            sendStatus(callbackContext);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service process is lost, not on unbind; service keeps its last
            // reference.
            isBind = false;
        }
    };

    /**
     * The binding currently held, or null; onDestroy, startService and stopService unbind through
     * it.
     */
    private ServiceConnection connection = null;

    /**
     * Same handling as startConnection; a separate object for the bind action.
     */
    private final ServiceConnection bindConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            RecordingService.RecordingBinder binder = (RecordingService.RecordingBinder) iBinder;
            service = binder.getService();
            isBind = true;
            sendStatus(callbackContext);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBind = false;
        }
    };

    private void stopService(CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        Context applicationContext = activity.getApplicationContext();

        Intent intent = new Intent(applicationContext, RecordingService.class);
        try {
            // When nothing is bound, the service is stopped all the same and the JS callback
            // receives an error.
            if (!isBind) {
                applicationContext.stopService(intent);
                callbackContext.error("RecordingService is not bound");
                return;
            }

            // closeRecord returns the stored record's id; a value above zero is looked up below,
            // and anything else becomes an error.
            long recordID = service.closeRecord();

            applicationContext.unbindService(connection);
            // Unbinding calls no onServiceDisconnected, so the binding is forgotten here.
            connection = null;
            isBind = false;
            service = null;
            applicationContext.stopService(intent);

            // After stop no more sleepTimeReport broadcasts reach JS until start or bind registers
            // again.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);

            if (recordID > 0){
                HealthStorage healthStorage = HealthStorage.getInstance(applicationContext);
                // The "userId" setting must parse as an int; otherwise the exception is rethrown
                // below as a RuntimeException on the worker thread.
                JSONArray localDBResponse = healthStorage.retrieveEntriesForStatement(healthStorage.prepareEntriesForLocalHealthDiaryIdStatement(Integer.parseInt(healthStorage.getSetting("userId")), recordID) );
                PluginResult result = new PluginResult(PluginResult.Status.OK, localDBResponse);
                result.setKeepCallback(false); // release status callback in JS side
                callbackContext.sendPluginResult(result);
            }
            else
            {
                callbackContext.error("Unable to retrieve sleep record from local DB");
            }
            return;
        } catch (Exception e) {
            throw new RuntimeException("Failed to stop Sleep Recoding Service", e);
        }
    }

    /**
     * False while no service is bound, so status then reports not recording.
     */
    private boolean getIsServiceRecording() {
        if (this.service != null)
        {
            return this.service.isRecording();
        }

        return false;
    }

    private long getStartTimeMillis() {
        if (this.service != null)
        {
            return this.service.getStartTimeMillis();
        }

        // -1 marks that no service is bound, as the JS status shows.
        return -1;
    }


    /**
     * Turns an alarm broadcast back into work with the same four extras; an absent "scheduled"
     * reads as true and an absent duration as -1.
     */
    public static class TrackerBroadcastReceiver extends BroadcastReceiver {

        private static final int JOB_ID = 1234;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");
            boolean scheduled = intent.getBooleanExtra("scheduled", true);
            int duration = intent.getIntExtra("duration", -1);
            String sleepStartTime = intent.getStringExtra("sleepStartTime");


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Intent i = new Intent(context, SchedulingService.class);
                i.putExtra("action", action);
                i.putExtra("scheduled", scheduled);
                i.putExtra("duration", duration);
                i.putExtra("sleepStartTime", sleepStartTime);


                // The notification id is also the work id passed to SchedulingService.enqueueWork.
                SchedulingService.enqueueWork(context, NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID, i);
            }
            else {

                Intent i = new Intent(context, RecordingService.class);
                i.putExtra("action", action);
                i.putExtra("scheduled", scheduled);
                i.putExtra("duration", duration);
                i.putExtra("sleepStartTime", sleepStartTime);

                context.startService(i);
            }
        }
    }

    private void isRecording(CallbackContext callbackContext) {
        sendStatus(callbackContext);
    }

    /**
     * The payload is {startTimeMillis, isRecording}, e.g. {"startTimeMillis": -1, "isRecording":
     * false} when nothing is bound. keepCallback lets the same JS callback receive later status
     * updates and reports.
     */
    private void sendStatus(CallbackContext callbackContext) {
        if (callbackContext != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("startTimeMillis", getStartTimeMillis());
                response.put("isRecording", getIsServiceRecording());
            } catch (JSONException e) {
                callbackContext.error("Failed to prepare isRecording response");
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true); // keep status callback in JS side
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Relays each report to the stored callback with keepCallback true; missing hour extras
     * default to 0 and a missing start time to -1.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without bind or requestPermissions there is no callback to report to.
            if ("sleepTimeReport".equals(action) && callbackContext != null) {


                long startTimeMillis = intent.getLongExtra("startTimeMillis", -1);
                double inBedHours = intent.getDoubleExtra("inBedHours", 0);
                double asleepHours = intent.getDoubleExtra("asleepHours", 0);
                double continousSleepHours = intent.getDoubleExtra("continousSleepHours", 0);
                boolean isRecording = intent.getBooleanExtra("isRecording", true);

                try {

                    JSONObject response = new JSONObject();
                    response.put("startTimeMillis", startTimeMillis);
                    response.put("isRecording", getIsServiceRecording());
                    response.put("inBedHours", inBedHours);
                    response.put("asleepHours", asleepHours);
                    response.put("continousSleepHours", continousSleepHours);
                    // This put replaces the isRecording value set above, so the reported flag is
                    // the broadcast's own, true when the extra is absent.
                    response.put("isRecording", isRecording);


                    Log.d(TAG, "Sleep Time Report: " + response);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
                catch(JSONException e)
                {

                }
            }
        }
    };

    /**
     * Does nothing once the plugin is destroyed; otherwise it runs the script through loadUrl on
     * the UI thread, where the WebView must be used, and only logs any error.
     */
    private static void executeGlobalJavascript(final String jsString) {
        if (instance == null) {
            return;
        }

        cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    instance.cordovaWebView.loadUrl("javascript:" + jsString);
                } catch (Exception e) {
                    Log.e(TAG, "Error executing javascript: " + e.toString());
                }
            }
        });
    }
}
