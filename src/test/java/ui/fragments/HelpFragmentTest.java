/*
 * Walks a first launch through the thank-you screen, the drawer's help page, the feedback mail and
 * the rate prompt. A host lookup error on the online help makes the web view load the bundled
 * offline page. A late resource that arrives after the page has finished must leave the view
 * enabled. Feedback starts a chooser that wraps a mailto send intent. After one short measurement
 * is started and stopped, the rate dialog is showing.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import ui.activities.ThankYouActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void thankYouOnInstallHelpOfflineFeedbackMailAndRatePromptAfterAMeasurement() {
        AppRun run = new AppRun();
        run.host.launch();
        run.host.run(15000);
        // A first launch is expected to land on the thank-you screen; closing it leads to the main
        // screen.
        assertEquals(ThankYouActivity.class, run.host.currentActivity().getClass());
        run.host.currentActivity().findViewById(R.id.close).performClick();
        run.host.run(500);
        MainActivity main = (MainActivity) run.host.currentActivity();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.help, 0);
        run.host.run(500);
        WebView help = main.findViewById(R.id.web_view);
        String online = shadowOf(help).getLastLoadedUrl();
        WebViewClient client = shadowOf(help).getWebViewClient();
        // The error is raised by calling the web view's client directly, with the URL it last
        // loaded as the failing one.
        client.onReceivedError(help, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", online);
        assertEquals("file:///android_asset/help_offline/index.html", shadowOf(help).getLastLoadedUrl());
        // The page loads, then fetches a late image: help stays tappable.
        client.onPageStarted(help, shadowOf(help).getLastLoadedUrl(), null);
        client.onPageFinished(help, shadowOf(help).getLastLoadedUrl());
        client.onLoadResource(help, "file:///android_asset/help_offline/late.png");
        assertTrue(help.isEnabled());

        drawer.getMenu().performIdentifierAction(R.id.feedback, 0);
        // The feedback action starts a chooser; the mail intent is its EXTRA_INTENT, with a mailto
        // URI and the app's email string as subject.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.email), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        drawer.getMenu().performIdentifierAction(R.id.home, 0);
        run.host.run(500);
        // One queued reading is enough for the short measurement that precedes the rate prompt.
        run.band.heartRates.add(72);
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(2000);
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(500);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The expected title comes from the rate library's own string resource.
        assertEquals(main.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rate).getTitle());
    }
}
