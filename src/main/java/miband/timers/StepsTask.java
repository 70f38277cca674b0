/*
 * Each run empties the manager's steps buffer and then has it compute average steps, always in
 * that order.
 */
package miband.timers;

import java.util.TimerTask;

import miband.MeasurementsManager;

public class StepsTask extends TimerTask {

    MeasurementsManager manager;

    public StepsTask(MeasurementsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.clearStepsBuffer();
        manager.measureAVGSteps();
    }
}
