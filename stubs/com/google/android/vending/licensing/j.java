/*
 * Stand-in for the Google Play Licensing library class
 * com.google.android.vending.licensing.PreferenceObfuscator (obfuscated name j), part of the
 * licence library stand-in (see d). It keeps the values unchanged in the given preferences.
 * Written from the app's calls only.
 */
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class j {

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public j(SharedPreferences preferences, h obfuscator) {
        this.preferences = preferences;
    }

    /** putString: kept until commit. */
    public void a(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        editor.putString(key, value);
    }

    /** getString */
    public String b(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /** commit */
    public void a() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
