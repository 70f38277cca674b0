package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Image</h1>
 * watchface single image description
 */
public class Image implements ImageInterface {
    /** Left position */
    @SerializedName("X")
    @Expose
    private Integer x;
    /** Top position */
    @SerializedName("Y")
    @Expose
    private Integer y;
    /** Image index in current set */
    @SerializedName("ImageIndex")
    @Expose
    private Integer imageIndex;
    /** Number of images, 1 when the JSON leaves it out */
    @SerializedName("ImagesCount")
    @Expose
    private Integer imagesCount = 1;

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
