/*
 * Edits a list of heart rate zones held in memory and persists it through HeartRateZonesManager.
 * When launched with the boolean extra "edit" set to true the list starts from the current saved
 * zones, otherwise it starts empty. Each zone is rendered as a row; tapping a row or the add menu
 * item opens one shared dialog for editing or creating, and a long press offers removal. Every
 * change mutates heartRateZones first and then rebuilds all rows through showZones, and nothing is
 * persisted until the save button is pressed.
 */
package ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.HeartRateZone;
import database.HeartRateZonesManager;

import googlefit.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomHeartRateZonesActivity extends BaseActivity {

    /**
     * Working copy shared by the rows, the dialogs and saveZones; replaced by the stored zones in
     * edit mode.
     */
    List<HeartRateZone> heartRateZones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_heart_rate_zoens);
        getSupportActionBar().setTitle(R.string.heart_rate_zones_title);
        final Button button = (Button) findViewById(R.id.save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveZones();
            }
        });
        // Only an explicit true loads the stored zones; a missing or false extra leaves the list
        // empty for a fresh definition.
        if (getIntent().hasExtra("edit") && getIntent().getBooleanExtra("edit", false)) {
            HeartRateZonesManager heartRateZonesManager = new HeartRateZonesManager(this);
            heartRateZones = heartRateZonesManager.getCurrentZones(this);
        }
        showZones();
    }

    /**
     * An empty list is refused with a dialog instead of being saved. On success the activity
     * closes; a JSONException keeps it open with the error shown, so the edits stay in memory.
     */
    private void saveZones() {
        if (heartRateZones.isEmpty()) {
            showError(getString(R.string.define_zones));
        } else {
            HeartRateZonesManager heartRateZonesManager = new HeartRateZonesManager(this);
            try {
                heartRateZonesManager.saveHeartRateZones(heartRateZones);
                finish();
            } catch (JSONException e) {
                showError("Saving error. ");
            }
        }
    }
    private void showError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_heart_rate_zones, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens the dialog in create mode by passing null. For the home button the
        // activity finishes, but the event is still passed to the superclass, whose return value
        // is reported.
        boolean result = false;
        if (item.getItemId() == R.id.add_new) {
            showNewZoneDialog(null);
            result = true;
        } else {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Rebuilds every row from scratch, so callers only change heartRateZones and then call this;
     * removeAllViews keeps rows from being duplicated.
     */
    private void showZones() {
        LinearLayout zonesList = (LinearLayout)findViewById(R.id.zones_list);
        zonesList.removeAllViews();
        for (HeartRateZone item: heartRateZones) {
            zonesList.addView(getHeartRateZoneView(item));
        }
    }

    private View getHeartRateZoneView(final HeartRateZone item) {
        View view = LayoutInflater.from(this).inflate(R.layout.heart_rate_zone, null);
        final RadioButton radioButton = (RadioButton)view.findViewById(R.id.hrz_enabled);
        // The row layout's radio button has no use on this screen, so it is hidden.
        radioButton.setVisibility(View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewZoneDialog(item);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder adb=new AlertDialog.Builder(CustomHeartRateZonesActivity.this);
                adb.setMessage(R.string.are_you_sure_to_remove_zone);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal uses the zone object captured for this row, then redraws the
                        // list so the row disappears.
                        heartRateZones.remove(item);
                        showZones();
                    }
                });
                adb.setNegativeButton(R.string.cancel, null);
                adb.show();
                return true;
            }
        });
        TextView textView = (TextView)view.findViewById(R.id.hrz_name_text_view);
        textView.setText(item.getTitle());
        TextView zoneDescView = (TextView)view.findViewById(R.id.settings_details_label);
        zoneDescView.setText(item.getDesc());

        return view;
    }

    private void showNewZoneDialog(final HeartRateZone zone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.new_heart_rate_zone, null);

        final EditText name = (EditText)dialogView.findViewById(R.id.zone_name);
        final EditText lower = (EditText)dialogView.findViewById(R.id.lower_range);
        final EditText higher = (EditText)dialogView.findViewById(R.id.upper_range);

        // The default name is formatted with the count plus one, so with two zones defined it gets
        // 3; in edit mode it is then overwritten by the zone's plain title.
        name.setText(String.format(getString(R.string.next_zone_name), heartRateZones.size() + 1));
        if (zone != null) {
            name.setText(zone.getPlainTitle());
            lower.setText(zone.getLowerRange() + "");
            higher.setText(zone.getUpperRange() + "");
        }

        builder.setView(dialogView);
        final DialogInterface.OnClickListener saveZone = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Editing mutates the existing zone object, which already sits in the list, so
                // only a newly created zone is appended below.
                HeartRateZone localZone = zone;
                if (localZone == null) {
                    localZone = new HeartRateZone();
                }
                String zoneName = name.getText().toString();
                Integer zoneLowerLimit = null;
                try {
                    // Integer.valueOf throws on empty or non-numeric text such as "" or "12a"; the
                    // field error is set and the limit stays null.
                    zoneLowerLimit = Integer.valueOf(lower.getText().toString());
                } catch (NumberFormatException e) {
                    lower.setError(getString(R.string.enter_number));
                }
                Integer zoneUpperLimit = null;
                try {
                    zoneUpperLimit = Integer.valueOf(higher.getText().toString());
                } catch (NumberFormatException e) {
                    higher.setError(getString(R.string.enter_number));
                }
                // Keep the dialog open, with the field errors shown, while a limit does not parse
                if (zoneLowerLimit == null || zoneUpperLimit == null) {
                    return;
                }
                // All three setters run only after both limits parsed, so an edit with one bad
                // limit leaves the zone unchanged, title included.
                localZone.setTitle(zoneName);
                localZone.setLowerRange(zoneLowerLimit);
                localZone.setUpperRange(zoneUpperLimit);
                if (zone == null) {
                    heartRateZones.add(localZone);
                }
                showZones();
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(zone != null ? R.string.save : R.string.add, saveZone);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The button runs saveZone itself, so bad limits keep the dialog open.
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveZone.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
