/*
 * Lists all stored alarms as rows showing time, repetition text and an enabled switch. The list is
 * rebuilt each time the fragment resumes, so edits from the details screen appear on return.
 * One-time alarms already in the past are disabled and saved during that rebuild. Toggling a
 * switch saves the alarm and asks the communication service to push alarms, and tapping a row
 * opens the details activity. Without premium, every row after the first gets a gray overlay whose
 * tap shows the premium dialog.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import java.util.List;

import miband.UICommunicationService;

import ui.activities.AlarmDetailsActivity;

public class AlarmsFragment extends MihrFragment {
    /**
     * Created in onCreateView and refilled by each loadAlarmsIntoView call.
     */
    LinearLayout alarmsList;

    public static AlarmsFragment newInstance() {
        return new AlarmsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        alarmsList = (LinearLayout) view.findViewById(R.id.alarms_container);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlarmsIntoView();
    }

    @SuppressLint("DefaultLocale")
    private void loadAlarmsIntoView() {
        List<MiBandAlarm> alarms = MiBandAlarmsManager.getAllAlarms();
        // Clears the old rows first, so repeated resumes do not duplicate them.
        alarmsList.removeAllViews();
        // Counts rows from 1, so the first alarm (i == 1) stays usable without premium.
        int i = 0;
        for (final MiBandAlarm alarm : alarms) {
            i++;
            // A one-time alarm whose time has passed is switched off and saved, so it shows as
            // disabled.
            if (alarm.getRepetition() == MiBandAlarm.ALARM_ONCE) {
                if (alarm.isPast()) {
                    alarm.setEnabled(false);
                    MiBandAlarmsManager.saveAlarm(getContext(), alarm, true);
                }
            }
            View view = getLayoutInflater().inflate(R.layout.single_alarm, alarmsList, false);
            TextView alarmTime = (TextView) view.findViewById(R.id.alarmTime);
            TextView alarmRepeat = (TextView) view.findViewById(R.id.alarmRepeat);
            final SwitchCompat enabledSwitch = (SwitchCompat) view.findViewById(R.id.enabledSwitch);
            // Zero-padded hour and minute, so 7 and 5 become "07:05"; it uses the default locale,
            // hence the SuppressLint.
            String time = String.format("%02d:%02d", alarm.getHour(), alarm.getMinute());
            alarmTime.setText(time);
            alarmRepeat.setText(alarm.getRepetitionDesc(getContext()));
            enabledSwitch.setChecked(alarm.isEnabled());
            // A click listener rather than a check-change listener, so only user taps save and
            // push alarms; the setChecked above does not.
            enabledSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarm.setEnabled(enabledSwitch.isChecked());
                    MiBandAlarmsManager.saveAlarm(getContext(), alarm, true);
                    UICommunicationService.getInstance().setAlarms();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSingleAlarmActivity(alarm);
                }
            });

            // Premium users see no overlay on any row.
            if (MIMHRApplication.getInstance().isPremium()) {
                view.findViewById(R.id.grayOverlay).setVisibility(View.GONE);
            } else if (i > 1) {
                view.findViewById(R.id.grayOverlay).setVisibility(View.VISIBLE);
                view.findViewById(R.id.grayOverlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPremiumDialog(getString(R.string.alarms_premium_desc));
                    }
                });
            } else {
                view.findViewById(R.id.grayOverlay).setVisibility(View.GONE);
            }

            alarmsList.addView(view);
        }
    }

    private void openSingleAlarmActivity(MiBandAlarm alarm) {
        // Passes the alarm object to AlarmDetailsActivity.getIntent to open its details screen.
        startActivity(AlarmDetailsActivity.getIntent(getActivity(), alarm));
    }

    @Override
    public String getTitle() {
        return getString(R.string.alarms);
    }
}
