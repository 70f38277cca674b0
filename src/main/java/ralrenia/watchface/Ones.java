package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Ones</h1>
 * watchface ones digit description
 */
public class Ones implements ImageInterface {
    /** Left position */
    @SerializedName("X")
    @Expose
    private Integer x;
    /** Top position */
    @SerializedName("Y")
    @Expose
    private Integer y;
    /** Index of the image for digit 0 */
    @SerializedName("ImageIndex")
    @Expose
    private Integer imageIndex;
    /** Number of digit images */
    @SerializedName("ImagesCount")
    @Expose
    private Integer imagesCount;

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    @Override
    public Integer getImageIndex() {
        return imageIndex;
    }

    @Override
    public void setImageIndex(Integer imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public Integer getImagesCount() {
        return imagesCount;
    }
}
