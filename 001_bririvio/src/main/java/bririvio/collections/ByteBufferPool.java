package bririvio.collections;

import java.nio.ByteBuffer;
import java.util.Hashtable;

import bririvio.queue.Que;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * One shared pool of heap ByteBuffers, grouped by capacity; every access locks the instance.
 */
public class ByteBufferPool {
	static ByteBufferPool mInstance=null;
	Hashtable<String,Que<ByteBuffer>> mPool = new Hashtable<String,Que<ByteBuffer>>();
	Hashtable<String,String> mPoolPolicy = new Hashtable<String,String>();
	
	public static synchronized ByteBufferPool getInstance() {
		if(mInstance == null) {
			mInstance = new ByteBufferPool();
		}
		return mInstance;
	}
	
	/**
	 * The policy only takes effect for a size whose queue has not been created yet, since
	 * getByteBuffer reads it only when making the queue.
	 */
	public void setPolicy(int byte_buffer_size,int queue_size) {
		synchronized(this) {
			this.mPoolPolicy.put(String.valueOf(byte_buffer_size),String.valueOf(queue_size));
		}
	}
	
	public int count(int bytebuffer_size) {
		synchronized(this) {
			Que<ByteBuffer> queue = mPool.get(String.valueOf(bytebuffer_size));
			if(queue == null) return 0;
			return queue.count();
		}
	}
	/**
	 * get ByteBuffer from cache pool.<br>
	 * If there is no bytebuffer, then it creates a new bytebuffer and gives you.
	 * 
	 * @param bytebuffer_size
	 * @return
	 */
	public ByteBuffer getByteBuffer(int bytebuffer_size) {
		ByteBuffer retVal = null;
		synchronized(this) {
			String key = String.valueOf(bytebuffer_size);
			int max = Util.atoi(this.mPoolPolicy.get(key));
			// A size with no policy falls back to 500 only if Util.atoi returns a negative value
			// for a missing entry.
			if(max < 0 ) max = 500;
			
			ByteBuffer temp_buffer = null;
			Que<ByteBuffer> queue = mPool.get(key);
			// The first request for a size creates its queue; until then payback of that size is
			// dropped.
			if(queue == null) {
				queue = new Que<ByteBuffer>(max);
				mPool.put(key,queue);
			}
			temp_buffer = queue.pop();
			if(temp_buffer == null) {
				temp_buffer =  ByteBuffer.allocate(bytebuffer_size);
			}
			retVal = temp_buffer;
		}
		
		return retVal;
	}

	/**
	 * 사용했던 bytebuffer를 바구니에 담는다. <br>
	 * 1. size(byte) 2. push back in the basket<br>
	 * @param buffer 반환할 bytebuffer. 내용은 0으로 지워진다.
	 */	
	public void payback(ByteBuffer buffer) {
		synchronized(this) {
			if(buffer == null) return;
			
			// The key is the buffer's capacity, so only buffers whose capacity matches an already
			// requested size are kept.
			String key = String.valueOf(buffer.capacity());
			Que<ByteBuffer> queue = mPool.get(key);
			// pool에 해당 index 배열이 없으면 그냥 return
			if(queue == null) {
				return;
			}

			// array() needs a heap buffer with a backing array; the whole array is zeroed, not
			// just up to the limit.
			byte[] buff = buffer.array();
			NetByte.clear(buff,0,buff.length);
			// clear() resets position and limit so the next borrower gets a full-capacity buffer.
			buffer.clear();
			queue.push(buffer);
		}
	}
	
}
