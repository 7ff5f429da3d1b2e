/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.util.Base64 (obfuscated name a.a), part of the
 * licence library stand-in (see d). It hands on to android.util.Base64.
 * Written from the app's calls only.
 */
package com.google.android.vending.licensing.a;

import android.util.Base64;

public class a {

    private a() {
    }

    /** decode */
    public static byte[] a(String s) throws b {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new b(e.getMessage());
        }
    }

    /** encode */
    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
