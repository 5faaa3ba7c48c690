package org.garnomex.c.jack;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Maps between a pixel raster of rWidth x rHeight and a rectangle of numeric (complex plane)
 * values. Pixel rows count downward while numeric y grows upward. Pixels are square with side d.
 */
public abstract class URaster {

    public enum MappingMode implements ItemFactory.Item {
	
	CPX_ABS, CPX_PHI, CPX_REAL, CPX_IMAGINARY, ITERATION_COUNT, REAL_LINEAR, REAL_LOGARITHMIC;
	
	private final ItemFactory.EFSet set;
	private final ItemFactory.EFAttributes attr;
	private final String name;
	private final boolean isComplex;

	/**
	 * Runs once per constant. The lower-case constant name feeds both isComplex and getEnumId,
	 * e.g. "cpx_abs".
	 */
	private MappingMode() {
	    this.name = name().toLowerCase();
	    this.set = ItemFactory.getInstance().registerSet(this, this.getClass()
		    .getSimpleName(), false);
	    // True exactly for the CPX_ constants, because the name is lower-cased first.
	    this.isComplex = name.startsWith("cpx") ? true : false;
	    this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
	}
	
	public boolean isComplex( ){
	    return isComplex;
	}

	@Override
	public String getEnumId() {
	    return set.getName() + "." + name;
	}

	@Override
	public ItemFactory.EFSet getSet() {
	    return set;
	}

	@Override
	public ItemFactory.Item[] getKinValues() {
	    // Returns every constant of this enum, not just the complex or real ones.
	    return getDeclaringClass().getEnumConstants();
	}

	@Override
	public String getDefaultDefinition() {
	    return attr.getDefaultDefinition();
	}

	@Override
	public UImageIF getIcon(Jack jack, int size, boolean shaded) {
	    return attr.getIcon(jack, size, shaded);
	}

    }

    /**
     * Origin used by Pixel if none is provided as a parameter. By now only
     * used in phi().
     */
    private static final Pixel ORIGIN = new Pixel(0, 0);

    /**
     * Basic class to handle integer resolution pixel positions instead of float
     * or double values.
     */
    public static class Pixel {
	private int x;
	private int y;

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

	public Pixel minus(Pixel b) {
	    return new Pixel(x - b.x, y - b.y);
	}

	public Pixel plus(Pixel b) {
	    return new Pixel(x + b.x, y + b.y);
	}

	public void subtract(Pixel b) {
	    this.set(x - b.x, y - b.y);
	}

	public void add(Pixel b) {
	    this.set(x + b.x, y + b.y);
	}

	public double distance(Pixel b) {
	    double dx = x - b.x;
	    double dy = y - b.y;
	    return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Scale both coordinates by the given factor, truncating to integer
	 * values.
	 * 
	 * @return this pixel for chaining
	 */
	public Pixel scale(double d) {
	    // The cast truncates toward zero: (3,-3) scaled by 0.5 gives (1,-1), not (1,-2).
	    x = (int) (x * d);
	    y = (int) (y * d);
	    return this;
	}

	public void setCenter(Pixel a, Pixel b) {
	    // Integer division truncates toward zero, so the center of (0,0) and (3,3) is (1,1).
	    this.set((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	public int dx(Pixel b) {
	    return x - b.x;
	}

	public int dy(Pixel b) {
	    return y - b.y;
	}

	/**
	 * The difference is not wrapped, so it can range from -2π to 2π.
	 */
	public double dPhi(Pixel b, Pixel origin) {
	    return phi(origin) - b.phi(origin);
	}

	public double dPhi(Pixel b) {
	    return phi() - b.phi();
	}

	public double phi() {
	    return phi(ORIGIN);
	}

	/**
	 * The y difference is flipped because pixel y grows downward. The angle therefore runs
	 * counter-clockwise on screen, in -π..π. A pixel at (0,-1) gives π/2 against the origin (0,0).
	 */
	public double phi(Pixel origin) {
	    return Math.atan2(origin.y - y, x - origin.x);
	}

	@Override
	public String toString() {
	    return "[" + x + "," + y + "]";
	}
    }

    private final double[] nCenter = new double[2];
    private final double[] topLeft = new double[] { 0., 0. };
    private final double[] bottomRight = new double[] { 0., 0. };

    private final int rWidth, rHeight;
    private final int rSize;
    /**
     * Shared result buffer of getNumericPosition. Every call overwrites it, so callers must read
     * or copy the values before the next call.
     */
    private final double[] n = new double[2];

    /**
     * Starts at rSize - 1, so getComputationProgress reports 1.0 until a computation sets lp.
     */
    int lp; // last updated position;

    /**
     * Volatile so that terminateComputation on another thread is seen by the computing loop.
     */
    volatile boolean keepGoing;

    private double d; // length of the numeric value of one pixel in x or y
		      // direction.

    private double nLeftBorder, nTopBorder, nRightBorder, nBottomBorder,
	    nWidth, nHeight;

    URaster(int rasterWidth, int rasterHeight) {
	super();
	rWidth = rasterWidth;
	rHeight = rasterHeight;
	// One more than the pixel count. Valid indices are 0..w*h-1, and rSize is the index returned
	// for out-of-raster positions. Example: 4x3 gives rSize 13, valid indices 0..11, out-of-bounds
	// 13.
	rSize = rasterWidth * rasterHeight + 1;
	lp = rSize - 1; // last updated position;
    }

    /**
     * Force a running computation to stop. Does not have immediate effect. Sets
     * the variable keepGoing to false.
     */
    public void terminateComputation() {
	keepGoing = false;
    }

    private void setCorners() {
	// d stays 0 until setnWidth has been called with a nonzero width. Numeric-to-pixel mapping
	// divides by d, so that call is a precondition.
	d = nWidth / rWidth;
	nLeftBorder = nCenter[0] - nWidth / 2;
	nTopBorder = nCenter[1] + nHeight / 2;
	nRightBorder = nCenter[0] + nWidth / 2;
	nBottomBorder = nCenter[1] - nHeight / 2;
	topLeft[0] = nLeftBorder;
	topLeft[1] = nTopBorder;
	bottomRight[0] = nRightBorder;
	bottomRight[1] = nBottomBorder;
    }

    /**
     * transfer a complex value to a index position. For input coordinates out
     * or raster area the out of bounds index is returned, that is the raster
     * size.
     */
    private int getIndexNumeric(double[] nPos) {
	return getIndexNumeric(nPos[0], nPos[1]);
    }

    /**
     * transfer a complex value to a index position. For input coordinates out
     * or raster area the out of bounds index is returned, that is the raster
     * size.
     */
    int getIndexNumeric(double nx, double ny) {
	// Math.floor rounds toward negative infinity. A position left of or above the border
	// therefore maps to a negative column or row.
	int px = (int) Math.floor((nx - nLeftBorder) / d);
	int py = (int) Math.floor((nTopBorder - ny) / d);
	return px < 0 || px >= rWidth || py < 0 || py >= rHeight ? rSize
		: getIndexPixel(px, py);
    }

    /**
     * Unlike getIndexNumeric, this clamps to 0..rWidth-1 instead of returning an out-of-bounds
     * value.
     */
    int getXIndexNumeric(double nx) {
	int px = (int) ((nx - nLeftBorder) / d);
	if (px < 0)
	    return 0;
	return (px >= rWidth) ? rWidth - 1 : px;
    }

    /**
     * transfer a complex value to a index position. For input coordinates out
     * or raster area the out of bounds index is returned, that is the raster
     * size.
     */
    int getIndexNumeric(float[] nPos) {
	int px = (int) Math.floor((nPos[0] - nLeftBorder) / d);
	int py = (int) Math.floor((nTopBorder - nPos[1]) / d);
	return px < 0 || px >= rWidth || py < 0 || py >= rHeight ? rSize
		: getIndexPixel(px, py);
    }

    /**
     * transfer x and y pixel positions to the index of the source raster's
     * pixel closest to this pixel's numeric position.
     */
    int getClosestSource(int x, int y, URaster source) {
	// getNumericPosition returns the shared buffer n, which is consumed at once here.
	return source.getIndexNumeric(getNumericPosition(getIndexPixel(x, y)));
    }

    /**
     * Give the source pixel's position that is the closest pixel to the input's
     * pixel position as an index of the source raster.
     */
    int getClosestSource(int i, URaster source) {
	return source.getIndexNumeric(getNumericPosition(i));
    }

    /**
     * Give the region of this raster overlapping with the source raster as
     * {x, y, width, height} in pixels.
     */
    int[] getNumericOverlap(URaster source) {
	// Clips this raster's numeric borders to the source's borders. It then maps the clipped
	// corners back to pixel indices of this raster.
	double srcTop = source.getTopLeft()[1];
	double srcBottom = source.getBottomRight()[1];
	double srcLeft = source.getTopLeft()[0];
	double srcRight = source.getBottomRight()[0];
	double ovlTop = (srcTop < nTopBorder) ? srcTop : nTopBorder;
	double ovlLeft = (srcLeft > nLeftBorder) ? srcLeft : nLeftBorder;
	double ovlBottom = (srcBottom > nBottomBorder) ? srcBottom
		: nBottomBorder;
	double ovlRight = (srcRight < nRightBorder) ? srcRight : nRightBorder;
	int[] ovl = new int[4];
	int iOvlTopLeft = getIndexNumeric(ovlLeft, ovlTop);
	int iOvlBottomRight = getIndexPixel(getXIndexNumeric(ovlRight),
		Math.min((int) ((nTopBorder - ovlBottom) / d), rHeight - 1));
	ovl[0] = getRx(iOvlTopLeft);
	ovl[1] = getRy(iOvlTopLeft);
	// Inclusive corner pixels, hence the + 1. Corners at columns 2 and 5 give a width of 4.
	ovl[2] = getRx(iOvlBottomRight) - ovl[0] + 1;
	ovl[3] = getRy(iOvlBottomRight) - ovl[1] + 1;
	return ovl;
    }

    /**
     * transfer integer pixel positions to a index position.
     */
    int getIndexPixel(int rx, int ry) {
	return ry * rWidth + rx;
    }

    /**
     * derive the x position in pixels from a position index number
     */
    int getRx(int i) {
	// Same as i % rWidth for non-negative i.
	return i - (i / rWidth) * rWidth;
    }

    /**
     * derive the y position in pixels from a position index number
     */
    int getRy(int i) {
	return i / rWidth;
    }

    /**
     * Transfer a pixel position to a double array containing x and y real
     * numeric values. If the resolution goes down to pixels, the center of the
     * pixel is returned.
     * 
     * @param i
     *            pixel index into the raster
     */
    double[] getNumericPosition(int i) {
	// Returns the pixel center: pixel (0,0) lies at nLeftBorder + d/2, nTopBorder - d/2.
	int py = i / rWidth;
	int px = i - rWidth * py;
	n[0] = nLeftBorder + (px + 0.5) * d;
	n[1] = nTopBorder - (py + 0.5) * d;
	return n;
    }

    /**
     * Transfer a pixel position to a double array containing x and y real
     * numeric values. If the resolution goes down to pixels, the center of the
     * pixel is returned.
     * 
     * @param px
     *            x position in pixels
     * @param py
     *            y position in pixels
     */
    double[] getNumericPosition(int px, int py) {
	n[0] = nLeftBorder + (px + 0.5) * d;
	n[1] = nTopBorder - (py + 0.5) * d;
	return n;
    }

    /**
     * get the needed numeric value for the x position of a pixel
     */
    protected double getNumericPositionX(int px) {
	return (nLeftBorder + (px + .5) * d);
    }

    /**
     * get the needed numeric value for the y position of a pixel
     */
    protected double getNumericPositionY(int py) {
	return (nTopBorder - (py + .5) * d);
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

    public float getComputationProgress() {
	// Example: with lp 6 and rSize 13 the progress is 0.5.
	return (float) lp / (rSize - 1);
    }

    boolean isSameDimensions(URaster rasterToCheck) {
	return (rasterToCheck.getRasterWidth() == getRasterWidth())
		&& (rasterToCheck.getRasterHeight() == getRasterHeight());
    }

    public double[] getnCenter() {
	return nCenter;
    }

    public void setnCenter(double[] nCenter) {
	this.nCenter[0] = nCenter[0];
	this.nCenter[1] = nCenter[1];
	setCorners();
    }

    public double getd() {
	return d;
    }

    public double getnWidth() {
	return nWidth;
    }

    public void setnWidth(double nWidth) {
	this.nWidth = nWidth;
	// nHeight follows from the raster's aspect ratio, so pixels stay square. Width 4.0 on 400x300
	// gives d 0.01 and nHeight 3.0.
	this.nHeight = (nWidth / rWidth) * rHeight;
	setCorners();
    }

    public double getnHeight() {
	return nHeight;
    }

    double[] getTopLeft() {
	return topLeft;
    }

    double[] getBottomRight() {
	return bottomRight;
    }

    @Override
    public String toString() {
	String ret = this.getClass().getSimpleName();
	ret += ", " + rWidth + "x" + rHeight + ", "
		+ UFormatter.format(nCenter, DataType.COMPLEX);
	return ret;
    }
}
