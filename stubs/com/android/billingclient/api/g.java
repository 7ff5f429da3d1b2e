/*
 * Stand-in for the Google Play Billing library class com.android.billingclient.api.Purchase
 * (obfuscated name g), with Purchase.PurchasesResult as the nested class g.a. Part of the
 * billing service stand-in (see b); purchases exist only if a test creates them.
 * Written from the app's calls only.
 */
package com.android.billingclient.api;

import java.util.List;

public class g {

    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    /** Stand-in for Purchase.PurchasesResult. */
    public static class a {
        private final int responseCode;
        private final List<g> purchases;

        a(int responseCode, List<g> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getResponseCode */
        public int a() {
            return responseCode;
        }

        /** getPurchasesList */
        public List<g> b() {
            return purchases;
        }
    }

    /** For tests only (see b.addPurchaseForTest). */
    public g(String orderId, String sku, long purchaseTime, String purchaseToken,
            String originalJson, String signature) {
        // The fields are kept as given, whereas the library's Purchase parses them from
        // originalJson, so here they need not agree with it.
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** getOrderId */
    public String a() {
        return orderId;
    }

    /** getSku */
    public String b() {
        return sku;
    }

    /** getPurchaseTime, in ms */
    public long c() {
        return purchaseTime;
    }

    /** getPurchaseToken */
    public String d() {
        return purchaseToken;
    }

    /** getOriginalJson */
    public String e() {
        return originalJson;
    }

    /** getSignature */
    public String f() {
        return signature;
    }

    @Override
    public String toString() {
        // The library's toString prints the original JSON instead.
        return "Purchase(orderId=" + orderId + ", sku=" + sku + ", purchaseTime=" + purchaseTime
                + ", purchaseToken=" + purchaseToken + ")";
    }
}
