package org.garnomex.c.uGraphics;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemFactory.EFAttributes;
import org.garnomex.c.jack.ItemFactory.EFSet;
import org.garnomex.c.jack.ItemFactory.Item;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * This class bundles a number of properties and functions, which are identical
 * in computation for all kinds of rasters.
 */
public abstract class URaster {

	/**
	 * Items registered with the ItemFactory.
	 */
	public static enum MappingMode implements Item {
		// complex
		CPX_ABS, CPX_PHI, CPX_REAL, CPX_IMAGINARY,
		// real
		ITERATION_COUNT, REAL_LINEAR, REAL_LOGARITHMIC;

		private final EFSet set;
		private final String name = name().toLowerCase();
		private final EFAttributes attr;
		private final boolean isComplex;

		private MappingMode() {
			this.set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
			// isComplex depends on the lower-case name starting with "cpx", so renaming a constant
			// changes its classification.
			this.isComplex = name.startsWith("cpx");
			this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
		}

		public boolean isComplex() {
			return isComplex;
		}

		@Override
		public String getEnumId() {
			return this.set.getName() + "." + name;
		}

		@Override
		public EFSet getSet() {
			return set;
		}

		@Override
		public Item[] getKinValues() {
			return this.getDeclaringClass().getEnumConstants();
		}

		@Override
		public String getDefaultDefinition() {
			return attr.getDefaultDefinition();
		}

		@Override
		public UImageIF getIcon(Jack jack, int width, boolean isLink) {
			return attr.getIcon(jack, width, isLink);
		}
	}

	/**
	 * A Pixel is just a two dimensional vector, which allows computation
	 * operations on it.
	 */
	public static class Pixel {
		private int x;
		private int y;
		private static final Pixel ORIGIN = new Pixel(0, 0);

		public Pixel(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void set(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void set(Pixel p) {
			this.x = p.x;
			this.y = p.y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int x() {
			return x;
		}

		public int y() {
			return y;
		}

		public Pixel minus(Pixel reference) {
			return new Pixel(x - reference.x, y - reference.y);
		}

		public Pixel plus(Pixel reference) {
			return new Pixel(x + reference.x, y + reference.y);
		}

		public void subtract(Pixel b) {
			set(x - b.x, y - b.y);
		}

		public void add(Pixel b) {
			set(x + b.x, y + b.y);
		}

		public double distance(Pixel reference) {
			double dx = x - reference.x;
			double dy = y - reference.y;
			return Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Integer division truncates toward zero: (1,0) and (2,0) give (1,0).
		 */
		public void setCenter(Pixel p1, Pixel p2) {
			set((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
		}

		/**
		 * Mutates and returns this. The cast truncates toward zero: (5,-3) scaled by 0.5 becomes
		 * (2,-1).
		 */
		public Pixel scale(double scaleFactor) {
			x = (int) (x * scaleFactor);
			y = (int) (y * scaleFactor);
			return this;
		}

		public int dx(Pixel reference) {
			return x - reference.x;
		}

		public int dy(Pixel reference) {
			return y - reference.y;
		}

		public double dPhi(Pixel reference, Pixel origin) {
			return phi(origin) - reference.phi(origin);
		}

		/**
		 * The difference is not wrapped, so it can range from -2π to 2π.
		 */
		public double dPhi(Pixel reference) {
			return phi() - reference.phi();
		}

		public double phi() {
			return phi(Pixel.ORIGIN);
		}

		public double phi(Pixel origin) {
			// y is flipped because pixel y grows downward. Angles run counter-clockwise on screen
			// in -π..π, e.g. (0,-1) from the origin gives π/2.
			return Math.atan2((double) (origin.y - this.y), (double) (this.x - origin.x));
		}

		public String toString() {
			return "[" + x + "," + y + "]";
		}
	}

	/*-------------------------------------------------------------------------*/

	/**
	 * the numeric coordinates of the center
	 */
	private final double[] nCenter = new double[2];

	/**
	 * length of an edge of a pixel in numeric dimensions (pixels are quadratic)
	 */
	private double d;

	private double nLeftBorder;
	private double nTopBorder;
	private double nRightBorder;
	private double nBottomBorder;
	private final double[] topLeft = new double[] { 0.0, 0.0 };
	private final double[] bottomRight = new double[] { 0.0, 0.0 };
	private double nWidth;
	private double nHeight;

	private final int rWidth;
	private final int rHeight;
	private final int rSize;

	private final double[] n = new double[2];

	/**
	 * Attributes that can be controlled from outside the raster filling thread
	 */
	int lp; // loop iterator, also used for the computation progress
	/**
	 * Volatile so that a flag cleared by terminateComputation from another thread is seen by the
	 * filling thread.
	 */
	volatile boolean keepGoing;

	URaster(int rasterWidth, int rasterHeight) {
		this.rWidth = rasterWidth;
		this.rHeight = rasterHeight;
		// One extra index beyond width*height. getIndexNumeric returns it for positions outside
		// the window, so data arrays reserve an entry there.
		this.rSize = this.rWidth * this.rHeight + 1;
		// Starts at width*height, so getComputationProgress reports 1.0 before any computation.
		this.lp = this.rSize - 1;
	}

	public void terminateComputation() {
		keepGoing = false;
	}

	/**
	 * Pixels are square, so d comes from the width alone. Numeric y grows upward. Example: centre
	 * (0,0), width 4 on 400x300 gives d 0.01, height 3, left -2 and top 1.5.
	 */
	private void setCorners() {
		d = nWidth / rWidth;
		nLeftBorder = nCenter[0] - nWidth / 2.;
		nTopBorder = nCenter[1] + nHeight / 2.;
		nRightBorder = nCenter[0] + nWidth / 2.;
		nBottomBorder = nCenter[1] - nHeight / 2.;
		topLeft[0] = nLeftBorder;
		topLeft[1] = nTopBorder;
		bottomRight[0] = nRightBorder;
		bottomRight[1] = nBottomBorder;
	}

	/**
	 * Get the pixel index, which is associated with the numeric position.
	 * 
	 * @param nPos numeric position
	 * @return pixel position or rsize. So if the position is outside the pixel
	 *         window, rsize will be return.
	 */
	private int getIndexNumeric(double[] nPos) {
		return getIndexNumeric(nPos[0], nPos[1]);
	}

	/**
	 * Get the pixel index, which is associated with nx and ny.
	 * 
	 * @param nx double x value of the numeric position
	 * @param ny double y value of the numeric position
	 * @return pixel position or rsize. So if the position is outside the pixel
	 *         window, rsize will be return.
	 */
	int getIndexNumeric(double nx, double ny) {
		// Math.floor rounds toward negative infinity, so positions left of or above the border map
		// to a negative column or row. Example: -0.5 becomes -1.
		int px = (int) Math.floor((nx - nLeftBorder) / d);
		int py = (int) Math.floor((nTopBorder - ny) / d);
		if ((px < 0) || (px >= rWidth) || (py < 0) || (py >= rHeight))
			return rSize;
		else
			return getIndexPixel(px, py);
	}

	/**
	 * Get the horizontal pixel coordinate, which is associated with nx.
	 * 
	 * @param nx double x value of the numeric position
	 * @return horizontal pixel coordinate, limited to the range 0 to rWidth - 1.
	 */
	int getXIndexNumeric(double nx) {
		// Clamps instead of signalling out-of-window positions.
		int px = (int) ((nx - nLeftBorder) / d);
		if (px < 0)
			return 0;
		else if (px >= rWidth)
			return (rWidth - 1);
		else
			return px;
	}

	/**
	 * Get the pixel index, which is associated with the position nPos.
	 * 
	 * @param nPos float[]2 with x and y value of a numeric position
	 * @return pixel position or rsize. So if the position is outside the pixel
	 *         window, rsize will be return.
	 */
	int getIndexNumeric(float[] nPos) {
		int px = (int) Math.floor((nPos[0] - nLeftBorder) / d);
		int py = (int) Math.floor((nTopBorder - nPos[1]) / d);
		if ((px < 0) || (px >= rWidth) || (py < 0) || (py >= rHeight))
			return rSize;
		else
			return getIndexPixel(px, py);
	}

	/**
	 * Computes the position of the assigned pixel in the numeric space of another
	 * raster and returns the corresponding index in that other raster.
	 * 
	 * @param x      horizontal pixel coordinate
	 * @param y      vertical pixel coordinate
	 * @param source other raster
	 * @return position index in the other raster
	 */
	int getClosestSource(int x, int y, URaster source) {
		return source.getIndexNumeric(getNumericPosition(getIndexPixel(x, y)));
	}

	/**
	 * Computes the position of the assigned pixel in the numeric space of another
	 * raster and returns the corresponding index in that other raster.
	 * 
	 * @param i      index position of the pixel
	 * @param source other raster
	 * @return position index in the other raster
	 */
	int getClosestSource(int i, URaster source) {
		return source.getIndexNumeric(getNumericPosition(i));
	}

	/**
	 * Get the numeric overlap of another source raster with this raster.
	 * 
	 * @param source the other raster.
	 * @return int rx, ry, rwidth and rheight
	 */
	int[] getNumericOverlap(URaster source) {
		// Result is x, y, width and height in pixels of the intersection with the source area. The
		// width counts both corner pixels, e.g. corners at x 10 and 19 give 10. A corner outside
		// this window yields index rSize, and its coordinates then lie outside the window. The
		// bottom right corner is the outer edge of its pixel, so it is looked up half a pixel inside.
		double srcTop = source.getTopLeft()[1];
		double srcBottom = source.getBottomRight()[1];
		double srcLeft = source.getTopLeft()[0];
		double srcRight = source.getBottomRight()[0];
		double ovlTop = srcTop < nTopBorder ? srcTop : nTopBorder;
		double ovlLeft = srcLeft > nLeftBorder ? srcLeft : nLeftBorder;
		double ovlBottom = srcBottom > nBottomBorder ? srcBottom : nBottomBorder;
		double ovlRight = srcRight < nRightBorder ? srcRight : nRightBorder;
		int[] ovl = new int[4];
		int iOvlTopLeft = getIndexNumeric(ovlLeft, ovlTop);
		int iOvlBottomRight = getIndexNumeric(ovlRight - d / 2, ovlBottom + d / 2);
		ovl[0] = getRx(iOvlTopLeft);
		ovl[1] = getRy(iOvlTopLeft);
		ovl[2] = getRx(iOvlBottomRight) - ovl[0] + 1;
		ovl[3] = getRy(iOvlBottomRight) - ovl[1] + 1;
		return ovl;
	}

	/**
	 * Returns the index for arrays of the pixel in the pixel-space. No error is
	 * done for out of range coordinates.
	 * 
	 * @param rx x coordinate of the pixel in the rendered window
	 * @param ry y coordinate of the pixel in the rendered window
	 * @return the position index in the array
	 */
	int getIndexPixel(int rx, int ry) {
		// Row-major. With width 640, (3, 2) gives 1283.
		return ry * rWidth + rx;
	}

	/**
	 * Get the pixel's x position (horizontal pixel coordinate, the width) in the
	 * pixel-space. No error is done for out of range index position.
	 * 
	 * @param i the position index in the array
	 * @return rx x coordinate of the pixel in the rendered window
	 */
	int getRx(int i) {
		// Same as i % rWidth for non-negative i. With width 640, 1283 gives 3.
		return i - ((i / rWidth) * rWidth);
	}

	/**
	 * Get the pixel's y position (vertical pixel coordinate, the height) in the
	 * pixel-space. No error is done for out of range index position.
	 * 
	 * @param i the position index in the array
	 * @return ry y coordinate of the pixel in the rendered window
	 */
	int getRy(int i) {
		return i / rWidth;
	}

	/**
	 * Returns the position numerically. No error is done for out of range
	 * coordinates.
	 * 
	 * @param i the position index in the array
	 * @return position in the array as double array with two values [0] and [1].
	 */
	double[] getNumericPosition(int i) {
		// Uses the pixel centre (+0.5). The result is the shared buffer n, overwritten by the next
		// call. Example: left -2, d 0.01, px 0 gives x -1.995.
		int py = i / rWidth;
		int px = i - (rWidth * py);
		n[0] = nLeftBorder + (px + 0.5) * d;
		n[1] = nTopBorder - (py + 0.5) * d;
		return n;
	}

	/**
	 * Returns the position numerically. No error is done for out of range
	 * coordinates.
	 * 
	 * @param px x coordinate of the pixel in the rendered window
	 * @param py y coordinate of the pixel in the rendered window
	 * @return position in the array as double array with two values [0] and [1].
	 */
	public double[] getNumericPosition(int px, int py) {
		n[0] = nLeftBorder + (px + 0.5) * d;
		n[1] = nTopBorder - (py + 0.5) * d;
		return n;
	}

	/**
	 * Returns the numeric x value of a pixel position. Only corresponding to
	 * getNumericPosition(int x, int y)
	 * 
	 * @param px x pixel coordinate
	 * @return double x numeric x coordinate
	 */
	protected double getNumericPositionX(int px) {
		return nLeftBorder + (px + 0.5) * d;
	}

	/**
	 * Returns the numeric y value of a pixel position. Only corresponding to
	 * getNumericPosition(int x, int y)
	 * 
	 * @param py y pixel coordinate
	 * @return double y numeric y coordinate
	 */
	protected double getNumericPositionY(int py) {
		return nTopBorder - (py + 0.5) * d;
	}

	public int getRasterWidth() {
		return rWidth;
	}

	public int getRasterHeight() {
		return rHeight;
	}

	int getRasterSize() {
		return rSize;
	}

	/* ------------------------------- property access ------------------------------- */

	/**
	 * Raster filling status
	 * 
	 * @return computaton progress in a float value between 0.f and 1.f
	 */
	public float getComputationProgress() {
		// lp divided by width*height. On 400x300, lp 60000 gives 0.5.
		return ((float) lp) / (rSize - 1);
	}

	boolean isSameDimensions(URaster rasterToCheck) {
		return (rasterToCheck.getRasterWidth() == getRasterWidth())
				&& (rasterToCheck.getRasterHeight() == getRasterHeight());
	}

	/**
	 * @return the nCenter of the raster, the central point of the displayed area in
	 *         the Gauss-plane
	 */
	public double[] getnCenter() {
		// Returns the internal array. Writing to it skips setCorners, so the corners and borders
		// stay unchanged.
		return this.nCenter;
	}

	/**
	 * @param nCenter the new nCenter position of this raster
	 */
	public void setnCenter(double[] nCenter) {
		// Copies the values, so the caller's array is not kept.
		this.nCenter[0] = nCenter[0];
		this.nCenter[1] = nCenter[1];
		setCorners();
	}

	/**
	 * @return the d (width of a raster pixel in numeric dimensions)
	 */
	public double getd() {
		return this.d;
	}

	/**
	 * @return the nWidth
	 */
	public double getnWidth() {
		return this.nWidth;
	}

	/**
	 * @return the nHeight
	 */
	public double getnHeight() {
		return this.nHeight;
	}

	/**
	 * @return the top left corner in numeric space
	 */
	double[] getTopLeft() {
		// Internal array, updated in place whenever setCorners runs.
		return this.topLeft;
	}

	/**
	 * @return the bottom right corner in numeric space
	 */
	double[] getBottomRight() {
		return this.bottomRight;
	}

	/**
	 * Set the width in numeric dimension. The height is computed from the ratio of
	 * the pixel window.
	 * 
	 * @param nWidth width of the rendered area
	 */
	public void setnWidth(double nWidth) {
		this.nWidth = nWidth;
		// Keeps the pixel aspect ratio. Width 4 on 400x300 gives height 3.
		this.nHeight = nWidth / rWidth * rHeight;
		setCorners();
	}

	public String toString() {
		String ret = "org.c.tfyh.";
		if (this instanceof UColorRaster)
			ret += "UColorRaster";
		else if (this instanceof UFloatRaster)
			ret += "UFloatRaster";
		else if (this instanceof UComplexRaster)
			ret += "UComplexRaster";
		else if (this instanceof URasterView)
			ret += "URasterView";
		ret += ", " + rWidth + "x" + rHeight + ", " + UFormatter.format(nCenter, DataType.COMPLEX);
		return ret;
	}
}
