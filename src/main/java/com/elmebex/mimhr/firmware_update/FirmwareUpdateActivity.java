/*
 * Shows the progress and outcome of a firmware update, driven by EventBus events. States 0 to 100
 * update a percentage label, 101 switches to the done view and 102 to the failed view. A device
 * disconnect also shows the failed view unless 101 has already arrived. The activity subscribes
 * only between onResume and onPause, so events posted while it is paused are never shown.
 */
package com.elmebex.mimhr.firmware_update;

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

public class FirmwareUpdateActivity extends AppCompatActivity {
    AppCompatButton finishBtn;
    /**
     * Set only by state 101 and read only on disconnect, so that a disconnect after a finished
     * update does not replace the done view with a failure.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_firmware_update);
        }
        setContentView(R.layout.activity_firmware_update);
        // The flag lasts while this window is shown, so the screen does not time out during a long
        // transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        finishBtn = (AppCompatButton) findViewById(R.id.finish_button);
        // Each view lookup here and below is null-checked, so a layout without one of these ids
        // still works; the finish button behaves like back.
        if (finishBtn != null) {
            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The done and failed views differ only in label text and which icon appears. Both hide the
     * progress bar and the second label, and both show the finish button.
     */
    private void firmwareUpdateDone() {
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.firmware_progress);
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        AppCompatImageView doneIcon = (AppCompatImageView) findViewById(R.id.done_icon);

        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        if (label1 != null)
            label1.setText(R.string.firmware_update_done);

        if (label2 != null)
            label2.setVisibility(View.GONE);

        if (doneIcon != null)
            doneIcon.setVisibility(View.VISIBLE);

        if (finishBtn != null)
            finishBtn.setVisibility(View.VISIBLE);
    }

    private void firmwareUpdateFailed() {
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.firmware_progress);
        TextView label1 = (TextView) findViewById(R.id.label1);
        TextView label2 = (TextView) findViewById(R.id.label2);
        AppCompatImageView failIcon = (AppCompatImageView) findViewById(R.id.fail_icon);

        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        if (label1 != null)
            label1.setText(R.string.firmware_update_failed);

        if (label2 != null)
            label2.setVisibility(View.GONE);

        if (failIcon != null)
            failIcon.setVisibility(View.VISIBLE);

        if (finishBtn != null)
            finishBtn.setVisibility(View.VISIBLE);
    }

    private void firmwareUpdateProgressChange(int progress) {
        TextView label1 = (TextView) findViewById(R.id.label1);

        if (label1 != null)
            label1.setText( getString(R.string.firmware_update_in_progress) + " " + String.valueOf(progress) + "%" );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration pairs with the unregister in onPause; registering twice without it would
        // make EventBus throw.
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
        }
        // Home acts like back and is then still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateStateChange(FirmwareUpdateStateChangeEvent event) {
        // The state mixes two kinds of value in one int: 0 to 100 are percentages, while 101 and
        // 102 are the done and failed codes.
        switch (event.state) {
            case FirmwareUpdateStateChangeEvent.DONE:
                done = true;
                firmwareUpdateDone();
                break;
            case FirmwareUpdateStateChangeEvent.FAIL:
                firmwareUpdateFailed();
                break;
            default:
                // Values outside 0 to 102 are ignored.
                if (event.state >= 0 && event.state <= 100) {
                    firmwareUpdateProgressChange(event.state);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDisconnected(BLEDeviceDisconnected event) {
        // A disconnect before state 101 counts as failure, whatever percentage was last shown.
        if (! done)
            firmwareUpdateFailed();
    }
}
