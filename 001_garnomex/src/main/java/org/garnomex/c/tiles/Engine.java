package org.garnomex.c.tiles;

import java.util.Vector;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.UColorRaster;

/**
 * Singleton that grows a tiling around a center junction and draws one visible tile per
 * DRAW_NEXT_TILE message.
 */
public class Engine implements Jack.EngineMessageConsumerIF {

	public static final int UI_REFRESH_CANVAS = 0;
	public static final int TILING_COMPLETED = 1;
	public static final int DRAW_NEXT_TILE = 100;

	/**
	 * Tolerance below which a junction's sweep counts as zero.
	 */
	static final double UNCERTAINTY = 1e-10;
	/**
	 * Tile counts beyond which the tiling counts as completed, whatever is still on the pane.
	 */
	private static final int MAX_TILES_COUNT_5 = 700;
	private static final int MAX_TILES_COUNT_MORE = 1200;

	private static Engine engine = null;

	final Jack.UImessageHandlerIF uiMessageHandler;
	final Vector<Tile> tiles = new Vector<Tile>();
	final Vector<Junction> junctions = new Vector<Junction>();
	final UImageIF tilesPane;
	int foldCount; // number of edges of a perfect tile, the symmetry order
	double alpha; // half a sweep
	double twoAlpha;
	double piMalpha;
	double piM2alpha;
	Theme theme;
	int lastCompleteJunction;
	int currentTileIndex;
	int mode;
	int xCenter;
	int yCenter;

	private Engine(Jack.UImessageHandlerIF uiMessageHandler) {
		this.uiMessageHandler = uiMessageHandler;
		tilesPane = (UImageIF) ItemFactory.getInstance()
				.getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
	}

	/**
	 * Only the handler of the first call is kept; later arguments are ignored.
	 */
	public static Engine getInstance(Jack.UImessageHandlerIF uiMessageHandler) {
		if (engine == null)
			engine = new Engine(uiMessageHandler);
		return engine;
	}

	/**
	 * Initialize the angles, the tiles pane and the first ring of tiles around the
	 * center junction.
	 * 
	 * @param foldCount
	 * @param mode
	 * @param theme
	 * @param w
	 * @param h
	 */
	public void init(int foldCount, int mode, Theme theme, int w, int h) {
		// process the initialization of the tiles pane BEFORE computing tiles
		// and drawing regular polygons.
		alpha = 2d * Math.PI / ((double) foldCount);
		// alpha is 2π/foldCount. For foldCount 5, alpha is 72°, twoAlpha 144°, piMalpha 108° and
		// piM2alpha 36°.
		twoAlpha = 2d * alpha;
		piMalpha = Math.PI - alpha;
		piM2alpha = Math.PI - twoAlpha;

		this.foldCount = foldCount;
		this.mode = mode;

		// A new raster replaces the previous image, and xCenter/yCenter below are taken from its
		// size.
		tilesPane.putRaster(new UColorRaster(w, h));

		tiles.clear();
		junctions.clear();
		// Junctions are created with the static singleton, so init must run on the instance from
		// getInstance.
		Junction center = insertJunctionAt(0d, 0d);

		// initial center of graph (mind, that Java coordinates have
		// the origin top left with downwards directed y-axis, so
		// that a GUI normal coordinates have an inverted y-value.
		xCenter = tilesPane.getWidth() / 2;
		yCenter = tilesPane.getHeight() / 2;

		for (int i = 0; i < foldCount; i++)
			center.createTileAtBorder0(true);
		lastCompleteJunction = 1;
		// -1 so that the first drawNextTile draws tile 0.
		currentTileIndex = -1;
		this.theme = theme;
	}

	public UImageIF getTilesPane() {
		return tilesPane;
	}

	private boolean drawTile(Tile tile) {
		if (tile == null)
			return false;
		if (!this.isOnPane(tile)) {
			return false;
		}

		UImageIF tileImage = tile.getImage(theme);
		if (tilesPane == null)
			return false;
		// borderPics scales numeric units to pixels; y is subtracted because screen y grows
		// downward.
		int x0 = this.xCenter + (int) (tile.x0() * theme.borderPics); // Java graphics coordinates
		int y0 = this.yCenter - (int) (tile.y0() * theme.borderPics);
		tileImage.draw(tilesPane, x0, y0);
		return true;
	}

	public void movePaneCenter(int dx, int dy) {
		this.xCenter += dx;
		this.yCenter += dy;
	}

	/**
	 * A tile is drawn if at least one of its junctions lies on the pane.
	 */
	private boolean isOnPane(Tile t) {
		for (Junction j : t.tileJunctions)
			if (!isOffPane(j)) {
				return true;
			}
		return false;
	}

	private boolean isOffPane(Junction j) {
		// The bounds are inclusive: a junction exactly at width or height counts as on the pane.
		boolean isOffPaneX = j.x * theme.borderPics + xCenter < 0d
				|| j.x * theme.borderPics + xCenter > tilesPane.getWidth();
		boolean isOffPaneY = yCenter - j.y * theme.borderPics < 0d
				|| yCenter - j.y * theme.borderPics > tilesPane.getHeight();
		return isOffPaneX || isOffPaneY;
	}

	public boolean isCompleted() {
		if (tiles == null)
			return false;
		// At least 3 * foldCount tiles must exist before completion is even checked.
		if (tiles.size() < 3 * foldCount)
			return false;
		if (tiles.size() > (foldCount == 5 ? MAX_TILES_COUNT_5 : MAX_TILES_COUNT_MORE))
			return true;
		// Otherwise the tiling is complete once every junction from lastCompleteJunction on lies
		// off the pane.
		for (int j = lastCompleteJunction; j < junctions.size(); j++) {
			if (!isOffPane(junctions.get(j))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draw the next Tile to the tiles pane and return true, if it was drawn, otherwise
	 * return false.
	 */
	private boolean drawNextTile() {
		if (isCompleted()) {
			return false;
		}

		currentTileIndex++;
		// Tiles are created on demand, one per drawn index.
		if (currentTileIndex >= tiles.size()) {
			addTiles(1);
		}
		// Returns false for an off-pane tile even though the index has advanced; executeTask loops
		// on.
		return drawTile(tiles.get(currentTileIndex));
	}

	/**
	 * Add the specified number "tilesCnt" of Tiles to the currently last complete
	 * junction
	 * 
	 * @param tilesCnt
	 */
	private void addTiles(int tilesCnt) {
		// go to the lowest within-range-junction
		while (Math.abs(junctions.get(lastCompleteJunction).sweep) < UNCERTAINTY) {
			// Skips junctions whose sweep is within UNCERTAINTY of zero.
			lastCompleteJunction++;
		}

		// start adding tiles to the junction with the lastCompleteJunction Index.
		for (int i = 0; i < tilesCnt; i++) {
			junctions.get(lastCompleteJunction).addNextTile();
			// Here the sweep must be exactly 0d; UNCERTAINTY is not applied.
			while (junctions.get(lastCompleteJunction).sweep == 0d) {
				lastCompleteJunction++;
			}
		}
	}

	/**
	 * Puts one Junction at Position p into an ordered Vector of Junctions. Looking for the
	 * Index via binary search. Duplicates are avoided.
	 * 
	 * @param x
	 *            position of new Junction, real part
	 * @param y
	 *            position of new Junction, imaginary part
	 * @return new Junction at position or Junction at Position if it already existed
	 */
	Junction insertJunctionAt(double x, double y) {
		// Binary search invariant: every index up to trueBound is lowerThan the new point, and
		// falseBound is not. -1 and size act as virtual bounds.
		int size = junctions.size();
		// Used for comparison only; a separate Junction is inserted.
		Junction tmpj = new Junction(x, y, engine);
		int trueBound = -1;
		int falseBound = size;

		// try insert Junction at position p at index i
		// only when different from previous and next, else take second
		while (Math.abs(falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			if (junctions.get(tryBound).lowerThan(tmpj)) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		// either j does not exist in junctions, i.e. insert i=trueBound+1
		// OR j is already inside junctions, i.e. and not a duplicate --> return j[trueBound]

		int insertAt = trueBound + 1;
		// If a junction at x/y already exists it is returned instead of a new one, so neighbouring
		// tiles share junctions.
		if ((insertAt == size || !junctions.get(insertAt).equals(x, y))) {
			junctions.add(insertAt, new Junction(x, y, engine));
		}
		return junctions.get(insertAt);
	}

	/**
	 * @see org.garnomex.c.jack.Jack.EngineMessageConsumerIF#executeTask(org.garnomex.c.jack.Jack.UIvsEngineMsg,
	 *      org.garnomex.c.jack.Jack.UImessageHandlerIF)
	 */
	@Override
	public String executeTask(Jack.UIvsEngineMsg msg, Jack.UImessageHandlerIF callbackForResult) {
		// Other message types are ignored and get no callback.
		if (msg.type == DRAW_NEXT_TILE) {
			boolean wasDrawn = false;
			// Off-pane tiles are skipped until one is drawn or the tiling is complete.
			while (!wasDrawn && !(isCompleted())) {
				wasDrawn = drawNextTile();
			}
			// Both messages can be sent in the same call when the last tile completes the tiling.
			if (wasDrawn)
				callbackForResult.appendUImsg("Engine task done.", "", UI_REFRESH_CANVAS, 0);
			if (isCompleted()) {
				callbackForResult.appendUImsg("Tiling completed.", "", TILING_COMPLETED, 0);
			}
		}
		return "";
	}

}
