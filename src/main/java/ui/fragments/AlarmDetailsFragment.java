/*
 * Edits one stored alarm. onCreate loads it by the index passed through getInstance, and
 * onCreateView fills a time picker, a smart-wakeup switch and seven weekday toggles from it. The
 * save menu item writes the edited values back and closes the activity. The weekday toggles change
 * repeatingDays in place and redraw themselves, and saving turns that list into seven booleans.
 * Turning smart wakeup on is blocked for non-premium users; on a Mi Band 2 with Android M or
 * later, it may prompt the user to exempt the app from battery optimization.
 */
package ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import java.util.List;

import miband.UICommunicationService;

public class AlarmDetailsFragment extends BaseFragment {

    /**
     * Bundle key under which getInstance stores the alarm index.
     */
    private static final String ALARM_INDEX = "index";
    private SwitchCompat smartAlarmSwitch;
    private TimePicker timePicker;
    private MiBandAlarm alarm;
    /**
     * Weekday numbers, 1 for Monday through 7 for Sunday, chosen for repetition; the toggles edit
     * this list and saving reads it.
     */
    private List<Integer> repeatingDays;

    /**
     * @param alarmIndex which alarm in database should be loaded
     */
    public static AlarmDetailsFragment getInstance(int alarmIndex) {
        AlarmDetailsFragment fragment = new AlarmDetailsFragment();
        // The index goes through fragment arguments, which the framework restores when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ALARM_INDEX, alarmIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the index set by getInstance; if the argument is missing, the default is -1.
        int index = getArguments().getInt(ALARM_INDEX, -1);
        alarm = MiBandAlarmsManager.getAlarm(index);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_details, container, false);

        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setCurrentHour(alarm.getHour());
        timePicker.setCurrentMinute(alarm.getMinute());
        // Follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        smartAlarmSwitch = (SwitchCompat) view.findViewById(R.id.smartAlarmSwitch);
        smartAlarmSwitch.setChecked(alarm.isSmartWakeup());
        // The listener is attached after setChecked, so the stored state does not trigger the
        // premium check or the dialog.
        smartAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For non-premium users the switch is reverted; that revert calls this listener
                // again with false, which matches neither branch.
                if (isChecked && !MIMHRApplication.getInstance().isPremium()) {
                    smartAlarmSwitch.setChecked(false);
                    showPremiumDialog(getString(R.string.premium_dialog_message));
                } else if(isChecked){
                    presentSmartAlarmDialog();
                }
            }
        });

        repeatingDays = alarm.getRepeatingDays();
        drawRepeatControls(view);

        // Needed so the save item from onCreateOptionsMenu appears.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Restyles all seven weekday views from repeatingDays and rebinds their listeners; each click
     * toggles that day in the list and calls this method again, so the views always mirror the
     * list.
     */
    private void drawRepeatControls(final View fragmentView) {
        int[] weekdayViews = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
        for (int weekday = 1; weekday <= 7; weekday++) {
            // Weekday 1 maps to index 0 (R.id.monday) and weekday 7 to index 6 (R.id.sunday).
            int id = weekdayViews[weekday - 1];
            TextView weekdayView = (TextView) fragmentView.findViewById(id);
            if (repeatingDays.contains(weekday)) {
                weekdayView.setTypeface(null, Typeface.BOLD);
                weekdayView.setBackground(getResources().getDrawable(R.drawable.selected_dayweek));
            } else {
                weekdayView.setTypeface(null, Typeface.NORMAL);
                weekdayView.setBackgroundResource(0);
            }

            final int finalWeekday = weekday;
            weekdayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (repeatingDays.contains(finalWeekday)) {
                        // Boxing is required here: remove(int) would remove by position, so
                        // removing day 3 would drop the fourth element instead.
                        repeatingDays.remove(Integer.valueOf(finalWeekday));
                    } else {
                        repeatingDays.add(finalWeekday);
                    }
                    drawRepeatControls(fragmentView);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarm_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_alarm) {
            // Returns whatever validateAndSaveAlarm returns; false leaves the menu event
            // unconsumed.
            return validateAndSaveAlarm();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean validateAndSaveAlarm() {
        if (!isValid())
            return false;

        // Saving re-enables the alarm even if it was switched off in the list.
        alarm.setEnabled(true);
        alarm.setHour(timePicker.getCurrentHour());
        alarm.setMinute(timePicker.getCurrentMinute());
        alarm.setSmartWakeup(smartAlarmSwitch.isChecked());

        // Arguments run Monday through Sunday, matching weekday numbers 1 through 7.
        alarm.setRepetition(repeatingDays.contains(1), repeatingDays.contains(2), repeatingDays.contains(3),
                repeatingDays.contains(4), repeatingDays.contains(5), repeatingDays.contains(6), repeatingDays.contains(7));

        MiBandAlarmsManager.saveAlarm(getContext(), alarm, true);
        // Closes the host activity; AlarmsFragment rebuilds its list in onResume, so the saved
        // values show on return.
        getActivity().finish();
        return true;
    }

    /**
     * Shows a dialog only when the device is a Mi Band 2, the API level is 23 or higher and the
     * app is not yet exempt from battery optimization; in every other case the switch simply stays
     * on.
     */
    private void presentSmartAlarmDialog() {
        final String packageName = getContext().getPackageName();
        boolean isMiband2 = checkIfMiBand2();
        if (isMiband2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getSystemService(Class) exists only from API 23, which is why it sits inside the
            // version check.
            PowerManager pm = getActivity().getSystemService(PowerManager.class);

            boolean ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            if (!ignoringBatteryOptimizations) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.smart_alarm_dialog_title);
                builder.setMessage(R.string.smart_alarm_dialog_message);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining unchecks the switch, so smart wakeup is not saved without the
                        // exemption.
                        smartAlarmSwitch.setChecked(false);
                    }
                });
                builder.setPositiveButton(R.string.add_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The system request needs a package: URI naming this app.
                        i.setData(Uri.parse("package:" + packageName));
                        startActivity(i);
                    }
                });
                // Not cancelable, so the user has to choose one of the two buttons; otherwise the
                // dialog could be dismissed with the switch left in either state.
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    private boolean checkIfMiBand2() {
        UICommunicationService communicationService = UICommunicationService.getInstance();
        // A null service instance counts as not a Mi Band 2.
        if (communicationService != null && communicationService.isMiBand2()) {
            return true;
        }

        return false;
    }

    private boolean isValid() {
        return true;
    }

}
