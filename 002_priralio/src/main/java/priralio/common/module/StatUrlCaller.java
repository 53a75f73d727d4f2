/*
 * Fires an HTTP GET at a statistics URL on each normal pass and logs whether the status begins
 * with 200. It starts ABNORMAL; doAbnormal stops when the URL is null or empty and otherwise
 * switches to NORMAL. Each doNormal waits mBotTime ms, then sends one request on a new client that
 * is always shut down.
 */
package priralio.common.module;

import priralio.common.log.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import bririvio.template.Statex;
import bririvio.util.Util;

public class StatUrlCaller extends Statex implements Runnable{
	String mBotUrl = null;
	int mBotTime = 0;
	public StatUrlCaller(String url , int time){
		mBotUrl = url;
		mBotTime = time;
		
		setStatus(ABNORMAL);
	}

	public void doAbnormal() {
		if (mBotUrl == null || "".equals(mBotUrl)){
			setStatus(REQUEST_STOP);
		}else {
			Log.getLogx("sys").info("StatUrlCaller starts. URL=[{}], Time=[{}]",mBotUrl, mBotTime+"");
			setStatus(NORMAL);
		}
	}
	
	public void doNormal() {
		HttpClient client = null;
		try{
			Util.sleep(mBotTime);
			client = new DefaultHttpClient();
			HttpGet get = new HttpGet(mBotUrl);
			HttpResponse response = client.execute(get);
			String httpStatus = response.getStatusLine().toString(); 
			// Drops the 9-character "HTTP/1.1 " prefix, e.g. "HTTP/1.1 200 OK" becomes "200 OK".
			httpStatus = httpStatus.substring(9);	
			
			if(httpStatus.startsWith("200")){
				Log.getLogx("urlplus").warn("Web Template statistics Trigger Success.");
			}else{
				Log.getLogx("urlplus").warn("Web Template statistics Trigger Fail [{}].", httpStatus);
			}
			
		}catch( Exception e ) {
			// Failures are only printed; the next pass tries again.
			e.printStackTrace();
		}finally{
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
