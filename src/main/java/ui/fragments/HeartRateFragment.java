/*
 * Shows a live heart-rate screen: the start/stop control posts start and stop measurement events
 * on the default EventBus, and the subscriber methods take measured rates, step counts, timeouts
 * and band connection changes to update the number, the beat animation, the status label and the
 * connection overlays. The state field (STATE_ON or STATE_OFF) is shared by the click handler, the
 * broadcast receiver and the event handlers; it decides whether a tap starts or stops measuring
 * and how the text and button ring are colored. onResume starts a 33 ms animation timer and a 300
 * ms timer that polls UICommunicationService's connection state until the band reports connected,
 * and onPause cancels both. A static receiver for the "start.measure" broadcast lets an outside
 * sender toggle measuring as if the button were tapped.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.HeartRateZone;
import database.HeartRateZonesManager;

import helpers.BluetoothHelper;
import helpers.GraphicsHelper;

import hotchemi.android.rate.AppRate;

import java.util.Timer;
import java.util.TimerTask;

import miband.UICommunicationService;
import miband.events.BandConnectionState;
import miband.events.FreeHeartRateMeasureFinished;
import miband.events.HeartRateMeasuredEvent;
import miband.events.HeartRateNotMeasuredEvent;
import miband.events.HeartRateTimeoutEvent;
import miband.events.StartHeartRateMeasureEvent;
import miband.events.StepsMeasuredEvent;
import miband.events.StopHeartRateMeasureEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.activities.HeartRateZonesActivity;
import ui.events.CadenceStatusChanged;
import ui.view_elements.HeartBeat;

public class HeartRateFragment extends MihrFragment {


    private static final String TAG = HeartRateFragment.class.getSimpleName();
    TextView heartRateTextView;
    HeartBeat beat;
    TextView stepsPerMinuteTextView;
    View view;
    private View startStopButton;
    /**
     * Every fragment starts idle; measure, stopMeasuring and redrawHRSection are the only places
     * that change it.
     */
    private int state = STATE_OFF;
    public static int STATE_ON = 1;
    public static int STATE_OFF = 2;
    private TextView statusLabel;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Drives the beat animation; startAnimation rebuilds it on each onResume and onPause cancels
     * it.
     */
    CountDownTimer timer;
    /**
     * The newest fragment's receiver; only it toggles, so one broadcast toggles once. The one it
     * replaces is unregistered.
     */
    private static MeasureReceiver measureReceiver;
    View cadenceView;
    private LinearLayout dataContainer;
    private LinearLayout dataContainerInner;
    TextView freeVersionText;
    private View heartRateZoneContainer;
    TextView heartRateZoneTextView;
    HeartRateZonesManager heartRateZones;
    View overlay;
    /**
     * Background java.util.Timer that polls the band connection every 300 ms; cancelProgressTimer
     * sets it back to null.
     */
    Timer progressTimer;
    Button purchase;

    /**
     * Returns a fresh fragment on every call, not a shared instance.
     */
    public static HeartRateFragment getInstance() {
        return new HeartRateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        heartRateZones = new HeartRateZonesManager(getActivity());
        this.initMeasureReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (this.view == null) {
            view = inflater.inflate(R.layout.fragment_heart_rate, container, false);
            stepsPerMinuteTextView = (TextView) view.findViewById(R.id.steps_per_minute);
            cadenceView = view.findViewById(R.id.cadence_cnt);
            heartRateZoneTextView = (TextView) view.findViewById(R.id.heart_rate_zones_selected);
            heartRateZoneContainer = view.findViewById(R.id.heart_rate_zones_container);
            heartRateZoneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), HeartRateZonesActivity.class);
                    startActivity(i);
                }
            });
            dataContainer = (LinearLayout) view.findViewById(R.id.data_container);
            dataContainerInner = (LinearLayout)view.findViewById(R.id.data_container_inner);
            freeVersionText = (TextView) view.findViewById(R.id.freeVersionInfo);
            purchase = (Button) view.findViewById(R.id.buy_button);
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMainActivity().purchase();
                }
            });
            overlay = view.findViewById(R.id.monitor_container);
            heartRateTextView = (TextView) view.findViewById(R.id.heart_rate_text_view);
            startStopButton = view.findViewById(R.id.start_stop_button);
            statusLabel = (TextView) view.findViewById(R.id.status_label);
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Measuring toggles only while the adapter is on; otherwise MainActivity is
                    // asked to enable Bluetooth and this tap does not start anything.
                    if (bluetoothAdapter.isEnabled() == true) {
                        toggleMeasurement();
                    } else {
                        ((MainActivity) getActivity()).turnOnBT();
                    }
                }
            });
            // Without BLE support the user gets a toast and the button is disabled, so taps cannot
            // start a measurement.
            if (!(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                startStopButton.setEnabled(false);
            }
            beat = (HeartBeat) view.findViewById(R.id.heart_rate_beat);
        }
        return view;
    }
    /**
     * Shared by the button and the broadcast receiver: STATE_OFF starts measuring, any other value
     * stops it.
     */
    private void toggleMeasurement() {
        if (state == STATE_OFF) {
            measure();
        } else {
            stopMeasuring();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Keeps the button enabled exactly when the adapter is on; the check runs only when
        // BluetoothHelper finds Bluetooth available.
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter.isEnabled() == false) {
                    startStopButton.setEnabled(false);
                }
                if (bluetoothAdapter.isEnabled()) {
                    startStopButton.setEnabled(true);
                }
            }
        });
        startAnimation();
        if (MIMHRApplication.getInstance().isPremium()) {
            freeVersionText.setVisibility(View.INVISIBLE);
            purchase.setVisibility(View.INVISIBLE);
        }
        // Draws the connection section once straight away so the overlays are right before the
        // first poll; a NullPointerException from the lookup or the redraw is ignored so the rest
        // of onResume still runs.
        try {

            redrawHRSection(UICommunicationService.getInstance().getConnectionState());
        } catch (NullPointerException e) {
        }

        // Polls with no delay and then every 300 ms; TimerTask runs on a background thread, so the
        // redraw is posted to the UI thread. When the fragment is detached getActivity() returns
        // null and that NullPointerException is ignored, while one thrown inside the redraw stops
        // the polling.
        this.progressTimer = new Timer();
        this.progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                redrawHRSection(UICommunicationService.getInstance().getConnectionState());
                            } catch (NullPointerException e) {
                               cancelProgressTimer();
                            }
                        }
                    });
                } catch (NullPointerException e) {}
            }
        }, 0, 300);
        this.setupDataContainer();
    }

    /**
     * Shows the cadence and zone panels according to the app settings, then sizes the inner row:
     * weight sum 2 when both show, otherwise 1. For example, cadence on and zones off gives weight
     * 1 and a visible container; with neither, the outer container turns INVISIBLE and so still
     * takes its space.
     */
    private void setupDataContainer() {
        if (MIMHRApplication.getInstance().isCadenceEnabled()) {
             this.cadenceView.setVisibility(View.VISIBLE);
        } else {
            this.cadenceView.setVisibility(View.GONE);
        }
        if (MIMHRApplication.getInstance().isHeartRateZonesEnabled()) {
            this.heartRateZoneContainer.setVisibility(View.VISIBLE);
            HeartRateZone currentZone = this.heartRateZones.getCurrentZone(getContext());
            // With no current zone the label keeps its previous text; a zone from 120 to 140 is
            // written as "120-140" into the string resource.
            if (currentZone != null) {
                String zone = currentZone.getLowerRange() + "-" + currentZone.getUpperRange();
                this.heartRateZoneTextView.setText(String.format(getString(R.string.heart_rate_zones_selected), zone));
            }
        }  else {
            this.heartRateZoneContainer.setVisibility(View.GONE);
        }
        boolean hr = this.heartRateZoneContainer.getVisibility() == View.VISIBLE;
        boolean cadence = this.cadenceView.getVisibility() == View.VISIBLE;
        boolean both = hr && cadence;
        if (both) {
            this.dataContainerInner.setWeightSum(2);
        } else {
            this.dataContainerInner.setWeightSum(1);
        }
        if (hr || cadence) {
            this.dataContainer.setVisibility(View.VISIBLE);
        } else {
            this.dataContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.heart_rate_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_settings) {
            this.toggleHeartRateSettings();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void toggleHeartRateSettings() {
        BottomSheetDialogFragment bottomSheetDialogFragment = new HearRateOptionsFragment();
        // The child fragment manager ties the sheet to this fragment's lifecycle.
        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            startStopButton.setEnabled(false);
        }

        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter.isEnabled()) {
                    startStopButton.setEnabled(true);
                }
            }
        });

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            freeVersionText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.cancelProgressTimer();
        // onResume starts the animation again.
        this.timer.cancel();
    }
    @Override public void onDetach() {
        // Cancelling again is harmless because cancelProgressTimer nulls the field after the first
        // cancel.
        super.onDetach();
        this.cancelProgressTimer();
    }

    /**
     * The start event is posted and state set to STATE_ON before setBeatColor runs; setBeatColor
     * reads state, so this order gives the button ring the active color instead of the accent
     * color.
     */
    private void measure() {
        EventBus.getDefault().post(new StartHeartRateMeasureEvent());
        state = STATE_ON;
        // getResources() throws IllegalStateException once the fragment is detached; then only the
        // animation timer is cancelled, and the status label is still redrawn.
        try {
            setBeatColor(getResources().getColor(R.color.heart_rate_active));
        } catch(NullPointerException | IllegalStateException e) {
            timer.cancel();
        }
        redraw();
    }

    /**
     * Set by the first measured rate and not reset afterwards, so every later stop may offer the
     * rate dialog.
     */
    private boolean didMeasure;
    /**
     * State goes to STATE_OFF before the text and color calls, so setHeartRateText grays the BPM
     * suffix and setBeatColor gives the ring the accent color; the stop event is posted only after
     * the screen has been reset. The three end-of-measurement event handlers call this even when
     * nothing is running.
     */
    private void stopMeasuring() {
        stepsPerMinuteTextView.setText("0");
        state = STATE_OFF;
        redraw();
        try {
            setHeartRateText(0);
            setBeatColor(getResources().getColor(R.color.heart_rate_not_active));
            beat.setHeartRateSpeed(Integer.MAX_VALUE);
        } catch(NullPointerException | IllegalStateException e) {
            timer.cancel();
        }
        EventBus.getDefault().post(new StopHeartRateMeasureEvent());
        if (this.didMeasure) {
            AppRate.showRateDialogIfMeetsConditions(getActivity());
        }
    }

    /**
     * Casts the button background to a StateListDrawable and gives child 1 of its constant state,
     * taken as a GradientDrawable, an 8 dp stroke: the accent color while state is STATE_OFF, else
     * the given color. The cast and the index depend on the button background's drawable resource
     * keeping that shape.
     */
    private void setBeatColor(int color) {
        this.beat.setPaintColor(color);
        StateListDrawable drawable = (StateListDrawable) startStopButton.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (dcs != null) {
            GradientDrawable gradientDrawableUnChecked = (GradientDrawable) dcs.getChildren()[1];
            if (this.state == STATE_OFF) {
                gradientDrawableUnChecked.setStroke((int)GraphicsHelper.convertDpToPixel(8f, getContext()),getResources().getColor(R.color.colorAccent));
            } else {
                gradientDrawableUnChecked.setStroke((int)GraphicsHelper.convertDpToPixel(8f, getContext()),color);
            }
            getView().invalidate();
        }
    }

    /**
     * Only the status label follows state here; the number and colors are set by the callers.
     */
    private void redraw() {
        Log.d(TAG, "Redraw: " + state);
            if (state == STATE_ON) {
                statusLabel.setText(R.string.touch_to_stop_measuring);
            } else {
                statusLabel.setText(R.string.touch_to_measure);
            }
    }

    /**
     * Runs on the main thread because it writes to a TextView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStepsMeasured(StepsMeasuredEvent event) {
        // The band's step total reaches this bus too; only the service's cadence status is shown.
        if (event.fromStatus) {
            this.updateStepsCounter(event.steps);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCadenceStatusChanged(CadenceStatusChanged event) {
        this.setupDataContainer();
    }

    /**
     * Without a thread mode EventBus calls this on the posting thread; like the not-measured and
     * timeout events it simply ends measuring.
     */
    @Subscribe
    public void onFreeMeasureFinished(FreeHeartRateMeasureFinished event) {
        this.stopMeasuring();
    }
    @Subscribe
    public void onHeartRateNotMeasured(HeartRateNotMeasuredEvent event) {
        this.stopMeasuring();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartRateTimeout(HeartRateTimeoutEvent event) {
        this.stopMeasuring();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartRateMeasured(HeartRateMeasuredEvent event) {
        try {
            Log.d(TAG, "Heart rate in activity:" + event.heartRate);
            setHeartRateText(event.heartRate);
            beat.setHeartRateSpeed(event.heartRate);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        didMeasure = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBandConnectionStateChanged(final BandConnectionState event) {
        int state = UICommunicationService.getInstance().getConnectionState();
        this.redrawHRSection(state);
    }


    /**
     * Counts are written only while measuring; stopMeasuring puts "0" back.
     */
    private void updateStepsCounter(int steps) {
        if (state == STATE_ON) {
            stepsPerMinuteTextView.setText(String.valueOf(steps));
        }
    }


    @SuppressLint("DefaultLocale")
    private void setHeartRateText(int heartRate) {
        // Counts the leading zero digits of the three-digit "%03d" form to gray: 75 becomes "075"
        // with 1 gray, 5 becomes "005" with 2, 0 becomes "000" with 3. A rate over 999 prints
        // four digits.
        int graySize;
        if (heartRate >= 100) {
            graySize = 0;
        } else if (heartRate >= 10) {
            graySize = 1;
        } else if (heartRate > 0) {
            graySize = 2;
        } else {
            graySize = 3; // 000
        }
        String formatted = String.format("%03d", heartRate);
        formatted += "BPM";
        int inactiveColor = getResources().getColor(R.color.heart_rate_not_active);
        SpannableString formattedHeartRate = new SpannableString(formatted);
        if (graySize > 0) {
            formattedHeartRate.setSpan(new ForegroundColorSpan(inactiveColor), 0, graySize, 0);
        }
        // The last three characters are the "BPM" suffix, drawn at 30% size: "075BPM" has length
        // 6, so the span covers 3 to 6.
        formattedHeartRate.setSpan(new RelativeSizeSpan(0.3f), formattedHeartRate.length() - 3, formattedHeartRate.length(), 0);
        // While idle the suffix is grayed as well, so a reset to 0 shows "000BPM" entirely in
        // gray.
        if (state == STATE_ON) {
            heartRateTextView.setText(formattedHeartRate);
        } else {
            formattedHeartRate.setSpan(new ForegroundColorSpan(inactiveColor), formattedHeartRate.length() - 3, formattedHeartRate.length(), 0);
            heartRateTextView.setText(formattedHeartRate);

        }
    }


    /**
     * Takes a BluetoothGatt connection constant: disconnected shows the not-connected layout with
     * a button to MainActivity's scan dialog, connecting shows the sync layout, connected hides
     * both and stops the 300 ms polling; any other value leaves visibility as it is. getView() is
     * called outside the try block, so a null view throws to the caller.
     */
    private void redrawHRSection(int state) {
        View bandNotConnectedView = getView().findViewById(R.id.band_not_connected_layout);
        View bandSyncView = getView().findViewById(R.id.band_sync_in_progress_layout);
        switch (state) {
            case BluetoothGatt.STATE_DISCONNECTED:
                bandSyncView.setVisibility(View.GONE);
                bandNotConnectedView.setVisibility(View.VISIBLE);
                // The listener is set again on each disconnected redraw, up to every 300 ms, and
                // simply replaces the previous one.
                getView().findViewById(R.id.go_to_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMainActivity().openScanDialog();
                    }
                });
                break;
            case BluetoothGatt.STATE_CONNECTING:
                bandNotConnectedView.setVisibility(View.GONE);
                bandSyncView.setVisibility(View.VISIBLE);
                break;
            case BluetoothGatt.STATE_CONNECTED:
                bandSyncView.setVisibility(View.GONE);
                bandNotConnectedView.setVisibility(View.GONE);
                this.cancelProgressTimer();
                break;
        }
        try {
            // An active continuous measurement forces state to STATE_ON and updates the label;
            // otherwise the beat is grayed and the text reset to 000 while state is left
            // unchanged.
            if (UICommunicationService.getInstance().isContinuousHeartRateMeasureActive()) {
                setBeatColor(getResources().getColor(R.color.heart_rate_active));
                this.state = STATE_ON;
                this.redraw();
            } else {
                setBeatColor(getResources().getColor(R.color.heart_rate_not_active));
                setHeartRateText(0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * Nulling the field makes repeat calls from onPause, onDetach, the polling task and
     * redrawHRSection harmless.
     */
    private void cancelProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.heart_rate);
    }

    /**
     * Any running countdown is cancelled first so repeated resumes do not stack timers. A 600000
     * ms countdown with 33 ms ticks redraws the beat about 30 times a second, and onFinish starts
     * it again, so it runs until cancelled.
     */
    private void startAnimation() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new CountDownTimer(600000,33) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    beat.invalidate();
                } catch (NullPointerException e) {
                    timer.cancel();
                }
            }

            @Override
            public void onFinish() {
                timer.start();
            }
        };
        timer.start();
    }

    /**
     * Called from onCreate, so the newest fragment takes over the static slot; the receiver is
     * registered on this fragment's context and hears only intents with the action
     * "start.measure".
     */
    private void initMeasureReceiver() {
        if (measureReceiver != null) {
            try {
                getContext().unregisterReceiver(measureReceiver);
            } catch (IllegalArgumentException e) {
                // registered with an earlier activity, which released it when it was destroyed
            }
        }
        measureReceiver = new MeasureReceiver();
        IntentFilter filter = new IntentFilter("start.measure");
        getContext().registerReceiver(measureReceiver, filter);
    }

    /**
     * Non-static inner class, so a receiver always toggles the fragment that created it; the
     * identity check makes older, still-registered receivers ignore the broadcast.
     */
    public class MeasureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (this == measureReceiver) {
                toggleMeasurement();
            }
        }
    }
}
