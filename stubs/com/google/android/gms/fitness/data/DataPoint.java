// Stand-in for a Google Fit data point: a timestamp and float values from one data source.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataSource dataSource;
    private long timestampNanos;
    private float[] values = new float[0];

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        timestampNanos = unit.toNanos(timestamp);
        return this;
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(timestampNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Any number of values is taken here; the library throws unless it matches the data type's
     * field count.
     */
    public DataPoint setFloatValues(float... values) {
        this.values = values;
        return this;
    }

    public float[] getFloatValues() {
        return values;
    }
}
