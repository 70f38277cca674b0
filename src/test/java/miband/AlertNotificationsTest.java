/*
 * Checks the path from a posted Android notification to an alert written on the band's new-alert
 * characteristic. The first test marks the app premium and enables AlertNotificationsService as a
 * notification listener. It then installs a fake WhatsApp package with a launcher entry and picks
 * it through the notifications screen and the chooser activity. Only after that does it post
 * notifications straight to the running service. The second test sends the band's broadcast from
 * another package's context and expects no write. install, name and posted are the shared helpers.
 */
package miband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.List;

import miband.api.MiBand;
import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppRun;
import ui.activities.AlertNotificationsActivity;

@RunWith(RobolectricTestRunner.class)
public class AlertNotificationsTest {

    @Test
    public void notificationsOfAChosenAppReachTheBandAsAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the default shared preferences before AppRun starts the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.IS_PREMIUM, true).apply();
        // The enabled_notification_listeners setting holds the flattened component names of
        // enabled listeners, so this entry switches the app's service on.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, AlertNotificationsService.class).flattenToString());
        install("com.whatsapp", "WhatsApp");
        AppRun run = new AppRun();
        MainActivity main = run.start();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.notifications, 0);
        run.host.run(500);
        main.findViewById(R.id.floating_action_button).performClick();
        run.host.run(1000);
        Activity choose = run.host.currentActivity();
        assertTrue(choose instanceof AlertNotificationsActivity);
        RecyclerView apps = choose.findViewById(R.id.apps_list);
        // Clicks every row labelled WhatsApp; if no row matches, nothing is chosen and the count
        // assertion below fails.
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (name(apps, i).equals("WhatsApp")) {
                apps.getChildAt(i).performClick();
            }
        }
        run.host.run(1000);
        RecyclerView chosen = main.findViewById(R.id.apps_list);
        // The main screen's list must then hold exactly the chosen app.
        assertEquals(1, chosen.getChildCount());
        assertEquals("WhatsApp", name(chosen, 0));

        AlertNotificationsService service = run.host.service(AlertNotificationsService.class);
        // Three posts: a plain one from the chosen app, an ongoing one from it, and one from an
        // unchosen package. Only a single write with the bytes asserted below may result.
        service.onNotificationPosted(posted("com.whatsapp", false));
        service.onNotificationPosted(posted("com.whatsapp", true));
        service.onNotificationPosted(posted("com.other", false));
        run.host.run(1000);
        List<byte[]> alerts = run.band.written(MiBandUUID.UUID_CHARACTERISTIC_NEW_ALERT);
        assertEquals(1, alerts.size());
        assertArrayEquals(new byte[]{(byte) 0xfa, 1, 7}, alerts.get(0));
    }

    @Test
    public void anotherAppsBroadcastWritesNothingToTheBand() throws Exception {
        install("com.other", "Other");
        AppRun run = new AppRun();
        run.start();
        Context other = RuntimeEnvironment.getApplication().createPackageContext("com.other", 0);
        // The action is built from MiBand's package plus its class name, and the extras carry a
        // characteristic and a value, as a write request would.
        other.sendBroadcast(new Intent(MiBand.class.getPackage() + "." + MiBand.class.getName())
                .putExtra("CHARACTERISTICS", MiBandUUID.UUID_CHARACTERISTIC_NEW_ALERT)
                .putExtra("VALUE", new byte[]{(byte) 0xfa, 1, 7}));
        run.host.run(1000);
        // No write on the characteristic shows that the broadcast from com.other was not acted on.
        assertEquals(0, run.band.written(MiBandUUID.UUID_CHARACTERISTIC_NEW_ALERT).size());
    }

    private static String name(RecyclerView list, int row) {
        // Row indexes count the RecyclerView's laid-out children, not adapter positions, so only
        // rows on screen can be found.
        return ((TextView) list.getChildAt(row).findViewById(R.id.files_browser_list_item_name)).getText().toString();
    }

    /**
     * Registers the package with the shadow package manager, then adds a ResolveInfo, named
     * packageName + ".Main", that queries for MAIN/LAUNCHER activities will return.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private static StatusBarNotification posted(String packageName, boolean ongoing) {
        Notification notification = new Notification();
        // FLAG_ONGOING_EVENT marks the case the first test expects never to reach the band.
        if (ongoing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // Package and op package are both the given name; id 1, no tag, the current user, posted
        // now.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
