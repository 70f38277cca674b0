/*
 * Shows one install button that, for premium users only, either opens the firmware update screen
 * while an update is running or checks storage read permission and then opens a file picker. Each
 * resume resets the button to the install label and broadcasts a request for the current update
 * status. The reply arrives as a FirmwareUpdateStateChangeEvent on the main thread, which relabels
 * the button and sets firmwareUpdatePending, the flag the click handler reads. Both the permission
 * request and the picker are started through the host activity, so their results are delivered
 * there.
 */
package ui.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;
import com.elmebex.mimhr.firmware_update.FirmwareUpdateActivity;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import miband.events.FirmwareUpdateStateChangeEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class FirmwareUpdateFragment extends MihrFragment {

    /**
     * Request codes for the file picker and the permission request; whoever handles those results
     * must compare against these same values.
     */
    public static final int FILE_PICKER_REQUEST_CODE = 4534;
    public static final int REQUEST_FILE_PERMISSION = 4535;

    Button installFirmwareButton;
    /**
     * Set by state events: true while an update is in progress, false after NO, DONE or FAIL; a
     * click reads it to choose between the update screen and the picker.
     */
    Boolean firmwareUpdatePending = false;

    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        installFirmwareButton = view.findViewById(R.id.install_firmware_button);
        installFirmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free users get no action here; onResume also disables the button for them.
                if(MIMHRApplication.getInstance().isPremium()){
                    if(firmwareUpdatePending) {
                        Intent intent = new Intent(getContext(), FirmwareUpdateActivity.class);
                        startActivity(intent);
                    }
                    else {
                        checkAndOpenFilePicker();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.firmware_update_free));
        // The label is reset to install on every resume; the status broadcast below restores the
        // in-progress label if an update is still running.
        installFirmwareButton.setEnabled(MIMHRApplication.getInstance().isPremium());
        installFirmwareButton.setText(R.string.install);

        // The reply to this status request comes back through onFirmwareUpdateStateChange.
        BroadcastSender broadcastSender = new BroadcastSender(getContext());
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_REQUEST_FIRMWARE_UPDATE_STATUS);
    }

    @Override
    public String getTitle() {
        return getString(R.string.firmware_udate);
    }

    private void checkAndOpenFilePicker() {
        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE);
        // Without permission only the request is made; the picker is not opened in this call.
        if(permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{READ_EXTERNAL_STORAGE}, REQUEST_FILE_PERMISSION);
        }
        else {
            openFilePicker();
        }
    }

    public void openFilePicker() {
        new MaterialFilePicker()
                .withActivity(getActivity())
                .withRequestCode(FILE_PICKER_REQUEST_CODE)
                .withFilterDirectories(true)
                .withHiddenFiles(false)
                .start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateStateChange(FirmwareUpdateStateChangeEvent event) {
        switch (event.state) {
            case FirmwareUpdateStateChangeEvent.IN_PROGRESS:
                // Events can arrive before onCreateView has assigned the button, hence the null
                // check.
                if(installFirmwareButton != null)
                    installFirmwareButton.setText(R.string.in_progress);
                firmwareUpdatePending = true;
                break;
            // error, finished and idle states
            case FirmwareUpdateStateChangeEvent.NO:
            case FirmwareUpdateStateChangeEvent.DONE:
            case FirmwareUpdateStateChangeEvent.FAIL:
                if(installFirmwareButton != null)
                    installFirmwareButton.setText(R.string.install);
                firmwareUpdatePending = false;
                return;
            // Any other state value is taken as a progress percentage; for example 42 keeps the
            // flag set and shows the in_progress text followed by " (42%)", while values outside 0
            // to 100 only set the flag.
            default:
                firmwareUpdatePending = true;
                if(event.state >= 0 && event.state <= 100)
                    installFirmwareButton.setText(getActivity().getResources().getString(R.string.in_progress) + " (" + event.state + "%)");
                break;
        }
    }
}
