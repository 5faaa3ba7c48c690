/*
 * Drives the image windows as a user would, with no person at the screen. Tests build small JPEGs
 * in a temporary folder and open them in a PreviewFrame or a ClipEditor. They then act through
 * public methods, synthetic key releases, button clicks found by walking the Swing component tree,
 * and reflection into private fields such as the preview panel. Results are checked on saved files
 * and on the canvas images of preview panels, with colours compared loosely because JPEG is lossy.
 * ClipEditor tests configure the editor as a child of a branch under JackJ.jack, give it a no-op
 * event parent and an empty project tree, and call init before adding any source.
 */
package org.garnomex.j.uGraphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.garnomex.c.jack.ItemType;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageScreensTest {

	/** A JPEG in one colour with a black square in its top left quarter. */
	static String jpeg(Path dir, String name, int w, int h, Color c) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		// The black square spans x 0 to w/2-1 and y 0 to h/2-1, so pixels sampled outside that
		// quarter show the chosen colour.
		g.fillRect(0, 0, w / 2, h / 2);
		File f = dir.resolve(name).toFile();
		ImageIO.write(img, "jpg", f);
		return f.getPath();
	}

	/**
	 * Sums the absolute channel differences and accepts anything under 90, which is enough slack
	 * for JPEG artefacts yet well short of the gap between any two of the colours used here, such
	 * as 255 between blue and black.
	 */
	static boolean near(int rgb, Color c) {
		Color p = new Color(rgb);
		return Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
				+ Math.abs(p.getBlue() - c.getBlue()) < 90;
	}

	@Test
	void previewFrameCropsASelectionAndSavesItAsJpeg(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		assertTrue(frame.setImage(jpeg(dir, "a.jpg", 400, 300, Color.BLUE)));
		frame.showPanel();
		frame.setVisible(true);
		// The panel is a private field of PreviewFrame, so reflection reads it.
		Field f = PreviewFrame.class.getDeclaredField("preview");
		f.setAccessible(true);
		PreviewPanel panel = (PreviewPanel) f.get(frame);
		// the canvas shows the image, not the blob's type icon
		assertEquals(4.0 / 3.0, (double) panel.getCanvasImg().getWidth() / panel.getCanvasImg().getHeight(), 0.02);
		// the lower right quarter, as a drag of the selection leaves it
		panel.getActiveImgSel(true).setCorners(200, 150, 360, 270);
		frame.cropImage();
		String out = dir.resolve("crop.jpg").toString();
		// An empty string back from saveImage means the save went through.
		assertEquals("", frame.saveImage(out, 0.8f, 0, false, false, true));
		// In the 400x300 image the black square covers x below 200 and y below 150, so the crop
		// from (200,150) to (360,270) is all blue and 160 by 120 pixels, which the saved size and
		// sample confirm.
		BufferedImage saved = ImageIO.read(new File(out));
		assertEquals(160, saved.getWidth());
		assertEquals(120, saved.getHeight());
		assertTrue(near(saved.getRGB(10, 10), Color.BLUE));
		frame.dispose();
	}

	/** The panel of a preview window of a 400x300 JPEG, shown scaled down. */
	static PreviewPanel preview(Path dir, PreviewFrame frame) throws Exception {
		frame.setImage(jpeg(dir, "a.jpg", 400, 300, Color.BLUE));
		Field f = PreviewFrame.class.getDeclaredField("preview");
		f.setAccessible(true);
		return (PreviewPanel) f.get(frame);
	}

	/**
	 * Builds a key release from c with no key char and the given modifier mask, to be handed
	 * straight to a listener rather than posted to the event queue.
	 */
	static KeyEvent key(Component c, int modifiers, int code) {
		return new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void aKeyReleasedOnTheSelectionsOrLandMarksActsOnce(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		PreviewPanel panel = preview(dir, frame);
		panel.getActiveImgSel(true).setCorners(100, 100, 199, 199);
		// The selection chooser and the land mark chooser both receive the same Right key, each
		// through every listener on its own panel; the selection moves only once, from x0 100 to
		// 140, so only one of them may act on it.
		for (String name : new String[] { "imgSelSelectPanelP", "vlmSelectPanel" }) {
			Field f = PreviewPanel.class.getDeclaredField(name);
			f.setAccessible(true);
			Object part = f.get(panel);
			JPanel p = (part instanceof VlmSelectPanel) ? ((VlmSelectPanel) part).getPanel()
					: ((ImgSelSelectPanel) part).getPanel();
			for (KeyListener l : p.getKeyListeners())
				l.keyReleased(key(p, 0, KeyEvent.VK_RIGHT));
		}
		assertEquals(140, panel.getActiveImgSel(true).getX0());
		frame.dispose();
	}

	@Test
	void ctrlDownMovesTheSelectionToTheImageBottom(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		PreviewPanel panel = preview(dir, frame);
		ImageSelection sel = panel.getActiveImgSel(true);
		sel.setCorners(0, 0, 99, 99);
		// Ctrl+Down pushes the 100-pixel square to the bottom edge, so its top plus its height
		// must equal the image height of 300.
		panel.keyReleased(key(panel.getPanel(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_DOWN));
		assertEquals(300, sel.getY0() + sel.getHeight());
		frame.dispose();
	}

	@Test
	void plusAddsAnActiveSelectionAndKeepsTheOneBefore(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		PreviewPanel panel = preview(dir, frame);
		ImageSelection first = panel.getActiveImgSel(true);
		first.setCorners(100, 100, 199, 199);
		// Plus must create a new active selection and leave the first one where it was, at x0 100.
		panel.keyReleased(key(panel.getPanel(), 0, KeyEvent.VK_PLUS));
		assertNotSame(first, panel.getActiveImgSel(true));
		assertEquals(100, first.getX0());
		frame.dispose();
	}

	@Test
	void afterSavingTheFullSelectionSpansTheImage(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		PreviewPanel panel = preview(dir, frame);
		// The width taken after the first F must still hold after a save and a second F, so saving
		// may not leave the full selection shrunk or shifted.
		panel.keyReleased(key(panel.getPanel(), 0, KeyEvent.VK_F));
		int w = panel.getActiveImgSel(true).getWidth();
		assertEquals("", frame.saveImage(dir.resolve("out.jpg").toString(), 0.8f, 0, false, false, true));
		panel.keyReleased(key(panel.getPanel(), 0, KeyEvent.VK_F));
		assertEquals(w, panel.getActiveImgSel(true).getWidth());
		frame.dispose();
	}

	/** A 40x20 JPEG whose Exif says: turned right, taken 2001-02-03 04:05:06. */
	static String turnedJpeg(Path dir) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] plain = jpg.toByteArray();
		ByteBuffer app1 = ByteBuffer.allocate(68); // APP1 Exif, big endian, two IFD entries
		// The buffer holds 68 bytes: the 2-byte marker plus the 66 bytes that the length field
		// counts, the length field itself included.
		app1.putShort((short) 0xFFE1).putShort((short) 66).put("Exif\0\0MM".getBytes()).putShort((short) 42).putInt(8);
		app1.putShort((short) 2).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(6 << 16);
		app1.putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(38).putInt(0).put("2001:02:03 04:05:06\0".getBytes());
		// ImageIO output opens with the 2-byte start marker and the 2-byte APP0 marker, then
		// APP0's big-endian length, which counts itself; 4 plus that length is the first byte
		// after APP0, where the new segment is spliced in.
		int k = 4 + ((plain[4] & 0xff) << 8 | (plain[5] & 0xff)); // behind the JFIF segment
		File f = dir.resolve("turned.jpg").toFile();
		// The file is the plain JPEG cut at k with the new segment between the two parts;
		// try-with-resources closes the stream before the path is returned.
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(plain, 0, k);
			out.write(app1.array());
			out.write(plain, k, plain.length - k);
		}
		return f.getPath();
	}

	@Test
	void savingWithDateAndMetadataKeepsTheCaptureDateAndTheStoredOrientation(@TempDir Path dir) throws Exception {
		PreviewFrame frame = new PreviewFrame(null);
		frame.setImage(turnedJpeg(dir));
		String out = dir.resolve("out.jpg").toString();
		assertEquals("", frame.saveImage(out, 0.8f, 0, true, true, true));
		// The file time must equal the capture time, read in the default time zone by
		// GregorianCalendar, whose months count from 0.
		assertEquals(new GregorianCalendar(2001, 1, 3, 4, 5, 6).getTimeInMillis(), new File(out).lastModified());
		// the pixels are stored turned back, as the copied Exif orientation says
		assertEquals(40, ImageIO.read(new File(out)).getWidth());
		frame.dispose();
	}

	@Test
	void clipEditorComposesSourcesIntoTheTargetOfTheChosenClip(@TempDir Path dir) throws Exception {
		// The editor is made as a configured child of a fresh branch, and init runs only after an
		// event parent and a project tree are set, the order every editor test here keeps.
		ClipEditor editor = (ClipEditor) JackJ.jack.getCfgRootHandle("editorTest", ItemType.BRANCH)
				.configureChild("clip_editor", UGraphicsJItem.CLIP_EDITOR, null).getConfiguredItem();
		editor.setEventParent((sender, event) -> {
		});
		editor.setProjectTree(new JTree());
		editor.init();
		editor.addSourceBlobAndPanel(jpeg(dir, "red.jpg", 400, 300, Color.RED));
		editor.addSourceBlobAndPanel(jpeg(dir, "green.jpg", 100, 300, Color.GREEN));
		// the whole first source, and the narrow second one boxed into the middle of the target
		BufferedImage target = editor.getActiveClip().getPreviewPanel(0).getCanvasImg();
		// Panel 0 holds the 320-pixel-wide target: red at (300,200), black in the top left corner,
		// and the narrow green source boxed in the middle at x 170; the three panels are the
		// target and the two sources.
		assertEquals(320, target.getWidth());
		assertTrue(near(target.getRGB(300, 200), Color.RED));
		assertTrue(near(target.getRGB(5, 5), Color.BLACK));
		assertTrue(near(target.getRGB(170, 200), Color.GREEN));
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());

		// a new clip has only its target; choosing the first one again brings its sources back
		button(editor.getClipChooser(), "add").doClick();
		// Index 1 is the clip just added, so with only its target no green reaches (170,200).
		editor.getClipChooser().setSelectedIndex(1);
		assertEquals(1, editor.getActiveClip().getPreviewPanelsCount());
		assertFalse(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.GREEN));
		// Going back to index 0 must restore both sources and the composed target.
		editor.getClipChooser().setSelectedIndex(0);
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());
		assertTrue(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.GREEN));
	}

	/** An editor of the red and the narrow green source of the test above, in a window. */
	static ClipEditor editor(Path dir, String root) throws Exception {
		ClipEditor editor = (ClipEditor) JackJ.jack.getCfgRootHandle(root, ItemType.BRANCH)
				.configureChild("clip_editor", UGraphicsJItem.CLIP_EDITOR, null).getConfiguredItem();
		editor.setEventParent((sender, event) -> {
		});
		editor.setProjectTree(new JTree());
		editor.init();
		// The editor's panel, clip chooser and blob chooser go into a visible 1000x700 frame, so
		// they are laid out as on screen before any source is added.
		JFrame frame = new JFrame(root);
		frame.add(editor.getPanel(), BorderLayout.CENTER);
		frame.add(editor.getClipChooser(), BorderLayout.EAST);
		frame.add(editor.getBlobChooser(), BorderLayout.WEST);
		frame.setSize(1000, 700);
		frame.setVisible(true);
		editor.addSourceBlobAndPanel(jpeg(dir, "red.jpg", 400, 300, Color.RED));
		editor.addSourceBlobAndPanel(jpeg(dir, "green.jpg", 100, 300, Color.GREEN));
		return editor;
	}

	/**
	 * Searches all descendants depth first for exact button text and returns null when none
	 * matches, so a missing button fails the test at doClick.
	 */
	static JButton button(Container c, String text) {
		for (Component b : all(c))
			if (b instanceof JButton && text.equals(((JButton) b).getText()))
				return (JButton) b;
		return null;
	}

	/**
	 * Takes the first tabbed pane inside the editor's panel and casts its tab component at index;
	 * returns null when there is no tabbed pane.
	 */
	static ClipEditor.TabComponent tab(ClipEditor editor, int index) {
		for (Component c : all(editor.getPanel()))
			if (c instanceof JTabbedPane)
				return (ClipEditor.TabComponent) ((JTabbedPane) c).getTabComponentAt(index);
		return null;
	}

	@Test
	void aTabsRemoveButtonRemovesItsSourceAndItsAddButtonAddsTheChosenMedia(@TempDir Path dir) throws Exception {
		ClipEditor editor = editor(dir, "tabButtonsTest");
		// After removing through tab 1, two panels remain and red fills the middle sample, so the
		// green source is the one gone; the add button on tab 0 brings the count back to 3.
		tab(editor, 1).getRemoveButton().doClick();
		assertEquals(2, editor.getActiveClip().getPreviewPanelsCount());
		assertTrue(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.RED));
		tab(editor, 0).getAddButton().doClick();
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());
	}

	@Test
	void mediaRemoveComposesTheTargetFromTheRemainingSources(@TempDir Path dir) throws Exception {
		ClipEditor editor = editor(dir, "mediaRemoveTest");
		button(editor.getBlobChooser(), "remove").doClick(); // the active source, the green one
		assertEquals(2, editor.getActiveClip().getPreviewPanelsCount());
		assertTrue(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.RED));
	}

	@Test
	void mediaChoiceAndRemoveOnAClipWithoutSourcesChangeNothing(@TempDir Path dir) throws Exception {
		ClipEditor editor = editor(dir, "emptyClipTest");
		// On a freshly added clip with no sources, the blob chooser's remove and selection must
		// leave the lone target panel in place.
		button(editor.getClipChooser(), "add").doClick();
		editor.getClipChooser().setSelectedIndex(1);
		button(editor.getBlobChooser(), "remove").doClick();
		editor.getBlobChooser().setSelectedIndex(1);
		assertEquals(1, editor.getActiveClip().getPreviewPanelsCount());
	}

	@Test
	void aClipAddedWithAddIsListedAtOnce(@TempDir Path dir) throws Exception {
		ClipEditor editor = editor(dir, "clipAddTest");
		SwingUtilities.invokeAndWait(() -> {
		}); // the window is laid out
		button(editor.getClipChooser(), "add").doClick();
		// invokeAndWait returns only after the events queued before it have run, here those the
		// add click queued.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The first JList under the clip chooser is taken as the clip list, and two entries show
		// that the new clip appears without any further selection.
		JList<?> list = (JList<?>) all(editor.getClipChooser()).stream().filter(c -> c instanceof JList).findFirst().get();
		assertEquals(2, list.getModel().getSize());
		// the new list is laid out in the chooser, below its title
		assertEquals(editor.getClipChooser().getInsets().top, SwingUtilities.getAncestorOfClass(JScrollPane.class, list).getY());
	}

	@Test
	void aSourceAddedAfterARemovalTakesANameNoOtherSourceHas(@TempDir Path dir) throws Exception {
		ClipEditor editor = editor(dir, "sourceNameTest");
		// Source panel 1 is removed by its configuration name; the blue source then fills panel 2,
		// and its name must differ from that of the surviving source now in panel 1.
		editor.removeSourcePanel(editor.getActiveClip().getPreviewPanel(1).getCfg().getName());
		editor.addSourceBlobAndPanel(jpeg(dir, "blue.jpg", 400, 300, Color.BLUE));
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());
		assertNotEquals(editor.getActiveClip().getPreviewPanel(1).getCfg().getName(),
				editor.getActiveClip().getPreviewPanel(2).getCfg().getName());
	}

	/**
	 * Collects every descendant in pre-order, each component before its children, recursing into
	 * each container.
	 */
	static java.util.List<Component> all(Container c) {
		java.util.List<Component> l = new java.util.ArrayList<Component>();
		for (Component x : c.getComponents()) {
			l.add(x);
			if (x instanceof Container)
				l.addAll(all((Container) x));
		}
		return l;
	}
}
