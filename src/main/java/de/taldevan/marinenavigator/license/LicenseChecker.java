/*
 * Starts a license check on behalf of an activity. The constructor builds the static publicKey
 * from two encoded parts. checkLicense then constructs a d with the activity, a OneTimePolicy and
 * publicKey, and passes it the inner listener, which shows one of two dialogs on the activity.
 * recheckLicense reuses the stored d and listener, and destroy clears the activity only if a check
 * was started.
 */
package de.taldevan.marinenavigator.license;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;

public class LicenseChecker {

    /**
     * Static, so each new instance overwrites it; it is null when decoding a part throws.
     */
    public static String publicKey;

    /** Salt for the obfuscation of the stored license data. */
    public static final byte[] salt = new byte[] { 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };

	private Activity activity;
	private d callback = null;
	private e licenseChecker;

	public LicenseChecker(Activity activity) {
		this.activity = activity;
		try {
			// The public key is stored as two Base64 parts that are combined with XOR.
			byte[] part1 = com.google.android.vending.licensing.a.a.a("JYLiI/PGXwtWDf0z5MsyXB7o6kuTeKDk7CS/yojBPB00gWNT+8nmwo6O6GTs9m+FxsPIY05b+5O2JOfd08byKuJnH/tFSC3EkXTKq1bjfMn8Pu/RWESMzwkRdsXPlN8hnNnZtSUFCCU8Yru/cIGQCUWGDr0y6f2kmGHxr8sDi7ThXNxScSOZL6w4BcfHC9xbZH/2OBCzb7FHdySFlaKJ3N1cYaonLu2dQxuxSFbl1tpqfIXaoKmhwCASHC9HPIJsJQm1XMGM0V/9VnieyG2pSxKqE3w7Ge+FkBbGaez+LnE1Q+cEMhTiZ/XoT2vRPLV33xhg0XWKYuOTIRiaUR2EqItryNz7bNIJy10iBbK6shg/NmcdPv2vavSKi5Gmok+mmAx/v67X");
			byte[] part2 = com.google.android.vending.licensing.a.a.a("FQDjAcPLWQJ8i7W1E8YzXR/t6kgRea/k3Ka+wIpDPRw0NRkXRX8Hqw5LM8eahQTF6EfcypiyfdBky/aOxtxrnGs8LNAtta0VsKg9wqVHu/g6bJZ8sp+Emou1jBTOSLceaSRw0XbGWU8NC4vRU7OQ2CvlnCtKPtiAaEaurKcmC6IgEqF5kQHedqgMb3QVccJR56GssW/UN16sj0lXv59WbACL304hfqI4G0e33SkAt3iJZsPlJDNcCnwUwJYU/wEtdcrBOQta0+s6j8K2LdlOayaSOBdlY1FIzsR275RaIah0dkasFTSIhilJyW4YQh5tSkWQo69tYi6iH1ohx4pQMSmSgDi3MMg5z1pgy2Gf/TaJqJr5ZHzaoV1K51Hsp6KeNQ58vq7W");
			// Both decoded parts must hold at least 294 bytes; part1 is changed in place.
			for(int i = 0; i < 294; i++) {
				part1[i] ^= part2[i];
			}
			publicKey = com.google.android.vending.licensing.a.a.a(part1);
		} catch(com.google.android.vending.licensing.a.b e) {
			publicKey = null;
		}
	}
    
    /**
     * Does nothing before checkLicense; afterwards it clears activity, so a later checkLicense
     * would throw on the null activity.
     */
    public void destroy() {
    	if(callback != null) {
    		callback.a();
    		activity = null;
    	}
    }

    public void checkLicense() {

        String deviceId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        licenseChecker = new LicenseCallback();

        com.google.android.vending.licensing.h obfuscator = new AESObfuscator(salt, activity.getPackageName(), deviceId);
        callback = new d(activity, new OneTimePolicy(activity, obfuscator), publicKey);
        
        callback.a(licenseChecker);
    }

    /**
     * Must follow checkLicense; before it, callback is null and this call throws
     * NullPointerException.
     */
    public void recheckLicense() {
        callback.a(licenseChecker);
    }

	public void onError(int reason, String message) {}
    
    private class LicenseCallback implements e {

		@Override
		public void a(int reason) {
		}

		@Override
		public void b(int reason) {
			// No dialog is shown while the activity is finishing; reason 0 shows dialog 9, any
			// other reason shows dialog 8.
			if(!activity.isFinishing()) {
				if(reason == 0) {
	                activity.showDialog(9);
	            } else {
	                activity.showDialog(8);
	            }
			}
		}

		@Override
		public void c(int reason) {
		}
    }
}
