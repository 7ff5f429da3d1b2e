/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.LicenseChecker (obfuscated name d). It replaces the
 * Play licence server, which can't be had here, with one that always answers "not licensed".
 * Written from the app's calls only.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d {

    /** The app's literal for NOT_LICENSED. */
    private static final int NOT_LICENSED = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final i policy;
    private boolean destroyed;

    /** The public key is not used: no server answer is ever signed here. */
    public d(Context context, i policy, String base64PublicKey) {
        this.policy = policy;
    }

    /** checkAccess: the callback runs on the main thread. */
    public void a(final e callback) {
        if (destroyed) {
            return;
        }
        // The stand-in server always refuses, whatever the policy has stored.
        policy.a(NOT_LICENSED, new k());
        // This is delivered on the main thread, whereas the library answers from its own
        // background handler thread.
        post(new Runnable() {
            @Override
            public void run() {
                callback.b(NOT_LICENSED);
            }
        });
    }

    /** onDestroy: no callback is delivered afterwards. */
    public void a() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    action.run();
                }
            }
        });
    }
}
