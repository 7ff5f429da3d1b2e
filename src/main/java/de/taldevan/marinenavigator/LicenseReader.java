/*
 * Reads a license XML document into a License object, optionally with a device binding decrypted
 * from an encrypted token. The constructors open the input through a BOM-detecting reader and a
 * namespace-aware pull parser; readLicense then walks a fixed sequence of elements in which each
 * require step fails if the order differs. Every parse, I/O or runtime error inside readLicense is
 * logged and the partly filled License is returned, so callers must check which fields were set.
 * close releases the reader.
 */
package de.taldevan.marinenavigator;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LicenseReader {
	private static final String TAG = LicenseReader.class.getName();
	private XmlPullParser parser;
	private BufferedReader reader;
	/**
	 * Expiry dates are read as month/day/year, e.g. 03/15/2030.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	/**
	 * If the file cannot be opened, parser stays null and readLicense returns an empty License
	 * through its RuntimeException handler.
	 */
	public LicenseReader(File file) {
		try {
			open(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			Log.w(TAG, e);
		}
	}

	public LicenseReader(InputStream inputStream) {
		open(inputStream);
	}

	private void open(InputStream inputStream) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			reader = new BufferedReader(new BomDetectingReader(inputStream, null));
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Close the input file.
	 */
	public void close() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close resources");
		}
		reader = null;
	}

	public License readLicense() {
		License license = new License();
		try {
			// The expected order is hdx, metadata, time, then description, eula, contact, an
			// optional activationUrl and token.
			parser.require(XmlPullParser.START_DOCUMENT, null, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "hdx");
			parser.nextTag(); // metadata
			parser.require(XmlPullParser.START_TAG, null, "metadata");
			parser.nextTag(); // time
			parser.require(XmlPullParser.START_TAG, null, "time");
			String expire = parser.nextText().trim();
			try {
				long time = dateFormat.parse(expire).getTime();
				license.expiryDate = new Date(time);
			} catch (ParseException e) {
				// The %S conversion upper-cases the unparsable text in the log message.
				Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", expire,
						parser.getLineNumber(), parser.getColumnNumber()));
			}
			// After reading time the parser sits on its end tag; the first move reaches the
			// closing metadata tag and the second the description start tag, so metadata may hold
			// only time.
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "description");
			license.productName = parser.nextText().trim();
			parser.nextTag(); // eula
			parser.require(XmlPullParser.START_TAG, null, "eula");
			license.signature = parser.nextText().trim();
			parser.nextTag(); // contact
			parser.require(XmlPullParser.START_TAG, null, "contact");
			license.customerName = parser.nextText().trim();
			parser.nextTag(); // activationUrl or token
			// A malformed URL raises an IOException, which is caught below and ends parsing with
			// the fields read so far.
			if (parser.getName().equals("activationUrl")) {
				license.renewalUrl = new URL(parser.nextText().trim());
				parser.nextTag(); // token
			}
			parser.require(XmlPullParser.START_TAG, null, "token");
			parser.nextTag(); // provider or token
			// An empty token element makes nextTag return its own end tag, named token, so no
			// binding is read.
			if (!parser.getName().equals("token")) {
				parser.require(XmlPullParser.START_TAG, null, "provider");
				License.DeviceBinding binding = new License.DeviceBinding();
				binding.owner = parser.nextText().trim();
				parser.nextTag(); // keyReference
				parser.require(XmlPullParser.START_TAG, null, "keyReference");
				// A malformed UUID throws IllegalArgumentException and is caught as a
				// RuntimeException.
				UUID keyReference = UUID.fromString(parser.nextText().trim());
				parser.nextTag(); // initialVector
				parser.require(XmlPullParser.START_TAG, null, "initialVector");
				IvParameterSpec initalVector = new IvParameterSpec(
						ActivityHelper.hexToBytes(parser.nextText().trim()));
				parser.nextTag(); // tokenValue
				parser.require(XmlPullParser.START_TAG, null, "tokenValue");
				byte[] tokenValueEnc = null;
				try {
					tokenValueEnc = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "invalid token value - IllegalArgumentException");
				}

				SecretKeySpec secretKey = null;
				if (keyReference != null) {
					// When the cache returns no key, the binding is left unset.
					secretKey = KeyCache.keyFor(keyReference);
				}
				if (secretKey != null && initalVector != null) {
					byte[] tokenValue = null;
					try {
						Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE, secretKey, initalVector);
						// A Base64 failure above leaves tokenValueEnc null, so this call throws
						// and is logged by the handler below.
						tokenValue = cipher.doFinal(tokenValueEnc);
					} catch (Exception e) {
						Log.e(TAG, "invalid token value - decrypt exception", e);
					}
					if (tokenValue != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								new ByteArrayInputStream(tokenValue)));
						// The decrypted plaintext must hold two lines: the device UUID, then the
						// hex-encoded AES key.
						binding.deviceId = UUID.fromString(reader.readLine());
						binding.key = new SecretKeySpec(ActivityHelper.hexToBytes(reader.readLine()),
								"AES");
						reader.close();
						// The binding is attached only after both lines parse, so a partial
						// binding never reaches the license.
						license.binding = binding;
					}
				}
			}
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} catch (RuntimeException e) {
			Log.w(TAG, e);
		}
		return license;
	}
}
