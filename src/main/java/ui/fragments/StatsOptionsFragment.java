/*
 * A bottom-sheet dialog that lets the user pick the date range for statistics: either one of three
 * preset ranges or a custom span chosen with two date pickers. setupDialog inflates the layout,
 * shows the title stored by setTitle, and wires every control through setupDataChangeView. It also
 * attaches a sheet callback so that swiping the sheet hidden dismisses the dialog. Every accepted
 * choice goes through setDataRange, which hands the range to the parent fragment and closes the
 * sheet. setTitle must be called before the dialog is set up, because the title is read only
 * there.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elmebex.mimhr.R;

import database.SessionEntry;
import database.calculations.CustomDataRange;
import database.calculations.DataRange;
import database.calculations.DayDataRange;
import database.calculations.MonthDataRange;
import database.calculations.WeekDataRange;

import helpers.TimeHelper;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import ui.interfaces.StatsOptionsListener;

public class StatsOptionsFragment extends BottomSheetDialogFragment {

    private String title;
    View changeDataView;
    /**
     * Holds the last preset range built by reflection; custom ranges are passed straight to
     * setDataRange and never stored here.
     */
    DataRange dataRange;

    /**
     * Without this callback, a sheet dragged fully down would leave the dialog fragment open with
     * nothing visible.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The view is inflated with no parent and only gets one at setContentView, so its layout
        // params can be read only after that call.
        View view = View.inflate(getContext(), R.layout.fragment_stats_options, null);
        ((TextView)view.findViewById(R.id.fragment_title)).setText(title);
        setupDataChangeView(view);
        dialog.setContentView(view);
        // The parent is the sheet container inside a CoordinatorLayout, and its behavior is the
        // BottomSheetBehavior that receives the callback; the instanceof test also rules out null.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void setupDataChangeView(View view) {
        changeDataView = view.findViewById(R.id.change_date);
        // Each date row is an included layout, and its inner editText is the field that shows the
        // chosen date.
        final EditText dateFrom = view.findViewById(R.id.date_from).findViewById(R.id.editText);
        final EditText dateTo = (EditText) view.findViewById(R.id.date_to).findViewById(R.id.editText);
        dateFrom.setHint(getString(R.string.date_from));
        dateTo.setHint(getString(R.string.date_to));
        // Both calendars start at the current time; they hold the picked dates and also supply
        // each picker's initial date.
        final Calendar fromCalendar = Calendar.getInstance();
        final Calendar toCalendar = Calendar.getInstance();
        // The fixed US locale keeps month names in English whatever the device language, giving a
        // full month name, a two-digit day and a four-digit year.
        final SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

        // Only year, month and day are overwritten; the Show button takes whole days.
        DatePickerDialog.OnDateSetListener dateFromListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateFrom.setText(sdf.format(fromCalendar.getTime()));
            }
        };

        DatePickerDialog.OnDateSetListener dateToListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateTo.setText(sdf.format(toCalendar.getTime()));

            }
        };

        dateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateFromListener, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH));
                // Clears any error set by the Show button once the user starts picking again.
                dateFrom.setError(null);
                try {
                    // The from picker may go one day beyond the last entry's start and one day
                    // before the first entry's start; if an entry is missing, the dereference
                    // throws, the exception is printed and that limit stays unset.
                    dialog.getDatePicker().setMaxDate(SessionEntry.getLastEntry().start + DateUtils.DAY_IN_MILLIS);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    dialog.getDatePicker().setMinDate(SessionEntry.getFirstEntry().start - DateUtils.DAY_IN_MILLIS);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                dialog.show();
            }
        });

        dateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateToListener, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH),
                        toCalendar.get(Calendar.DAY_OF_MONTH));
                dateTo.setError(null);
                // Unlike the from picker, the to picker is bounded exactly by the first and last
                // entry starts, with no day of margin, and null checks replace exception catching.
                SessionEntry last = SessionEntry.getLastEntry();
                if (last != null) {
                    dialog.getDatePicker().setMaxDate(last.start);
                }
                SessionEntry first = SessionEntry.getFirstEntry();
                if (first != null) {
                    dialog.getDatePicker().setMinDate(first.start);
                }

                dialog.show();
            }
        });
        // Maps each preset button id to a range class; every class here must have a public
        // constructor taking a Context, because it is looked up by reflection on click.
        final HashMap<Integer, Class> definedDataRangesButtons = new HashMap<>();
        definedDataRangesButtons.put(R.id.data_range_today, DayDataRange.class);
        definedDataRangesButtons.put(R.id.data_range_last_week, WeekDataRange.class);
        definedDataRangesButtons.put(R.id.data_range_last_month, MonthDataRange.class);
        for(Integer buttonId : definedDataRangesButtons.keySet()) {
            Button button = view.findViewById(buttonId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Class dataRangeClass = definedDataRangesButtons.get(buttonId);
                    try {
                        // If lookup or construction fails, the exception is only printed,
                        // setDataRange is not reached and the sheet stays open.
                        Constructor cons = dataRangeClass.getConstructor(Context.class);
                        dataRange = (DataRange) cons.newInstance(getActivity());
                        setDataRange(dataRange);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refresh();
                }
            });
        }
        final Button applyButton = view.findViewById(R.id.data_view_show);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A range is accepted only when both fields hold text; otherwise both fields get
                // an error mark and a toast explains why.
                if (dateFrom.getText().length() == 0 || dateTo.getText().length() == 0) {
                    dateFrom.setError(getString(R.string.select_data_range));
                    dateTo.setError(getString(R.string.select_data_range));
                    Toast.makeText(getActivity(), getString(R.string.select_data_range), Toast.LENGTH_LONG).show();
                } else {
                    // Uses the calendars, not the field text, from the start of the first picked
                    // day to the end of the last.
                    setDataRange(new CustomDataRange(TimeHelper.getBegginingOf(fromCalendar.getTime()).getTime(), TimeHelper.getEndOf(toCalendar.getTime()).getTime(), getActivity()));
                    refresh();
                }
            }
        });
    }

    private void refresh() {
    }

    /**
     * The sheet must be shown as a child of a fragment that implements StatsOptionsListener, since
     * the parent is cast without a check before it is notified and the sheet dismissed.
     */
    private void setDataRange(DataRange dataRange) {
        StatsOptionsListener listener = (StatsOptionsListener) getParentFragment();
        listener.dateSelected(this, dataRange);
        dismiss();
    }

}
