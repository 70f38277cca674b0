package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Hours</h1>
 * watchface Hours part description
 */
public class Hours {
    /** Tens digit */
    @SerializedName("Tens")
    @Expose
    private Tens tens;
    /** Ones digit */
    @SerializedName("Ones")
    @Expose
    private Ones ones;

    public Tens getTens() {
        return tens;
    }

    public Ones getOnes() {
        return ones;
    }
}
