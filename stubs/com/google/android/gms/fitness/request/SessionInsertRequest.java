// Stand-in for a Google Fit session insert request: a session and the data sets recorded in it.
// build() refuses a data point that lies outside the session's time span.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionInsertRequest {
    private Session session;
    private final List<DataSet> dataSets = new ArrayList<>();

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static class Builder {
        private final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            request.dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            long start = request.session.getStartTime(TimeUnit.NANOSECONDS);
            long end = request.session.getEndTime(TimeUnit.NANOSECONDS);
            for (DataSet dataSet : request.dataSets) {
                for (DataPoint point : dataSet.getDataPoints()) {
                    long time = point.getTimestamp(TimeUnit.NANOSECONDS);
                    if (time < start || time > end) {
                        throw new IllegalArgumentException("Data point outside session interval");
                    }
                }
            }
            // The builder's one request is returned, so later addDataSet calls still change it;
            // Google Fit's build() returns a new request.
            return request;
        }
    }
}
