/*
 * ActiveAndroid table "mi_band_activity" with one row per activity sample: a timestamp in seconds,
 * steps, raw intensity, heart rate and a category code. As a GroupableChartEntry, each row charts
 * its step count and converts its seconds timestamp to milliseconds for the label and for
 * grouping. The static queries return all rows, or the rows strictly inside a time range in
 * ascending order. The nested classes hold category codes for two kinds of band.
 */
package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import helpers.TimeHelper;

import java.util.Date;
import java.util.List;

import ui.charts.GroupableChartEntry;

@Table(name = "mi_band_activity")
public class MiBandActivityData extends Model implements GroupableChartEntry {

    /**
     * Stored as an int number of seconds; getLabel, getGroupingTimestamp and getDate multiply it
     * by 1000 to get milliseconds.
     */
    @Column(name = "timestamp")
    private int timestamp;

    @Column(name = "steps")
    private int steps;

    @Column(name = "intensity")
    private int rawIntensity;

    @Column(name = "heart_rate")
    private int heartRate;

    @Column(name = "category")
    private int category;

    public void setCategory(int category) {
        this.category = category;
    }

    public void setRawIntensity(int rawIntensity) {
        this.rawIntensity = rawIntensity;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getCategory() {
        return category;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getSteps() {
        return steps;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int getValue() {
        return steps;
    }

    @Override
    public String getLabel() {
        // The 1000L literal makes the multiplication long; for example 1500000000 seconds times
        // 1000 would overflow an int.
        return TimeHelper.getReadeableDate(timestamp * 1000L);
    }

    @Override
    public long getGroupingTimestamp() {
        // The cast comes before the multiplication, so the product is computed as a long and
        // cannot overflow.
        return (long)timestamp * 1000;
    }

    public long getTimestamp() {
        // Returns seconds, not the milliseconds that getGroupingTimestamp returns.
        return timestamp;
    }

    public int getRawIntensity(){
        return rawIntensity; }

    public Date getDate() {
        Date date = new Date();
        // getTimestamp returns a long, so this product is also computed as a long.
        date.setTime(getTimestamp() * 1000);
        return date;
    }

    public static List<MiBandActivityData> getAll() {
        return new Select().from(MiBandActivityData.class)
                .execute();
    }

    /**
     * The bounds are compared with the seconds column, so callers pass seconds; both bounds are
     * exclusive, so rows at exactly from or to are left out.
     */
    public static List<MiBandActivityData> getByDates(long from, long to){
        return new Select().from(MiBandActivityData.class)
                .where("timestamp > ? and timestamp < ?", from, to)
                .orderBy("timestamp ASC")
                .execute();
    }

    /**
     * Category codes under the MiBandTypes names.
     */
    public static class MiBandTypes {
        public final static int TYPE_UNKNOWN = -1;
        public final static int TYPE_ACTIVITY = -1;
        public final static int TYPE_NONWEAR = 3;
        public final static int TYPE_DEEP_SLEEP = 4;
        public final static int TYPE_LIGHT_SLEEP = 5;
        public final static int TYPE_CHARGING = 6;
    }

    /**
     * Category codes under the MiBand2Types names; the sleep values here are 11 and 9, against 4
     * and 5 in MiBandTypes, so a stored category has to be read against the table for the band
     * that produced it.
     */
    public static class MiBand2Types {
        /**
         * Undefined intensity
         */
        public final static int TYPE_UNSET = -1;

        /**
         * Low intensity
         */
        public final static int TYPE_ACTIVITY = 1;

        public final static int TYPE_NO_CHANGE = 0;

        /**
         * Activity change within the last minute. No movement to indicate user doesn't wear the band or if it's turned off.
         */
        public final static int TYPE_NONWEAR = 3;


        /**
         * Deep sleep
         */
        public final static int TYPE_DEEP_SLEEP = 11;

        /**
         * Light sleep
         */
        public final static int TYPE_LIGHT_SLEEP = 9;

        /**
         * Charging
         */
        public final static int TYPE_CHARGING = 6;

        /**
         * The user has performed an activity too intense or unusual.
         */
        public final static int TYPE_IGNORE = 10;

        /**
         * The alarm has been triggered and the band is vibrating.
         */
        public final static int TYPE_WAKE_UP = 12;

        public final static int TYPE_WAKE_UP_2 = 28;

        /**
         * fell asleep
         */
        public final static int TYPE_FALL_ASLEEP = 123;

    }
}
