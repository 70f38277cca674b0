package miband.events;

/**
 * This event stops the measurement of heart rate.
 */
public class StopHeartRateMeasureEvent {
}
