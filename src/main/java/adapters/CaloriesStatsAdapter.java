/*
 * Lists daily activity records as a date and an estimated calorie value; everything else comes
 * from BaseStatsAdapter. The estimate is the record's step count times a fixed AppConfig factor.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.R;

import database.MiBandActivityData;

import helpers.TimeHelper;

import java.util.Date;

import ui.fragments.BaseStatsFragment;

public class CaloriesStatsAdapter extends BaseStatsAdapter<MiBandActivityData, CaloriesStatsAdapter.ViewHolder> {

    private final LayoutInflater inflater;

    public CaloriesStatsAdapter(BaseStatsFragment<MiBandActivityData, ViewHolder> fragment, Context context) {
        super(fragment, context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    void bindViewHolder(ViewHolder holder, MiBandActivityData entry) {
        Date date = entry.getDate();
        holder.date.setText(TimeHelper.getReadeableDate(date.getTime()));
        // The step count is multiplied by the configured factor, so the estimate grows in direct
        // proportion to steps.
        double calories = entry.getSteps()*AppConfig.DUMB_CALORIES_CONSTANT;
        // One decimal in the default locale; for example 123.456 is shown as 123.5.
        holder.value.setText(String.format("%.1f", calories));
    }

    @Override
    ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.calories_stats_list_item, parent, false);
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
