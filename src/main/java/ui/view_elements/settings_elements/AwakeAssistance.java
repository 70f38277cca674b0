/*
 * Settings row for the wake-up vibration: the user picks an interval in minutes and a vibration
 * type. setup binds the views, shows the current interval as text, opens a NumberPicker dialog
 * when the row is tapped, and fills a two-item type spinner. The interval is read and written
 * through the application singleton, and the type is stored under the "vibration_type" preference
 * key. An interval of 0 minutes is treated as disabled throughout the dialog.
 */
package ui.view_elements.settings_elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import miband.api.Protocol;

public class AwakeAssistance extends SettingsElement {

    private View awakeAssistanceView;

    private TextView vibrationsValue;

    public AwakeAssistance(Context context, View containerView) {
        super(context, containerView);
    }

    @Override
    public void setup(View containerView) {
        // setupSpinner looks its views up through this field, so it must be assigned before
        // setupSpinner runs.
        this.containerView = containerView;
        awakeAssistanceView = containerView.findViewById(R.id.awake_assistance_container);
        vibrationsValue = containerView.findViewById(R.id.vibration_value);
        vibrationsValue.setText(getVibrationsFrequencyString());

        awakeAssistanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAwakeAssistanceDialog();
            }
        });

        setupSpinner();
    }

    private void setupSpinner() {
        Spinner vibrationsSpinner = containerView.findViewById(R.id.vibration_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.vibrations_type_array, R.layout.settings_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vibrationsSpinner.setAdapter(adapter);
        // A missing key defaults to VIBRATION_WITH_LED_STRING, so an unset preference selects
        // index 0. Any other stored string selects index 1.
        if(getPreferences().getString("vibration_type", Protocol.VIBRATION_WITH_LED_STRING).equals(Protocol.VIBRATION_WITH_LED_STRING)) {
            vibrationsSpinner.setSelection(0);
        }else{
            vibrationsSpinner.setSelection(1);
        }
        vibrationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This mirrors the mapping above: position 0 writes the LED string, and every
                // other position writes the ten-times string.
                if(position == 0) {
                    getPreferences().put("vibration_type", Protocol.VIBRATION_WITH_LED_STRING);
                }else{
                    getPreferences().put("vibration_type", Protocol.VIBRATION_10_TIMES_WITH_LED_STRING);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The interval lives in the application object, not in this view, so every settings instance
     * reads the same value.
     */
    private int getVibrationsFrequencyInMinutes() {
        return MIMHRApplication.getInstance().getVibrationsFrequencyInMinutes();
    }

    private void setVibrationsFrequency(int minutes) {
        MIMHRApplication.getInstance().setVibrationsFrequency(minutes);
    }

    /**
     * The label comes from the inherited timeInMinutesToText, so the row text and the confirmation
     * messages share one format.
     */
    private String getVibrationsFrequencyString() {
        return timeInMinutesToText(getVibrationsFrequencyInMinutes());
    }

    /**
     * This only delegates to the application, which schedules the alarm from its own stored
     * interval.
     */
    public void setVibrationAlarm() {
        MIMHRApplication.getInstance().setVibrationAlarm();
    }

    private void showAwakeAssistanceDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_awake_assistance, null);
        final NumberPicker minutes = layout.findViewById(R.id.awake_assistance_minute);

        // The picker's range is configured before setValue so that the stored interval falls
        // within the picker's bounds.
        setupIntervalPickersForAwakeAssistance(minutes);

        minutes.setValue(getVibrationsFrequencyInMinutes());

        builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The interval is saved first and then read back, so the label and the choice of
                // message both reflect the stored value. For example, picking 0 saves 0 and shows
                // the disabled message instead of the confirmation.
                setVibrationsFrequency(minutes.getValue());
                vibrationsValue.setText(getVibrationsFrequencyString());
                if(getVibrationsFrequencyInMinutes() != 0) {
                    showConfirmationDialog(context.getString(R.string.awake_assistance_confirmation) + " " + getVibrationsFrequencyString() + ".");
                }else {
                    showConfirmationDialog(context.getString(R.string.awake_assistance_disabled));
                }
                dialog.dismiss();
            }
        });

        builderSingle.setNegativeButton(context.getString(R.string.disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Disable ignores the picker and always stores 0. The message is shown before the
                // value is written, and the builder closes the dialog itself.
                showConfirmationDialog(context.getString(R.string.awake_assistance_disabled));
                setVibrationsFrequency(0);
                vibrationsValue.setText(getVibrationsFrequencyString());
            }
        });

        builderSingle.setView(layout);
        builderSingle.show();
    }

}
