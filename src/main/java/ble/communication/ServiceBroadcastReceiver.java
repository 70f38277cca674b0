/*
 * Relays request broadcasts to the service. It copies the event and payload extras from the
 * received intent into an explicit intent and starts BleCommunicationService with it. The event is
 * read as a ServiceRequestType, but every type is forwarded the same way.
 */
package ble.communication;

import static ble.RequestKeys.ARG_ACTION_DATA;
import static ble.RequestKeys.ARG_ACTION_EVENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ble.BleCommunicationService;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

	private Context _context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(ServiceBroadcastReceiver.class.getSimpleName(), "Message for Service received!");
		// Stored so the forwarding step can build its explicit intent.
		_context = context;
		ServiceRequestType type = (ServiceRequestType) intent.getSerializableExtra(ARG_ACTION_EVENT);
		handleActionType(type, intent);
	}

	private void handleActionType(final ServiceRequestType type, Intent intent) {
		passTheIntentToService(intent);
	}

	private void passTheIntentToService(Intent intent) {
		Intent serviceIntent = new Intent(_context, BleCommunicationService.class);
		serviceIntent.putExtra(ARG_ACTION_EVENT, intent.getSerializableExtra(ARG_ACTION_EVENT));
		// A missing payload is forwarded as a null extra.
		serviceIntent.putExtra(ARG_ACTION_DATA, intent.getSerializableExtra(ARG_ACTION_DATA));
		_context.startService(serviceIntent);
	}

}
