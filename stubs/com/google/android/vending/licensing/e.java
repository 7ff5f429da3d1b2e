/*
 * Stand-in for the Google Play Licensing library interface
 * com.google.android.vending.licensing.LicenseCheckerCallback (obfuscated name e), part of the
 * licence library stand-in (see d). Written from the app's calls only.
 */
package com.google.android.vending.licensing;

public interface e {

    /** allow */
    void a(int reason);

    /** dontAllow */
    void b(int reason);

    /** applicationError */
    void c(int errorCode);
}
