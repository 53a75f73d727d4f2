package priralio.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import priralio.common.conf.ConfigField;
import priralio.common.conf.ConfigInfo;

/**
 * Test support: a copy of the shipped home's conf folder (002_priralio/home/conf, or the home
 * of the system property home.dir) in a
 * temporary folder, deleted when the JVM ends. A test changes settings in the copy, then load() reads them into ConfigInfo.
 * id is unique to this copy, for table names that must not meet those of concurrent runs.
 * Beside it, what the tests of every part use to start a simulator or stand-in.
 */
public class Home {
	public final File dir;
	/**
	 * A random non-negative int in upper-case base 36, at most six characters; for example, 35
	 * gives "Z".
	 */
	public final String id = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36).toUpperCase();

	public Home() throws IOException {
		dir = Files.createTempDirectory("home").toFile();
		// home.dir defaults to "home", relative to the working directory.
		copy(new File(System.getProperty("home.dir", "home"), "conf").toPath(), new File(dir, "conf").toPath());
		// Only a JVM that ends normally deletes the copy.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir.toPath())));
	}

	/** Sets a setting of conf/config.xml: an attribute (USE, MO, RECEIVER, ARREO) or a child element of the category. */
	public Home config(String category, String name, String value) throws Exception {
		File file = new File(dir, "conf/config.xml");
		Document doc = new SAXBuilder().build(file);
		// Every category with the name is changed; the file is rewritten even when none matches.
		for (Element e : (List<Element>) doc.getRootElement().getChildren("category")) {
			if (!category.equals(e.getAttributeValue("name"))) {
				continue;
			}
			// These four are attributes of the category; any other name is a child element,
			// created if missing.
			if (name.equals(ConfigField.SERVICE_USE) || name.equals(ConfigField.SERVICE_MO)
					|| name.equals(ConfigField.RECEIVER) || name.equals(ConfigField.ARREO)) {
				e.setAttribute(name, value);
			} else {
				if (e.getChild(name) == null) {
					e.addContent(new Element(name));
				}
				e.getChild(name).setText(value);
			}
		}
		write(doc, file);
		return this;
	}

	/** Sets the desc of a code (IP, PORT, ID, PWD, ...) of every account of the service (SMS, MMS, ...) in conf/session.xml. */
	public Home session(String service, String code, String value) throws Exception {
		File file = new File(dir, "conf/session.xml");
		Document doc = new SAXBuilder().build(file);
		// Every code with the id in every type of the service is changed; missing codes are not
		// added.
		for (Element s : (List<Element>) doc.getRootElement().getChildren("service")) {
			if (!service.equals(s.getAttributeValue("name"))) {
				continue;
			}
			for (Element t : (List<Element>) s.getChildren("type")) {
				for (Element c : (List<Element>) t.getChildren("code")) {
					if (code.equals(c.getAttributeValue("id"))) {
						c.setAttribute("desc", value);
					}
				}
			}
		}
		write(doc, file);
		return this;
	}

	/** Adds a FIELD_NAME=value line to conf/agent.conf, for the ConfigInfo fields config.xml has no element for. */
	public Home conf(String field, String value) throws IOException {
		// Appends, so earlier lines stay in the file.
		try (FileWriter w = new FileWriter(new File(dir, "conf/agent.conf"), true)) {
			w.write(field + "=" + value + "\n");
		}
		return this;
	}

	/** Reads the copy into ConfigInfo. */
	public Home load() {
		// ConfigInfo is static, so this replaces the settings for everything in the JVM.
		ConfigInfo.setHomeDir(dir.getPath());
		if (!ConfigInfo.reload()) {
			throw new IllegalStateException("can't load home " + dir);
		}
		return this;
	}

	/** A free port of this machine. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs a simulator's, a stand-in's or the agent's main loop on a daemon thread. */
	public static void daemon(Callable<?> main) {
		Thread t = new Thread(() -> {
			try {
				main.call();
			} catch (Exception e) {
				// Runnable can't throw checked exceptions, so they are wrapped; a failure ends
				// only this thread.
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread doesn't keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	static void write(Document doc, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter().output(doc, out);
		}
	}

	static void copy(Path from, Path to) throws IOException {
		// The walk visits a directory before its contents, so each folder exists before its files
		// are copied in.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	static void delete(Path path) {
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order deletes children before their parent, so each directory is empty when
			// it is deleted.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// left for the system's temporary folder cleanup
		}
	}
}
