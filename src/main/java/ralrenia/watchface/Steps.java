package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Steps</h1>
 * watchface Steps part description
 */
public class Steps {
    /** Step structure */
    @SerializedName("Step")
    @Expose
    private Number step;

    /**
     * Gets step structure
     *
     * @return step structure
     */
    public Number getStep() {
        return step;
    }

    /**
     * Sets step structure
     *
     * @param step step structure
     */
    public void setStep(Number step) {
        this.step = step;
    }
}
