/*
 * Records a heart-rate reading in the Google Fit store as a one-point session. addHeartRateValue
 * builds a raw heart-rate data source, a data set holding one point stamped with the current time,
 * and a session that ends at that time. It then hands the insert request, the client and the
 * context to InsertSessionTask and starts it. The task blocks on the Sessions API off the main
 * thread, logs the outcome, and broadcasts NOT_SAVED only when the returned status code is 5000.
 */
package googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.elmebex.mimhr.MIMHRApplication;

import java.util.concurrent.TimeUnit;

public class GoogleFitRecorder {
    /**
     * Broadcast action sent by InsertSessionTask when the insert comes back with status code 5000;
     * the Status travels in the extra named "status".
     */
    static final String NOT_SAVED = "com.elmebex.mimgr.google_fit_save_error";
    private static final String TAG = "GOOGLE FIT";
    /**
     * Shared by every task started from this recorder, and passed to the task before execute.
     */
    private GoogleApiClient mClient;
    private Context context;

    public GoogleFitRecorder(GoogleApiClient client, Context context) {
        mClient = client;
        this.context = context;
    }

    public void addHeartRateValue(int bpmValue) {
        // A zero reading is dropped before anything is built; negative values are not filtered
        // here.
        if (bpmValue == 0) return;
        long timestamp = System.currentTimeMillis();
        // The session spans the 100 ms up to the reading, so the point lies on its end edge:
        // timestamp 1000 gives start 900 and end 1000.
        long startTime = timestamp - 100;
        long endTime = startTime + 100;
        String sessionName = "MIMHR Heart Rate";

        // Declared as raw data of the heart-rate type, named after the session and tagged with the
        // application's package.
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(MIMHRApplication.getInstance().getPackageName())
                .setName(sessionName)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint();
        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

        // The int bpm is widened to the single float field that the heart-rate type holds.
        dataPoint.setFloatValues(bpmValue);
        dataSet.add(dataPoint);

        try {
            // Session identifiers must be unique, so each reading's session takes its timestamp.
            String identifier = "MIMHR" + timestamp;
            String description = "Heart Rate recorder with MIMHR";

            Session session = new Session.Builder()
                    .setName(sessionName)
                    .setIdentifier(identifier)
                    .setDescription(description)
                    .setStartTime(startTime, TimeUnit.MILLISECONDS)
                    .setEndTime(endTime, TimeUnit.MILLISECONDS)
                    .build();

            SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                    .setSession(session)
                    .addDataSet(dataSet)
                    .build();

            InsertSessionTask insertSessionTask = new InsertSessionTask();
            insertSessionTask.setInsertRequest(insertRequest);
            insertSessionTask.setGoogleApiClient(mClient);
            insertSessionTask.setContext(context);
            insertSessionTask.execute();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it keeps no reference to the recorder; all three setters must run before execute,
     * or doInBackground works on null fields.
     */
    private static class InsertSessionTask extends AsyncTask<Void, Void, Void> {
        SessionInsertRequest insertRequest;
        GoogleApiClient googleApiClient;
        Context context;

        void setInsertRequest(SessionInsertRequest insertRequest) {
            this.insertRequest = insertRequest;
        }

        void setGoogleApiClient(GoogleApiClient googleApiClient) {
            this.googleApiClient = googleApiClient;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // await blocks the calling thread for up to one minute, which is why this runs in
            // doInBackground rather than in addHeartRateValue.
            final com.google.android.gms.common.api.Status status =
                    Fitness.SessionsApi.insertSession(googleApiClient, insertRequest)
                            .await(1, TimeUnit.MINUTES);
            // Any other non-success code is only written to the debug log below.
            if (status.getStatusCode() == 5000) {
                final Intent notSaved = new Intent(NOT_SAVED);
                // Status is Parcelable, so it can ride in the Intent as an extra.
                notSaved.putExtra("status",status);
                context.sendBroadcast(notSaved);
            }
            Log.d(TAG,status.toString()+" "+status.getStatusCode());
            return null;
        }
    }
}
