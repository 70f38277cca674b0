/*
 * Event subclass carrying one heart rate value in a final field fixed at construction.
 */
package miband.events;

import ble.communication.uievents.Event;

public class SingleHeartRateMeasuredEvent extends Event {

    public final int heartRate;

    public SingleHeartRateMeasuredEvent(int heartRate) {
        this.heartRate = heartRate;
    }
}
