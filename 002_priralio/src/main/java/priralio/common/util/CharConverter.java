package priralio.common.util;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static helpers for charset round-trips, null defaults, phone-number digits and formatted
 * timestamps.
 */
public class CharConverter
{
	/**
	 * ###############################################################
	 * [FUNC] encodeMsg
	 * [DESC] msg를 적절히 변환 한다
	 * [PARAM] String msg: 변환시킬 문자열
	 * [PARAM] int    conv_method : 변환방법
	 * [RETURN] String : 
	 * * Online->SMSC에 보낼 때
	 * : 0 -> 그대로
	 * : 1 -> KSC to 8859(ISO 8859-1 ASCII Code)
	 * : 2 -> ISO 8859 ->KSC 코드 코드
	 * : 3 -> Online->SMSC(Short Message)에 보낼 때 한영 혼용 지원 (전보 등)
	 * : 4 -> UTF-8 -> UTF-8
	 * : 5 -> ISO8859_1 -> UTF-8
	 * : 6 -> WINDOWS to UTF-8(WINDOWS1252->UTF-8)
	 * : 7 -> 8859 -> KSC
	 * ###############################################################
	 */
	public static String encodeMsg(String msg, int conv_method)
	{
		String  sndMsg = null;
		
		
		try
		{
			switch(conv_method)
			{
				case 0:
                    // 0->그대로
					sndMsg = msg;
					break;
					
				case 1:
                    // KSC -> 8859 ascii
					sndMsg = new String(msg.getBytes("EUC_KR"), "8859_1");
					break;
					
				case 2:
                    // ISO8859-1 -> EUC_KR
                    sndMsg = new String(msg.getBytes("ISO8859_1"), "EUC_KR");
					// 변환 결과가 비어 있으면 마지막 바이트를 잘라내고 다시 변환한다.
                    if(sndMsg != null && sndMsg.length() != 0 )
                    	return sndMsg;
					// Reached only when the first EUC_KR decode gave an empty string; the last
					// byte is dropped and the rest decoded again.
					byte[] orgData = msg.getBytes("ISO8859_1");
					byte[] newData;
					int n1Len = orgData.length-1;
					// One byte or none leaves nothing to decode after the cut, so the result is an
					// empty string.
					if(n1Len < 1){
						return "";
					}
					newData = new byte[n1Len];
					
					System.arraycopy(orgData, 0, newData, 0, newData.length);
					sndMsg = new String(newData, "EUC_KR");
					break;

				case 3:
                    // Encodes as EUC_KR, reads the bytes as ISO-8859-1, then reverses that; each
                    // step returns its input unchanged if the charset is missing.
                    sndMsg = convertToAscii(msg);
                    sndMsg = convertToKsc(sndMsg);
					break;
					
				case 4:
                    sndMsg = new String(msg.getBytes("UTF-8"), "UTF-8");
					break;
					
				case 5:
                    sndMsg = new String(msg.getBytes("ISO8859_1"), "UTF-8");
					break;
					
				case 6:
                    sndMsg = new String(msg.getBytes("CP1252"), "UTF-8");
					break;
					
				case 7:
                    sndMsg = convertToKsc(msg);
					break;
					
					
				default:
                    sndMsg = msg;
					break;
					
			}
		}
        catch(UnsupportedEncodingException e)
        {
            // On a missing charset the caller gets the original text, not null.
            System.err.println(e.toString());
            return msg;
        }
		return sndMsg;
	} // end of function encodeMsg

	/**
	 * Reads the string's ISO-8859-1 bytes as EUC_KR text, the inverse of convertToAscii.
	 */
	public static String convertToKsc(String sndMsg)
	{
	   	String result= null;

 		try {
   			byte[] rawBytes = sndMsg.getBytes("8859_1");
   			result = new String(rawBytes, "EUC_KR");
   		}
   		catch(UnsupportedEncodingException e) {
   			 System.err.println( e.getMessage() );
             return sndMsg;
   		}
   		return result;
	} // end convertToKsc

	/**
	 * Packs each EUC_KR byte into one char, so the result is longer than the input for Korean
	 * text.
	 */
	public static String convertToAscii(String sndMsg)
	{
    	String result= null;

 		try {
			byte[] kscBytes = sndMsg.getBytes("EUC_KR");
			result = new String(kscBytes, "8859_1");
   		}
   		catch(UnsupportedEncodingException e) {
   		     System.err.println( e.getMessage() );
             return sndMsg;
   		}
   		return result;
	} // end convertToAscii

	/**
	 * Maps chars in 0x3400..0x4DFF onto two-byte EUC_KR codes in rows of 0x5E; codes at or past
	 * 0x3D2E become U+FFFD.
	 */
	public static String fromUni12ToUni20(String uni12) {
		if (uni12 == null) return null;
		int len = uni12.length();
		char[] out = new char[len];
		byte[] ksc = new byte[2];
		for (int i = 0; i < len; i++) {
			char c = uni12.charAt(i);
			if (c >= 0x3400 && 0x4dff >= c) {
				if ( 0x3d2e <= c ) {
					out[i] = 0xfffd;
				} else {
					try {
						// Example: c = 0x3400 + 0x5E gives bytes 0xB1 0xA1, one row down from the
						// first cell.
						ksc[0] = (byte) (0xb0 + (c - 0x3400) / 0x5e);
						ksc[1] = (byte) (0xa1 + (c - 0x3400) % 0x5e);
						out[i] = new String(ksc, "EUC_KR").charAt(0);
					} catch (UnsupportedEncodingException ex) {
						// A missing charset discards the whole conversion, not only this char.
						return null;
					}
				}
			} else {
				out[i] = c;
			}
		}
		return new String(out);
	} // end fromUni12ToUni20

	public static String getCurrentTime() {
		Format format = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		return format.format(calendar.getTime());
	}

	public static String getCurrentTime(String new_format) {
		Format format = new SimpleDateFormat(new_format);
		Calendar calendar = Calendar.getInstance();
		return format.format(calendar.getTime());
	}

	/**
	 * Negative hours move back in time; the result is formatted as yyyyMMddHHmmss.
	 */
	public static String getHourPlusTime(int hour) {
		Format format    = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR,hour);
		return format.format(calendar.getTime());
	}

	public static String getHourMinusTime(int hour) {
		Format format = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR,-hour);
		return format.format(calendar.getTime());
	}

	/// 단순히 번호 체크만 한다. 제대로 되었는지 여부는 알지 못한다. 숫자가 아닐 경우 null을 반환한다.
	public static String chekPhoneNumber(String p){
		if (p == null) return null;

		// 번호가 너무 길면 짤라서 체크한다. 
		if (p.length() > 15) p = p.substring(0,15);
		
		StringBuffer sf = new StringBuffer("");
		for (int i = 0;i < p.length(); i++){
			if(p.charAt(i)=='-' || p.charAt(i) ==' ') continue;
			/// 숫자 체크
			if ((p.charAt(i) < 48) || (p.charAt(i) > 57)) return null;
			sf.append(p.charAt(i));
		}
		// Three digits or fewer after stripping dashes and spaces count as invalid, as does any
		// other non-digit.
		if (sf.length() <= 3) return null;
		return sf.toString();
	}
	
	/**
	 * 변수를 tuning 한다. null일 경우 ""로 바꾼다.
	 */
	public static String nullCheck(String s){
		if (s==null)
		    return "";
		return s;
	}

	/**
	 * 변수를 tuning 한다. null일 경우 입력 받은 변수로 바꾼다.
	 */
	public static String nullCheck(String s, String returnStr){
		if (s==null)
		    return returnStr;
		return s;
	}

	/**
	 *  null인지를 체크한다. 
	 */
	public static boolean nullCheckYn(String s) {
		if (s == null) {
			return true;
		}
		return false;
	}

	/**
	 * A null msg throws NullPointerException; a non-numeric one throws NumberFormatException.
	 */
	public static int checkInt(String msg)  {
		if (msg.length() == 0) {
			return 0;
		} else {
			return Integer.parseInt(msg);
		}
	}
	
	public static void main(String[] args) {
		String msg = "메세지입니다.";
		
		System.out.println("0 : " + encodeMsg(msg,0));
		System.out.println("1 : " + encodeMsg(msg,1));
		System.out.println("2 : " + encodeMsg(msg,2));
		System.out.println("3 : " + encodeMsg(msg,3));
		System.out.println("4 : " + encodeMsg(msg,4));
		System.out.println("5 : " + encodeMsg(msg,5));
		System.out.println("6 : " + encodeMsg(msg,6));
	}
	
} // end of Class CharConverter
