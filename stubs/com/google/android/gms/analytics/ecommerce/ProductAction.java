// Stand-in for Google Analytics' ecommerce product action: keeps the action and transaction values.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    /**
     * This is a public field only in the stub; the library's action keeps these values private.
     */
    public final Map<String, String> values = new HashMap<>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        values.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        values.put("&ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        values.put("&tr", String.valueOf(revenue));
        return this;
    }
}
