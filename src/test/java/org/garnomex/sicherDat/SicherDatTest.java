/*
 * Tests the sicherDat backup program end to end. Each test writes source files and a key=value
 * config under a temporary folder, then starts the program through SDstart.main, in this JVM or in
 * one test in a child JVM. It drives the SDgui window by clicking its buttons on the event thread.
 * Results are read from the mirror, moved-copy and deleted-copy folders under bk and from the
 * day's log file, which tests poll until an expected line appears. A GreenMail SMTP server on
 * loopback receives the mail runs, and reflection reaches private fields of the window such as its
 * runner, translator and tick counter.
 */
package org.garnomex.sicherDat;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.uUtils.InfoWindow;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.CleanupMode;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

class SicherDatTest {

	/**
	 * GreenMail listens on a free port, so configs read the port back through getSmtp().getPort();
	 * the account added here is both the login and the recipient in the mail test.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp").dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("backup@localhost", "sduser", "Fourteen-Chars"));

	@TempDir(cleanup = CleanupMode.NEVER) // the run may still write its log while the test ends
	Path dir;

	/** Starts sicherDat through its main and returns the new window. */
	static SDgui start(String... args) throws Exception {
		// Frames open before the call are remembered so that the window main creates can be told
		// apart from windows left by earlier tests; the empty invokeAndWait lets the events main
		// queued run first.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		SDstart.main(args);
		SwingUtilities.invokeAndWait(() -> {
		});
		for (Frame f : Frame.getFrames())
			if (f instanceof SDgui && !before.contains(f))
				return (SDgui) f;
		throw new AssertionError("no window");
	}

	static void close(SDgui gui) throws Exception {
		// Calls the window's closing handler on the event thread, as a click on the close box
		// would.
		SwingUtilities.invokeAndWait(gui::this_windowClosing);
	}

	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	static UButton button(SDgui gui, String label) {
		return find(gui, UButton.class).stream().filter(b -> b.getText().equals(label)).findFirst().get();
	}

	/**
	 * Polls up to 300 times at 50 ms, about 15 s, then asserts once more, so a timeout fails the
	 * test instead of passing silently.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Any read failure, such as a log not yet created, yields an empty string, which keeps polling
	 * conditions false until the file exists.
	 */
	static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Splitting on a quoted pattern with limit -1 keeps trailing empty pieces, so the piece count
	 * minus one is the number of occurrences: "x#y#" split on "#" gives three pieces, hence 2.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	Path file(String rel, String content) throws Exception {
		Path p = dir.resolve(rel);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content);
	}

	/**
	 * The log lives under bk/l in a folder named by ConvertText.dateReverse of the current date,
	 * so each call resolves to that day's folder.
	 */
	Path log() {
		return dir.resolve("bk/l/" + ConvertText.dateReverse(GregorianCalendar.getInstance()) + "/sicherDat.txt");
	}

	@Test
	void startMirrorsSourcesMovesOldCopiesAndLogsBothRuns() throws Exception {
		file("src1/a.txt", "alpha");
		file("src1/sub/b.txt", "beta");
		file("src2/c.txt", "gamma");
		file("src2/d.txt", "delta");
		// Both move flags are on, so the previous copy of a changed or deleted file leaves the
		// mirror for a dated folder.
		Path cfg = file("bk/sicherDat.cfg", "moveModified=true\nmoveDeleted=true\nsource=" + dir.resolve("src1")
				+ "\nsource=" + dir.resolve("src2") + "\n");
		// a relative cfg= path, as typed in a shell
		SDgui gui = start("cfg=" + Path.of("").toAbsolutePath().relativize(cfg));
		SwingUtilities.invokeAndWait(button(gui, "Start")::doClick);
		// Source numbers in the log count from 0, so waiting for #1 waits for the second and last
		// source; mirror folders carry the same index before the folder name.
		waitFor(() -> count(read(log()), "Backup completed for source path #1.") == 1);
		assertEquals("beta", read(dir.resolve("bk/b/0-src1/sub/b.txt")));
		assertEquals("delta", read(dir.resolve("bk/b/1-src2/d.txt")));

		// The second run sees one changed and one deleted file: the new a.txt goes to the mirror
		// and the old one to bk/m, while d.txt moves from the mirror to bk/d, each under the date
		// folder.
		file("src1/a.txt", "alpha, changed");
		Files.delete(dir.resolve("src2/d.txt"));
		SwingUtilities.invokeAndWait(button(gui, "Start")::doClick);
		waitFor(() -> count(read(log()), "Backup completed for source path #1.") == 2);
		close(gui);
		String date = ConvertText.dateReverse(GregorianCalendar.getInstance());
		assertEquals("alpha, changed", read(dir.resolve("bk/b/0-src1/a.txt")));
		assertEquals("alpha", read(dir.resolve("bk/m/0-src1/" + date + "/a.txt")));
		assertEquals("delta", read(dir.resolve("bk/d/1-src2/" + date + "/d.txt")));
		assertFalse(Files.exists(dir.resolve("bk/b/1-src2/d.txt")));
		String log = read(log());
		// Both runs begin with a speedy pass, and a.txt is copied in each, first as new and then
		// as changed.
		assertEquals(2, count(log, "Initial speedy backup started."));
		assertEquals(2, count(log, "Copied: " + dir.resolve("src1/a.txt")));
		assertTrue(log.contains("Deleted: " + dir.resolve("bk/b/1-src2/d.txt")));
	}

	@Test
	void modeBhRunsAndExitsWithTheConfigInTheWorkingFolder() throws Exception {
		file("src/x.txt", "x");
		file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\n");
		// A child JVM with bk as its working folder checks that a bare cfg= name is found there
		// and that mode bh ends the process on its own with status 0.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), SDstart.class.getName(), "cfg=sicherDat.cfg", "mode=bh")
				.directory(dir.resolve("bk").toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("x", read(dir.resolve("bk/b/0-src/x.txt")));
		// The config is written back with keys the input lacked, here moveDeleted with the value
		// false.
		assertTrue(read(dir.resolve("bk/sicherDat.cfg")).contains("moveDeleted=false"));
	}

	@Test
	void openAddsASourceAndWritesTheConfig() throws Exception {
		file("src/x.txt", "x");
		Path added = Files.createDirectories(dir.resolve("more"));
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\n");
		SDgui gui = start("cfg=" + cfg);
		// invokeLater is used rather than invokeAndWait because the click opens a modal file
		// chooser, which would block until closed; the chooser is then found by scanning the
		// dialogs that are showing.
		SwingUtilities.invokeLater(button(gui, "Open")::doClick);
		List<JFileChooser> chooser = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					chooser.addAll(find(w, JFileChooser.class));
			return !chooser.isEmpty();
		});
		SwingUtilities.invokeAndWait(() -> {
			// Choosing and approving run on the event thread, like a user's click; the test then
			// waits for the new source line in the config and checks that the first source is
			// still there.
			chooser.get(0).setSelectedFile(added.toFile());
			chooser.get(0).approveSelection();
		});
		waitFor(() -> read(cfg).contains("source=" + added + "\n"));
		close(gui);
		assertTrue(read(cfg).contains("source=" + dir.resolve("src") + "\n"));
	}

	@Test
	void helpShowsTheConfigAndTheHelpText() throws Exception {
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\ndailyJobAt=7:30\n");
		SDgui gui = start("cfg=" + cfg);
		// Help opens an InfoWindow with the help text, while the window's text area lists the
		// loaded config under a header naming its path; both texts are read before the windows
		// close.
		SwingUtilities.invokeAndWait(button(gui, "Help")::doClick);
		InfoWindow help = (InfoWindow) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof InfoWindow && w.isShowing()).findFirst().get();
		String text = find(help, JEditorPane.class).get(0).getText();
		String shown = find(gui, JTextArea.class).get(0).getText();
		SwingUtilities.invokeAndWait(help::dispose);
		close(gui);
		assertTrue(text.contains("Configuration keys"));
		assertTrue(text.contains("dailyJobAt"));
		assertTrue(shown.contains("Configuration (from: " + cfg + "):\n"));
		assertTrue(shown.contains("dailyJobAt=7:30"));
	}

	@Test
	void mailWithTheLogArrivesAndTheHiddenLongPasswordAuthenticates() throws Exception {
		file("src/x.txt", "x");
		file("src2/y.txt", "y");
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\nsource=" + dir.resolve("src2")
				+ "\nsendLog=true\nsendNew=true\n"
				+ "smtpHost=127.0.0.1:" + smtp.getSmtp().getPort() + "\nsmtpUserName=sduser\n"
				+ "smtpPassword=Fourteen-Chars\nuseTls=false\nmailSenderAddress=sicherdat@localhost\n"
				+ "mailRecipientAddresses=backup@localhost\nmailSubject=report\n");
		// Starting and closing once rewrites the config: the password comes back as a 40-character
		// value that no longer contains the typed one.
		close(start("cfg=" + cfg));
		String stored = read(cfg).split("smtpPassword=")[1].split("\n")[0];
		assertEquals(40, stored.length());
		assertFalse(stored.contains("Fourteen-Chars"));

		// Mode sp runs a pass that mails the log and, with sendNew, the files it copied; waiting
		// first for the message and then for the log line checks both sides.
		SDgui gui = start("cfg=" + cfg, "mode=sp");
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		waitFor(() -> read(log()).contains("Mail sent to backup@localhost"));
		close(gui);
		MimeMessage mail = smtp.getReceivedMessages()[0];
		Multipart parts = (Multipart) mail.getContent();
		// the new files of both sources
		assertEquals(4, parts.getCount());
		// Part 1 is the log, named sicherDat.txt, and parts 2 and 3 are the files of the two
		// sources in source order; the log attachment must list the copy of x.txt.
		assertEquals("sicherDat.txt", parts.getBodyPart(1).getFileName());
		assertEquals("x.txt", parts.getBodyPart(2).getFileName());
		assertEquals("y.txt", parts.getBodyPart(3).getFileName());
		assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes())
				.contains("Copied: " + dir.resolve("src/x.txt")));
	}

	@Test
	void theFullJobRunsOnScheduleAndAbortStopsAStart() throws Exception {
		// Skipped before 0:01, so the daily time 0:00 is already behind the clock when the program
		// starts.
		Assumptions.assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 1)));
		file("src/x.txt", "x");
		Path cfg = file("bk/sicherDat.cfg",
				"source=" + dir.resolve("src") + "\ndailyJobAt=0:00\nsendAllIntervalDays=1\n");
		SDgui gui = start("cfg=" + cfg, "mode=bg");
		// In mode bg with a daily job due, source #0 must complete twice before the test goes on,
		// and the log must announce the full job.
		waitFor(() -> count(read(log()), "Backup completed for source path #0.") == 2);
		assertTrue(read(log()).contains("Starting full backup job at: "));

		file("src/y.txt", "y");
		// Start and Abort run in one event-thread task, so the abort arrives before the run can
		// copy y.txt; the half second gives the run time to log its stop.
		SwingUtilities.invokeAndWait(() -> {
			button(gui, "Start").doClick();
			button(gui, "Abort").doClick();
		});
		Thread.sleep(500);
		close(gui);
		assertFalse(Files.exists(dir.resolve("bk/b/0-src/y.txt")));
		assertTrue(read(log()).contains("Stopped on user request."));
	}

	@Test
	void theScheduledJobRunsWithoutAStartMode() throws Exception {
		Assumptions.assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 1)));
		file("src/x.txt", "x");
		Path cfg = file("bk/sicherDat.cfg",
				"source=" + dir.resolve("src") + "\ndailyJobAt=0:00\nsendAllIntervalDays=1\n");
		// The same schedule without any mode argument must still run the job and mirror x.txt.
		SDgui gui = start("cfg=" + cfg);
		waitFor(() -> read(log()).contains("Backup completed for source path #0."));
		close(gui);
		assertEquals("x", read(dir.resolve("bk/b/0-src/x.txt")));
	}

	/**
	 * Looks up a field declared on the object's own runtime class, not on its superclasses, and
	 * opens it for reading.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void theFastThreadShowsAFailedStepAndGoesOn() throws Exception {
		file("src/x.txt", "x");
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\n");
		SDgui gui = start("cfg=" + cfg);
		// The runner and the translator are private fields of the window; the runner is run on a
		// new thread here, and the window's fullSpeedThreadRunning flag is set to match.
		SDrun runner = (SDrun) field(gui, "runner");
		Translator t = (Translator) field(gui, "t");
		JTextArea shown = find(gui, JTextArea.class).get(0);
		Thread fast = new Thread(runner);
		SwingUtilities.invokeAndWait(() -> {
			runner.startFullSpeed();
			// without a translator the scan step throws
			runner.setLogger(null);
			gui.fullSpeedThreadRunning = true;
			fast.start();
		});
		// Polls about 5 s for the error text in the window; the translator is then put back so
		// later steps can log, and x.txt in the mirror after the join shows the run went on past
		// the failed step.
		for (int i = 0; i < 5000 && !shown.getText().contains("Caught exception"); i++)
			Thread.sleep(1);
		runner.setLogger(t);
		fast.join(10000);
		close(gui);
		assertTrue(shown.getText().contains("Caught exception"));
		assertEquals("x", read(dir.resolve("bk/b/0-src/x.txt")));
	}

	@Test
	void theLogOnDiskIsWholeAfterTheFastThreadTookOver() throws Exception {
		for (int i = 0; i < 100; i++)
			file("src/f" + i + ".txt", "f");
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\n");
		SDgui gui = start("cfg=" + cfg, "mode=sp");
		// the thread takes over at tick 500: a few ticks from now
		Field ticks = SDgui.class.getDeclaredField("ticksRun");
		ticks.setAccessible(true);
		// ticksRun is set to 497 inside an event-thread task; once the runner is idle, the log on
		// disk must hold all 100 copies, with a sicherDat.lnk beside it.
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> ticks.setInt(gui, 497)));
		waitFor(((SDrun) field(gui, "runner"))::isIdle);
		String log = read(log());
		boolean lnk = Files.exists(log().resolveSibling("sicherDat.lnk"));
		close(gui);
		assertEquals(100, count(log, "Copied: "));
		assertTrue(lnk);
	}

	@Test
	void aMailPasswordHoldingAnEqualsSignIsSentWhole() throws Exception {
		// The added account's password holds an equals sign, so the single received message shows
		// the whole value after the key's first '=' reached the login.
		smtp.setUser("eq@localhost", "equser", "Pass=word-12345");
		file("src/x.txt", "x");
		Path cfg = file("bk/sicherDat.cfg", "source=" + dir.resolve("src") + "\nsendLog=true\nsmtpHost=127.0.0.1:"
				+ smtp.getSmtp().getPort() + "\nsmtpUserName=equser\nsmtpPassword=Pass=word-12345\nuseTls=false\n"
				+ "mailSenderAddress=sicherdat@localhost\nmailRecipientAddresses=eq@localhost\n");
		SDgui gui = start("cfg=" + cfg, "mode=sp");
		waitFor(((SDrun) field(gui, "runner"))::isIdle);
		close(gui);
		assertEquals(1, smtp.getReceivedMessages().length);
	}
}
