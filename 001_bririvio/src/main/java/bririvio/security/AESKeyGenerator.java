package bririvio.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import bririvio.template.InnerMsg;
import bririvio.util.Base64;

/**
 * AES 키를 생성한다.
 */
public class AESKeyGenerator extends InnerMsg
{
	Cipher cipher=null;
	SecretKey key=null;
	
	/**
	 * keysize is in bits: 128, 192 or 256. An unsupported size makes init throw; the method then
	 * returns -1 with the error message set.
	 */
	public int generateKey(int keysize)
	{
		try{
			KeyGenerator gen=KeyGenerator.getInstance("AES");
			SecureRandom random=SecureRandom.getInstance("SHA1PRNG");
			
			gen.init(keysize,random);
			key=gen.generateKey();
			
			return 0;
		}catch(Exception ex){
			ex.printStackTrace();
			setErrMsg(ex);
			return -1;
		}
	}// end of generateKey
	
	/**
	 * 인코딩된 AES 키를 구한다.
	 * @return
	 */
	public byte[] getEncodedStream()
	{
		try {
			// key is null until generateKey succeeds; the resulting exception is caught and null
			// is returned.
			return key.getEncoded();
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedStream()
	
	/**
	 * AES 키를 base64방식으로 구한다.
	 * @return
	 */
	public String getEncodedKeyBase64()
	{
		try{
			return Base64.encodeToString(key.getEncoded(),false); 
		}catch(Exception ex){
			ex.printStackTrace();
			setErrMsg(ex);
			return null;
		}
	}// end of getEncodedKeyBase64()
}// end of class
//end of file
