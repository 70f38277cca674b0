// Stand-in for the Play Store in-app billing service (AIDL interface, version 3). There is no
// store: the account owns nothing and nothing is for sale, so product details and buy requests
// answer ITEM_UNAVAILABLE (no DETAILS_LIST, no BUY_INTENT) and purchases come back empty.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final int RESULT_OK = 0;
        static final int RESULT_ITEM_UNAVAILABLE = 4;

        /**
         * Test hook only: SKUs that getPurchases reports as owned. Empty unless a test fills it;
         * nothing in the app or the stand-in adds to it.
         */
        public static final List<String> TEST_HOOK_OWNED_SKUS = new ArrayList<>();

        /** Always the stand-in service, whatever binder (or null) the bind delivered. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                            Bundle skusBundle) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return result;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                           String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return result;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type,
                                           String continuationToken) {
                    ArrayList<String> skus = new ArrayList<>(TEST_HOOK_OWNED_SKUS);
                    ArrayList<String> data = new ArrayList<>();
                    for (String sku : skus) {
                        data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                                + "\",\"purchaseState\":0}");
                    }
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    return result;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
