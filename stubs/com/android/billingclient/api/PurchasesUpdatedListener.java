package com.android.billingclient.api;

import java.util.List;

/**
 * Part of the stand-in for Google Play billing: told how a billing flow ended.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
