/*
 * Runs the GTester self-test steps on a 96 by 54 raster and checks the PNG files and palette
 * configuration they write to /ramdisk, then evaluates one-line equations at x = 3, y = 0.5. The
 * input files, an equation file and a JPEG sample, are made in a temporary folder first. The
 * shared Jack applies configuration changes through its updater, and settle() waits on it before
 * any result is read.
 */
package org.garnomex.c.uPlot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphicsTesterTest {

	static final Jack jack = JackJ.jack;

	/** Waits until the updater has worked through its queue. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 200 && !jack.updater().isEmpty(); i++)
			Thread.sleep(10);
	}

	/**
	 * Collects the distinct ARGB values of all pixels, used to judge how many colours a picture
	 * holds.
	 */
	static Set<Integer> colours(BufferedImage img) {
		Set<Integer> c = new HashSet<>();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				c.add(img.getRGB(x, y));
		return c;
	}

	/** GraphicsTester.main's sequence, on a small raster; its output folder /ramdisk is fixed. */
	@Test
	void selfTestWritesItsPngsAndPaletteCfg(@TempDir Path dir) throws Exception {
		new File("/ramdisk").mkdirs();
		// The line starting with a space and a dot is a setting named a that belongs to the
		// equation record above it.
		Path eq = Files.writeString(dir.resolve("equnTestF.txt"), "equation=sin(x)*cos(y)\n .a=1.5\n");
		BufferedImage sample = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		// Hue runs along x and brightness along y, so the sample holds many different colours.
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				sample.setRGB(x, y, java.awt.Color.HSBtoRGB(x / 64f, 0.9f, 0.3f + y / 50f));
		File jpg = dir.resolve("paletteSample.jpg").toFile();
		ImageIO.write(sample, "jpg", jpg);
		// Truncated to whole seconds, because file systems may store modification times at
		// one-second resolution, and a file written in the same second must still pass the check
		// below.
		long start = System.currentTimeMillis() / 1000 * 1000;

		GTester gt = new GTester(jack, 96, 54, true);
		gt.runBasic();
		gt.runPalette();
		gt.testEquation(eq.toString(), "/ramdisk/palette.cfg");
		gt.testEquation(eq.toString(), jpg.getPath());
		gt.testShine(eq.toString());
		gt.testRotation(eq.toString());
		gt.testLine(eq.toString());
		gt.test2D();

		String[] names = { "testBasic", "testPalAuto", "testEqn", "testPalLoaded", "testFloatEquation",
				"testEquAndShine", "testShine-35", "testShadow-35", "testEquShineNshadow-35", "testRotationPhi-31",
				"testRotationTheta-15", "testLine", "test2D" };
		for (String n : names) {
			File f = new File("/ramdisk/" + n + ".png");
			assertTrue(f.lastModified() >= start, n);
			byte[] head = Files.readAllBytes(f.toPath());
			// Every PNG starts with the byte 0x89 followed by the letters PNG.
			assertEquals(0x89504e47, ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8)
					| (head[3] & 0xff), n + " is a PNG");
		}
		assertTrue(Files.readString(Path.of("/ramdisk/palette.cfg")).contains("ncol=32"));
		// drawRaster covers the whole raster with the equation's colours
		BufferedImage eqn = ImageIO.read(new File("/ramdisk/testFloatEquation.png"));
		assertTrue(colours(eqn).size() > 16);
		assertTrue(colours(ImageIO.read(new File("/ramdisk/testEqn.png"))).stream().allMatch(c -> c >>> 24 == 0xff));
		// sin(x)*cos(y) is dark at x = -5 and light at x = 5, the same at the top and bottom rows
		assertEquals(eqn.getRGB(0, 0), eqn.getRGB(0, 53));
		// Only the lowest byte of each pixel, the blue channel, is compared.
		assertTrue((eqn.getRGB(0, 0) & 0xff) < (eqn.getRGB(95, 0) & 0xff));
		assertTrue(colours(ImageIO.read(new File("/ramdisk/test2D.png"))).contains(0xff008080));
	}

	@Test
	void equationKeepsSignsAndAppliesLogicAndComparisonOperators() throws Exception {
		// Looking up an enum id in the ItemFactory must return the very constant the id came from.
		assertSame(UPlotItem.EQUATION, ItemFactory.getInstance().getElement(UPlotItem.EQUATION.getEnumId()));
		assertSame(Equation.MathFunction.SIN,
				ItemFactory.getInstance().getElement(Equation.MathFunction.SIN.getEnumId()));
		// Each case pairs an equation with its value at x = 3, y = 0.5. For example, -x^2 gives
		// -9, so the power is taken before the sign, and (x>2)*(y<1) gives 1*1.
		Object[][] cases = { { "-x", -3.0 }, { "-(x)", -3.0 }, { "2*(-x)", -6.0 }, { "-3+x", 0.0 },
				{ "-x^2", -9.0 }, { "2-sin(x)", 2 - Math.sin(3) }, { "sin(-x)", -Math.sin(3) },
				{ "-cos(x*2)", -Math.cos(6) }, { "2*(-(x))", -6.0 }, { "x-(x+1)", -1.0 }, { "x>2", 1.0 },
				{ "x<2", 0.0 }, { "x=3", 1.0 }, { "x+1>3", 1.0 }, { "x&0", 0.0 }, { "x&y", 1.0 },
				{ "x|0", 1.0 }, { "x#1", 0.0 }, { "x#0", 1.0 }, { "(x>2)*(y<1)", 1.0 } };
		for (Object[] c : cases) {
			// a fresh equation each: the value history drops a set made in the same millisecond as
			// the one before last
			Equation e = (Equation) jack.getCfgRootItem(UPlotItem.EQUATION);
			e.getCfg().setValueByString((String) c[0]);
			settle();
			e.x(3);
			e.y(0.5);
			e.computeEquation();
			assertEquals((Double) c[1], e.f()[0], 1e-12, (String) c[0]);
		}
	}
}
