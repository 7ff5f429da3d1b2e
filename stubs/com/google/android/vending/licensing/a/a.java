/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.util.Base64 (obfuscated name a.a), part of the
 * licence library stand-in (see d). Its only decode caller joins the app's hidden key, which
 * this project leaves hidden: decode decodes nothing and always throws b, so LicenseChecker's
 * own catch leaves its key null. Encode hands on to android.util.Base64.
 * Written from the app's calls only.
 */
package com.google.android.vending.licensing.a;

import android.util.Base64;

public class a {

    private a() {
    }

    /** decode: decodes nothing. */
    public static byte[] a(String s) throws b {
        throw new b("not decoded");
    }

    /** encode */
    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
