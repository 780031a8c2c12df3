// Stand-in for Google Play services' Fitness API (see common.api.Api): a kind of data with its
// fields in order. Each recorded type names the type its aggregate is answered in.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/**
 * Type names in this stub are short forms, while the real Google Fit type names begin with
 * com.google.
 */
public final class DataType {
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("aggregate.step_count", null, Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("aggregate.distance", null, Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("aggregate.calories", null, Field.FIELD_CALORIES);
    public static final DataType AGGREGATE_ACTIVITY_SUMMARY = new DataType("aggregate.activity_summary", null, Field.FIELD_ACTIVITY, Field.FIELD_DURATION);
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("aggregate.move_minutes", null, Field.FIELD_DURATION);

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("step_count", AGGREGATE_STEP_COUNT_DELTA, Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("distance", AGGREGATE_DISTANCE_DELTA, Field.FIELD_DISTANCE);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("calories", AGGREGATE_CALORIES_EXPENDED, Field.FIELD_CALORIES);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("activity_segment", AGGREGATE_ACTIVITY_SUMMARY, Field.FIELD_ACTIVITY);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("move_minutes", AGGREGATE_MOVE_MINUTES, Field.FIELD_DURATION);

    private final String name;
    private final DataType aggregateType;
    private final List<Field> fields;

    private DataType(String name, DataType aggregateType, Field... fields) {
        this.name = name;
        this.aggregateType = aggregateType;
        this.fields = Arrays.asList(fields);
    }

    public List<Field> getFields() {
        return fields;
    }

    public DataType getAggregateType() {
        return aggregateType;
    }

    @Override
    public String toString() {
        return name;
    }
}
