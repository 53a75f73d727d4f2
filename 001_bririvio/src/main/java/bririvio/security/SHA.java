/*
 * Computes message digests with a JCA MessageDigest chosen by bit size, returning raw bytes or
 * Base64 text; failures are recorded through setErrMsg. The no-argument constructor leaves the
 * digest unset until init is called.
 */
package bririvio.security;

import java.security.MessageDigest;

import bririvio.template.InnerMsg;
import bririvio.util.Base64;

public class SHA extends InnerMsg
{
	private MessageDigest sha;
	
	public SHA(int size)
	{
		init(size);
	}// end of construct()
	
	public SHA()
	{
		
	}// end of construct()
	
	
	public int init(int size)
	{
		try {
			// For example, size 256 requests "SHA-256".
			sha=MessageDigest.getInstance("SHA-"+size);
			return 0;
		}catch(Exception ex){
			ex.printStackTrace();
			setErrMsg(ex);
			return -1;
		}
	}// end of init()


	public byte[] encrypt(String data)
	{
		try {
			return encrypt(data.getBytes());
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of encrypt()
	
	public byte[] encrypt(byte[] data)
	{
		try {
			// digest() hashes and then resets the digest, so successive calls do not affect each
			// other.
			return sha.digest(data);
		}catch(Exception ex){
			setErrMsg(ex);
			return null;
		}
	}// end of encrypt()
	
	
	public String encryptToBase64(byte[] data)
	{
		return Base64.encodeToString(encrypt(data),false);
	}
	
	public String encryptToBase64(String data)
	{
		try {
			return Base64.encodeToString(encrypt(data.getBytes()),false);
		}catch(Exception ex){
			ex.printStackTrace();
			setErrMsg(ex);
			return null;
		}
	}
	
	public static void main(String[] args)
	{
		SHA sha=new SHA(512);
		String msg="test1234";
		System.out.println(sha.encryptToBase64(msg));
	}// end of main()

}// end of class
//end of file
