package miband.events;

/**
 * This event starts heart rate measurement in free mode.
 */
public class StartHeartRateMeasureEvent {
}
