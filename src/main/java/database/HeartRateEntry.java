/*
 * ActiveAndroid model for the heart_rate_entry table. Each row is one sample with bpm, steps per
 * minute and a timestamp, optionally linked to a session. Static queries list all samples oldest
 * first, fetch the newest ones and summarise a time range. clearEmptyResults deletes zero readings
 * in the background.
 */
package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import android.os.AsyncTask;

import java.util.List;

@Table(name = "heart_rate_entry")
public class HeartRateEntry extends Model {

    @Column(name = "heart_rate", index = true)
    public long heartRate;

    @Column(name = "steps_per_minute")
    public int stepsPerMinute;

    @Column(name = "timestamp", index = true)
    public long timestamp;

    /**
     * With CASCADE, deleting the linked session also deletes its entries.
     */
    @Column(name = "session", onDelete = Column.ForeignKeyAction.CASCADE)
    public SessionEntry session;

    public HeartRateEntry() {
    }

    public HeartRateEntry(long heartRate, long timestamp) {
        this.heartRate = heartRate;
        this.timestamp = timestamp;
    }

    public HeartRateEntry(long heartRate, long timestamp, SessionEntry session) {
        this.heartRate = heartRate;
        this.timestamp = timestamp;
        this.session = session;
    }

    public HeartRateEntry(long heartRate, long timestamp, SessionEntry session, int stepsPerMinute) {
        this.heartRate = heartRate;
        this.timestamp = timestamp;
        this.session = session;
        this.stepsPerMinute = stepsPerMinute;
    }

    public static List<HeartRateEntry> getAll() {
        return new Select()
                .from(HeartRateEntry.class)
                .orderBy("timestamp ASC")
                .execute();
    }

    /**
     * Newest first, at most numberOfResults rows.
     */
    public static List<HeartRateEntry> getLastResults(int numberOfResults) {
        return new Select().from(HeartRateEntry.class).orderBy("timestamp DESC").limit(numberOfResults).execute();
    }

    /**
     * Both bounds are exclusive. The method returns the average, minimum and maximum bpm. Zero
     * readings count toward the average but not the minimum; for example, readings 0, 60 and 80
     * give a sum of 140, an average of 46, a minimum of 60 and a maximum of 80. An empty range
     * gives all zeros.
     */
    public static int[] getAverageMinAndMaxForDates(long beginningTimeStamp, long endTimeStamp) {
        List<HeartRateEntry> results = new Select()
                .from(HeartRateEntry.class)
                .where("timestamp > ? and timestamp < ?", beginningTimeStamp, endTimeStamp)
                .execute();

        int[] returnValues;

        if (results.size() == 0) {
            returnValues = new int[]{
                    0,
                    0,
                    0
            };
        } else {
            long heartRateSum = 0;
            int minHr = Integer.MAX_VALUE;
            int maxHr = 0;

            for (HeartRateEntry result : results) {
                heartRateSum += result.heartRate;

                if (result.heartRate != 0 && result.heartRate < minHr) minHr = (int) result.heartRate;
                if (result.heartRate > maxHr) maxHr = (int) result.heartRate;
            }

            // No nonzero reading was found, so the minimum falls back to 0 instead of
            // Integer.MAX_VALUE.
            if (minHr == Integer.MAX_VALUE) minHr = 0;

            returnValues = new int[]{
                    (int) heartRateSum / results.size(),
                    minHr,
                    maxHr
            };
        }
        return returnValues;
    }

    /**
     * Returns immediately. The background task loads every entry and deletes each zero reading one
     * row at a time.
     */
    public static void clearEmptyResults() {
        AsyncTask<Void, Void, Void> clearEmptyResultsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                List<HeartRateEntry> results = getAll();
                for (HeartRateEntry result : results) {
                    if (result.heartRate == 0) {
                        result.delete();
                    }
                }
                return null;
            }
        };

        clearEmptyResultsTask.execute();
    }

}
