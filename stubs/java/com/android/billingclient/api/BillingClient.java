// Stand-in for Google Play Billing: a client that answers unpaid; only tests may add owned SKUs.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** Test-only: owned SKUs by SkuType. Tests fill it; the app never does, so by default nothing is owned. */
    public static final Map<String, List<String>> ownedSkus = new HashMap<>();

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        List<String> skus = ownedSkus.get(skuType);
        if (skus != null) {
            for (String sku : skus) purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /** Shows nothing: an owned SKU answers ITEM_ALREADY_OWNED, otherwise the user cancels. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> skus = ownedSkus.get(params.getSkuType());
        if (skus != null && skus.contains(params.getSku())) return BillingResponse.ITEM_ALREADY_OWNED;
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
