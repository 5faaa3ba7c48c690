package org.garnomex.c.tiles;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.garnomex.c.jack.Jack;
import org.garnomex.j.jack.JackJ;
import org.junit.jupiter.api.Test;

class TilesTest {

	int lastType = -1;

	@Test
	void tilesAreDrawnIntoThePaneUntilTheTilingIsCompleted() throws Exception {
		JackJ.jack.getClass(); // registers the GuiItem creators (images)
		// three plain textures as resources of this package
		File dir = new File(TilesTest.class.getResource("TilesTest.class").toURI()).getParentFile();
		int[] colors = { 0xFFFF8000, 0xFF0080FF, 0xFF80FF00 };
		for (int t = 0; t < 3; t++) {
			BufferedImage texture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < 200 * 200; i++)
				texture.setRGB(i % 200, i / 200, colors[t]);
			ImageIO.write(texture, "png", new File(dir, "test_texture_" + t + ".png"));
		}
		Theme theme = new Theme("test_texture_0", "test_texture_1", "test_texture_2", 40, 3);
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
		for (int i = 0; i < 1000 && lastType != Engine.TILING_COMPLETED; i++)
			engine.executeTask(new Jack.UIvsEngineMsg("next", "", Engine.DRAW_NEXT_TILE, 0), host);
		assertEquals(Engine.TILING_COMPLETED, lastType);

		BufferedImage pane = (BufferedImage) engine.getTilesPane().getImage();
		int[] counts = new int[3];
		for (int y = 0; y < pane.getHeight(); y++)
			for (int x = 0; x < pane.getWidth(); x++)
				for (int t = 0; t < 3; t++)
					if (pane.getRGB(x, y) == colors[t])
						counts[t]++;
		int covered = counts[0] + counts[1] + counts[2];
		assertTrue(covered > pane.getWidth() * pane.getHeight() / 2, "covered pixels: " + covered);
		assertTrue(counts[0] > 0 && counts[1] > 0 && counts[2] > 0);
	}
}
