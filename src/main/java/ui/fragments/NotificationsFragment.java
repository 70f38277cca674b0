/*
 * Lists the stored alert notification entries, each with an enable switch, plus a floating button
 * that opens the alert notifications screen. onCreateView loads the list from the database and
 * hands it to the adapter. Each onResume clears and refills that same list object, enables the
 * button only for premium users, switches between the list and the empty-list text, and then
 * notifies the adapter. Before the button opens the next screen, it checks that this app holds
 * notification listener access. Without that access it shows a dialog that can open the system
 * listener settings.
 */
package ui.fragments;

import adapters.AppListType;
import adapters.AppsListAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.AlertNotification;

import java.util.List;

import ui.activities.AlertNotificationsActivity;

public class NotificationsFragment extends MihrFragment {
    private TextView emptyListMsg;
    private RecyclerView recyclerView;
    private AppsListAdapter adapter;
    /**
     * Created once in onCreateView and given to the adapter. Refreshes clear and refill this
     * object rather than replacing it. Positions reported by the adapter's listener are used
     * directly as indexes into this list.
     */
    private List<AlertNotification> data;

    private FloatingActionButton floatingActionButton;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlertNotificationsActivity();
            }
        });

        // Only the first load happens here. onResume runs after onCreateView and reloads the
        // contents, so the list is read from the database twice when the screen first appears.
        data = AlertNotification.getAll();
        adapter = new AppsListAdapter(data, getContext(), AppListType.DETAILS);
        recyclerView = (RecyclerView) view.findViewById(R.id.apps_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setOnItemInteractionListener(new AppsListAdapter.ItemInteractionListener() {
            @Override
            public void onEnableChange(int position, boolean enabled) {
                // Toggling a row's switch writes the new active flag for that entry straight to
                // the database. Click and long click on a row do nothing.
                AlertNotification notification = data.get(position);
                notification.setActive(enabled);
                notification.save();
            }

            @Override
            public void onClick(int position) {

            }

            @Override
            public void onLongClick(int adapterPosition) {
            }
        });

        emptyListMsg = (TextView) view.findViewById(R.id.empty_list_text_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.notifications_free_text));
        // Reloading on every resume keeps the list in step with the database each time the
        // fragment comes back into view.
        setupView();
    }

    private void setupView() {
        if (data != null) {
            data.clear();
        }

        data.addAll(AlertNotification.getAll());
        // Non-premium users can see the button but cannot press it. The check is repeated on every
        // resume, so a change in premium state shows up on the next return.
        if (MIMHRApplication.getInstance().isPremium()) {
            floatingActionButton.setEnabled(true);
        } else {
            floatingActionButton.setEnabled(false);
        }

        // With no stored entries, the list is hidden and the empty-list text is shown instead. The
        // adapter is notified in both cases.
        if (hasData()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyListMsg.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyListMsg.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean hasData() {
        return data != null && !data.isEmpty();
    }

    private void openAlertNotificationsActivity() {
        // Access means this app's package name appears among the system's enabled notification
        // listener packages.
        if (!hasAccessToNotifications()) {
            showPermissionDialog();
        } else {
            Intent i = new Intent(getContext(), AlertNotificationsActivity.class);
            getActivity().startActivity(i);
        }
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the user to the system notification listener settings to grant
                        // access. Nothing here reopens the activity afterwards, so the button has
                        // to be pressed again.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_alert_notifications_title);
    }

    private boolean hasAccessToNotifications() {
        return NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains(
                getActivity().getPackageName());
    }
}
