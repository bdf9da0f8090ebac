package com.android.billingclient.api;

import java.util.List;

/**
 * Part of the stand-in for Google Play billing: told the user's purchase history.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
