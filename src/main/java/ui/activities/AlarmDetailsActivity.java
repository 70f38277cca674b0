/*
 * Shows the edit screen for one alarm. Callers build the launch intent with the static getIntent,
 * and onCreate passes the index it carries to AlarmDetailsFragment.
 */
package ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elmebex.mimhr.R;

import database.MiBandAlarm;

import googlefit.BaseActivity;

import ui.fragments.AlarmDetailsFragment;

public class AlarmDetailsActivity extends BaseActivity {

    private static final String ALARM_INDEX = "index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);
        getSupportActionBar().setTitle(R.string.edit_alarm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initFragment();
    }

    private void initFragment() {
        // A value of -1 means the extra is missing, so the screen closes instead of showing a
        // fragment with no alarm.
        int alarmIndex = getIntent().getIntExtra(ALARM_INDEX, -1);
        if (alarmIndex == -1) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, AlarmDetailsFragment.getInstance(alarmIndex))
            .commit();
    }

    /**
     * Only the alarm's index travels in the intent, not the alarm object.
     */
    public static Intent getIntent(Context context, MiBandAlarm alarm) {
        Intent intent = new Intent(context, AlarmDetailsActivity.class);
        intent.putExtra(ALARM_INDEX, alarm.getIndex());
        return intent;
    }
}
