/*
 * ActiveAndroid table "session_entry" that records a heart rate session by its start and end times
 * in milliseconds. Each reading is a HeartRateEntry row linked to the session through its
 * "session" column, and items() loads those rows. As a GroupableChartEntry, a session charts its
 * average heart rate, grouped by start time. clearEmptySessions deletes sessions that have no
 * readings and are finished, on an AsyncTask. The session that UICommunicationService currently
 * reports is never counted as finished.
 */
package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import android.os.AsyncTask;
import android.text.format.DateFormat;

import helpers.TimeHelper;

import java.util.Date;
import java.util.List;

import miband.UICommunicationService;

import ui.charts.GroupableChartEntry;

@Table(name = "session_entry")
public class SessionEntry extends Model implements GroupableChartEntry {
    /**
     * start and end are milliseconds passed to Date, and 0 marks a value that is not set, as
     * isFinished checks.
     */
    @Column(name = "start")
    public long start;

    @Column(name = "end")
    public long end;

    @Override
    public int getValue() {
        return getAverageHeartRate();
    }

    @Override
    public String getLabel() {
        // start is already in milliseconds, so it is passed through without conversion.
        return TimeHelper.getReadeableDate(start);
    }

    @Override
    public long getGroupingTimestamp() {
        return start;
    }

    public SessionEntry() {

    }

    public SessionEntry(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public void deleteWithHeartRate() {
        // The linked readings are deleted one by one before the session row itself.
        List<HeartRateEntry> heartRateEntries = items();
        for (HeartRateEntry heartRateEntry : heartRateEntries) {
            heartRateEntry.delete();
        }
        this.delete();
    }

    public static List<SessionEntry> getAll() {
        return new Select()
                .from(SessionEntry.class)
                .orderBy("start DESC")
                .execute();
    }

    /**
     * Both bounds are exclusive, and the newest sessions come first.
     */
    public static List<SessionEntry> getByDates(long start, long end){
        return new Select().from(SessionEntry.class)
                .where("start > ? and start < ?", start, end)
                .orderBy("start DESC")
                .execute();
    }

    public static SessionEntry getFirstEntry() {
        List<SessionEntry> query = new Select().from(SessionEntry.class).orderBy("start ASC").limit(1).execute();
        // Returns null when the table is empty.
        return query.size() > 0 ? query.get(0) : null;
    }

    public static SessionEntry getLastEntry() {
        List<SessionEntry> query = new Select().from(SessionEntry.class).orderBy("start DESC").limit(1).execute();
        return query.size() > 0 ? query.get(0) : null;
    }

    public static List<SessionEntry> getAllReversed() {
        return new Select()
                .from(SessionEntry.class)
                .orderBy("start ASC")
                .execute();
    }

    public static SessionEntry getByID(String id) {
        return new Select().from(SessionEntry.class).where("id = ?", id).executeSingle();
    }

    public List<HeartRateEntry> items() {
        // Loads the HeartRateEntry rows whose "session" column points to this row; every call runs
        // the query again, including the calls from getAverageHeartRate and getDate.
        return getMany(HeartRateEntry.class, "session");
    }

    /**
     * Integer division truncates; for example, readings of 70 and 71 give 141 / 2 = 70, and a
     * session with no readings gives 0.
     */
    public int getAverageHeartRate() {
        List<HeartRateEntry> items = items();
        int result = 0;
        if (items.size() > 0) {
            for (HeartRateEntry item : items) {
                result += item.heartRate;
            }
            result = result / items.size();
        }
        return result;
    }

    public String getDate() {
        String result = "-";
        try {
            Date startDate = new Date(start);
            Date endDate = new Date(end);
            // A single date label is shown when start equals end or there is at most one reading;
            // otherwise the end time is added as HH:mm, for example "<start> - 14:05"; any
            // exception leaves "-".
            if (startDate.equals(endDate) || items().size() <= 1) {
                result = TimeHelper.getReadeableDate(start);
            }
            else {
                result = TimeHelper.getReadeableDate(start) + " - " + DateFormat.format("HH:mm", endDate);
            }
        }
        catch (Exception e) { }
        return result;
    }

    public static void clearEmptySessions() {
        // Called on the calling thread before the background task is started.
        HeartRateEntry.clearEmptyResults();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<SessionEntry> sessions = SessionEntry.getAll();
                for (SessionEntry session : sessions) {
                    // Both checks are required, so a session with no readings that is still being
                    // recorded, or has no end time, is kept.
                    if (session.isEmptySession() && session.isFinished()) {
                        session.delete();
                    }
                }
                return null;
            }
        }.execute();


    }

    private boolean isEmptySession() {
        return items().size() == 0;
    }

    private boolean isFinished() {
        boolean result = false;
        try {
            // A NullPointerException anywhere in this lookup is swallowed, and the decision then
            // falls to the start and end checks.
            SessionEntry activeSession = UICommunicationService.getInstance().getCurrentSessionEntry();
            // The session currently being recorded is never finished
            if (activeSession != null && activeSession.getId().equals(this.getId())) {
                return result;
            }
        }
        catch (NullPointerException e) {}
        // A session counts as finished only when both start and end are non-zero.
        if (start == 0) {
            result = false;
        } else if (end == 0) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }
}
