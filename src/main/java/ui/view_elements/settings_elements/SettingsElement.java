/*
 * Base class for settings rows that holds the context, formats minute counts and limits interval
 * pickers for non-premium users. Its constructor calls the subclass's setup, and both picker
 * helpers share one isOpen flag so only one premium dialog shows at a time.
 */
package ui.view_elements.settings_elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.NumberPicker;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import helpers.PreferencesHelper;

import ui.fragments.BaseFragment;

public abstract class SettingsElement {

    protected Context context;
    protected View containerView;

    // This boolean is for managing multiple alert dialogs, so they can't be shown twice.
    private boolean isOpen = false;

    public SettingsElement(Context context, View containerView){

        this.context = context;

        // setup runs inside this constructor, so it executes before any subclass field
        // initialisers or constructor body.
        setup(containerView);

    }

    public abstract void setup(View containerView);

    /**
     * Splits minutes into hours and leftover minutes: 90 gives "1 h 30 min", 60 gives "1 h " with
     * a trailing space, 45 gives "45 min", and 0 gives the disabled string.
     */
    protected String timeInMinutesToText(int time){

        String text = "";
        if (time == 0) {
            text = context.getString(R.string.disabled);
        } else {
            if (time / 60 != 0) {
                text = String.valueOf(time / 60) + " h ";
            }

            if (time % 60 != 0) {
                text += String.valueOf(time % 60) + " min";
            }
        }

        return text;
    }

    void setupIntervalPickers(final NumberPicker minutes) {

        minutes.setMaxValue(59);
        minutes.setMinValue(1);
        // Premium users keep a free 1 to 59 range with no listener; for others, any change opens
        // the premium dialog and closing it resets the value to 30.
        if (!MIMHRApplication.getInstance().isPremium()) {

            minutes.setOnValueChangedListener((picker, oldValue, newValue) -> {

                if(!isOpen) {

                    isOpen = true;

                    AlertDialog.Builder alertDialogBuilder = BaseFragment.premiumDialog(context, context.getText(R.string.frequency_dialog_premium_message));

                    alertDialogBuilder.setOnDismissListener(dialog -> {
                        isOpen = false;

                        minutes.setValue(30);
                    });

                    alertDialogBuilder.show();
                }
            });
        }
    }

    void setupIntervalPickersForAwakeAssistance(final NumberPicker minutes) {
        minutes.setMaxValue(59);
        minutes.setMinValue(1);

        // Same gate as setupIntervalPickers, but dismissing the dialog resets the value to 1.
        if (!MIMHRApplication.getInstance().isPremium()) {
            minutes.setOnValueChangedListener((picker, oldValue, newValue) -> {

                if(!isOpen) {

                    isOpen = true;

                    AlertDialog.Builder alertDialogBuilder = BaseFragment.premiumDialog(context, context.getText(R.string.frequency_dialog_premium_message));

                    alertDialogBuilder.setOnDismissListener(dialog -> {
                        isOpen = false;

                        minutes.setValue(1);
                    });

                    alertDialogBuilder.show();
                }
            });
        }
    }

    protected void showConfirmationDialog(String message){

        Snackbar snackbar = Snackbar.make(containerView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    protected PreferencesHelper getPreferences(){
        return MIMHRApplication.getInstance().getPreferences();
    }
}
