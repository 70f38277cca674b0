package ralrenia.callbacks;

import java.io.ByteArrayOutputStream;

/**
 * <h1>WatchfacePackingProgressCallback</h1>
 * Watchface packing progress callback
 */
public interface WatchfacePackingProgressCallback {
    /** Progress status value indicating finishing */
    final int FINISHING = 101;

    /**
     * Watchface packing start callback
     */
    void onWatchfacePackingStart();

    /**
     * Watchface packing progress change callback
     *
     * @param progress watchface packing progress percent
     */
    void onWatchfacePackingProgressChange(int progress);

    /**
     * Watchface packing end callback
     *
     * @param stream output stream with packed watchface
     */
    void onWatchfacePackingEnd(ByteArrayOutputStream stream);

    /**
     * Watchface packing fail callback
     */
    void onWatchfacePackingFail();
}
