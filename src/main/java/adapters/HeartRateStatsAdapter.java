/*
 * Lists recorded heart-rate sessions, with the date, the average heart rate and markers for the
 * currently active session and for sessions that have more than one item. Binding asks
 * UICommunicationService for its current session and compares ids to decide whether the active
 * marker shows. Clicks and delete confirmation come from BaseStatsAdapter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.SessionEntry;

import miband.UICommunicationService;

import ui.fragments.BaseStatsFragment;

public class HeartRateStatsAdapter extends BaseStatsAdapter<SessionEntry, HeartRateStatsAdapter.ViewHolder> {

    private final LayoutInflater inflater;


    public HeartRateStatsAdapter(BaseStatsFragment<SessionEntry, ViewHolder> fragment, Context context) {
        super(fragment, context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    void bindViewHolder(ViewHolder holder, SessionEntry sessionEntry) {
        try {
            // A missing service or current session throws NullPointerException, which hides the
            // active marker, as the recycled view may still show it.
            if (UICommunicationService.getInstance().getCurrentSessionEntry().getId().equals(sessionEntry.getId())) {
                holder.active.setVisibility(View.VISIBLE);
            } else {
                holder.active.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            // no communication service or no current session
            holder.active.setVisibility(View.GONE);
        }

        // Date and heart rate are set only when the layout provides those views.
        if(holder.date != null)
            holder.date.setText(sessionEntry.getDate());
        if (holder.hr != null)
            holder.hr.setText(String.valueOf(sessionEntry.getAverageHeartRate()));

        // items() is called on every bind. A session with one item hides the average (GONE) and
        // hides the arrow while keeping its space (INVISIBLE).
        if (sessionEntry.items().size() > 1) {
            holder.avg.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.avg.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        // All rows use the same layout whatever the view type.
        View view = inflater.inflate(R.layout.heart_rate_stats_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Extending the base holder gives these rows the tap and delete-confirmation handling.
     */
    public class ViewHolder extends BaseStatsAdapter.ViewHolder {
        TextView date;
        TextView hr;
        TextView avg;
        ImageView arrow;
        TextView active;

        public ViewHolder(View view) {
            super(view);

            date = (TextView) view.findViewById(R.id.stats_date);
            hr = (TextView) view.findViewById(R.id.stats_heart_rate);
            avg = (TextView) view.findViewById(R.id.stats_avg);
            arrow = (ImageView) view.findViewById(R.id.stats_list_arrow);
            active = (TextView) view.findViewById(R.id.active_session);
        }

    }

}
