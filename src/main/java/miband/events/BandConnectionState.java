package miband.events;

/**
 * Event holding the connection state as an int, 0 by default.
 */
public class BandConnectionState {

    /**
     * Actual state of the connection.
     */
    public int connectionState = 0;
}
