package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>OneLine</h1>
 * watchface one line date description
 */
public class OneLine {
    /** Number format */
    @SerializedName("Number")
    @Expose
    private Number number;
    /** Index of the image between month and day */
    @SerializedName("DelimiterImageIndex")
    @Expose
    private Integer delimiterImageIndex;

    public Number getNumber() {
        return number;
    }

    public Integer getDelimiterImageIndex() {
        return delimiterImageIndex;
    }

    public void setDelimiterImageIndex(Integer delimiterImageIndex) {
        this.delimiterImageIndex = delimiterImageIndex;
    }
}
