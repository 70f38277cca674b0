package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>MonthAndDay</h1>
 * watchface MonthAndDay part description
 */
public class MonthAndDay {
    /** Month and day in one line */
    @SerializedName("OneLine")
    @Expose
    private OneLine oneLine;
    /** Whether the month always shows two digits */
    @SerializedName("TwoDigitsMonth")
    @Expose
    private Boolean twoDigitsMonth;
    /** Whether the day always shows two digits */
    @SerializedName("TwoDigitsDay")
    @Expose
    private Boolean twoDigitsDay;

    public OneLine getOneLine() {
        return oneLine;
    }

    public Boolean getTwoDigitsMonth() {
        return twoDigitsMonth;
    }

    public Boolean getTwoDigitsDay() {
        return twoDigitsDay;
    }
}
