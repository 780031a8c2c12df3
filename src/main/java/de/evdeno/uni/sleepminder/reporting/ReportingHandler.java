package de.evdeno.uni.sleepminder.reporting;

import android.content.Context;

import de.evdeno.uni.sleepminder.storage.SqliteHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportingHandler extends SqliteHandler {

    private int silentSum = 0;
    private int noiseSum = 0;
    private int snoreSum = 0;
    private int lightSum = 0;
    private int staleSum = 0;
    private int movementSum = 0;
    private int asleepSum = 0;

    private int events = 0;
    private int silentEvents = 0;
    private int noiseEvents = 0;
    private int snoreEvents = 0;
    private int darkEvents = 0;
    private int lightEvents = 0;
    private int staleEvents = 0;
    private int movementEvents = 0;
    private int asleepEvents = 0;

    private int intervals = 0;
    private int noiseIntervals = 0;
    private int silentIntervals = 0;
    private int snoreIntervals = 0;
    private int nightIntervals = 0;
    private int dawnIntervals = 0;
    private int dayIntervals = 0;
    private int movementIntervals = 0;

    private long startTimeMillis = 0;
    private long maxContinuousSleepMillis = 0;
    private long sleepPeriodEndMillis = 0;
    private long lastSleepElapsedMillis = 0;

    public ReportingHandler(Context context) {
        super(context);
    }

    /**
     * override saveData to get sleepStartTime before the entries are stored and added to the report
     * @param data Sleep data entries
     */
    @Override
    public void saveData(JSONArray data) {

        //Get start time
        if(data.length() > 0) {
            try {
                // Only the first entry's start time is kept. An empty batch leaves the previous
                // value unchanged.
                startTimeMillis = data.getJSONObject(0).getLong("sleepStartTime");
            } catch (JSONException e) {
                // This throws before anything is stored, so a batch with a bad first entry is
                // neither saved nor reported.
                throw new RuntimeException("Failed to parse sleep start time", e);
            }
        }

        // Storage runs before the report update. If storing throws, the counters stay untouched.
        super.saveData(data);
        updateReport(data);
    }

    private void updateReport(JSONArray data) {

        try {
            for(int counter = 0; counter < data.length(); counter++) {
                //Get the data for the position
                JSONObject thisEntry = data.getJSONObject(counter);

                // The elapsed time is measured from each entry's own sleep start, not from
                // startTimeMillis.
                long timeElapsedMillis = thisEntry.getLong("timeMillis") - thisEntry.getLong("sleepStartTime");

                // Increment the number of events and count the matching event in sum and eventCount
                this.events++;

                // Noise: 0 = silent, 1 = snore, 2 = noise
                int noiseEvent = thisEntry.getInt("noiseEvent");
                if(noiseEvent == 0) {
                    this.silentEvents++;
                    this.silentSum++;
                }
                if(noiseEvent == 1) {
                    this.snoreEvents++;
                    this.snoreSum++;
                }
                if(noiseEvent == 2) {
                    this.noiseEvents++;
                    this.noiseSum++;
                }

                // Light: 0 = dark, 1 = light
                int lightEvent = thisEntry.getInt("lightEvent");
                if(lightEvent == 1) {
                    this.lightEvents++;
                    this.lightSum++;
                }
                if(lightEvent == 0) {
                    this.darkEvents++;
                }

                // Motion: 0 = stale, 1 = movement
                int motionEvent = thisEntry.getInt("motionEvent");
                if(motionEvent == 1) {
                    this.movementEvents++;
                    this.movementSum++;
                } else if (motionEvent == 0) {
                    this.staleEvents++;
                    this.staleSum++;
                }

                // Counted as asleep when there is no noise, light or motion
                if(noiseEvent > 0 || motionEvent > 0 || lightEvent > 0) {
                    // Any noise, light or motion moves the anchor that measures the current quiet
                    // stretch. The anchor starts at 0, so quiet from the very start counts from
                    // sleep start.
                    lastSleepElapsedMillis = timeElapsedMillis;
                } else {
                    // Example: activity at 60000 ms elapsed, then quiet entries at 90000 and
                    // 120000 give a stretch of 60000 ms. The anchor persists across batches.
                    long millisContinuousSleep = timeElapsedMillis - lastSleepElapsedMillis;
                    if(maxContinuousSleepMillis < millisContinuousSleep) {
                        maxContinuousSleepMillis = millisContinuousSleep;
                    }
                    this.asleepEvents++;
                    this.asleepSum++;
                }

                //every 300 events update the interval data
                int eventsPerInterval = 300;
                // The events count is cumulative across calls, so intervals close at events 300,
                // 600 and so on, whatever the batch sizes.
                if(this.events % eventsPerInterval == 0) {

                    //Update the "predominant" interval-data
                    this.intervals++;
                    // Noise takes precedence over snoring. A snoring interval is also counted as
                    // silent.
                    if(this.noiseSum > 1) {
                        this.noiseIntervals++;
                    } else {
                        if(this.snoreSum > 1) {
                            this.snoreIntervals++;
                        }
                        this.silentIntervals++;
                    }
                    // The average over this interval's events, as lightSum counts only them. The
                    // integer cast truncates it before the 20 and 100 thresholds are checked.
                    int avgLight = (int) (this.lightSum / (double) eventsPerInterval);
                    if(avgLight <= 20) {
                        nightIntervals++;
                    } else if(avgLight <= 100) {
                        dawnIntervals++;
                    } else {
                        dayIntervals++;
                    }
                    if(this.movementSum > 5) {
                        this.movementIntervals++;
                    }

                    //Reset counters for sums
                    this.silentSum = 0;
                    this.noiseSum = 0;
                    this.snoreSum = 0;
                    this.lightSum = 0;
                    this.movementSum = 0;
                    this.staleSum = 0;
                    this.asleepSum = 0;
                }
            }
        } catch(JSONException e) {
            // Entries before the failing one have already changed the counters, so a failed batch
            // stays partly counted.
            throw new RuntimeException("Failed to parse JSON in update report", e);
        }
    }

    /**
     * @param timeSince time to read the entries from
     * @return Sleep data entries read since timeSince
     */
    public JSONArray readData(long timeSince) {
        // Entries read back are added to the same counters as saved ones, so reading data already
        // counted counts it twice.
        JSONArray data = super.readData(timeSince);
        // add the read entries to the report
        updateReport(data);
        return data;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getInBedMillis(long startTime) {
        // This uses the current wall-clock time, so the result keeps growing while the session
        // runs.
        return (new Date().getTime()) - startTime;
    }

    /**
     *
     * @param inBedMillis time span in ms to scale by the asleep ratio
     * @return share of the time span spent asleep in ms
     */
    public long getAsleepMillis(long inBedMillis) {
        long averageSleep = 0L;

        // With no events the result is 0, which also avoids dividing by zero.
        if(this.events > 0) {

            double eventsAsleep = this.asleepEvents;
            double eventsAll = this.events;

            double asleepRatio = eventsAsleep / eventsAll;

            // Example: 450 asleep of 600 events over 28800000 ms gives 21600000 ms.
            averageSleep = (long)(inBedMillis * asleepRatio);
        }
        return averageSleep;
    }

    public long getContinuousSleepMillis() {
        return maxContinuousSleepMillis;
    }
}
