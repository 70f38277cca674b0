package miband.events;

/**
 * This event indicates that the free heart rate measurement has been finished.
 */
public class FreeHeartRateMeasureFinished {
}
