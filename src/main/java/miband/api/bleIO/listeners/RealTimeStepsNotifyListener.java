/*
 * Callback contract receiving a steps count as an int per notification.
 */
package miband.api.bleIO.listeners;

public interface RealTimeStepsNotifyListener {
    public void onNotify(int steps);
}
