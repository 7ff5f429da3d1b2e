/*
 * Stand-in for the Google Play Billing library class com.android.billingclient.api.BillingFlowParams
 * (obfuscated name e), with its builder as the nested class e.a. Part of the billing service
 * stand-in (see b), which never starts a real purchase, so nothing reads the parameters.
 * Written from the app's calls only.
 */
package com.android.billingclient.api;

public class e {

    /** Stand-in for BillingFlowParams.Builder. */
    public static class a {

        private a() {
        }

        /** setSku */
        public a a(String sku) {
            // The SKU is dropped, unlike the library builder, which keeps it for the purchase
            // flow.
            return this;
        }

        /** setType */
        public a b(String skuType) {
            return this;
        }

        /** build */
        public e a() {
            return new e();
        }
    }

    private e() {
    }

    /** newBuilder */
    public static a h() {
        return new a();
    }
}
