package bririvio.collections;

import bririvio.net.packet.YPacket;
import bririvio.queue.Que;
import bririvio.util.Util;

/**
 * 객체의 재활용을 위한 pool을 구현.
 */
public class YObjectPool<T> {
	/**
	 * Default capacity is 1000 objects; the queue's handling of a push to a full queue decides
	 * what happens to the extra.
	 */
	Que<T> mQueue = null;
	
	public YObjectPool() {
		mQueue = new Que<T>(1000);
	}
	public YObjectPool(int queue_size) {
		mQueue = new Que<T>(queue_size);
	}
	/**
	 * pool안에 있는 객체 개수를 return
	 * @return pool안에 있는 객체 개수
	 */
	public int count() {
		// count() takes no lock, unlike get and payback.
		return mQueue.size();
	}
	/**
	 * pool에서 return. <br>
	 * pool에 비어있으면 new 로 생성해서 return <br>
	 * 사용이 끝나면 payback() 으로 돌려주면 된다.
	 * @param clazz 생성할 객체의 class
	 * @return pool에서 꺼내거나 새로 생성한 객체
	 */
	public T get(Class<T> clazz) {
		synchronized(this)  {
			T object = mQueue.pop();
			try {
				if(object == null) {
					// newInstance needs a public no-argument constructor; if it fails the trace is
					// printed and null is returned.
					object = clazz.newInstance();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return object;
		}		
	}
	
	public void payback(T object) {
		synchronized(this)	{
			// Objects come back as they are; the caller must reset any state before payback, as
			// main closes the packet first.
			mQueue.push(object);
		}
	}
	
	public static void main(String[] args) {
		try {
			YObjectPool<YPacket> object_pool = new YObjectPool<YPacket>();
			
			YPacket<String> net = object_pool.get(YPacket.class);
			Util.llog("{}",net.hashCode());	
			net.setHostInfo("127.0.0.1",9001);
			Util.llog(net.makeSocket());
			Util.llog(net.getErrMsg());
			net.close();
			object_pool.payback(net);
			
			net = object_pool.get(YPacket.class);
			Util.llog("{}",net.hashCode());	
			object_pool.payback(net);

			net = object_pool.get(YPacket.class);
			Util.llog("{}",net.hashCode());	

			net = object_pool.get(YPacket.class);
			Util.llog("{}",net.hashCode());	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
