/*
 * Battery event that unpacks a two-entry int array into level and charging.
 */
package ble.communication.uievents;

public class BatteryLevelResponse extends Event {

    public int level = 0;
    public int charging = 0;

    /**
     * The array must hold at least two entries: a null or shorter array throws here.
     */
    public BatteryLevelResponse(int[] data) {
        super();
        level = data[0];
        charging = data[1];
    }


}
