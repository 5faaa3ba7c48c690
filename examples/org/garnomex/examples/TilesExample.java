package org.garnomex.examples;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.tiles.Engine;
import org.garnomex.c.tiles.Theme;
import org.garnomex.j.jack.JackJ;

/**
 * Host of the tiling engine: names the three textures shipped with the tiles package, draws a
 * five-fold rhombus tiling tile by tile until it is completed and writes the pane to a PNG.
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
		// the textures are resources of the tiles package
		Theme theme = new Theme("texture_a", "texture_b", "texture_c", 40, 3);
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
