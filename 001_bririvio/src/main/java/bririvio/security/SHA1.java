package bririvio.security;

import java.security.MessageDigest;

public class SHA1
{
	private static MessageDigest sha;

	static
	{
		try{
			sha=MessageDigest.getInstance("SHA1");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// end of static initializer

	public static String encrypt(String plainPassword)
	{
		// All callers share one static MessageDigest, so digest is guarded here. If getInstance
		// failed, sha is null and this line throws.
		synchronized(sha)
		{
			// Uses the platform default charset.
			byte[] plainBytes=plainPassword.getBytes();
			byte[] digestBytes=sha.digest(plainBytes);
			return binToHexString(digestBytes);
		}// end of synchronize
	}// end of encrypt()

	
	private static String binToHexString(byte[] digestBytes)
	{
		// Two characters per byte; a 20-byte SHA-1 digest gives 40 characters.
		char[] asciiDigestBytes=new char[digestBytes.length*2];

		for(int i=0;i<digestBytes.length;i++)
		{
			int outputOffset=i*2;

			byte thisByte=digestBytes[i];
			// Masking before the shift drops sign extension: byte 0xAB (-85) gives 10 and 11, i.e.
			// "ab". Output is lowercase.
			char upperNibble=toAsciiHexNibble((thisByte&0xf0)>>4);
			char lowerNibble=toAsciiHexNibble(thisByte&0x0f);

			asciiDigestBytes[outputOffset]=upperNibble;
			asciiDigestBytes[outputOffset+1]=lowerNibble;
		}//  end of for
		String result= new String(asciiDigestBytes);
		return result;
	}//  end of binToHexString

	
	private static char toAsciiHexNibble(int hexValue)
	{
		// '!' cannot appear, because the masks keep values in 0..15.
		char returnValue='!';
		if(hexValue>=0 && hexValue<=9)
		{
			returnValue=(char)(48+hexValue);
		}
		else if(hexValue>=10 && hexValue<=15)
		{
			returnValue=(char)(97+(hexValue-10));
		}
		return returnValue;
	}// end of toAsciiHexNibble()

	
	public static void main(String[] args)
	{
		System.out.println(encrypt(args[0]));
	}// end of main()
}// end of class
//end of file
