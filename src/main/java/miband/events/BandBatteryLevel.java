/*
 * Event carrying a battery level and charging value, both set at construction.
 */
package miband.events;

public class BandBatteryLevel {

    public int level = 0;
    public int charging = 0;

    public BandBatteryLevel(int level, int charging){
        this.level = level;
        this.charging = charging;
    }
}
