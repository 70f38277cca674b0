/*
 * Callback pair: one for each single heart rate reading, one for an averaged rate.
 */
package miband.heartrate;

public interface HeartRateMeasuredListener {
    void heartRateAverageMeasured(int avgHeartRate);
    void heartRateMeasured(int currentHeartRate);
}
