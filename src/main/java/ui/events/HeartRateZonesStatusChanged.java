/*
 * Empty event type: it carries no data, so receiving it is the whole signal.
 */
package ui.events;

public class HeartRateZonesStatusChanged {
}
