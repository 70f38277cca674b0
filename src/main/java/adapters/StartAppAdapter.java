/*
 * Shows the start-app entries, one row per entry with name and icon, and can delete an entry by
 * position from both the database and the list. The row layout includes an enable switch, but
 * every holder hides it whatever AppListType is given. Taps, DETAILS-mode long presses and switch
 * changes go to an optional ItemInteractionListener with the row's adapter position.
 */
package adapters;

import activeandroid.query.Delete;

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

import database.StartAppEntry;

import java.util.List;

public class StartAppAdapter extends RecyclerView.Adapter<StartAppAdapter.ViewHolder>{

    /**
     * The caller's list is stored by reference and delete removes from it in place.
     */
    private List<StartAppEntry> appsList;
    private Context context;
    private ItemInteractionListener listener;
    private final AppListType type;

    public StartAppAdapter(List<StartAppEntry> appsList, Context context, AppListType type) {
        this.appsList = appsList;
        this.context = context;
        this.type = type;
    }

    // Remove the item at the given position from the database and the list
    public void delete(int position) {

        // The database row is deleted by id before the list item, because the id is read from the
        // list entry.
        new Delete().from(StartAppEntry.class).where("id=?",appsList.get(position).getId()).execute();

        appsList.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed position onward so the shifted entries show correctly.
        notifyItemRangeChanged(position, appsList.size());
    }

    @Override
    public StartAppAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.start_app_list_item, parent, false);

        return new StartAppAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StartAppAdapter.ViewHolder holder, int position) {
        // Reads the holder's adapter position instead of the position argument.
        StartAppEntry appItem = appsList.get(holder.getAdapterPosition());
        holder.setName(appItem.getName());
        Drawable appIcon = appItem.getIcon();
        if(appIcon == null){
            appIcon = appItem.loadIcon(context);
        }
        // When no icon can be found the view is left as it is, so a recycled row keeps the icon of
        // the entry it showed before.
        if(appIcon != null) {
            holder.setIcon(appIcon);
        }
        // setChecked runs the change listener when the state changes, so binding can report
        // onEnableChange even though the switch is hidden.
        holder.setChecked(appItem.isActive());
    }

    @Override
    public int getItemCount() {
        return appsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        SwitchCompat enableSwitch;

        ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.files_browser_list_item_name);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            enableSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_enable);

            // Hidden in every row, whatever the type is.
            enableSwitch.setVisibility(View.GONE);
            if(type == AppListType.SELECT) {
                enableSwitch.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at tap time and can be RecyclerView.NO_POSITION
                        // while a row is being removed.
                        listener.onClick(getAdapterPosition());
                    }
                }
            });
            // Only DETAILS rows answer long presses; returning true consumes the press so the
            // click does not also fire.
            if(type == AppListType.DETAILS) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onLongClick(getAdapterPosition());
                        }
                        return true;
                    }
                });
            }
            // Attached even though the switch is hidden; it still fires on programmatic setChecked
            // changes.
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
     * Holders read this field when events occur, so setting it after rows exist still takes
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
