/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.util.Base64DecoderException (obfuscated name a.b),
 * part of the licence library stand-in (see d). Written from the app's calls only.
 */
package com.google.android.vending.licensing.a;

public class b extends Exception {

    private static final long serialVersionUID = 1L;

    public b(String message) {
        super(message);
    }
}
