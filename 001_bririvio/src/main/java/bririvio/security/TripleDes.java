package bririvio.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * DESede with NoPadding. toMultiple8 pads with 0xFF, and decrypt strips trailing 0xFF bytes.
 */
public class TripleDes
{
	/**
	 * DESedeKeySpec uses the first 24 bytes and throws if there are fewer.
	 */
	String key_str="PLACEHOLDER_3DES_KEY_24B";			// 3des에서 key는 24 byte 이상이여야 한다.
	DESedeKeySpec ks=null;
	SecretKey sk=null;
	Cipher c=null;
	
	/**
	 * True only if every constructor step succeeded. Otherwise sk and c are null, and encrypt and
	 * decrypt return null.
	 */
	private boolean is_valid=false;
	
	public TripleDes()
	{
		try
		{
			ks=new DESedeKeySpec(key_str.getBytes());
			sk=SecretKeyFactory.getInstance("DESede").generateSecret(ks);
			c=Cipher.getInstance("DESede/ECB/NoPadding");
			is_valid=true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// end of construct
	
	public boolean isValid()
	{
		return is_valid;
	}//end of isValid()
	
	public TripleDes(String key)
	{
		try
		{
			// toMultiple8 always adds 1 to 8 bytes. A 16-character key becomes 16 + 8 = 24 bytes,
			// enough for DESede; a 10-character key becomes 16 bytes, and the key fails.
			ks=new DESedeKeySpec(toMultiple8(key));
			sk=SecretKeyFactory.getInstance("DESede").generateSecret(ks);
			c=Cipher.getInstance("DESede/ECB/NoPadding");
			is_valid=true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// end of construct
	
	
	/**
	 * Hex형태로 출력한다.
	 */
	public void showHex(byte[] data)
	{
		char[] cc={'0','1','2','3','4',
					'5','6','7','8','9',
					'A','B','C','D','E','F'};
		// The masks keep high and low in 0..15 even for negative bytes, so cc is never indexed out
		// of range.
		int low,high=(0x00);
		for(int i=0;i<data.length;i++)
		{
			high=(data[i]&0xf0)>>4;
			low=(data[i]&0x0f);
			System.out.print(cc[high]);			
			System.out.print(cc[low]);
		}
	}// end of showHex()
	
	
	/**
	 * AABBCCDD ==> {AA,BB,CC,DD}로 바꿈.
	 * @param str
	 * @return
	 */
	public byte[] toByteStream(String str)
	{
		if(str!=null&&(str.length()%2==0))
		{
			byte[] b=new byte[str.length()/2];
			
			try {
				for(int i=0,j=0;i<str.length();i+=2,j++)
				{
					// b[j] starts at 0, so += acts as assignment. Compound assignment narrows:
					// "FF" -> 255 -> -1. A non-hex character throws NumberFormatException, and
					// null is returned.
					b[j]+=Integer.parseInt(str.substring(i,i+1),16)*16;
					b[j]+=Integer.parseInt(str.substring(i+1,i+2),16);
				}// end of for
				return b;
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			
		}else{
			System.out.println("[ERROR] TripleDes:toByteStream str=[] is not even.");
			return null;
		}// end of if
	
	}// end of toByteStream(String str)
	
	
	/**
	 * 얻어낸  Data바이트들을 HEX형식의 문자열로 바꾸어 줍니다.
	 * @param data 변환하고자 하는 바이트 배열
	 * @return	HEX형식의 문자열를 반환합니다.
	 */
	public String toHexString(byte[] data)
	{
		if(data==null)
		{
			// Returns the text "null", not a null reference.
			return "null";
		}else{
			String res="";
			char[] cc={'0','1','2','3','4',
					'5','6','7','8','9',
					'A','B','C','D','E','F'};
			int low,high=(0x00);
			for(int i=0;i<data.length;i++)
			{
				high=(data[i]&0xf0)>>4;
				low=(data[i]&0x0f);
				// Uppercase, two characters per byte.
				res=res+cc[high];res=res+cc[low];
			}
			return res;
		}
	}// end of toHexString
	
	
	/**
	 * str을 암호화 한 다음 Hex형태 문자열로 반환
	 */
	public String encrypt2HexString(String str)
	{
		return toHexString(encrypt(str));
	}
	
	
	/**
	 * str을 암호화 하여 바이트 배열로 반환해줌.
	 */
	public byte[] encrypt(String str)
	{
		if(str!=null)
		{
			try {
				c.init(Cipher.ENCRYPT_MODE,sk);
				// NoPadding needs a multiple of 8 bytes, which toMultiple8 always yields.
				return c.doFinal(toMultiple8(str));
			}catch(Exception ex){
				return null;
			}
		}else{
			return null;
		}// end of if
	}// end of encrypt(String str)

	
	/**
	 * 암호화된 문자열의 바이트를 복호화 하여 str으로 반환
	 */
	public String decrypt(String str)
	{
		if(str!=null)
		{
			// The string's default-charset bytes are decrypted as they are. A length that is not a
			// multiple of 8 makes doFinal throw, and null is returned.
			return decrypt(str.getBytes());
		}else{
			return null;
		}// end of if
	}// end of decrypt(String str)
	
	/**
	 * 암호화된 바이트 배열을 str으로 복호화 하여 반환
	 * 끝에 채워진 0xFF 바이트는 잘라낸다.
	 * @param data 복호화하고자하는 bytes
	 * @return 
	 */
	public String decrypt(byte[] data)
	{
		byte[] temp=null;
		
		try {
			c.init(Cipher.DECRYPT_MODE,sk);
			temp=c.doFinal(data);
			// Drops every trailing 0xFF (-1) byte, including any that belonged to the plaintext.
			// If all bytes are 0xFF, the result is "".
			int i=temp.length-1;
			for(;i>=0;i--)
			{
				if(temp[i]!=-1){ break; }
			}
			return new String(temp,0,i+1);
		}catch(Exception ex){
			return null;
		}// end of if

	}// end of decrypt(byte[] data)
	
	public String decrypt(byte[] data,int start,int len)
	{
		try {
			byte[] temp=null;
			c.init(Cipher.DECRYPT_MODE,sk);
			// start and len must lie inside data, and len must be a multiple of 8.
			temp=c.doFinal(data,start,len);
			
			int i=temp.length-1;
			for(;i>=0;i--)
			{
				if(temp[i]!=-1){ break; }
			}
			return new String(temp,0,i+1);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * str의 바이트 뒤에 0xFF를 채워 8의 배수 길이로 맞춘다.
	 * 이미 8의 배수여도 8 byte를 덧붙인다.
	 */
	public byte[] toMultiple8(String str)
	{
		byte[] temp=str.getBytes();
		int k=temp.length%8;
		int i=0;
		// Example: 14 bytes gives k = 6, so 2 bytes are added for 16. 16 bytes gives k = 0, so 8
		// are added for 24.
		for(;k<8;k++)
		{
			i++;
		}
		byte[] return_val=new byte[(temp.length)+i];
		
		// 일단 복사
		System.arraycopy(temp,0,return_val,0,temp.length);

		for(i=temp.length;i<return_val.length;i++)
		{
			return_val[i]=-1;
		}
		return return_val;
	}// end of toMultiple8
	

	
	static public void main(String[] args)
	{
		TripleDes temp=new TripleDes();
		byte[] aa=null;

	    SpeedGun sg=new SpeedGun();
	    int max=10000;
	    String str="";
	    sg.start();
	    for(int i=0;i<max;i++)
	    {
		    // 14 characters pad to 16 bytes, two blocks.
		    aa=temp.encrypt("BEGIN CONNECT ");
		    str=temp.decrypt(aa);	    	
	    }
	    sg.stop();
	    Util.llog("run time="+sg.getRunningTime());

	    temp.showHex(aa);
	    Util.llog(temp.decrypt(aa));

	    temp=new TripleDes("1234567812345678");

	    sg.start();
	    for(int i=0;i<max;i++)
	    {
	    	aa=temp.encrypt("BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT BEGIN CONNECT ");
	    	str=temp.decrypt(aa);
	    }
	    sg.stop();

	    Util.llog("run time="+sg.getRunningTime());
	    Util.log(str);
	}// end of main
}// end of class
//end of file
