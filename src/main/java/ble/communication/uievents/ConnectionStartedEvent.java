/*
 * Event with no payload, built by EventFactory for STATUS_DEVICE_CONNECTING.
 */
package ble.communication.uievents;

public class ConnectionStartedEvent extends Event {
    public ConnectionStartedEvent() {
    }
}
