/*
 * Tests building a law from an XML file into a zip and loading it back as a Gesetz with its
 * sections and norms. It also tests downloading the XML zip from an address set by a system
 * property, served by a local HTTP server, and the exit status and messages of LawExample run in
 * its own JVM. The law is built once, before all tests, into a temporary folder that the reading
 * tests share.
 */
package org.garnomex.c.uText;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.Zipper;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The law of examples/law/mustg.xml: § 1, § 2 and § 12 below "Abschnitt 1". */
class GesetzTest {

	static final Jack jack = JackJ.jack;
	static final String XML = "examples/law/mustg.xml";
	@TempDir
	static Path work;
	static GesetzBuilder built;

	@BeforeAll
	static void build() {
		// Forces DataType to be initialized before the builder runs.
		DataType.values();
		built = new GesetzBuilder(XML, work + "/", jack, 0, null, true, false, false);
	}

	@Test
	void buildsFromXmlAndFindsSectionWithText() {
		String local = work + "/";
		// The builder left mustg.zip in the work folder, and it is unpacked there before the law
		// is read.
		Zipper.unzip(local + "mustg.zip", local, null, false);
		Gesetz law = new Gesetz(local, "", "mustg/", jack);
		law.loadCfgFromFileSystem();
		assertTrue(law.loadIndexAndInhalt());
		assertEquals("MustG: Gesetz über die Pflege von Mustergärten", law.getJurabk() + ": " + law.getUeberschrift());
		// The single entry found for "2" holds 1 and a line break, followed by the heading of
		// Abschnitt 1 and the bold § 2 title.
		assertEquals("[1\nAbschnitt 1 - Allgemeines<br><b>§ 2</b>&nbsp;Gießen]", law.getNorms("2", true).toString());
		// getNorm gives the norm text as HTML at [0] and its change notes at [1].
		String[] norm = law.getNorm(1);
		assertTrue(norm[0].contains("<p>Der Brunnen ist jeden Morgen zu prüfen.\n<br />Das Wasser"), norm[0]);
		assertTrue(norm[1].contains("§ 2: geändert durch"), norm[1]);
	}

	@Test
	void listLineHasTheFieldsOfTheLawList() {
		Gesetz.GListEntry entry = new Gesetz.GListEntry(built.listStr());
		assertEquals("MustG mustg/ 20240105", entry.getJurabk() + " " + entry.getGDirName() + " " + entry.getBuildDate());
	}

	@Test
	void downloadsFromTheAddressOfTheSetting(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("BJNR000000001.xml"));
			zos.write(Files.readAllBytes(Path.of(XML)));
		}
		// Port 0 lets the system pick a free port, which is read back below to build the download
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mustg/xml.zip", ex -> {
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
			ex.close();
		});
		server.start();
		// The builder is expected to fetch this base followed by mustg/xml.zip, the context served
		// above.
		System.setProperty(GesetzBuilder.DOWNLOAD_BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			GesetzBuilder builder = new GesetzBuilder("mustg/", dir + "/", jack, 0, null, true, true, false);
			assertEquals("MustG", builder.jurabk());
			assertTrue(Files.size(dir.resolve("mustg.zip")) > 0);
		} finally {
			// Cleared in finally so that later builders in this JVM do not use the test server.
			System.clearProperty(GesetzBuilder.DOWNLOAD_BASE_PROPERTY);
			server.stop(0);
		}
	}

	@Test
	void lawExampleEndsWithAnErrorOnAMissingLaw(@TempDir Path dir) throws Exception {
		// Runs LawExample in a child JVM with this classpath, so its exit code can be checked.
		// Port 1 on the loopback address is expected to make the download fail.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "org.garnomex.examples.LawExample", dir + "/", "1", "nixda/",
				"http://127.0.0.1:1/").redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile())
				.start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, p.exitValue());
			assertTrue(Files.readString(dir.resolve("out.txt")).contains("zzzWebDownloadError_nixda/"));
		} finally {
			// Kills the child if it is still running after a timeout or a failed assertion.
			p.destroyForcibly();
		}
	}

	@Test
	void lawExampleReportsASectionWithoutNorm(@TempDir Path dir) throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "org.garnomex.examples.LawExample", dir + "/", "9", XML)
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(Files.readString(dir.resolve("out.txt")).contains("No norm matches 9"));
		} finally {
			p.destroyForcibly();
		}
	}
}
