/*
 * Each run asks the held BleCommunicationService to reconnect, and the task keeps no state beyond
 * that service reference.
 */
package miband.timers;

import ble.BleCommunicationService;

import java.util.TimerTask;

/**
 * TimerTask reconnecting the miband.
 */
public class ReconnectTimerTask extends TimerTask {
    BleCommunicationService service;

    public ReconnectTimerTask(BleCommunicationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reconnect();
    }
}
