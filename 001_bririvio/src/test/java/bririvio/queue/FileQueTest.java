/*
 * Pushes fixed-size records through FileQue, a queue kept under a temporary folder, and reads them
 * back in order. Record turns a map of field values into bytes by a NAME:TYPE:SIZE schema and back
 * again, so a round trip must give back the same map. One test grows the queue after its head has
 * moved, then checks that the order survives a reopen.
 */
package bririvio.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordOfEveryTypeGoesThroughTheQueue() {
		// Each entry is NAME:TYPE:SIZE, and recordSize for this layout becomes the queue's slot
		// size.
		ArrayList<String> schema = new ArrayList<String>(Arrays.asList("S:VARCHAR:10", "C:CHAR:2", "B:BYTE:3",
				"I:INT:4", "L:LONG:8", "D:DOUBLE:8", "F:FLOAT:4", "T:DATE:8"));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("S", "hello");
		data.put("C", "ab");
		data.put("B", "xyz");
		data.put("I", "-7");
		data.put("L", "12345678901");
		data.put("D", "2.5");
		data.put("F", "1.5");
		data.put("T", "1700000000000");

		Record record = new Record(schema);
		FileQue que = new FileQue(tmp.getRoot().getPath(), "test", record.recordSize());
		assertTrue(que.getErrMsg(), que.launch2FileSystem());
		// push and pop each answer 1 for the record they move.
		assertEquals(1, que.push(record.encode(data)));

		Record out = new Record(schema);
		assertEquals(1, que.pop(out.bytes()));
		assertEquals(data, out.decode());
		que.close();
	}

	@Test
	public void enlargingWithTheHeadPastSlotZeroKeepsTheOrder() {
		FileQue que = new FileQue(tmp.getRoot().getPath(), "test", 8);
		// Growth step of five slots, so the twenty pushes below make the queue enlarge.
		que.setEnlargeNum(5);
		assertTrue(que.getErrMsg(), que.launch2FileSystem());
		for (int i = 0; i <= 2; i++) {
			assertEquals(1, que.pushString("" + i));
		}
		// Two pops leave "2" as the oldest entry with the head past slot zero, the case this test
		// is about.
		que.popString();
		que.popString();
		for (int i = 3; i <= 22; i++) {
			assertEquals(1, que.pushString("" + i));
		}
		que.close();

		// Reopened without a record size. The queue must return 2 through 22 in push order and
		// then be empty.
		que = new FileQue(tmp.getRoot().getPath(), "test");
		assertTrue(que.getErrMsg(), que.launch2FileSystem());
		for (int i = 2; i <= 22; i++) {
			assertEquals("" + i, que.popString());
		}
		assertEquals(0, que.count());
		que.close();
	}

	@Test
	public void encode14TakesAFloatField() {
		Record record = new Record(new ArrayList<String>(Arrays.asList("F:FLOAT:4", "T:DATE:8")));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("F", "1.5");
		data.put("T", "20240102030405");
		// encode14 and decode14 take dates as 14-digit yyyyMMddHHmmss text rather than epoch
		// milliseconds.
		assertTrue(record.encode14(data) != null);
		assertEquals(data, record.decode14());
	}
}
