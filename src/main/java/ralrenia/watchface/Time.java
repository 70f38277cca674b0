/*
 * Gson model of the time readout: the JSON "Hours" and "Minutes" objects, each with a tens and
 * ones digit, null when absent.
 */
package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Time</h1>
 * watchface Time part description
 */
public class Time {
    /** Hours digits */
    @SerializedName("Hours")
    @Expose
    private Hours hours;
    /** Minutes digits */
    @SerializedName("Minutes")
    @Expose
    private Minutes minutes;

    public Hours getHours() {
        return hours;
    }

    public Minutes getMinutes() {
        return minutes;
    }
}
