/*
 * Exercises the clip sequencer end to end. Each test paints a 160x120 JPEG red on its left half
 * and green on its right. It hands a frame rate, input and output paths, an output size,
 * selections and timed marks to Clipper or Sequencer, then counts the frames written and samples
 * pixel colours in them. The first test runs Clipper's main in a child JVM from a parameter file,
 * the second sets the same values as children of a configuration branch, and the third passes them
 * as a string array. In all three the frame count is each mark's duration times the frame rate,
 * plus one closing frame.
 */
package org.garnomex.j.uGraphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClipperTest {

	/**
	 * LEFT and RIGHT differ only in their x values, 0 to 79 against 80 to 159, the halves that
	 * redGreen paints red and green; the tests expect frames of LEFT to look red and frames of
	 * RIGHT to look green.
	 */
	static final String LEFT = "[160,120,0,0,79,0,79,119,0,119,0]";
	static final String RIGHT = "[160,120,80,0,159,0,159,119,80,119,0]";

	/** A JPEG with a red left half and a green right half. */
	static File redGreen(Path dir) throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 80, 120);
		g.setColor(Color.GREEN);
		g.fillRect(80, 0, 80, 120);
		File f = dir.resolve("rg.jpg").toFile();
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/**
	 * Samples row 30 of the frame and checks loosely, since JPEG compression shifts the colours;
	 * isGreen below is the same check with red and green swapped.
	 */
	static boolean isRed(File frame, int x) throws Exception {
		Color c = new Color(ImageIO.read(frame).getRGB(x, 30));
		return c.getRed() > 200 && c.getGreen() < 60;
	}

	static boolean isGreen(File frame, int x) throws Exception {
		Color c = new Color(ImageIO.read(frame).getRGB(x, 30));
		return c.getGreen() > 200 && c.getRed() < 60;
	}

	@Test
	void mainWritesRoundTimeTimesFpsFramesPerPairMovingBetweenTheSelections(@TempDir Path dir) throws Exception {
		File img = redGreen(dir);
		Path params = dir.resolve("clip.txt");
		Files.writeString(params, String.join("\n", "f=10", "i=" + img, "o=" + dir + "/out/img%03d.jpg", "p=80x60",
				"a=" + LEFT, "a=" + RIGHT, "v=[0, 0, 0, 1000]", "v=[1, 0, 0, 500]", "v=[0, 0, 0, 0]"));
		// Runs Clipper in its own JVM on the test classpath, with all its output sent to log.txt,
		// whose text becomes the failure message of the frame count check below.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				Clipper.class.getName(), params.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("log.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String[] frames = dir.resolve("out").toFile().list();
		// 1.0 s and 0.5 s at 10 fps, plus the closing frame of a last mark with no time.
		assertEquals(10 + 5 + 1, frames.length, Files.readString(dir.resolve("log.txt")));
		File out = dir.resolve("out").toFile();
		assertTrue(isRed(new File(out, "img000.jpg"), 70));
		// half way the view shows both halves
		assertTrue(isRed(new File(out, "img005.jpg"), 10) && isGreen(new File(out, "img005.jpg"), 70));
		assertTrue(isGreen(new File(out, "img010.jpg"), 10));
		// The marks of 1 s and 0.5 s at 10 fps gave frames 0 to 9 and 10 to 14; the last mark
		// starts with 0 again, and its closing frame, number 15, is red once more.
		assertTrue(isRed(new File(out, "img015.jpg"), 70));
	}

	@Test
	void configurationFormLoadsImageAndLandMarks(@TempDir Path dir) throws Exception {
		File img = redGreen(dir);
		CfgHandle cfg = JackJ.jack.getCfgRootHandle("clipCfg", ItemType.BRANCH);
		String[][] children = { { "frameRate", "10" }, { "inputFilePath", img.toString() },
				{ "outputFilePath", dir + "/cfgOut/f%02d.jpg" }, { "pixelSize", "80x60" }, { "area", RIGHT },
				{ "area$1", LEFT }, { "vlm", "[0, 0, 0, 500]" }, { "vlm$1", "[1, 0, 0, 0]" } };
		for (String[] c : children)
			cfg.configureChild(c[0], DataType.STRING, null).setValueByString(c[1]);
		// Waits up to 2 s, 200 steps of 10 ms, for the updater queue to drain, so the values set
		// above have reached the configuration before the sequence is made; an empty string back
		// means success.
		for (int i = 0; i < 200 && !JackJ.jack.updater().isEmpty(); i++)
			Thread.sleep(10);
		assertEquals("", Sequencer.generateSequence(cfg, 0));
		File out = dir.resolve("cfgOut").toFile();
		// RIGHT comes first here, so frame 00 is green, and the closing frame 05, at a mark
		// starting with 1, shows LEFT's red.
		assertEquals(5 + 1, out.list().length);
		assertTrue(isGreen(new File(out, "f00.jpg"), 10));
		assertTrue(isRed(new File(out, "f05.jpg"), 70));
	}

	@Test
	void oneLandMarkGivesItsFramesAndAClosingFrame(@TempDir Path dir) throws Exception {
		File img = redGreen(dir);
		assertEquals("", Sequencer.generateSequence(new String[] { "f=10", "i=" + img, "o=" + dir + "/one/f%02d",
				"p=80x60", "a=" + RIGHT, "v=[0, 0, 0, 500]" }, 0));
		File out = dir.resolve("one").toFile();
		assertEquals(5 + 1, out.list().length);
		assertTrue(isGreen(new File(out, "f05"), 10));
	}

	@Test
	void imageAreaFollowsChangesMadeWithinOneMillisecond() {
		// The corners span 400 pixels across, which squeeze(0.5) halves to 200; the five copies
		// are made back to back, so several may share one millisecond, and each must still carry
		// the corners just set.
		ImageArea a = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
		a.setCorners(40, 40, 440, 340);
		for (int i = 0; i < 5; i++) {
			ImageArea copy = a.getImageAreaCopy(null);
			copy.squeeze(0.5);
			assertEquals(200, copy.getWidth());
		}
	}
}
