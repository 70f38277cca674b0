/*
 * Saves a positive heart-rate reading as an entry tied to a session, moves the session's end to
 * the reading time, and then forwards the reading to the application's Google Fit recorder when
 * one exists.
 */
package helpers;

import com.elmebex.mimhr.MIMHRApplication;

import database.HeartRateEntry;
import database.SessionEntry;

public class DatabaseHelper {

    public static void saveHeartRateToDatabase(SessionEntry session, int heartRate, int stepsPerMinute){
        // Zero or negative readings write nothing and never reach Google Fit.
        if (heartRate > 0) {
            long currentTime = System.currentTimeMillis();
            HeartRateEntry hr = new HeartRateEntry(heartRate, currentTime, session);
            hr.stepsPerMinute = stepsPerMinute;
            hr.save();

            session.end = currentTime;
            session.save();

            storeHRInGoogleFit(heartRate);
        }
    }

    private static void storeHRInGoogleFit(int heartRate) {
        // With no recorder set, the reading stays only in the local database.
        if (MIMHRApplication.getInstance().googleFitRecorder != null) {
            MIMHRApplication.getInstance().googleFitRecorder.addHeartRateValue(heartRate);
        }
    }

    public static void saveSingleHeartRateToDatabase(int heartRate){
        if (heartRate > 0) {
            // A lone reading gets its own session, saved first so the entry can point to it; its
            // end is set once inside saveHeartRateToDatabase and again afterwards.
            SessionEntry session = new SessionEntry(System.currentTimeMillis(), System.currentTimeMillis());
            session.save();

            saveHeartRateToDatabase(session, heartRate, 0);

            session.end = System.currentTimeMillis();
            session.save();
        }
    }

}
