/*
 * Turns system Bluetooth adapter state changes into service requests. When the adapter has
 * finished turning off it asks the service to handle a disconnect, and when it has finished
 * turning on it asks for a new scan. Transitional states and other actions send nothing.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

	private BroadcastSender _sender;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The sender is rebuilt on each delivery, so it always wraps the context of the current
        // broadcast.
        _sender = new BroadcastSender(context);

        handleBluetoothState(action, intent, context);
    }

	private void handleBluetoothState(String action, Intent intent, Context context) {

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the fallback when the extra is absent; it matches no case, so nothing is
            // sent.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    _sender.sendBroadcast(ServiceRequestType.EVENT_DEVICE_DISCONNECTED, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    _sender.sendBroadcast(ServiceRequestType.EVENT_START_SCAN, null);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
            }
        }
	}


}
