package priralio.urlplus.api;

import java.lang.reflect.Field;
import java.util.HashMap;

import bririvio.util.Util;

/**
 * Constant table for the UrlPlus protocol. It holds message type codes, result codes, status
 * values and the field and column names used as map keys. It also keeps a reverse map from each
 * public field's value back to that field's name, which is used to turn a raw code into a readable
 * name.
 */
public class UrlPlus {

	/**
	 * Built while the class is being initialized, so the constructor reads each public field as it
	 * stands at that moment. Literal constants such as "1010" already hold their values then.
	 * Fields set through .trim() are assigned later in the class body.
	 */
	private static UrlPlus instance = new UrlPlus();

	// 값으로 필드명을 찾는다. 없으면 입력값을 그대로 돌려준다.
	public static String getField(String key) {
		// The map is looked up twice. Since mFields is only filled in the constructor, both
		// lookups give the same answer.
		return ( (instance.mFields.get(key) == null ) ? key : instance.mFields.get(key));
	}
	
	/**
	 * Key is the field value as text, for example "1010", and the value is the field name, for
	 * example "T_REQ_AUTH". Several fields share a value, such as R_FAIL and R_FAIL_ETC ("2000"),
	 * S_RECV and ST_RECV ("RECV"), DT_SEND and DT_EXC_SEND. For these, only the name put last
	 * survives. Field order from getFields is not specified, so which name wins is not fixed.
	 */
	private HashMap<String,String> mFields = new HashMap<String,String>();
	// public 필드의 값 -> 필드명 맵을 만든다.
	public UrlPlus() {
		try {
			String ret = "";
			// getFields returns public fields only, including the static constants, so f.get(this)
			// reads their static values. Each value is turned into text with +"". So int T_SUCCESS
			// (1000) becomes "1000" and shares a key with R_SUCCESS.
			for( Field f : this.getClass().getFields() ) {
				mFields.put(f.get(this)+"", f.getName());
			}
		}
		catch (Exception e) {
			Util.llog("ERROR : err=[{}]", new String[]{ e.getMessage() });
		}
	}

	// 전송 내용
	public static final String T_REQ_AUTH = "1010";  // URLPLUS 접속시도
	public static final String T_RES_AUTH = "1011";  // URLPLUS 접속 응답

    public static final String T_REQ_BIND = "2010";  // URLPLUS 정산지표
    public static final String T_RES_BIND = "2011";  // URLPLUS 정산지표 응답

    public static final String T_REQ_LINK = "2020";  // URLPLUS 발송서버 Call Back API
    public static final String T_RES_LINK = "2021";  // URLPLUS 발송서버 Call Back API 응답

    public static final String T_REQ_QUE  = "1020";  // URLPLUS 전송요구
    public static final String T_RES_QUE  = "1021";  // URLPLUS 전송응답

    public static final String T_REQ_DLV  = "2030";  // URLPLUS 고객전송 msg
    public static final String T_RES_DLV  = "2031";  // URLPLUS 고객전송 msg 응답

    public static final String T_REQ_DLV_HOST  = "2033";  // URLPLUS 고객전송 msg Host 별
    public static final String T_RES_DLV_HOST  = "2034";  // URLPLUS 고객전송 msg 응답

    public static final String T_REQ_RPTM = "2040";  // URLPLUS 전송결과(SMS,LMS,MMS)
    public static final String T_RES_RPTM = "2041";  // URLPLUS 전송응답

    public static final String T_REQ_RPTE = "2050";  // URLPLUS 전송결과(SMS게이트웨이)
    public static final String T_RES_RPTE = "2051";  // URLPLUS 전송응답

    public static final String T_REQ_RPTM_RESP = "4030";  // URLPLUS 전송결과 RESPONSE(SMS,LMS,MMS)
    public static final String T_RES_RPTM_RESP = "4031";  // URLPLUS 전송응답

    public static final String T_REQ_RPTE_RESP = "4050";  // URLPLUS 전송결과 RESPONSE(SMS 게이트웨이)
    public static final String T_RES_RPTE_RESP = "4051";  // URLPLUS 전송응답

    public static final String T_REQ_CONN = "2310";  // URLPLUS WEBCONN (WEB 연결정보)
    public static final String T_RES_CONN = "2311";  // URLPLUS MOBILE 연결 정보 응답

    public static final String T_REQ_EVNT = "2320";  // URLPLUS EVENT (EVENT 응모정보)
    public static final String T_RES_EVNT = "2321";  // URLPLUS EVENT 정보 응답

    public static final String T_REQ_COUP = "2330";  // URLPLUS COUPON (쿠폰발송정보)
    public static final String T_RES_COUP = "2331";  // URLPLUS COUPON 정보 응답

    public static final String T_REQ_CERT = "2340";  // URLPLUS CERT (본인인증정보)
    public static final String T_RES_CERT = "2341";  // URLPLUS CERT 정보 응답

    public static final String T_REQ_CERT_SMS = "2350";  // URLPLUS CERT SMS(본인인증 SMS정보)
    public static final String T_RES_CERT_SMS = "2351";  // URLPLUS CERT SMS 정보 응답

    public static final String T_REQ_RPT_MW = "2360";  // URLPLUS RPT (수신확인)
    public static final String T_RES_RPT_MW = "2361";  // URLPLUS RPT 정보 응답

    public static final String T_REQ_SESS  = "3110";  // 모니터링 시스템 세션 모니터링 요구
    public static final String T_RES_SESS  = "3111";  // 모니터링 시스템 세션 모니터링 응답

    public static final String T_REQ_CLI   = "3120";  // 모니터링 시스템 고객 모니터링 요구
    public static final String T_RES_CLI   = "3121";  // 모니터링 시스템 고객 모니터링 응답


	// 결과 RESULT
	public static final String R_SUCCESS = "1000";     //성공
	public static final String R_FAIL = "2000";        //기타에러
	public static final String R_FAIL_ETC = "2000";    //기타에러
	/**
	 * 4900 marks a failure to be sent again, unlike the general failure 2000.
	 */
	public static final String R_FAIL_RETRY = "4900";  //재전송 대상 에러

	/**
	 * Int versions of R_SUCCESS, R_FAIL and R_FAIL_RETRY, for code that compares numbers.
	 */
	public static final int T_SUCCESS = 1000;  //성공
	public static final int T_FAIL = 2000;     //기타에러
	public static final int T_FAIL_RETRY = 4900; //재전송 대상 에러
	
	public static final String S_RECV = "RECV"; //수신
	public static final String S_SEND = "SEND"; //발송

    /**
     * Report result codes in the 2001 to 2003 range share the 2xxx prefix with R_FAIL ("2000") but
     * are distinct values.
     */
    public static final String R_RPT_NOTCONNECTED = "2001";      //전화번호에 해당 요구건 미발송 오류
    public static final String R_RPT_EXPIRE = "2002";            //유효기간 초과로 상태변경 안함
    public static final String R_RPT_EXIST = "2003";             //전화번호에 대한 결과가 이미 존재
    
    public static final String R_Unknown = "9999";               // URLPLUS Unknown Error
    
	// 상태 STATUS
	public static final String ST_RECV = "RECV";   //수신
	public static final String ST_SEND = "SEND";   //발송
	public static final String ST_RECV_RPT_RESP = "RECV_RPT_RESP";   //결과수신
	public static final String ST_REVERT = "REVERT";  //발송중지

	// 상태 STATUS
	public static final String S_CONNECT = "CONNECT";         //접속
	public static final String S_CONNECTED = "CONNECTED";     //접속됨
	public static final String S_DISCONNECT = "DISCONNECT";   //접속해제

	//CNTS_TP
	public static final String S_SMS = "S";                    //SMS
	public static final String S_LMS = "L";                    //LMS
	public static final String S_MMS = "M";                    //MMS

	
	// etc
	public static final String ACTION = "ACTION";                    //액션
	public static final String QUE_TYPE = "QUE_TYPE";                //우선순위
	public static final String QUE_CNT = "QUE_CNT";                  //Queue Count	

	public static final String SESSION_TYPE = "SESSION_TYPE";        //세션타입
	public static final String SESSION_KEY = "SESSION_KEY";          //세션키
	public static final String SESSION_NUM = "SESSION_NUM";          //세션번호

	public static final String SERVICE_TYPE = "SERVICE_TYPE";        //서비스타입
	public static final String ROUTE_ID = "ROUTE_ID";                //라우트ID
	public static final String COM_ID = "COM_ID";                    //고객 ID
	public static final String SVR_TYPE = "SVR_TYPE";                //Service 서버(MG,RC)
	public static final String SVR_IP = "SVR_IP";                    //MGW IP
	public static final String SVR_PORT = "SVR_PORT";                //MGW PORT
	public static final String SVC_SECUKEY = "SVC_SECUKEY";          //서비스 보안키
	public static final String DIST_RATIO = "DIST_RATIO";            //분배비율
	public static final String RATIO_CNT = "RATIO_CNT";              //비율 카운트
	
    public static final String PID = "PID";                          //유저 ID
    public static final String PTYPE = "PTYPE";                      //유저 타입
    public static final String DESC = "DESC";                        //설명
    public static final String PASSWD = "PASSWD";                    //접속비밀번호

    public static final String ENCRYPT_COLUMNS = "ENCRYPT_COLUMS";  //ENCRYPT 컬럼 그룹

    //CLIENT_INFO
    public static final String CLIENT_INFO = "CLIENT_INFO";          //클라이언트정보
    public static final String CLI_INFO = "CLI_INFO";                //클라이언트정보
    public static final String CLI_OS = "CLI_OS";                    //클라이언트 OS
    public static final String CLI_DB = "CLI_DB";                    //클라이언트 DB

    public static final String RS_IP = "RS_IP";                      //리포팅서버 IP
    public static final String RS_PORT = "RS_PORT";	     	         //리포팅서버 PORT

    public static final String PRIORITY = "PRIORITY";	     	     //Queue 전송 우선순위    


	//com_info
	public static final String RS_ID1 = "RS_ID1          		".trim() ;   // com_info; 리포팅서버 ID			
	public static final String RS_ID2 = "RS_ID2          		".trim() ;   // com_info; 리포팅서버 ID			
    public static final String SMS_ROUTE_ID = "SMS_ROUTE_ID         ".trim();
    public static final String MMS_ROUTE_ID = "MMS_ROUTE_ID         ".trim();
    
	//cli_info
	public static final String CLI_NM = "CLI_NAME		  	".trim() ; // cli_info; 고객명
	public static final String CLI_PWD = "CLI_PWD		  	".trim() ; // cli_info; 고객비밀번호
	public static final String CLI_SECU_KEY = "CLI_SECU_KEY         ".trim() ; // cli_info
	public static final String DT_CONN_SND = "DT_CONN_SND          ".trim() ; // cli_info; 고객 최종 접속 시간
	public static final String DT_CONN_RCV = "DT_CONN_RCV          ".trim() ; // cli_info; 고객 최종 접속 시간
	public static final String CLI_TYPE = "CLI_TYPE		  	".trim() ; // cli_info; 고객 유형
	public static final String CHK_SESS_STATUS = "CHK_SESS_STATUS		".trim() ; // cli_info; 세션 체크 유무
	public static final String CHK_SESS_TSECTION = "CHK_SESS_TSECTION	".trim() ; // cli_info; 세션 체크 시간대
	public static final String CHK_SESS_MIN = "CHK_SESS_MIN			".trim() ; // cli_info; 세션 체크 주기(분)
	public static final String CHK_SESS_CNT = "CHK_SESS_CNT			".trim() ; // cli_info; 세션 체크 시도횟수
	public static final String CHK_IDLE_STATUS = "CHK_IDLE_STATUS		".trim() ; // cli_info; 유휴처리 유무
	public static final String CHK_IDLE_TSECTION = "CHK_IDLE_TSECTION	".trim() ; // cli_info; 유휴처리 시간대
	public static final String ALARM_GRP = "ALARM_GRP			".trim() ; // cli_info; 기타 참고사항
	public static final String ALLOW_TSECTION = "ALLOW_TSECTION		".trim() ; // cli_info; 메시지 발송 허용시간대
	public static final String CPS = "CPS					".trim() ; // cli_info; 초당 발송량
	public static final String CHK_CNT_TYPE = "CHK_CNT_TYPE		".trim() ; // cli_info; 한도 체크방식
	public static final String PCASH_MAX_D = "PCASH_MAX_D			".trim() ; // cli_info; 금액 한도액(일일)
	public static final String PCASH_MAX_M = "PCASH_MAX_M			".trim() ; // cli_info; 금액 한도액(월)
	public static final String PCASH_CUR_D = "PCASH_CUR_D			".trim() ; // cli_info; 금액 누적액(일일)
	public static final String PCASH_CUR_M = "PCASH_CUR_M			".trim() ; // cli_info; 금액 누적액(월)

	public static final String CHK_WHITE_IP_FLAG = "CHK_WHITE_IP_FLAG	".trim() ; // cli_info; 화이트리스트 접속 검색 사용 유무 
	public static final String WHITE_IP1 = "WHITE_IP1	     		".trim() ; // cli_info; 화이트리스트IP 
	public static final String WHITE_IP2 = "WHITE_IP2	     		".trim() ; // cli_info; 화이트리스트IP 
	public static final String WHITE_IP3 = "WHITE_IP3	     		".trim() ; // cli_info; 화이트리스트IP 

	public static final String DUP_CLI_KEY_CNT = "DUP_CLI_KEY_CNT		".trim() ; // cli_info; 연동키 중복 발송허용건수
	public static final String DUP_PHONE_EXPIRE_MIN = "DUP_PHONE_EXPIRE_MIN  ".trim() ; // cli_info; 전화번호 중복 발송로그 유지시간(분)
	public static final String DUP_PHONE_SKIP_CNT = "DUP_PHONE_SKIP_CNT	".trim() ; // cli_info; 전화번호 중복 발송 미허용 건수
	public static final String DUP_PHONE_CNT = "DUP_PHONE_CNT		".trim() ; // cli_info; 전화번호 중복 발송 허용 건수

	public static final String OP_NM = "OP_NM		    	".trim() ; // cli_info; 운영담당자 이름
	public static final String OP_PHONE = "OP_PHONE		    	".trim() ; // cli_info; 운영담당자 전화번호
	public static final String OP_MOBILE = "OP_MOBILE	       	".trim() ; // cli_info; 운영담당자 휴대폰번호
	public static final String OP_EMAIL = "OP_EMAIL		    	".trim() ; // cli_info; 운영담당자 e-Mail
	public static final String AM_NM = "AM_NM		       	".trim() ; // cli_info; 영업대표 이름
	public static final String AM_MOBILE = "AM_MOBILE	       	".trim() ; // cli_info; 영업대표 휴대폰번호
	public static final String AM_EMAIL = "AM_EMAIL		    	".trim() ; // cli_info; 영업대표 e-Mail

	public static final String PCASH_MAX_ADV = "PCASH_MAX_ADV       ".trim() ; // 광고금액 한도액
	public static final String PCASH_CUR_ADV = "PCASH_CUR_ADV       ".trim() ; // 광고금액 누적액
	public static final String CHK_SND_CNT = "CHK_SND_CNT         ".trim() ; // cli_info; 전송 미허용 체크
	public static final String CHK_RPT_CNT = "CHK_RPT_CNT         ".trim() ; // cli_info; 전송 미허용 체크

	public static final String PAY_TYPE = "PAY_TYPE			".trim() ; // cli_info; 과금 유형
	public static final String EXP_RPT_HOUR = "EXP_RPT_HOUR        ".trim() ; // cli_info; 상태변경 허용 시간(시간)
	public static final String EXP_DELIVER_HOUR = "EXP_DELIVER_HOUR    ".trim() ; // cli_info; 발송결과 미수신 허용 시간(시간)

    public static final String CHK_SESS_TYPE = "CHK_SESS_TYPE       ".trim() ; // cli_info; 세션 체크 유형
    public static final String MW_URL_DOMAIN = "MW_URL_DOMAIN       ".trim() ; // cli_info; 수신자모바일Web URL도메인

	// 전송테이블
	public static final String SVR_KEY = "SVR_KEY 				".trim() ; // 1. 미발송 전송테이블
	public static final String CLI_ID = "CLI_ID  	    		".trim() ; // 1. 미발송 전송테이블
	public static final String BILL_ID = "BILL_ID  	    		".trim() ; // 1. 미발송 전송테이블
	public static final String URL_SEQ = "URL_SEQ  	    		".trim() ; // 1. 미발송 전송테이블
	public static final String MW_URL = "MW_URL  	    		".trim() ; // 1. 미발송 전송테이블
	public static final String CLI_KEY = "CLI_KEY 				".trim() ; // 1. 미발송 전송테이블
	public static final String HTML_KEY = "HTML_KEY 			".trim() ; // 1. 미발송 전송테이블
	public static final String NO_SND = "NO_SND  				".trim() ; // 1. 미발송 전송테이블
	public static final String NO_RCV = "NO_RCV 				".trim() ; // 1. 미발송 전송테이블
	public static final String NO_CB = "NO_CB				".trim() ; // 1. 미발송 전송테이블
	public static final String TEL = "TEL			 		".trim() ; // 1. 미발송 전송테이블
	public static final String SVC_TP = "SVC_TP 				".trim() ; // 1. 미발송 전송테이블
	public static final String RSLT = "RSLT					".trim() ; // 1. 미발송 전송테이블
	public static final String COM_RSLT = "COM_RSLT				".trim() ; // 1. 미발송 전송테이블
	public static final String RS_ID = "RS_ID				".trim() ; // 2. 전송결과 전송테이블
	public static final String TS_ID = "TS_ID				".trim() ; // 2. 전송결과 전송테이블
	public static final String MW_ID = "MW_ID     			".trim() ; // 2. 전송결과 전송테이블
	public static final String PI_ID = "PI_ID				".trim() ; // 2. 전송결과 전송테이블
	public static final String CS_ID = "CS_ID				".trim() ; // 2. 전송결과 전송테이블
	public static final String TEL_ID = "TEL_ID				".trim() ; // 2. 전송결과 전송테이블
	public static final String SUBJECT = "SUBJECT			".trim() ; // 3. MSG테이블
	public static final String MSG = "MSG					".trim() ; // 3. MSG테이블
	public static final String CNTS_TP = "CNTS_TP    			".trim() ; // 3. MSG테이블
	public static final String TXT_TP = "TXT_TP    			".trim() ; // 3. MSG테이블
	public static final String SEQ = "SEQ 					".trim() ; // 3. MSG테이블
	public static final String MW_TEXT = "MW_TEXT 				".trim() ; // 3. MSG테이블
	public static final String MW_IMAGE = "MW_IMAGE 			".trim() ; // 3. MSG테이블
	public static final String EXC_MSG = "EXC_MSG 				".trim() ; // 4. BLOCK발송 우회테이블
	public static final String MMS_IMG_CNT = "MMS_IMG_CNT 			".trim() ;
	public static final String COUP_NUM = "COUP_NUM 			".trim() ;
	public static final String COUP_TYPE = "COUP_TYPE 			".trim() ;
	public static final String CERT_TYPE1 = "CERT_TYPE1 			".trim() ;
	public static final String CERT_USER_RES1 = "CERT_USER_RES1 		".trim() ;
	public static final String CERT_TYPE2 = "CERT_TYPE2 			".trim() ;
	public static final String CERT_USER_RES2 = "CERT_USER_RES2 		".trim() ;
	public static final String CERT_TYPE3 = "CERT_TYPE3 			".trim() ;
	public static final String CERT_USER_RES3 = "CERT_USER_RES3 		".trim() ;
	public static final String EXC_SMS_YN = "EXC_SMS_YN    		".trim() ;
	public static final String EXC_SMS_DT = "EXC_SMS_DT    		".trim() ;



	// 5. SMS게이트웨이 전송테이블
	public static final String SN = "SN    					".trim() ;
	public static final String PI_MODEL = "PI_MODEL   			".trim() ;
	public static final String PI_LCD = "PI_LCD    			".trim() ;
	public static final String PI_TEL = "PI_TEL    			".trim() ;

	// 에러내역
	public static final String RS_STT = "RS_STT				".trim() ;
	public static final String RS_STT_E = "RS_STT_E				".trim() ;

	// 결과조회
	public static final String MSG_LEN = "MSG_LEN				".trim() ;
	public static final String CNTS_LEN = "CNTS_LEN				".trim() ;
	public static final String CNTS_CNT = "CNTS_CNT				".trim() ;
	public static final String SND_CNT = "SND_CNT				".trim() ;
	public static final String SENDDATE = "SENDDATE				".trim() ;
	public static final String RSLTDATE = "RSLTDATE				".trim() ;



	// 결과조회
	public static final String DT_SEND = "DT_SEND				".trim() ;
	public static final String DT_RSLT = "DT_RSLT				".trim() ;
	/**
	 * The value is "DT_SEND", not "DT_EXC_SEND". This key reads the same entry as DT_SEND, and
	 * DT_EXC_RSLT likewise reads the same entry as DT_RSLT. DS_DT_EXC_SEND and DS_DT_EXC_RSLT use
	 * distinct keys.
	 */
	public static final String DT_EXC_SEND = "DT_SEND				".trim() ;
	public static final String DT_EXC_RSLT = "DT_RSLT				".trim() ;

	// web 연결 정보
	public static final String CONN_DT = "CONN_DT    			".trim() ; // WEB접속 시간

	// 이벤트 응답 정보
	public static final String EVNT_DT = "EVNT_DT    			".trim() ; // 이벤트 응답시간
	public static final String EVNT_ANSWER = "EVNT_ANSWER  		".trim() ; // 이벤트 응답정보

	// 쿠폰 응답 정보
	public static final String COUP_DT = "COUP_DT    			".trim() ; // 쿠폰 응답시간

	// 본인 인증 정보
	public static final String CERT_DT = "CERT_DT    			".trim() ; // 본인인증 응답시간
	public static final String CERT_RSLT = "CERT_RSLT    		".trim() ; // 본인인증 응답정보

	public static final String DT_REQ 		    = "DT_REQ				".trim();			 // 요청시간
	public static final String DT_R_CLI 		    = "DT_R_CLI				".trim();		     // 클라이언트-수신시간
	public static final String DT_R_RS 		    = "DT_R_RS				".trim();			 // 리포팅서버-수신시간
	public static final String DT_S_TEL         = "DT_S_TEL				".trim();            // 텔레콤-발송시간
	public static final String DT_S_DVC         = "DT_S_DVC 			".trim();            // 디바이스-수신시간
	public static final String DT_R_TEL         = "DT_R_TEL 			".trim();            // 텔레콤-발송결과 수신시간
	public static final String DT_S_RS 		    = "DT_S_RS  			".trim();            // 리포티-결과전송 
	public static final String DT_S_CLI 		= "DT_S_CLI				".trim();            // 클라이언트-결과수신

	public static final String HOST_NAME 		= "HOST_NAME			".trim();  //hms_mgnt 
	public static final String HOST_IP 		= "HOST_IP				".trim();  //hms_mgnt
	/**
	 * The constant name differs from its value: the key is "SERVICE_PORT". INF_PORT below is
	 * "INTERFACE_PORT".
	 */
	public static final String SVC_PORT 		= "SERVICE_PORT			".trim();  //hms_mgnt
	public static final String INF_PORT 		= "INTERFACE_PORT		".trim();  //hms_mgnt
	public static final String MEMO 			= "MEMO					".trim();  //hms_mgnt
	public static final String DT_REG  			= "DT_REG				".trim();  //hms_mgnt
	public static final String HOME_DIR 		= "HOME_DIR				".trim();  //hms_mgnt
	public static final String PRICE 			= "PRICE				".trim();  //hms_mgnt
	public static final String CASH_TYPE 		= "CASH_TYPE			".trim();  //hms_mgnt
	public static final String NUM 			= "NUM					".trim();  //hms_mgnt - 장비에서 실행해야 하는 서비스의 수

	public static final String TIME 			= "TIME					".trim();  //hfc_mgnt - 재 수행 대기 시간
	
	// db_info
    public static final String DBGRP_ID        = "DBGRP_ID    			".trim() ;   // db_info; DB그룹 ID 
    public static final String DB_ID        = "DB_ID    			".trim() ;   // db_info; DB     ID 
																   	     
    public static final String USER_ID        = "USER_ID    			".trim() ;   // db_info; DB 사용자 ID 
    public static final String PWD        = "PWD    				".trim() ;   // db_info; DB 비밀번호 

    public static final String USE_STATUS        = "USE_STATUS    		".trim() ;   // db_info; STATUS 
    public static final String DB_URL        = "DB_URL    			".trim() ;   // db_info; URL
    public static final String DB_DRIVER        = "DB_DRIVER    		".trim() ;   // db_info; Driver
    public static final String DB_TEST_SQL        = "DB_TEST_SQL    		".trim() ;   // db_info; TEST_SQL 
    
    public static final String EXC_YN        = "EXC_YN    			".trim() ;   // 발송 BLOCK여부

	// om_que,om_sess,om_idle
    public static final String QUE_NAME    = "QUE_NAME				".trim();
    public static final String STAT_MIN    = "STAT_MIN				".trim();
    public static final String SESS_TYPE   = "SESS_TYPE				".trim();
    public static final String CONN_IP     = "CONN_IP				".trim();
    public static final String CONN_STATE  = "CONN_STATE			".trim();
    public static final String DT_LOGIN    = "DT_LOGIN				".trim();

    public static final String CHK_IDLE_MIN  = "CHK_IDLE_MIN		".trim();
    public static final String CHK_IDLE_CNT  = "CHK_IDLE_CNT		".trim();

    public static final String MSG_CNT  = "MSG_CNT				".trim();
    public static final String DT_CHECK  = "DT_CHECK				".trim();
    public static final String IN_CNT  = "IN_CNT				    ".trim();

    public static final String CS_CNT  = "CS_CNT				    ".trim();

    public static final String PI_CNT  = "PI_CNT				    ".trim();
    public static final String TEL_CNT  = "TEL_CNT				    ".trim();
    public static final String RPT_CNT  = "RPT_CNT				    ".trim();

    public static final String RC_SUCC  = "RC_SUCC				    ".trim();

    public static final String RC_TIMEOUT  = "RC_TIMEOUT			".trim();
    public static final String RC_INVALID  = "RC_INVALID			".trim();
    public static final String RC_ETC	     = "RC_ETC					".trim();

    public static final String RPT_TYPE  = "RPT_TYPE				".trim();
    public static final String DT_RPT 	 = "DT_RPT					".trim();
	
    public static final String EVENT_ANSWER = "EVENT_ANSWER			".trim();
    public static final String MW_PID  = "MW_PID     				".trim();
    
    public static final String CERT_NO  = "CERT_NO    				".trim();
    public static final String CERT_DESC  = "CERT_DESC    			".trim();
    public static final String RSLT_M  = "RSLT_M    				".trim();

    public static final String DT_CLI  = "DT_CLI					".trim();
    public static final String CLI_ETC1= "CLI_ETC1					".trim();
    public static final String CLI_ETC2= "CLI_ETC2					".trim();
    
    public static final String EVNT_NO  = "EVNT_NO					".trim();
    public static final String COUP_NO  = "COUP_NO					".trim();

    
    /**
     * Numeric report step codes, kept as strings after trim(): "4000", "4100", "4200" and "4300".
     */
    public static final String MW_REQ_RPT  = "4000					".trim();
    public static final String MW_PRC_RPT  = "4100					".trim();
    public static final String MW_RES_RPT  = "4200					".trim();
    public static final String MW_END_RPT  = "4300					".trim();



    /**
     * The key is "MODEL_NM" without the EM_ prefix.
     */
    public static final String EM_MODEL_NM  = "MODEL_NM    			".trim();
    public static final String COM_KEY  = "COM_KEY 					".trim();

    
	//Query
    public static final String DB_WORK_TYPE         = "DB_WORK_TYPE			".trim();
    public static final String DB_UPDATE_RS_STT     = "DB_UPDATE_RS_STT		".trim(); // 에러를 RS_STT 에 저장하는 경우
    public static final String DB_UPDATE_RS_STT_E   = "DB_UPDATE_RS_STT_E	".trim(); // 에러를 RS_STT_E에 저장하는 경우 
    public static final String DB_SELECT_URLSEQ     = "DB_SELECT_URLSEQ		".trim();
    public static final String DB_UPDATE_URL        = "DB_UPDATE_URL		".trim();
    public static final String DB_UPDATE_RSLT_M     = "DB_UPDATE_RSLT_M     ".trim();
    public static final String DB_UPDATE_RSLT_E     = "DB_UPDATE_RSLT_E    	".trim();
    public static final String DB_UPDATE_NOCASH     = "DB_UPDATE_NOCASH		".trim();
    public static final String DB_UPDATE_STAT_REAL  = "DB_UPDATE_STAT_REAL	".trim();

    /**
     * Names say INS, but the values are the DB_UPDATE_OM_* strings. Code that matches on the value
     * sees "DB_UPDATE_OM_SESS" and so on.
     */
    public static final String DB_INS_OM_SESS  		= "DB_UPDATE_OM_SESS	".trim(); 
    public static final String DB_INS_OM_QUE  		= "DB_UPDATE_OM_QUE		".trim(); 
    public static final String DB_INS_OM_IDLE  		= "DB_UPDATE_OM_IDLE	".trim(); 

    
	//----------------------------
	//  고객적용요청 
	//----------------------------
	public static final String DS_CLI_KEY        	     =  "CLI_KEY				".trim();   // 고객 인증키 
	public static final String DS_HTML_KEY     	 	     =  "HTML_KEY             ".trim();   // HTML_KEY
	public static final String DS_EXC_YN         	     =  "EXC_YN               ".trim();   // 발송 BLOCK여부
	public static final String DS_STATUS         	     =  "STATUS               ".trim();   // 상태
	public static final String DS_EXC_STATUS     	     =  "EXC_STATUS           ".trim();   // BLOCK발송 대체 상태

	//발신요청URLPlus local
	public static final String DS_DT_REQ	       	     =  "DT_REQ               ".trim();   // 요청일시
	public static final String DS_BILL_ID        	     =  "BILL_ID              ".trim();   // 과금ID
	public static final String DS_NO_SND	         	 =  "NO_SND               ".trim();   // 실제 발신번호		
	public static final String DS_NO_RCV	         	 =  "NO_RCV               ".trim();   // 실제 수신번호		
	public static final String DS_NO_CB		            =  "NO_CB                ".trim();   // 발신번호		
	public static final String DS_SVC_TP         	     =  "SVC_TP               ".trim();   // MSG_TYPE(SMS/LMS/MMS)
	public static final String DS_SUBJECT              =  "SUBJECT              ".trim();   // 제목      		
	public static final String DS_MSG_TEXT             =  "MSG_TEXT             ".trim();   // 메시지본문 		
	public static final String DS_EXC_TEXT             =  "EXC_TEXT             ".trim();   // BLOCK발송 대체 메시지(Text)
	public static final String DS_MMS_IMG_CNT	         =  "MMS_IMG_CNT          ".trim();   // 이미지 등록갯수		
	public static final String DS_FILEPATH1	         =  "FILEPATH1            ".trim();   // 이미지 파일1		
	public static final String DS_FILEPATH2	         =  "FILEPATH2            ".trim();   // 이미지 파일2		
	public static final String DS_FILEPATH3	         =  "FILEPATH3            ".trim();   // 이미지 파일3			

	public static final String DS_RSLT               =  "RSLT                 ".trim();   // 결과값
	public static final String DS_EXC_RSLT           =  "EXC_RSLT             ".trim();   // BLOCK발송 대체 결과값
	public static final String DS_TELECOM            =  "TELECOM              ".trim();   // 단말기 branch(3GLG,SKT,LGT,...)		
	public static final String DS_DT_SEND            =  "DT_SEND              ".trim();   // 발송일시
	public static final String DS_DT_RSLT	        =  "DT_RSLT              ".trim();   // 결과일시
	public static final String DS_DT_EXC_SEND        =  "DT_EXC_SEND          ".trim();   // BLOCK발송 대체 발송일시
	public static final String DS_DT_EXC_RSLT        =  "DT_EXC_RSLT          ".trim();   // BLOCK발송 대체 결과일시

	public static final String DS_DT_WEB_CONN        =  "DT_WEB_CONN          ".trim();   // WEB 접속
	public static final String DS_DT_EVENT_APPLY     =  "DT_EVENT_APPLY       ".trim();   // 이벤트 응모일시		
	public static final String DS_EVENT_ANSWER       =  "EVENT_ANSWER         ".trim();   // 이벤트 회신항목	
	public static final String DS_EVENT_NO           =  "EVENT_NO             ".trim();   // 이벤트 번호	

	public static final String DS_CERT_NO            =  "CERT_NO              ".trim();   // 본인인증 SMS 고유ID
	public static final String DS_CERT_TYPE1         =  "CERT_TYPE1           ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_ASK1  =  "CERT_USERDEF_ASK1    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_REP1  =  "CERT_USERDEF_REP1    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_RSLT          =  "CERT_RSLT            ".trim();   // 본인인증 결과처리
	public static final String DS_DT_CERT            =  "DT_CERT              ".trim();   // 본인인증 일시
	public static final String DS_CERT_TYPE2         =  "CERT_TYPE2           ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_ASK2  =  "CERT_USERDEF_ASK2    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_REP2  =  "CERT_USERDEF_REP2    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_TYPE3         =  "CERT_TYPE3           ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_ASK3  =  "CERT_USERDEF_ASK3    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_USERDEF_REP3  =  "CERT_USERDEF_REP3    ".trim();   // 본인인증 로그정보
	public static final String DS_CERT_CNT           =  "CERT_CNT             ".trim();   // 본인인증 로그정보


	public static final String DS_MOBILE_WEB_TEXT    = "MOBILE_WEB_TEXT      ".trim();  // 모바일Web 메시지본문
	public static final String DS_MOBILE_WEB_IMAGE   = "MOBILE_WEB_IMAGE     ".trim();  // 모바일Web 이미지 등록 갯수

	public static final String DS_COUPON_TYPE        = "COUPON_TYPE          ".trim();  // 쿠폰 타입
	public static final String DS_COUPON_NUM         = "COUPON_NUM           ".trim();  // 쿠폰 키
	public static final String DS_COUPON_NO          = "COUPON_NO            ".trim();  // 쿠폰번호
	public static final String DS_DT_COUPON_USE      = "DT_COUPON_USE        ".trim();  // 쿠폰 사용 시간
	



	public static final String DS_CLI_ETC1           =  "CLI_ETC1             ".trim();   // 업무별ID
	public static final String DS_CLI_ETC2           =  "CLI_ETC2             ".trim();   // 업무별
	public static final String DS_DT_CLI           	=  "DT_CLI               ".trim();    //업무별 
	
	//----------------------------
	//  고객적용요청 USER
	//----------------------------
	public static final String STATUS                =  "STATUS               ".trim();  // 상태
	public static final String EXC_STATUS            =  "EXC_STATUS           ".trim();  // BLOCK발송 대체 상태
	public static final String MSG_TEXT              =  "MSG_TEXT             ".trim();  // 메시지본문 		
	public static final String EXC_TEXT              =  "EXC_TEXT             ".trim();  // BLOCK발송 대체 메시지(Text)
	public static final String FILEPATH1	         =  "FILEPATH1            ".trim();  // 이미지 파일1		
	public static final String FILEPATH2	         =  "FILEPATH2            ".trim();  // 이미지 파일2		
	public static final String FILEPATH3	         =  "FILEPATH3            ".trim();  // 이미지 파일3			

	public static final String EXC_RSLT              =  "EXC_RSLT             ".trim();  // BLOCK발송 대체 결과값
	public static final String TELECOM               =  "TELECOM              ".trim();  // 단말기 branch(3GLG,SKT,LGT,...)		

	public static final String DT_WEB_CONN           =  "DT_WEB_CONN          ".trim();  // WEB 접속
	public static final String CERT_USERDEF_ASK1     =  "CERT_USERDEF_ASK1    ".trim();  // 본인인증 로그정보
	public static final String CERT_USERDEF_REP1     =  "CERT_USERDEF_REP1    ".trim();  // 본인인증 로그정보
	public static final String CERT_USERDEF_ASK2     =  "CERT_USERDEF_ASK2    ".trim();  // 본인인증 로그정보
	public static final String CERT_USERDEF_REP2     =  "CERT_USERDEF_REP2    ".trim();  // 본인인증 로그정보
	public static final String DT_CERT2		         =  "DT_CERT2	      		".trim();  // 본인인증 로그정보
	public static final String CERT_USERDEF_ASK3     =  "CERT_USERDEF_ASK3    ".trim();  // 본인인증 로그정보
	public static final String CERT_USERDEF_REP3     =  "CERT_USERDEF_REP3    ".trim();  // 본인인증 로그정보
	public static final String DT_CERT3		         =  "DT_CERT3	        ".trim();  // 본인인증 로그정보
	public static final String CERT_CNT              =  "CERT_CNT             ".trim();  // 본인인증 로그정보

	public static final String MOBILE_WEB_TEXT       =  "MOBILE_WEB_TEXT      ".trim();  // 모바일Web 메시지본문
	public static final String MOBILE_WEB_IMAGE      =  "MOBILE_WEB_IMAGE     ".trim();  // 모바일Web 이미지 등록 갯수

	public static final String COUPON_NUM            = "COUPON_NUM           ".trim();  // 쿠폰 키

	public static final String CLI_ETC3              =  "CLI_ETC3             ".trim();  // 업무별
	
	// FOR 본인인증
	public static final String EVENT_NO              =  "EVENT_NO				".trim();  // 이벤트번호		
	public static final String COUPON_NO             =  "COUPON_NO			".trim();  // 쿠폰번호		
	public static final String DT_EVENT_APPLY1       =  "DT_EVENT_APPLY1		".trim();  // 이벤트신청일 		
	public static final String EVENT_ANSWER1         =  "EVENT_ANSWER1		".trim();  // 이벤트신청정보		
	public static final String DT_COUPON_USE1        =  "DT_COUPON_USE1       ".trim();  // 쿠폰사용일    		
	public static final String CERT_RSLT1            =  "CERT_RSLT1	    	".trim();  // 본인인증결과    		
	public static final String DT_CERT1		         =  "DT_CERT1		    ".trim();  // 본인인증일    		
	


	public final static String TOT_SEND_CNT = "TOT_SEND_CNT			".trim() ;   //전체 발송 건수 
	public final static String TOT_FAIL_CNT = "TOT_FAIL_CNT			".trim() ;   //전체 실패 건수 

 	public final static String MSG_TYPE = "MSG_TYPE					".trim() ;
	public final static String CRE_DT = "CRE_DT					    ".trim() ;
	public final static String DT_UPDATE = "DT_UPDATE				".trim() ;
	
	/**
	 * 800 * 1024 = 819200, the largest data size allowed for one send.
	 */
	public static final int MAX_PACKET_SIZE = 800*1024; // 최대 전송 데이터 크기
}
