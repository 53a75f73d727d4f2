package bririvio.net.spec;

import java.net.Socket;
import java.util.Hashtable;

import bririvio.net.Net;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * <pre>
 *   연결된 socket 위에서 protocol 을 구성한다
 *   
 *   잘못 사용하는 예
 *   - send, waitMessage 등의 핵심부분을 override 해 버리는 경우
 *   
 * </pre>
 *
 */
public class YNetSpec1210 extends Net {
	public YNSSchema mHeaderSchema = null;
	Hashtable<String, YNSSchema> mHtSchemas = new Hashtable<String, YNSSchema>();
	YNSSchema mReadSchema = null, mWriteSchema = null;
	public byte[] mReadBuffer = null, mWriteBuffer = null;
	
	public YNetSpec1210(String ip, int port) {
		super(ip, port);
		// Every constructor allocates 1024-byte buffers, so a header plus body larger than that
		// needs setBufferSize before use.
		setBufferSize(1024);
	}
	
	public YNetSpec1210(Socket socket)	{
		super(socket);
		setBufferSize(1024);
	}
	
	public YNetSpec1210() {
		setBufferSize(1024);
	}
	
	public void registerHeader(YNSSchema header) {
		mHeaderSchema = header;
	}
	
	public void setBufferSize(int buffer_size) {
		// This replaces both buffers and drops their contents, so it should not be called between
		// waitMessage and reading the fields.
		mReadBuffer   = new byte[buffer_size];
		mWriteBuffer  = new byte[buffer_size];		
	}
	
	public void registerSchema(YNSSchema element) {
		if ( mHeaderSchema == null ) {
			Util.llog("register header plz before body schema");
			return;
		}
		mHtSchemas.put(element.headerType(), element); 
		
		/** 버퍼는 setBufferSize 로 할당되므로 여기서는 크기 체크를 하지 않는다 */
	}

	/** int header type 을 문자열로 바꿔서 전송한다 */
	public boolean send(int header_type, Hashtable<String, String> ht) {
		return send(header_type+"", ht);
	}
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
			value = ht.get(mWriteSchema.title(i));
			if ( value == null ) value = "";
			// Fields with any other datatype are skipped, so those bytes keep whatever the buffer
			// held before.
			switch (mWriteSchema.datatype(i)) {
			case 3 : 
				// 3 과 8 은 모두 string 으로 쓴다
			case 8 : NetByte.encodeString(value, mWriteBuffer, mWriteSchema.position(i), mWriteSchema.length(i)); break;
			case 4 : NetByte.encodeInt(Util.atoi(value), mWriteBuffer, mWriteSchema.position(i)); break;
			}
		}
		
		// 헤더 작성하자
        int header_idx  = mHeaderSchema.indexOfHeaderType();
        int bodylen_idx = mHeaderSchema.indexOfBodyLen();

        // The header type is written as an int only when the header field is declared type 4;
        // otherwise it goes out as a string.
        if ( mHeaderSchema.datatype(header_idx) == 4 ) {
        	NetByte.encodeInt(Util.atoi(mWriteSchema.headerType()), mWriteBuffer, mHeaderSchema.position(header_idx));
        } else {
        	NetByte.encodeString(mWriteSchema.headerType(), mWriteBuffer, mHeaderSchema.position(header_idx),  mHeaderSchema.length(header_idx));
        }
		// The body length is written as an int whatever datatype the header schema declares for
		// it.
		NetByte.encodeInt(mWriteSchema.size(), mWriteBuffer, mHeaderSchema.position(bodylen_idx)); // bodylen 은 무조건 int
		
		return write(mWriteBuffer, 0 , mHeaderSchema.size() + mWriteSchema.size());
	}
	
	//---[ MORE METHOD ]---

	/** 마지막으로 받은 header type 을 유지한다 (오류시 -1) */
	int mHeaderType = 0;
	public int getHeaderType() { return mHeaderType; }
	
	/**
	 * waitMessage 의 마지막 단계에 이 부분이 호출되어서 추가적인 실행을 할 수 있도록 했다.
	 * 에러가 없으면 성공인 0을 리턴해야 한다. 에러가 발생하면 음수값을 리턴할것
	 */
	public int waitMessageExtend() { return 0; }
	
	public int waitMessage() {
		int body_len = 0, n_res = 0;
		
		// Set before the first read, so every early return leaves getHeaderType at -1.
		mHeaderType = -1;  // 오류를 알기 쉽게 하고자 -1를 setting
		
		NetByte.clear(mReadBuffer);
		n_res = read(mReadBuffer, 0, mHeaderSchema.size());
		if ( n_res == -100  ) return -100;
		if ( n_res <= 0 ) return -1;
		
		int header_idx  = mHeaderSchema.indexOfHeaderType();
		int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		
		// 반드시 필요한 값을 정상적으로 등록했는지 체크
		if ( header_idx < 0 || bodylen_idx < 0 ) {
			setErrMsg("import header indexes are not set");
			return -101;
		}
		
		// The body length is decoded as an int to match how send writes it.
		body_len = NetByte.decodeInt(mReadBuffer, mHeaderSchema.position(bodylen_idx));
		if ( body_len < 0 || body_len > mReadBuffer.length - mHeaderSchema.size() ) {
			setErrMsg("body len=[" + body_len + "] is invalid");
			return -101;
		}
		
		if ( body_len > 0 ) {
			n_res = read(mReadBuffer, mHeaderSchema.size(), body_len);
			if ( n_res == -100  ) return -100;
			if ( n_res <= 0 ) {
				setErrMsg("can't read data anymore. read=[" + n_res + "] bodylen=[" + body_len + "]");
				return -101;
			}
		}
		
		// 헤더 타입이 등록된것인지 체크 및 사용자 선언 광역변수에 할당
		String header_type  = null; 
		// Int header types are turned back into decimal text so they match the string keys in
		// mHtSchemas.
		if ( mHeaderSchema.datatype(header_idx) == 4 ) {
			header_type = NetByte.decodeInt(mReadBuffer, mHeaderSchema.position(header_idx)) + "";
		} else {
			header_type = NetByte.decodeString(mReadBuffer, mHeaderSchema.position(header_idx), mHeaderSchema.length(header_idx));
		}
		mReadSchema = mHtSchemas.get(header_type);
	    if ( mReadSchema == null ) {
	    	setErrMsg("unknown type=[" + header_type +"]");
			return -101;
	    }
	    mHeaderType = Util.atoi(header_type);
	    
	    // The hook runs only after the schema lookup succeeded, and any negative result from it
	    // makes the whole call return -101.
	    if ( waitMessageExtend() < 0 ) return -101;
	    return mHeaderType;
	}
	
	
	/**
	 * 읽은 버퍼에서 title 에 해당하는 int 값을 돌려준다. 없으면 -999999
	 */
	public int getInt(String title) {
		// -999999 is the not-found value, which cannot be told apart from a field that really
		// holds it.
		if ( mReadSchema == null ) return -999999;
		
		int index = mReadSchema.index(title);
		if ( index < 0 ) return -999999;
		
		// Decodes as an int whatever the field's declared datatype is.
		return NetByte.decodeInt(mReadBuffer, mReadSchema.position(index));
	}
	
	/**
	 * 읽은 버퍼에서 title 에 해당하는 string 값을 돌려준다
	 */
	public String getString(String title) {
		if ( mReadSchema == null ) return "read schema is not set.";
		
		int index = mReadSchema.index(title);
		if ( index < 0 ) return "title=[" + title + "] is not set";
		
		return NetByte.decodeString(mReadBuffer, mReadSchema.position(index), mReadSchema.length(index));
	}
	
	/**
	 * 디버깅용 packet 내용으로 보여준다 
	 * @param mode : "read", "write" 각각의 모드에 따라서 buffer 의 source 및 schema 를 선택
	 */
	public String getPacketContent(String mode) {
		// 옵션에 따라서 읽기, 쓰기 버퍼와 스키마 중에서 소스를 선택하자
		byte[]    buffer = null; 
		YNSSchema schema = null;
		String LF = Util.getLineSeparator(); 

		String    title = "", value = "";
		
		if ( mode.equalsIgnoreCase("write") ) {
			buffer = mWriteBuffer; 
			schema = mWriteSchema;
		} else {
			buffer = mReadBuffer; 
			schema = mReadSchema;
		}
		
		String s_res = ""; int count = 0;
		
		if ( schema == null ) return "schema is not set";
		
		// body 가 고정 길이가 아니면 헤더와 바디를 구분할 수 없으므로 별도로 처리한다
		if ( ! schema.isFixedBodyLength() ) {
			return getPacketContentExtend();
		}
		
		count = mHeaderSchema.count();
		s_res += "HEADER" + LF;
		for ( int i = 0; i < count; i++ ) {
			title = mHeaderSchema.title(i);
			switch(mHeaderSchema.datatype(i)) {
			case 3 : 
				// 3 과 8 은 모두 string 으로 읽는다
			case 8 : value = NetByte.decodeString(buffer, mHeaderSchema.position(i), mHeaderSchema.length(i));  break;
			case 4 : value = NetByte.decodeInt(buffer, mHeaderSchema.position(i)) + ""; break;
			}			
			// For a datatype outside 3, 4 and 8, value still holds the previous field's text.
			s_res += "Title=[" + title + "] T=[" + mHeaderSchema.datatype(i) + "] Value=["+value+"]" + LF;
		}			
		
		count = schema.count();
		s_res += "BODY" + LF;
		for ( int i = 0; i < count; i++ ) {
			title = schema.title(i);
			switch(schema.datatype(i)) {
			case 3 : 
				// 3 과 8 은 모두 string 으로 읽는다
			case 8 : value = NetByte.decodeString(buffer, schema.position(i), schema.length(i));     break;
			case 4 : value = NetByte.decodeInt(buffer, schema.position(i)) + "";    break;
			}			
			s_res += "Title=[" + title + "] T=[" + schema.datatype(i) + "] Value=["+value+"]" + LF;
		}
		return s_res;
	}

	/** body 가 가변 길이의 단순 string일 경우에 대해서는 별도로 처리한다 */
	public String getPacketContentExtend() {
		String s_res = "";
		
		return s_res;
	}
};
