package org.garnomex.c.jack;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * An abstract class for a raster. A raster is defining the range of a
 * CPanel (mathematically, the center and the column / line dimensions are
 * belonging to the model view), the resolution, which pixel is taken at
 * which position, and mapping, i.e. how to develop colors for this range of
 * values.
 */
public abstract class URaster {

  /**
   * An enum that select the mapping mode of the raster.
   */
  public enum MappingMode implements ItemFactory.Item {
    /**
     * Take the absolute value of the mapped complex number for which the
     * color shall be determined.
     */
    CPX_ABS,
    /**
     * Take the phi part of a polar coordinate for the mapped complex
     * number for which the color shall be determined.
     */
    CPX_PHI,
    /**
     * Take the real part of the mapped complex number for which the color
     * shall be determined.
     */
    CPX_REAL,
    /**
     * Take the imaginary part of the mapped complex number for which the
     * color shall be determined.
     */
    CPX_IMAGINARY,
    /**
     * Take a counter value for a finite iteration process as value of the
     * mapping.
     */
    ITERATION_COUNT,
    /**
     * Take the real number value for which the color shall be determined
     * from a linear behavior.
     */
    REAL_LINEAR,
    /**
     * Take the real number value for which the color shall be determined
     * from a logarithmic behavior.
     */
    REAL_LOGARITHMIC;

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;
    private final String name;
    private final boolean isComplex;

    /**
     * Constructor registers the set as this enum in general.
     */
    private MappingMode() {
      // The lower-case constant name is used both for the "cpx" prefix test and in the enum id.
      this.name = this.name().toLowerCase();
      set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(),
              false);
      // name of complexes starts with "cpx"
      this.isComplex = this.name.startsWith("cpx");
      attr = ItemFactory.getInstance().new EFAttributes(this, null); 
    }

    public boolean isComplex(){ return isComplex; }
    
    /**
     * @see org.garnomex.c.jack.ItemFactory.Item#getEnumId()
     */
    @Override
    public String getEnumId() {
      // The id is the registered set name, a dot and the lower-case constant name, e.g.
      // "...cpx_abs" for CPX_ABS.
      return set.getName() + "." + name;
    }

    /**
     * @see org.garnomex.c.jack.ItemFactory.Item#getSet()
     */
    @Override
    public ItemFactory.EFSet getSet() {
      return set;
    }

    /**
     * @see org.garnomex.c.jack.ItemFactory.Item#getKinValues()
     */
    @Override
    public ItemFactory.Item[] getKinValues() {
      // getDeclaringClass returns the enum type even for a constant with its own class body, so
      // all seven constants are returned.
      return this.getDeclaringClass().getEnumConstants();
    }
    
    /**
     * @see org.garnomex.c.jack.ItemFactory.Item#getDefaultDefinition()
     */
    @Override
    public String getDefaultDefinition(){
      return attr.getDefaultDefinition();
    }

    /**
     * @see org.garnomex.c.jack.ItemFactory.Item#getIcon(org.garnomex.c.jack.Jack,
     *      int, boolean)
     */
    @Override
    public UImageIF getIcon(Jack jack, int scriptPx, boolean enabled) {
      return attr.getIcon(jack, scriptPx, enabled);
    }
           
  }

  /**
   * Shared reference point 0/0 for phi(); it is only read, and changing it would shift every phi()
   * result.
   */
  private static final Pixel ORIGIN = new Pixel(0, 0);

  /**
   * Helper class for pixel computation.
   */
  public static class Pixel {
    private int x;
    private int y;

    /**
     * A Pixel uses integer x/y data.
     * 
     * @param x
     * @param y
     */
    public Pixel(int x, int y) {
      this.x = x;
      this.y = y;
    }

    /**
     * Helper to allow fast reuse instead of allocation.
     * 
     * @param x
     *          new X position
     * @param y
     *          new Y position
     */
    public void set(int x, int y) {
      this.x = x;
      this.y = y;
    }

    /**
     * Helper to allow fast reuse instead of allocation.
     * 
     * @param p
     *          new Pixel position
     */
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

    /**
     * This subtraction creates a new Pixel, instead of modifying the second
     * data.
     * 
     * @param reference
     *          to subtract
     * @return new Pixel
     */
    public Pixel minus(Pixel reference) {
      return new Pixel(this.x - reference.x, this.y - reference.y);
    }

    public Pixel plus(Pixel reference) {
      return new Pixel(this.x + reference.x, this.y + reference.y);
    }

    /**
     * Subtract a Pixel from the data.
     * 
     * @param b
     *          to subtract
     */
    public void subtract(Pixel b) {
      this.set(x - b.x, y - b.y);
    }

    /**
     * Add a Pixel to the data.
     * 
     * @param b
     *          to add
     */
    public void add(Pixel b) {
      this.set(x + b.x, y + b.y);
    }

    /**
     * The distance between the data and another pixel.
     * 
     * @param reference
     *          for distance
     * @return distance in pixel
     */
    public double distance(Pixel reference) {
      // The differences are taken as double so the squares cannot overflow int.
      double dx = x - reference.x;
      double dy = y - reference.y;
      return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Set the center of two Pixel objects.
     * 
     * @param p1
     *          first Pixel
     * @param p2
     *          second pixel
     */
    public void setCenter(Pixel p1, Pixel p2) {
      set((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    /**
     * Scale the pixel relative to 0/0 linearly with a factor.
     * 
     * @param scaleFactor
     */
    public Pixel scale(double scaleFactor) {
      // Modifies this pixel in place and truncates toward zero, e.g. x=3 or x=-3 with factor 0.5
      // gives 1 or -1; returns this for chaining.
      x = (int) (x * scaleFactor);
      y = (int) (y * scaleFactor);
      return this;
    }

    /**
     * The x coordinate difference between this pixel and the reference
     * pixel.
     * 
     * @param reference
     *          for difference
     * @return x coordinate difference.
     */
    public int dx(Pixel reference) {
      return x - reference.x;
    }

    /**
     * The y coordinate difference between this pixel and the reference
     * pixel.
     * 
     * @param reference
     *          for difference
     * @return y coordinate difference.
     */
    public int dy(Pixel reference) {
      return this.y - reference.y;
    }

    /**
     * phi difference between two Pixels
     * 
     * @param reference
     *          for difference
     * @param origin
     *          in absolute coordinates for difference
     * @return phi difference in radian
     */
    public double dPhi(Pixel reference, Pixel origin) {
      // The difference is not normalised, so it can lie anywhere in (-2π, 2π).
      return this.phi(origin) - reference.phi(origin);
    }

    /**
     * phi difference between this pixel and a reference with respect to the
     * origin.
     * 
     * @param reference
     *          for difference
     * @return phi difference in radian
     */
    public double dPhi(Pixel reference) {
      return this.phi() - reference.phi();
    }

    /**
     * @return phi of this Pixel [rad], respect to 0/0
     */
    public double phi() {
      return phi(ORIGIN);
    }

    /**
     * @param origin
     *          in absolute coordinates for difference
     * @return phi of this Pixel [rad], respect to a given origin
     */
    public double phi(Pixel origin) {
      // Screen y grows downward, so origin.y - y makes "up" positive. Example: (0,-1) against 0/0
      // gives atan2(1,0) = π/2. The range is (-π, π].
      return Math.atan2(origin.y - this.y, this.x - origin.x);
    }

    @Override
    public String toString() {
      return "[" + x + "," + y + "]";
    }
  }

  /**
   * Numeric center; setnCenter copies into it, so the array itself is never replaced.
   */
  private final double[] nCenter = new double[2];
  /**
   * Numeric width of one pixel, nWidth / rWidth; setnWidth keeps pixels square so it applies to
   * both axes.
   */
  private double d; // space point size (both x and y)
  private double nLeftBorder; // upper left corner
  private double nTopBorder; // upper left corner
  private double nRightBorder; // lower right corner
  private double nBottomBorder; // lower right corner
  /**
   * Returned by reference from getTopLeft and getBottomRight and updated in place by setCorners.
   */
  private final double[] topLeft = new double[] { 0d, 0d };
  // nLeftBorder nTopBorder
  private final double[] bottomRight = new double[] { 0d, 0d };
  // nRightBorder nBottomBorder
  private double nWidth;
  private double nHeight;
  private final int rWidth; // in no. of pixel
  private final int rHeight; // in no. of pixel
  /**
   * One more than the pixel count; getIndexNumeric returns rSize for a point outside, which is
   * above every valid index 0..w*h-1.
   */
  private final int rSize;
  /**
   * Shared result buffer of getNumericPosition; every call overwrites it, so copy the values
   * before the next call.
   */
  private final double[] n = new double[2];
  int lp; // last processed point in raster
  /**
   * Volatile so that terminateComputation from another thread is seen by the computing loop.
   */
  volatile boolean keepGoing; // can be reset to stop the
  // dynamics engine

  /**
   * Constructor, presetting the raster size.
   * 
   * @param rasterWidth
   *          [Pixel]
   * @param rasterHeight
   *          [Pixel]
   */
  URaster(int rasterWidth, int rasterHeight) {
    rWidth = rasterWidth;
    rHeight = rasterHeight;
    // Example: 4x3 pixels give rSize 13.
    rSize = rasterWidth * rasterHeight + 1;
    // lp starts at w*h, so getComputationProgress reports 1 before any computation.
    lp = rSize - 1;
  }

  /**
   * Terminate the calculation.
   */
  public void terminateComputation() {
    keepGoing = false;
  }

  /**
   * Must run after any change to center or width. Example: center 0/0, nWidth 4, 400x300 pixels
   * give d 0.01, nHeight 3, left -2, top 1.5, right 2, bottom -1.5.
   */
  private void setCorners() {
    d = nWidth / rWidth;
    // top left
    nLeftBorder = nCenter[0] - (nWidth / 2d);
    // Numeric y points upward, so the top border is above the center.
    nTopBorder = nCenter[1] + (nHeight / 2d);
    // bottom right
    nRightBorder = nCenter[0] + (nWidth / 2d);
    nBottomBorder = nCenter[1] - (nHeight / 2d);

    // for GUI
    topLeft[0] = nLeftBorder;
    topLeft[1] = nTopBorder;
    bottomRight[0] = nRightBorder;
    bottomRight[1] = nBottomBorder;
  }

  // ......................... Numeric space tiling and pixel index ..............
  // handling

  // for a double position
  private int getIndexNumeric(double[] nPos) {
    return getIndexNumeric(nPos[0], nPos[1]);
  }

  // for a double position
  int getIndexNumeric(double nx, double ny) {
    // Math.floor rounds toward negative infinity, so a point left of or above the border maps to
    // a negative column or row.
    int px = (int) Math.floor((nx - nLeftBorder) / d);
    // Rows are counted downward from the top border.
    int py = (int) Math.floor((nTopBorder - ny) / d);
    if ((px >= 0) && (px < rWidth) && (py >= 0) && (py < rHeight))
      return getIndexPixel(px, py);
    else
      return rSize;
  }

  // for the x-axis only
  int getXIndexNumeric(double nx) {
    // Unlike the 2D lookup, this clamps to 0..rWidth-1 instead of returning rSize.
    int px = (int) ((nx - nLeftBorder) / d);
    if (px < 0)
      return 0;
    if (px >= rWidth)
      return rWidth - 1;
    return px;
  }

  // for a float position
  int getIndexNumeric(float[] nPos) {
    int px = (int) Math.floor((nPos[0] - nLeftBorder) / d);
    int py = (int) Math.floor((nTopBorder - nPos[1]) / d);
    if ((px >= 0) && (px < rWidth) && (py >= 0) && (py < rHeight))
      return getIndexPixel(px, py);
    else
      return rSize;
  }

  /**
   * Returns source.getRasterSize() when the center of pixel x/y lies outside the source. It
   * overwrites this raster's shared buffer n.
   */
  int getClosestSource(int x, int y, URaster source) {
    return source.getIndexNumeric(getNumericPosition(getIndexPixel(x, y)));
  }

  int getClosestSource(int i, URaster source) {
    return source.getIndexNumeric(getNumericPosition(i));
  }

  /**
   * Return the overlap area between the source raster and the current raster
   * boundaries (width, height and center). The calculation will look for the
   * corners of the overlap area.
   * 
   * @param source
   *          reference
   * @return overlap pixel data: x, y, width, height
   */
  int[] getNumericOverlap(URaster source) {
    // l-t upper left point of overlap
    double srcTop = source.getTopLeft()[1];
    double srcBottom = source.getBottomRight()[1];
    double srcLeft = source.getTopLeft()[0];
    double srcRight = source.getBottomRight()[0];
    // The overlap is the smallest top, largest left, largest bottom and smallest right of both
    // rasters.
    double ovlTop = (srcTop < nTopBorder) ? srcTop : nTopBorder;
    double ovlLeft = (srcLeft > nLeftBorder) ? srcLeft : nLeftBorder;
    double ovlBottom = (srcBottom > nBottomBorder) ? srcBottom : nBottomBorder;
    double ovlRight = (srcRight < nRightBorder) ? srcRight : nRightBorder;
    int[] ovl = new int[4];
    int iOvlTopLeft = getIndexNumeric(ovlLeft, ovlTop);
    int iOvlBottomRight = getIndexNumeric(Math.min(ovlRight, nRightBorder - d / 2d),
            Math.max(ovlBottom, nBottomBorder + d / 2d));
    ovl[0] = getRx(iOvlTopLeft);
    ovl[1] = getRy(iOvlTopLeft);
    // +1 because both corner pixels belong to the overlap.
    ovl[2] = getRx(iOvlBottomRight) - ovl[0] + 1;
    ovl[3] = getRy(iOvlBottomRight) - ovl[1] + 1;
    return ovl;
  }

  // ............................... Raster center and tiling handling .........
  // access

  // for a raster position
  int getIndexPixel(int rx, int ry) {
    // Row-major index. Example: rWidth 400, rx 5, ry 2 gives 805.
    return ry * rWidth + rx;
  }

  int getRx(int i) {
    // Same as i % rWidth for non-negative i.
    return i - ((i / rWidth) * rWidth);
  }

  int getRy(int i) {
    return i / rWidth;
  }

  // for a raster position, from a raster index
  double[] getNumericPosition(int i) {
    int py = i / rWidth;
    int px = i - (rWidth * py);
    // The 0.5 offset puts x at the middle of the pixel column.
    n[0] = nLeftBorder + (px + 0.5) * d;
    n[1] = nTopBorder - (py + 0.5) * d;
    return n;
  }

  // for a raster position, from raster coordinates
  double[] getNumericPosition(int px, int py) {
    n[0] = nLeftBorder + (px + 0.5) * d;
    n[1] = nTopBorder - (py + 0.5) * d;
    return n;
  }

  // for the x-axis only
  protected double getNumericPositionX(int px) {
    return nLeftBorder + (px + 0.5) * d;
  }

  // for the y-axis only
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

  /**
   * Returns the ratio of the last processed pixel of this raster, over the
   * dim of the raster.
   * 
   * @return 0..1 ratio
   */
  public float getComputationProgress() {
    // Fraction lp / (w*h). Example: 400x300 with lp 60000 gives 0.5. For an empty raster this is
    // 0f/0, i.e. NaN.
    return (float) lp / (rSize - 1);
  }

  /**
   * Compares pixel dimensions only, not the numeric range.
   */
  boolean isSameDimensions(URaster rasterToCheck) {
    return rasterToCheck.getRasterWidth() == getRasterWidth()
            && rasterToCheck.getRasterHeight() == getRasterHeight();
  }

  /**
   * Writing into the returned array does not recompute the corners; use setnCenter for that.
   */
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

  public double getnHeight() {
    return nHeight;
  }

  double[] getTopLeft() {
    return topLeft;
  }

  double[] getBottomRight() {
    return bottomRight;
  }

  public void setnWidth(double nWidth) {
    this.nWidth = nWidth;
    // Height follows the pixel aspect ratio. Example: nWidth 4 at 400x300 gives nHeight 3.
    nHeight = nWidth / rWidth * rHeight;
    setCorners();
  }

  @Override
  public String toString() {
    String ret = this.getClass().getSimpleName();
    ret += ", " + rWidth + "x" + rHeight + ", "
            + UFormatter.format(nCenter, DataType.COMPLEX);
    return ret;
  }

}
