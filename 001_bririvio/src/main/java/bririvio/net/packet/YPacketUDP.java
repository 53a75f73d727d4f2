/*
 * Sends request and response messages over UDP in the packet format. sendAsync encodes the map
 * into the inherited buffer and sends it. sendSync then reads the reply and decodes it from that
 * same buffer. The encoder and decoder belong to the instance and share that one buffer with the
 * request.
 */
package bririvio.net.packet;

import java.util.HashMap;
import java.util.Map;

import bririvio.net.UDP;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class YPacketUDP extends UDP {

	YPacketEncoder encoder = new YPacketEncoder();
	YPacketDecoder<String> decoder = new YPacketDecoder<String>();

	public YPacketUDP(){}

	public YPacketUDP(String ip,int port){
		super.setHost(ip, port);
	}

	public Map<String,String> getResponseElements() {
		return decoder.getElements();
	}

	/**
	 * Returns the reply's message type on success. It returns -2 when that type is not the request
	 * type plus one, so a request of "1000" expects a reply of 1001. Otherwise it returns the
	 * negative result of the step that failed.
	 */
	public int sendSync(String type,Map<String,String> data){

		int n_res = sendAsync(type, data);
		if(n_res < 0){
			return n_res;
		}

		int read_len = read();
		if(read_len < 0){
			return read_len;
		}

		n_res =  decoder.decode(getBuffer(),read_len);
		if(n_res < 0){
			this.setErrMsg(decoder.getErrMsg());
			return n_res;
		}

		int response_type = Util.atoi(decoder.getMsgType());

		if(Util.atoi(type)  + 1 != response_type ){
			this.setErrMsg("response type=[{}] is invalid=[{}]",type,response_type);
			return -2;
		}

		return response_type;

	}

	public int sendAsync(String type,Map<String,String> data){

		int n_res = encoder.encode(getBuffer(), type, data);

		if(n_res < 0){
			this.setErrMsg("can't encode. data=[{}] err=[{}]", data , encoder.getErrMsg());
			return -1;
		}

		return send(n_res);

	}



	/**
	 * Sends 1000 synchronous requests to port 4444 on the local host and logs the elapsed time.
	 */
	public static void main(String[] args) {

		try{

			YPacketUDP send = new YPacketUDP();
			send.setHost("127.0.0.1", 4444);

			Map<String,String> map = new HashMap<String,String>();

			SpeedGun sg = new SpeedGun();
			sg.start();
			for(int i = 0 ; i < 1000; i++){

				map.put("result", String.valueOf(i));
				map.put("res_yn", "y");
				send.sendSync("1000", map);
			}
			sg.stop();

			Util.llog(sg.getRunningTime());

		}catch(Exception e){}
	}




}
