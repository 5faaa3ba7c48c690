package org.garnomex.j.uGraphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTree;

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
		g.fillRect(0, 0, w / 2, h / 2);
		File f = dir.resolve(name).toFile();
		ImageIO.write(img, "jpg", f);
		return f.getPath();
	}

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
		Field f = PreviewFrame.class.getDeclaredField("preview");
		f.setAccessible(true);
		PreviewPanel panel = (PreviewPanel) f.get(frame);
		// the canvas shows the image, not the blob's type icon
		assertEquals(4.0 / 3.0, (double) panel.getCanvasImg().getWidth() / panel.getCanvasImg().getHeight(), 0.02);
		// the lower right quarter, as a drag of the selection leaves it
		panel.getActiveImgSel(true).setCorners(200, 150, 360, 270);
		frame.cropImage();
		String out = dir.resolve("crop.jpg").toString();
		assertEquals("", frame.saveImage(out, 0.8f, 0, false, false, true));
		BufferedImage saved = ImageIO.read(new File(out));
		assertEquals(160, saved.getWidth());
		assertEquals(120, saved.getHeight());
		assertTrue(near(saved.getRGB(10, 10), Color.BLUE));
		frame.dispose();
	}

	@Test
	void clipEditorComposesSourcesIntoTheTargetOfTheChosenClip(@TempDir Path dir) throws Exception {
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
		assertEquals(320, target.getWidth());
		assertTrue(near(target.getRGB(300, 200), Color.RED));
		assertTrue(near(target.getRGB(5, 5), Color.BLACK));
		assertTrue(near(target.getRGB(170, 200), Color.GREEN));
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());

		// a new clip has only its target; choosing the first one again brings its sources back
		for (Component c : all(editor.getClipChooser()))
			if (c instanceof JButton && "add".equals(((JButton) c).getText()))
				((JButton) c).doClick();
		editor.getClipChooser().setSelectedIndex(1);
		assertEquals(1, editor.getActiveClip().getPreviewPanelsCount());
		assertFalse(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.GREEN));
		editor.getClipChooser().setSelectedIndex(0);
		assertEquals(3, editor.getActiveClip().getPreviewPanelsCount());
		assertTrue(near(editor.getActiveClip().getPreviewPanel(0).getCanvasImg().getRGB(170, 200), Color.GREEN));
	}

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
