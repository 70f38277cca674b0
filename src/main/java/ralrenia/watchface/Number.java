package ralrenia.watchface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <h1>Number</h1>
 * watchface number description: digits laid out in a box
 */
public class Number implements ImageInterface {
    /** Box left edge */
    @SerializedName("TopLeftX")
    @Expose
    private Integer topLeftX;
    /** Box top edge */
    @SerializedName("TopLeftY")
    @Expose
    private Integer topLeftY;
    /** Box right edge */
    @SerializedName("BottomRightX")
    @Expose
    private Integer bottomRightX;
    /** Box bottom edge */
    @SerializedName("BottomRightY")
    @Expose
    private Integer bottomRightY;
    /** Alignment name as read by TextAlignment */
    @SerializedName("Alignment")
    @Expose
    private String alignment;
    /** Space between digits */
    @SerializedName("Spacing")
    @Expose
    private Integer spacing;
    /** Index of the image for digit 0 */
    @SerializedName("ImageIndex")
    @Expose
    private Integer imageIndex;
    /** Number of digit images */
    @SerializedName("ImagesCount")
    @Expose
    private Integer imagesCount;

    public Integer getTopLeftX() {
        return topLeftX;
    }

    public Integer getTopLeftY() {
        return topLeftY;
    }

    public Integer getBottomRightX() {
        return bottomRightX;
    }

    public Integer getBottomRightY() {
        return bottomRightY;
    }

    public String getAlignment() {
        return alignment;
    }

    public Integer getSpacing() {
        return spacing;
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
