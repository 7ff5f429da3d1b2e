/*
 * Connects to the billing client, keeps the list of purchases that PurchaseVerifier accepts, and
 * reports them to a BillingListener. Each operation goes through runWhenReady(): while connected
 * it runs at once, otherwise startSetup() reconnects and runs it only if setup answers with code
 * 0. The constructor chains onBillingReady() and queryPurchases() after the first successful
 * setup. Both the query and purchase updates end in a(), which verifies purchases and forwards
 * them.
 */
package de.taldevan.marinenavigator.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;

import de.taldevan.marinenavigator.license.LicenseChecker;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements h {

    private static final String TAG = BillingManager.class.getName();

    public interface BillingListener {
        void onPurchases(List<g> purchases);
        void onBillingReady();
    }

    /**
     * Holds the last setup response code; it is -1 until the first setup callback.
     */
    private int responseCode = -1;
    private final List<g> purchases = new ArrayList();
    /**
     * Set by a setup result of 0 and cleared by the disconnect callback. runWhenReady() decides on
     * it.
     */
    private boolean connected;
    private final String publicKey = LicenseChecker.publicKey;
    private final BillingListener listener;
    private final Activity activity;
    private b billingClient;

    public BillingManager(Activity activity, BillingListener listener) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        this.billingClient = b.a(activity).a(this).a();
        Log.d(TAG, "Starting setup.");
        // If setup does not answer with 0, onBillingReady() is never called and nothing is
        // queried.
        startSetup(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.listener.onBillingReady();
                queryPurchases();
            }
        });
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if ((this.billingClient != null) && (this.billingClient.a())) {
            this.billingClient.b();
            this.billingClient = null;
        }
    }

    public boolean isAvailable() {
        // Always true, whatever the connection state.
        return true;
    }

    public List<g> getPurchases() {
        // Returns the internal list itself, so later callbacks change what the caller holds.
        return this.purchases;
    }

    @Override
    public void a(int responseCode, List<g> purchases) {
        // Only verified purchases are kept in purchases, and the listener receives that list.
        // Code 1 and all other codes are only logged.
        if (responseCode == 0) {
            // Verified purchases are appended to those already held; only queryPurchases() clears
            // the list before this runs.
            for (g purchase : purchases) {
                handlePurchase(purchase);
            }
            this.listener.onPurchases(this.purchases);
        } else if (responseCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    public void launchPurchase(final String sku) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");
                e purchaseParams = e.h().a(sku).b("inapp").a();
                BillingManager.this.billingClient.a(activity, purchaseParams);
            }
        });
    }

    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                g.a purchasesResult = billingClient.a("inapp");
                if (purchasesResult.a() != 0) {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.a());
                }

                // purchases is cleared before the results are fed back through a(), so afterwards
                // the list holds exactly the verified purchases from this query.
                if ((billingClient != null) && (purchasesResult.a() == 0)) {
                    Log.d(TAG, "Query inventory was successful.");
                    purchases.clear();
                    BillingManager.this.a(0, purchasesResult.b());
                } else {
                    Log.w(TAG, "Billing client was null or result code (" + purchasesResult.a() + ") was bad - quitting");
                }
            }
        });
    }

    private void runWhenReady(Runnable action) {
        if (this.connected) {
            action.run();
        } else {
            // The action runs later in the setup callback, and only if setup answers with 0; any
            // other code drops it without notice.
            startSetup(action);
        }
    }

    private void startSetup(final Runnable executeOnSuccess) {
        this.billingClient.a(new d() {
            @Override
            public void a(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);
                if (billingResponseCode == 0) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored for every code, after the action has run.
                responseCode = billingResponseCode;
            }

            @Override
            public void a() {
                connected = false;
            }
        });
    }

    private void handlePurchase(g purchase) {
        if (!PurchaseVerifier.verifyPurchase(publicKey, purchase.e(), purchase.f())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        purchases.add(purchase);
    }
}
