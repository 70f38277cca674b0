package ralrenia.events;

/**
 * <h1>WatchfacePackingProgressEvent</h1>
 * Watchface packing progress event
 */
public class WatchfacePackingProgressEvent {
    /** Progress status value for in-progress */
    public static final int IN_PROGRESS = -1;
    /** Progress status value for no */
    public static final int NO = -2;
    /** Progress status value for finishing */
    public static final int FINISHING = 101;
    /** Progress status value for done */
    public static final int DONE = 102;
    /** Progress status value for fail */
    public static final int FAIL = 103;

    /** Current watchface packing progress status */
    public int state = 0;

    /**
     * Constructs a {@code WatchfacePackingProgressEvent} with specified state
     *
     * @param state watchface packing progress status
     */
    public WatchfacePackingProgressEvent(int state) {
        this.state = state;
    }
}
