package org.garnomex.examples;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.tiles.Engine;
import org.garnomex.c.tiles.Theme;
import org.garnomex.j.jack.JackJ;

/**
 * Host of the tiling engine: makes three textures next to the tiles classes, draws a five-fold
 * rhombus tiling tile by tile until it is completed and writes the pane to a PNG.
 * Usage: TilesExample [output PNG, default tiles.png]
 */
public class TilesExample implements Jack.UImessageHandlerIF {

	private int lastType = -1;

	@Override
	public void appendUImsg(String title, String message, int type, int value) {
		lastType = type;
	}

	@Override
	public void setConsumer(Jack.UImessageConsumerIF consumerF) {
	}

	public static void main(String[] args) throws Exception {
		String out = args.length > 0 ? args[0] : "tiles.png";
		JackJ.jack.getClass(); // registers the GuiItem creators (images)
		// the textures are resources of the tiles package: write them there
		File dir = new File(Theme.class.getResource("Theme.class").toURI()).getParentFile();
		Color[][] colors = { { Color.ORANGE, Color.RED }, { Color.CYAN, Color.BLUE }, { Color.YELLOW, Color.GREEN } };
		for (int t = 0; t < 3; t++) {
			BufferedImage texture = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = texture.createGraphics();
			g.setPaint(new GradientPaint(0, 0, colors[t][0], 256, 256, colors[t][1]));
			g.fillRect(0, 0, 256, 256);
			g.dispose();
			ImageIO.write(texture, "png", new File(dir, "example_texture_" + t + ".png"));
		}
		Theme theme = new Theme("example_texture_0", "example_texture_1", "example_texture_2", 40, 3);
		TilesExample host = new TilesExample();
		Engine engine = Engine.getInstance(host);
		engine.init(5, 0, theme, 800, 600);
		int messages = 0;
		while (host.lastType != Engine.TILING_COMPLETED) {
			engine.executeTask(new Jack.UIvsEngineMsg("next", "", Engine.DRAW_NEXT_TILE, 0), host);
			messages++;
		}
		System.out.println(messages + " messages, " + engine.getTilesPane().writeImage(out, false, 1f) + "wrote " + out);
		System.exit(0);
	}
}
