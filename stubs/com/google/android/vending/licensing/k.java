/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.ResponseData (obfuscated name k), part of the licence
 * library stand-in (see d). Written from the app's calls only.
 */
package com.google.android.vending.licensing;

/**
 * Only extra is declared; the library's ResponseData also carries the response code, nonce,
 * package name, version code, user ID and timestamp.
 */
public class k {

    /** extra: the "key=value&..." part of a server answer; none here. */
    public String g;
}
