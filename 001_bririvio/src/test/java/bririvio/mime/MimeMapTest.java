/*
 * Checks the built-in extension and MIME mapping in both directions. Extension lookups ignore
 * case, an unknown extension gives "unknown", and an unmapped MIME type gives null.
 */
package bririvio.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimeMapTest {

	@Test
	public void shippedMappingAnswersBothWays() {
		assertEquals("image/jpeg", MimeMap.getMimeTypeWithExtension("JPG"));
		assertEquals("text", MimeMap.getTypeWithExtension("htm"));
		assertEquals("x-ms-asf", MimeMap.getSubtypeWithExtension("asf"));
		assertEquals("png", MimeMap.getExtensionWithMimeType("image/png"));
		assertEquals("unknown", MimeMap.getMimeTypeWithExtension("xyz"));
		assertNull(MimeMap.getExtensionWithMimeType("application/none"));
	}
}
