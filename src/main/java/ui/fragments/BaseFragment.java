package ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.elmebex.mimhr.R;

import googlefit.BaseActivity;

/**
 * Base of the fragments that offer premium features: it can show the "this is premium" dialog.
 */
public class BaseFragment extends Fragment {

    protected void showPremiumDialog(String message) {
        premiumDialog(getActivity(), message).show();
    }

    /**
     * Builds the premium dialog; "get premium" starts the purchase of the context, which must be a
     * BaseActivity. The dialog cannot be cancelled, only answered.
     */
    public static AlertDialog.Builder premiumDialog(final Context context, CharSequence message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(R.string.this_is_premium_title);

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.get_premium, (dialog, which) -> {
            dialog.dismiss();
            ((BaseActivity) context).purchase();
        });
        alertDialogBuilder.setNegativeButton(R.string.not_now, (dialog, which) -> dialog.dismiss());
        return alertDialogBuilder;
    }
}
