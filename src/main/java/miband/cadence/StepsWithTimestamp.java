package miband.cadence;

/**
 * Model class for storing steps count with timestamp.
 */
public class StepsWithTimestamp {
    /**
     * Milliseconds, since StepsBufferList compares it against seconds × 1000.
     */
    public long timestamp;
    public int steps;

    public StepsWithTimestamp(int steps, long timestamp) {
        this.steps = steps;
        this.timestamp = timestamp;
    }
}
