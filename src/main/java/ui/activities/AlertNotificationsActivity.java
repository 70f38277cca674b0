/*
 * Lets the user pick an installed launcher app to add as an AlertNotification. A background thread
 * lists the launcher apps not yet stored, sorts them by name and hands them back. The UI thread
 * then fills the shared list and hides the progress bar. Tapping an app marks it active, saves it
 * and closes the screen; a long press asks for confirmation before deleting it.
 */
package ui.activities;

import adapters.AppListType;
import adapters.AppsListAdapter;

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

import database.AlertNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AlertNotificationsActivity extends AppCompatActivity {

    private String TAG = "AlertNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The action bar is hidden here, and the catch covers a missing support action bar.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_alert_notifications);

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress_loading);
        // Shared by the adapter and the listeners; it is only grown on the UI thread, once loading
        // is done.
        final ArrayList<AlertNotification> appsList = new ArrayList<>();
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.apps_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final AppsListAdapter appsListAdapter = new AppsListAdapter(appsList, this, AppListType.SELECT);
        recyclerView.setAdapter(appsListAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        appsListAdapter.setOnItemInteractionListener(new AppsListAdapter.ItemInteractionListener() {
            @Override
            public void onEnableChange(int position, boolean isChecked) {
            }

            @Override
            public void onClick(int position) {
                // The picker closes right after saving, so each visit adds at most one app by tap.
                appsList.get(position).setActive(true);
                appsList.get(position).save();
                finish();
            }

            @Override
            public void onLongClick(final int position) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(AlertNotificationsActivity.this);
                // Delete runs only after the user confirms; the negative button just closes the
                // dialog.
                builderSingle.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            public void onDone(final ArrayList<AlertNotification> loadedAppsList) {
                // onDone is called on the background thread; appsList is filled and the adapter
                // refreshed together on the UI thread.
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
                ArrayList<AlertNotification> appList = new ArrayList<>();
                // These are the package names already stored; they are filtered out below so the
                // list offers only apps not yet added.
                Set<String> allowedApps = AlertNotification.getAllAsHashMap().keySet();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pm = getPackageManager();
                // Only activities in the launcher category are queried, so apps without a launcher
                // entry never appear.
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo app : pkgAppsList) {

                    Drawable appIcon = null;
                    try {
                        // If the package cannot be found, the icon stays null and the app is still
                        // listed.
                        appIcon = pm.getApplicationIcon(app.activityInfo.packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Any failure leaves the name empty, and empty names sort before all others.
                    String appName = "";
                    try {
                        appName = pm.getApplicationLabel(pm.getApplicationInfo(app.activityInfo.packageName, 0)).toString();
                    } catch (final Exception e) {
                    }
                    if (!allowedApps.contains(app.activityInfo.packageName)) {
                        appList.add(new AlertNotification(appName, app.activityInfo.packageName, appIcon));
                    }
                }
                // String.compareTo is case-sensitive, so names starting with capital letters come
                // before lowercase ones.
                Collections.sort(appList, new Comparator<AlertNotification>() {
                    @Override
                    public int compare(AlertNotification app1, AlertNotification app2) {
                        return app1.getName().compareTo(app2.getName());
                    }
                });
                // Called on the loader thread, not the UI thread.
                callback.onDone(appList);
            }
        }).start();
    }

    /**
     * Hands the finished list from the loader thread back to onCreate.
     */
    private interface AppsLoadCallback {
        void onDone(ArrayList<AlertNotification> loadedAppsList);
    }
}
