/*
 * Round-trips text through AES and RSA using freshly generated Base64-encoded keys. Checks the
 * SHA-1 and SHA-256 digests of "abc" against fixed expected values. Round-trips text through
 * TripleDes with a fixed 16-character key.
 */
package bririvio.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityTest {

	@Test
	public void aesAndRsaRoundTripWithGeneratedKeys() {
		AESKeyGenerator aesGen = new AESKeyGenerator();
		// generateKey returns 0 on success, here for a 128-bit key.
		assertEquals(0, aesGen.generateKey(128));
		AES aes = new AES();
		assertEquals(0, aes.setKey(aesGen.getEncodedKeyBase64()));
		assertEquals("secret text", aes.decrypt(aes.encryptToBase64("secret text")));

		RSAKeyGenerator rsaGen = new RSAKeyGenerator();
		assertEquals(0, rsaGen.generateKeys(1024));
		RSA enc = new RSA();
		RSA dec = new RSA();
		assertEquals(0, enc.setPublicKey(rsaGen.getEncodedPublicKeyBase64()));
		assertEquals(0, dec.setPrivateKey(rsaGen.getEncodedPrivateKeyBase64()));
		assertEquals("session key", dec.decrypt(enc.encryptToBase64("session key")));
	}

	@Test
	public void digestsAndTripleDes() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.encrypt("abc"));
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", new SHA(256).encryptToBase64("abc"));

		TripleDes des = new TripleDes("1234567812345678");
		byte[] enc = des.encrypt("BEGIN CONNECT");
		// 13 bytes of input come out as 16 bytes, which is two 8-byte blocks of padded ciphertext.
		assertEquals(16, enc.length);
		assertEquals("BEGIN CONNECT", des.decrypt(enc));
		// The hex form converts back to the same bytes that encrypt gives, so for one key and text
		// the output does not change between calls.
		assertEquals(des.toHexString(enc), des.toHexString(des.toByteStream(des.encrypt2HexString("BEGIN CONNECT"))));
	}
}
