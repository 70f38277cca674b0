/*
 * Tests the band-language screen. The save button stays disabled for a free user, and a premium
 * user's choice is written to the band's language characteristic. A choice saved while Bluetooth
 * is off must reach the band after the adapter comes back on. saveLanguage reopens the screen by
 * way of home before each pick and returns only the newest write.
 */
package ui.view_elements.settings_elements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.Spinner;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.List;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LanguageAssistanceTest {

    @Test
    public void aPremiumUserSetsTheBandsLanguage() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        drawer.performIdentifierAction(R.id.change_language, 0);
        run.host.run(500);
        // IS_PREMIUM has not been set yet, so saving is unavailable.
        assertFalse(main.findViewById(R.id.language_save_button).isEnabled());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(AppConfig.IS_PREMIUM, true).apply();
        // Spinner row 7 is the German entry.
        assertArrayEquals(LanguageAssistance.GERMAN, saveLanguage(run, main, drawer, 7));
        // Simplified Chinese goes with China's region code.
        assertArrayEquals(new byte[]{0x06, 0x17, 0x00, 'z', 'h', '_', 'C', 'N'}, saveLanguage(run, main, drawer, 5));
    }

    /** Opens the language screen anew (a chosen spinner row takes a fresh layout), saves the row; returns what the band got last. */
    private static byte[] saveLanguage(AppRun run, MainActivity main, Menu drawer, int position) {
        drawer.performIdentifierAction(R.id.home, 0);
        run.host.run(500);
        drawer.performIdentifierAction(R.id.change_language, 0);
        run.host.run(500);
        ((Spinner) main.findViewById(R.id.languages_spinner)).setSelection(position);
        run.host.run(500);
        main.findViewById(R.id.language_save_button).performClick();
        run.host.run(1000);
        List<byte[]> sent = run.band.written(MiBandUUID.CONFIGURATION_LANGUAGE);
        // Earlier saves stay in the list, so the last entry is the one this save produced.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void aLanguageChosenBeforeTheBandConnectsReachesItOnceConnected() {
        AppRun run = new AppRun();
        // With the adapter off, the save cannot reach the band, so the choice has to be kept until
        // the adapter is on.
        BluetoothAdapter.getDefaultAdapter().disable();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.IS_PREMIUM, true).apply();
        MainActivity main = run.startOn(R.id.change_language);
        ((Spinner) main.findViewById(R.id.languages_spinner)).setSelection(7);
        run.host.run(500);
        main.findViewById(R.id.language_save_button).performClick();
        run.host.run(1000);

        BluetoothAdapter.getDefaultAdapter().enable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The state change is broadcast by the test itself, and 15 s are run so that the reconnect
        // and the pending write can complete.
        run.host.run(15000);
        List<byte[]> sent = run.band.written(MiBandUUID.CONFIGURATION_LANGUAGE);
        assertArrayEquals(LanguageAssistance.GERMAN, sent.get(sent.size() - 1));
    }
}
