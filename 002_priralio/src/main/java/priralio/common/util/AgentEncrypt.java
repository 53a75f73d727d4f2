package priralio.common.util;

import java.security.GeneralSecurityException;

import bririvio.security.AES;

/**
 * Encrypts the passwords that config.xml and session.xml store (AES with the agent's own key,
 * Base64 text), and decrypts them when the files are read.
 */
public class AgentEncrypt {
	static final byte[] KEY = "priralio-agent-k".getBytes();

	AES mAes = new AES();

	public AgentEncrypt() {
		// The same fixed key is used in both directions, so values written earlier still decrypt
		// after a restart.
		mAes.setKey(KEY);
	}

	public String encrypt(String plain) throws GeneralSecurityException {
		String encrypted = mAes.encryptToBase64(plain);
		// A null from AES means encryption failed, and its reason becomes the exception message.
		if (encrypted == null) {
			throw new GeneralSecurityException(mAes.getErrMsg());
		}
		return encrypted;
	}

	/**
	 * The plain text of a value made by encrypt; any other value, such as a password written in
	 * plain, comes back unchanged (it is ciphertext only if its plain text encrypts back to it).
	 */
	public String getDecryptedString(String value) {
		String plain = mAes.decrypt(value);
		return plain != null && value.equals(mAes.encryptToBase64(plain)) ? plain : value;
	}
}
