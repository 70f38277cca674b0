/*
 * Gson model of the distance readout: a digit box from the JSON "Number" object plus indices of
 * the unit suffix and decimal point images. The indices are boxed Integers, so a missing key
 * leaves null instead of 0.
 */
package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Distance</h1>
 * watchface Distance part description
 */
public class Distance {
    /** Number format */
    @SerializedName("Number")
    @Expose
    private Number number;
    /** Index of the unit suffix image */
    @SerializedName("SuffixImageIndex")
    @Expose
    private Integer suffixImageIndex;
    /** Index of the decimal point image */
    @SerializedName("DecimalPointImageIndex")
    @Expose
    private Integer decimalPointImageIndex;

    /**
     * Number is this package's watch face Number, which shadows java.lang.Number here.
     */
    public Number getNumber() {
        return number;
    }

    public Integer getSuffixImageIndex() {
        return suffixImageIndex;
    }

    public void setSuffixImageIndex(Integer suffixImageIndex) {
        this.suffixImageIndex = suffixImageIndex;
    }

    public Integer getDecimalPointImageIndex() {
        return decimalPointImageIndex;
    }

    public void setDecimalPointImageIndex(Integer decimalPointImageIndex) {
        this.decimalPointImageIndex = decimalPointImageIndex;
    }
}
