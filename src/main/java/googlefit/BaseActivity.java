/*
 * Base activity that keeps three things in step with its lifecycle: a Google Fit client
 * connection, the location permission it needs, and the in-app billing service for the
 * unlimited-measuring product. onCreate binds billing, and the connection callback checks owned
 * purchases and stores a premium flag in default shared preferences; onDestroy unbinds it.
 * onResume listens for Fit save errors and, when the app is synced with Fit, builds the client;
 * onPause stops listening. purchase launches the buy flow, and onActivityResult completes it by
 * setting the flag and reporting the sale.
 */
package googlefit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import googlefit.events.GoogleFitNotSynchronizedEvent;

import helpers.PermissionHelper;

import java.util.ArrayList;

import miband.UICommunicationService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import ui.activities.TrackableActivity;

public class BaseActivity extends TrackableActivity {
    /**
     * Request code for the buy flow; onActivityResult matches it to finish a purchase.
     */
    public static final int BUY_REQUEST = 1001;
    /**
     * Set in initBillings and unbound in onDestroy.
     */
    ServiceConnection appBillingConnection;
    /**
     * Null until the billing service connects, and null again after it disconnects. getProductData
     * catches the resulting exception and returns null, so purchase then does nothing.
     */
    IInAppBillingService appBillingService;
    /**
     * Product ID used for the price lookup, the buy intent, analytics and the owned-purchase
     * check.
     */
    public static final String UNLIMITED_MEASURE_PRODUCT_ID = "no_limit_hr_measuring";


    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the Fit connection resolution started in connectFitnessClient.
     */
    private static final int GOOGLE_FIT_API_CLIENT_REQUEST = 6553;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private int apiClientCounter = 0;


    /**
     * Registered only between onResume and onPause, so save errors are handled only while the
     * activity is resumed. On the save-error action it disconnects the Fit client and posts
     * GoogleFitNotSynchronizedEvent on the default EventBus for subscribers.
     */
    private BroadcastReceiver heartRateSaveErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elmebex.mimgr.google_fit_save_error")) {
                destroyApiClient();

                EventBus.getDefault().post(new GoogleFitNotSynchronizedEvent());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding here pairs with the unbind in onDestroy. Until the connection arrives, purchase
        // finds no product data and does nothing.
        initBillings();
    }

    /**
     * Connects only once location is granted. Otherwise it requests the permission and passes
     * itself as the callback, so a grant re-runs this method and then connects.
     */
    public void buildFitnessClient() {
        if (PermissionHelper.isLocationAllowed(this)) {
            connectFitnessClient();
        } else {
            requestPermissions(new Runnable() {
                @Override
                public void run() {
                    buildFitnessClient();
                }
            });
        }
    }


    protected void connectFitnessClient() {
        // Only the failure path is handled here; success is left to the application object.
        MIMHRApplication.getInstance().connectFitnessClient(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                try {
                    Log.d(TAG, connectionResult.toString());
                    Log.d(TAG, connectionResult.getErrorCode() + "");
                    // getResolution can be null when a failure has no resolution. The resulting
                    // NullPointerException is caught below, and the failure is then only logged.
                    IntentSender sender = connectionResult.getResolution().getIntentSender();
                    // Only error code 4 starts the resolution; other codes are just logged. The
                    // resolution's result returns to onActivityResult under
                    // GOOGLE_FIT_API_CLIENT_REQUEST.
                    if (connectionResult.getErrorCode() == 4) {
                        try {
                            startIntentSenderForResult(sender, GOOGLE_FIT_API_CLIENT_REQUEST, new Intent(), 0, 0, 0);

                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();

                        }

                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();

                }

            }
        });
    }


    private Runnable permissionCallback;
    protected void requestPermissions(Runnable permissionCallback) {

        // Stored before asking so that onRequestPermissionsResult can run it on a grant; it is
        // cleared after any result.
        this.permissionCallback = permissionCallback;

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                        .ACCESS_FINE_LOCATION);
        // When the user has declined before, a dialog explains the need first. Cancelling the
        // dialog sends no request, so the stored callback waits until the next permission result.
        if (shouldProvideRationale) {
            showLocationRationaleDialog();
        } else {
            PermissionHelper.requestLocationPermission(this, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showLocationRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.location_permission_rationale));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.allow_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PermissionHelper.requestLocationPermission(BaseActivity.this, REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        });
        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, requestCode + " " + resultCode);
        // A cancelled Fit resolution disconnects the client, while a successful one starts
        // recording through the application object.
        if (GOOGLE_FIT_API_CLIENT_REQUEST == requestCode && resultCode == Activity.RESULT_CANCELED) {
            destroyApiClient();
        }
        if (GOOGLE_FIT_API_CLIENT_REQUEST == requestCode && resultCode == Activity.RESULT_OK) {
            MIMHRApplication.getInstance().initRecorder();
        }

        if (requestCode == BUY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The premium flag is written only after the purchase data parses as JSON, and
                // before analytics runs, so it is stored even if reporting fails later.
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    preferences.edit().putBoolean("is_premium_new", true).apply();
                    registerPurchase(jo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any non-OK result, including a user cancel, is logged as a cancelled
                // transaction.
                logScreenHit("TransactionCanceled");
            }
        }
    }

    private void destroyApiClient() {

        Log.d(TAG, "Destroy API client");
        MIMHRApplication.getInstance().disconnectFitnessClient();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elmebex.mimgr.google_fit_save_error");
        registerReceiver(heartRateSaveErrorReceiver, intentFilter);

        // Resuming builds the client only when the app is already synced with Fit, and this may
        // prompt for location.
        if (MIMHRApplication.getInstance().isSyncedWithGoogleFit()) buildFitnessClient();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(heartRateSaveErrorReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing binding made in initBillings.
        if (appBillingConnection != null) {
            unbindService(appBillingConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionCallback != null) permissionCallback.run();
            }
        }

        // Cleared for every request code, so a stored callback runs at most once.
        permissionCallback = null;
    }


    /**
     * Disconnects the client locally, then tells UICommunicationService to disconnect Fit as well.
     */
    public void disconnectGoogleFit() {
        destroyApiClient();
        UICommunicationService.getInstance().disconnectGoogleFit();

    }


    protected void logScreenHit(String screenName) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // The screen name stays set on the tracker, so later hits through it carry this name until
        // it is changed.
        getTracker().setScreenName(screenName);

        getTracker().send(builder.build());
    }

    /**
     * Reports a completed purchase to conversion tracking and analytics. Price and currency come
     * from a fresh product lookup; if that fails, the defaults below are used and revenue is 0.
     */
    private void registerPurchase(JSONObject purchaseData) {


        float fPrice = 0;
        String price = "0,99";
        String transactionId = null;
        String currency = "USD";

        try {
            JSONObject productDetais = getProductData(UNLIMITED_MEASURE_PRODUCT_ID);
            if (productDetais != null) {
                int micros = productDetais.getInt("price_amount_micros");
                // Micros are millionths of the currency unit, so 990000 gives 0.99.
                fPrice = micros / 1000000f;
                price = productDetais.getString("price");
                currency = productDetais.getString("price_currency_code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            // transactionId stays null when the purchase JSON has no orderId, and the hit is still
            // sent.
            transactionId = purchaseData.getString("orderId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", price, true);

        logScreenHit("TransactionFinished");
        Product product = getProduct(fPrice);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionAffiliation("MIHR App - Android")
                .setTransactionRevenue(fPrice);

        HitBuilders.ScreenViewBuilder transactionBuilder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);

        Tracker tracker = getTracker();
        // Currency is set on the tracker rather than on the hit, so it also applies to later hits
        // sent through this tracker.
        tracker.set("&cu",currency);
        tracker.send(transactionBuilder.build());
    }


    /**
     * Builds the single purchased item, with quantity 1, at the price registerPurchase found.
     */
    private Product getProduct(float price) {

        Product premiumProduct = new Product();

        premiumProduct.setId(UNLIMITED_MEASURE_PRODUCT_ID)
                .setName("Premium")
                .setCategory("Premium")
                .setBrand("MiHR")
                .setPrice(price)
                .setQuantity(1);
        return premiumProduct;
    }

    /**
     * The connection callback runs asynchronously after bindService. Only then is
     * appBillingService set and the owned purchases checked.
     */
    private void initBillings() {

        appBillingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                appBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                appBillingService = IInAppBillingService.Stub.asInterface(service);
                isPurchased();
            }
        };
        // setPackage limits the intent to the store's package, so it binds only to that billing
        // service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, appBillingConnection, Context.BIND_AUTO_CREATE);


    }

    /**
     * Queries details for one product and returns the first entry of DETAILS_LIST as JSON. Returns
     * null on a non-zero RESPONSE_CODE, a missing list, or any exception, such as an empty list, a
     * parse error or an unconnected service.
     */
    private JSONObject getProductData(String productId) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        Bundle querySkus = new Bundle();


        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = appBillingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    return new JSONObject(responseList.get(0));

                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public void purchase() {

        try {
            JSONObject object = getProductData(UNLIMITED_MEASURE_PRODUCT_ID);
            if (object != null) {
                Log.d(TAG,object.toString());
                // The buy flow starts only if the looked-up product is the unlimited-measuring
                // one; a null buy intent also ends without action.
                String sku = object.getString("productId");
                String price = object.getString("price");

                if (sku.equals(UNLIMITED_MEASURE_PRODUCT_ID)) {
                    logScreenHit("TransactionStarted");
                    System.out.println("price " + price);
                    Bundle buyIntentBundle = appBillingService.getBuyIntent(3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");


                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        // The result arrives in onActivityResult under BUY_REQUEST.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST, new Intent(), 0, 0, 0);
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called when the billing service connects. The owned-SKU list and the purchase-data list are
     * read in parallel by index. The premium flag is only ever set to true here and never cleared,
     * so a missing purchase leaves any earlier value. Only RemoteException is caught.
     */
    public void isPurchased() {
        try {
            Bundle ownedItems = appBillingService.getPurchases(3, getPackageName(), "inapp", null);


            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");


                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    if (ownedSkus.get(i).equals(UNLIMITED_MEASURE_PRODUCT_ID)) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        preferences.edit().putBoolean("is_premium_new", true).apply();

                    }
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
