package com.android.billingclient.api;

/**
 * Part of the stand-in for Google Play billing: one bought item. Only a test makes one.
 */
public class Purchase {
    private String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
