/*
 * Tests the rolf EngineInterface with one RolfCommon set up once under root "rolfTest" in a shared
 * temporary folder. All tests reuse it and one engine whose UI only collects log and API messages
 * in two static vectors. Each test starts asynchronous work, such as a backup import or a server
 * transaction, then polls the joined log with await until an expected line appears. Since the
 * state is shared, tests clear log before they act. backup builds efa2 zips from the sample files;
 * one test talks to RolfServerStub on a local port, another to a minimal HttpServer.
 */
package org.garnomex.c.rolf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.TaskManager;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.InternetAccessManager;
import org.garnomex.j.jack.JackJ;
import org.garnomex.stubs.RolfServerStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class EngineInterfaceTest {

	/**
	 * Vectors are synchronized, so engine threads can add lines while the test thread reads a
	 * snapshot with toArray.
	 */
	static final Vector<String> log = new Vector<>();
	static final Vector<String> api = new Vector<>();
	@TempDir
	static Path dir;
	static RolfCommon common;
	static EngineInterface engine;

	@BeforeAll
	static void start() {
		DataType.values();
		RolfItem.values();
		common = (RolfCommon) JackJ.jack.getCfgRootHandle("rolfTest", ItemType.BRANCH)
				.configureChild("common", RolfItem.COMMON, null).getConfiguredItem();
		common.initOnce(dir + "/");
		engine = new EngineInterface(common, new EngineInterface.RolfUI() {
			public void handleApiMessage(String message) {
				api.add(message);
			}

			public void logMessage(String message) {
				log.add(message);
			}

			public void showIAMactivity(TaskManager.RequestMessage msg) {
			}

			public void dismissProgressDisplay() {
			}
		});
	}

	/**
	 * Polls up to 300 times at 50 ms, about 15 s, over all lines joined without separators. A
	 * pattern may therefore span several messages, as the "(.|\n)*" at 697 does; on timeout the
	 * failure message shows the whole log.
	 */
	static void await(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		for (int i = 0; i < 300; i++) {
			if (p.matcher(String.join("", log.toArray(new String[0]))).find())
				return;
			Thread.sleep(50);
		}
		fail("no log line matches " + regex + " in " + log);
	}

	/** The sample backup of examples/rolf/efaBackup, the persons text changed by the replacements. */
	static String backup(String... personsReplacements) throws Exception {
		// nanoTime makes each zip name new within the shared folder, so tests never overwrite each
		// other's backups.
		File zip = dir.resolve("backup" + System.nanoTime() + ".zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : new File("examples/rolf/efaBackup").listFiles()) {
				String text = Files.readString(f.toPath());
				// Replacements come in pairs of text to find and text to put in, applied in order,
				// and only to files whose name starts with "persons".
				for (int i = 0; f.getName().startsWith("persons") && i < personsReplacements.length; i += 2)
					text = text.replace(personsReplacements[i], personsReplacements[i + 1]);
				zos.putNextEntry(new ZipEntry(f.getName()));
				zos.write(text.getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip.getPath();
	}

	void setRootUrl(int port) {
		common.getCfg().getChild("rootUrl").setValueByString("http://127.0.0.1:" + port + "/");
	}

	@Test
	void backupIsImportedIntoTablesWithStatisticsAndCsv() throws Exception {
		log.clear();
		engine.loadLogbook(backup());
		await("2 tables read");
		String all = String.join("", log);
		assertTrue(all.contains("Import successful:\nName: persons, type: efa2persons\nColumns: 19, rows: 2"), all);
		assertTrue(all.contains("Import successful:\nName: logbook, type: efa2logbook\nColumns: 37, rows: 2"), all);
		assertEquals("Name: persons, type: efa2persons, rows: 2\n", common.efaLogbook.getStatistics("persons", 0));
		String[] csv = common.efaLogbook.getCsvTable("persons").split("\n");
		assertEquals(4, csv.length);
		assertTrue(csv[0].startsWith("Association;Birthday;ChangeCount;"), csv[0]);
		assertTrue(csv[2].contains(";Anna;;FEMALE;8a3c5e12-4b7d-4f2a-9c1e-2d5f6a7b8c90;"), csv[2]);
		assertTrue(common.efaLogbook.getCsvTable("logbook").contains(
				";8a3c5e12-4b7d-4f2a-9c1e-2d5f6a7b8c90|1f2e3d4c-5b6a-4789-8a9b-0c1d2e3f4a5b|Gast Eins\n"));
	}

	@Test
	void integerColumnsAreCheckedAsIntegers() throws Exception {
		log.clear();
		// Changing membership number 17 to "12x" should still let both tables be read but add an
		// import error naming the Int(10) column definition.
		engine.loadLogbook(backup("<MembershipNo>17<", "<MembershipNo>12x<"));
		await("2 tables read");
		assertTrue(String.join("", log).contains("Import error listing:\n"
				+ "Value '12x' does not match the column definition: Int(10) DEFAULT NULL,"), log.toString());
	}

	@Test
	void keyIsChangedAndTableExportedThroughStandIn(@TempDir Path serverDir) throws Exception {
		for (File f : new File("stubs/rolf").listFiles())
			Files.copy(f.toPath(), serverDir.resolve(f.getName()));
		// The key is the third semicolon-separated field of clients.txt. The stub is started on
		// port 0 and its real port is read with getPort.
		String startKey = Files.readString(serverDir.resolve("clients.txt")).trim().split(";")[2];
		RolfServerStub stub = new RolfServerStub(0, serverDir.toFile());
		try {
			setRootUrl(stub.getPort());
			engine.rolfApi.setConfig("clientKeyValidFrom", "0");
			engine.rolfApi.setConfig("clientKey", startKey);
			log.clear();
			api.clear();
			// both queued before any session exists: each takes its key when it is sent
			engine.rolfApi.changeKey(null);
			engine.rolfApi.putTransaction("export", "persons");
			await(" > export transaction #\\d+ closed");
			// The key change is expected as the first API message, and the server's clients.txt
			// and the local rolf.cfg must both hold the same new key afterwards.
			assertEquals(" > client key changed.\n", api.get(0), log.toString());
			String newKey = Files.readString(serverDir.resolve("clients.txt")).trim().split(";")[2];
			assertNotEquals(startKey, newKey);
			assertTrue(Files.readString(dir.resolve("rolf.cfg")).contains("clientKey=" + newKey));
			assertTrue(common.rolfLogbook.getCsvTable("persons").contains(";Carla;"));
			assertTrue(Files.readString(dir.resolve("rolfTxDone.log")).contains(".export."));
		} finally {
			// Stopping in finally keeps the server from outliving a failed assertion; the find
			// call below needs it stopped.
			stub.stop();
		}
		// with the stand-in stopped, the call is closed as failed
		log.clear();
		engine.rolfApi.putTransaction("find", "persons;Carla");
		await(" > find transaction #\\d+ time out. Closed.");
	}

	@Test
	void shortOpenAnswerAndLateFailureAreHandled() throws Exception {
		// a failure report when no transaction is busy ends the session only
		engine.handleRequest(new TaskManager.RequestMessage("", "failed", 2, 0., new InternetAccessManager(null)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String c = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")[0];
			// The handler answers with "201.", the part after the last dot of the request's first
			// form field, then ".1.short". The word "short" is what the client must report as an
			// invalid response at 697.
			byte[] body = ("201." + c.substring(c.lastIndexOf('.') + 1) + ".1.short").getBytes();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			setRootUrl(server.getAddress().getPort());
			log.clear();
			engine.rolfApi.putTransaction("find", "persons;Anna");
			// the messages after the invalid answer still reach the UI
			await("Invalid server response: 'short'(.|\n)* > find transaction #\\d+ closed");
		} finally {
			// stop(0) ends the server without waiting, so it cannot answer later transactions of
			// other tests.
			server.stop(0);
		}
	}
}
