/*
 * Drives the jpgDownsizer window end to end. Each test builds a fresh DsGUI on the Swing event
 * thread, reaches its private buttons, fields and combo box by reflection, and writes test JPEGs
 * into a JUnit temp folder. open() presses the first toolbar button and approves the directory
 * chooser it shows. run() presses Start and polls the log until one more "> processing completed."
 * appears, so a test opens a folder before it runs. Results are checked on disk: pixel areas of
 * the copies, their folders, file times and Exif dates, and every window is disposed after each
 * test.
 */
package org.garnomex.j.jpgDownsizer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.garnomex.j.jack.UButton;
import org.garnomex.j.uUtils.InfoWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jpgDownsizer window driven through its buttons, combo box, check boxes and fields (needs a display). */
class DsGUITest {

	/**
	 * Exif-style time stamp written into test files. DATE_MILLIS is the same wall time in the
	 * system zone, and the fix-date checks compare file modification times against it.
	 */
	static final String DATE = "2019:05:17 14:03:22";
	static final long DATE_MILLIS = LocalDateTime.of(2019, 5, 17, 14, 3, 22).atZone(ZoneId.systemDefault())
			.toInstant().toEpochMilli();

	@TempDir
	Path tmp;
	DsGUI gui;

	/** Writes a noisy JPEG of w x h; with a date, an APP1 Exif segment holding DateTimeOriginal follows APP0. */
	static File jpeg(File f, int w, int h, String date) throws Exception {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Seeding with w + h makes the blue noise, and so the file bytes, the same on every run
		// for a given size.
		Random r = new Random(w + h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | r.nextInt(256));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(bi, "jpg", bo);
		byte[] j = bo.toByteArray();
		f.getParentFile().mkdirs();
		if (date == null) {
			Files.write(f.toPath(), j);
			return f;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		// The encoder's output starts with SOI (2 bytes) and a marker (2 bytes), and the
		// big-endian length at bytes 4 and 5 counts itself. So the first segment, taken to be
		// APP0, ends at 4 + length, and the new segment is spliced in there.
		int app0End = 4 + ((j[4] & 255) << 8 | (j[5] & 255));
		d.write(j, 0, app0End);
		d.writeShort(0xFFE1);
		// Segment length is 2 for the length field, 6 for "Exif\0\0" and 64 for the TIFF data: an
		// 8-byte header, an 18-byte IFD0, an 18-byte Exif IFD and 20 date bytes.
		d.writeShort(2 + 6 + 64);
		// Big-endian TIFF header: "MM", the magic 42, and IFD0 at offset 8. All offsets count from
		// the first "M" byte.
		d.writeBytes("Exif\0\0MM");
		d.writeShort(42);
		d.writeInt(8);
		// IFD0: one entry pointing to the Exif IFD at 26; Exif IFD: DateTimeOriginal at 44
		d.writeShort(1);
		// Tag 0x8769 of type LONG (4), count 1, value 26. Since 8 + 2 + 12 + 4 = 26, the Exif IFD
		// starts right after IFD0, and the trailing 0 means no next IFD.
		d.writeShort(0x8769);
		d.writeShort(4);
		d.writeInt(1);
		d.writeInt(26);
		d.writeInt(0);
		d.writeShort(1);
		// DateTimeOriginal as ASCII (type 2), count 20 for 19 characters plus NUL. It is too long
		// to sit in the entry, so it is stored at 26 + 18 = 44.
		d.writeShort(0x9003);
		d.writeShort(2);
		d.writeInt(20);
		d.writeInt(44);
		d.writeInt(0);
		d.writeBytes(date + "\0");
		// The rest of the encoded JPEG follows unchanged.
		d.write(j, app0End, j.length - app0End);
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) throws Exception {
		// Reads a private DsGUI field by name. The unchecked cast takes whatever type the caller
		// assigns, so a wrong type fails at that assignment with a ClassCastException.
		Field f = DsGUI.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(gui);
	}

	void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	void click(int button) throws Exception {
		// Toolbar order as these tests use it: 0 opens a folder, 1 aborts, 2 shows the help
		// window, 3 starts a run.
		UButton[] b = get("uButtonToolbar");
		onEdt(() -> b[button].doClick());
	}

	String log() throws Exception {
		JTextArea a = get("textAreaLog");
		// A one-element array carries the text out of the lambda, which cannot assign a local
		// variable.
		String[] t = { null };
		onEdt(() -> t[0] = a.getText());
		return t[0];
	}

	/** Open: approves the directory chooser the button shows. */
	void open(File dir) throws Exception {
		UButton[] b = get("uButtonToolbar");
		// invokeLater rather than invokeAndWait, because the chooser is modal: the click does not
		// return until it closes, so waiting for it here would hang.
		SwingUtilities.invokeLater(() -> b[0].doClick());
		JDialog dialog = null;
		// Polls up to 500 times at 10 ms, about five seconds, for a showing dialog whose content
		// is a JFileChooser. If none shows, dialog stays null and the next line throws, failing
		// the test.
		for (int i = 0; i < 500 && dialog == null; i++) {
			Thread.sleep(10);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
					dialog = (JDialog) w;
		}
		JFileChooser fc = (JFileChooser) dialog.getContentPane().getComponent(0);
		onEdt(() -> {
			fc.setSelectedFile(dir);
			fc.approveSelection();
		});
		// Waits for the dialog to close. The empty task on the event thread then runs only after
		// the events queued before it, so the log is complete when it is read.
		while (dialog.isShowing())
			Thread.sleep(10);
		onEdt(() -> {
		});
		assertTrue(log().contains("files and dirs found."));
	}

	/** Start, then wait until the run logs its end. */
	String run() throws Exception {
		// split with limit -1 keeps trailing empty pieces, so the count is occurrences + 1 even
		// when the marker ends the text; one finished run gives 2.
		int runs = log().split("> processing completed.", -1).length;
		click(3);
		// Polls for about ten seconds until one more marker appears.
		for (int i = 0; i < 1000 && log().split("> processing completed.", -1).length == runs; i++)
			Thread.sleep(10);
		assertEquals(runs + 1, log().split("> processing completed.", -1).length, "run did not end");
		return log();
	}

	static int area(File f) throws Exception {
		BufferedImage bi = ImageIO.read(f);
		return bi.getWidth() * bi.getHeight();
	}

	@BeforeEach
	void create() throws Exception {
		// The DsGUI is built on the event thread, as Swing requires for its components.
		onEdt(() -> gui = new DsGUI());
	}

	@AfterEach
	void dispose() throws Exception {
		onEdt(() -> {
			// Disposes every window, including choosers and help windows, so none carries over
			// into the next test.
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void presetsWriteScaledCopiesIntoTheirFolders() throws Exception {
		File dir = tmp.resolve("pics").toFile();
		jpeg(new File(dir, "big.jpg"), 2000, 1500, DATE);
		jpeg(new File(dir, "mid.jpg"), 1200, 900, null);
		jpeg(new File(dir, "small.jpg"), 400, 300, null);
		JComboBox<String> combo = get("settingsComboBox");
		String[] folders = { "00 - mail", "00 - small", "00 - thumbs" };
		// Presets 0, 1 and 2 write into these folders with these pixel caps. For big.jpg under
		// preset 0, 2000 x 1500 = 3,000,000 > 700,000, so the copy must land within 1% below the
		// cap. small.jpg's 120,000 stays unchanged there but is scaled under the thumbs cap of
		// 100,000.
		int[] pixels = { 700000, 1300000, 100000 };
		for (int p = 0; p < 3; p++) {
			final int preset = p;
			onEdt(() -> combo.setSelectedIndex(preset));
			// Each preset needs its own open and run; the copies from earlier presets stay in
			// their own folders.
			open(dir);
			run();
			for (String name : new String[] { "big.jpg", "mid.jpg", "small.jpg" }) {
				File copy = new File(dir, folders[p] + "/" + name);
				int in = area(new File(dir, name)), out = area(copy);
				if (in > pixels[p])
					assertTrue(out <= pixels[p] && out > pixels[p] * 0.99, copy + " " + out);
				else
					assertEquals(in, out, copy.toString());
			}
			// Screen keeps the metadata, Mail and Thumbs remove it
			assertEquals(p == 1, DsGUI.readJpegMetadataDate(new File(dir, folders[p] + "/big.jpg").getPath()) != null);
		}
	}

	@Test
	void customTreeModeMirrorsSubFoldersSkipsExistingCopiesAndFixesDates() throws Exception {
		File dir = tmp.resolve("pics").toFile();
		File a = jpeg(new File(dir, "a.jpg"), 1200, 900, DATE);
		jpeg(new File(dir, "sub/b.jpg"), 800, 600, null);
		JComboBox<String> combo = get("settingsComboBox");
		JTextField pics = get("picsField"), quality = get("qualityField"), resDir = get("resDirNameField");
		JCheckBox tree = get("treeModeCheckBox"), fixDate = get("fixDateCheckBox");
		// Index 3 is the custom preset, which takes its pixel cap, quality and folder name from
		// the fields; tree mode and fix date are switched on as well.
		onEdt(() -> {
			pics.setText("200000");
			quality.setText("0.8");
			resDir.setText("out");
			combo.setSelectedIndex(3);
			tree.setSelected(true);
			fixDate.setSelected(true);
		});
		open(dir);
		run();
		// In tree mode the copies go under out/ next to the chosen folder, mirroring its name and
		// sub-folders. Both sources exceed the 200,000 cap, at 1,080,000 and 480,000 pixels.
		File copyA = tmp.resolve("out/pics/a.jpg").toFile(), copyB = tmp.resolve("out/pics/sub/b.jpg").toFile();
		assertTrue(area(copyA) <= 200000 && area(copyA) > 198000);
		assertTrue(area(copyB) <= 200000 && area(copyB) > 198000);
		// Fix date sets the original's modification time from its Exif date, and its copy gets the
		// same time.
		assertEquals(DATE_MILLIS, a.lastModified());
		assertEquals(DATE_MILLIS, copyA.lastModified());

		// Second pass: a deleted copy is written again, while an existing copy keeps its marked
		// time and is named in the log as skipped.
		assertTrue(copyA.delete());
		assertTrue(copyB.setLastModified(1000000L));
		open(dir);
		String log = run();
		assertTrue(copyA.exists());
		assertEquals(1000000L, copyB.lastModified());
		assertTrue(log.contains("skipping existing target: " + copyB.getPath()));
	}

	@Test
	void customRunWithAnEmptyFolderNameKeepsTheOriginals() throws Exception {
		File dir = tmp.resolve("pics").toFile();
		File a = jpeg(new File(dir, "a.jpg"), 1200, 900, null);
		JComboBox<String> combo = get("settingsComboBox");
		JTextField resDir = get("resDirNameField");
		onEdt(() -> {
			// A blank folder name falls back to the mail folder, and the original keeps its 1200 x
			// 900 size.
			resDir.setText(" ");
			combo.setSelectedIndex(3);
		});
		open(dir);
		run();
		assertEquals(1200 * 900, area(a));
		assertTrue(new File(dir, "00 - mail/a.jpg").exists());
	}

	@Test
	void customQualityZeroKeepsTheOriginalsSettingOthersAreClamped() throws Exception {
		JComboBox<String> combo = get("settingsComboBox");
		JTextField quality = get("qualityField");
		// Quality 0 stays 0.0 when switching to custom, while 0.05 is raised to 0.1 when the
		// item-state handler applies the settings again.
		onEdt(() -> {
			quality.setText("0");
			combo.setSelectedIndex(3);
		});
		assertEquals("0.0", quality.getText().trim());
		onEdt(() -> {
			quality.setText("0.05");
			gui.settingsComboBox_itemStateChanged();
		});
		assertEquals("0.1", quality.getText().trim());
	}

	@Test
	void treeModeOnAnEmptyFolderEndsTheRun() throws Exception {
		File dir = tmp.resolve("empty").toFile();
		dir.mkdirs();
		JCheckBox tree = get("treeModeCheckBox");
		onEdt(() -> tree.setSelected(true));
		open(dir);
		// Even with nothing to process, the run logs its completion marker, preceded by a zero
		// count as the last line.
		assertTrue(run().endsWith("> resized 0 files of 0.\n"));
	}

	@Test
	void abortStopsARun() throws Exception {
		File dir = tmp.resolve("many").toFile();
		// Twenty copies of one 1600 x 1200 image give the run enough work to be caught partway
		// through.
		byte[] j = Files.readAllBytes(jpeg(new File(dir, "p00.jpg"), 1600, 1200, null).toPath());
		for (int i = 1; i < 20; i++)
			Files.write(new File(dir, String.format("p%02d.jpg", i)).toPath(), j);
		open(dir);
		File out = new File(dir, "00 - mail");
		click(3);
		// Abort is pressed as soon as the first copy appears in the mail folder, after polling for
		// up to about five seconds.
		for (int i = 0; i < 1000 && (!out.exists() || out.list().length == 0); i++)
			Thread.sleep(5);
		click(1);
		for (int i = 0; i < 100 && !log().contains("> processing completed."); i++)
			Thread.sleep(10);
		assertTrue(log().contains("process aborted on user request.\n> processing completed."));
		// Once the completion marker is logged, no further copies may appear within 200 ms, and
		// fewer than all 20 may exist.
		int written = out.list().length;
		Thread.sleep(200);
		assertEquals(written, out.list().length);
		assertTrue(written < 20, "written " + written);
	}

	@Test
	void infoShowsTheHelpText() throws Exception {
		click(2);
		InfoWindow info = null;
		for (Window w : Window.getWindows())
			if (w instanceof InfoWindow && w.isShowing())
				info = (InfoWindow) w;
		assertNotNull(info);
		// The help text lives in InfoWindow's private editor pane, read here by reflection.
		Field f = InfoWindow.class.getDeclaredField("textAreaInfo");
		f.setAccessible(true);
		String text = ((JEditorPane) f.get(info)).getText();
		assertTrue(text.contains("jpgDownsizer v1.5"));
		for (String s : new String[] { "Open", "Abort", "Start", "Thumbs", "Custom", "tree mode", "fix date",
				"copy metadata" })
			assertTrue(text.contains(s), s);
	}
}
