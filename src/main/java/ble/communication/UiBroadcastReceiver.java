/*
 * Receives status intents and ignores any whose event extra is not a ServiceStatusType. It
 * republishes the rest on the default EventBus as Event objects built by EventFactory and marked
 * as coming from a status. Single heart rate readings are also written to the database.
 */
package ble.communication;

import static ble.RequestKeys.ARG_ACTION_DATA;
import static ble.RequestKeys.ARG_ACTION_EVENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.communication.uievents.Event;
import ble.communication.uievents.EventFactory;

import helpers.DatabaseHelper;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

/**
 * The Broadcast Reciever
 *
 */
public class UiBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Serializable status = intent.getSerializableExtra(ARG_ACTION_EVENT);

		// The instanceof check also rejects a missing extra, since null is never an instance.
		if(status instanceof ServiceStatusType) {
		    ServiceStatusType typeCasted = (ServiceStatusType)intent.getSerializableExtra(ARG_ACTION_EVENT);
            handleMessage(typeCasted, intent);
        }
	}

	private void sendEvent(Object object) {
		if(object != null) {
		    EventBus.getDefault().post(object);
        }
	}

	private void handleMessage(ServiceStatusType type, Intent intent) {
		if(type != null) {
            Event event = EventFactory.getEvent(type, intent);
            event.fromStatus = true;
            sendEvent(event);
		}
		// The event is posted before the reading is saved.
		if(type == ServiceStatusType.STATUS_SINGLE_HEART_RATE) {
            // The value 0 is stored if the extra is missing or is not an int.
            int heartRate = intent.getIntExtra(ARG_ACTION_DATA, 0);
            DatabaseHelper.saveSingleHeartRateToDatabase(heartRate);
        }
	}

}
