/*
 * Tests how raster pixels map to numeric coordinates and which colours a Palette gives in
 * different modes. Palette settings are changed through its configuration and read only after
 * settle(), which polls the shared Jack's updater queue.
 */
package org.garnomex.c.uGraphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.garnomex.c.jack.Jack;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;

class RasterPaletteTest {

	static final Jack jack = JackJ.jack;

	/** Waits until the updater has worked through its queue. */
	static void settle() throws InterruptedException {
		// Gives up after 200 polls of 10 ms, about two seconds, and returns even if the queue is
		// still busy.
		for (int i = 0; i < 200 && !jack.updater().isEmpty(); i++)
			Thread.sleep(10);
	}

	@Test
	void everyPixelRoundTripsThroughItsNumericPositionAndSameFramesOverlapFully() {
		for (int[] size : new int[][] { { 4, 3 }, { 192, 108 } }) {
			UFloatRaster r = new UFloatRaster(size[0], size[1], 1.0);
			r.setnCenter(new double[] { 0.5, -1.0 });
			r.setnWidth(10);
			// Each index, mapped to its numeric position and back, must give the same index, for
			// both a tiny and a larger raster.
			for (int i = 0; i < size[0] * size[1]; i++) {
				double[] n = r.getNumericPosition(i);
				assertEquals(i, r.getIndexNumeric(n[0], n[1]));
			}
			// numeric y grows upward: row 0 lies above the centre
			assertTrue(r.getNumericPosition(0)[1] > -1.0);
			assertArrayEquals(new int[] { 0, 0, size[0], size[1] }, new UColorRaster(r).getNumericOverlap(r));
		}
	}

	@Test
	void freshPaletteHasItsDefaultModeAndTwoColourModesPassTheMiddleColour() throws Exception {
		Palette pal = (Palette) jack.getCfgRootItem(UGraphicsItem.PALETTE);
		settle();
		// default mode hsv_linear starts at the default c1, red
		int c = pal.getColor(0f);
		assertEquals(0xff, UColor.alpha(c));
		assertTrue(UColor.red(c) > 0xf0 && UColor.green(c) < 0x10 && UColor.blue(c) < 0x10);
		// The value set for c2 is what getColor(1f) must return below, while c1 keeps the default
		// that getColor(0f) returns.
		pal.getCfg().setValueByString(Palette.P.c2, "0xff0000ff");
		Palette.PaletteMode[] modes = { Palette.PaletteMode.RGB_TWO_COLOR_WHITE,
				Palette.PaletteMode.RGB_TWO_COLOR_BLACK };
		int[] middles = { 0xffffffff, 0xff000000 };
		for (int m = 0; m < modes.length; m++) {
			pal.getCfg().setValueByString(Palette.P.mode, modes[m].getEnumId());
			// Each mode change goes through the updater, so the palette is read only once the
			// queue has drained.
			settle();
			assertEquals(0xffff0000, pal.getColor(0f));
			assertEquals(middles[m], pal.getColor(0.5f));
			assertEquals(0xff0000ff, pal.getColor(1f));
		}
	}
}
