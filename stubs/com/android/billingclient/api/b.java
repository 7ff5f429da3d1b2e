/*
 * Stand-in for the Google Play Billing library class com.android.billingclient.api.BillingClient
 * (obfuscated name b), with its builder BillingClient.Builder as the nested class b.a.
 * It replaces the Play billing service, which can't be had here: nothing is ever purchased.
 * Written from the app's calls only.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b {

    /** Purchases the stand-in holds. Empty unless a test added one. */
    private static final List<g> purchases = new ArrayList<g>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final h listener;
    private boolean ready;
    private boolean ended;

    /** Stand-in for BillingClient.Builder. */
    public static class a {
        private h listener;

        private a() {
        }

        /** setListener */
        public a a(h listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b a() {
            // This builds even when no listener was set; the library's build throws
            // IllegalArgumentException when the purchases-updated listener is missing.
            return new b(listener);
        }
    }

    private b(h listener) {
        this.listener = listener;
    }

    /** newBuilder */
    public static a a(Context context) {
        // The context is ignored; the library keeps it to bind to the Play billing service.
        return new a();
    }

    /** For tests only: makes every client report this purchase from queryPurchases. */
    public static void addPurchaseForTest(g purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    /** For tests only: removes the purchases added by addPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /** isReady: true once setup has been reported, until endConnection. */
    public boolean a() {
        return ready;
    }

    /** endConnection: no callback is delivered afterwards. */
    public void b() {
        ready = false;
        ended = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** startConnection: reports OK (0), posted to the main thread. */
    public void a(final d stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.a(0);
            }
        });
    }

    /** launchBillingFlow: the user always cancels (1). */
    public int a(Activity activity, e params) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(1, null);
                }
            });
        }
        return 1;
    }

    /** queryPurchases: code 0 and the purchases held, for "inapp"; no others. */
    public g.a a(String skuType) {
        List<g> result = new ArrayList<g>();
        if ("inapp".equals(skuType)) {
            synchronized (purchases) {
                result.addAll(purchases);
            }
        }
        // This answers code 0 even before startConnection or after endConnection, where the
        // library answers SERVICE_DISCONNECTED (-1) with no list.
        return new g.a(0, result);
    }

    private void post(final Runnable action) {
        if (ended) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    action.run();
                }
            }
        });
    }
}
