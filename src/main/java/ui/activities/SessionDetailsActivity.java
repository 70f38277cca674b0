/*
 * Shows one recorded session: a list of its heart-rate entries and a combined chart with heart
 * rate as bars and cadence as a line, with checkboxes to hide either series. It also exports the
 * session as CSV or TCX and offers to share the file. The session is looked up from the
 * "session_id" extra, and its entries feed both the list adapter and getData. Every checkbox
 * change rebuilds the chart data from scratch through setupChart, so the chart always matches the
 * current checkbox states.
 */
package ui.activities;

import adapters.HeartRateAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.elmebex.mimhr.R;

import database.ExportData;
import database.HeartRateEntry;
import database.SessionEntry;

import helpers.TimeHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;

import ui.charts.SessionDetailsChartDrawer;

public class SessionDetailsActivity extends TrackableActivity {

    SessionEntry session;
    ListView listView;
    HeartRateAdapter heartRateAdapter;
    CombinedChart statsChart;
    SessionDetailsChartDrawer chartDrawer;
    CheckBox heartRateCheckBox, cadenceCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_details);
        listView = (ListView) findViewById(R.id.session_heart_rate_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String sessionId = extras.getString("session_id");
            session = SessionEntry.getByID(sessionId);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(session.getDate());

        heartRateCheckBox = (CheckBox) findViewById(R.id.heart_rate_checkbox);
        cadenceCheckBox = (CheckBox) findViewById(R.id.cadence_checkbox);
        // The boxes are checked before the listeners are attached, so no setupChart call fires
        // before chartDrawer exists.
        heartRateCheckBox.setChecked(true);
        cadenceCheckBox.setChecked(true);

        heartRateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupChart();
            }
        });

        cadenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupChart();
            }
        });


        heartRateAdapter = new HeartRateAdapter(this, 0, session.items());
        heartRateAdapter.setView(R.layout.simple_stats_list_item);
        listView.setAdapter(heartRateAdapter);

        statsChart = (CombinedChart) findViewById(R.id.heart_rate_chart);

        // The drawer receives the cadence color here and the text color on each setupChart call.
        chartDrawer = new SessionDetailsChartDrawer(this, getResources().getColor(R.color.orange_cadence));


        setupChart();
    }

    /**
     * Rebuilds the data from the current checkbox states and hands it to the drawer along with the
     * chart view.
     */
    private void setupChart() {
        chartDrawer.setupChart(statsChart, getData(), getResources().getColor(R.color.white));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        menu.setGroupVisible(R.id.save_menu, true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items report true; anything else is passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.export_to_csv:
                exportDataBtnClicked("CSV");
                break;
            case R.id.export_to_tcx:
                exportDataBtnClicked("TCX");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Exports in the chosen format; a null path means failure, and then only a message is shown. A
     * valid path gets a snackbar whose share action sends the file.
     */
    private void exportDataBtnClicked(String fileType) {
        ExportData exportData = new ExportData(this);

        String filePath = null;
        switch (fileType) {
            case "CSV":
                filePath = exportData.exportSessionToCSV(session);
                break;
            case "TCX":
                filePath = exportData.exportSessionToTCX(session);
                break;
        }

        View view = findViewById(R.id.heart_rate_chart);
        if (filePath != null) {
            final String finalFilePath = filePath;
            Snackbar.make(view, R.string.file_saved_info, Snackbar.LENGTH_LONG)
                    .setAction(R.string.share, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (Build.VERSION.SDK_INT >= 24) {
                                    try {
                                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                        m.invoke(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + finalFilePath));
                                startActivity(Intent.createChooser(sharingIntent, ""));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).show();
        } else {
            Snackbar.make(view, R.string.file_save_filed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one x label per entry from its timestamp, and at most one bar and one line point per
     * entry; a hidden series gets an empty list.
     */
    private CombinedData getData() {
        ArrayList<String> xVals = new ArrayList<>();

        ArrayList<BarEntry> heartRateVals = new ArrayList<BarEntry>();
        ArrayList<Entry> stepsPerMinuteVals = new ArrayList<Entry>();

        for (HeartRateEntry heartRateEntry : session.items()) {
            xVals.add(TimeHelper.getReadeableTime(heartRateEntry.timestamp));

            // Index xVals.size() - 1 ties each value to the label just added, so the third entry
            // lands at x index 2 in both series whether or not the other series is shown.
            if (heartRateCheckBox.isChecked())
                heartRateVals.add(new BarEntry(heartRateEntry.heartRate, xVals.size() - 1));

            if (cadenceCheckBox.isChecked())
                stepsPerMinuteVals.add(new Entry(heartRateEntry.stepsPerMinute, xVals.size() - 1));

        }

        return chartDrawer.getData(xVals, heartRateVals, stepsPerMinuteVals);
    }
}
