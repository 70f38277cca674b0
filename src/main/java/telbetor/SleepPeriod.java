/*
 * Holds one sleep stretch as start and end timestamps in seconds plus its type; the dates and the
 * duration are derived from those two numbers.
 */
package telbetor;

import database.MiBandActivityData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SleepPeriod {
    /**
     * Seconds since the epoch, as the multiplication by 1000 in the date getters shows.
     */
    private long start, end;
    private SleepType sleepType;
    private List<MiBandActivityData> activityData;

    public SleepPeriod() {
    }

    public SleepPeriod(long start, long end, SleepType sleepType) {
        this.start = start;
        this.end = end;
        this.sleepType = sleepType;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public SleepType getSleepType() {
        return sleepType;
    }

    public void setSleepType(SleepType sleepType) {
        this.sleepType = sleepType;
    }

    public Date getStartDate() {
        Date date = new Date();
        date.setTime(start * 1000);
        return date;
    }

    public Date getEndDate() {
        Date date = new Date();
        date.setTime(end * 1000);
        return date;
    }


    /**
     * Created empty on first access and never filled here; callers add to the returned list
     * directly.
     */
    public List<MiBandActivityData> getActivityData() {
        if (activityData == null) {
            activityData = new ArrayList<>();
        }
        return activityData;
    }

    /**
     * Result is in seconds; for example, start 1000 and end 1600 give 600, which is ten minutes.
     */
    public long getDuration() {
        return getEnd() - getStart();
    }
}
