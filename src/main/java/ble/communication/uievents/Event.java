package ble.communication.uievents;

/**
 * Plain base event, also used when a status has no specific type.
 */
public class Event {

    public Event() {
    }
}
