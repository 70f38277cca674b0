/*
 * Callback contract receiving one heart rate reading as an int.
 */
package miband.api.bleIO.listeners;

public interface HeartRateNotifyListener {
    public void onNotify(int heartRate);
}
