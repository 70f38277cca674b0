/*
 * Lets the user turn heart-rate zone alerts on and off, pick one zone, and set the age, interval,
 * limit and vibration options. Each saved change is written to preferences and announced on the
 * default EventBus. onCreate wires every input to validate or saveChanges. onResume calls
 * checkCustomZones, which swaps the custom-zone buttons and then calls showZones to reload the
 * saved state and rebuild one row per zone. Choosing a row stores that zone, saves and rebuilds
 * the list, so the rows stay in step with the stored selection.
 */
package ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.HeartRateZone;
import database.HeartRateZonesManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ui.events.HeartRateZonesStatusChanged;

public class HeartRateZonesActivity extends TrackableActivity {

    LinearLayout zonesList;
    private static final String TAG = HeartRateZonesActivity.class.getSimpleName();

    View detailsContainer;
    Button useCustomZones;
    /**
     * Zone whose radio button is shown checked. It is null until redrawFromSavedState first
     * assigns it, and saveChanges writes nothing while it is null.
     */
    HeartRateZone selectedHeartRateZoneItem;
    HeartRateZonesManager manager;
    Button editCustomZones;
    Button restoreDefaultZones;
    EditText intervalEditText;
    EditText ageEditText;
    SwitchCompat enableSwitch;
    View ageErrorMsg;
    View ageErrorMsgLine;
    SwitchCompat lowerLimitSwitch;
    SwitchCompat upperLimitSwitch;
    SwitchCompat vibrationsSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate_zones);
        getSupportActionBar().setTitle(R.string.heart_rate_zones_title);
        manager = new HeartRateZonesManager(this);

        intervalEditText = findViewById(R.id.interval_edit_text);
        ageEditText = findViewById(R.id.age_edit_text);
        enableSwitch = findViewById(R.id.hrz_enable_switch);
        lowerLimitSwitch = findViewById(R.id.lower_limit_switch);
        upperLimitSwitch = findViewById(R.id.upper_limit_switch);
        vibrationsSwitch = findViewById(R.id.vibrations_switch);
        detailsContainer = findViewById(R.id.hrz_container);
        ageErrorMsg = findViewById(R.id.age_error_msg);
        ageErrorMsgLine = findViewById(R.id.age_error_msg_line);
        useCustomZones = findViewById(R.id.use_custom_zones);
        editCustomZones = findViewById(R.id.edit_custom_zones);
        restoreDefaultZones = findViewById(R.id.restore_zones);
        // Removing the custom zones and then rerunning checkCustomZones swaps the buttons back and
        // redraws the rows from whatever zones the manager now reports.
        restoreDefaultZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.removeCustomZones();
                checkCustomZones();
            }
        });

        // Both custom-zone buttons open the same editor. The boolean "edit" extra is false here
        // and true for the edit button, and the list refreshes through onResume when the user
        // comes back.
        useCustomZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HeartRateZonesActivity.this, CustomHeartRateZonesActivity.class);
                i.putExtra("edit", false);
                startActivity(i);
            }
        });
        editCustomZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HeartRateZonesActivity.this, CustomHeartRateZonesActivity.class);
                i.putExtra("edit", true);
                startActivity(i);
            }
        });
        // Both text fields only revalidate on edits, which shows or hides the age error. Typing
        // alone stores nothing; the text is saved on the next switch or zone change.
        ageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });
        intervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });

        // setChecked fires these listeners only when the state actually changes, so
        // redrawFromSavedState can also reach saveChanges through them. The details container is
        // hidden while alerts are off.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    detailsContainer.setVisibility(View.VISIBLE);
                } else {
                    detailsContainer.setVisibility(View.GONE);
                }
                saveChanges();
            }
        });
        lowerLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveChanges();
            }
        });
        upperLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveChanges();
            }
        });
        vibrationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveChanges();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and on return from the custom zone editor, so the buttons and
        // rows reflect any zones saved there.
        checkCustomZones();
    }

    /**
     * Shows either the edit and restore buttons or the use button, depending on whether the
     * manager holds custom zones, then rebuilds the rows.
     */
    private void checkCustomZones() {
        if (manager.hasCustomZones()) {
            editCustomZones.setVisibility(View.VISIBLE);
            restoreDefaultZones.setVisibility(View.VISIBLE);
            useCustomZones.setVisibility(View.GONE);
        } else {
            editCustomZones.setVisibility(View.GONE);
            restoreDefaultZones.setVisibility(View.GONE);
            useCustomZones.setVisibility(View.VISIBLE);
        }
        showZones();
    }

    private void showZones() {
        zonesList = findViewById(R.id.zones_list);
        // The saved state is reloaded before the rows are built, so getView compares each zone
        // with the freshly loaded selection.
        redrawFromSavedState();
        zonesList.removeAllViews();
        for (HeartRateZone item : getItems()) {
            zonesList.addView(getView(item));
        }
    }


    /**
     * Builds one detached row per zone. The rows' radio buttons share no group, so only one stays
     * checked because showZones rebuilds every row after a pick.
     */
    public View getView(final HeartRateZone zone) {
        View view = LayoutInflater.from(this).inflate(R.layout.heart_rate_zone, null);

        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.hrz_enabled);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RadioButton.toggle never unchecks a checked button, so tapping the selected row
                // does nothing while tapping another row checks it.
                radioButton.toggle();
            }
        });
        // The initial check is set before the listener is attached, so restoring the selection
        // does not trigger saveChanges and another rebuild.
        if (zone.equals(selectedHeartRateZoneItem)) {
            radioButton.setChecked(true);
        }
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedHeartRateZoneItem = zone;
                    saveChanges();
                    showZones();
                }
            }
        });
        ((TextView) view.findViewById(R.id.hrz_name_text_view)).setText(zone.getTitle());
        ((TextView) view.findViewById(R.id.settings_details_label)).setText(zone.getDesc());
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item behaves like the back button.
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Accepts ages 0 through 120 and shows or hides the error views to match. An empty or
     * unparseable field reads as 0 and passes, while "-3" or "130" fail and show the error.
     */
    private boolean validate() {
        int age = getAge();
        if (age < 0 || age > 120) {
            ageErrorMsgLine.setVisibility(View.VISIBLE);
            ageErrorMsg.setVisibility(View.VISIBLE);
            return false;
        }
        ageErrorMsgLine.setVisibility(View.GONE);
        ageErrorMsg.setVisibility(View.GONE);
        return true;
    }

    private int getAge() {
        // Falls back to 0 when the text is not an integer, for example an empty field or "abc".
        int age = 0;
        try {
            age = Integer.valueOf(ageEditText.getText().toString());
        } catch (NumberFormatException e) {
        }
        return age;
    }


    private List<HeartRateZone> getItems() {
        return manager.getCurrentZones(this);
    }

    /**
     * Writes every setting only when the age is valid and a zone is selected, then posts
     * HeartRateZonesStatusChanged. The zone is stored as its position in getItems, found by
     * equals, and a zone absent from that list gives -1.
     */
    private void saveChanges() {
        if (validate() && selectedHeartRateZoneItem != null) {
            Log.d(TAG, "saving changes");
            getPreferences().put("heart_rate_zones_enabled", enableSwitch.isChecked());
            int index = getItems().indexOf(selectedHeartRateZoneItem);
            getPreferences().put("heart_rate_zones_selected_zone", index);
            getPreferences().put("heart_rate_zones_lower_limit", lowerLimitSwitch.isChecked());
            getPreferences().put("heart_rate_zones_upper_limit", upperLimitSwitch.isChecked());
            getPreferences().put("heart_rate_zones_vibrations", vibrationsSwitch.isChecked());
            getPreferences().put("heart_rate_zones_age", getAge());
            getPreferences().put("heart_rate_zones_interval", getInterval());
            EventBus.getDefault().post(new HeartRateZonesStatusChanged());
            Log.d("EB", "Send changed");
        }
    }

    private int getInterval() {
        // Falls back to 15 when the text does not parse or the value is 0 or below: "30" gives 30,
        // while "0", "-5" and "" give 15.
        int interval = 15;
        try {
            interval = Integer.valueOf(intervalEditText.getText().toString());
            if (interval <= 0)
                interval = 15;
        } catch (NumberFormatException e) {
        }
        return interval;
    }

    /**
     * Copies the stored settings into the inputs. Missing keys give alerts off, both limits and
     * vibrations on, and an interval of 15. An age stored as 0 shows as an empty field, which
     * getAge reads back as 0. Switch changes here can call saveChanges. Because the selected zone
     * is assigned last, those calls see the selection from before this redraw, which is null on
     * the first one.
     */
    private void redrawFromSavedState() {
        Log.d(TAG, "REDRAW from saved");
        enableSwitch.setChecked(getPreferences().getBoolean("heart_rate_zones_enabled", false));
        lowerLimitSwitch.setChecked(getPreferences().getBoolean("heart_rate_zones_lower_limit", true));
        upperLimitSwitch.setChecked(getPreferences().getBoolean("heart_rate_zones_upper_limit", true));
        vibrationsSwitch.setChecked(getPreferences().getBoolean("heart_rate_zones_vibrations", true));
        String age = getPreferences().getInt("heart_rate_zones_age", 0) != 0 ? String.valueOf(getPreferences().getInt("heart_rate_zones_age", 0)) : "";
        ageEditText.setText(age);
        String interval = String.valueOf(getPreferences().getInt("heart_rate_zones_interval", 15));
        intervalEditText.setText(interval);
        selectedHeartRateZoneItem = manager.getCurrentZone(this);
    }

}
