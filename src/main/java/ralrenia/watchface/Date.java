package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Date</h1>
 * watchface Date part description
 */
public class Date {
    /** Month and day parameters */
    @SerializedName("MonthAndDay")
    @Expose
    private MonthAndDay monthAndDay;

    /**
     * Gets month and day parameters
     *
     * @return month and day parameters object
     */
    public MonthAndDay getMonthAndDay() {
        return monthAndDay;
    }

    /**
     * Sets month and day parameters
     *
     * @param monthAndDay month and day parameters object
     */
    public void setMonthAndDay(MonthAndDay monthAndDay) {
        this.monthAndDay = monthAndDay;
    }
}
