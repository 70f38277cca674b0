/*
 * Drives the taps manager screen through MainActivity as a user would, under Robolectric. The
 * first test puts the unlimited-measure product in the billing hook's owned set so the actions can
 * be switched on. It then opens list rows 0, 2 and 7 in turn, grants the runtime permission each
 * switch asks for, and checks the stored tap counts. The second test runs without that product and
 * finds the find-phone switch disabled. The owned set is static, so free() empties it after every
 * test; without that, the product added in the first test would still be owned in the second.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.ContactsEntryForCallFragment;

import googlefit.BaseActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class TapsManagerFragmentTest {

    @After
    public void free() {
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.clear();
    }

    @Test
    public void theDrawerOpensTheTapsManagerWhoseScreensSwitchActionsAndSetTheirTapCounts() {
        // Owning this product is what makes the user paid in this test;
        // aFreeUserCannotSwitchTheActionsOn depends on it being absent.
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.add(BaseActivity.UNLIMITED_MEASURE_PRODUCT_ID);
        AppRun run = new AppRun();
        MainActivity main = run.startOn(R.id.taps_manager);
        RecyclerView rows = main.findViewById(R.id.taps_manager_list_view);
        // Eight actions are listed. getChildAt counts the rows laid out now, so it is used only
        // for rows near the top.
        assertEquals(8, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        run.host.run(500);

        SwitchCompat playMusic = main.findViewById(R.id.play_music_switch);
        playMusic.performClick();
        // The first click only asks for storage access, so the switch stays off until the grant
        // comes back.
        assertFalse(playMusic.isChecked());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant alone does not reach the activity; the test passes it the result with the
        // fragment's own request code, and only then does the switch turn on.
        main.onRequestPermissionsResult(PlayMusicFragment.PLAY_MUSIC_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(playMusic.isChecked());
        assertTrue(MIMHRApplication.getInstance().isPlayMusicEnabled());

        main.findViewById(R.id.change_button_tapped_count_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.button_tapped_count_picker)).setValue(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        // 1 is only the fallback given to getInt, so reading 3 proves the picker's value was
        // written under play_music_tapped_count.
        assertEquals(3, MIMHRApplication.getInstance().getPreferences().getInt("play_music_tapped_count", 1));
        assertEquals("3", ((TextView) main.findViewById(R.id.tapped_count)).getText().toString());

        main.onBackPressed();
        run.host.run(500);
        rows.getChildAt(2).performClick();
        run.host.run(500);
        shadowOf(main).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is already granted, yet the click still requests it together with
        // ANSWER_PHONE_CALLS and leaves rejection off.
        main.findViewById(R.id.reject_call_switch).performClick();
        assertFalse(MIMHRApplication.getInstance().isRejectCallEnabled());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        main.onBackPressed();
        run.host.run(500);
        // Row 7 may lie below the visible rows, so the list is scrolled first and the row is then
        // found by adapter position rather than by child index.
        rows.scrollToPosition(7);
        run.host.run(500);
        rows.findViewHolderForAdapterPosition(7).itemView.performClick();
        run.host.run(500);
        shadowOf(main).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.call_switch).performClick();
        // CALL_PHONE was granted just before the click, so this switch turns on at once, without a
        // request round trip.
        assertTrue(MIMHRApplication.getInstance().isCallEnabled());
        // A contact without a number: the dialog's message, and no contact.
        main.findViewById(R.id.floating_action_button).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Anna");
        // With only a name entered, confirming is refused: a snackbar asks for a number and the
        // contacts table stays empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.host.run(500);
        TextView message = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(main.getString(R.string.enter_number), message.getText().toString());
        assertEquals(0, ContactsEntryForCallFragment.getAll().size());
        main.findViewById(R.id.change_button_tapped_count_container).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.button_tapped_count_picker)).setValue(9);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        // The call screen keeps its count under its own key, call_tapped_count, whose fallback is
        // 8; reading 9 shows the picker's value was saved.
        assertEquals(9, MIMHRApplication.getInstance().getPreferences().getInt("call_tapped_count", 8));
    }

    @Test
    public void aFreeUserCannotSwitchTheActionsOn() {
        AppRun run = new AppRun();
        MainActivity main = run.startOn(R.id.taps_manager);
        ((RecyclerView) main.findViewById(R.id.taps_manager_list_view)).getChildAt(4).performClick();
        run.host.run(500);
        // With no owned product, the find-phone switch is disabled and the free-version notice is
        // shown instead.
        assertFalse(main.findViewById(R.id.find_phone).isEnabled());
        assertEquals(main.getString(R.string.find_phone_free), ((TextView) main.findViewById(R.id.freeVersionInfo)).getText().toString());
    }
}
