/*
 * Runs sleep recording as a foreground service that clients start with intents or bind to through
 * RecordingBinder. onStartCommand reads the action and extras: "start" either posts a manual-input
 * notification and stops, or calls startRecording, which starts the shared Recorder and saves the
 * start time in SleepTrackerPrefs; "stop" posts a wake-up notification and stops the service. The
 * partial wake lock taken in onCreate is held until onDestroy, which first calls closeRecord to
 * stop the Recorder and store a health diary of three sleep values from ReportingHandler. While
 * recording, BroadcastingHandler sends running totals by local broadcast and refreshes the ongoing
 * notification.
 */
package de.evdeno.uni.sleepminder;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrotec.utils.DateTimeHelper;
import com.lorrotec.utils.HealthStorage;
import com.lorrotec.utils.NotificationHelper;
import com.lorrotec.utils.TranslationHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.evdeno.uni.sleepminder.lib.Recorder;
import de.evdeno.uni.sleepminder.reporting.ReportingHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class RecordingService extends IntentService {

    /**
     * Preference file that holds only the recording start time under START_TIME_MILLIS_PREF;
     * startRecording writes it and closeRecord removes it.
     */
    public static final String SLEEP_TRACKER_PREFS = "SleepTrackerPrefs";
    public static final String START_TIME_MILLIS_PREF = "SleepTrackerStartTime";
    private static final String TAG = "RecordingService";

    /**
     * Extra keys of the local "sleepTimeReport" broadcast; START_TIME_MILLIS is also the
     * start-time key in analytics bundles.
     */
    public static final String IS_RECORDING = "isRecording";
    public static final String START_TIME_MILLIS = "startTimeMillis";
    public static final String CONTINUOUS_SLEEP_HOURS = "continousSleepHours";
    public static final String ASLEEP_HOURS = "asleepHours";
    public static final String IN_BED_HOURS = "inBedHours";
    /**
     * Extra key that carries the inserted diary id in the validation notification's extras.
     */
    public static final String INTENT_EXTRA_LOCAL_HD_ID = "localHealthDiaryId";

    /**
     * Fallback texts used when TranslationHelper has no entry; scheduleTimer fills the %s of the
     * scheduling text with the sleep start time.
     */
    public static final String DEFAULT_SCHEDULING_NOTIFICATION_TEXT = "Sleep tracker scheduled to start at %s";
    public static final String DEFAULT_STOP_NOTIFICATION_TEXT = "Time to wake up";
    public static final String DEFAULT_VALIDATE_NOTIFICATION_TEXT = "Please validate the last sleep entry";
    public static final String DEFAULT_MANUAL_INPUT_NOTIFICATION_TEXT = "Sleep tracker did not started (battery saving mode), manual input required";

    private static final int TIMER_RECURRENCE_MINS = 5;
    private final IBinder mBinder = new RecordingBinder();
    /**
     * Acquired in onCreate; released and cleared in stopBackgroundMode.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Overwritten by each intent that reaches onStartCommand; scheduled defaults to true when the
     * extra is missing.
     */
    private boolean scheduled;
    private int duration;
    private Timer timer;
    /**
     * The pair from the last scheduleTimer call that created a timer, compared there to skip
     * rescheduling when nothing changed.
     */
    private String previousSleepStartTime = null;
    private int previousDurationMillis = -1;

    public RecordingService() {
        super("Heli Tracker Recording Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reflects the shared Recorder; false while no Recorder instance exists.
     */
    public boolean isRecording() {
        boolean recording = false;
        Recorder recorder = Recorder.getInstance();
        if (recorder != null) {
            recording = recorder.isRunning();
        }
        return recording;
    }

    /**
     * -1 while no Recorder instance exists.
     */
    public long getStartTimeMillis() {

        long startTimeMillis = -1;
        Recorder recorder = Recorder.getInstance();
        if (recorder != null) {
            startTimeMillis = recorder.getStartTimeMillis();
        }

        return startTimeMillis;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keepAwake();
    }

    /**
     * closeRecord runs before stopBackgroundMode, so the diary is stored while the wake lock is
     * still held; if storing throws, the lock is not released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Bundle bundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("destroy_service", bundle);
        this.closeRecord();
        stopBackgroundMode();
    }

    /**
     * close the record and return the local HealthDiary id
     *
     * @return local HealthDiary ID, -1 if storeHealthDiary was not called
     */
    public synchronized long closeRecord() {
        // Stays -1 when nothing is recording; the start-time preference is cleared in either case.
        long localHealthDiaryId = -1;
        if (isRecording()) {
            Recorder recorder = Recorder.getInstance();
            if (recorder != null) {
                boolean scheduled = recorder.isScheduled();
                long startTimeMillis = recorder.getStartTimeMillis();
                Bundle bundle = new Bundle();
                bundle.putLong(START_TIME_MILLIS, startTimeMillis);
                bundle.putBoolean("scheduled", scheduled);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("stop_recorder", bundle);
                // The recorder is stopped before storeHealthDiary reads the data saved for this
                // session.
                recorder.stop();
                firebaseAnalytics.logEvent("store_health_diary", bundle);
                // A failure in storeHealthDiary arrives as a RuntimeException and skips the
                // preference removal below.
                localHealthDiaryId = storeHealthDiary(startTimeMillis, scheduled);
            }
        }
        Context appContext = getApplicationContext();
        SharedPreferences prefs =
                appContext.getSharedPreferences(SLEEP_TRACKER_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(START_TIME_MILLIS_PREF);
        editor.apply();

        return localHealthDiaryId;
    }

    /**
     * A partial wake lock with no timeout keeps the CPU running with the screen off; one lock is
     * taken per onCreate.
     */
    private void keepAwake() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SleepTracker");
        wakeLock.acquire();
    }

    private void stopBackgroundMode() {
        // Passing true also removes the foreground notification.
        stopForeground(true);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * super is not called, so intents are never queued to onHandleIntent and all work here runs on
     * the main thread. START_STICKY lets the system recreate the service with a null intent, which
     * this method skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "STARTING SERVICE");
        if (intent != null) {
            String action = intent.getStringExtra("action");
            String sleepStartTime = intent.getStringExtra("sleepStartTime");
            scheduled = intent.getBooleanExtra("scheduled", true);
            duration = intent.getIntExtra("duration", -1);
            // With the default duration of -1, this is minus one hour in milliseconds.
            final int durationMillis = duration * DateTimeHelper.ONE_HOUR_MILLIS;

            // Stays 0 for unscheduled starts, and those always reach startRecording.
            long startDelta = 0;
            if (scheduled) {
                Calendar endCal = DateTimeHelper.getNextCycle(sleepStartTime, durationMillis);
                long now = new Date().getTime();
                long endTimeMillis = endCal.getTimeInMillis();
                // Milliseconds from now until the Calendar from getNextCycle; negative if that
                // time has passed.
                startDelta = endTimeMillis - now;
            }
            if ("start".equals(action)) {
                // 3,000,000 ms is 50 minutes: a scheduled start with that much time left or less
                // records nothing and asks for manual input. For example, 40 minutes left gives
                // 2,400,000, which takes this branch, while 60 minutes gives 3,600,000, which
                // starts recording.
                if (scheduled && startDelta <= 3000000) {
                    NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplication());
                    TranslationHelper th = TranslationHelper.getInstance(getApplicationContext());
                    Notification notification = notificationHelper.getActionableNotification(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                            th.getTranslation(TranslationHelper.NOTIFICATION_TRACKER_MANUAL,
                                    DEFAULT_MANUAL_INPUT_NOTIFICATION_TEXT), new Date().getTime(), null);
                    startForeground(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID, notification);
                    stopSelf();

                    // Posted again under the sleep entry id: the foreground notification is
                    // removed when the service stops, and this one stays.
                    notificationHelper.getNotificationManager().notify(NotificationHelper.SLEEP_ENTRY_NOTIFICATION_ID, notification);
                } else {
                    startRecording(scheduled);
                }
            }

            // Only posts the wake-up notification in the foreground and stops; the recording is
            // closed by closeRecord once the service is destroyed.
            if ("stop".equals(action)) {
                TranslationHelper th = TranslationHelper.getInstance(getApplicationContext());
                startForeground(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                        NotificationHelper.getInstance(getApplication())
                                .getActionableNotification(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                                        th.getTranslation(TranslationHelper.NOTIFICATION_TRACKER_STOP,
                                                DEFAULT_STOP_NOTIFICATION_TEXT), new Date().getTime(), null));
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * Public so bound clients can call it too; it posts the foreground notification, saves the
     * start time, then starts the Recorder if it is not already running.
     */
    public void startRecording(boolean scheduled) {

        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SLEEP_TRACKER_PREFS, MODE_PRIVATE);
        long startTime = sharedPreferences.getLong(START_TIME_MILLIS_PREF, -1);
        long now = new Date().getTime();
        NotificationHelper notificationHelper =
                NotificationHelper.getInstance(getApplication());
        Recorder recorder = Recorder.getInstance();
        // With no stored start time (-1), the startTime check blocks the branch. A start saved two
        // hours ago with a stopped Recorder reaches closeRecord, which, as isRecording is false,
        // only removes the preference and stores no diary.
        long timeDiff = System.currentTimeMillis() - startTime;
        //started more than an hour ago, but obviously not recording anymore
        if (startTime >= 0 && (timeDiff > DateTimeHelper.ONE_HOUR_MILLIS)
                && recorder != null && !recorder.isRunning()) {
            //force the STOP, close the record
            closeRecord();
        }

        Bundle extras = new Bundle();
        extras.putString("action", "recordingSleep");
        // The foreground notification starts with zero totals; BroadcastingHandler replaces it as
        // events are saved.
        startForeground(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                notificationHelper.getOngoingNotification(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                        NotificationHelper.getNotificationText(applicationContext, 0, 0, 0, null), now, extras));

        //record Sleep Start
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Written even when the Recorder is already running, so the preference can then differ
        // from the Recorder's own start time.
        editor.putLong(START_TIME_MILLIS_PREF, now);
        editor.apply();

        recorder = getRecorder(applicationContext);
        // A running Recorder is left alone, so repeated start intents neither restart it nor
        // broadcast.
        if (!isRecording()) {
            recorder.start(now, scheduled);
            Intent sleepTimeReport = new Intent("sleepTimeReport");
            sleepTimeReport.putExtra(START_TIME_MILLIS, now);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sleepTimeReport);
        }
    }

    /**
     * A new BroadcastingHandler is made and passed to Recorder.getInstance only when no Recorder
     * exists.
     */
    public synchronized Recorder getRecorder(Context applicationContext) {

        Recorder recorder = Recorder.getInstance();
        if (recorder != null) {
            return recorder;
        }
        return Recorder.getInstance(applicationContext, new BroadcastingHandler(applicationContext));
    }

    /**
     * A new Timer returned here is not stored in the field, so resetTimer and scheduleTimer never
     * see it.
     */
    public synchronized Timer getTimer() {
        if (timer != null) {
            return timer;
        }
        return new Timer();
    }

    /**
     * Cancelling drops pending runs of the minute task; previousSleepStartTime and
     * previousDurationMillis are kept.
     */
    public synchronized void resetTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * The scheduling notification is posted on every call, before the early return, with
     * sleepStartTime in place of %s.
     */
    public synchronized void scheduleTimer(final String sleepStartTime, final int durationMillis) {

        TranslationHelper th = TranslationHelper.getInstance(getApplicationContext());
        String notificationText = th.getTranslation(TranslationHelper.NOTIFICATION_TRACKER_SCHEDULING,
                DEFAULT_SCHEDULING_NOTIFICATION_TEXT);

        startForeground(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                NotificationHelper.getInstance(getApplication())
                        .getActionableNotification(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                                String.format(notificationText, sleepStartTime),
                                new Date().getTime(),
                                null));
        // While a timer runs, calling again with the same start time and duration does not
        // reschedule; after resetTimer, or with a changed value, it does.
        if (timer != null && sleepStartTime.equals(previousSleepStartTime) && durationMillis == previousDurationMillis) {
            return;
        }
        previousDurationMillis = durationMillis;
        previousSleepStartTime = sleepStartTime;

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Runs at once and then every minute on the Timer's own thread; the task only calls
        // isRecording and discards the result.
        timer.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          RecordingService.this.isRecording();
                                      }
                                  },
                0,
                DateTimeHelper.ONE_MINUTE_MILLIS);
    }

    /**
     * Any failure, including missing login settings or a non-numeric userId, leaves as a
     * RuntimeException "Failed to save sleep entry" that wraps the cause. The diary row is
     * inserted first because the sensor entries need its id.
     */
    private long storeHealthDiary(long startTimeMillis, boolean scheduled) {

        Context applicationContext = getApplicationContext();
        long insertedDiaryId;
        try {

            //create local diary
            HealthStorage storage = HealthStorage.getInstance(applicationContext);
            String token = storage.getSetting("accessToken");
            String userId = storage.getSetting("userId");
            //if we got no userId or no token, health storage kicked him out before(STOP NOW)
            if (userId == null || token == null) {
                throw new RuntimeException("Unable to save sleep entry no UserId or no Token (user logged out)");
            }

            int user = Integer.parseInt(userId);
            insertedDiaryId = storage.insertHealthDiary(user, startTimeMillis);

            //now save the sensor details
            ReportingHandler handler = new ReportingHandler(applicationContext);
            JSONArray allData = handler.readData(startTimeMillis);
            long inBedMillis = handler.getInBedMillis(startTimeMillis);
            // The asleep value is derived from the in-bed value, so getInBedMillis must run first.
            long asleepMillis = handler.getAsleepMillis(inBedMillis);
            long continuousSleepMillis = handler.getContinuousSleepMillis();
            //provide some very basic infos for analytics
            Bundle bundle = new Bundle();
            bundle.putLong(START_TIME_MILLIS, startTimeMillis);
            bundle.putLong("inBedMillis", inBedMillis);
            bundle.putLong("asleepMillis", asleepMillis);
            bundle.putLong("continuousSleepMillis", continuousSleepMillis);
            bundle.putInt("numSleepEntries", allData.length());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("store_health_diary", bundle);
            //insert tasks in correct hierarchy ie: inbed first and then the rest ;-)

            //create three sleep related sensor detail entries, in hours
            storage.insertDiaryTask(insertedDiaryId,
                    DateTimeHelper.millisToHours(inBedMillis),
                    HealthStorage.TIME_IN_BED_RECORDABLE_TYPE, HealthStorage.ACTIVITY_HOURS_MEASUREMENT_UNIT, HealthStorage.SLEEP_TRACKER_SOURCE_ID, startTimeMillis);
            // Each of the three entries is stored in hours and carries the session start time.
            storage.insertDiaryTask(insertedDiaryId,
                    DateTimeHelper.millisToHours(asleepMillis),
                    HealthStorage.TIME_ASLEEP_RECORDABLE_TYPE, HealthStorage.ACTIVITY_HOURS_MEASUREMENT_UNIT, HealthStorage.SLEEP_TRACKER_SOURCE_ID, startTimeMillis);
            storage.insertDiaryTask(insertedDiaryId,
                    DateTimeHelper.millisToHours(continuousSleepMillis),
                    HealthStorage.TIME_CONTINUOUS_SLEEP_RECORDABLE_TYPE, HealthStorage.ACTIVITY_HOURS_MEASUREMENT_UNIT, HealthStorage.SLEEP_TRACKER_SOURCE_ID, startTimeMillis);
            //send validation notification if it was a scheduled sleep
            if (scheduled) {
                Bundle extras = new Bundle();
                extras.putString("action", "validateSleep");
                extras.putLong(INTENT_EXTRA_LOCAL_HD_ID, insertedDiaryId);
                NotificationHelper instance = NotificationHelper.getInstance(getApplication());
                TranslationHelper th = TranslationHelper.getInstance(applicationContext);
                Notification notification = instance.getActionableNotification(
                        NotificationHelper.SLEEP_ENTRY_NOTIFICATION_ID,
                        th.getTranslation(TranslationHelper.NOTIFICATION_TRACKER_VALIDATE, DEFAULT_VALIDATE_NOTIFICATION_TEXT),
                        startTimeMillis, extras);
                // The tracker notification is cancelled so that only the validation prompt stays;
                // its extras carry action validateSleep and the diary id.
                instance.getNotificationManager().cancel(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID);
                // When no notification is built, only the cancel above takes effect.
                if (notification != null) {
                    instance.getNotificationManager().notify(NotificationHelper.SLEEP_ENTRY_NOTIFICATION_ID, notification);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to save sleep entry", e);
        }

        return insertedDiaryId;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //nothing to do here at the moment
    }

    /**
     * Bound clients get the service object itself and call its public methods directly.
     */
    public class RecordingBinder extends Binder {
        public RecordingService getService() {
            return RecordingService.this;
        }
    }

    /**
     * getRecorder hands this handler to a new Recorder, so each event the Recorder saves triggers
     * a report.
     */
    private class BroadcastingHandler extends ReportingHandler {

        private Context context;

        public BroadcastingHandler(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void saveData(JSONArray event) {
            // The event is saved before broadcastAndNotify recomputes the totals from stored data.
            super.saveData(event);
            broadcastAndNotify();
        }

        public void broadcastAndNotify() {
            // Nothing is sent once the Recorder has stopped, so a save arriving after stop
            // produces no broadcast or notification.
            if (RecordingService.this.isRecording()) {

                long startTimeMillis = getStartTimeMillis();
                long inBedMillis = getInBedMillis(startTimeMillis);
                // Derived from the in-bed value, in the same order as in storeHealthDiary.
                long asleepMillis = getAsleepMillis(inBedMillis);
                long continuousSleepMillis = getContinuousSleepMillis();

                double inBedHours = DateTimeHelper.millisToHours(inBedMillis);
                double asleepHours = DateTimeHelper.millisToHours(asleepMillis);
                double continuousSleepHours = DateTimeHelper.millisToHours(continuousSleepMillis);

                Intent sleepTimeReport = new Intent("sleepTimeReport");
                sleepTimeReport.putExtra(START_TIME_MILLIS, startTimeMillis);
                sleepTimeReport.putExtra(IN_BED_HOURS, inBedHours);
                sleepTimeReport.putExtra(ASLEEP_HOURS, asleepHours);
                sleepTimeReport.putExtra(CONTINUOUS_SLEEP_HOURS, continuousSleepHours);
                // Reads the state again rather than sending true, so a stop between the check and
                // here is reported.
                sleepTimeReport.putExtra(IS_RECORDING, RecordingService.this.isRecording());
                LocalBroadcastManager.getInstance(context).sendBroadcast(sleepTimeReport);

                Bundle bundle = new Bundle();
                bundle.putString("action", "recordingSleep");
                Application application = RecordingService.this.getApplication();
                NotificationHelper instance = NotificationHelper.getInstance(application);
                Notification ongoingNotification = instance.getOngoingNotification(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID,
                        NotificationHelper.getNotificationText(application.getApplicationContext(), inBedMillis, asleepMillis, continuousSleepMillis, null),
                        startTimeMillis, bundle);
                if (ongoingNotification != null) {
                    // Reuses the tracker id, so the foreground notification is replaced in place
                    // rather than duplicated.
                    instance.getNotificationManager().notify(NotificationHelper.SLEEP_TRACKER_NOTIFICATION_ID, ongoingNotification);
                }
            }
        }
    }

}
