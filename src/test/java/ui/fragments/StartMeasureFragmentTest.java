package ui.fragments;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import com.android.vending.billing.IInAppBillingService;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import googlefit.BaseActivity;

import java.util.Arrays;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;

/** In a class of its own: an app run of an earlier test would also take the "start.measure" taps. */
@RunWith(RobolectricTestRunner.class)
public class StartMeasureFragmentTest {
    private AppRun run;

    @After
    public void free() {
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.clear();
    }

    @Test
    public void measureTapsStartAndStopAMeasurementWhileTheTapsManagerScreenShows() throws Exception {
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.add(BaseActivity.UNLIMITED_MEASURE_PRODUCT_ID);
        run = new AppRun();
        MainActivity main = run.startOn(R.id.taps_manager);
        ((RecyclerView) main.findViewById(R.id.taps_manager_list_view)).getChildAt(3).performClick();
        run.host.run(500);
        shadowOf(main).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.start_measure_switch).performClick();
        main.findViewById(R.id.change_button_tapped_count_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.button_tapped_count_picker)).setValue(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        run.press(4);
        run.await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_START) == 1);
        long stops = heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP);
        run.press(4);
        run.await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP) > stops);
        assertSame(main, run.host.currentActivity());
    }

    private long heartRateScans(byte[] command) {
        return run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID).stream()
                .filter(value -> Arrays.equals(value, command)).count();
    }
}
