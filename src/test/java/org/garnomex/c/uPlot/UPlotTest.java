/*
 * Tests plot projects end to end: saving a project with its plot image and loading it back,
 * reading a zipped project configuration, evaluating equations with both parts of their result,
 * and using the Common singleton. Projects come from the shared Jack. After each configuration
 * change, settle() waits on the updater before results are read, and load() installs the loaded
 * plot as the current one in Common.
 */
package org.garnomex.c.uPlot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uGraphics.UFloatRaster;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UPlotTest {

	static final Jack jack = JackJ.jack;
	/** built before any Common exists, as a host may do */
	static final Plot firstPlot;
	static {
		// Calling values() forces these enum classes to be initialized before the first plot is
		// requested from the Jack.
		ItemType.values();
		DataType.values();
		UGraphicsItem.values();
		UPlotItem.values();
		firstPlot = (Plot) jack.getCfgRootItem(UPlotItem.PLOT);
	}

	/** Waits until the updater has worked through its queue. */
	static void settle() throws InterruptedException {
		// Polls up to 300 times at 10 ms, then always waits 100 ms more, even when the queue was
		// already empty.
		for (int i = 0; i < 300 && !jack.updater().isEmpty(); i++)
			Thread.sleep(10);
		Thread.sleep(100);
	}

	/** Loads the project file into a new project and makes its plot the current one. */
	static Project load(String file) throws InterruptedException {
		Project project = (Project) jack.getCfgRootItem(UPlotItem.PROJECT);
		project.loadProject(file);
		Common.getSingletonInstance(jack).setCurrentPlot(project.getCurrentPlot());
		settle();
		return project;
	}

	static BufferedImage image(Project project) {
		return (BufferedImage) project.getCurrentPlot().getPlotImage().getImage();
	}

	@Test
	void projectIsSavedWithItsPlotImageAndLoadsBackToTheSameImage(@TempDir Path dir) throws Exception {
		Project project = (Project) jack.getCfgRootItem(UPlotItem.PROJECT);
		CfgHandle plot = project.getCfg().configureChild("plot", UPlotItem.PLOT, null);
		CfgHandle build = plot.configureChild("buildFx", UPlotItem.BUILD_FX, null);
		build.getChild("fx").setValueByString("sin(x)+k");
		build.getChild("n").setValueByString("2");
		settle();
		String file = dir.resolve("p.uplot").toString();
		// No file exists at this path yet; saveProject below writes it there, with the plot image
		// beside it.
		project.loadProject(file);
		Common.getSingletonInstance(jack).setCurrentPlot(project.getCurrentPlot());
		settle();
		project.saveCurrentPlotImage();
		assertTrue(project.saveProject());
		// Only PNGs named after the project file and its plot are counted, and exactly one is
		// expected.
		File[] pngs = dir.toFile().listFiles((d, n) -> n.startsWith("p.uplot.plot_") && n.endsWith(".png"));
		assertEquals(1, pngs.length);
		BufferedImage saved = ImageIO.read(pngs[0]);

		// Every pixel of the reloaded plot must equal the saved PNG, which is 320 pixels wide.
		BufferedImage reloaded = image(load(file));
		assertEquals(320, saved.getWidth());
		for (int y = 0; y < saved.getHeight(); y++)
			for (int x = 0; x < saved.getWidth(); x++)
				assertEquals(saved.getRGB(x, y), reloaded.getRGB(x, y), "pixel " + x + "," + y);
	}

	@Test
	void buildFollowsThePlotDomainAndSettingsKeepTheirNames(@TempDir Path dir) throws Exception {
		// the plot's x-width 12 overrides the build's own 2: all pixels of -6..6 get sin(x)
		String cfg = "settings.title=Sines\n" //
				+ "plot=$[UPlotItem.plot:3,Plot]\n .xWidth=12.0\n" //
				+ " .buildFx=$[UPlotItem.build_fx:3,BuildFx]\n . .fx=sin(x)\n . .xWidth=2.0\n";
		File file = dir.resolve("q.uplot").toFile();
		// Each leading " ." marks one more level of nesting, so the first xWidth belongs to plot
		// and fx and the second xWidth belong to buildFx. The project file is a zip whose
		// uplot.cfg entry holds this text.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("uplot.cfg"));
			zip.write(cfg.getBytes(StandardCharsets.UTF_8));
		}
		Project project = load(file.getPath());
		CfgHandle build = project.getCurrentPlot().getCfg().getChild("buildFx");
		// The build keeps its own stored width of 2.0, even though its raster follows the plot.
		assertEquals(2.0, build.getChild("xWidth").doubleValue());
		UFloatRaster r = ((BuildFx) build.getConfiguredItem()).getRaster();
		assertEquals(320, r.getRasterWidth());
		for (int x = 0; x < 320; x++) {
			// These are pixel centres across -6..6: x = 0 gives -6 + 0.5 * 12 / 320 = -5.98125,
			// and x = 319 gives 5.98125.
			double nx = -6 + (x + 0.5) * 12 / 320;
			assertEquals(Math.sin(nx), r.get(x, 0), 1e-4, "x=" + nx);
		}
		CfgHandle settings = project.getCfg().getChild("settings");
		assertEquals("Sines", settings.getChild("title").stringValue());
		// The title must not turn up as the version entry.
		assertNotEquals("Sines", settings.getChild("version").stringValue());
	}

	@Test
	void equationReadsSpacesAndSignsAndComputesFunctionsAndComplexModulo() throws Exception {
		// The third column is the expected second element of f(), zero for every case but tan. For
		// example, trunc(-x/2) = trunc(-1.5) = -1, and phi(-x) for x = 3 gives π.
		Object[][] cases = { { "x + 1", 4.0, 0.0 }, { "atan(x)", Math.atan(3), 0.0 }, { "phi(-x)", Math.PI, 0.0 },
				{ "trunc(-x/2)", -1.0, 0.0 }, { "trunc(-z)", -3.0, 0.0 }, { "(3:4)%(0:2)", -1.0, 0.0 },
				{ "tan(1:1)", 0.2717525853195117, 1.0839233273386946 }, { "2*-x", -6.0, 0.0 },
				{ "2*-sin(x)", -2 * Math.sin(3), 0.0 }, { "2*-(x+1)", -8.0, 0.0 }, { "x^-y", Math.pow(3, -0.5), 0.0 },
				{ "2*-3", -6.0, 0.0 } };
		for (Object[] c : cases) {
			Equation e = (Equation) jack.getCfgRootItem(UPlotItem.EQUATION);
			e.getCfg().setValueByString((String) c[0]);
			settle();
			e.x(3);
			e.y(0.5);
			e.computeEquation();
			assertEquals((Double) c[1], e.f()[0], 1e-12, (String) c[0]);
			assertEquals((Double) c[2], e.f()[1], 1e-12, (String) c[0]);
		}
	}

	@Test
	void plotBuiltBeforeCommonLeavesCommonWorking() {
		Common common = Common.getSingletonInstance(jack);
		assertNotNull(common.getCfg());
		// Common must still be usable and report a raster height of 240, although firstPlot was
		// made before it.
		assertEquals(240, common.getRHeight());
	}
}
