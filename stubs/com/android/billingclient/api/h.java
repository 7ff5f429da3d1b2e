/*
 * Stand-in for the Google Play Billing library interface
 * com.android.billingclient.api.PurchasesUpdatedListener (obfuscated name h), part of the
 * billing service stand-in (see b). Written from the app's calls only.
 */
package com.android.billingclient.api;

import java.util.List;

public interface h {

    /** onPurchasesUpdated; 0 = OK, 1 = user cancelled */
    void a(int responseCode, List<g> purchases);
}
