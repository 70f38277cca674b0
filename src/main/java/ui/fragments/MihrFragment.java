package ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the screens shown in MainActivity. It sets the toolbar title from getTitle on every
 * resume, lets subclasses add options menu items, and keeps subclasses with @Subscribe methods
 * registered on the EventBus from onCreate to onDestroy, so events reach them before their view
 * exists and while they are in the background.
 */
public abstract class MihrFragment extends BaseFragment {

    public abstract String getTitle();

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (hasSubscribers() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setTitle(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Shows the free-tier text in the view's freeVersionInfo line while the user is not premium,
     * and hides the line for premium users.
     */
    public void setPremiumText(String text) {
        TextView premiumText = (TextView) getView().findViewById(R.id.freeVersionInfo);
        if (MIMHRApplication.getInstance().isPremium()) {
            premiumText.setVisibility(View.GONE);
        } else {
            premiumText.setText(text);
            premiumText.setVisibility(View.VISIBLE);
        }
    }

    // EventBus throws when a class without public @Subscribe methods registers.
    private boolean hasSubscribers() {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }
}
