/*
 * Gives the lower-case field names that go on the wire as keys of a packet's element map.
 * MMSPlusPacket puts id, password, session_type and similar keys into its data map before Send,
 * and reads rs_ip, rs_port and session_key back from the received elements. The same pad-then-trim
 * pattern as in MMSPlus applies, so each value is just the bare name. These keys are
 * case-sensitive and differ from the upper-case names in MMSPlus even where the words match.
 */
package priralio.mmsplus.api;

public class MMSPlusField
{
	/**
	 * client_info carries the session's info text in a BIND packet.
	 */
	public final static String  client_info   		= "client_info   		".trim();
	 
	 /**
	  * id and password go out in both AUTH and BIND. In both packets the password value is the
	  * RSA-encrypted Base64 form kept in the session, not the plain text.
	  */
	 public final static String   id 				= "id               	".trim(); 
	 public final static String   password 			= "password        	 	".trim(); 
	 
	 public final static String   result 			= "result           	".trim(); 
	 public final static String   description 		= "description    	 	".trim(); 
	 public final static String   session_key 		= "session_key    	 	".trim(); 
	 
	 /**
	  * readyToBind reads rs_ip, rs_port and session_key from the reply. A missing one turns into
	  * the string "null" through the + "" concatenation.
	  */
	 public final static String   rs_ip 			= "rs_ip          		".trim();
	 public final static String   rs_port 			= "rs_port         	 	".trim();    
	 public final static String   session_type 		= "session_type    	 	".trim();    
	 public final static String   encoding_columns 	= "encoding_columns 	".trim();    
	
	 public final static String   template_id 		= "template_id     	 	".trim();    
	 public final static String   template_type 	= "template_type   	 	".trim();
	 public final static String   img_merge_yn 		= "img_merge_yn    	 	".trim(); 
	 public final static String   page_cnt 			= "page_cnt        	 	".trim(); 
	 public final static String   template_key 		= "template_key    	 	".trim(); 
	 
	 public final static String   cli_id 			= "cli_id          		".trim();
	 public final static String   cli_sub_id 		= "cli_sub_id      	 	".trim();    
	 public final static String   cli_key 			= "cli_key         	 	".trim();    
	 public final static String   tt_key 			= "tt_key          		".trim();
	 public final static String   tt_type 			= "tt_type         	 	".trim();    
	 public final static String   vr_img_cnt 		= "vr_img_cnt      	 	".trim();    

	 public final static String   callback 			= "callback        		".trim(); 
	 public final static String   dest_addr 		= "dest_addr       	 	".trim();
	 public final static String   subject 			= "subject         		".trim();
	 
	 public final static String   text_data 		= "text_data       		".trim(); 
	 public final static String   coupon_data 		= "coupon_data     		".trim(); 
	 public final static String   qrcode_data 		= "qrcode_data     		".trim(); 
	 public final static String   bc_txt_type 		= "bc_txt_type     		".trim(); 
	 public final static String   bc_img_type 		= "bc_img_type     		".trim(); 
	 public final static String   qr_img_type 		= "qr_img_type     		".trim(); 
	
	 public final static String   goods_id 			= "goods_id         	".trim(); 
	 public final static String   goods_type 		= "goods_type      	 	".trim();
	 public final static String   msg_type 			= "msg_type        		".trim(); 	
	 public final static String   msg 				= "msg             		".trim();
	 public final static String   prcv_dt 			= "prcv_dt          	".trim();
	 public final static String   telco 			= "telco           		".trim();
	 public final static String   price 			= "price            	".trim();     
	 public final static String   cash_type 		= "cash_type          	".trim();     
	 public final static String   svc_type 			= "svc_type      		".trim();     
	 public final static String   goods_pin 		= "goods_pin       		".trim();     
	 public final static String   cli_req_dt 		= "cli_req_dt       	".trim();  
	 public final static String   goods_use_dt 		= "goods_use_dt     	".trim();  
	
	 /**
	  * num and time make up the LINK and LINK_ACK bodies: num gets the current epoch milliseconds
	  * and time gets a yyyy/MM/dd HH:mm:ss timestamp.
	  */
	 public final static String   num 				= "num              	".trim();      
	 public final static String   time 				= "time             	".trim();   
	 
	 public final static String   svr_key 			= "svr_key             	".trim(); 
	 
	
}
