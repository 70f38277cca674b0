/*
 * Shows a dialog that lists Mi Band devices found by a Bluetooth scan and lets the user pick one
 * to connect to. Scanning starts when the view is created, toggles from a button and stops
 * whenever the dialog is dismissed. Devices come both from the already-connected list and from
 * BleDevicesFound events on the EventBus, and are added to miBands without duplicates before the
 * adapter is refreshed. Picking a row hands the device to the callback and closes the dialog; a
 * DeviceReadyEvent also closes it, while a disconnect restarts scanning.
 */
package ui.view_elements.settings_elements;

import adapters.BandAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ble.MiBandDevice;
import ble.communication.uievents.BLEDeviceDisconnected;
import ble.communication.uievents.BleDevicesFound;
import ble.communication.uievents.DeviceReadyEvent;

import com.elmebex.mimhr.R;

import java.util.ArrayList;
import java.util.List;

import miband.UICommunicationService;
import miband.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The dialog that is showed to the user to scan for the band.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ScanForBandDialog extends DialogFragment {
    /**
     * The list of MIBands that have been discovered.
     */
    ArrayList<MiBandDevice> miBands;

    /**
     * The adapter that handles the band list.
     */
    BandAdapter bandAdapter;

    /**
     * The callback to notify an external class about the chosen band and the dialog closing.
     */
    OnDialogClosedCallback onDialogClosedCallback;

    /**
     * The progress indicator. Once scanning is stopped, it's hidden.
     */
    ContentLoadingProgressBar scanProgressBar;

    /**
     * The button that allows the user to stop/start scanning.
     */
    AppCompatButton stopStartScanButton;

    /**
     * The label is shown or hidden depending on whether scan is in progress or not.
     */
    TextView scanLabel;

    /**
     * Starts true to match the startScan call in onCreateView; the toggle button reads it to
     * decide whether to stop or start.
     */
    private boolean scanning = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach limits event delivery to the time the
        // fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_scan_for_band, container, false);

        getDialog().setTitle(R.string.scan_for_band_dialog_title);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        scanProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.scanning_progress);
        stopStartScanButton = (AppCompatButton) view.findViewById(R.id.scan_button);
        scanLabel = (TextView) view.findViewById(R.id.scan_label);

        stopStartScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scanning)
                    stopScan();
                else
                    startScan();
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanForBandDialog.this.dismiss();
            }
        });

        ListView bandsList = (ListView) view.findViewById(R.id.band_scan_list);
        bandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is looked up by position in miBands, the same list the adapter shows,
                // so rows and entries match while items are only appended.
                onDialogClosedCallback.connectTo(miBands.get(position));
                ScanForBandDialog.this.dismiss();
            }
        });

        // The list and adapter must exist before startScan, which merges connected bands into this
        // list and notifies the adapter.
        miBands = new ArrayList<>();
        bandAdapter = new BandAdapter(getContext(), android.R.layout.select_dialog_singlechoice, miBands);
        bandsList.setAdapter(bandAdapter);

        startScan();

        return view;
    }

    private void stopScan(){
        scanning = false;

        if(stopStartScanButton != null) {
            stopStartScanButton.setText(R.string.start_scan);
        }

        // The progress bar and label fade and shrink rather than being removed, and startScan
        // fades them back in.
        scanProgressBar.animate().alpha(0f).scaleY(0f).scaleX(0f).setDuration(180).start();

        scanLabel.animate().alpha(0f).setDuration(120).start();

        UICommunicationService.getInstance().stopScan();
    }

    private void startScan(){
        if(scanProgressBar != null){
            scanProgressBar.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(120).start();
        }

        scanLabel.animate().alpha(1f).setDuration(120).start();

        if(stopStartScanButton != null) {
            stopStartScanButton.setText(R.string.stop_scan);
        }
        scanning = true;

        // Bands reported as already connected are merged in before the scan starts; contains
        // relies on MiBandDevice equality, so repeated starts add no duplicate rows.
        List<MiBandDevice> connectedMiBands = Utils.getConnectedMiBands(getContext());
        if(connectedMiBands != null){

            for(MiBandDevice miBand : connectedMiBands){
                if(!miBands.contains(miBand))
                    miBands.add(miBand);
            }

            // The refresh is posted through getActivity(), so this path needs the fragment
            // attached to an activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bandAdapter.notifyDataSetChanged();
                }
            });
        }
        UICommunicationService.getInstance().startScan();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stopping here covers each close path shown: cancel, a picked band and a ready device all
        // go through dismiss, which reaches onDismiss.
        stopScan();

        if(onDialogClosedCallback != null)
            onDialogClosedCallback.dismissed();
    }

    public void setOnDialogClosedCallback(OnDialogClosedCallback onDialogClosedCallback){
        this.onDialogClosedCallback = onDialogClosedCallback;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResults(BleDevicesFound event) {
        // Runs on the main thread, so miBands is only changed there; the adapter is notified once
        // per newly added device and not for repeats.
        for(MiBandDevice device : event.getDevices()){
            if(!miBands.contains(device)){
                miBands.add(device);
                bandAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback interface used for notifying an external class about closing the dialog.
     * <p/>
     * Needs to be set before a band is picked from the list.
     */
    public interface OnDialogClosedCallback {
        void dismissed();
        void connectTo(MiBandDevice miBandDevice);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent event) {
        // Dismissing here also stops the scan, through onDismiss.
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDisconnected(BLEDeviceDisconnected event) {
        // A dropped connection sends the dialog back into scanning, which also merges the
        // connected list again.
        startScan();
    }
}
