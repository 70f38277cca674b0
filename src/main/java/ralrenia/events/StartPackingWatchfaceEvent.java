package ralrenia.events;

/**
 * <h1>StartPackingWatchfaceEvent</h1>
 * Start packing watchface event
 */
public class StartPackingWatchfaceEvent {
    /** Current watchface type */
    private final int watchfaceType;

    /**
     * Constructs a {@code StartPackingWatchfaceEvent} with specified watchface type
     *
     * @param watchfaceType current watchface type
     */
    public StartPackingWatchfaceEvent(int watchfaceType) {
        this.watchfaceType = watchfaceType;
    }

    /**
     * Gets the current watchface type
     *
     * @return current watchface type
     */
    public int getWatchfaceType() {
        return watchfaceType;
    }
}
