/*
 * Wraps a tile stream in an AES/CBC decrypting stream. Decryption happens lazily while the caller
 * reads.
 */
package de.taldevan.marinenavigator;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the tiles of an encrypted chart set: AES/CBC/PKCS5Padding with the IV stored in front
 * of each tile and the key of the chart set's licence, as LicenseReader decrypts its token.
 */
public class TileDecryptor {

	/**
	 * Returns a stream that decrypts the given stream while it is read.
	 */
	public static InputStream decrypt(InputStream in, IvParameterSpec iv, SecretKeySpec key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		// Only getInstance and init can throw here. A key length AES rejects, or an IV that is not
		// 16 bytes, fails at init before any tile byte is read.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return new CipherInputStream(in, cipher);
	}
}
