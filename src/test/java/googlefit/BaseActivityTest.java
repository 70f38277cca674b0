/*
 * Checks premium access through the billing hook. With no product owned, buying and restoring
 * leave the safety-circle control disabled; once the hook lists the unlimited-measure product,
 * restoring enables the control and hides the buy button.
 */
package googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @After
    public void ownNothing() {
        // The owned list is static and outlives the test, so it is emptied here so that no later
        // test starts out owning a product.
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.clear();
    }

    @Test
    public void buyingAndRestoringKeepAFreeUserFreeUntilTheStoreReportsThePurchase() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.premium, 0);
        run.host.run(500);
        main.findViewById(R.id.buy_button).performClick();
        run.host.run(500);
        // The buy click leaves the main activity in front; no purchase screen has replaced it.
        assertSame(main, run.host.currentActivity());
        main.findViewById(R.id.restoreButton).performClick();
        drawer.getMenu().performIdentifierAction(R.id.safety_circle, 0);
        run.host.run(500);
        assertFalse(main.findViewById(R.id.security_circle).isEnabled());

        // From here on the store reports the product as owned, and restoring is what must pick it
        // up.
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.add(BaseActivity.UNLIMITED_MEASURE_PRODUCT_ID);
        drawer.getMenu().performIdentifierAction(R.id.premium, 0);
        run.host.run(500);
        main.findViewById(R.id.restoreButton).performClick();
        drawer.getMenu().performIdentifierAction(R.id.safety_circle, 0);
        run.host.run(500);
        assertTrue(main.findViewById(R.id.security_circle).isEnabled());
        drawer.getMenu().performIdentifierAction(R.id.premium, 0);
        run.host.run(500);
        assertEquals(View.GONE, main.findViewById(R.id.buy_button).getVisibility());
    }
}
