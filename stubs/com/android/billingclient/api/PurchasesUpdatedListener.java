// Stand-in for Google Play Billing (com.android.billingclient:billing): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** Purchases is null when the flow did not end in a purchase. */
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
