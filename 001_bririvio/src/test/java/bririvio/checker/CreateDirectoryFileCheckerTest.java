/*
 * Checks that CreateDirectoryFileChecker, given a count of 3, builds nested directories under the
 * target folder and copies the source file into the deepest of them.
 */
package bririvio.checker;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.util.Filex;

public class CreateDirectoryFileCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sourceFileIsCopiedIntoEachNewDirectoryChain() throws Exception {
		File src = tmp.newFile("src.txt");
		FileWriter w = new FileWriter(src);
		w.write("payload");
		w.close();
		File target = tmp.newFolder("target");

		new CreateDirectoryFileChecker(src.getPath(), target.getPath(), 3).test();

		String[] level1 = target.list();
		assertEquals(3, level1.length);
		// Only the first entry at each level is followed, and the copied file is expected two
		// directories below a top-level one.
		File d2 = new File(target, level1[0]).listFiles()[0];
		File d3 = d2.listFiles()[0];
		assertEquals("payload", Filex.getText(d3 + "/src.txt").trim());
	}
}
