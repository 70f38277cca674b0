/*
 * Callback contract receiving a raw byte array per notification.
 */
package miband.api.bleIO.listeners;

public interface NotifyListener {
    public void onNotify(byte[] value);
}
