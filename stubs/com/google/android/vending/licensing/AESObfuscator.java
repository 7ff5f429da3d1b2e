/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.AESObfuscator, part of the licence library stand-in
 * (see d). The app only constructs it; the stand-in obfuscates nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements h {

    /**
     * All arguments are ignored; the library derives its AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
