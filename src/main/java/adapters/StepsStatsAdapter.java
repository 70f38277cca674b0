/*
 * Lists daily activity records as a date and the raw step count; clicks and delete confirmation
 * come from BaseStatsAdapter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.MiBandActivityData;

import helpers.TimeHelper;

import java.util.Date;

import ui.fragments.BaseStatsFragment;

public class StepsStatsAdapter extends BaseStatsAdapter<MiBandActivityData, StepsStatsAdapter.ViewHolder> {

    private final LayoutInflater inflater;

    public StepsStatsAdapter(BaseStatsFragment<MiBandActivityData, ViewHolder> fragment, Context context) {
        super(fragment, context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    void bindViewHolder(ViewHolder holder, MiBandActivityData entry) {
        Date date = entry.getDate();
        holder.date.setText(TimeHelper.getReadeableDate(date.getTime()));
        // Shown as the plain integer text, with no unit or grouping.
        holder.value.setText(String.valueOf(entry.getSteps()));
    }

    @Override
    ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.steps_stats_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Extending the base holder gives these rows the tap and delete-confirmation handling.
     */
    public class ViewHolder extends BaseStatsAdapter.ViewHolder {
        TextView date;
        TextView value;

        public ViewHolder(View view) {
            super(view);

            date = (TextView) view.findViewById(R.id.stats_date);
            value = (TextView) view.findViewById(R.id.stats_value);
        }

    }
}
