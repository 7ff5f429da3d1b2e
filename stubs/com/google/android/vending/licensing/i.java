/*
 * Stand-in for the Google Play Licensing library interface
 * com.google.android.vending.licensing.Policy (obfuscated name i), part of the licence library
 * stand-in (see d). Written from the app's calls only.
 */
package com.google.android.vending.licensing;

public interface i {

    /** processServerResponse; 1 = licensed, -1 = not licensed, other = retry */
    void a(int response, k rawData);

    /** allowAccess */
    boolean a();
}
