/*
 * Base for broadcast receivers that need a UICommunicationService; subclasses reach it through the
 * protected field passed at construction.
 */
package miband.receivers;

import android.content.BroadcastReceiver;

import miband.UICommunicationService;

public abstract class MiBandServiceBroadcastReceiver extends BroadcastReceiver {

    protected UICommunicationService service;

    public MiBandServiceBroadcastReceiver(UICommunicationService service){
        this.service =  service;
    }
}
