/*
 * Reads Google Fit history and turns it into JSON arrays of activity totals. connect has to run
 * first: it builds the History API client that both query methods pass to readData, and together
 * with their await calls it blocks, so all three must run off the main thread.
 * queryAggregatedByTime walks one-hour buckets and emits per-day totals, while
 * queryAggregatedByActivityType walks activity-segment buckets, merges neighbouring segments of
 * the same activity into runs and hands each run to putRun.
 */
package com.lorrotec.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthKitHelper {
  public static final String TAG = "HealthKitHelper";
  /**
   * Set only by connect; each connect call builds and connects a new client in its place.
   */
  private GoogleApiClient mClient;
  private Context context;

  public HealthKitHelper(Context context) {
    this.context = context;
  }

  /**
   * Returns whether the blocking connection attempt ended connected; the client is stored even
   * when it failed.
   */
  public boolean connect() {
    GoogleApiClient.Builder client = new GoogleApiClient.Builder(context);

    client.addApi(Fitness.HISTORY_API);
    mClient = client.build();

    mClient.blockingConnect();
    if (mClient.isConnected()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sums one field over all data points of the bucket's data set for dataType, giving 0 when that
   * set has no points.
   */
  private float getDataSetValue(Bucket b, DataType dataType, Field field) {
    float v = 0;

    DataSet ds = b.getDataSet(dataType);
    for (DataPoint dp : ds.getDataPoints()) {
      v += dp.getValue(field).asFloat();
    }

    return v;
  }

  /**
   * Without currentHour only completed days are returned.
   */
  public JSONArray queryAggregatedByTime(long start, long end) throws Exception {
    return queryAggregatedByTime(start, end, false);
  }

  /**
   * Reads health data in hourly buckets and sums it up per day.
   * A day is emitted once a bucket starts at least one day after the previously emitted day,
   * and, if currentHour is set, also for the bucket ending within the last full hour.
   */
  public JSONArray queryAggregatedByTime(long start, long end, boolean currentHour) throws Exception {
    Log.d(TAG, String.format("Query aggregated health data from %s to %s", new Date(start),
        new Date(end)));

    // if nothing to get then do nothing
    if (end <= start) {
      return new JSONArray();
    }

    DataReadRequest.Builder request = new DataReadRequest.Builder();


    // Steps are aggregated from this derived estimated_steps stream, while the other metrics use
    // their plain data types.
    DataSource smoothedRawStepCountDS = new DataSource.Builder()
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
        .setType(DataSource.TYPE_DERIVED)
        .setStreamName("estimated_steps")
        .setAppPackageName("com.google.android.gms")
        .build();

    request
        .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
        .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
        .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
        .aggregate(smoothedRawStepCountDS, DataType.AGGREGATE_STEP_COUNT_DELTA)
        .aggregate(DataType.TYPE_MOVE_MINUTES, DataType.AGGREGATE_MOVE_MINUTES);


    // Hourly buckets let the day logic below close a day on its last hour, and let the currentHour
    // branch end a record on the last full hour.
    request.bucketByTime( 1, TimeUnit.HOURS );
    request.setTimeRange(start, end, TimeUnit.MILLISECONDS );

    DataReadRequest readRequest = request.build();
    DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await();

    // lastStart marks where the day being collected began; it moves only when a record is emitted.
    long lastStart = start;
    // Midnight of the day holding now plus one hour, fixed for the whole loop: at 14:30 it is
    // today's midnight, so today is never emitted as a full day, while at 23:30 it is tomorrow's,
    // which lets today close.
    long cDayStart = DateTimeHelper.zeroTime(System.currentTimeMillis() + DateTimeHelper.ONE_HOUR_MILLIS);
    JSONArray array = new JSONArray();

    // These totals keep adding across buckets and are reset only after a record is emitted, so one
    // record covers every bucket since the previous one.
    int cMoveMin = 0;
    int cNoMoveMin = 0;
    int cTotalMoveMin = 0;
    int cSteps = 0;
    float cDistance = 0;
    float cCalories = 0;
    List<Bucket> buckets = dataReadResult.getBuckets();
    for (Bucket bucket : buckets) {
      long startTime = bucket.getStartTime(TimeUnit.MILLISECONDS);
      long endTime = bucket.getEndTime(TimeUnit.MILLISECONDS);

      Log.d(TAG, "Bucket start: " + startTime + " end: " + endTime);

      // Reset per bucket; an activity-summary duration met while it is still null is counted as
      // movement.
      String currentActivity = null;
      List<DataSet> dataSets = bucket.getDataSets();
      for (DataSet dataSet : dataSets) {
        List<DataPoint> datapoints = dataSet.getDataPoints();
        for (DataPoint datapoint : datapoints) {
          Log.d(TAG, "----- Data Type ----- " + datapoint.getDataType().toString());
          for (Field field : datapoint.getDataType().getFields()) {

            if (DataType.AGGREGATE_MOVE_MINUTES.equals(datapoint.getDataType())) {
              cTotalMoveMin += datapoint.getValue(Field.FIELD_DURATION).asInt();
              Log.d(TAG, "move minutes:" + cTotalMoveMin);

            } else if (DataType.AGGREGATE_ACTIVITY_SUMMARY.equals(datapoint.getDataType())) {
              if (Field.FIELD_ACTIVITY.equals(field)) {
                currentActivity = datapoint.getValue(Field.FIELD_ACTIVITY).asActivity();
                Log.d(TAG, "activity:" + currentActivity);
              }

              if (Field.FIELD_DURATION.equals(field)) {
                int mValue = datapoint.getValue(Field.FIELD_DURATION).asInt();
                Log.d(TAG, "duration:" + mValue) ;

                if ("still".equals(currentActivity) || "in_vehicle".equals(currentActivity)
                    || "unknown".equals(currentActivity)) {
                  cNoMoveMin += mValue;

                } else {
                  cMoveMin += mValue;
                }
              }
            }


            if (Field.FIELD_CALORIES.equals(field)) {
              cCalories += datapoint.getValue(Field.FIELD_CALORIES).asFloat();
              Log.d(TAG, "calories:" + cCalories);
            }

            if (Field.FIELD_DISTANCE.equals(field)) {
              cDistance += datapoint.getValue(Field.FIELD_DISTANCE).asFloat();
              Log.d(TAG, "distance:" + cDistance);
            }

            if (Field.FIELD_STEPS.equals(field)) {
              cSteps += datapoint.getValue(Field.FIELD_STEPS).asInt();
              Log.d(TAG, "steps:" + cSteps);
            }
          }
        }
      }


      // Start of the current clock hour: at 14:20 it is 14:00, and the currentHour branch then
      // fires for the bucket ending in (13:00, 14:00], the last full hour.
      long cNowHour = DateTimeHelper.truncateHour(System.currentTimeMillis());   //we will get data from this hour when appropriate
      // Shifting by one hour before zeroing maps a bucket that starts at 23:00 to the next day.
      // With start at day D 00:00, buckets 00:00 to 22:00 give a difference of 0; the 23:00 bucket
      // gives one day, so day D is emitted right after its own last hour was summed, with
      // endDateTime at midnight.
      long lastDayStart = DateTimeHelper.zeroTime(lastStart + DateTimeHelper.ONE_HOUR_MILLIS);

      // days between the start of this bucket and the last emitted day
      long diffBetweenStartAndLastDayStart = DateTimeHelper.zeroTime(startTime + DateTimeHelper.ONE_HOUR_MILLIS) - lastDayStart;


      // emit a full day once a new day has begun (only for days before today),
      // or the bucket of the last full hour when currentHour is requested
      boolean buildDataJSON = (
          diffBetweenStartAndLastDayStart >= DateTimeHelper.ONE_DAY_MILLIS && lastDayStart < cDayStart
      ) || (
          currentHour && (endTime > cNowHour - DateTimeHelper.ONE_HOUR_MILLIS && endTime <= cNowHour)
      );
      if (buildDataJSON) {
        JSONObject dataPoint = new JSONObject();
        dataPoint.put("startDateTime", lastDayStart);
        dataPoint.put("endDateTime", endTime);
        dataPoint.put("steps", cSteps);
        dataPoint.put("calories", cCalories);
        // duration is the move-minutes total; the activity split into cMoveMin and cNoMoveMin only
        // reaches the log.
        dataPoint.put("duration", cTotalMoveMin);
        dataPoint.put("distance", cDistance);

        Log.d(TAG, "Duration in move minutes:" + cTotalMoveMin);
        Log.d(TAG, "Duration in move:" + (cMoveMin / DateTimeHelper.ONE_MINUTE_MILLIS));
        Log.d(TAG, "Duration NO move:" + (cNoMoveMin / DateTimeHelper.ONE_MINUTE_MILLIS));

        // to differentiate between partial daily result and small time range results
        dataPoint.put("isPartial", currentHour);

        // Taking this bucket's start makes the next day key follow the emitted one: after the
        // 23:00 bucket of day D, lastDayStart becomes D plus one day.
        lastStart = startTime;

        // reset work fields
        cMoveMin = 0;
        cNoMoveMin = 0;
        cTotalMoveMin = 0;
        cSteps = 0;
        cDistance = 0;
        cCalories = 0;

        array.put(dataPoint);
      }
    }

    // Totals gathered after the last emitted record are not returned.
    return array;
  }

  /**
   * Returns one record per run of neighbouring segments with the same moving activity, with the
   * same metrics as the daily query but without move minutes.
   */
  public JSONArray queryAggregatedByActivityType(long start, long end) throws Exception {
    Log.d(TAG, String.format("Query aggregated health data from %s to %s", new Date(start),
        new Date(end)));

    DataReadRequest.Builder request = new DataReadRequest.Builder();


    DataSource smoothedRawStepCountDS = new DataSource.Builder()
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
        .setType(DataSource.TYPE_DERIVED)
        .setStreamName("estimated_steps")
        .setAppPackageName("com.google.android.gms")
        .build();

    request.setTimeRange(start, end, TimeUnit.MILLISECONDS);
    request
        .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
        .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
        .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
        .aggregate(smoothedRawStepCountDS, DataType.AGGREGATE_STEP_COUNT_DELTA);


    // Buckets break where the activity type changes
    request.bucketByActivitySegment(3, TimeUnit.MINUTES);

    DataReadRequest readRequest = request.build();
    DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await();

    JSONArray array = new JSONArray();
    int total = 0;
    int cMoveMill = 0;
    float cDistance = 0;
    float cCalories = 0;
    // -1 marks no previous run; the first active bucket therefore never merges, because its gap to
    // -1 spans far more than ten minutes.
    long lastEndTimeStamp = -1;
    long lastStartTimeStamp =-1;
    String lastActivity = null;
    List<Bucket> buckets = dataReadResult.getBuckets();
    for (Bucket bucket : buckets) {
      DataType dataType;
      String currentActivity = null;
      long startTimeStamp = -1;
      long endTimeStamp = -1;
      int cSteps = 0;
      List<DataSet> dataSets = bucket.getDataSets();
      int cMoveMill0 = 0;
      float cDistance0 = 0;
      float cCalories0 = 0;
      for (DataSet dataSet : dataSets) {
        List<DataPoint> datapoints = dataSet.getDataPoints();
        for (DataPoint datapoint : datapoints) {

          dataType = datapoint.getDataType();
          // Overwritten by every data point, so a bucket's times are those of its last data point.
          startTimeStamp = datapoint.getStartTime(TimeUnit.MILLISECONDS);
          endTimeStamp = datapoint.getEndTime(TimeUnit.MILLISECONDS);

          for (Field field : dataType.getFields()) {
            if (DataType.AGGREGATE_ACTIVITY_SUMMARY.equals(dataType)) {

              if (Field.FIELD_ACTIVITY.equals(field)) {
                currentActivity = datapoint.getValue(Field.FIELD_ACTIVITY).asActivity();
              }

              if (Field.FIELD_DURATION.equals(field)) {
                // Only moving activities add to the duration, as in the daily query.
                if (!"still".equals(currentActivity) && !"in_vehicle".equals(currentActivity) && !"unknown".equals(currentActivity)) {
                  int mValue = datapoint.getValue(Field.FIELD_DURATION).asInt();
                  cMoveMill0 += mValue;
                }
              }
            }

            if (Field.FIELD_CALORIES.equals(field)) {
              cCalories0 += datapoint.getValue(Field.FIELD_CALORIES).asFloat();
            }

            if (Field.FIELD_DISTANCE.equals(field)) {
              cDistance0 += datapoint.getValue(Field.FIELD_DISTANCE).asFloat();
            }

            if (Field.FIELD_STEPS.equals(field)) {
              cSteps += datapoint.getValue(Field.FIELD_STEPS).asInt();
            }

          }
        }
      }
      // Running with under 1000 steps in the segment is treated as walking, so it can merge with
      // walking runs around it.
      if("running".equals(currentActivity) && cSteps < 1000) {
        currentActivity = "walking";
      }
      // Only on the first bucket; if that bucket is stationary, the stored still or similar
      // activity never matches and the next active bucket starts a new run.
      if(null==lastActivity){
        lastActivity = currentActivity;
        lastStartTimeStamp = startTimeStamp;
      }
      // Stationary buckets add nothing and leave the previous end time, so their length counts
      // toward the ten-minute gap.
      if ("still".equals(currentActivity) || "in_vehicle".equals(currentActivity) || "unknown".equals(currentActivity)) {
        continue;
      }

      // the same activity continues within 10 minutes: merge it
      if(currentActivity.equals(lastActivity) && (startTimeStamp - lastEndTimeStamp<=10 * DateTimeHelper.ONE_MINUTE_MILLIS)) {
        // keep the start time of the merged activity
        startTimeStamp = lastStartTimeStamp;
      }else{
        // emit the finished activity and reset the fields
        Log.d(TAG, "=======NEW ACTIVITY=========");
        Log.d(TAG, "Start Time:"+ new Date(lastStartTimeStamp));
        Log.d(TAG, "End Time:"+ new Date(lastEndTimeStamp));
        Log.d(TAG, "activity:"+lastActivity);
        Log.d(TAG, "steps"+ total);
        Log.d(TAG, "calories" + cCalories);
        Log.d(TAG, "duration" + cMoveMill * 1.0 / DateTimeHelper.ONE_MINUTE_MILLIS);
        Log.d(TAG, "distance" + cDistance);

        Log.d(TAG, "=======End Activity======");

        // Merge example: walking 10:00 to 10:20 then walking from 10:25 is a 5-minute gap and
        // extends the run, keeping 10:00 as start; if the next walking starts at 10:40 the
        // 20-minute gap reaches here and the 10:00 to 10:20 run is written.
        putRun(array, lastStartTimeStamp, lastEndTimeStamp, lastActivity, total, cCalories, cMoveMill, cDistance);

        total = 0;
        cMoveMill = 0;
        cCalories = 0;
        cDistance = 0;
      }
      // add the current bucket to the running activity
      cDistance += cDistance0;
      cCalories += cCalories0;
      cMoveMill += cMoveMill0;
      total += cSteps;
      lastActivity = currentActivity;
      // Carries the kept run start, so a merged run keeps its earliest start time.
      lastStartTimeStamp = startTimeStamp;
      lastEndTimeStamp = endTimeStamp;
    }
    // The run still open when the buckets end is added on the same rule.
    putRun(array, lastStartTimeStamp, lastEndTimeStamp, lastActivity, total, cCalories, cMoveMill, cDistance);
    return array;
  }

  /** Adds one activity run to the array, unless every total is zero. */
  private static void putRun(JSONArray array, long startTimeStamp, long endTimeStamp, String activity,
                             int steps, float calories, int moveMillis, float distance) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("startDateTime", startTimeStamp);
    json.put("endDateTime", endTimeStamp);
    json.put("activity", activity);

    json.put("steps", steps);
    json.put("calories", calories);
    // Durations are summed in milliseconds and written as minutes: 90000 gives 1.5.
    json.put("duration", moveMillis * 1.0 / DateTimeHelper.ONE_MINUTE_MILLIS);
    json.put("distance", distance);
    // This drops the empty run flushed when the first active bucket arrives, whose end time is
    // still -1.
    if(steps>0 || calories>0 || moveMillis>0 || distance>0)
      array.put(json);
  }

}
