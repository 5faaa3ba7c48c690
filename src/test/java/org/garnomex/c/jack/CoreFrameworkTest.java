/*
 * Tests the Jack configuration framework and the UImage helpers against the shared JackJ.jack.
 * Each configuration test builds handles under a root name of its own, calls settle so the updater
 * can apply the queued changes, and only then reads values back. The tests cover writing and
 * loading trees, parent events and undo, links, native defaults, and GUI items made by ItemFactory
 * from key-value bundles. The image tests create their JPEG or PNG input in a temporary folder and
 * check the sizes, pixels or open file handles that result.
 */
package org.garnomex.c.jack;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.Palette;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.jack.UImage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreFrameworkTest {

	static final Jack jack = JackJ.jack;
	static {
		// Calling values() loads and initialises both enum classes before any test runs. The tests
		// name their constants only inside strings such as "$[DataType.integer:1,42]", and a
		// string alone never loads a class.
		DataType.values();
		UGraphicsItem.values();
	}

	/** Waits until the updater has worked through its queue. */
	static void settle() throws InterruptedException {
		// Polls at most 200 times at 10 ms, about 2 s, while the updater still has work. It
		// returns without failing when time runs out, so a late update shows up as a failed
		// assertion afterwards.
		for (int i = 0; i < 200 && !jack.updater().isEmpty(); i++)
			Thread.sleep(10);
		Thread.sleep(50);
	}

	@Test
	void treeIsWrittenAndReadBackWithEqualValues(@TempDir Path dir) throws Exception {
		CfgHandle root = jack.getCfgRootHandle("alpha", ItemType.BRANCH);
		root.configureChild("count", "$[DataType.integer:1,42]", null);
		root.configureChild("name", "$[DataType.string:1,two words]", null);
		CfgHandle sub = root.configureChild("sub", "$[ItemType.branch:1,]", null);
		sub.configureChild("ratio", "$[DataType.real:1,0.25]", null);
		// The default given at 335 is 42, so finding 7 in the copy proves that the changed value
		// was written, not the definition's default.
		root.getHandle("count", true).setValueByString("7");
		settle();
		String file = dir.resolve("alpha.cfg").toString();
		root.getOrWriteConfiguration(file, "UTF-8", true, false);
		assertTrue(new File(file).length() > 0);

		// A second root, "beta", is filled only from the file. Its values can therefore come from
		// nowhere but what 342 wrote, including the blank inside "two words" and the dotted path
		// "sub.ratio" into the branch.
		CfgHandle copy = jack.getCfgRootHandle("beta", ItemType.BRANCH);
		copy.loadConfiguration(file, "UTF-8", true);
		settle();
		assertEquals(7, copy.getHandle("count", true).longValue());
		assertEquals("two words", copy.getHandle("name", true).stringValue());
		assertEquals(0.25, copy.getHandle("sub.ratio", true).doubleValue(), 1e-9);
	}

	@Test
	void valueChangeReachesParentAndIsUndone() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("gamma", ItemType.BRANCH);
		CfgHandle n = root.configureChild("n", "$[DataType.integer:1,1]", null);
		settle();
		// A one-element array per value lets the lambda change them, because locals captured by a
		// lambda must be effectively final. Slot 0 counts the events and slot 1 keeps the type of
		// the last one.
		final int[] events = { 0, 0 };
		n.registerParent((sender, e) -> {
			events[0]++;
			events[1] = e.getType();
		});
		n.setValueByString("5");
		settle();
		assertEquals(5, n.longValue());
		assertTrue(events[0] > 0);
		assertEquals(8, events[1]);
		// Undo is called on the root, not on n, and is still expected to bring n back from 5 to
		// its defined value 1.
		root.undoLastChange();
		settle();
		assertEquals(1, n.longValue());
		// The first and last values are equal, so the check at 374 shows that the middle value 110
		// does not remain after three changes within one millisecond.
		for (String v : new String[] { "10", "110", "10" }) // within one millisecond
			n.setValueByString(v);
		settle();
		assertEquals(10, n.longValue());
	}

	@Test
	void linkIsResolvedUnderItsOwnName() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("linked", ItemType.BRANCH);
		CfgHandle a = root.configureChild("lib", "$[ItemType.branch:1,]", null).configureChild("a",
				"$[ItemType.branch:1,]", null);
		a.configureChild("x", "$[DataType.integer:1,5]", null);
		CfgHandle t = root.configureChild("t", "$[ItemType.branch:1,]", null);
		// The link's value is the path of lib.a. Resolving it at 387 must copy a's content under
		// the link's own name, so the copy finds x at "l.x" although it has no "lib" branch.
		t.configureChild("l", "$[FrameworkItem.link," + a.getPath() + "]", null);
		settle();
		CfgHandle copy = jack.getCfgRootHandle("unlinked", ItemType.BRANCH);
		copy.buildConfiguration(t.getConfigurationWithLinksResolved(), true);
		assertEquals(5, copy.getHandle("l.x", true).longValue());
	}

	@Test
	void nativeParametersAreBuiltAndRestored() throws Exception {
		Palette palette = (Palette) jack.getCfgRootItem(UGraphicsItem.PALETTE);
		CfgHandle cfg = palette.getCfg();
		settle();
		CfgHandle ncol = cfg.getHandle("ncol", true);
		// The palette's ncol starts at 128 and is flagged as native default. After 16 is set the
		// flag is cleared, and restoreNativeDefaults, given only this handle, brings 128 back.
		assertEquals(128, ncol.longValue());
		assertTrue(ncol.isNativeDefault());
		ncol.setValueByString("16");
		settle();
		assertEquals(16, ncol.longValue());
		assertFalse(ncol.isNativeDefault());
		cfg.restoreNativeDefaults(new CfgHandle[] { ncol });
		settle();
		assertEquals(128, ncol.longValue());
	}

	@Test
	void guiItemSetCreatesButtonImageAndEvent(@TempDir Path dir) throws Exception {
		// Slots for the sender and the event seen by the parent. They are asserted right after
		// doClick with no settle, so the click must deliver the event before doClick returns.
		final Object[] got = { null, null };
		EventParent parent = (sender, e) -> {
			got[0] = sender;
			got[1] = e;
		};
		UButton b = (UButton) ItemFactory.getInstance().getNewItem(
				Jack.bundle("eventParent", parent, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
		assertEquals("add", b.getText());
		b.doClick();
		assertSame(b, got[0]);
		assertEquals(1, ((UEventIF) got[1]).getType());

		File png = dir.resolve("x.png").toFile();
		// A blank 30x20 PNG is enough, because the image item is checked only for its width after
		// loading from filePath.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		UImageIF img = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", png.getPath()),
				Jack.GuiItem.IMAGE);
		img.loadImage(null);
		assertEquals(30, img.getWidth());

		UEventIF e = (UEventIF) ItemFactory.getInstance().getNewItem(Jack.bundle("type", 6, "x", 3, "y", 4),
				Jack.GuiItem.EVENT);
		assertEquals(6, e.getType());
		assertEquals(4, e.getY());
		// The bundle names no source, so the event is expected to have none.
		assertNull(e.getSource());
	}

	@Test
	void imageIsReadScaledAndWrittenAsJpeg(@TempDir Path dir) throws Exception {
		File jpg = dir.resolve("in.jpg").toFile();
		BufferedImage src = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		src.getGraphics().fillRect(0, 0, 200, 150);
		ImageIO.write(src, "jpg", jpg);
		BufferedImage in = UImage.readUprightImage(jpg.getPath());
		// The second argument is written as 100*75 = 7500. The expected result is 100 x 75, a
		// quarter of each side of the 400 x 300 source, so the 4:3 ratio is kept.
		BufferedImage scaled = UImage.getScaledInstance(in, 100 * 75, true);
		assertEquals(100, scaled.getWidth());
		String out = dir.resolve("out.jpg").toString();
		UImage.writeBImage(out, scaled, 0.8f, null, false, true, 0);
		assertTrue(Files.size(Path.of(out)) > 0);
		// Reading the written file back with ImageIO checks that the height of 75 survives the
		// JPEG writing.
		assertEquals(75, ImageIO.read(new File(out)).getHeight());
	}

	@Test
	void spunSelectionIsCroppedAndDrawnUpright() throws Exception {
		ImageArea sel = (ImageArea) jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
		// 100x40 around 100,100, turned a quarter: its top left corner lies at 80,150
		sel.getCfg().setValueByString("[200,200,50,80,150,80,150,120,50,120,90000]");
		settle();
		BufferedImage src = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics g = src.getGraphics();
		g.setColor(Color.RED);
		// The red 10x10 square covers x 80..89 and y 140..149, just by the selection's top left
		// corner. Pixel 5,5 of each upright result is expected red, both from cropSelectionBimg
		// and from drawToTarget into a 100x40 target; the > 200 test accepts any strongly red
		// pixel, not one exact colour.
		g.fillRect(80, 140, 10, 10);
		g.dispose();
		BufferedImage drawn = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		UImage.drawToTarget(src, sel, drawn, null);
		for (BufferedImage upright : new BufferedImage[] { UImage.cropSelectionBimg(src, sel), drawn })
			assertTrue(new Color(upright.getRGB(5, 5)).getRed() > 200);
	}

	@Test
	void imageIsReadUprightByItsExifOrientation(@TempDir Path dir) throws Exception {
		java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] plain = jpg.toByteArray();
		// APP1 Exif, big endian, one IFD entry: orientation (0x0112) = 6, turned right
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
				0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		byte[] withExif = new byte[plain.length + app1.length];
		// Bytes 0-1 are the SOI marker and bytes 2-3 the first segment's marker. Bytes 4-5 hold
		// its big-endian length, which counts those two length bytes too, so the segment ends at 4
		// + length.
		int k = 4 + ((plain[4] & 0xff) << 8 | (plain[5] & 0xff)); // behind the JFIF segment
		System.arraycopy(plain, 0, withExif, 0, k);
		System.arraycopy(app1, 0, withExif, k, app1.length);
		// The rest of the plain file follows the inserted APP1, so withExif is exactly app1.length
		// bytes longer.
		System.arraycopy(plain, k, withExif, k + app1.length, plain.length - k);
		Path file = dir.resolve("turned.jpg");
		Files.write(file, withExif);
		BufferedImage upright = UImage.readUprightImage(file.toString());
		// The file is stored 40 wide and 20 high; the upright image is expected with the sides
		// swapped, 20 x 40.
		assertEquals(20, upright.getWidth());
		assertEquals(40, upright.getHeight());
	}

	@Test
	void metadataOfJpegWithoutJfifIsReadAndItsFileReleased(@TempDir Path dir) throws Exception {
		java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] plain = jpg.toByteArray();
		// the JFIF segment replaced by a JFXX one (RGB thumbnail of 0x0), which needs a JFIF before it
		byte[] jfxx = { (byte) 0xFF, (byte) 0xE0, 0, 10, 'J', 'F', 'X', 'X', 0, 0x13, 0, 0 };
		int k = 4 + ((plain[4] & 0xff) << 8 | (plain[5] & 0xff));
		java.io.ByteArrayOutputStream noJfif = new java.io.ByteArrayOutputStream();
		// Only the SOI marker is kept, the JFXX segment is written in place of the first segment,
		// and the plain file continues from k.
		noJfif.write(plain, 0, 2);
		noJfif.write(jfxx);
		noJfif.write(plain, k, plain.length - k);
		Path file = dir.resolve("nojfif.jpg");
		Files.write(file, noJfif.toByteArray());
		File fds = new File("/proc/self/fd"); // the open file handles
		// /proc/self/fd lists the process's open descriptors and exists only on Linux-like
		// systems; elsewhere the test is skipped rather than failed.
		org.junit.jupiter.api.Assumptions.assumeTrue(fds.isDirectory());
		assertNotNull(UImage.readImgMetadata(file.toString()));
		// The baseline is taken after one read, so anything opened once on first use is already
		// counted. Three more reads must then not raise the number of open descriptors.
		int open = fds.list().length;
		for (int i = 0; i < 3; i++)
			assertNotNull(UImage.readImgMetadata(file.toString()));
		assertTrue(fds.list().length <= open);
	}

	@Test
	void numberOfTheDefaultDefinitionStartsAtZero() throws Exception {
		CfgHandle root = jack.getCfgRootHandle("delta", ItemType.BRANCH);
		CfgHandle n = root.createChild("n", DataType.INT.getDefaultDefinition(), null);
		settle();
		assertEquals(0, n.longValue());
		n.setValueByString("42");
		settle();
		// With a null file the call returns the configuration text. It must hold the value 42 set
		// at 517, while the value right after creation with the default definition was 0.
		assertTrue(root.getOrWriteConfiguration(null, null, true, false).contains("n=$[DataType.integer:1,42]\n"));
	}

	@Test
	void dataTypeDefaultIconIsOnTheClassPath() {
		UImageIF icon = (UImageIF) ItemFactory.getInstance().getNewItem(
				Jack.bundle("caller", DataType.REAL, "resourcePath", "img/DataType/default"), Jack.GuiItem.IMAGE);
		icon.loadImage(null);
		// The icon is found through resourcePath on the class path, and its width of 24 shows that
		// an image was actually loaded.
		assertEquals(24, icon.getWidth());
	}
}
