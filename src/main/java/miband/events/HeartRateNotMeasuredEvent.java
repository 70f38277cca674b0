package miband.events;

/**
 * This event sends when it's impossible to measure heart rate.
 */
public class HeartRateNotMeasuredEvent {
}
