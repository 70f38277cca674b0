/*
 * Event subclass carrying a steps count in a public mutable field.
 */
package miband.events;

import ble.communication.uievents.Event;

public class StepsMeasuredEvent extends Event {

    public int steps = 0;

    public StepsMeasuredEvent(int step){
        this.steps = step;
    }
}
