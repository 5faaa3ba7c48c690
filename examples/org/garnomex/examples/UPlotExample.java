package org.garnomex.examples;

import java.io.File;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uPlot.Common;
import org.garnomex.c.uPlot.UPlotItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;

/**
 * Host of a function plot: builds a project with a plot of sin(x) (or loads the project file
 * given), computes it, writes the plot image next to the project file and saves the project.
 * Usage: UPlotExample [project file, default sine.uplot]
 */
public class UPlotExample {
	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "sine.uplot";
		ItemType.values();
		DataType.values();
		UGraphicsItem.values();
		UPlotItem.values();
		Common common = (Common) JackJ.jack.getCfgRootItem(UPlotItem.COMMON);
		if (!new File(file).exists()) {
			// a new project: one plot with one build of three curves a*sin(x)+k
			CfgHandle plot = common.getCfg().configureChild("plot", UPlotItem.PLOT, null);
			CfgHandle build = plot.configureChild("buildFx", UPlotItem.BUILD_FX, null);
			build.getChild("fx").setValueByString("sin(x)+k");
			build.getChild("n").setValueByString("3");
			settle(common);
		}
		// reads the project file, or creates it from the tree built above
		common.loadProject(file);
		settle(common);
		common.saveCurrentPlotImage();
		System.out.println(common.saveProject() ? "saved " + file : "could not save " + file);
		System.exit(0);
	}

	/** Waits until the updater has applied the values and the plot has its image. */
	private static void settle(Common common) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (JackJ.jack.updater().isEmpty() && (common.getCurrentPlot() == null
					|| common.getCurrentPlot().getPlotImage() != null))
				break;
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}
}
