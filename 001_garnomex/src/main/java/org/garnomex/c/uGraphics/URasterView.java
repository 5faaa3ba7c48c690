package org.garnomex.c.uGraphics;

import org.garnomex.c.uUtils.Calc;

/**
 * Extends the URaster by adding a phi and theta perspective to convert the two
 * dimensional image (e.g. an equation) into a three dimensional object, which
 * then can be viewed from any side. Alternatively the surface vectors of the
 * base raster can be computed.
 */
public class URasterView extends URaster {

  /**
   * the raster the view relates to.
   */
  private final UFloatRaster fRaster;
  private final int size;
  public static final int MODE_SURFACE_VECTOR = 1;
  private double phi = 0;
  private double theta = 0;
  private float dSpectator = 100f;
  private boolean isSurface = false;
  private boolean isRotation = false;

  private final float[][] array;

  /**
   * Constructor, which takes the center and width of the base raster and
   * allocates the view data.
   * 
   * @param fRaster
   *          the base raster
   */
  public URasterView(UFloatRaster fRaster) {
    super(fRaster.getRasterWidth(), fRaster.getRasterHeight());
    size = getRasterSize();
    setnCenter(fRaster.getnCenter());
    setnWidth(fRaster.getnWidth());
    this.fRaster = fRaster;
    // One entry more than getRasterSize(); clear() resets all of them, the entry at index size
    // included.
    array = new float[size + 1][3];
  }

  /**
   * Clear the View.
   */
  public void clear() {
    for (int i = 0; i <= size; i++) {
      array[i][0] = 0;
      array[i][1] = 0;
      array[i][2] = 0;
    }
  }

  /**
   * Compute the surface vector from the base raster. It will be placed into the
   * local array, not into the image plane.
   */
  public void computeSurfaceVector() {
    // With differing dimensions nothing is computed, and both the data and the mode flags stay as
    // they were.
    if (!fRaster.isSameDimensions(this))
      return;

    // Center and width are copied again, so the view follows the base raster's current settings,
    // not those seen at construction.
    setnCenter(fRaster.getnCenter());
    setnWidth(fRaster.getnWidth());

    // Row 0 and column 0 get no vector of their own: lp starts at the first entry of row 1, and
    // point (x, y) sits at index y * width + x.
    lp = getRasterWidth();
    double[] vxz = new double[3];
    double[] vy = new double[3];
    double[] vxyz = new double[3];
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    // If keepGoing is cleared during the loop, the remaining rows are skipped at the next row
    // start; a row already started always completes.
    keepGoing = true;
    for (int y = 1; y < pHeight; y++) {
      fRaster.getNumericPosition3D(vxz, 0, y, lp);
      // Step over column 0, which only supplies the left neighbour; with width 4, point (1, 1)
      // then lands at lp = 5.
      lp++;
      if (keepGoing) {
        for (int x = 1; x < pWidth; x++) {
          fRaster.getNumericPosition3D(vy, x, y, lp);
          fRaster.getNumericPosition3D(vxyz, x, y - 1, lp - pWidth);
          Calc.vvs(vxyz, vy);
          Calc.vvs(vxz, vy);
          Calc.vnvxp(vxyz, vxz, array[lp]);
          // extend raster by one row to the left
          if (x == 1) {
            // Column 0 copies the vector of column 1; with width 4, index 5 is copied to index 4.
            array[lp - 1][0] = array[lp][0];
            array[lp - 1][1] = array[lp][1];
            array[lp - 1][2] = array[lp][2];
          }
          // extend raster by one row to the top
          if (y == 1) {
            // Row 0 copies row 1 in the same way; with width 4, index 5 is copied to index 1.
            array[lp - pWidth][0] = array[lp][0];
            array[lp - pWidth][1] = array[lp][1];
            array[lp - pWidth][2] = array[lp][2];
          }

          // the current point becomes the left neighbour of the next one.
          vxz[0] = vy[0];
          vxz[1] = vy[1];
          vxz[2] = vy[2];
          lp++;
        }
      } else
        y = pHeight;
    }
    // The corner (0, 0) is written by neither copy, so it takes the value of (1, 0), which the row
    // 0 copy has already filled.
    array[0][0] = array[1][0];
    array[0][1] = array[1][1];
    array[0][2] = array[1][2];

    // The two modes exclude each other, because the array holds only the result computed last.
    isSurface = true;
    isRotation = false;
  }

  /**
   * Compute the phi and theta perspective of the view and support the result
   * array for the actual image.
   * 
   * @param phi
   *          perspective angle in the horizontal plane, in radians.
   * @param theta
   *          perspective angle in the vertical plane, in radians. It is limited
   *          to the range from 0 to almost Pi.
   * @param dSpectator
   *          distance of spectator (in a schematic model) in czm
   */
  public void computeView(float phi, float theta, float dSpectator) {
    // With differing dimensions nothing is computed, and both the data and the mode flags stay as
    // they were.
    if (!fRaster.isSameDimensions(this))
      return;

    setnCenter(fRaster.getnCenter());
    setnWidth(fRaster.getnWidth());

    // Unlike the surface mode, every point is computed here, row 0 and column 0 included.
    lp = 0;
    double phiN = Calc.normPhi(phi);
    double thetaN = theta;
    if (thetaN < 0.0)
      thetaN = 0.0;
    // Theta is clamped to the range from 0 to just below Pi, and the clamped and normalized angles
    // are the ones stored.
    if (thetaN > 3.1412784421930557)
      thetaN = 3.1412784421930557;
    this.phi = phiN;
    this.theta = thetaN;
    this.dSpectator = dSpectator;

    // theta rotation is around the x axis, phi rotation around the z axis. The
    // sequence of the matrix multiplication is important.

    double sTs = Math.sin(thetaN);
    double cTs = Math.cos(thetaN);
    double sPs = Math.sin(phiN);
    double cPs = Math.cos(phiN);
    // At phi = theta = 0 this matrix is the identity, so the view equals the base positions; at
    // theta = 0 it only turns x and y by phi and leaves z unchanged.
    double[][] mRxz = { { cPs, -sPs * cTs, -sPs * sTs },
        { sPs, cPs * cTs, cPs * sTs }, { 0d, -sTs, cTs } };

    // The pivot is the raster center at z = 0: each position is shifted to it, rotated and shifted
    // back.
    double[] vc = new double[] { getnCenter()[0], getnCenter()[1], 0 };
    double[] vxyz = new double[3];

    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    keepGoing = true;
    for (int y = 0; y < pHeight; y++) {
      if (keepGoing) {
        for (int x = 0; x < pWidth; x++) {
          fRaster.getNumericPosition3D(vxyz, x, y, lp);
          Calc.vvs(vxyz, vc);// vxyz now is x-xc, y-yc, z 
          Calc.vvmp(vxyz, mRxz); // vxy now is rotated
          Calc.vva(vxyz, vc);
          array[lp][0] = (float) vxyz[0];
          array[lp][1] = (float) vxyz[1];
          array[lp][2] = (float) vxyz[2];
          lp++;
        }
      } else
        y = pHeight;
    }

    isSurface = false;
    isRotation = true;
  }

  
  /**
   * Compute and return from the rotated data the minimum and the maximum value
   * in the give coordinate index.
   * 
   * @param index 0 for x, 1 for y, 2 for z.
   * @return a new float [2] array with the min in [0] and the max in [1], or
   *         null, if the view is not a rotated image.
   */
  public float[] getMinMax(int index) {
    // Surface vectors give null, so the range only ever covers rotated positions; index must be 0,
    // 1 or 2.
    if (!isRotation) return null;
    int i = 0;
    float min = Float.MAX_VALUE;
    // Negative MAX_VALUE is used, not Float.MIN_VALUE, which is the smallest positive float. An
    // empty raster returns {MAX_VALUE, -MAX_VALUE}.
    float max = -Float.MAX_VALUE;
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    for (int y = 0; y < pHeight; y++) {
      for (int x = 0; x < pWidth; x++) {
        float val = array[i][index];
        if (val < min) min = val;
        if (val > max) max = val;
          i++;
      }
    }
    return new float[]{min,max};
  }

  
  /**
   * @param i
   *          the lexicographical index in the view raster. Get the data from
   *          the left to right, then from top to bottom.
   * @return the computed view data, a float vector
   */
  public float[] get(int i) {
    return array[i];
  }

  /**
   * Get the float vector array of the View vector at (x,y).
   * 
   * @param x
   *          to the right
   * @param y
   *          to the bottom
   * @return the float vector. array[0] is for x, array[1] for y, array[2] for
   *         z.
   */
  public float[] get(int x, int y) {
    // x is not checked against the width, so x >= width reads from the next row.
    int i = y * this.getRasterWidth() + x;
    return array[i];
  }

  /**
   * @return the normalized phi angle of view in the horizontal plane, in
   *         radians.
   */
  public double getPhi() {
    return this.phi;
  }

  /**
   * @return scalar distance of spectator to image, in czm.
   */
  public float getdSpectator() {
    return this.dSpectator;
  }

  /**
   * @return the theta angle of view in the vertical plane, in radians.
   */
  public double getTheta() {
    return this.theta;
  }

  /**
   * @return a flag indicating whether this view is a surface view. Note, that
   *         the mode can only be changed by recomputing the view.
   */
  public boolean isSurface() {
    return isSurface;
  }

  /**
   * @return whether the view is a rotated image.
   */
  public boolean isRotation() {
    return isRotation;
  }

}
