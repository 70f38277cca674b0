/*
 * Base activity that, during onCreate, takes the application's default analytics tracker and turns
 * on automatic activity tracking. Subclasses reach it through getTracker after super.onCreate, and
 * getPreferences returns the application's preferences helper.
 */
package ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.elmebex.mimhr.MIMHRApplication;

import helpers.PreferencesHelper;

public class TrackableActivity extends AppCompatActivity {
    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MIMHRApplication application = MIMHRApplication.getInstance();
        mTracker = application.getDefaultTracker();
        mTracker.enableAutoActivityTracking(true);
    }

    public Tracker getTracker() {
        return mTracker;
    }

    protected PreferencesHelper getPreferences() {
        return MIMHRApplication.getInstance().getPreferences();
    }

}
