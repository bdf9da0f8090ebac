package com.android.billingclient.api;

/**
 * Part of the stand-in for Google Play billing: told when the connection is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
