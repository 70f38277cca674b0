/*
 * Routes app start to the terms screen or the main screen, or else walks the user through pairing
 * a band for the first time. onCreate sends the user to AcceptTermsActivity until the terms are
 * accepted. It skips to MainActivity once onboarding is marked done or a device name is stored.
 * Otherwise it shows full-screen steps in turn: enable Bluetooth, connect, pick a band from the
 * scan results, then a done screen, each step brought to the front over the last. Scan results and
 * device readiness arrive as EventBus events, and finishing or skipping stores the onboarding flag
 * and opens MainActivity.
 */
package ui.activities;

import adapters.BandAdapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ble.BleCommunicationService;
import ble.MiBandDevice;
import ble.communication.uievents.BleDevicesFound;
import ble.communication.uievents.DeviceReadyEvent;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import googlefit.BaseActivity;

import helpers.BluetoothHelper;
import helpers.PermissionHelper;

import java.util.ArrayList;

import miband.UICommunicationService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.view_elements.AnimatedSuccessIcon;

public class InitialConnectionActivity extends BaseActivity {

    /**
     * Application-preference key checked before anything else; while it is unset, onCreate always
     * leaves for AcceptTermsActivity.
     */
    public static final String TERMS_ACCEPTED = "termsAccepted";
    private static final String ONBOARDING_READY = "onboardingReady";

    private View bluetoothView;
    private View connectView;
    private View authorizationView;
    private View miBandsListView;
    /**
     * Backing list of bandAdapter. onScanResults appends to it, and a list click connects the
     * device at the clicked position.
     */
    private ArrayList<MiBandDevice> miBands;
    private BandAdapter bandAdapter;
    /**
     * Created only on the onboarding path of onCreate, so it stays null when onCreate redirects;
     * stopScanning checks for that.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!termsAccepted()) {
            showTermsScreen();
        } else if (onboardingDone() || hasKnownMiBand()){
            initialScreenFinished();
        } else {
            handler = new Handler();
            startUICommunicationService();
            // requestFeature has to run before setContentView, because Android rejects it once
            // content has been added.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
            setContentView(R.layout.activity_initial_connection);
            initBluetoothView();
            initConnectView();
            initMiBandsListView();
            initSkipButton();
            checkBluetooth();
            // Tints the indeterminate spinner white when it has a drawable.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            if(progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(R.color.white),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showTermsScreen(){
        Intent i = new Intent(this, AcceptTermsActivity.class);
        startActivity(i);
        finish();
    }

    private boolean termsAccepted(){
        return MIMHRApplication.getInstance().getPreferences().getBoolean(TERMS_ACCEPTED, false);
    }

    private boolean hasKnownMiBand(){
        return getPreferences().getString(BleCommunicationService.KNOWN_DEVICE_NAME, null) != null;
    }
    private boolean onboardingDone(){
        return MIMHRApplication.getInstance().getPreferences().getBoolean(ONBOARDING_READY, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause, so scan results or readiness
        // posted while the screen is paused do not reach it.
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the enable-Bluetooth step when the adapter is off and the connect step when it is on.
     * It is also rerun one second after enabling is requested.
     */
    private void checkBluetooth() {
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    bluetoothView.bringToFront();
                    bluetoothView.setVisibility(View.VISIBLE);
                } else {
                    connectView.bringToFront();
                    connectView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Cancels whatever is pending on handler and asks for one more scan after 3000 ms, so the
     * immediate scan in showMiBandsList is followed by a repeat.
     */
    private void startScanning() {
        stopScanning();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UICommunicationService.getInstance().startScan();
            }
        }, 3000);
    }

    private void stopScanning() {
        if (handler != null) {
            // A null token clears every pending runnable on this handler, including a delayed
            // scan.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Skipping also marks onboarding done, so the next launch goes straight to MainActivity.
     */
    private void initSkipButton() {
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialScreenFinished();
            }
        });
    }

    private void initConnectView() {
        connectView = findViewById(R.id.connect_view);
        final Button button = (Button) connectView.findViewById(R.id.connect_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The band list waits for location permission; when it is missing, the list is
                // shown from the runnable passed to requestPermissions.
                if (PermissionHelper.isLocationAllowed(InitialConnectionActivity.this)) {
                    showMiBandsList();
                } else {
                    requestPermissions(new Runnable() {
                        @Override
                        public void run() {
                            showMiBandsList();
                        }
                    });
                }
            }
        });
    }

    private void showMiBandsList() {
        miBandsListView.bringToFront();
        miBandsListView.setVisibility(View.VISIBLE);
        UICommunicationService.getInstance().startScan();
        startScanning();
    }

    private void initBluetoothView() {
        bluetoothView = findViewById(R.id.bluetooth_view);
        final Button bluetoothButton = (Button) bluetoothView.findViewById(R.id.enable_bluetooth);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the adapter is off. It calls enable(), shows progress and checks
                // again after 1000 ms, when checkBluetooth shows the connect step if the adapter
                // then reports enabled, or the Bluetooth step again if not.
                BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                            showProgressView(R.string.enabling_bluetooth);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkBluetooth();
                                }
                            }, 1000);

                        }
                    }
                });

            }
        });
    }

    private void initMiBandsListView() {
        miBandsListView = findViewById(R.id.mi_bands_list);
        ListView bandsList = (ListView) miBandsListView.findViewById(R.id.band_scan_list);
        miBands = new ArrayList<>();
        bandAdapter = new BandAdapter(this, android.R.layout.select_dialog_singlechoice, miBands);
        bandAdapter.setTextColor(getResources().getColor(R.color.white));
        bandsList.setAdapter(bandAdapter);
        // Clicking a band starts the connection and shows progress; the done step appears only
        // when DeviceReadyEvent arrives.
        bandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                UICommunicationService.getInstance().connectMiBand(miBands.get(position));
                showProgressView(R.string.connecting);
            }
        });
    }

    /**
     * One overlay serves every wait, with only its label changed.
     */
    private void showProgressView(int stringId) {
        View progressView = findViewById(R.id.progress_view);
        progressView.bringToFront();
        progressView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) progressView.findViewById(R.id.textView2);
        textView.setText(stringId);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResults(BleDevicesFound event) {
        for (MiBandDevice device : event.getDevices()) {
            // Devices already listed, judged by equals, are skipped, so the repeated scan does not
            // duplicate rows.
            if(!miBands.contains(device)) {
                miBands.add(device);
                bandAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent event){
        View doneView = findViewById(R.id.done_view);
        doneView.bringToFront();
        doneView.setVisibility(View.VISIBLE);
        final AnimatedSuccessIcon successIcon = (AnimatedSuccessIcon) doneView.findViewById(R.id.animated_success);
        successIcon.init();
        doneView.findViewById(R.id.finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialScreenFinished();
            }
        });
    }

    /**
     * Cancels any pending scan and sets ONBOARDING_READY so later launches bypass this flow in
     * onCreate. It then opens MainActivity and finishes this activity so back does not return
     * here.
     */
    private void initialScreenFinished(){
        stopScanning();
        Intent i = new Intent(this, MainActivity.class);
        MIMHRApplication.getInstance().getPreferences().put(ONBOARDING_READY, true);
        startActivity(i);
        finish();
    }

    /**
     * Starts UICommunicationService, whose getInstance() the scan and connect steps call later.
     */
    private void startUICommunicationService() {
        Intent serviceIntent = new Intent(this, UICommunicationService.class);
        startService(serviceIntent);
    }

}
