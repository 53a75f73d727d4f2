package priralio.common.util;

import java.security.MessageDigest;

import bririvio.security.RSA;
import bririvio.template.InnerMsg;
import bririvio.util.Base64;
import bririvio.util.Filex;

/**
 * The LGU secure login (ENCRYPT_PROTOCOL above 0): the password sent in the bind, and the
 * session key that the relay sends RSA-encrypted to the account's private key
 * (conf/&lt;module&gt;/pem/&lt;id&gt;.pem, PKCS#8 PEM).
 */
public class SessionEncrypt extends InnerMsg {

	/** The plain password when secure_auth is 0 or less, else hex SHA-256 of password and code. */
	public String getPwd(int secure_auth, int code, String pwd) {
		if (secure_auth <= 0) {
			return pwd;
		}
		try {
			// The code is appended as decimal text before hashing. For example, "pass" with code
			// 123 hashes the UTF-8 bytes of "pass123".
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((pwd + code).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two lowercase hex digits per byte, so the result is always 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			setErrMsg(e);
			return null;
		}
	}

	/** The 32-byte session key, or null with the reason in getErrMsg. */
	public byte[] getSessionKey(String pem_file, byte[] encrypted) {
		String pem = Filex.getText(pem_file);
		if (pem == null) {
			setErrMsg("can't read pem file=[{}]", pem_file);
			return null;
		}
		RSA rsa = new RSA();
		// Strips the BEGIN/END lines and all whitespace, leaving only the Base64 body to decode.
		if (rsa.setPrivateKey(Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""))) < 0) {
			setErrMsg(rsa.getErrMsg());
			return null;
		}
		byte[] key = rsa.decrypt(encrypted);
		// A decrypted value of any length other than 32 is treated as a failure, the same as null.
		if (key == null || key.length != 32) {
			setErrMsg("can't decrypt session key. err=[{}]", rsa.getErrMsg());
			return null;
		}
		return key;
	}
}
