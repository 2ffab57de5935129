// Stand-in for Google Play Billing (com.android.billingclient:billing, v5-v7 API): no Play Store.
// It connects, knows every product it is asked about, and answers unpaid: no purchases, and a
// purchase flow ends USER_CANCELED. Every answer is posted to the main looper.
//
// Test switch: BillingClient.recordTestPurchase(productId) records a PURCHASED, unacknowledged
// purchase of that product (for the life of the process); queryPurchasesAsync then lists it, a
// purchase flow for that product ends OK with it, and acknowledgePurchase marks it acknowledged.
// Only tests call it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here. The library's build throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener, where the library's builder throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests only: records a PURCHASED, unacknowledged purchase of the product. */
    public static synchronized void recordTestPurchase(String productId) {
        purchases.add(new Purchase(productId, "test-token-" + purchases.size(), false));
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(ok()));
    }

    /**
     * Empty here. The library closes its connection to the store service.
     */
    public void endConnection() {
    }

    /** One ProductDetails per product asked about. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        post(() -> listener.onProductDetailsResponse(ok(), details));
    }

    /** The recorded purchases; none unless a test recorded one. */
    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener listener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(purchases);
        }
        post(() -> listener.onQueryPurchasesResponse(ok(), list));
    }

    /**
     * The flow "opens" (OK), then ends OK with the recorded purchases of the products asked for,
     * else USER_CANCELED with null purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (params.productIds.contains(purchase.getProducts().get(0))) {
                    bought.add(purchase);
                }
            }
        }
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(bought.isEmpty()
                    ? new BillingResult(BillingResponseCode.USER_CANCELED)
                    : ok(), bought.isEmpty() ? null : bought));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        synchronized (BillingClient.class) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchases.set(i, new Purchase(purchase.getProducts().get(0),
                            purchase.getPurchaseToken(), true));
                }
            }
        }
        post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
