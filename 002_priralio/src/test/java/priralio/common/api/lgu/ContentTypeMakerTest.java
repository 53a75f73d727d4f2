/*
 * Checks ContentTypeMaker on a list of a .jpg and a .xyz attachment. Without a mapping for xyz it
 * returns null and its error message names b.xyz; after reload reads a content.map that maps XYZ
 * to A, the same list yields "TIA".
 */
package priralio.common.api.lgu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import priralio.mms.api.element.Attach;

public class ContentTypeMakerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a one-byte file into the temporary folder, so the attachment names a real, non-empty
	 * file, and wraps its path in an Attach.
	 */
	Attach file(String name) throws Exception
	{
		File f = tmp.newFile(name);
		Files.write(f.toPath(), new byte[] { 1 });
		Attach a = new Attach();
		a.setAttachFileName(f.getPath());
		return a;
	}

	/** An extension with no code fails the message; content.map can give it one. */
	@Test
	public void unknownExtensionHasNoContentType() throws Exception
	{
		ArrayList<Attach> list = new ArrayList<Attach>();
		list.add(file("a.jpg"));
		list.add(file("b.xyz"));
		ContentTypeMaker maker = new ContentTypeMaker();
		assertNull(maker.contentType(5, list));
		assertTrue(maker.getErrMsg(), maker.getErrMsg().contains("b.xyz"));

		File map = tmp.newFile("content.map");
		// The map carries a # line as well as the XYZ|A entry, and reload must still report
		// success.
		Files.write(map.toPath(), "# comment\nXYZ|A\n".getBytes());
		assertTrue(maker.reload(map.getPath()));
		assertEquals("TIA", maker.contentType(5, list));
	}
}
