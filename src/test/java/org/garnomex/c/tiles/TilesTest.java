/*
 * Drives the tiling engine the way a host does: an anonymous message handler keeps the type of the
 * last UI message in lastType, and drawUntilCompleted sends DRAW_NEXT_TILE tasks until
 * TILING_COMPLETED arrives. One test counts pane pixels in the three texture colours, the other
 * checks that an oversized theme scale is lowered and the tile images sized to match.
 */
package org.garnomex.c.tiles;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.garnomex.c.jack.Jack;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;

class TilesTest {

	/**
	 * An instance field. JUnit by default creates a new instance for each test method, so every
	 * test starts at -1.
	 */
	int lastType = -1;

	/** Draws tile by tile on a 300x200 pane until the engine reports the tiling completed. */
	Engine drawUntilCompleted(Theme theme) {
		Jack.UImessageHandlerIF host = new Jack.UImessageHandlerIF() {
			@Override
			public void appendUImsg(String title, String message, int type, int value) {
				lastType = type;
			}

			@Override
			public void setConsumer(Jack.UImessageConsumerIF consumerF) {
			}
		};
		Engine engine = Engine.getInstance(host);
		engine.init(5, 0, theme, 300, 200);
		// The cap of 1000 tasks ends the loop if completion never comes; the caller's assertions
		// then fail.
		for (int i = 0; i < 1000 && lastType != Engine.TILING_COMPLETED; i++)
			engine.executeTask(new Jack.UIvsEngineMsg("next", "", Engine.DRAW_NEXT_TILE, 0), host);
		return engine;
	}

	@Test
	void tilesAreDrawnIntoThePaneUntilTheTilingIsCompleted() throws Exception {
		JackJ.jack.getClass(); // registers the GuiItem creators (images)
		// the three plain textures shipped with this package, in their colours
		int[] colors = { 0xFFFF8000, 0xFF0080FF, 0xFF80FF00 };
		Theme theme = new Theme("texture_a", "texture_b", "texture_c", 40, 3);
		Engine engine = drawUntilCompleted(theme);
		assertEquals(Engine.TILING_COMPLETED, lastType);

		BufferedImage pane = (BufferedImage) engine.getTilesPane().getImage();
		int[] counts = new int[3];
		for (int y = 0; y < pane.getHeight(); y++)
			for (int x = 0; x < pane.getWidth(); x++)
				for (int t = 0; t < 3; t++)
					if (pane.getRGB(x, y) == colors[t])
						counts[t]++;
		int covered = counts[0] + counts[1] + counts[2];
		// At least half of the 300 x 200 = 60000 pixels, over 30000, must have one of the exact
		// texture colours, and each texture must appear at least once.
		assertTrue(covered > pane.getWidth() * pane.getHeight() / 2, "covered pixels: " + covered);
		assertTrue(counts[0] > 0 && counts[1] > 0 && counts[2] > 0);
	}

	@Test
	void aScaleTooLargeForTheTexturesIsLoweredForEveryTileImage() throws Exception {
		JackJ.jack.getClass();
		Theme theme = new Theme("texture_a", "texture_b", "texture_c", 80, 3);
		Engine engine = drawUntilCompleted(theme);
		assertTrue(theme.borderPics < 80);
		for (Tile tile : engine.tiles) {
			// After drawing, each tile image must be borderPics times the tile's width in x, cut
			// to an int, so every image follows the lowered scale.
			int w = (int) (theme.borderPics * (tile.x1() - tile.x0()));
			assertEquals(w, theme.getTileImage(tile).getWidth());
		}
	}
}
