package ralrenia.watchface;

/**
 * <h1>ImageInterface</h1>
 * watchface image interface
 */
public interface ImageInterface {
    /**
     * Gets image index
     *
     * @return image index in current set
     */
    Integer getImageIndex();

    /**
     * Sets image index
     *
     * @param imageIndex image index in current set
     */
    void setImageIndex(Integer imageIndex);

    /**
     * Gets number of images in current set
     *
     * @return number of images in current set
     */
    Integer getImagesCount();
}
