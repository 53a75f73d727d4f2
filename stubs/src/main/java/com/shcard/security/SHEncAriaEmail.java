package com.shcard.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the card company's SHEncAriaEmail library, which no registry serves. The senders
 * call it for a phone field longer than 15 characters: the field is taken as Base64 of
 * ARIA/ECB/PKCS5Padding ciphertext, under the key (hex, 16, 24 or 32 bytes) of the system
 * property shcard.aria.key. Data encrypted with the company's own key won't decrypt here.
 */
public class SHEncAriaEmail {

	/** @return the plain text, or "" when it can't be decrypted */
	public static String decrypt(String enc) {
		try {
			byte[] key = Hex.decode(System.getProperty("shcard.aria.key", ""));
			Cipher cipher = Cipher.getInstance("ARIA/ECB/PKCS5Padding", new BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARIA"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(enc.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
