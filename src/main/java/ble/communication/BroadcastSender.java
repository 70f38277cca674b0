/*
 * Packs an event enum and an optional payload into an intent and delivers it in one of two
 * directions: request events go to BleCommunicationService and status events go to
 * UiBroadcastReceiver. On Android O and newer the intents are explicit, targeting those classes
 * directly, and requests start the service with startService. On older releases the intents carry
 * the SERVICE_REQUEST or SERVICE_STATUS action and are sent as broadcasts. The event always goes
 * under ARG_ACTION_EVENT and any payload under ARG_ACTION_DATA, the keys the receivers read.
 */
package ble.communication;

import static ble.RequestKeys.ARG_ACTION_DATA;
import static ble.RequestKeys.ARG_ACTION_EVENT;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ble.BleCommunicationService;
import ble.RequestKeys;

import java.io.Serializable;

public class BroadcastSender {

	private Context _context;

	public BroadcastSender(Context context) {
		_context = context;
	}
	
	public void sendBroadcast(ServiceRequestType actionEvent) {
		Intent intent = generateServiceRequestIntent();
		intent.putExtra(ARG_ACTION_EVENT, actionEvent);
		
		sendIntentToBackgroundService(intent);
	}

	public void sendBroadcast(ServiceStatusType actionEvent) {
		Intent intent = generateServiceStatusIntent();
		intent.putExtra(ARG_ACTION_EVENT, actionEvent);
		
		sendIntent(intent);
	}

	public void sendBroadcast(ServiceStatusType actionEvent, Serializable data) {
		Intent intent = generateServiceStatusIntent();
		intent.putExtra(ARG_ACTION_EVENT, actionEvent);
        intent.putExtra(ARG_ACTION_DATA, data);
		
		sendIntent(intent);
	}

    public void sendBroadcast(ServiceRequestType actionEvent, Serializable data) {
        Intent intent = generateServiceRequestIntent();
        intent.putExtra(ARG_ACTION_EVENT, actionEvent);
        intent.putExtra(ARG_ACTION_DATA, data);
        sendIntentToBackgroundService(intent);
    }
	
	public void sendBroadcast(ServiceRequestType actionEvent, String data) {
		Intent intent = generateServiceRequestIntent();
		intent.putExtra(ARG_ACTION_EVENT, actionEvent);
		intent.putExtra(ARG_ACTION_DATA, data);
		
		sendIntentToBackgroundService(intent);
	}

	private void sendIntent(Intent intent) {
		_context.sendBroadcast(intent);
	}

	private void sendIntentToBackgroundService(Intent intent) {
	    // From Android O, implicit broadcasts are restricted, so the explicit intent built for O
	    // and newer starts the service directly instead of being broadcast.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            _context.startService(intent);
        } else {
            sendIntent(intent);
        }
    }

    private Intent generateServiceStatusIntent() {
        Intent intent = new Intent();
        // On O and newer the blank intent is replaced by one addressed to the UI receiver; older
        // releases rely on the action alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(_context, UiBroadcastReceiver.class);
        } else {
            intent.setAction(RequestKeys.SERVICE_STATUS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    return intent;
    }

    private Intent generateServiceRequestIntent() {
        // Same split as for status intents: an explicit service target on O and newer, and only
        // the request action before that.
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(_context, BleCommunicationService.class);
        } else {
            intent.setAction(RequestKeys.SERVICE_REQUEST);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
