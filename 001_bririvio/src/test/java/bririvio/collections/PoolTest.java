/*
 * Checks that YObjectPool reuses paid-back objects up to its limit, and that the shared
 * ByteBufferPool reuses buffers by size and hands them back reset and zeroed.
 */
package bririvio.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PoolTest {

	@Test
	public void objectsAndBuffersComeBackFromThePool() {
		YObjectPool<StringBuilder> pool = new YObjectPool<StringBuilder>(1);
		StringBuilder a = pool.get(StringBuilder.class);
		StringBuilder b = pool.get(StringBuilder.class);
		assertNotSame(a, b);
		pool.payback(a);
		pool.payback(b);
		// With a limit of 1, only the first paid-back object, a, is expected to be kept.
		assertEquals(1, pool.count());
		assertSame(a, pool.get(StringBuilder.class));

		ByteBufferPool buffers = ByteBufferPool.getInstance();
		ByteBuffer buf = buffers.getByteBuffer(16);
		buf.put("dirty".getBytes());
		buffers.payback(buf);
		buffers.payback(ByteBuffer.allocate(17));
		assertEquals(1, buffers.count(16));
		assertEquals(0, buffers.count(17));
		ByteBuffer again = buffers.getByteBuffer(16);
		assertSame(buf, again);
		// The reused buffer must come back at position 0, with the bytes written before it was
		// paid back zeroed.
		assertEquals(0, again.position());
		assertEquals(0, again.get(0));
	}
}
