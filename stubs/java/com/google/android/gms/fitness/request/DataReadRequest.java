// Stand-in for Google Play services' Fitness API (see common.api.Api): what to aggregate, over
// which range, cut into which buckets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    public final List<DataType> aggregated;
    public final long startMillis;
    public final long endMillis;
    /** Length of a time bucket, or 0 when bucketed by activity segment. */
    public final long bucketMillis;
    /** Shortest activity segment that makes a bucket. */
    public final long minSegmentMillis;

    private DataReadRequest(Builder builder) {
        aggregated = builder.aggregated;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
        minSegmentMillis = builder.minSegmentMillis;
    }

    public static class Builder {
        private final List<DataType> aggregated = new ArrayList<DataType>();
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private long minSegmentMillis;

        /** The answer comes in the input type's aggregate type, which output must name. */
        public Builder aggregate(DataType input, DataType output) {
            if (output != input.getAggregateType()) {
                throw new IllegalArgumentException("Invalid output aggregate data type: " + output);
            }
            aggregated.add(input);
            return this;
        }

        public Builder aggregate(DataSource input, DataType output) {
            return aggregate(input.getDataType(), output);
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit unit) {
            bucketMillis = 0;
            minSegmentMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
