/*
 * Bottom sheet of heart-rate settings with four rows: cadence switch, heart-rate zones, heart-rate
 * alarm and measurement frequency. Each row reads its current value from the MIMHRApplication
 * singleton and writes changes straight back to it, and most changes are confirmed by a Snackbar
 * on the sheet's CoordinatorLayout root. setupDialog builds the content and hooks a callback so
 * that hiding the sheet dismisses the fragment. onResume refreshes the zones label after the zones
 * activity returns.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import helpers.TimeHelper;

import miband.api.Protocol;

import ui.activities.HeartRateZonesActivity;

public class HearRateOptionsFragment extends BottomSheetDialogFragment{

    private TextView measureFrequencyTextView;
    private TextView heartRateAlarmTextView;
    private CoordinatorLayout layout;
    /**
     * True while the premium prompt is showing; the picker fires a change for each value it
     * passes, and this keeps those changes from stacking prompts.
     */
    private boolean isOpen;

    /**
     * Dismisses the fragment once the sheet is swiped fully hidden, so a hidden sheet does not
     * linger.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_heart_rate_options, null);
        // The layout's root must be a CoordinatorLayout; it is kept as the Snackbar anchor and for
        // the refresh in onResume.
        layout = (CoordinatorLayout) contentView;

        setupCadence(contentView);
        setupHeartRateZones(contentView);
        setupHeartRateAlarm(contentView);
        setupMeasurementFrequency(contentView);

        dialog.setContentView(contentView);

        // The content view has a parent only after setContentView, so this lookup must follow it;
        // the parent's behavior is the bottom-sheet behavior that receives the callback.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the zones setting, which may have changed in the zones activity; layout is
        // assigned in setupDialog, before the fragment resumes.
        setupHeartRateZones(layout);
    }

    private void setupMeasurementFrequency(View containerView) {
        View measureFrequencyView = containerView.findViewById(R.id.measure_frequency_container);
        measureFrequencyTextView = containerView.findViewById(R.id.frequency_value);
        measureFrequencyTextView.setText(getMeasurementFrequencyString());
        measureFrequencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeasurementFrequencyDialog();
            }
        });
    }

    private String getMeasurementFrequencyString() {
        // A stored frequency of 0 stands for disabled, as the Disable button below writes 0.
        return TimeHelper.timeInMinutesToText(getContext(), MIMHRApplication.getInstance().getMeasurementFrequencyInMinutes());
    }

    private void showMeasurementFrequencyDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_measurement_frequency, null);
        final NumberPicker minutes = view.findViewById(R.id.measure_frequency_minute);
        TextView measurementFrequencyFreeWarning = view.findViewById(R.id.measurement_frequency_free_warning);
        // Free users see a warning inside the frequency dialog.
        if(!MIMHRApplication.getInstance().isPremium())
            measurementFrequencyFreeWarning.setVisibility(View.VISIBLE);
        setupIntervalPickers(minutes);
        // The picker's minimum is 1, so a stored 0 cannot be shown; premium users start at 1 and
        // free users at 30. setValue does not trigger the change listener, so this does not raise
        // the premium prompt.
        if(MIMHRApplication.getInstance().getMeasurementFrequencyInMinutes() == 0)
            minutes.setValue(MIMHRApplication.getInstance().isPremium() ? 1 : 30);
        else
            minutes.setValue(MIMHRApplication.getInstance().getMeasurementFrequencyInMinutes());
        builderSingle.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The value lies between 1 and 59; for free users any scroll shows the prompt,
                // which puts the picker back to 30 when it closes.
                int minutes_temp = minutes.getValue();
                MIMHRApplication.getInstance().setMeasurementFrequency(minutes_temp);
                measureFrequencyTextView.setText(getMeasurementFrequencyString());
                // Re-reads the stored value rather than minutes_temp, so the message follows
                // whatever the setter kept.
                if(MIMHRApplication.getInstance().getMeasurementFrequencyInMinutes() != 0) {
                    showConfirmationDialog(getContext().getString(R.string.measurement_frequency_confirmation) + " " + getMeasurementFrequencyString() + ".");
                }
                else {
                    showConfirmationDialog(getContext().getString(R.string.measurement_frequency_disabled));
                }
                dialog.dismiss();
            }
        });
        builderSingle.setNegativeButton(getContext().getString(R.string.disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storing 0 turns measurement off; the label then shows the text for 0 minutes.
                MIMHRApplication.getInstance().setMeasurementFrequency(0);
                measureFrequencyTextView.setText(getMeasurementFrequencyString());
                dialog.dismiss();
                showConfirmationDialog(getContext().getString(R.string.measurement_frequency_disabled));
            }
        });
        builderSingle.setView(view);
        builderSingle.show();
    }

    /**
     * Limits the picker to 1 to 59 minutes; only free users get the listener that blocks other
     * values.
     */
    void setupIntervalPickers(final NumberPicker minutes) {
        minutes.setMaxValue(59);
        minutes.setMinValue(1);


        if(!MIMHRApplication.getInstance().isPremium()) {
            minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    if(!isOpen) {
                        isOpen = true;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle(R.string.this_is_premium_title);
                        alertDialogBuilder.setMessage(R.string.frequency_dialog_premium_message);
                        // Not cancelable, so it closes only through one of its two buttons, and
                        // both dismiss it and so run the reset below.
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Requires the host context to be MainActivity.
                                dialogInterface.dismiss();
                                ((MainActivity) getContext()).purchase();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                isOpen = false;
                                // Puts a free user back to 30 minutes after any scroll; setValue
                                // does not fire the listener, so this does not reopen the prompt.
                                minutes.setValue(30);
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            });
        }
    }

    private void setupHeartRateAlarm(View containerView) {
        View heartRateAlarmView = containerView.findViewById(R.id.heart_rate_alarm_container);
        heartRateAlarmTextView = containerView.findViewById(R.id.heart_rate_alarm_value);
        heartRateAlarmTextView.setText(getHeartRateAlarmString());

        heartRateAlarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeartRateAlarmDialog();
            }
        });
    }

    private void showHeartRateAlarmDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_heart_rate_alarm, null);
        final NumberPicker heartRateMaximum = view.findViewById(R.id.heart_rate_alarm_picker);
        // Accepts 40 to 220 bpm; a stored 0 means the alarm is off, so the picker opens at 140.
        heartRateMaximum.setMinValue(40);
        heartRateMaximum.setMaxValue(220);
        if(MIMHRApplication.getInstance().getHeartRateAlarmValue() == 0)
            heartRateMaximum.setValue(140);
        else
            heartRateMaximum.setValue(MIMHRApplication.getInstance().getHeartRateAlarmValue());
        builderSingle.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MIMHRApplication.getInstance().setHeartRateAlarmValue(heartRateMaximum.getValue());
                heartRateAlarmTextView.setText(getHeartRateAlarmString());
                showConfirmationDialog(getContext().getString(R.string.heart_rate_alarm_confirmation) + " " + getHeartRateAlarmString() + ".");
            }
        });
        builderSingle.setNegativeButton(getContext().getString(R.string.disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MIMHRApplication.getInstance().setHeartRateAlarmValue(0);
                heartRateAlarmTextView.setText(getHeartRateAlarmString());
                dialog.dismiss();
                showConfirmationDialog(getContext().getString(R.string.heart_rate_alarm_disabled));
            }
        });
        // The vibration type is saved as soon as it is selected, whether the dialog then ends with
        // OK or Disable.
        setupVibrationSpinner(view);
        builderSingle.setView(view);
        builderSingle.show();
    }

    private void setupVibrationSpinner(View view) {
        AppCompatSpinner vibrationsSpinner = view.findViewById(R.id.vibration_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.vibrations_type_array, R.layout.settings_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vibrationsSpinner.setAdapter(adapter);

        // Position 0 maps to VIBRATION_WITH_LED_STRING, and any other stored type shows as
        // position 1.
        if(MIMHRApplication.getInstance().getAlarmVibrationType().equals(Protocol.VIBRATION_WITH_LED_STRING)) {
            vibrationsSpinner.setSelection(0);
        }
        else {
            vibrationsSpinner.setSelection(1);
        }

        vibrationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This mapping must match the order of vibrations_type_array. The initial
                // selection may also be delivered here once the spinner lays out, which writes the
                // mapped type back to storage.
                if(position == 0) {
                    MIMHRApplication.getInstance().setAlarmVibrationType(Protocol.VIBRATION_WITH_LED_STRING);
                }
                else {
                    MIMHRApplication.getInstance().setAlarmVibrationType(Protocol.VIBRATION_10_TIMES_WITH_LED_STRING);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showConfirmationDialog(String msg) {
        // Anchored to the sheet's CoordinatorLayout, so the message shows inside the bottom sheet.
        Snackbar snackbar = Snackbar.make(layout, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private String getHeartRateAlarmString() {
        int heartRateAlarm = MIMHRApplication.getInstance().getHeartRateAlarmValue();
        // For example, 150 gives "150" followed by the bpm text, and 0 gives the disabled text.
        return heartRateAlarm == 0 ? getContext().getString(R.string.disabled) : heartRateAlarm + " " + getContext().getString(R.string.bpm);
    }

    private void setupHeartRateZones(View containerView) {
        View heartRateZonesContainer = containerView.findViewById(R.id.heart_rate_zones_container);
        TextView heartRateZonesValue = containerView.findViewById(R.id.heart_rate_zones_value);

        if(MIMHRApplication.getInstance().isHeartRateZonesEnabled())
            heartRateZonesValue.setText(getContext().getString(R.string.enabled));
        else
            heartRateZonesValue.setText(getContext().getString(R.string.disabled));

        heartRateZonesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHeartRateZonesActivity();
            }
        });
    }

    private void startHeartRateZonesActivity() {
        Intent intent = new Intent(getContext(), HeartRateZonesActivity.class);
        // Started without a result; the updated zones setting is picked up in onResume.
        getContext().startActivity(intent);
    }

    private void setupCadence(View containerView) {
        SwitchCompat showCadenceSwitch = containerView.findViewById(R.id.show_cadence);
        // The listener is set before setChecked, so restoring the stored state may fire it, which
        // only writes the same value back.
        showCadenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MIMHRApplication.getInstance().setCadenceEnabled(isChecked);
            }
        });

        showCadenceSwitch.setChecked(MIMHRApplication.getInstance().isCadenceEnabled());
    }
}
