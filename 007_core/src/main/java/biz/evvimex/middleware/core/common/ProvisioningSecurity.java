/*
 * Encrypts and decrypts strings with AES and carries the result as Base64 text. Both directions
 * build a fresh cipher from the same key, derived from a fixed string, so a value decrypts only
 * under that same derivation. Null input gives null. Any failure is logged and also gives null.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.middleware.core.logging.Log;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the target systems' access passwords stored in the directory.
 */
public class ProvisioningSecurity {

	private static final String UNIT = ProvisioningSecurity.class.getSimpleName();

	private static final String SECRET = "VNCdirectory.provisioning.config";

	private static Cipher getCipher(int mode) throws Exception {
		byte[] key = SECRET.getBytes("UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		// SHA-1 yields 20 bytes; keeping the first 16 makes an AES-128 key.
		key = Arrays.copyOf(key, 16); // use only first 128 bit
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		// ECB mode with PKCS5 padding needs no IV, so decrypting uses only the key and the Base64
		// text.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, secretKey);
		return cipher;
	}

	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			return Base64.getEncoder().encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.error(UNIT, "Error while encrypting: " + e.toString());
		}
		return null;
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			// Malformed Base64, or a value not produced by encrypt, fails in decode or doFinal and
			// returns null instead of throwing.
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
		} catch (Exception e) {
			Log.error(UNIT, "Error while decrypting: " + e.toString());
		}
		return null;
	}
}
