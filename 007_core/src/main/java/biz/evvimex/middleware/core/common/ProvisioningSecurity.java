/*
 * Encrypts and decrypts stored passwords so they can be read back. encrypt draws a fresh 12-byte
 * IV on each call and encrypts the UTF-8 bytes with AES-GCM under the Base64-decoded key from the
 * provisioning settings. It then returns Base64 of the IV followed by the cipher text. decrypt
 * splits that layout apart again; when GCM rejects the value, it retries with the earlier AES-ECB
 * form, so values written before the key setting still read back. Both methods return null for
 * null input, and log and return null when any step throws.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.middleware.core.logging.Log;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the passwords stored in the directory (target systems' access, external mail accounts):
 * AES-GCM with a random IV (stored before the cipher text) and the key of the setting provisioning.password.key.
 */
public class ProvisioningSecurity {

	private static final String UNIT = ProvisioningSecurity.class.getSimpleName();

	/**
	 * The IV makes up the first 12 bytes of every stored value, and decrypt splits at this same
	 * offset.
	 */
	private static final int IV_LENGTH = 12;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static Cipher getCipher(int mode, byte[] iv) throws Exception {
		// The key is read from the settings on every call, so a changed setting applies to the
		// next call. It must decode to 16, 24 or 32 bytes, or the init below throws.
		byte[] key = Base64.getDecoder().decode(SiteConfig.ProvisioningGroupsInfo.getProvisioningPasswordKey());
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag makes the cipher text 16 bytes longer than the plain text.
		cipher.init(mode, secretKey, new GCMParameterSpec(128, iv));
		return cipher;
	}

	/** the former form (AES-ECB, fixed key), only to read the passwords stored before provisioning.password.key */
	private static String decryptFormer(byte[] bytes) throws Exception {
		// Only the first 16 of the 20 SHA-1 bytes are used, which gives an AES-128 key.
		byte[] key = MessageDigest.getInstance("SHA-1").digest("VNCdirectory.provisioning.config".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		return new String(cipher.doFinal(bytes), "UTF-8");
	}

	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes("UTF-8"));
			// Example: 6 plain bytes give 22 encrypted bytes, a 34-byte result and 48 Base64
			// characters.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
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
			byte[] bytes = Base64.getDecoder().decode(encrypted);
			try {
				Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH));
				return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8");
			} catch (GeneralSecurityException | ProviderException e) {
				// If this decryption also throws, the outer catch logs it and the method returns
				// null.
				return decryptFormer(bytes);
			}
		} catch (Exception e) {
			Log.error(UNIT, "Error while decrypting: " + e.toString());
		}
		return null;
	}
}
