/*
 * Shows the progress of a watchface update, driven entirely by EventBus events. Progress
 * percentages update a label, and a final success or failure state swaps the progress bar for an
 * icon and reveals a finish button. The activity is subscribed only between onResume and onPause,
 * so events posted while it is paused are never seen. The done flag records that a final state
 * arrived, so a later disconnect does not replace a success with the failure view.
 */
package ui.activities;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ble.communication.uievents.BLEDeviceDisconnected;

import com.elmebex.mimhr.R;

import miband.events.FirmwareUpdateStateChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchfaceUpdateActivity extends AppCompatActivity {

    AppCompatButton finishBtn;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.watchface_udpdate_title);
        }

        setContentView(R.layout.activity_watchface_update);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        finishBtn = (AppCompatButton) findViewById(R.id.finish_button);
        // Views are null-checked throughout, so a layout that lacks one of them simply skips that
        // update.
        if (finishBtn != null) {
            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }


    private void watchfaceUpdateDone() {
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.watchface_progress);
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        AppCompatImageView doneIcon = (AppCompatImageView) findViewById(R.id.done_icon);

        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        if (label1 != null)
            label1.setText(R.string.watchface_update_done);

        if (label2 != null)
            label2.setVisibility(View.GONE);

        if (doneIcon != null)
            doneIcon.setVisibility(View.VISIBLE);

        if (finishBtn != null)
            finishBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the same changes as the success view but with the failure text and icon; it is also
     * used when the device disconnects before a final state arrives.
     */
    private void watchfaceUpdateFailed() {
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.watchface_progress);
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        AppCompatImageView failIcon = (AppCompatImageView) findViewById(R.id.fail_icon);

        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        if (label1 != null)
            label1.setText(R.string.watchface_update_failed);

        if (label2 != null)
            label2.setVisibility(View.GONE);

        if (failIcon != null)
            failIcon.setVisibility(View.VISIBLE);

        if (finishBtn != null)
            finishBtn.setVisibility(View.VISIBLE);
    }


    /**
     * Only label1 changes; for progress 57 it reads the in-progress text followed by " 57%".
     */
    private void watchfaceUpdateProgressChange(int progress) {
        TextView label1 = (TextView) findViewById(R.id.label1);

        if (label1 != null)
            label1.setText(getString(R.string.watchface_update_in_progress) + " " + progress + "%");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keep the calls paired, since
        // EventBus throws when the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * MAIN mode delivers events on the UI thread, which the view updates require. States 101 and
     * 102 are final, 0 to 100 are progress percentages, and any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateStateChange(FirmwareUpdateStateChangeEvent event) {
        switch (event.state) {
            // update finished successfully
            case FirmwareUpdateStateChangeEvent.DONE:
                done = true;
                watchfaceUpdateDone();
                break;
            // update failed
            case FirmwareUpdateStateChangeEvent.FAIL:
                done = true;
                watchfaceUpdateFailed();
                break;
            default:
                if (event.state >= 0 && event.state <= 100)
                    watchfaceUpdateProgressChange(event.state);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDisconnected(BLEDeviceDisconnected event) {
        // After a final state, a disconnect is expected and leaves the shown result alone.
        if (!done) {
            watchfaceUpdateFailed();
        }
    }
}
