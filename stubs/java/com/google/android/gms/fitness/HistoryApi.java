// Stand-in for Google Play services' Fitness History API (see common.api.Api). It keeps the data
// points recorded on the phone through insertData, and readData aggregates them over the requested
// range and buckets.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Inserts and reads in this stub work on points kept in memory, ignore the client argument, and
 * insertData always reports success; the real History API sends both calls through the connected
 * client to Google Fit, and they can fail.
 */
public class HistoryApi {
    private final Map<DataType, List<DataPoint>> recorded = new HashMap<DataType, List<DataPoint>>();

    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        List<DataPoint> points = recorded.get(dataSet.getDataType());
        if (points == null) {
            points = new ArrayList<DataPoint>();
            recorded.put(dataSet.getDataType(), points);
        }
        points.addAll(dataSet.getDataPoints());
        return new PendingResult<Status>(new Status(true));
    }

    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<Bucket>();
        if (request.bucketMillis > 0) {
            for (long start = request.startMillis; start < request.endMillis; start += request.bucketMillis) {
                long end = Math.min(start + request.bucketMillis, request.endMillis);
                buckets.add(Bucket.of(start, end, request.aggregated, recorded));
            }
        } else {
            List<DataPoint> segments = recorded.get(DataType.TYPE_ACTIVITY_SEGMENT);
            for (DataPoint segment : segments == null ? new ArrayList<DataPoint>() : segments) {
                long start = segment.getStartTime(TimeUnit.MILLISECONDS);
                long end = segment.getEndTime(TimeUnit.MILLISECONDS);
                if (start >= request.startMillis && end <= request.endMillis
                        && end - start >= request.minSegmentMillis) {
                    buckets.add(Bucket.of(start, end, request.aggregated, recorded));
                }
            }
        }
        return new PendingResult<DataReadResult>(new DataReadResult(buckets));
    }
}
