/*
 * Builds and posts the app's status-bar notifications. A singleton maps each of five fixed
 * notification ids to a channel id and, on API 26 and above, registers one low-importance channel
 * per mapping when it is constructed. Each notification opens the app's launch activity, can carry
 * extras, and is either ongoing with a running chronometer or dismissed on tap. A static helper
 * builds the sleep tracker text from a translated template.
 */
package com.lorrotec.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    public static final String INTENT_EXTRA_ACTION = "action";
    public static final String INTENT_EXTRA_IS_FIRST_TIME = "isFirstTime";
    public static final String INTENT_EXTRA_SLEEP_ENABLED = "sleepEnabled";
    public static final String INTENT_EXTRA_HOUR = "hour";
    public static final String INTENT_EXTRA_SCHEDULED = "scheduled";
    public static final String INTENT_EXTRA_SLEEP_START_TIME = "sleepStartTime";
    public static final String INTENT_EXTRA_DURATION = "duration";
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String INTENT_EXTRA_LOCAL_HD_ID = "localHealthDiaryId";
    public static final String INTENT_EXTRA_TRANSLATIONS = "translations";
    public static final String INTENT_EXTRA_NOTIFICATION_TEXT = "notificationText";

    /**
     * Fixed ids used both as notification ids and as PendingIntent request codes, so each id keeps
     * its own tap intent and a repost with the same id replaces the shown notification.
     */
    public static final int FEEDBACK_NOTIFICATION_ID = -574543954;
    public static final int SLEEP_ENTRY_NOTIFICATION_ID = -574543952;
    public static final int SLEEP_TRACKER_NOTIFICATION_ID = -574543951;
    public static final int REMIND_MOOD_NOTIFICATION_ID = -574543953;
    public static final int BACKGROUND_SYNC_NOTIFICATION_ID = -574543955;

    public static final String FEEDBACK_CHANNEL_ID = "HeliFeedbackReminder";
    public static final String SLEEP_ENTRY_CHANNEL_ID = "HeliSleepEntry";
    public static final String SLEEP_TRACKER_CHANNEL_ID = "HeliSleepTracker";
    public static final String REMIND_MOOD_CHANNEL_ID = "HeliMoodReminder";
    public static final String BACKGROUND_SYNC_CHANNEL_ID = "HeliBackgroundSync";

    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_BIND = "bind";
    public static final String ACTION_SLEEP_SCHEDULED = "scheduledSleep";
    public static final String ACTION_SLEEP_RECORDING = "recordingSleep";
    public static final String ACTION_SLEEP_VALIDATE = "validateSleep";
    public static final String ACTION_BACKGROUND_SYNC = "backgrounfSync";
    public static final String ACTION_NOTIFY = "notify";
    public static final String ACTION_FEEDBACK_REQUEST = "requestFeedback";
    public static final String ACTION_REMIND_MOOD = "remindMood";

    private static String TAG = "NotificationHelper";

    private static NotificationHelper instance = null;

    private Context context;

    /**
     * Maps notification id to channel id; it drives channel registration and also selects the
     * channel when a notification is built.
     */
    private Map<Integer, String> channelNames = new HashMap<Integer, String>();

    private NotificationHelper(Context context) {
        this.context = context;
        channelNames.put(SLEEP_ENTRY_NOTIFICATION_ID, SLEEP_ENTRY_CHANNEL_ID);
        channelNames.put(SLEEP_TRACKER_NOTIFICATION_ID, SLEEP_TRACKER_CHANNEL_ID);
        channelNames.put(REMIND_MOOD_NOTIFICATION_ID, REMIND_MOOD_CHANNEL_ID);
        channelNames.put(FEEDBACK_NOTIFICATION_ID, FEEDBACK_CHANNEL_ID);
        channelNames.put(BACKGROUND_SYNC_NOTIFICATION_ID, BACKGROUND_SYNC_CHANNEL_ID);
        // Runs after the map is filled because it iterates the map to create the channels.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Integer notificationId : channelNames.keySet()) {
                String channelId = channelNames.get(notificationId);

                // Each channel's visible name and description are both set to its channel id
                // string.
                CharSequence name = channelId;
                String description = name.toString();
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Synchronized lazy singleton; the first caller's context is kept, and channels are registered
     * only on that first construction.
     */
    public static synchronized NotificationHelper getInstance(Context context) {

        if (instance == null) {
            instance = new NotificationHelper(context);
        }

        return instance;
    }

    /**
     * Posts a dismissable, chronometer-free notification timestamped now with no extras, replacing
     * any notification already shown under the same id.
     */
    public static void notify(String text, int notificationId, Context context) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);

        Notification notification = notificationHelper.getActionableNotification(
                notificationId, text, System.currentTimeMillis(), null);

        notificationHelper.getNotificationManager().notify(notificationId, notification);
    }

    /**
     * Ongoing and not auto-cancelled; with the chronometer on, the shown time counts from when.
     */
    public Notification getOngoingNotification(int notificationId, String text, long when, Bundle extras) {
        return getNotification(notificationId, text, when, true, true, extras);
    }

    public Notification getActionableNotification(int notificationId, String text, long when, Bundle extras) {
        return getNotification(notificationId, text, when, false, false, extras);
    }

    /**
     * Builds the notification for either mode: its title is the app label, its text is shown in
     * both collapsed and expanded form, and tapping it launches the app's launch activity.
     */
    private Notification getNotification(int notificationId, String text, long when,
                                         boolean useChronometer, boolean isOngoing, Bundle extras) {
        Log.d(TAG, "getting notification");
        Context appContext = context.getApplicationContext();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        String applicationName;

        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used instead of a resource lookup.
        if (applicationInfo.labelRes == 0) {
            applicationName = applicationInfo.nonLocalizedLabel.toString();

        } else {
            applicationName = appContext.getString(applicationInfo.labelRes);
        }

        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);

        // The channel is chosen from channelNames by notification id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelNames.get(notificationId))
                .setContentTitle(applicationName)
                .setOngoing(isOngoing)
                .setAutoCancel(!isOngoing)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setWhen(when)
                .setPriority(Notification.PRIORITY_LOW)
                .setUsesChronometer(useChronometer)
                .setSmallIcon(getIconResId(resources, "ic_launcher", "mipmap", packageName));

        // Extras are added to the launch intent so the activity opened by a tap receives them.
        if (extras != null) {
            launchIntent.putExtras(extras);
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the most recent extras for an id win.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Looks up the named resource and falls back to one named "icon" of the same type; if neither
     * exists, the result is 0.
     */
    public int getIconResId(Resources resources, String iconName, String defType,
                            String packageName) {
        int iconResId = resources.getIdentifier(iconName, defType, packageName);

        if (iconResId == 0) {
            iconResId = resources.getIdentifier("icon", defType, packageName);
        }

        return iconResId;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Appends the optional prefix with no separator, then fills the translated template, which
     * falls back to the English text, in the order in-bed, asleep, max continuous. Each duration
     * is formatted by DateTimeHelper.formatDuration, so a translation must keep exactly three %s
     * placeholders.
     */
    public static String getNotificationText(Context context, long totalInBedTime, long totalSleepTime,
                                       long maxContinuousSleepTime, String prefix) {
        StringBuilder builder = new StringBuilder();

        if (prefix != null) {
            builder.append(prefix);
        }

        TranslationHelper translationHelper = TranslationHelper.getInstance(context);
        String notificationBody = translationHelper.getTranslation("dialog.notification.tracker.ongoing",
                "In Bed: %s, Asleep: %s, Max Continuous: %s");

        builder.append(String.format(notificationBody,
                DateTimeHelper.formatDuration(totalInBedTime),
                DateTimeHelper.formatDuration(totalSleepTime),
                DateTimeHelper.formatDuration(maxContinuousSleepTime)));

        return builder.toString();
    }
}
