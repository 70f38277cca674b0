/*
 * Lets the user choose an installed launcher app to store as a StartAppEntry. A worker thread
 * collects the launcher apps whose package is not yet stored, sorts them by name and passes them
 * to a callback. That callback moves to the UI thread to fill the shared list and hide the
 * progress indicator. A tap activates and saves the entry and closes the screen; a long press
 * offers deletion after confirmation.
 */
package ui.activities;

import adapters.AppListType;
import adapters.StartAppAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.elmebex.mimhr.R;

import database.StartAppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AlertStartAppActivity extends AppCompatActivity {

    private String TAG = "AlertStartApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Hiding the action bar can fail with a null support action bar; that is caught so the
            // screen still opens.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_alert_start_app);

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress_loading);
        // The adapter holds this same list, so adding to it and notifying the adapter is enough to
        // show the loaded apps.
        final ArrayList<StartAppEntry> appsList = new ArrayList<>();
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.apps_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final StartAppAdapter appsListAdapter = new StartAppAdapter(appsList, this, AppListType.SELECT);
        recyclerView.setAdapter(appsListAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that item changes never resize it, so it can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        appsListAdapter.setOnItemInteractionListener(new StartAppAdapter.ItemInteractionListener() {
            @Override
            public void onEnableChange(int position, boolean isChecked) {
            }

            @Override
            public void onClick(int position) {
                // The activity finishes right after saving, so a single tap adds one app and
                // returns.
                appsList.get(position).setActive(true);
                appsList.get(position).save();
                finish();
            }

            @Override
            public void onLongClick(final int position) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(AlertStartAppActivity.this);
                builderSingle.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only from the confirm button; cancel merely dismisses the dialog.
                        appsList.get(position).delete();
                        appsListAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setMessage(getString(R.string.are_you_sure_to_remove_notification));
                builderSingle.show();
            }
        });

        loadApps(new AppsLoadCallback() {
            @Override
            public void onDone(final ArrayList<StartAppEntry> loadedAppsList) {
                // This runs on the loader thread; filling the list, the adapter notification and
                // progress hiding are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appsList.addAll(loadedAppsList);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void loadApps(final AppsLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<StartAppEntry> appList = new ArrayList<>();
                // Keys are the package names already saved; matching apps are skipped so none is
                // offered twice.
                Set<String> allowedApps = StartAppEntry.getAllAsHashMap().keySet();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pm = getPackageManager();
                // The launcher-category query limits the list to apps that have a home-screen
                // launcher entry.
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo app : pkgAppsList) {

                    Drawable appIcon = null;
                    try {
                        // A lookup failure is only logged, and the entry is kept with a null icon.
                        appIcon = pm.getApplicationIcon(app.activityInfo.packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Stays empty when the label lookup throws, and such entries then sort first.
                    String appName = "";
                    try {
                        appName = pm.getApplicationLabel(pm.getApplicationInfo(app.activityInfo.packageName, 0)).toString();
                    } catch (final Exception e) {
                    }
                    if (!allowedApps.contains(app.activityInfo.packageName)) {
                        appList.add(new StartAppEntry(appName, app.activityInfo.packageName, appIcon));
                    }
                }
                // Ordering uses case-sensitive String.compareTo on the display names.
                Collections.sort(appList, new Comparator<StartAppEntry>() {
                    @Override
                    public int compare(StartAppEntry app1, StartAppEntry app2) {
                        return app1.getName().compareTo(app2.getName());
                    }
                });
                // Runs on the worker thread, so onDone itself must switch to the UI thread.
                callback.onDone(appList);
            }
        }).start();
    }

    /**
     * Callback through which the worker thread delivers the sorted list.
     */
    private interface AppsLoadCallback {
        void onDone(ArrayList<StartAppEntry> loadedAppsList);
    }
}
