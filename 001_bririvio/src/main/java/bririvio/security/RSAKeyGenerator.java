package bririvio.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import bririvio.template.InnerMsg;
import bririvio.util.Base64;

/**
 * Holds an RSA key pair. Either half can be generated or set on its own.
 */
public class RSAKeyGenerator extends InnerMsg
{
	PrivateKey privateKey=null;
	PublicKey  publicKey=null;
	Cipher cipher=null;
	
	public int generateKeys(int keysize)
	{
		try{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// keysize is in bits; a size the provider rejects makes initialize throw, and -1 is
			// returned.
			kpg.initialize(keysize);
			KeyPair kp = kpg.genKeyPair();
			
			privateKey = kp.getPrivate();
			publicKey  = kp.getPublic();
			
			return 0;
		}catch(Exception ex){
			setErrMsg(ex);
			return -1;
		}
	}// end of generateKeys
	
	/**
	 * private key를 구한다.
	 * @return
	 */
	public byte[] getEncodedPrivateKeyStream()
	{
		try {
			// privateKey is null until generateKeys or setKey; the exception is caught and null is
			// returned.
			return privateKey.getEncoded();
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedPrivateKeyStream()
	
	/**
	 * public key를 구한다.
	 * @return
	 */
	public byte[] getEncodedPublicKeyStream()
	{
		try {
			return publicKey.getEncoded();
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedPublicKeyStream()
	
	/**
	 * private key를 base64 방식으로 스트링으로 구한다.
	 * @return
	 */
	public String getEncodedPrivateKeyBase64()
	{
		try {	
			return Base64.encodeToString(privateKey.getEncoded(),false);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedPrivateKeyBase64()
	
	/**
	 * public key를 base64방식으로 구한다.
	 * @return
	 */
	public String getEncodedPublicKeyBase64()
	{
		try{
			
			return Base64.encodeToString(publicKey.getEncoded(),false); 
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedPublicKeyBase64()
	
	
	public int setKey(String base64_public_key,String base64_private_key)
	{
		return setKey(Base64.decode(base64_public_key),Base64.decode(base64_private_key));
	}
	
	/**
	 * put public key and private key
	 * @param encoded_public_key   X509 인코딩된 key, null이면 설정하지 않음.
	 * @param encoded_private_key  PKCS8 인코딩된 key, null이면 설정하지 않음.
	 * @return 0:ok, -1:error
	 */
	public int setKey(byte[] encoded_public_key,byte[] encoded_private_key)
	{
		KeyFactory keyfactory=null;
		
		try {
			keyfactory=KeyFactory.getInstance("RSA");
			
			// A null argument skips that half, so setKey(pub, null) replaces only the public key.
			if(encoded_public_key!=null)
			{
				// The public key must be X.509 encoded and the private key PKCS#8, which is what
				// getEncoded returns for RSA keys. If the private key then fails, the new public
				// key is already stored while -1 is returned.
				publicKey=(RSAPublicKey)keyfactory.generatePublic(new X509EncodedKeySpec(encoded_public_key));
			}
			
			if(encoded_private_key!=null)
			{
				privateKey=(RSAPrivateKey)keyfactory.generatePrivate(new PKCS8EncodedKeySpec(encoded_private_key));
			}
			return 0;
		}catch(Exception ex){
			// Returns -1 without calling setErrMsg.
			return -1;
		}
	}// end of setKey
	
	public void setKey(PublicKey public_key,PrivateKey private_key)
	{
		if(public_key!=null)
			this.publicKey=public_key;
		
		if(private_key!=null)
			this.privateKey=private_key;
	}// end of setKey()
}// end of class
//end of file
