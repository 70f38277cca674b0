/*
 * Shows purchase and restore buttons that hand off to MainActivity's purchase() and isPurchased(),
 * so the fragment must be hosted by MainActivity. When the app already reports premium as the view
 * is created, or a successful result arrives for request 1001, the buttons and divider are hidden
 * and the already-bought notice is shown.
 */
package ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

public class GoPremiumFragment extends MihrFragment {

    Button purchase;
    Button restore;

    public static GoPremiumFragment newInstance() {
        return new GoPremiumFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go_premium, container, false);
        // Hiding runs before the listeners are attached, so hidden buttons still get click
        // handlers but cannot be reached.
        if(MIMHRApplication.getInstance().isPremium()){
            hidePurchaseButton(view);
        }
        initPurchaseButton(view);
        initRestoreButton(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled result leaves the view unchanged.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            hidePurchaseButton(getView());
        }
    }

    private void initRestoreButton(View view) {
        restore = view.findViewById(R.id.restoreButton);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).isPurchased();
            }
        });
    }

    private void initPurchaseButton(View view) {
        purchase = view.findViewById(R.id.buy_button);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).purchase();
            }
        });
    }

    /**
     * Looks the buttons up again from the given view, so it also works with getView() after a
     * purchase result. The purchase button becomes GONE and frees its space, while the restore
     * button and divider stay INVISIBLE and keep theirs.
     */
    private void hidePurchaseButton(View view) {
        purchase = view.findViewById(R.id.buy_button);
        restore = view.findViewById(R.id.restoreButton);
        purchase.setVisibility(View.GONE);
        restore.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.restore_divider).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.premium_already_bought).setVisibility(View.VISIBLE);
    }

    @Override
    public String getTitle() {
        return getString(R.string.premium_title);
    }
}
