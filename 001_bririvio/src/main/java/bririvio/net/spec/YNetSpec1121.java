package bririvio.net.spec;

import java.util.Hashtable;

import bririvio.net.Net;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * <pre>
 *   header schema, body schema 을 등록한다.
 *   
 *   이 프로토콜을 사용하기 위해서는 header 필드중 header type(message type) 와 body length 를 알수있는 
 *   필드 2개는 반드시 포함시켜야 한다.
 *   
 *   String schema를 등록하는데, 반드시 fixed length 이어야 한다.
 *   
 * </pre>
 *
 */
public class YNetSpec1121 extends Net {
	YNSSchema mHeaderSchema = null;
	Hashtable<String, YNSSchema> mHtSchemas = new Hashtable<String, YNSSchema>();
	YNSSchema mReadSchema = null, mWriteSchema = null;
	byte[] mReadBuffer = null, mWriteBuffer = null;
	
	public void registerHeader(YNSSchema header) {
		mHeaderSchema = header;
	}
	
	public void registerSchema(YNSSchema element) {
		if ( mHeaderSchema == null ) {
			Util.llog("register header schema plz before body schema");
			return;
		}
		// Schemas are keyed by their header type, so registering a second schema with the same
		// type replaces the first.
		mHtSchemas.put(element.headerType(), element); 
		
		// 가장 긴 공간만큼 버퍼를 정해주자
		if ( mReadBuffer == null ) {
			// The read and write buffers are sized for header plus the largest body registered so
			// far, and they only grow, never shrink.
			mReadBuffer  = new byte[mHeaderSchema.size() + element.size()];
			mWriteBuffer = new byte[mReadBuffer.length];
		} else if ( mReadBuffer.length < mHeaderSchema.size() + element.size() ) {
			mReadBuffer  = new byte[mHeaderSchema.size() + element.size()];
			mWriteBuffer = new byte[mReadBuffer.length];	
		}
	}

	/**
	 * send data
	 */
	public boolean send(String header_type, Hashtable<String, String> ht) {
		if ( header_type == null ) { setErrMsg("given header type is null"); return false; }
		if ( mHeaderSchema == null ) { setErrMsg("unregistered header"); return false; }
		
		// header type 에 따라서 write schema 결정 및 체크
		mWriteSchema = mHtSchemas.get(header_type);
		if ( mWriteSchema == null ) {
			setErrMsg("unregistered header type=[" + header_type + "]");
			return false;
		}
		
		// 입력된 값들을 확인하면서 스키마에 따라서 버퍼에 코딩하자
		int count = mWriteSchema.count();
		String value = null;
		for ( int i = 0; i < count; i++ ) {
			// A title missing from the table is sent as an empty string, so every field in the
			// body is always written.
			value = ht.get(mWriteSchema.title(i));
			if ( value == null ) value = "";
			NetByte.encodeString(value, mWriteBuffer, mWriteSchema.position(i), mWriteSchema.length(i));
		}
		
		// 헤더 작성하자
        int header_idx  = mHeaderSchema.indexOfHeaderType();
        int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		NetByte.encodeString(mWriteSchema.headerType(), mWriteBuffer, mHeaderSchema.position(header_idx),  mHeaderSchema.length(header_idx));
		// Body length goes out as decimal text, so a 120-byte body becomes "120" in the length
		// field.
		NetByte.encodeString(mWriteSchema.size()+"",    mWriteBuffer, mHeaderSchema.position(bodylen_idx), mHeaderSchema.length(bodylen_idx));
		
		// Only header plus this schema's body is sent, even when the buffer is longer because of a
		// larger schema.
		return write(mWriteBuffer, 0 , mHeaderSchema.size() + mWriteSchema.size());
	}
	
	public int waitMessage() {
		int body_len = 0, n_res = 0;
		
		// The buffer is cleared first so that bytes from a previous longer message do not show
		// through in shorter fields.
		NetByte.clear(mReadBuffer);
		n_res = read(mReadBuffer, 0, mHeaderSchema.size());
		// -100 is passed through unchanged, and any other read of zero or less becomes -1.
		if ( n_res == -100  ) return -100;
		if ( n_res <= 0 ) return -1;
		
		int header_idx  = mHeaderSchema.indexOfHeaderType();
		int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		
		// 반드시 필요한 값을 정상적으로 등록했는지 체크
		if ( header_idx < 0 || bodylen_idx < 0 ) {
			setErrMsg("import header indexes are not set");
			return -101;
		}
		
		body_len = Util.atoi(NetByte.decodeString(mReadBuffer, mHeaderSchema.position(bodylen_idx), mHeaderSchema.length(bodylen_idx)));
		// The body length is checked against the space left in the buffer after the header.
		if ( body_len < 0 || body_len > mReadBuffer.length - mHeaderSchema.size() ) {
			setErrMsg("body len=[" + body_len + "] is invalid");
			return -101;
		}
		
		if ( body_len > 0 ) {
			n_res = read(mReadBuffer, mHeaderSchema.size(), body_len);
			if ( n_res == -100  ) return -100;
			if ( n_res <= 0 ) {
				setErrMsg("can't read data anymore. body len=[" + body_len + "]");
				return -101;
			}
		}
		
		// 헤더 타입이 등록된것인지 체크 및 사용자 선언 광역변수에 할당
		String header_type  = NetByte.decodeString(mReadBuffer, mHeaderSchema.position(header_idx), mHeaderSchema.length(header_idx));
		mReadSchema = mHtSchemas.get(header_type);
	    if ( mReadSchema == null ) {
	    	setErrMsg("unknown type=[" + header_type +"]");
			return -101;
	    }
	    // Returns the header type as an int, so callers get a number only when the type text is
	    // numeric.
	    return Util.atoi(header_type);
	}
	
	
	public int getInt(String title) {
		return Util.atoi(getString(title));
	}
	
	public String getString(String title) {
		// Lookup failures come back as message strings rather than null, so callers cannot tell
		// them apart from field values.
		if ( mReadSchema == null ) return "read schema is not set.";
		
		int index = mReadSchema.index(title);
		if ( index < 0 ) return "title=[" + title + "] is not set";
		
		return NetByte.decodeString(mReadBuffer, mReadSchema.position(index), mReadSchema.length(index));
	}
	
	public String getPacketContent(String mode) {
		// 옵션에 따라서 읽기, 쓰기 버퍼와 스키마 중에서 소스를 선택하자
		byte[]    buffer = null; 
		YNSSchema schema = null;
		String LF = Util.getLineSeparator(); 

		if ( mode.equalsIgnoreCase("write") ) {
			buffer = mWriteBuffer; 
			schema = mWriteSchema;
		} else {
			buffer = mReadBuffer; 
			schema = mReadSchema;
		}
		
		String s_res = ""; int count = 0;
		
		// Any mode other than "write", case-insensitively, shows the read buffer.
		if ( schema == null ) return "schema is not set";
		
		count = mHeaderSchema.count();
		s_res += "HEADER" + LF;
		for ( int i = 0; i < count; i++ ) {
			s_res += "Title=[" + mHeaderSchema.title(i) + "] Value=["+NetByte.decodeString(buffer, mHeaderSchema.position(i), mHeaderSchema.length(i))+"]" + LF;
		}			
		
		count = schema.count();
		s_res += "BODY" + LF;
		for ( int i = 0; i < count; i++ ) {
			s_res += "Title=[" + schema.title(i) + "] Value=["+ NetByte.decodeString(buffer, schema.position(i), schema.length(i))+"]" + LF;
		}
		return s_res;
	}	

};
