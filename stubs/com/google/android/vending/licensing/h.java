/*
 * Stand-in for the Google Play Licensing library interface
 * com.google.android.vending.licensing.Obfuscator (obfuscated name h), part of the licence
 * library stand-in (see d). The app calls none of its methods, so it declares none.
 */
package com.google.android.vending.licensing;

public interface h {
}
