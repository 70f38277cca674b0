package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Background</h1>
 * watchface Background part description
 */
public class Background {
    /** Background image */
    @SerializedName("Image")
    @Expose
    private Image image;

    public Image getImage() {
        return image;
    }
}
