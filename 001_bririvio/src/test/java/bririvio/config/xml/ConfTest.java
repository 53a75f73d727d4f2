/*
 * Checks the static XML Config: a path of element names, from the root or below it, leads to an
 * element. A key then names a child's text or an attribute of that element, getArray gives
 * repeated children and getMap gives one element.
 */
package bririvio.config.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathsReadChildTextsAttributesAndLists() throws Exception {
		File file = tmp.newFile("config.xml");
		FileWriter w = new FileWriter(file);
		w.write("<config><server port=\"9001\"><name>agent</name></server>"
				+ "<clients><client id=\"a\"><ip>10.0.0.1</ip></client><client id=\"b\"/></clients></config>");
		w.close();

		assertEquals(1, Config.addConfig(file.getPath()));
		assertEquals("agent", Config.get("config/server", "name"));
		assertEquals("9001", Config.get("server", "port"));
		// A missing key on a found element gives an empty string, while a path that matches
		// nothing gives null.
		assertEquals("", Config.get("server", "none"));
		assertNull(Config.get("config/nowhere", "name"));
		assertEquals("10.0.0.1", Config.getArray("config/clients", "client").get(0).get("ip"));
		assertEquals("b", Config.getArray("config/clients", "client").get(1).get("id"));
		assertEquals("9001", Config.getMap("config/server").get("port"));
		assertEquals(-1, Config.addConfig("other", tmp.getRoot() + "/missing.xml"));
	}
}
