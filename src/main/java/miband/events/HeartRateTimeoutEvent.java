package miband.events;

/**
 * This event notifies that heart rate measurement has timeout.
 */
public class HeartRateTimeoutEvent {
}
