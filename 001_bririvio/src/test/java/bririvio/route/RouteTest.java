/*
 * Checks three routers. A Distributor hands out named counters by their limits. A NumRouter splits
 * two-digit keys by weight. A PrefixRouter passes a matching prefix to its Distributor.
 */
package bririvio.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteTest {

	@Test
	public void distributorFollowsTheLimitsAndKeepsALastRoute() {
		Distributor d = new Distributor();
		d.add(new Counter("A", 2));
		d.add(new Counter("B", 1));
		String seq = "";
		for (int i = 0; i < 6; i++) seq += d.next();
		// Limits 2 and 1 give, in each cycle of three, A twice and B once, in the order A, B, A.
		assertEquals("ABAABA", seq);

		d.delete("A");
		d.delete("B");
		assertNull(d.next());
		d.add(new Counter("C", 0));
		// A lone counter with limit 0 is still returned; adding a second limit-0 counter makes
		// next return null.
		assertEquals("C", d.next());
		d.add(new Counter("D", 0));
		assertNull(d.next());
	}

	@Test
	public void numRouterSplitsTheHundredKeysByRatio() {
		NumRouter r = new NumRouter();
		r.add("A", 3);
		r.add("B", 1);
		int a = 0;
		for (int i = 0; i < 100; i++) if ("A".equals(r.next(String.format("%02d", i)))) a++;
		// Weights 3 and 1 over the keys 00 to 99 give A exactly 75 keys, and a one-digit key gets
		// no route.
		assertEquals(75, a);
		assertNull(r.next("7"));
		r.add("C", 1);
		r.add("D", 1);
		r.delete("A");
		for (int i = 0; i < 100; i++) assertTrue("BCD".contains(r.next(String.format("%02d", i))));
	}

	@Test
	public void prefixRouterHandsThePrefixToItsDistributor() {
		PrefixRouter r = new PrefixRouter();
		Distributor d = new Distributor();
		d.add(new Counter("skt1", 1));
		r.add("SKT", d);
		assertEquals("skt1", r.next("SKT"));
		assertNull(r.next("KTF"));
	}
}
