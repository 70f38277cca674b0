/*
 * Checks that StepsBufferList turns timestamped step counts into steps per minute: 10 steps over
 * 5000 ms give 120. A third sample at the same pace keeps 120.
 */
package miband.cadence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepsBufferListTest {

    @Test
    public void aSteadyWalkUnderTenSecondsGivesItsRateFromTheFirstPair() {
        StepsBufferList steps = new StepsBufferList();
        steps.add(new StepsWithTimestamp(5000, 0));
        steps.add(new StepsWithTimestamp(5010, 5000));
        assertEquals(120, steps.getAverageStepsPerMinute());
        steps.add(new StepsWithTimestamp(5020, 10000));
        assertEquals(120, steps.getAverageStepsPerMinute());
    }
}
