/*
 * Heart-rate zone whose bounds are computed from the age stored in preferences: the maximum rate
 * is 220 minus age, and the index selects a 10% band starting at 40%.
 */
package database;

import com.elmebex.mimhr.MIMHRApplication;

import helpers.PreferencesHelper;

public class DefaultHeartRateZone extends HeartRateZone {
    private int index;

    public DefaultHeartRateZone(int index) {
        this.index = index;
    }

    public int getAge() {
        return getPreferences().getInt("heart_rate_zones_age", 0);
    }

    @Override
    public int getLowerRange() {
        // With age 30 the maximum is 190, so index 0 spans 76 to 95 and index 1 spans 95 to 114;
        // if no age is saved, it defaults to 0 and the maximum is 220.
        int maxHR = 220 - getAge();
        return (int) (maxHR * (0.4 + (0.1 * index)));
    }

    @Override
    public int getUpperRange() {
        int maxHR = 220 - getAge();
        return (int) (maxHR * (0.4 + (0.1 * (index + 1))));
    }

    private PreferencesHelper getPreferences() {
        return MIMHRApplication.getInstance().getPreferences();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Hashes by index alone, so two zones with the same index hash alike.
        return index;
    }
}
