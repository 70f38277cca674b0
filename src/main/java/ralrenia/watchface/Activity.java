/*
 * Gson model of a watch face's activity section: the JSON "Steps" and "Distance" objects bind to
 * these two fields, which stay null when absent.
 */
package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Activity</h1>
 * watchface Activity part description
 */
public class Activity {
    /** Steps structure */
    @SerializedName("Steps")
    @Expose
    private Steps steps;
    /** Distance structure */
    @SerializedName("Distance")
    @Expose
    private Distance distance;

    public Steps getSteps() {
        return steps;
    }

    public Distance getDistance() {
        return distance;
    }
}
