/*
 * Stand-in for the Google Play Billing library interface
 * com.android.billingclient.api.BillingClientStateListener (obfuscated name d), part of the
 * billing service stand-in (see b). Written from the app's calls only.
 */
package com.android.billingclient.api;

public interface d {

    /** onBillingSetupFinished; 0 = OK */
    void a(int billingResponseCode);

    /** onBillingServiceDisconnected */
    void a();
}
