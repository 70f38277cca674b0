package ble.communication.uievents;

/**
 * Plain base event, also used when a status has no specific type.
 */
public class Event {

    /**
     * Set on the UI side for events rebuilt from a service status, so that the BLE service, which
     * shares the bus when both run in one process, does not take them for the band's own events.
     */
    public boolean fromStatus;

    public Event() {
    }
}
