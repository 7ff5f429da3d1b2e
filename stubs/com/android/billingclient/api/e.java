/*
 * Stand-in for the Google Play Billing library class com.android.billingclient.api.BillingFlowParams
 * (obfuscated name e), with its builder as the nested class e.a. Part of the billing service
 * stand-in (see b), which never starts a real purchase. Written from the app's calls only.
 */
package com.android.billingclient.api;

public class e {

    private final String sku;
    private final String skuType;

    /** Stand-in for BillingFlowParams.Builder. */
    public static class a {
        private String sku;
        private String skuType;

        private a() {
        }

        /** setSku */
        public a a(String sku) {
            this.sku = sku;
            return this;
        }

        /** setType */
        public a b(String skuType) {
            this.skuType = skuType;
            return this;
        }

        /** build */
        public e a() {
            return new e(sku, skuType);
        }
    }

    private e(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    /** newBuilder */
    public static a h() {
        return new a();
    }

    @Override
    public String toString() {
        return "BillingFlowParams(sku=" + sku + ", type=" + skuType + ")";
    }
}
