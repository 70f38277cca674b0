/*
 * Shows a list of alert-notification apps in a RecyclerView, one inflated row per entry with name,
 * icon and an enable switch. onBindViewHolder copies each entry's state into a ViewHolder, and the
 * ViewHolder turns taps, long presses and switch changes into calls on a single optional
 * ItemInteractionListener, passing the row's adapter position. The AppListType given at
 * construction decides which controls each row offers: SELECT hides the switch, and only DETAILS
 * answers long presses.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.AlertNotification;

import java.util.List;

public class AppsListAdapter extends RecyclerView.Adapter<AppsListAdapter.ViewHolder> {

    private List<AlertNotification> appsList;
    private Context context;
    /**
     * Optional; every event handler checks it for null, so events before a listener is set are
     * dropped.
     */
    private ItemInteractionListener listener;
    /**
     * Fixed at construction because it is read only while a ViewHolder is built, so changing it
     * later would not affect rows that already exist.
     */
    private final AppListType type;

    public AppsListAdapter(List<AlertNotification> appsList, Context context, AppListType type) {
        this.appsList = appsList;
        this.context = context;
        this.type = type;
    }

    @Override
    public AppsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list_item, parent, false);

        return new AppsListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppsListAdapter.ViewHolder holder, int position) {
        AlertNotification appItem = appsList.get(position);
        holder.setName(appItem.getName());
        // A cached icon is used first; loadIcon with the context is the fallback for entries that
        // hold none yet.
        Drawable appIcon = appItem.getIcon();
        if(appIcon == null){
            appIcon = appItem.loadIcon(context);
        }
        // When no icon is available, setIcon clears the icon the recycled view last showed.
        holder.setIcon(appIcon);
        // SwitchCompat.setChecked runs the switch's change listener whenever the state actually
        // changes, so binding a recycled row can report onEnableChange for this row's position.
        holder.setChecked(appItem.isActive());
    }

    @Override
    public int getItemCount() {
        return appsList.size();
    }

    /**
     * Inner (non-static) class, so its handlers read the adapter's current listener and type
     * fields when they run.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        SwitchCompat enableSwitch;

        ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.files_browser_list_item_name);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            enableSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_enable);
            // In SELECT mode the switch is hidden, but its change listener below is still
            // attached.
            if(type == AppListType.SELECT) {
                enableSwitch.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the tap happens; during a removal animation it
                        // can be RecyclerView.NO_POSITION, which is passed on unchanged.
                        listener.onClick(getAdapterPosition());
                    }
                }
            });
            if(type == AppListType.DETAILS) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onLongClick(getAdapterPosition());
                        }
                        // Returning true consumes the long press even without a listener, so the
                        // ordinary click does not also fire.
                        return true;
                    }
                });
            }
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.onEnableChange(getAdapterPosition(), isChecked);
                    }
                }
            });
        }

        public void setChecked(boolean checked) {
            enableSwitch.setChecked(checked);
        }

        public void setName(String name){
            this.name.setText(name);
        }

        public void setIcon(Drawable drawable) {
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Holders read the listener field at event time, so setting it after rows exist still takes
     * effect.
     */
    public void setOnItemInteractionListener(ItemInteractionListener listener) {
        this.listener = listener;
    }

    public interface ItemInteractionListener {
        void onClick(int position);
        void onLongClick(int position);
        void onEnableChange(int position, boolean enabled);
    }
}
