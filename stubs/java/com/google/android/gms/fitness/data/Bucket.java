// Stand-in for Google Play services' Fitness API (see common.api.Api): the aggregates of one time
// bucket, a data set for each requested aggregate.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The static of method builds buckets in this stub by aggregating points held in memory; in the
 * real API, buckets come back from the Google Fit service with the aggregation already done there.
 */
public final class Bucket {
    private final long startMillis;
    private final long endMillis;
    private final List<DataSet> dataSets;

    public Bucket(long startMillis, long endMillis, List<DataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = dataSets;
    }

    /**
     * Aggregates the recorded points that start in [startMillis, endMillis), for each requested
     * input type: the activity summary as one point per activity with its duration in
     * milliseconds, every other type as one point with the sum of its field.
     */
    public static Bucket of(long startMillis, long endMillis, List<DataType> inputs, Map<DataType, List<DataPoint>> recorded) {
        List<DataSet> dataSets = new ArrayList<DataSet>();
        for (DataType input : inputs) {
            DataSet dataSet = new DataSet(input.getAggregateType());
            Field field = input.getFields().get(0);
            boolean activity = input == DataType.TYPE_ACTIVITY_SEGMENT;
            Field sumField = activity ? Field.FIELD_DURATION : field;
            Map<String, DataPoint> aggregates = new LinkedHashMap<String, DataPoint>();
            Map<String, Double> sums = new LinkedHashMap<String, Double>();
            List<DataPoint> points = recorded.get(input);
            for (DataPoint point : points == null ? new ArrayList<DataPoint>() : points) {
                long start = point.getStartTime(TimeUnit.MILLISECONDS);
                long end = point.getEndTime(TimeUnit.MILLISECONDS);
                if (start < startMillis || start >= endMillis) {
                    continue;
                }
                String key = activity ? point.getValue(field).asActivity() : "";
                double amount = activity ? end - start : point.getValue(field).asFloat();
                DataPoint aggregate = aggregates.get(key);
                if (aggregate == null) {
                    aggregate = dataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
                    aggregates.put(key, aggregate);
                    sums.put(key, 0.0);
                }
                aggregate.setTimeInterval(Math.min(start, aggregate.getStartTime(TimeUnit.MILLISECONDS)),
                        Math.max(end, aggregate.getEndTime(TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS);
                sums.put(key, sums.get(key) + amount);
            }
            for (String key : aggregates.keySet()) {
                DataPoint aggregate = aggregates.get(key);
                double sum = sums.get(key);
                if (sumField == Field.FIELD_DISTANCE || sumField == Field.FIELD_CALORIES) {
                    aggregate.getValue(sumField).setFloat((float) sum);
                } else {
                    aggregate.getValue(sumField).setInt((int) Math.round(sum));
                }
                if (activity) {
                    aggregate.getValue(Field.FIELD_ACTIVITY).setActivity(key);
                }
                dataSet.add(aggregate);
            }
            dataSets.add(dataSet);
        }
        return new Bucket(startMillis, endMillis, dataSets);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }
}
