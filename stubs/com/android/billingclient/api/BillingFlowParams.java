package com.android.billingclient.api;

/**
 * Part of the stand-in for Google Play billing: what a billing flow asks to buy. The stand-in sells nothing,
 * so it keeps none of it.
 */
public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
