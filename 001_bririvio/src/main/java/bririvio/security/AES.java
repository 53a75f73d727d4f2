package bririvio.security;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import bririvio.template.InnerMsg;
import bririvio.util.Base64;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * AES 암호화/복호화.
 * 
 * 기본 생성자는 "AES" 변환을 사용하므로 provider의 기본모드로 동작한다.
 * 다른 모드가 필요하면 AES(String algorithm)으로 변환을 지정한다.
 * 
 * 넘기는 encoded key는 AES 키 길이(16, 24, 32 byte)를 가져야 한다.
 */
public class AES extends InnerMsg
{
	/**
	 * Stays null if getInstance failed; encrypt and decrypt then fail inside their try and return
	 * null.
	 */
	Cipher cipher=null;
	/**
	 * Null until setKey succeeds; until then every encrypt and decrypt call returns null with the
	 * error message set.
	 */
	Key key=null;
	
	public AES()
	{
		try{ 
			cipher=Cipher.getInstance("AES"); 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// end of contruct
	
	public AES(String algorithm)
	{
		try{ 
			cipher=Cipher.getInstance(algorithm); 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}//end of construct
	
	/**
	 * 암호화 하여 raw byte[]를 돌려준다. base64 말고.
	 * @param data
	 * @return
	 */
	public byte[] encrypt(byte[] data)
	{
		try{
			// init runs on every call, so one instance can alternate between encrypt and decrypt.
			// The shared Cipher is not for concurrent use.
			cipher.init(Cipher.ENCRYPT_MODE,key);
			return cipher.doFinal(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of encrypt
	
	/**
	 * The same iv must be passed to decrypt(byte[], IvParameterSpec), or the result will not
	 * match.
	 */
	public byte[] encrypt(byte[] data, IvParameterSpec iv)
	{
		try {
			cipher.init(Cipher.ENCRYPT_MODE,key,iv);
			return cipher.doFinal(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}
	
	/**
	 * data를 encoding byte = aes암호화 token => bas64인코딩
	 * @param data
	 * @return
	 */
	public String encryptToBase64(String data)
	{
		if(data==null)
			return null;
		
		// Uses the platform default charset, as decrypt(String) does, so both ends need the same
		// default.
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
	 * 암호화된 byte[]를 복호화하여 byte[]로 돌려준다.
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
	
	public byte[] decrypt(byte[] data, IvParameterSpec iv)
	{
		try {
			cipher.init(Cipher.DECRYPT_MODE,key,iv);
			return cipher.doFinal(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}

	/**
	 * string -> base64로된 byte[]를 디코딩하고, decrypt하여 String으로 돌려준다.
	 * @param base64_encoded_data
	 * @return
	 */
	public String decrypt(String base64_encoded_data)
	{
		if(base64_encoded_data==null)
			return null;
		
		// Null here covers both bad Base64 input and a wrong key; the cause is in the error
		// message.
		byte[] buff=decrypt(Base64.decode(base64_encoded_data)); 
		if(buff==null)
			return null;
		else
			return new String(buff);
	}
	
	/**
	 * base64방식으로 키를 설정함.
	 * @param base64_key
	 * @return
	 */
	public int setKey(String base64_key)
	{
		return setKey(Base64.decode(base64_key)); 
	}
	public int setKey(byte[] encoded_key)
	{
		try{
			// SecretKeySpec rejects only a null or empty array. A wrong length, such as 20 bytes,
			// is caught later, when encrypt or decrypt returns null.
			key=new SecretKeySpec(encoded_key,"AES");
			return 0;
		}catch(Exception ex){
			setErrMsg(ex);
			return -1;
		}
	}// end of setKey
	
	/**
	 * 생성한 키로 암호화/복호화를 반복하여 처리시간을 측정한다.
	 */
	public static void main(String[] args)
	{
		try{

			AESKeyGenerator gen=new AESKeyGenerator();
			gen.generateKey(256);
			
			String key=gen.getEncodedKeyBase64();
			String data="test123443214325하웅ㅇ.ㄹㅇ머ㅏㄹㅇ ㅣ happy new year. this year is a dark dragon year~" +
					"test123443214325하웅ㅇ.ㄹㅇ머ㅏㄹㅇ ㅣ happy new year. this year is a dark dragon year~" +
					"test123443214325하웅ㅇ.ㄹㅇ머ㅏㄹㅇ ㅣ happy new year. this year is a dark dragon year~" +
					"test123443214325하웅ㅇ.ㄹㅇ머ㅏㄹㅇ ㅣ happy new year. this year is a dark dragon year~" +
					"test123443214325하웅ㅇ.ㄹㅇ머ㅏㄹㅇ ㅣ happy new year. this year is a dark dragon year~";
			Util.llog("key="+key);
			AES aes=new AES();
			aes.setKey(key);

			SpeedGun sg=new SpeedGun();
			sg.start();
			
			
			String enc_data=null;
			// Each plaintext gets "_i" appended, so no two of the 10,000 round trips encrypt the
			// same text.
			for(int i=0;i<10000;i++)
			{
				enc_data=aes.encryptToBase64(data+"_"+i);
				aes.decrypt(enc_data);
			}
			sg.stop();
			Util.llog("time="+(sg.getRunningTime()));
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}// end of main
}// end of class
//end of file
