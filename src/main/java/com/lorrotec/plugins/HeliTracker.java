/*
 * Bridges a Cordova web app to native health-diary storage, server sync, a fitness data source and
 * daily reminders. execute maps each action string to a private handler, which reads its arguments
 * from the first JSON object, works through HealthStorage, HeliClient or HealthKitHelper, and
 * answers once through the CallbackContext. setSchedule registers daily repeating alarms whose
 * broadcasts reach the two nested receivers: the notifier receiver decides from stored settings
 * whether to post a mood or general-health reminder, and the sync receiver queues background sync
 * work. State is shared through HealthStorage settings such as installationDateTime,
 * lastNotificationTime, lastNotificationOffset and lastGetIntentTime, and through the static
 * activity and context fields that execute sets.
 */
package com.lorrotec.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorrotec.service.SyncService;
import com.lorrotec.utils.DateTimeHelper;
import com.lorrotec.utils.HealthKitHelper;
import com.lorrotec.utils.HealthStorage;
import com.lorrotec.utils.HeliClient;
import com.lorrotec.utils.NotificationHelper;
import com.lorrotec.utils.TranslationHelper;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeliTracker extends CordovaPlugin {
	private static String TAG = "HeliTracker";

	// Notification Ids & Request Ids
	private static final int NOTIFY_PENDING_INTENT = 2003;
	/**
	 * Each request code is multiplied by 100 and the hour of day is added, so every alarm hour
	 * gets its own PendingIntent, for example 2003 * 100 + 14 = 200314.
	 */
	private static final int REMIND_MOOD_PENDING_INTENT = 2004;
	private static final int VALIDATE_SLEEP_PENDING_INTENT = 2005;
	private static final int REQUEST_FEEDBACK_PENDING_INTENT = 2006;
	private static final int SYNC_PENDING_INTENT = 2007;

	/**
	 * Static so that static helpers and other handlers can reach them, but they are only filled
	 * once execute has run at least once in this process.
	 */
	public static Activity activity;
	public static Context context;
	public static CallbackContext callbackContext;

	/**
	 * Holds an intent delivered while the activity was already running, until getIntent hands it
	 * to the web side or resetIntent drops it.
	 */
	private Intent deferredIntent;

	/**
	 * Each MIN/MAX pair is an inclusive range of recordable type ids, and the mood range is what
	 * the reminder logic queries to find the last mood entry.
	 */
	public static final int MIN_HEALTH_RECORDABLE_TYPE_ID = 701;
	public static final int MAX_HEALTH_RECORDABLE_TYPE_ID = 709;

	public static final int MIN_SLEEP_RECORDABLE_TYPE_ID = 401;
	public static final int MAX_SLEEP_RECORDABLE_TYPE_ID = 409;

	public static final int MIN_MOOD_RECORDABLE_TYPE_ID = 301;
	public static final int MAX_MOOD_RECORDABLE_TYPE_ID = 399;

	/**
	 * The position of an hour in this array is the "offset" stored as lastNotificationOffset, so
	 * reordering or resizing it changes how stored offsets are read back and which hour comes next
	 * in the reminder rotation.
	 */
	private static final int[] NOTIFICATION_HOURS = {10, 14, 16, 18, 20};

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext)
			throws JSONException {
		// Refreshed on every call, so handlers such as retrieve and retrieveEntry that read the
		// static context field depend on execute having run first.
		this.activity = cordova.getActivity();
        this.context = activity.getApplicationContext();

        // Every matched action returns true even if its handler reports an error through the
        // callback, and an unknown action returns false, which Cordova reports to the caller as an
        // invalid action.
        if (action.equals("sync")) {
            sync(callbackContext);
            return true;
        } else if (action.equals("fetch")) {
            fetch(callbackContext);
            return true;
        } else if (action.equals("fetchPartial")) {
            fetchPartial(callbackContext);
            return true;
        } else if (action.equals("retrieve")) {
            retrieve(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("requestAuthorization")) {
			requestAuthorization(callbackContext);
            return true;
        } else if (action.equals("retrieveEntry")) {
			retrieveEntry(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("setSchedule")) {
			setSchedule(callbackContext);
            return true;
        } else if (action.equals("setIsFirstTime")) {
            setIsFirstTime(args.getJSONObject(0), callbackContext);

            return true;
        } else if (action.equals("getIsFirstTime")) {
            getIsFirstTime(callbackContext);

            return true;
        } else if (action.equals("getNotificationMeta")) {
            getNotificationMeta(callbackContext);

            return true;
        } else if (action.equals("setInstallationTime")) {
            setInstallationTime(callbackContext);

            return true;
        } else if (action.equals("setTranslations")) {
            setTranslations(args.getJSONObject(0), callbackContext);
            return true;
        } else if (action.equals("removeSchedule")) {
			removeSchedule(callbackContext);
            return true;
        } else if (action.equals("getIntent")) {
			getIntent(callbackContext);
            return true;
        } else if (action.equals("resetIntent")) {
            resetIntent(callbackContext);

            return true;
        } else if (action.equals("getUser")) {
			getUser(callbackContext);

			return true;
		} else if (action.equals("setUser")) {
			setUser(args.getJSONObject(0), callbackContext);
			return true;
		} else if (action.equals("createHealthDiary")) {
			createHealthDiary(args.getJSONObject(0), callbackContext);
			return true;
		} else if (action.equals("editHealthDiary")) {
			editHealthDiary(args.getJSONObject(0), callbackContext);
			return true;
		}

        return false;
	}

	/**
	 * Stores the diary row first and then one row per entry in DiaryTasks, each linked to the new
	 * local diary id, and returns the same JSON object it was given, changed in place.
	 */
	private void createHealthDiary(JSONObject healthDiary, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			HealthStorage storage = HealthStorage.getInstance(context);

			int userId = healthDiary.getInt("user_id");
			long timeMillis = healthDiary.getLong("time_millis");
			String notes = healthDiary.getString("notes");

			// recordable_category_id is read with optInt, so a missing value becomes 0 instead of
			// failing, unlike the other required fields.
			long healthDiaryId = storage.insertHealthDiary(userId, timeMillis, notes, healthDiary.optInt("recordable_category_id"));
			healthDiary.put("local_id", healthDiaryId);
			// An id of -1 marks the diary as not yet known to the server, while local_id carries
			// the storage row id used for later local lookups.
			healthDiary.put("id", -1);

			JSONArray tasks = healthDiary.getJSONArray("DiaryTasks");
			for (int i = 0; i<tasks.length(); i++) {
				JSONObject task = tasks.getJSONObject(i);
				double amount = task.getDouble("amount");
				int recordableTypeId = task.getInt("recordable_type_id");
				int measurementUnitId = task.getInt("measurement_unit_id");
				int sourceId = task.getInt("source_id");
				// The task's modified string must match HealthStorage.HELI_DATE_FORMAT, or parse
				// throws and the whole call answers with an error.
				long modifiedMillis = HealthStorage.HELI_DATE_FORMAT.parse(task.getString("modified")).getTime();
				long taskId = storage.insertDiaryTask(healthDiaryId, amount, recordableTypeId, measurementUnitId, sourceId, modifiedMillis);
				task.put("id", -1);
				task.put("health_diary_id", -1);
				task.put("local_id", taskId);
				task.put("local_health_diary_id", healthDiaryId);
			}

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, healthDiary));
		} catch (JSONException e) {
			callbackContext.error("Failed to create Health Diary:" + e.getMessage());
		} catch (Exception e) {
			callbackContext.error("Failed to create Health Diary:" + e.getMessage());
		}
	}

	/**
	 * Passes the whole diary as a one-element array to the storage update routine, so the object
	 * must carry whatever keys updateHealthEntries uses to find the existing rows.
	 */
	private void editHealthDiary(JSONObject healthDiary, CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			HealthStorage storage = HealthStorage.getInstance(context);

			JSONArray entries = new JSONArray();
			entries.put(healthDiary);
			storage.updateHealthEntries(entries);

			callbackContext.success();
		} catch (JSONException e) {
			callbackContext.error("Failed to edit Health Diary:" + e.getMessage());
		} catch (Exception e) {
			callbackContext.error("Failed to edit Health Diary:" + e.getMessage());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		deferredIntent = intent;
	}

	private void setTranslations(JSONObject args, CallbackContext callbackContext){
		Context context = cordova.getActivity().getApplicationContext();
		TranslationHelper helper = TranslationHelper.getInstance(context);

		try {
			JSONObject translations = args.getJSONObject("translations");
			helper.setTranslations(translations);
			callbackContext.success();
		} catch (JSONException e) {
			callbackContext.error("Failed to set translations:" + e.getMessage());
			callbackContext.error("Unable to get installation time");
		}
	}

	/**
	 * The object must carry id, accessToken, language and username; any missing key throws before
	 * storage is touched.
	 */
	private void setUser(JSONObject args, CallbackContext callbackContext) {
			Context context = cordova.getActivity().getApplicationContext();

			try {
				int id = args.getInt("id");
				String accessToken = args.getString("accessToken");
				String language = args.getString("language");
				String username = args.getString("username");

				HealthStorage storage = HealthStorage.getInstance(context);
				storage.setUser(id, accessToken, language, username);

				callbackContext.success();
			} catch (JSONException e) {
				callbackContext.error("Failed to set user:" + e.getMessage());
			} catch (Exception e) {
				callbackContext.error("Failed to get user:" + e.getMessage());
			}
		}

		/**
		 * Reads the four user fields back from HealthStorage under the same keys setUser accepts,
		 * so the web side can round-trip them.
		 */
		private void getUser(CallbackContext callbackContext) {
			Context context = cordova.getActivity().getApplicationContext();

			try {
				HealthStorage storage = HealthStorage.getInstance(context);

				JSONObject user = new JSONObject();
				user.put("id", storage.getUserId());
				user.put("accessToken", storage.getAccessToken());
				user.put("language", storage.getLanguage());
				user.put("username", storage.getUsername());

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, user));
			} catch (JSONException e) {
				callbackContext.error("Failed to set user:" + e.getMessage());
			} catch (Exception e) {
				callbackContext.error("Failed to get user:" + e.getMessage());
			}
		}

    private void resetIntent(CallbackContext callbackContext) {
	    deferredIntent = null;
	    callbackContext.success();
        }

	/**
	 * Decides which intent, if any, launched or resumed the app since the previous call, and
	 * returns its extras along with the timing values used to decide.
	 */
	private void getIntent(CallbackContext callbackContext) {
		String lastGetIntentTimeVal;
		String lastNotificationTimeVal;
		Long lastNotificationTime = 0L;
		Long lastGetIntentTime = 0L;

		Context context = cordova.getActivity().getApplicationContext();
		try {
			HealthStorage storage = HealthStorage.getInstance(context);

			// The previous call time is read before the new one is written, so the comparison
			// further down uses the time of the last call and not this one.
			lastGetIntentTimeVal = storage.getSetting("lastGetIntentTime");
			if (lastGetIntentTimeVal != null) {
				lastGetIntentTime = Long.parseLong(lastGetIntentTimeVal);
			}

			// Set last calling time
            storage.setSetting("lastGetIntentTime", String.valueOf(System.currentTimeMillis()));

			lastNotificationTimeVal = storage.getSetting("lastNotificationTime");
			if (lastNotificationTimeVal != null) {
				lastNotificationTime = Long.parseLong(lastNotificationTimeVal);
			}

		} catch (Exception e) {
			callbackContext.error("Failed to get last intent time: " + e.getMessage());
			return;
		}

		Intent intent = null;
		boolean isDeferredIntent = false;
		if (deferredIntent != null) {
			// if intent exists, user is using activated by the notification that is defined in this intent
			// because last time this method was called
			intent = deferredIntent;
			deferredIntent = null;
			isDeferredIntent = true;
		} else if (lastNotificationTime >= lastGetIntentTime) {
            // if last notification occured since last calling this method, the activity was launched by the
            // notification in current intent
            // Or it must be created due to other reason (explicit activity call) and not click notification
            intent = cordova.getActivity().getIntent();
        }

		// Formats in the device's default time zone; a missing time shows as the epoch in that
		// zone because the 0 default is formatted too.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastGetIntentTimeStr = formatter.format(new Date(lastGetIntentTime));
		String lastNotificationTimeStr = formatter.format(new Date(lastNotificationTime));

        PluginResult result;
		try {
			// Only an intent with extras contributes its keys; otherwise just the three timing
			// fields are returned.
			if (intent != null && intent.getExtras() != null) {
				JSONObject object = (JSONObject)toJsonValue(intent.getExtras());
				object.put("isDeferredIntent", isDeferredIntent);
				object.put("lastGetIntentTime", lastGetIntentTimeStr);
				object.put("lastNotificationTime", lastNotificationTimeStr);
				object.put("notifAfterIntent", lastNotificationTime >= lastGetIntentTime);
				result = new PluginResult(PluginResult.Status.OK, object);
			} else {
				JSONObject object = new JSONObject();
				object.put("lastGetIntentTime", lastGetIntentTimeStr);
				object.put("lastNotificationTime", lastNotificationTimeStr);
				object.put("notifAfterIntent", lastNotificationTime >= lastGetIntentTime);
				result = new PluginResult(PluginResult.Status.OK, object);
			}
		} catch (JSONException e) {
			result = new PluginResult(PluginResult.Status.ERROR, "Cannot convert bundle to JSON: " + e.getMessage());
		}

		callbackContext.sendPluginResult(result);
	}

	/**
	 * Recursively turns a Bundle, array or ArrayList into org.json values; String, Boolean,
	 * Integer, Long and Double pass through, and any other type, such as Float, becomes its
	 * String.valueOf text.
	 */
	private static Object toJsonValue(Object data) throws JSONException {
		if (data == null) {
			return null;
		}

		if (data instanceof Bundle) {
			final Bundle bundle = (Bundle) data;
			final JSONObject json = new JSONObject();
			for (final String key : bundle.keySet()) {
				// A null bundle value comes back as null, and JSONObject.put with a null value
				// removes the key, so such keys are absent from the result.
				json.put(key, toJsonValue(bundle.get(key)));
			}
			return json;
		} else if (data.getClass().isArray()) {
			final JSONArray json = new JSONArray();
			final int length = Array.getLength(data);
			for (int index = 0; index < length; ++index) {
				// Array.get boxes primitive elements, so an int[] becomes Integer values that pass
				// through unchanged.
				json.put(index, toJsonValue(Array.get(data, index)));
			}
			return json;
		} else if (data instanceof ArrayList) {
			final ArrayList<Object> list = (ArrayList<Object>) data;
			final JSONArray json = new JSONArray();
			for (int index = 0; index < list.size(); ++index) {
				json.put(toJsonValue(list.get(index)));
			}
			return json;
		} else if (data instanceof String || data instanceof Boolean
				|| data instanceof Integer || data instanceof Long
				|| data instanceof Double) {
			return data;
		} else {
			return String.valueOf(data);
		}
	}

	/**
	 * Answers success at once without asking for any permission.
	 */
	private void requestAuthorization(CallbackContext callbackContext) {
        callbackContext.success();
	}

	/**
	 * Runs HeliClient.sync on the calling thread and returns how many entries it reported; any
	 * failure becomes a fixed error message with the detail only in the log.
	 */
	private void sync(CallbackContext contextCallback) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			HeliClient client = HeliClient.getInstance(context);
			int numSyncedEntries = client.sync();
			Log.d(TAG, "====> Synced entries:" + numSyncedEntries);

			JSONObject status = new JSONObject();
			status.put("numSyncedEntries", numSyncedEntries);

			contextCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, status));
		}  catch (Exception e) {
			Log.e(TAG, "Failed to sync Health Entries to Heli Server:" + e.getMessage());
			contextCallback.error("Failed to sync Health Entries to Heli Server");
		}
	}

	/**
	 * Returns the count HeliClient.fetch reports, wrapped as numFetchedEntries; failures are
	 * logged and answered with a fixed message.
	 */
	private void fetch(CallbackContext contextCallback) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			HeliClient client = HeliClient.getInstance(context);

			int numFetchedEntries = client.fetch();
			Log.d(TAG, "====> Fetched entries:" + numFetchedEntries);

			JSONObject status = new JSONObject();
			status.put("numFetchedEntries", numFetchedEntries);

			contextCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, status));
		} catch (Exception e) {
			Log.e(TAG, "Failed to fetch Health Entries:" + e.getMessage());
			contextCallback.error("Failed to fetch Health Entries from Google Fit");
		}
	}

	/**
	 * Queries aggregated data from DateTimeHelper.getEndTime() up to the start of the current hour
	 * and returns an array of zero or one diary entry marked isPartial.
	 */
	private void fetchPartial(CallbackContext contextCallback) {
		Context context = cordova.getActivity().getApplicationContext();
		try {
			HealthKitHelper helper = new HealthKitHelper(context);
			helper.connect();
			long endTime = DateTimeHelper.getEndTime();
			// Truncating to the hour keeps the window ending at a clock hour, for example 14:37
			// becomes 14:00.
			long currentTime = DateTimeHelper.truncateHour(System.currentTimeMillis());
			Log.d(TAG, "Fetching partial start " + new Date(endTime) + " to " + new Date(currentTime));
			JSONArray googleFitEntries = helper.queryAggregatedByTime(endTime, currentTime, true);

			JSONArray heliEntries = new JSONArray();

			if (googleFitEntries.length() > 0) {
				// there should be one only for the current period
				JSONObject googleFitEntry = googleFitEntries.getJSONObject(0);
				JSONObject heliEntry = HeliClient.googleFitEntriesToHealthDiary(googleFitEntry);
				// Mark as partial
				heliEntry.put("isPartial", true);
				heliEntries.put(heliEntry);
			}
			contextCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, heliEntries));
		} catch (Exception e) {
			Log.e(TAG, "Failed to fetch partial Health Entries from Google Fit" + e.getMessage());
			contextCallback.error("Failed to fetch partial Health Entries from Google Fit");
		}
	}

	/**
	 * Uses the static context field set in execute, and limits results to the stored user id, so
	 * entries from another user id are not returned.
	 */
	private void retrieve(JSONObject args, CallbackContext contextCallback) {
		try {
			long startTimeMillis = args.getLong("startTimeMillis");
			long endTimeMillis = args.getLong("endTimeMillis");
			HealthStorage storage = HealthStorage.getInstance(context);
			JSONArray results = storage.retrieveEntriesForStatement(
					storage.prepareEntriesForTimeRangeStatement(storage.getUserId(), startTimeMillis, endTimeMillis));
			contextCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK,results));
		}  catch (Exception e) {
			Log.e(TAG, "Failed to retrieve Health Entries:" + e.getMessage());
			contextCallback.error("Failed to retrieve Health Entries:" + e.getMessage());
		}
	}


	private void retrieveEntry(JSONObject args, CallbackContext contextCallback) {
		try {
			// The key is healthDiaryId, but it is passed on as the local diary id, so the caller
			// must send the local_id returned by createHealthDiary.
			long localHealthDiaryId= args.getLong("healthDiaryId");
			HealthStorage storage = HealthStorage.getInstance(context);

			JSONArray results = storage.retrieveEntriesForStatement(
					storage.prepareEntriesForLocalHealthDiaryIdStatement(storage.getUserId(), localHealthDiaryId));

			contextCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK,results));
		}  catch (Exception e) {
			Log.e(TAG, "Failed to retrieve Health Entry:" + e.getMessage());
			contextCallback.error("Failed to retrieve Health Entry:" + e.getMessage());
		}
	}

	/**
	 * Schedules a daily alarm near the given hour whose broadcast reaches
	 * HeliSyncBroadcastReceiver; the action extra must match the string that receiver checks.
	 */
	public static void setUpSyncSchedule(Context context, int hourOfDay) {
		PendingIntent pendingIntent;

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, HeliSyncBroadcastReceiver.class);
		intent.putExtra("action", "backgrounfSync");
		intent.putExtra("hour", hourOfDay);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and intent and replaces its
		// extras. The request code carries the hour, so each hour keeps its own alarm, and setting
		// the same hour again replaces that hour's alarm. RTC_WAKEUP wakes the device, and the
		// inexact repeat lets the system shift the daily time.
		pendingIntent = PendingIntent.getBroadcast(context, SYNC_PENDING_INTENT * 100 + hourOfDay, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				DateTimeHelper.getNextClockHourMillis(hourOfDay),
				AlarmManager.INTERVAL_DAY,
				pendingIntent);
	}

	/**
	 * Same scheme as the sync alarm but with the notify request-code base, so notification and
	 * sync alarms at the same hour do not replace each other, for example 200310 and 200710 at
	 * hour 10.
	 */
	public static void setUpNotificationSchedule(Context context, int hourOfDay) {
		PendingIntent pendingIntent;

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, HeliNotifierBroadcastReceiver.class);
		intent.putExtra("action", "notify");
		// HeliNotifierBroadcastReceiver reads this hour back as the offset hour, defaulting to 10
		// when it is missing.
		intent.putExtra("hour", hourOfDay);
		pendingIntent = PendingIntent.getBroadcast(context, NOTIFY_PENDING_INTENT * 100 + hourOfDay, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				DateTimeHelper.getNextClockHourMillis(hourOfDay),
				AlarmManager.INTERVAL_DAY,
				pendingIntent);
	}

	/**
	 * Writes the current time only when no installation time is stored, so repeated calls keep the
	 * first value that the reminder and meta logic count days from.
	 */
	public void setInstallationTime(CallbackContext contextCallback) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();
		try {
			HealthStorage storage = HealthStorage.getInstance(context);

			String installationTime = storage.getSetting("installationDateTime");
			if (installationTime == null) {
				// Set now to install time if not yet set
				storage.setSetting("installationDateTime", String.valueOf(System.currentTimeMillis()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot set installation time", e);
			contextCallback.error("Cannot set installation time: " + e.getMessage());
			return;
		}

		contextCallback.success();
	}


	/**
	 * Stores the flag as the text "true" or "false", which getIsFirstTime parses back.
	 */
	public void setIsFirstTime(JSONObject args, CallbackContext contextCallback) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();
		try {
			HealthStorage storage = HealthStorage.getInstance(context);

			boolean isFirstTime = args.getBoolean("isFirstTime");
			storage.setSetting("isFirstTime", String.valueOf(isFirstTime));
		} catch (Exception e) {
			Log.e(TAG, "Cannot set isFirstTime", e);
			contextCallback.error("Cannot set isFirstTime: " + e.getMessage());
			return;
		}

		contextCallback.success();
	}


    public void getIsFirstTime(CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();

        PluginResult result;
        try {
            HealthStorage storage = HealthStorage.getInstance(context);

            String isFirstTimeStr = storage.getSetting("isFirstTime");
            // An unset setting counts as first time, so a fresh install reports true until
            // setIsFirstTime stores a value.
            boolean isFirstTime = isFirstTimeStr == null ? true : Boolean.parseBoolean(isFirstTimeStr);

            JSONObject jsObj = new JSONObject();
            jsObj.put("isFirstTime", isFirstTime);
            result = new PluginResult(PluginResult.Status.OK, jsObj);
        } catch (Exception e) {
            result = new PluginResult(PluginResult.Status.ERROR, "Cannot get isFirstTime: " + e.getMessage());
        }

        callbackContext.sendPluginResult(result);
    }

	/**
	 * Collects the stored reminder and timing state into one object for display or debugging on
	 * the web side.
	 */
	public void getNotificationMeta(CallbackContext callbackContext) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();

		PluginResult result;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			HealthStorage storage = HealthStorage.getInstance(context);

			String lastNotificationOffsetStr = storage.getSetting("lastNotificationOffset");
			// The stored offset is an index into NOTIFICATION_HOURS, so "3" maps to hour 18; a
			// value outside 0 to 4 throws and the whole call answers with an error.
			Integer lastNotificationHour =
					lastNotificationOffsetStr == null ? null : NOTIFICATION_HOURS[Integer.parseInt(lastNotificationOffsetStr)];

			// Days since installation
			String installationDateTimeStr = storage.getSetting("installationDateTime");
			Integer installationElapsedDays = null;
			String installationDateTimeISODate = null;
			if (installationDateTimeStr != null) {
				long installationTime = Long.parseLong(installationDateTimeStr);
				installationDateTimeISODate = formatter.format(new Date(installationTime));
				installationElapsedDays = getElapsedDays(installationTime);
			}

			String lastNotificationTimeStr = storage.getSetting("lastNotificationTime");
			String lastNotificationDateTimeISODate = null;
			if (lastNotificationTimeStr != null) {
				long lastNotificationTime = Long.parseLong(lastNotificationTimeStr);
				lastNotificationDateTimeISODate = formatter.format(new Date(lastNotificationTime));
			}

			// Last mood entry
			Long lastMoodTime = storage.getLastHealthKitTimeMillisForRecordableTypeRange(
					storage.getUserId(), MIN_MOOD_RECORDABLE_TYPE_ID, MAX_MOOD_RECORDABLE_TYPE_ID);
			String lastMoodDate = null;
			Integer lastMoodElapsedDays = null;
			// A null or non-positive time means no mood entry was found, and both mood fields stay
			// null.
			if (lastMoodTime != null && lastMoodTime > 0) {
				lastMoodElapsedDays = getElapsedDays(lastMoodTime);
				lastMoodDate = formatter.format(new Date(lastMoodTime));
			}

			String lastGetIntentTimeStr = storage.getSetting("lastGetIntentTime");
			String lastGetIntentTimeISODate = null;
			if (lastGetIntentTimeStr != null) {
				long lastGetIntentTime = Long.parseLong(lastGetIntentTimeStr);
				lastGetIntentTimeISODate = formatter.format(new Date(lastGetIntentTime));
			}

			// Null values passed to put remove the key, so missing settings show up as absent keys
			// instead of JSON nulls.
			JSONObject jsObj = new JSONObject();

			jsObj.put("lastNotificationDateTime", lastNotificationDateTimeISODate);
			jsObj.put("lastNotificationHour", lastNotificationHour);
			jsObj.put("lastNotificationOffset", lastNotificationOffsetStr);
			jsObj.put("installationDateTime", installationDateTimeISODate);
			jsObj.put("installationElapsedDays", installationElapsedDays);
			jsObj.put("lastMoodEntryISODate", lastMoodDate);
			jsObj.put("lastMoodEntryElapsedDays", lastMoodElapsedDays);
			jsObj.put("lastGetIntentTime", lastGetIntentTimeISODate);

			result = new PluginResult(PluginResult.Status.OK, jsObj);
		} catch (Exception e) {
			result = new PluginResult(PluginResult.Status.ERROR, "Cannot get notification meta: " + e.getMessage());
		}

		callbackContext.sendPluginResult(result);
	}

	/**
	 * Calling this again replaces the same eight alarms, because each hour's request code and
	 * intent are reused.
	 */
	private void setSchedule (CallbackContext contextCallback) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();
		// Notification schedule
		HeliTracker.setUpNotificationSchedule(context, 10);
		HeliTracker.setUpNotificationSchedule(context, 14);
		HeliTracker.setUpNotificationSchedule(context, 16);
		HeliTracker.setUpNotificationSchedule(context, 18);
		HeliTracker.setUpNotificationSchedule(context, 20);

		// Sync schedule
		HeliTracker.setUpSyncSchedule(context, 10);
		// Sync runs at three of the five notification hours, which is why removeSchedule can
		// cancel sync alarms by looping over NOTIFICATION_HOURS.
		HeliTracker.setUpSyncSchedule(context, 14);
		HeliTracker.setUpSyncSchedule(context, 18);

		contextCallback.success();
	}

	private void removeSchedule(CallbackContext contextCallback) {
		Context context = cordova.getActivity().getApplicationContext();
		Intent intentNotify = new Intent(context, HeliNotifierBroadcastReceiver.class);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentSync = new Intent(context, HeliSyncBroadcastReceiver.class);
		// Intent matching ignores extras, so these bare intents match the ones scheduled with
		// action and hour extras and cancel each hour's alarm. The sync hours are notification
		// hours too.
		for (int hour : NOTIFICATION_HOURS) {
			alarmManager.cancel(PendingIntent.getBroadcast(context, NOTIFY_PENDING_INTENT * 100 + hour, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT));
			alarmManager.cancel(PendingIntent.getBroadcast(context, SYNC_PENDING_INTENT * 100 + hour, intentSync, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		contextCallback.success();
	}

	/**
	 * Called for each notification slot; posts a mood reminder only on qualifying days and only
	 * when this slot is at or after the next expected slot.
	 */
	public static void remindMoodIfNeeded(Context context, int offsetHour) throws Exception {
		HealthStorage storage = HealthStorage.getInstance(context);
		Long lastMoodTime = storage.getLastHealthKitTimeMillisForRecordableTypeRange(storage.getUserId(),
				MIN_MOOD_RECORDABLE_TYPE_ID,
				MAX_MOOD_RECORDABLE_TYPE_ID);

		// Stays -1 when there is neither a mood entry nor an installation time, which fails the
		// day check below and so posts nothing.
		int lastMoodDaysAgo = -1;

		if (lastMoodTime != null && lastMoodTime > 0) {
			lastMoodDaysAgo = getElapsedDays(lastMoodTime);
		} else {
			String installationDateTimeStr = storage.getSetting("installationDateTime");
			if (installationDateTimeStr != null) {
				long installationTime = Long.parseLong(installationDateTimeStr);
				lastMoodDaysAgo = getElapsedDays(installationTime);
			}
		}

		// Remind on the odd days of each week since the last entry
		if (lastMoodDaysAgo > 0 && (lastMoodDaysAgo % 7) % 2 == 1) {
			String lastNotificationOffsetStr = null;
			try {
				lastNotificationOffsetStr =  storage.getSetting("lastNotificationOffset");
			} catch (Exception e) {
				Log.e(TAG, "Failed to get last notification hour", e);
			}

			// An hour not in NOTIFICATION_HOURS maps to index 0, the same as 10.
			int currentNotificationOffset = getNotificationOffsetIdx(offsetHour);
			int nextNotificationHour;
			if (lastNotificationOffsetStr != null) {
				int lastNotificationOffset = Integer.parseInt(lastNotificationOffsetStr);
				// The next expected hour follows the last stored offset and wraps, for example
				// offset 4 (hour 20) gives (4 + 1) % 5 = 0, hour 10.
				nextNotificationHour = NOTIFICATION_HOURS[(lastNotificationOffset + 1) % NOTIFICATION_HOURS.length];
			} else {
				nextNotificationHour = offsetHour;
			}

			// Evaluate at or after this slot to fire notification
			if (nextNotificationHour <= offsetHour) {
				currentNotificationOffset = getNotificationOffsetIdx(offsetHour);
				// Storing lastNotificationTime here is what lets getIntent tell that the activity
				// was opened after this reminder.
				storage.setSetting("lastNotificationTime", String.valueOf(System.currentTimeMillis()));
				storage.setSetting("lastNotificationOffset", String.valueOf(currentNotificationOffset));
				launchReminderNotification(
						context,
						"remindMood",
						NotificationHelper.REMIND_MOOD_NOTIFICATION_ID,
						// Notification text
						TranslationHelper
								.getInstance(context)
								.getTranslation(
										// Property key
										"dialog.notification.reminder.mood",
										// Fallback
										"Remember to add your emotions daily")
				);
			}
		}

	}

	/**
	 * A linear search is enough for five entries; any hour that is not listed returns 0.
	 */
	private static int getNotificationOffsetIdx(int offsetHour) {
		for (int i=0; i< NOTIFICATION_HOURS.length; i++) {
			if (offsetHour == NOTIFICATION_HOURS[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Fires only at the 10 o'clock slot, on the same day of the month as installation, and not
	 * within the first full day; a day number the current month lacks never matches.
	 */
	public static void remindGeneralHealthIfNeeded(Context context, int offsetHour) throws Exception {
		HealthStorage storage = HealthStorage.getInstance(context);
		String installationDateTimeStr = storage.getSetting("installationDateTime");
		if (installationDateTimeStr != null) {
			long installationTime = Long.parseLong(installationDateTimeStr);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(installationTime);
			int installationDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			// Both days of the month come from Calendar instances in the default time zone, so a
			// time-zone change can shift which day matches.
			int currentDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			int daysFromInstallation = HeliTracker.getElapsedDays(installationTime);
			if (daysFromInstallation > 0  && installationDayOfMonth == currentDayOfMonth && offsetHour == 10) {
				String title = TranslationHelper
						.getInstance(context)
						.getTranslation(
								// Property key
								"dialog.notification.tracker.health",
								// Fallback
								"In general, would you say your health is");
				title += "...";
				launchReminderNotification(
						context,
						// Action
						"requestFeedback",
						// Notification id
						NotificationHelper.FEEDBACK_NOTIFICATION_ID,
						// Notification text
						title
				);
			}
		}
	}

	/**
	 * Puts action and text into the notification's extras and posts it under notify_id; posting
	 * again with the same id replaces the shown notification.
	 */
	public static void launchReminderNotification(Context context, String action, int notify_id, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("notificationText", title);

		NotificationHelper helper = NotificationHelper.getInstance(context.getApplicationContext());
		Notification notification = helper.getActionableNotification(
				notify_id,
				// Title
				title,
				System.currentTimeMillis(),
				// Extras
				bundle
		);
		helper.getNotificationManager().notify(notify_id, notification);
	}

	/**
	 * Counts whole 24-hour periods and truncates toward zero, for example 36 hours gives 1, and a
	 * time in the future less than a day ahead gives 0.
	 */
	public static int getElapsedDays(long installationDateTime) {
		long timeFromInstallation = System.currentTimeMillis() - installationDateTime;
		return (int)((1.0 * timeFromInstallation) / TimeUnit.DAYS.toMillis(1));
	}

	//////////////////////////////////////////////////////
	//  Sync
	//////////////////////////////////////////////////////
	public static class HeliSyncBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only alarms carrying this exact action string start work; the job id passed to
			// enqueueWork identifies the queued SyncService work.
			if ("backgrounfSync".equals(intent.getStringExtra("action"))) {
				Intent syncIntent = new Intent(context, SyncService.class);
				SyncService.enqueueWork(context.getApplicationContext(), NotificationHelper.BACKGROUND_SYNC_NOTIFICATION_ID, syncIntent);
			}
		}
	}

	//////////////////////////////////////////////////////
	//  Notifier
	//////////////////////////////////////////////////////
	public static class HeliNotifierBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The mood check runs before the general-health check, and an exception in the first
			// skips the second because both share one try block.
			if ("notify".equals(intent.getStringExtra("action"))) {
				int offsetHour = intent.getIntExtra("hour", 10);

				try {
					HeliTracker.remindMoodIfNeeded(context, offsetHour);
					HeliTracker.remindGeneralHealthIfNeeded(context, offsetHour);
				} catch (Exception e) {
					Log.e(TAG, "Failed to launch notification", e);
				}
			}
		}
	}
}
