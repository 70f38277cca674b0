/*
 * Event subclass carrying one heart rate value in a public mutable field.
 */
package miband.events;

import ble.communication.uievents.Event;

public class HeartRateMeasuredEvent extends Event {

    public int heartRate = 0;

    public HeartRateMeasuredEvent(int heartRate){
        this.heartRate = heartRate;
    }
}
