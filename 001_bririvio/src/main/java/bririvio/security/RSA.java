/*
 * Wraps a JCA RSA cipher that uses ECB mode and PKCS#1 padding. A key is set with setPrivateKey
 * (PKCS#8 bytes) or setPublicKey (X.509 bytes), and the key set last is the one used by both
 * encrypt and decrypt. The Base64 and String overloads convert their input and then delegate to
 * the byte-array methods. Failures are recorded through setErrMsg and returned as null or -1
 * instead of being thrown.
 */
package bririvio.security;

import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import bririvio.template.InnerMsg;
import bririvio.util.Base64;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class RSA extends InnerMsg
{
	Cipher cipher=null;
	/**
	 * A single slot shared by both key types, so data encrypted with a private key is decrypted by
	 * an instance holding the public key, as main does.
	 */
	Key key=null;
	X509EncodedKeySpec mX509EncodedKeySpec=null;
	PKCS8EncodedKeySpec mPKCS8EncodedKeySpec=null;
	
	public RSA()
	{
		try{ 
			cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// end of contruct
	
	
	/**
	 * setPrivateKey()나 setPublicKey()로 키를 설정했다면 암호화가 가능하다.
	 * @param data
	 * @return
	 */
	public byte[] encrypt(byte[] data)
	{
		try{
			// Re-initializing on each call lets one instance alternate modes. Any init or doFinal
			// failure, such as input longer than the modulus allows, is recorded and yields null.
			cipher.init(Cipher.ENCRYPT_MODE,key);
			return cipher.doFinal(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}
	
	/**
	 * 설정된 키를 이용해서 data를 암호화하고 base64방식으로 인코딩한다.
	 * @param data
	 * @return
	 */
	public String encryptToBase64(String data)
	{
		if(data==null)
			return null;
		
		// getBytes uses the platform default charset, and decrypt(String) rebuilds text with the
		// same default, so a round trip relies on both sides sharing it.
		return encryptToBase64(data.getBytes());
	}
	public String encryptToBase64(byte[] data)
	{
		byte[] enc_buff=encrypt(data);
		if(enc_buff==null)
			return null;
		else
			return Base64.encodeToString(enc_buff,false);
	}

	/**
	 * 설정된 키로 복호화한다.
	 * @param data
	 * @return
	 */
	public byte[] decrypt(byte[] data)
	{
		try {
			cipher.init(Cipher.DECRYPT_MODE,key);
			return cipher.doFinal(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}
	
	/**
	 * base64방식으로 인코딩된 data를 디코딩한 다음 설정된 키로 복호화한다.
	 * @param base64_encoded_data
	 * @return
	 */
	public String decrypt(String base64_encoded_data)
	{
		if(base64_encoded_data==null)
			return null;
		
		try{
			// If decrypt(byte[]) returns null, building the String throws, and the catch turns
			// that into a null result.
			return new String(decrypt(Base64.decode(base64_encoded_data)));
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of decrypt
	
	public int setPrivateKey(String base64_private_key)
	{
		return setPrivateKey(Base64.decode(base64_private_key));
	}
	
	public int setPrivateKey(byte[] encoded_private_key)
	{
		KeyFactory keyfactory=null;
		try {
			keyfactory=KeyFactory.getInstance("RSA");
			// A null array skips parsing and keeps the previous key, yet still returns 0.
			if(encoded_private_key!=null)
			{
				PKCS8EncodedKeySpec mPKCS8EncodedKeySpec=new PKCS8EncodedKeySpec(encoded_private_key);
				key=keyfactory.generatePrivate(mPKCS8EncodedKeySpec);
			}
			// Replaces the cipher created by the constructor with a fresh instance.
			cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
			return 0;
		}catch(Exception ex){
			setErrMsg(ex);
			return -1;
		}
	}
	
	public int setPublicKey(String base64_public_key)
	{
		return setPublicKey(Base64.decode(base64_public_key));
	}
	
	/**
	 * X509 형식으로 인코딩된 공개키를 설정한다.
	 * @param encoded_public_key
	 */
	public int setPublicKey(byte[] encoded_public_key)
	{
		KeyFactory keyfactory=null;
		try {
			keyfactory=KeyFactory.getInstance("RSA");
			// As with the private key, a null array leaves the key unchanged and still reports 0.
			if(encoded_public_key!=null)
			{
				mX509EncodedKeySpec=new X509EncodedKeySpec(encoded_public_key);
				key=(RSAPublicKey)keyfactory.generatePublic(mX509EncodedKeySpec);
			}
			return 0;
		}catch(Exception ex){
			// Parse failures return -1 here without calling setErrMsg.
			return -1;
		}
	}// end of setPublicKey()
	
	
	/**
	 * 키를 생성하여 private key로 암호화하고 public key로 복호화하는 과정을 반복하며 시간을 측정한다.
	 */
	public static void main(String[] args)
	{
		try{
			
			RSAKeyGenerator gen=new RSAKeyGenerator();
			// A 512-bit key has a 64-byte modulus, so PKCS#1 padding allows at most 53 input
			// bytes. A 13-digit timestamp plus " >> " plus the 24-byte string gives 41 bytes,
			// which fits.
			gen.generateKeys(512);
			
			String public_key=gen.getEncodedPublicKeyBase64();
			String private_key=gen.getEncodedPrivateKeyBase64();
			
			String data="test1234test1234test1234";
			
			Util.llog("public key="+public_key);
			Util.llog("private key="+private_key);
			SpeedGun sg=new SpeedGun();
			sg.start();
			RSA enc=null;
			RSA dec=null;
			String enc_data=null;
			for(int i=0;i<10;i++)
			{
				// New instances each round mean the timing includes cipher creation and key
				// parsing.
				enc=new RSA();
				dec=new RSA();
				enc.setPrivateKey(private_key);
				dec.setPublicKey(public_key);
				enc_data=enc.encryptToBase64(System.currentTimeMillis()+" >> "+data);
				Util.llog(enc_data);
				Util.llog(enc.getErrMsg());
				Util.llog(dec.decrypt(enc_data));
			}
			sg.stop();
			Util.llog(sg.getRunningTime());
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}// end of main
}// end of class
//end of file
