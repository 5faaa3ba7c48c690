package org.garnomex.j.uGraphics;

import org.garnomex.c.uPlot.GTester;
import org.garnomex.j.jack.JackJ;

/**
 * Tester application for the uGraphics classes. Therefore they are inside the same package.
 * */
public class GraphicsTester {


	/**
	 * Runs the GTester checks in order with a 1920 by 1080 size, using fixed absolute input paths.
	 */
	public static void main(String[] args) {
		GTester gt = new GTester(JackJ.jack, 1920, 1080, true);
		gt.runBasic();
		gt.runPalette();
		gt.testEquation("/home/tester/equnTestF.txt", "/ramdisk/palette.cfg");
		gt.testEquation("/home/tester/equnTestF.txt", "/home/tester/paletteSample.jpg");
		gt.testShine("/home/tester/equnTestF.txt");
		gt.testRotation("/home/tester/equnTestF.txt");
		gt.testLine("/home/tester/equnTestF.txt");
		gt.test2D();
		// The Jack updater thread does not end by itself.
		System.exit(0);
	}
}
