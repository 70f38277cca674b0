package miband.cadence;

import com.elmebex.mimhr.AppConfig;

import java.util.ArrayList;

/**
 * Class which stores steps with theirs timestamps. This class also calculating
 * average steps (cadence) per minute. Calculation is based on delta of steps and time between them.
 */
public class StepsBufferList extends ArrayList<StepsWithTimestamp> {


    /**
     * Keeps at most the 30 newest samples; adding a 31st drops the oldest one at index 0.
     */
    @Override
    public boolean add(StepsWithTimestamp object) {
        boolean result = super.add(object);
        if (this.size() > AppConfig.CADENCE_SAMPLE_SIZE) this.remove(0);
        return result;
    }

    /**
     * Checks if buffer is longer than defined time in seconds.
     *
     * @param seconds time in seconds
     * @return true if the buffer is longer than defined time, else false
     */
    private boolean isLongerThan(int seconds) {
        // Compares the oldest and newest sample times in milliseconds, so the list must be
        // non-empty.
        StepsWithTimestamp firstElement = get(0);
        StepsWithTimestamp lastElement = get(size()-1);
        if(firstElement.timestamp + (seconds * 1000) < lastElement.timestamp) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes calculation of history to build average steps per minute.
     *
     * @return average cadence (cadence per minute)
     */
    public int getAverageStepsPerMinute() {
        int result = 0;

        // With zero or one sample there is no interval, so the result stays 0.
        if(this.size() > 1) {

            // Spans over 10 seconds use the first and last sample; shorter spans blend
            // neighbouring pairs.
            if(isLongerThan(10)) {
                StepsWithTimestamp firstElement = get(0);
                StepsWithTimestamp lastElement = get(size() - 1);
                int deltaSteps = firstElement.steps - lastElement.steps;
                double deltaMillis = firstElement.timestamp - lastElement.timestamp;
                result = (int) (deltaSteps * (60000.0 / deltaMillis));

            } else {
                for (int i = 0; i < this.size() - 1; i++) {
                    StepsWithTimestamp current = get(i);
                    StepsWithTimestamp next = get(i + 1);
                    int deltaSteps = next.steps - current.steps;
                    double deltaMillis = next.timestamp - current.timestamp;
                    // Example: 20 steps in 15000 ms gives 20 × 4 = 80 steps per minute.
                    int currentValue = (int) (deltaSteps * (60000.0 / deltaMillis));
                    // Only rates from 1 to 159 are blended in; the first one is taken as it is.
                    // Equal timestamps produce infinity or NaN, which cast to an extreme int or 0
                    // and are skipped.
                    if (currentValue > 0 && currentValue < 160) {
                        result = result == 0 ? currentValue : (result + currentValue) / 2;
                    }
                }
            }
        }
        return result;
    }
}
