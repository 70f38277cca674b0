/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments into one content
 * frame, and a drawer header that shows whether a band is connected. onCreate starts the
 * background services, builds the view, prompts for Bluetooth and runs the first-launch and rating
 * checks. While the activity is resumed it is registered on the default EventBus. Connection,
 * battery, firmware and sync events redraw the header or the sync switch, and heart-rate events
 * raise alert dialogs. Permission and activity results come back here and are routed, by request
 * code, to the fragment that asked.
 */
package com.elmebex.mimhr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import ble.MiBandDevice;
import ble.communication.uievents.BatteryLevelResponse;
import ble.communication.uievents.DeviceReadyEvent;
import ble.communication.uievents.FirmwareVersionResponse;

import com.elmebex.mimhr.firmware_update.FirmwareUpdateActivity;

import database.GeoAlarm;

import gcm.GcmIntentService;

import googlefit.BaseActivity;
import googlefit.events.GoogleFitNotSynchronizedEvent;
import googlefit.events.GoogleFitSynchronizedEvent;

import helpers.BluetoothHelper;
import helpers.PermissionHelper;
import helpers.TrackingHelper;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.List;

import miband.AlertNotificationsService;
import miband.UICommunicationService;
import miband.api.Protocol;
import miband.events.BandConnectionState;
import miband.events.HeartRateAlarmEvent;
import miband.events.HeartRateTimeoutEvent;
import miband.events.StartFirmwareUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.activities.LocationPickerActivity;
import ui.activities.ThankYouActivity;
import ui.fragments.AwakeAssistanceFragment;
import ui.fragments.CallFragment;
import ui.fragments.FindPhoneFragment;
import ui.fragments.FirmwareUpdateFragment;
import ui.fragments.GoPremiumFragment;
import ui.fragments.HelpFragment;
import ui.fragments.LanguagesFragment;
import ui.fragments.MainFragment;
import ui.fragments.MihrFragment;
import ui.fragments.NotificationsFragment;
import ui.fragments.PlayMusicFragment;
import ui.fragments.RejectCallFragment;
import ui.fragments.SafetyFragment;
import ui.fragments.StartAppFragment;
import ui.fragments.StartMeasureFragment;
import ui.fragments.TakePhotoFragment;
import ui.fragments.TapsManagerFragment;
import ui.fragments.WatchFaceFragment;
import ui.view_elements.settings_elements.ScanForBandDialog;

/**
 * The drawer fragments are created once in initView and the same instances are reused on every
 * selection. The public fields let code outside this class reach them.
 */
public class MainActivity extends BaseActivity {

    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Zero-based position of the google_fit item in the drawer menu, so 7 picks the eighth item.
     * setupGooglePlayItem and onGoogleFitNotSynchronizedEvent expect that item at this index, with
     * an action view containing drawer_switch; reordering the menu breaks both.
     */
    private static final int GOOGLE_FIT_INDEX = 7;

    /**
     * Passed to startActivityForResult when asking the system to turn Bluetooth on.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Fragments that receive permission results, or are reached from outside, are public. All are
     * non-null once initView has run.
     */
    public SafetyFragment safetyCircleFragment;
    private ScanForBandDialog scanForBandDialog;
    private WatchFaceFragment watchFaceFragment;
    public CallFragment callFragment;
    private TapsManagerFragment tapsManagerFragment;
    private LanguagesFragment languagesFragment;
    private GoPremiumFragment premiumFragment;
    private FirmwareUpdateFragment firmwareUpdateFragment;
    private HelpFragment helpFragment;
    private AwakeAssistanceFragment awakeAssistanceFragment;
    private NotificationsFragment notificationsFragment;
    // base fragments
    private MainFragment mainFragment;
    public FindPhoneFragment findPhoneFragment;
    public PlayMusicFragment playMusicFragment;
    public RejectCallFragment rejectCallFragment;
    public TakePhotoFragment takePhotoFragment;
    public StartAppFragment startAppFragment;
    public StartMeasureFragment startMeasureFragment;

    /**
     * Created in initLeftDrawer. onPostCreate, onConfigurationChanged, onOptionsItemSelected and
     * setHomeAsBackArrow all use it, so initView must run first in onCreate.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Shown while a band connection is under way. It is dismissed by onDeviceReady, which also
     * nulls it, or by the 15 second timeout set in showScanDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * initView must come before initBluetooth and the dialogs, because it sets the content view,
     * the toggle and the header those later steps use. The services are only asked to start here,
     * so they may not be running yet when the header is first drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startUICommunicationService();
        startAlertNotificationsService();
        initView();
        initBluetooth();
        registerGCM();
        checkThankYou();
        initAppRate();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registration is paired with the unregister in onPause, so events reach this activity only
     * while it is in the foreground. The sync switch is rebuilt on every resume so it matches the
     * stored state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        setupGooglePlayItem();
    }

    /**
     * The unregister must stay paired with the register in onResume. EventBus throws if the same
     * subscriber is registered twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each request code sends a grant to one fragment, and only the first result is read. A
     * fragment is told only when it exists and is not detached. Denials are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted permission request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        // Each code is checked on its own, but at most one block runs because a request has a
        // single code.
        if (requestCode == FirmwareUpdateFragment.REQUEST_FILE_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (firmwareUpdateFragment != null && !firmwareUpdateFragment.isDetached()) {
                firmwareUpdateFragment.openFilePicker();
            }
        }
        if (requestCode == SafetyFragment.SAFETY_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (safetyCircleFragment != null && !safetyCircleFragment.isDetached()) {
                safetyCircleFragment.permissionGranted();
            }
        }
        if (requestCode == FindPhoneFragment.FIND_PHONE_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (findPhoneFragment != null && !findPhoneFragment.isDetached()) {
                findPhoneFragment.permissionGranted();
            }
        }
        if (requestCode == CallFragment.CALL_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callFragment != null && !callFragment.isDetached()) {
                callFragment.permissionGranted();
            }
        }
        if (requestCode == TakePhotoFragment.TAKE_PHOTO_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (takePhotoFragment != null && !takePhotoFragment.isDetached()) {
                takePhotoFragment.permissionGranted();
            }
        }
        if (requestCode == PlayMusicFragment.PLAY_MUSIC_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (playMusicFragment != null && !playMusicFragment.isDetached()) {
                playMusicFragment.permissionGranted();
            }
        }
        if (requestCode == RejectCallFragment.REJECT_CALL_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (rejectCallFragment != null && !rejectCallFragment.isDetached()) {
                rejectCallFragment.permissionGranted();
            }
        }
        if (requestCode == StartAppFragment.START_APP_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (startAppFragment != null && !startAppFragment.isDetached()) {
                startAppFragment.permissionGranted();
            }
        }
        if (requestCode == StartMeasureFragment.START_MEASURE_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (startMeasureFragment != null && !startMeasureFragment.isDetached()) {
                startMeasureFragment.permissionGranted();
            }
        }

    }

    /**
     * Code 4534 with RESULT_OK starts a firmware update from the chosen file. Code 1032 asks the
     * application to set up location, whatever resultCode came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update event is posted before FirmwareUpdateActivity is opened.
        if (requestCode == FirmwareUpdateFragment.FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            // Get the path of the selected file
            final String filePath = data.getStringExtra("result_file_path");

            // start firmware update
            EventBus.getDefault().post(new StartFirmwareUpdateEvent(filePath));
            Intent intent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
            startActivity(intent);
        }
        if (requestCode == LocationPickerActivity.LOCATION_PERMISSION_REQUEST) {
            // will enable location for your app
            MIMHRApplication.getInstance().initLocation();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When setHomeAsBackArrow(true) has installed a navigation listener, the home item runs it,
     * which leads to onBackPressed. Otherwise the drawer toggle gets the first chance, so the home
     * icon opens or closes the drawer. Only items the toggle does not handle go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        View.OnClickListener toolbarNavigationClickListener = drawerToggle.getToolbarNavigationClickListener();
        if (toolbarNavigationClickListener != null && item.getItemId() == android.R.id.home) { //Will activate onBackPressed()
            toolbarNavigationClickListener.onClick(item.getActionView());
        } else if (!drawerToggle.onOptionsItemSelected(item)) {
            //to manage activity's action bar items
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Syncs the toggle after state has been restored, so the indicator matches whether the drawer
     * is open.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Forwards the new configuration so the toggle can update its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens ThankYouActivity when this is the first run after install, or when the launching
     * intent carries a thank_you extra.
     */
    private void checkThankYou() {
        Bundle extras = this.getIntent().getExtras();
        boolean fromNotification = extras != null && extras.containsKey("thank_you");

        final boolean isFromInstall = TrackingHelper.isFirstInstall(this);
        // app_first_run defaults to true, so a fresh install counts as opened until the flag is
        // written below. Example: if isFirstInstall is false the result is false, whatever the
        // preference holds.
        final boolean appOpened = getPreferences().getBoolean("app_first_run", true) && isFromInstall;

        if (appOpened || fromNotification) {
            if (extras != null) {
                getIntent().removeExtra("thank_you");
            }
            // Writing false makes the first-run branch fire only once. The notification path can
            // still show the screen later.
            getPreferences().put("app_first_run", false);
            showThankYou();
        }
    }

    private void showThankYou() {
        Intent intent = new Intent(this, ThankYouActivity.class);
        startActivity(intent);
    }

    private void startUICommunicationService() {
        Intent intent = new Intent(this, UICommunicationService.class);
        startService(intent);
    }

    private void startAlertNotificationsService() {
        startService(new Intent(getBaseContext(), AlertNotificationsService.class));
    }

    /**
     * Runs only when BluetoothHelper allows it. A missing adapter or a disabled one both lead to
     * the system enable prompt.
     */
    private void initBluetooth() {
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                BluetoothManager bluetoothManager = (BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        turnOnBT();
                    }
                }
            }
        });
    }

    /**
     * Public so other screens can ask for Bluetooth again. No branch in onActivityResult handles
     * REQUEST_ENABLE_BT.
     */
    public void turnOnBT() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }


    /**
     * Every drawer fragment is created before initLeftDrawer, because the selection listener and
     * the permission routing refer to these fields.
     */
    private void initView() {
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        notificationsFragment = NotificationsFragment.newInstance();
        firmwareUpdateFragment = FirmwareUpdateFragment.newInstance();
        awakeAssistanceFragment = AwakeAssistanceFragment.newInstance();
        languagesFragment = LanguagesFragment.newInstance();
        helpFragment = HelpFragment.newInstance();
        premiumFragment = GoPremiumFragment.newInstance();

        watchFaceFragment = WatchFaceFragment.newInstance();
        tapsManagerFragment = TapsManagerFragment.newInstance();
        safetyCircleFragment = SafetyFragment.newInstance();
        findPhoneFragment = FindPhoneFragment.newInstance();
        playMusicFragment = PlayMusicFragment.newInstance();
        callFragment = CallFragment.newInstance();
        rejectCallFragment = RejectCallFragment.newInstance();
        takePhotoFragment = TakePhotoFragment.newInstance();
        startAppFragment = StartAppFragment.newInstance();
        startMeasureFragment = StartMeasureFragment.newInstance();

        initLeftDrawer();
        initMainFragment();
    }

    /**
     * The main fragment is placed with replace and no back stack entry, so it is the root content.
     */
    private void initMainFragment() {
        mainFragment = MainFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mainFragment)
                .commit();
    }

    /**
     * Sets up drawer selection, the toggle and the header.
     */
    private void initLeftDrawer() {

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        boolean result = true;
                        // Flips the item's checked state; the google_fit branch below unchecks it
                        // again.
                        if (menuItem.isChecked())
                            menuItem.setChecked(false);
                        else
                            menuItem.setChecked(true);

                        // The google_fit item does not navigate. It flips its switch, which fires
                        // the listener attached in setupGooglePlayItem, and the drawer stays open.
                        if (menuItem.getItemId() == R.id.google_fit) {

                            menuItem.setChecked(false);
                            // The switch lives in the item's action view, found by the
                            // drawer_switch id.
                            SwitchCompat switchCompat = (SwitchCompat) menuItem.getActionView().findViewById(R.id.drawer_switch);
                            boolean attachToGoogleFit = !switchCompat.isChecked();
                            switchCompat.setChecked(attachToGoogleFit);

                        } else {

                            // Every other item closes the drawer before its content is shown.
                            drawerLayout.closeDrawers();

                            switch (menuItem.getItemId()) {
                                case R.id.home:
                                    showFragment(mainFragment);
                                    break;

                                case R.id.awake_assistance:
                                    showFragment(awakeAssistanceFragment);
                                    break;

                                case R.id.notifications:
                                    showFragment(notificationsFragment);
                                    break;

                                case R.id.update:
                                    showFragment(firmwareUpdateFragment);
                                    break;

                                case R.id.watch_face:
                                    showFragment(watchFaceFragment);
                                    break;

                                case R.id.safety_circle:
                                    showFragment(safetyCircleFragment);
                                    break;

                                case R.id.taps_manager:
                                    showFragment(tapsManagerFragment);
                                    break;

                                case R.id.premium:
                                    showFragment(premiumFragment);
                                    break;

                                case R.id.change_language:
                                    showFragment(languagesFragment);
                                    break;

                                case R.id.geo_alarm:
                                    openLocationPicker();
                                    break;

                                case R.id.feedback:
                                    contact();
                                    break;

                                case R.id.help:
                                    showFragment(helpFragment);
                                    break;

                                // Returning false for unknown ids tells NavigationView not to show
                                // the item as selected.
                                default:
                                    result = false;
                                    break;
                            }
                        }
                        return result;
                    }
                }
        );

        // The open and close descriptions are accessibility strings for the toggle.
        drawerToggle = new ActionBarDrawerToggle(
                this,                    /* host Activity */
                drawerLayout,           /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // The toggle must listen to the drawer so its indicator follows the drawer's slide and
        // state.
        drawerLayout.addDrawerListener(drawerToggle);
        // Starts with the menu icon rather than a back arrow.
        setHomeAsBackArrow(false);

        // Draws the header once at startup; the event handlers redraw it later.
        redrawBandSection();
    }

    /**
     * Opens the geo alarm screen for the stored alarm, or for a new one when none is stored. Its
     * result comes back under LOCATION_PERMISSION_REQUEST (1032), which sets up location.
     */
    private void openLocationPicker() {
        Intent intent = new Intent(this, LocationPickerActivity.class);
        List<GeoAlarm> alarms = GeoAlarm.getAll();
        if (!alarms.isEmpty()) {
            intent.putExtra(LocationPickerActivity.GEO_ALARM, alarms.get(0).getId());
        }
        startActivityForResult(intent, LocationPickerActivity.LOCATION_PERMISSION_REQUEST);
    }

    /**
     * Opens an email composer addressed to support, with a subject from resources and an empty
     * body.
     */
    private void contact() {
        String to = "support@app.example";
        // ACTION_SENDTO with a mailto data URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email));
        intent.setData(Uri.parse("mailto:"+to));
        intent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * true turns the toolbar's home button into a back arrow that calls onBackPressed. false
     * restores the drawer indicator and shows the menu icon as the home-as-up indicator.
     */
    public void setHomeAsBackArrow(boolean value) {
        if (value) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // onOptionsItemSelected looks for this listener to decide whether home means back.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // remove the listener in order to open the drawer automatically when the drawerIcon is pressed
            drawerToggle.setToolbarNavigationClickListener(null);
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_white_24dp, getTheme());
            // Home-as-up is enabled again here so the custom menu icon is shown as the home
            // indicator.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(icon);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Rebuilds the google_fit drawer item: a fixed icon, the switch set to the application's
     * stored sync state, and a listener that turns sync on or off.
     */
    private void setupGooglePlayItem() {
        MenuItem menuItem = navigationView.getMenu().getItem(GOOGLE_FIT_INDEX);
        SwitchCompat switchCompat = (SwitchCompat) menuItem.getActionView().findViewById(R.id.drawer_switch);
        menuItem.setCheckable(false);
        menuItem.setIcon(this.getResources().getDrawable(R.drawable.google_fit));

        // The switch is set before this call's listener is attached.
        if (MIMHRApplication.getInstance().isSyncedWithGoogleFit()) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }

        // A change is stored first, then the fitness client is built when switched on or
        // disconnected when switched off.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MIMHRApplication.getInstance().setGoogleFitEnabled(isChecked);
                if (isChecked) {
                    buildFitnessClient();
                } else {
                    disconnectGoogleFit();
                }
            }
        });

        // From API 26 the item's tint can be cleared directly so the icon keeps its own colours.
        // Older versions clear the colour filter on the icon drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            navigationView.getMenu().getItem(GOOGLE_FIT_INDEX).setIconTintList(null);
        } else {
            navigationView.getMenu().getItem(GOOGLE_FIT_INDEX).getIcon().clearColorFilter();
            navigationView.getMenu().getItem(GOOGLE_FIT_INDEX).getIcon().setColorFilter(null);
        }
    }

    /**
     * Starts GcmIntentService as a plain service with no extras.
     */
    private void registerGCM() {
        Intent intent = new Intent(this, GcmIntentService.class);
        startService(intent);
    }

    /**
     * Replaces the content without a back stack entry, so back does not return to the previous
     * drawer screen. Compare pushFragment.
     */
    private void showFragment(Fragment instance) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, instance).commit();

    }

    /**
     * Sets the toolbar title from the fragment. A NullPointerException, from a null fragment or a
     * missing action bar, is printed and the title is left as it was.
     */
    public void setTitle(MihrFragment fragment) {
        try {
            getSupportActionBar().setTitle(fragment.getTitle());
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The scan dialog needs location permission. Without it, permission is requested with a
     * callback that opens the dialog.
     */
    public void openScanDialog() {
        if (PermissionHelper.isLocationAllowed(this)) {
            showScanDialog();
        } else {
            requestPermissions(new Runnable() {
                @Override
                public void run() {
                    showScanDialog();
                }
            });
        }
    }

    /**
     * Closes the drawer, then adds the dialog only if none is showing, so repeated taps do not
     * stack dialogs.
     */
    private void showScanDialog() {
        drawerLayout.closeDrawers();
        if (scanForBandDialog == null) {
            scanForBandDialog = new ScanForBandDialog();
            scanForBandDialog.setOnDialogClosedCallback(new ScanForBandDialog.OnDialogClosedCallback() {

                @Override
                public void dismissed() {
                    // Clearing the field lets the next openScanDialog create a new dialog.
                    scanForBandDialog = null;
                }

                @Override
                public void connectTo(final MiBandDevice miBandDevice) {
                    // The progress dialog is shown unless the main fragment is on its heart-rate
                    // tab, which shows its own connecting view.
                    if (!mainFragment.showsHeartRateFragment()) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.connecting), true, true);
                    }
                    UICommunicationService.getInstance().connectMiBand(miBandDevice);
                    // 1000 * 15 = 15000 ms: if no DeviceReadyEvent has cleared the progress dialog
                    // by then, it is dismissed here. The field is not nulled on this path.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, 1000 * 15);
                }
            });
            // commitAllowingStateLoss lets the add go through after state is saved. An
            // IllegalStateException is still caught and printed, and the dialog is not shown.
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(scanForBandDialog, null);
                ft.commitAllowingStateLoss();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivered on the main thread. The connecting dialog is closed once the device is ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent deviceReadyEvent) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shared by the heart-rate timeout and alarm handlers, so at most one of those alerts is shown
     * at a time. It is cleared when the alert's button is pressed; one dismissed otherwise (Back,
     * a tap outside) no longer counts as shown.
     */
    AlertDialog dialog;

    /**
     * With the default thread mode the handler runs on the posting thread, so building the dialog
     * is moved onto the UI thread. BadTokenException, raised when the window can no longer show a
     * dialog, is printed and ignored.
     */
    @Subscribe()
    public void onHeartRateTimeout(HeartRateTimeoutEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.mi_band_could_not_measure_heart_rate)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.dialog = null;
                            }
                        }).show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as onHeartRateTimeout. While the shared dialog is showing, a new alarm is
     * dropped instead of queued.
     */
    @Subscribe()
    public void onHeartRateAlarm(HeartRateAlarmEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.warning)
                                .setMessage(getString(R.string.heart_rate_exceeds_alarm)).
                                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity.this.dialog = null;
                                            }
                                        })
                                .setIcon(MainActivity.this.getResources().getDrawable(R.mipmap.ic_alarm))
                                .show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Connection changes swap the header between the connected and not-connected views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBandConnectionStateChanged(BandConnectionState event) {
        redrawBandSection();
    }

    /**
     * Redraws the header so the battery text reflects the application's current level.
     */
    @Subscribe()
    public void onBatteryLevelEvent(BatteryLevelResponse event) {
        redrawBandSection();
    }

    @Subscribe()
    public void onFirmwareVersionEvent(FirmwareVersionResponse event) {
        redrawBandSection();
    }

    /**
     * Re-reads the stored sync state and rebuilds the switch.
     */
    @Subscribe()
    public void onGoogleFitSynchronized(GoogleFitSynchronizedEvent event) {
        setupGooglePlayItem();
    }

    /**
     * Unchecking a switch that was on fires the listener from setupGooglePlayItem, which stores
     * the disabled state and disconnects.
     */
    @Subscribe()
    public void onGoogleFitNotSynchronizedEvent(GoogleFitNotSynchronizedEvent event) {
        SwitchCompat switchCompat = (SwitchCompat) navigationView.getMenu().getItem(GOOGLE_FIT_INDEX).getActionView().findViewById(R.id.drawer_switch);
        switchCompat.setChecked(false);
    }

    /**
     * The header is the navigation view's first header view. Everything is rebuilt from the
     * service's current state.
     */
    private void redrawBandSection() {
        setupNavigationHeader(navigationView.getHeaderView(0));
    }

    /**
     * Listeners are attached again on every redraw; each set call replaces the one before.
     */
    private void setupNavigationHeader(View view) {
        TextView synchronizationState = (TextView) view.findViewById(R.id.synchronization_state);
        AppCompatImageButton startVibrationButton = (AppCompatImageButton) view.findViewById(R.id.start_vibration_button);
        // The button sends a vibration without LED to the band.
        startVibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UICommunicationService.getInstance().sendVibration(Protocol.VIBRATION_WITHOUT_LED);
            }
        });

        View statusInfoContainer = view.findViewById(R.id.band_connected_container);
        View connectNewDeviceContainer = view.findViewById(R.id.band_not_connected_container);

        Button startScanButton = (Button) view.findViewById(R.id.start_scan_button);
        startScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanDialog();
            }
        });
        // Disconnecting, after confirmation, is how a new device is reached: once disconnected,
        // the header shows the scan container.
        Button connectNewDeviceButton = (Button) view.findViewById(R.id.connect_new_button);
        connectNewDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectFromMiBand();
            }
        });
        TextView batteryLevel = (TextView) view.findViewById(R.id.battery_level);
        TextView macAddress = (TextView) view.findViewById(R.id.mac_address);
        TextView firmwareVersion = (TextView) view.findViewById(R.id.firmware_version);

        // No service instance, or a service that is not connected, both lead to the not-connected
        // branch.
        if (UICommunicationService.getInstance() != null && UICommunicationService.getInstance().isConnected()) {
            // connected
            String connectedMiBand = getString(R.string.mi_band);
            // The label defaults to mi_band, and isMiBand2 is checked before isMiBand4. Example: a
            // service reporting isMiBand2 true gets the mi_band_2 string whatever isMiBand4 says.
            if (UICommunicationService.getInstance().isMiBand2()) {
                connectedMiBand = getString(R.string.mi_band_2);
            } else if (UICommunicationService.getInstance().isMiBand4()) {
                connectedMiBand = getString(R.string.mi_band_4);
            }
            macAddress.setText(UICommunicationService.getInstance().getMacAddress());
            firmwareVersion.setText(UICommunicationService.getInstance().getFirmwareVersion());
            synchronizationState.setText(connectedMiBand);
            batteryLevel.setText(MIMHRApplication.getInstance().getBatteryLevel());
            statusInfoContainer.setVisibility(View.VISIBLE);
            connectNewDeviceContainer.setVisibility(View.GONE);
        } else {
            // not connected or not registered
            statusInfoContainer.setVisibility(View.GONE);
            connectNewDeviceContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation first. Cancel only closes the dialog.
     */
    private void disconnectFromMiBand() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setMessage(getString(R.string.confirm_disconnect));
        builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Disconnecting is expected to post a BandConnectionState, which redraws the
                // header.
                UICommunicationService.getInstance().disconnectKnownMiBand();
            }
        });
        builderSingle.show();
    }

    /**
     * Install-day and launch-count thresholds are both zero, and monitor() records this launch for
     * the library.
     */
    private void initAppRate() {
        final AppRate appRate = AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(0)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        // The button value is appended to the screen-hit name, so button 2 logs
                        // appRate2.
                        logScreenHit("appRate" + which);
                    }
                });
        appRate.monitor();
    }

    /**
     * Unlike showFragment, adds a back stack entry named by the fragment's tag, so back returns to
     * the previous content.
     */
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(fragment.getTag())
                .commit();
    }
}
