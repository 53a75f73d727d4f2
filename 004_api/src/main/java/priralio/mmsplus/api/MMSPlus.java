/*
 * Holds the upper-case column names a caller uses as keys in the data map it hands over for
 * sending; for example, MMSPlusPacket.sendTemplate reads the template path from that map under
 * TEMPLATE_PATH. Each name is written as a literal padded with spaces and tabs and then trimmed,
 * so only the bare word ends up as the key. Because every value comes from a trim() call, none is
 * a compile-time constant: each is set when the class loads and cannot serve as a switch case
 * label.
 */
package priralio.mmsplus.api;

public class MMSPlus
{
	 /**
	  * trim() drops every leading and trailing character up to and including a space, tabs among
	  * them, so this padded literal becomes exactly "CLI_KEY". Padding added around a literal here
	  * leaves the key unchanged, but a space inside the word would stay.
	  */
	 public final static String   CLI_KEY  	 			= "CLI_KEY 		            ".trim();
	 public final static String   TEMPLATE_ID  	 		= "TEMPLATE_ID  	        ".trim();
	 public final static String   CLI_ID  	 			= "CLI_ID 		            ".trim();
	 public final static String   CLI_SUB_ID  	 		= "CLI_SUB_ID		        ".trim();
	 public final static String   SENDER   				= "SENDER 		            ".trim();
	 public final static String   RECEIVER  	 		= "RECEIVER 		        ".trim();
	 public final static String   SUBJECT  				= "SUBJECT 		            ".trim();
	 public final static String   PROC_STATUS  			= "PROC_STATUS 		        ".trim();
	 public final static String   RESULT_CODE  			= "RESULT_CODE 		        ".trim();
	 public final static String   REG_DT  				= "REG_DT 		            ".trim();
	 public final static String   REQ_DT  				= "REQ_DT 		            ".trim();
	 public final static String   GW_REQ_DT  			= "GW_REQ_DT 		        ".trim();
	 public final static String   GW_RES_DT  			= "GW_RES_DT 		        ".trim();
	 public final static String   PRCV_DT  				= "PRCV_DT		 	        ".trim();
	 public final static String   TEXT_DATA  			= "TEXT_DATA 		        ".trim();
	 public final static String   COUPON_DATA  			= "COUPON_DATA 		        ".trim();
	 public final static String   QRCODE_DATA  			= "QRCODE_DATA 		        ".trim();
	 public final static String   TYPE_CODE  			= "TYPE_CODE 		        ".trim();
	 /**
	  * TEMPLATE_TYPE and TEMPLATE_ID here are upper-case, while MMSPlusField.template_type and
	  * template_id are lower-case. Map lookups are case-sensitive, so the two sets of keys are not
	  * interchangeable even where the words match.
	  */
	 public final static String   TEMPLATE_TYPE  		= "TEMPLATE_TYPE            ".trim();
	 public final static String   PAGE_CNT  			= "PAGE_CNT 		        ".trim();
	 public final static String   GW_REG_KEY  			= "GW_REG_KEY 		        ".trim();
	 public final static String   VR_IMG_CNT  			= "VR_IMG_CNT 		        ".trim();
	 public final static String   VR_IMG_PATH1 			= "VR_IMG_PATH1             ".trim();
	 public final static String   VR_IMG_PATH2 			= "VR_IMG_PATH2             ".trim();
	 public final static String   VR_IMG_PATH3 			= "VR_IMG_PATH3             ".trim();
	 public final static String   VR_IMG_PATH4 			= "VR_IMG_PATH4             ".trim();
	 public final static String   VR_IMG_PATH5 			= "VR_IMG_PATH5             ".trim();
	 public final static String   ETC1   				= "ETC1 		            ".trim();
	 public final static String   ETC2   				= "ETC2 		            ".trim();
	 public final static String   MSG 					= "MSG 			            ".trim();
	 public final static String   PRICE   				= "PRICE 		            ".trim();
	 public final static String   CASH_TYPE   			= "CASH_TYPE 		        ".trim();
	 public final static String   SVC_TYPE   			= "SVC_TYPE 		        ".trim();
	 public final static String   GOODS_ID   			= "GOODS_ID 		        ".trim();
	 public final static String   GOODS_TYPE 			= "GOODS_TYPE 		        ".trim();
	 public final static String   GOODS_PIN   			= "GOODS_PIN 		        ".trim();
	 public final static String   GOODS_RSLT   			= "GOODS_RSLT 		        ".trim();
	 public final static String   BC_TXT_TYPE   		= "BC_TXT_TYPE 		        ".trim();
	 public final static String   BC_IMG_TYPE   		= "BC_IMG_TYPE 		        ".trim();
	 public final static String   QR_IMG_TYPE   		= "QR_IMG_TYPE 		        ".trim();
	 public final static String   GOODS_RES_DT   		= "GOODS_RES_DT             ".trim();
	 public final static String   GW_TELCO   			= "GW_TELCO		            ".trim();
	 public final static String   SVR_KEY  	 			= "SVR_KEY		            ".trim();
	 
	 /**
	  * sendTemplate takes the value stored under TEMPLATE_PATH as the path of the single file it
	  * attaches to a TEMPLATE packet.
	  */
	 public final static String   TEMPLATE_SUB_ID  		= "TEMPLATE_SUB_ID	        ".trim();
	 public final static String   TEMPLATE_PATH  		= "TEMPLATE_PATH 	        ".trim();
	 public final static String   TEMPLATE_NAME  		= "TEMPLATE_NAME 	        ".trim();
	 
	 public final static String   STATUS_CODE  			= "STATUS_CODE 	            ".trim();
	 public final static String   PREV_IMG_PATH  		= "PREV_IMG_PATH 	        ".trim();
	 
}
