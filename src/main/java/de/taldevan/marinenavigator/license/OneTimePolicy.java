package de.taldevan.marinenavigator.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.h;
import com.google.android.vending.licensing.i;
import com.google.android.vending.licensing.j;
import com.google.android.vending.licensing.k;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last response and a validity timestamp in preferences. It reports a pass only while
 * both allow it.
 */
public class OneTimePolicy implements i {
    // Response of this policy
    private int lastResponse;
    private long validityTimestamp;

    private j preferences;

    public OneTimePolicy(Context context, h policy) {

        SharedPreferences prefs = context.getSharedPreferences("com.android.vending.licensing.OneTimeVerificationPolicy" , Context.MODE_PRIVATE);
        preferences = new j(prefs, policy);

        // Missing values default to 0. A stored value that is not a number makes the constructor
        // throw NumberFormatException.
        lastResponse = Integer.parseInt(preferences.b("lastResponse", Integer.toString(0)));
        validityTimestamp = Long.parseLong(preferences.b("validityTimestamp", Integer.toString(0)));
    }

    /** {@inheritDoc} */
    @Override
    public void a(int response, k rawData) {
        // Response 1 takes its expiry from the VT extra. If VT is absent, get returns null,
        // parsing fails, and validity becomes now plus 60000 ms.
        if(response == 1) {
            final Map<String, String> extras = parseExtras(rawData.g);
            setLastResponse(response);
            setValidityTimestamp(extras.get("VT"));

            // We store bulk data in one commit operation
            preferences.a();
        } else if(response == -1){
            // Response -1 records the response and resets validity to 0, so a() returns false
            // until a new response 1 arrives.
            setLastResponse(response);
            setValidityTimestamp(Long.toString(0));

            // We store bulk data in one commit operation
            preferences.a();
        } else {

            // Any other response leaves lastResponse unchanged and extends validity by a minute.
            // An earlier response 1 therefore keeps passing for another 60000 ms.
            setValidityTimestamp(Long.toString(System.currentTimeMillis() + 60 * 1000)); // Always cached for a minute

            // We store bulk data in one commit operation
            preferences.a();
        }
    }

    /**
     * Parses raw extras string and returns a map of a key/value pairs.
     *
     * @param extras
     *            the string representation of a set of URL parameters. It is a line of key-value pairs joined by '&' or ';'
     * @return the set of parameter name/value pairs
     */
    private Map<String, String> parseExtras(String extras) {
        Map<String, String> results = new HashMap<String, String>();
        try {
            // The whole string is decoded before it is split on '&' or ';'. Pairs without '=' or
            // starting with '=' are dropped, and a repeated key keeps its last value:
            // "VT=5&x&VT=9" gives {VT=9}.
            String[] pairs = URLDecoder.decode(extras, "UTF-8").split("[&;]");
            for (String pair : pairs) {
                int separator = pair.indexOf('=');
                if (separator > 0) {
                    results.put(pair.substring(0, separator), pair.substring(separator + 1));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "Unsupported character set");
        }
        return results;
    }

    private static final String TAG = "OneTimeVerificationP...";

    /**
     * Sets the last response (the last thing the server told us about this user).
     *
     * @param l the response
     */
    private void setLastResponse(int l) {
        this.lastResponse = l;
        preferences.a("lastResponse", Integer.toString(l));
    }

    /**
     * Sets the timestamp until which the license is valid. If the given value is
     * no timestamp, the license is cached for a minute.
     *
     * @param timestampString validity timestamp
     */
    private void setValidityTimestamp(String timestampString) {
        Long timestamp;
        try {
            // A timestamp in milliseconds is expected, because a() compares it with
            // System.currentTimeMillis().
            timestamp = Long.parseLong(timestampString);
        } catch (NumberFormatException e) {
            Log.w(TAG, "License validity timestamp (VT) missing, caching for a minute");
            timestamp = System.currentTimeMillis() + 60 * 1000;
            timestampString = Long.toString(timestamp); // Cached for a minute
        }
        validityTimestamp = timestamp;
        preferences.a("validityTimestamp", timestampString);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a() {
        // The boundary still counts as valid, so equal times pass.
        return lastResponse == 1 && System.currentTimeMillis() <= validityTimestamp;
    }
}
