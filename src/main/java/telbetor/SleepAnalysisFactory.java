/*
 * Walks activity records in list order and turns them into sleep analyses. A fall-asleep record
 * opens a sleep and a wake-up record closes it. Records in between are classed as light or deep,
 * and a new period is cut whenever the class changes. Afterwards short periods are dropped and
 * same-type neighbours are joined. A sleep with no closing wake-up record is not returned.
 */
package telbetor;

import database.MiBandActivityData;

import java.util.ArrayList;
import java.util.List;

public class SleepAnalysisFactory {
    private static int[] WAKE_UP = new int[]{MiBandActivityData.MiBand2Types.TYPE_WAKE_UP, MiBandActivityData.MiBand2Types.TYPE_WAKE_UP_2};
    private static int[] FALL_ASLEEP = new int[]{MiBandActivityData.MiBand2Types.TYPE_FALL_ASLEEP};
    /**
     * A measured heart rate above this forces light sleep, whatever the intensity.
     */
    private static final int MIN_HEART_RATE_FOR_DEEP_SLEEP = 70;
    /**
     * Eight minutes in seconds (480); a period must be strictly longer than this to be kept.
     */
    private static final long MIN_SLEEP_PERIOD_LENGTH = 8 * 60L;

    public static List<SleepAnalysis> createFromActivityData(List<MiBandActivityData> data) {
        return createSleepAnalysis(data);
    }

    private static List<SleepAnalysis> createSleepAnalysis(List<MiBandActivityData> data) {
        List<SleepAnalysis> sleepAnalysis = new ArrayList<>();
        SleepAnalysis currentSleep = null;
        SleepPeriod currentSleepPeriod = null;
        int zeroIntensityCounter = 0;
        SleepType currentSleepType = null;

        for (MiBandActivityData record : data) {
            int category = record.getCategory();

            if (isFallAsleep(category)) {
                // A second fall-asleep record inside an open sleep keeps the current period and
                // only moves sleepStart to the later record.
                if (currentSleep == null) {
                    currentSleep = new SleepAnalysis();
                    currentSleepPeriod = new SleepPeriod();
                    // Timestamps are in seconds, so period bounds sit 60 seconds before the
                    // record's grouping timestamp.
                    currentSleepPeriod.setStart(record.getGroupingTimestamp() - 60);
                }
                currentSleep.sleepStart = record;
            }

            // Closing adds the still-open period, so the stretch just before waking is kept; the
            // wake-up record itself is not classified below because currentSleep is now null.
            if (isWakeUp(category) && currentSleep != null) {
                currentSleep.sleepEnd = record;
                currentSleep.sleepPeriods.add(currentSleepPeriod);
                sleepAnalysis.add(currentSleep);
                currentSleep = null;
            }

            if (currentSleep != null) {
                int intensity = record.getRawIntensity();
                int heartRate = record.getHeartRate();
                boolean heartRateMeasured = heartRate != 255;
                SleepType newSleepType;

                if (intensity <= 0) {
                    zeroIntensityCounter++;
                } else {
                    zeroIntensityCounter = 0;
                }

                // Example: eight records in a row with intensity zero or less make the eighth one
                // DEEP; a single record with positive intensity resets the run.
                if (zeroIntensityCounter >= 8) {
                    newSleepType = SleepType.DEEP;
                } else {
                    newSleepType = SleepType.LIGHT;
                }

                if (heartRateMeasured && heartRate > MIN_HEART_RATE_FOR_DEEP_SLEEP) {
                    newSleepType = SleepType.LIGHT;
                }

                if (currentSleepType == null)
                    currentSleepType = newSleepType;

                // The open period keeps the previous type and stretches to this record, so a type
                // change closes it at the switching record's time.
                currentSleepPeriod.setSleepType(currentSleepType);
                currentSleepPeriod.setEnd(record.getGroupingTimestamp() - 60);

                // The new period starts exactly where the closed one ends, so the periods of one
                // sleep are contiguous.
                if (newSleepType != currentSleepType) {
                    currentSleep.sleepPeriods.add(currentSleepPeriod);
                    currentSleepPeriod = new SleepPeriod();
                    currentSleepPeriod.setStart(record.getGroupingTimestamp() - 60);
                    currentSleepPeriod.setSleepType(newSleepType);
                }

                currentSleepType = newSleepType;
            }
        }
        for (SleepAnalysis analysis : sleepAnalysis) {
            List<SleepPeriod> validPeriods = new ArrayList<>();
            for (SleepPeriod period : analysis.sleepPeriods) {
                // Example: a period from 1000 to 1480 lasts 480 and is dropped, while one from
                // 1000 to 1481 is kept.
                if (period.getDuration() > MIN_SLEEP_PERIOD_LENGTH) {
                    validPeriods.add(period);
                }
            }
            List<SleepPeriod> mergedPeriods = new ArrayList<>();
            currentSleepType = null;
            // Dropping periods can leave same-type neighbours; for example LIGHT 0–1000, DEEP
            // 1000–1300 and LIGHT 1300–2000 become one LIGHT 0–2000 that spans the dropped gap.
            for (SleepPeriod period : validPeriods) {
                if (mergedPeriods.isEmpty()) {
                    currentSleepType = period.getSleepType();
                    mergedPeriods.add(period);
                } else {
                    SleepPeriod lastMerged = mergedPeriods.get(mergedPeriods.size() - 1);
                    if (period.getSleepType() == currentSleepType) {
                        lastMerged.setEnd(period.getEnd());
                    } else {
                        currentSleepType = period.getSleepType();
                        mergedPeriods.add(period);
                    }
                }
            }
            analysis.sleepPeriods = mergedPeriods;
        }
        return sleepAnalysis;
    }

    private static boolean isWakeUp(int category) {
        return toList(WAKE_UP).contains(category);
    }

    private static boolean isFallAsleep(int category) {
        return toList(FALL_ASLEEP).contains(category);
    }

    private static List<Integer> toList(int[] array) {
        List<Integer> intList = new ArrayList<>();
        for (int element : array) {
            intList.add(element);
        }
        return intList;
    }
}
