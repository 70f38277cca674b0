package miband.events;

/**
 * This event notifies that the heart rate is beating to fast or to slow.
 *
 */
public class HeartRateAlarmEvent {
}
