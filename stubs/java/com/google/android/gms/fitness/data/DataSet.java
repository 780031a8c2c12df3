// Stand-in for Google Play services' Fitness API (see common.api.Api): data points of one type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub holds only a data type; real data sets also hold their source.
 */
public final class DataSet {
    private final DataType dataType;
    private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

    DataSet(DataType dataType) {
        this.dataType = dataType;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource.getDataType());
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataType);
    }

    public void add(DataPoint dataPoint) {
        dataPoints.add(dataPoint);
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
