/*
 * Verifies purchase data against its RSA signature using a public key given in Base64. Every
 * failure is returned as false with a warning in the log, never as an exception.
 */
package de.taldevan.marinenavigator.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of a purchase: the signed purchase data must carry a SHA1withRSA signature
 * that verifies with the app's Base64-encoded X.509 RSA public key.
 */
public class PurchaseVerifier {

    private static final String TAG = PurchaseVerifier.class.getName();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only if signature (Base64) is a valid signature of signedData for the key
     * base64PublicKey. Missing data, a bad key or a bad signature give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null and empty count alike here, so no decoding is attempted on missing input.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded bytes must form an X.509 public key structure. Anything else throws
            // InvalidKeySpecException, a GeneralSecurityException, and the method returns false.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signature covers exact bytes, so the data is encoded as UTF-8 here. Text with
            // non-ASCII characters verifies only if it was signed in that same encoding.
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            if (!verifier.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            // Base64 decoding failed
            Log.w(TAG, "Purchase verification failed: bad Base64.", e);
            return false;
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}
