/*
 * Callback contract receiving a battery level and an integer charging value.
 */
package miband.api.bleIO.listeners;

public interface BatteryLevelNotifyListener {
    public void onNotify(int batteryLevel, int charging);
}
