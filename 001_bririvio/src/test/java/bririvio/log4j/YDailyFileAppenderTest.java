/*
 * Checks the daily log appender in a temporary folder. A log file last modified the day before is
 * moved under a folder named for that day before new lines are written. YLogger loggers with one
 * name under different subdirectories write to separate files. With the two YPatternLayout
 * patterns, the asserted output has info lines without a level and warn lines with one.
 */
package bririvio.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.util.Filex;
import bririvio.util.Timex;

public class YDailyFileAppenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void yesterdaysFileMovesToItsDayFolder() throws Exception {
		String root = tmp.getRoot().getCanonicalPath();
		new File(root + "/sub").mkdirs();
		File old = new File(root + "/sub/app.log");
		FileWriter w = new FileWriter(old);
		w.write("old line\n");
		w.close();
		// One day back in milliseconds. Formatted as yyyyMMdd, it names the folder the old file is
		// moved into.
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
		old.setLastModified(yesterday);

		YDailyFileAppender appender = new YDailyFileAppender(root, "sub", "app");
		appender.setLayout(new YPatternLayout("%p %m%n", "%m%n"));
		Logger log = Logger.getLogger("daily");
		log.addAppender(appender);
		log.info("new line");
		log.warn("careful");
		appender.close();

		// The old content arrives whole under root/<day>/sub/app.log, so the move keeps the
		// subdirectory.
		assertEquals("old line\n", Filex.getText(root + "/" + Timex.toFormat(yesterday, "yyyyMMdd") + "/sub/app.log"));
		String text = Filex.getText(root + "/sub/app.log");
		assertTrue(text, text.startsWith("new line") && text.contains("WARN careful"));
	}

	@Test
	public void twoSubdirsOfOneNameWriteTheirOwnFiles() throws Exception {
		String root = tmp.getRoot().getCanonicalPath();
		YDailyFileAppender daily = new YDailyFileAppender(root, "base", "base");
		daily.setName("daily.appender");
		daily.setLayout(new YPatternLayout("%m%n", "%m%n"));
		// The appender is hung on the bririvio.log4j logger. The assertions expect the YLogger
		// loggers to reach it and to be routed by their first argument to root/a and root/b.
		Logger.getLogger("bririvio.log4j").addAppender(daily);

		YLogger.getLogger("a", "job").warn("to a");
		YLogger.getLogger("b", "job").warn("to b");
		assertEquals("to a\n", Filex.getText(root + "/a/job.log"));
		assertEquals("to b\n", Filex.getText(root + "/b/job.log"));
	}
}
