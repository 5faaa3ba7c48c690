package org.garnomex.c.uGraphics;

import org.garnomex.c.uUtils.Calc;

/**
 * A two dimensional raster of color data.
 */

public class UColorRaster extends URaster {

  private final static int[] ARGB_MASK       =
      { 0xFF000000, 0x00FF0000, 0x0000FF00, 0x000000FF };
  /**
   * One unit of each channel, which mixColors uses to turn a masked channel into its count and
   * back.
   */
  private final static int[] ARGB_MULTIPLIER =
      { 0x01000000, 0x00010000, 0x00000100, 0x00000001 };

  /**
   * the array with the raster data
   */
  private final int[]        array;

  /**
   * another array for 3D. This one is <null> if flat and non-null if 3D
   */
  private int[]              array3D         = null;

  /**
   * Pixel count; array indexes run 0..size, the last being the spare slot.
   */
  private final int          size;

  /**
   * Buffers for the horizons during 2D->3D projection
   */
  private int[]              topHorizon, lowHorizon;

  /**
   * buffers to make use in the inner loop
   */
  private final float[]      point           = new float[3];
  /**
   * Numeric centre as floats, refreshed by to3D before each projection.
   */
  private final float[]      nC              = new float[2];

  private float              dSpectator;

  /**
   * the 3D->2D projection object
   */
  private URasterView        rasterView;

  /**
   * Constructor
   * 
   * @param pWidth
   * @param pHeight
   */
  public UColorRaster(int pWidth, int pHeight) {
    super(pWidth, pHeight);
    size = getRasterSize();
    // One slot past the last pixel: to3DwithHorizons treats index size as the off-raster result of
    // getIndexNumeric, and a write to it stays inside the array. clear and fill never touch it.
    array = new int[size + 1];
    array[size] = 0;
  }

  /**
   * Constructor following a given raster geometry
   * 
   * @param raster
   */
  public UColorRaster(URaster raster) {
    super(raster.getRasterWidth(), raster.getRasterHeight());
    size = getRasterSize();
    array = new int[size + 1];
    array[size] = 0;
    // The new raster also takes the numeric centre and width, not only the pixel counts.
    setnCenter(raster.getnCenter());
    setnWidth(raster.getnWidth());
  }

  /**
   * Clearing the raster to transparent background
   */
  public void clear() {
    for (int i = 0; i < size; i++) {
      array[i] = 0x00000000;
    }
  }

  /**
   * Filling the whole array with a color
   * 
   * @param argb
   */
  public void fill(int argb) {
    for (int i = 0; i < size; i++) {
      array[i] = argb;
    }
  }

  /**
   * Adding shine based on brightness. If "vshade" is 0, only white shine is
   * added, otherwise surfaces facing away from the sun are shaded black.
   * 
   * @param rView
   *          view onto the shining surface
   * @param phi
   *          azimuth in rad where the sun is located.
   * @param theta
   *          angle to the zenith where the sun is located.
   * @param vshine
   *          the maximum alpha value of the shine.
   * @param vshade
   *          the maximum alpha value of the shade.
   */
  public void addShine(URasterView rView, float phi, float theta,
      int vshine, int vshade) {
    // check whether there a view possible at all
    if (!rView.isSameDimensions(this)) {
      return;
    }
    // get the unit matrix representing the direction of the sun
    float[] sun = new float[] {
        (float) (Math.cos(phi) * Math.sin(theta)),
        (float) (Math.sin(phi) * Math.sin(theta)),
        (float) Math.cos(theta) };
    // copy over the view field properites to enable looking into it
    setnCenter(rView.getnCenter());
    setnWidth(rView.getnWidth());
    int i = 0;
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    if (vshade == 0) {
      float shine;
      int color;
      for (int y = 0; y < pHeight; y++) {
        for (int x = 0; x < pWidth; x++) {
          shine = Calc.vabCosAlphaAcute(rView.get(i), sun);
          // Alpha grows with the square of shine, so vshine 200 and shine 0.5 give 50. Only the
          // low 8 bits of alpha survive the shift into the top byte.
          int alpha = (int) (vshine * shine * shine);
          color = (alpha << 24) + 0xffffff;
          array[i] = UColor.addColor(color, array[i]);
          i++;
        }
      }
    } else {
      float shine, shade;
      int color, alpha;
      for (int y = 0; y < pHeight; y++) {
        for (int x = 0; x < pWidth; x++) {
          shine = Calc.vabCosAlphaAcute(rView.get(i), sun);
          shade = Calc.vabCosAlphaNonAcute(rView.get(i), sun);
          // Surfaces facing away from the sun get black shade and the others white shine; a pixel
          // never gets both.
          if (shade > 0) {
            color = 0;
            alpha = (int) (vshade * shade * shade);
          } else {
            color = 0xffffff;
            alpha = (int) (vshine * shine * shine);
          }
          color = (alpha << 24) + color;
          array[i] = UColor.addColor(color, array[i]);
          i++;
        }
      }
    }
  }

  /*
   * 3D projection methods
   */

  /**
   * map a pixel onto the 3D array, filling the vertical up to the horizons
   * 
   * @param i
   */
  private void to3DwithHorizons(final int i) {
    int j;
    int xj, yj, oldHorizon;
    float[] rvget = rasterView.get(i);
    // Perspective factor dSpectator / (dSpectator - z): with dSpectator 10 and z 2 it is 1.25, so
    // a point 4 units from the centre lands 5 units away. z must stay below dSpectator; at equal
    // values the factor is infinite, and above it the point is mirrored through the centre.
    float flightAngleReduction = dSpectator / (dSpectator - rvget[2]);
    this.point[0] = (rvget[0] - this.nC[0]) * flightAngleReduction + this.nC[0];
    this.point[1] = (rvget[1] - this.nC[1]) * flightAngleReduction + this.nC[1];
    j = getIndexNumeric(point);
    // An index of size means the point falls outside the raster, so it is dropped.
    if (j == size) {
      return;
    }
    xj = getRx(j);
    yj = getRy(j);
    // -1 marks a column with nothing drawn yet; its first hit sets both horizons to that row.
    if (topHorizon[xj] == -1) {
      array3D[j] = array[i];
      topHorizon[xj] = yj;
      lowHorizon[xj] = yj;
      return; // take care of the first ...
    }
    // topHorizon holds the smallest and lowHorizon the largest row drawn in the column. A new
    // point paints every row from itself to the old span, so the column stays gapless. A point
    // inside the span paints nothing.
    oldHorizon = topHorizon[xj];
    if (yj < oldHorizon) {
      topHorizon[xj] = yj; // standing or hanging?
    }
    while (yj < oldHorizon) { // draw going upwards if at all
      array3D[j] = array[i];
      yj++;
      j = getIndexPixel(xj, yj);
      // Leaving the array ends the climb by jumping to the old horizon.
      if (j >= size) {
        yj = oldHorizon;
      }
    }
    oldHorizon = lowHorizon[xj];
    if (yj > oldHorizon) {
      lowHorizon[xj] = yj; // standing or hanging?
    }
    while (yj > oldHorizon) { // draw going downwards if at all
      array3D[j] = array[i];
      yj--;
      j = getIndexPixel(xj, yj);
      if (j < 0) {
        return;
      }
    }
  }

  /**
   * cleaning obscured beams: A depth complexity 2, double projected point is
   * treated.
   */
  private void clean() {
    int i;
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    int pw1 = pWidth - 1;
    for (int y = 0; y < pHeight; y++) {
      i = y * pWidth;
      for (int x = 1; x < pw1; x++) {
        i++;
        // A zero pixel between two non-zero ones takes its right neighbour, so 0xA, 0, 0xB becomes
        // 0xA, 0xB, 0xB. Only one-pixel gaps are filled, and the first and last columns are never
        // checked.
        if (array3D[i] == 0 && array3D[i - 1] != 0 && array3D[i + 1] != 0) {
          array3D[i] = array3D[i + 1]; // use a look ahead
        }
      }
    }
  }

  /**
   * following a projection on a raster, the image is copied with a perspective.
   * 
   * @param rasterView
   */
  public void to3D(URasterView rasterView) {
    int phi256;
    double phiN;
    this.rasterView = rasterView; // this is the base
    dSpectator = rasterView.getdSpectator();
    if (array3D == null) {
      array3D = new int[size + 1]; // base = parent
    }
    // array3D is reused between calls, so all size + 1 slots are cleared, the spare one included.
    for (int i = 0; i <= size; i++) {
      array3D[i] = 0; // clear the array
    }
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    // the largest of the two dimensions is the buffer size needed
    int hWidth = pWidth > pHeight ? pWidth : pHeight;
    topHorizon = new int[hWidth];
    lowHorizon = new int[hWidth];
    for (int i = 0; i < hWidth; i++) {
      topHorizon[i] = -1;
      lowHorizon[i] = -1;
    }
    // declare centerpoint buffer
    this.nC[0] = (float) getnCenter()[0];
    this.nC[1] = (float) getnCenter()[1];
    phi256 = 0; // default
    float diagonalPhi = (float) Math.atan((float) pWidth / pHeight);
    phiN = rasterView.getPhi();
    /*
     * calculate the azimuth sector (0 to 7) which defines the order of
     * iteration.
     */
    if (phiN > 2 * Math.PI - diagonalPhi) {
      phi256 = 0; // starting from the smallest values is more elegant
    } else if (phiN > 3 * Math.PI / 2 + diagonalPhi) {
      phi256 = 7;
    } else if (phiN > 3 * Math.PI / 2) {
      phi256 = 6;
    } else if (phiN > Math.PI + diagonalPhi) {
      phi256 = 5;
    } else if (phiN > Math.PI) {
      phi256 = 4;
    } else if (phiN > Math.PI - diagonalPhi) {
      phi256 = 3;
    } else if (phiN > Math.PI / 2) {
      phi256 = 2;
    } else if (phiN > diagonalPhi) {
      phi256 = 1;
    } else {
      phi256 = 0;
    }
    // ======= preset case -> now define order of iteration
    switch (phi256) {
      case 0:
        for (int y = pHeight - 1; y >= 0; y--) {
          for (int x = 0; x < pWidth; x++) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 1:
        for (int x = 0; x < pWidth; x++) {
          for (int y = pHeight - 1; y >= 0; y--) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 2:
        for (int x = 0; x < pWidth; x++) {
          for (int y = 0; y < pHeight; y++) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 3:
        for (int y = 0; y < pHeight; y++) {
          for (int x = 0; x < pWidth; x++) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 4:
        for (int y = 0; y < pHeight; y++) {
          for (int x = pWidth - 1; x >= 0; x--) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 5:
        for (int x = pWidth - 1; x >= 0; x--) {
          for (int y = 0; y < pHeight; y++) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 6:
        for (int x = pWidth - 1; x >= 0; x--) {
          for (int y = pHeight - 1; y >= 0; y--) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
        break;
      case 7:
        for (int y = pHeight - 1; y >= 0; y--) {
          for (int x = pWidth - 1; x >= 0; x--) {
            to3DwithHorizons(getIndexPixel(x, y));
          }
        }
    } // end of switch
    // eliminate double hits of a pixel
    clean();
  }

  /**
   * give an opaque color to pixels that are in the shade. This effect can be
   * called on a color raster or on a tfy raster
   * 
   * @param fRaster
   *          the depth map for the shadow (usually the water surface)
   * @param phi
   *          in rad
   * @param theta
   *          in rad
   * @param cShadow
   *          with alpha channel for the shadow colour
   * @param softRim
   *          blending distance to transparent
   */
  public void drawShadow(UFloatRaster fRaster, float phi, float theta,
      int cShadow, int softRim) {
    // theta is measured from the zenith. Near 0 the sun stands overhead and shadows vanish; at
    // PI/2 or more the sun is at or below the horizon.
    if (theta < 0.0001 * Math.PI / 2) {
      return; // ignore almost non-existant shadows
    }
    if (theta >= Math.PI / 2) {
      return; // no shadows at all
    }
    int pHeight = getRasterHeight();
    int pWidth = getRasterWidth();
    int direction = 0;
    float diagonalPhi = (float) Math.atan((float) pHeight / pWidth);
    if (phi > 2 * Math.PI - diagonalPhi) {
      direction = 0;
    } else if (phi > Math.PI + diagonalPhi) {
      direction = 3;
    } else if (phi > Math.PI - diagonalPhi) {
      direction = 2;
    } else if (phi > diagonalPhi) {
      direction = 1;
    } else {
      direction = 0;
    }
    // Height drop of the shadow line per pixel of travel, in the scaled units of fRaster. With d
    // 1, z scale 1 and theta PI/4 it is 1.
    final float dzs =
        (float) (getd() / fRaster.getZScale() / Math.tan(theta));
    if (direction == 1 || direction == 3) {
      // lower resolution in y direction, horizontal horizon
      final float dzsPy = (float) (dzs / Math.abs(Math.sin(phi)));
      float[] horizon = new float[pWidth];
      // initialize the horizon variable
      int border = direction == 1 ? 0 : pHeight - 1;
      for (int lh = 0; lh < pWidth; lh++) {
        horizon[lh] = fRaster.getScaled(getClosestSource(lh, border, fRaster));
      }
      // Construct to roll the horizon over the pixel matrix.
      // It is the height in function of the number of pixels in both direction
      // = horizontal divided by tan(phi)
      final float dy = (float) getd();
      // The horizon shears sideways by d / tan(phi) per row. With d 1 and phi PI/3 that is 0.577,
      // so it shifts one column about every 1.7 rows.
      final float dhx = (float) (dy / Math.tan(phi));
      final float sdhx = (direction == 3) ? (-dhx) : dhx; // to cast shadow
                                                          // opposite to the
                                                          // angle
      float leftmosthx = (float) getTopLeft()[1];
      float horizonLeftmostX = leftmosthx;
      // The border row that seeds the horizon and the opposite border row are never shaded. The !=
      // test needs at least two rows, or lpy never meets endPy.
      final int startPy = (direction == 1 ? 1 : pHeight - 2);
      final int endPy = (direction == 1 ? pHeight - 1 : 0);
      final int dpy = (direction == 1 ? 1 : -1);
      for (int lpy = startPy; lpy != endPy; lpy = lpy + dpy) {
        // Roll the horizon array one step to the side into the shadow direction
        horizonLeftmostX -= sdhx;
        if (sdhx > 0) {
          while (horizonLeftmostX < leftmosthx - dy) {
            System.arraycopy(horizon, 1, horizon, 0, pWidth - 1);
            horizon[pWidth - 1] =
                fRaster.getScaled(getClosestSource(getIndexPixel(pWidth - 1,
                    lpy), fRaster));
            horizonLeftmostX += dy; // as part of all for that run.
          }
        } else {
          while (horizonLeftmostX > leftmosthx + dy) {
            for (int lh = pWidth - 1; lh > 0; lh--) {
              horizon[lh] = horizon[lh - 1];
            }
            horizon[0] =
                fRaster.getScaled(getClosestSource(getIndexPixel(0, lpy), fRaster));
            horizonLeftmostX -= dy; // as part of all for that run.
          }
        }
        // draw the flat line in this row
        for (int lpx = 0; lpx < pWidth; lpx++) {
          final float zVal =
              fRaster.getScaled(getClosestSource(lpx, lpy, fRaster));
          // The horizon sinks by one step of shadow height per row; terrain rising above it
          // becomes the new, lit horizon.
          horizon[lpx] -= dzsPy;
          final int ip = getIndexPixel(lpx, lpy);
          if (zVal > horizon[lpx]) {
            horizon[lpx] = zVal; // not in shade due to shallows
          } else {
            // Only heights more than 3% under the horizon are shaded: with a horizon of 100, zVal
            // must be below 97.
            if (zVal < horizon[lpx] * 0.97) {
              // Shadow depth in rows, capped at softRim, scales the alpha: cShadow 200, softRim 4
              // and deep 2 give alpha 100. softRim must be positive, because 0 throws
              // ArithmeticException in the integer division. Only alpha bits are set, so the
              // shadow is black.
              int deep = (int) ((horizon[lpx] - zVal) / dzsPy);
              if (deep > softRim) {
                deep = softRim;
              }
              array[ip] =
                  UColor.addColor((cShadow * deep / softRim) << 24,
                      array[ip]);
            }
          }
        }
      }
    } else {
      // lower resolution in x direction, vertical horizon
      final float dzsPx = (float) (dzs / Math.abs(Math.cos(phi)));
      float[] horizon = new float[pHeight];
      // initialize the horizon variable
      int border = direction == 0 ? pWidth - 1 : 0;
      for (int lh = 0; lh < pHeight; lh++) {
        horizon[lh] = fRaster.getScaled(getClosestSource(border, lh, fRaster));
      }
      // Construct to roll the horizon over the pixel matrix.
      // It is the height in function of the number of pixels in both direction
      // = 0 * horizontal and y * tan(phi)
      final float dy = (float) getd();
      final float dhy = (float) (dy * Math.tan(phi));
      final float sdhy = (direction == 2) ? (-dhy) : dhy; // to cast shadow
                                                          // opposite to the
                                                          // angle
      float tophy = (float) getTopLeft()[1];
      float horizonTopY = tophy;
      // Same scheme walking columns: the seeding border column and the opposite one stay unshaded,
      // and at least two columns are needed.
      final int startPx = (direction == 0 ? pWidth - 2 : 1);
      final int endPx = (direction == 0 ? 0 : pWidth - 1);
      final int dpx = (direction == 0 ? -1 : 1);
      for (int lpx = startPx; lpx != endPx; lpx = lpx + dpx) {
        // Roll the horizon array one step to the side into the shadow direction
        horizonTopY -= sdhy;
        if (sdhy < 0) {
          while (horizonTopY > tophy - dy) {
            System.arraycopy(horizon, 1, horizon, 0, pHeight - 1);
            horizon[pHeight - 1] =
                fRaster.getScaled(getClosestSource(getIndexPixel(lpx,
                    pHeight - 1), fRaster));
            horizonTopY -= dy; // as part of all for that run.
          }
        } else {
          while (horizonTopY < tophy + dy) {
            System.arraycopy(horizon, 0, horizon, 1, pHeight - 1);
            horizon[0] = fRaster.getScaled(
                getClosestSource(getIndexPixel(lpx, 0), fRaster));
            horizonTopY += dy; // as part of all for that run.
          }
        }
        // draw the flat line in this row
        for (int lpy = 0; lpy < pHeight; lpy++) {
          final float zVal =
              fRaster.getScaled(getClosestSource(lpx, lpy, fRaster));
          horizon[lpy] -= dzsPx;
          final int ip = getIndexPixel(lpx, lpy);
          if (zVal > horizon[lpy]) {
            horizon[lpy] = zVal; // not in shade due to shallows
          } else {
            if (zVal < horizon[lpy] * 0.97) {
              int deep = (int) ((horizon[lpy] - zVal) / dzsPx);
              if (deep > softRim) {
                deep = softRim;
              }
              array[ip] =
                  UColor.addColor((cShadow * deep / softRim) << 24,
                      array[ip]);
            }
          }
        }
      }
    }
  }

  /**
   * clear the 3D array
   */
  public void to2D() {
    // get and getData return the flat array again; rasterView and the horizon buffers are kept.
    this.array3D = null; // leave the helper and even the rasterView.
  }

  /**
   * draw a color raster from a float-raster and a palette.
   * 
   * @param fRaster
   *          with the numeric data to be used as an index.
   * @param palette
   *          as list used to get the colors for the different values.
   */
  public void drawRaster(UFloatRaster fRaster, Palette palette) {
    int[] area = getNumericOverlap(fRaster);
    int x0 = area[0];
    int x1 = area[0] + area[2];
    int y0 = area[1];
    int y1 = area[1] + area[3];
    int i;
    for (int px = x0; px < x1; px++) {
      for (int py = y0; py < y1; py++) {
        i = getIndexPixel(px, py);
        this.array[i] =
            palette.getColor(fRaster.get(getClosestSource(i, fRaster)));
      }
    }
  }

  /**
   * Draw a horizontal function on the given float raster and starting from the
   * lower left corner.
   * 
   * @param fRaster
   * @param py
   *          line on the float raster to be used.
   * @param xn0
   *          numeric start x position
   * @param xn1
   *          numeric end x
   * @param lineWidth
   *          of the plot
   * @param color
   *          for the function and outline.
   */
  public void drawFunction(UFloatRaster fRaster, int py, float xn0, float xn1,
      float lineWidth, int color) {
    // A zero pixel size would make the step counts in drawLine unbounded.
    if (this.getd() == 0) {
      return;
    }
    int px0 = fRaster.getXIndexNumeric(xn0);
    int px1 = fRaster.getXIndexNumeric(xn1);
    // A position outside fRaster comes back as its raster size; the start then falls back to
    // column 0 and the end to the last column.
    if (px0 == fRaster.getRasterSize()) {
      px0 = 0;
    }
    if (px1 == fRaster.getRasterSize()) {
      px1 = fRaster.getRasterWidth() - 1;
    }
    double[] pFrom = new double[] { xn0, fRaster.get(px0, py) };
    double[] pTo = new double[] { 0, 0 };
    // Connects successive samples of row py; column px1 itself is not reached.
    for (int px = px0 + 1; px < px1; px++) {
      pTo[0] = fRaster.getNumericPosition(px, py)[0];
      pTo[1] = fRaster.get(px, py);
      drawLine(pFrom, pTo, lineWidth, color);
      pFrom[0] = pTo[0];
      pFrom[1] = pTo[1];
    }
  }

  /**
   * draw a numeric grid onto the tfy raster, so be able to recover the numeric
   * coordinates. For the zero line, the largest line is drawn.
   * 
   * @param tickDistance
   * @param ticksPerMain
   * @param mainWidth
   * @param tickWidth
   * @param color
   */
  public void drawGrid(float tickDistance, int ticksPerMain, float mainWidth,
      float tickWidth, int color) {
    if (tickDistance <= 0 || ticksPerMain < 1) {
      return;
    }
    if (getRasterWidth() == 0) {
      return;
    }
    double[] topLeft = getTopLeft();
    double[] bottomRight = getBottomRight();
    // Lines start at the multiple of tickDistance not above the corner coordinate, so tickDistance
    // 0.5 and 1.3 give 1.0.
    double[] topLeftGridCrossing =
        new double[] { tickDistance * Math.floor(topLeft[0] / tickDistance),
            tickDistance * Math.floor(topLeft[1] / tickDistance) };
    double tx, ty;
    // vertical lines starting from left, depending on the step size
    tx = topLeftGridCrossing[0];
    double[] pUp = new double[] { tx, topLeft[1] };
    double[] pLow = new double[] { tx, bottomRight[1] };
    // The tick count is recomputed from the position rather than incremented, so rounding absorbs
    // float drift. With ticksPerMain 5, counts 0, 5 and 10 draw main lines, so the zero line is
    // always main.
    int ticksFromZero = (int) (Math.round(Math.abs(tx / tickDistance)));
    while (tx < bottomRight[0]) {
      boolean isMain = ticksFromZero / ticksPerMain * ticksPerMain == ticksFromZero;
      float drawWidth = isMain ? mainWidth : tickWidth;
      drawLine(pUp, pLow, drawWidth, color);
      tx = tx + tickDistance;
      pUp[0] = tx;
      pLow[0] = tx;
      ticksFromZero = (int) (Math.round(Math.abs(tx / tickDistance)));
    }
    // horizontal lines starting from top, depending on the step size
    ty = topLeftGridCrossing[1];
    double[] pLeft = new double[] { topLeft[0], ty };
    double[] pRight = new double[] { bottomRight[0], ty };
    ticksFromZero = (int) (Math.round(Math.abs(ty / tickDistance)));
    // Lines are drawn only while ty is above bottomRight[1], walking towards lower numeric y.
    while (ty > bottomRight[1]) {
      boolean isMain = ticksFromZero / ticksPerMain * ticksPerMain == ticksFromZero;
      float drawWidth = isMain ? mainWidth : tickWidth;
      drawLine(pLeft, pRight, drawWidth, color);
      ty = ty - tickDistance;
      pLeft[1] = ty;
      pRight[1] = ty;
      ticksFromZero = (int) (Math.round(Math.abs(ty / tickDistance)));
    }
  }

  /**
   * draw a line from one point of the given numeric raster to another with
   * given color and line width.
   * 
   * @param pFrom
   * @param pTo
   * @param nWidth
   * @param lColor
   */
  public void drawLine(double[] pFrom, double[] pTo, double nWidth,
      int lColor) {
    if (nWidth <= 0) {
      return;
    }
    double d = this.getd();
    double x10 = pTo[0] - pFrom[0];
    double y10 = pTo[1] - pFrom[1];
    double phil = Math.atan2(y10, x10);
    // The extra d makes sure the end point itself is reached.
    double nLen = Math.sqrt(x10 * x10 + y10 * y10) + d;
    // draw from pFrom to pTo
    // drawing direction
    double cosPhi = Math.cos(phil);
    double sinPhi = Math.sin(phil);
    double correction = cosPhi * cosPhi;
    if (sinPhi * sinPhi > correction) {
      correction = sinPhi * sinPhi;
    }
    // The step is d times the larger of |cos| and |sin|, so the dominant axis advances at most d
    // per step. A horizontal line steps d; a 45 degree line steps 0.71 d, with 0.5 d on each axis.
    d = d * Math.sqrt(correction); // correction for gradients in x or Y only
    double ddxl = d * cosPhi;
    double ddyl = d * sinPhi;
    double ddxc = d * sinPhi;
    double ddyc = d * (-cosPhi);
    double wdxc = nWidth * sinPhi;
    double wdyc = nWidth * (-cosPhi);
    /*
     * start point, shifted away from the midline by half line width.The shift
     * is going to the side that faces the right halfplane of phi. Note that if
     * the line consists of a single point only, the numerics go really wrong.
     */
    double zdxc = (ddxc + wdxc) / 2.0;
    double zdyc = (ddyc + wdyc) / 2.0;
    double xll = pFrom[0] - zdxc;
    double yll = pFrom[1] - zdyc;
    // Step counts across and along the line; both loops include their last step.
    int nc = (int) (nWidth / d);
    int nl = (int) (nLen / d);
    double lxl = xll;
    double lyl = yll;
    for (int ll = 0; ll <= nl; ll++) {
      double lxc = lxl;
      double lyc = lyl;
      for (int lc = 0; lc <= nc; lc++) {
        int i = getIndexNumeric(lxc, lyc);
        this.array[i] = UColor.addColor(lColor, this.array[i]);
        lxc = lxc + ddxc;
        lyc = lyc + ddyc;
      }
      lxl = lxl + ddxl;
      lyl = lyl + ddyl;
    }
  }

  /**
   * Put a raster of ARGB-color data onto this one.
   * 
   * @param source
   *          raster
   */
  public void putRaster(UColorRaster source) {
    // area holds x, y, width and height of the overlap in pixels of this raster; each target pixel
    // takes its nearest source pixel.
    int[] area = getNumericOverlap(source);
    int x0 = area[0];
    int x1 = area[0] + area[2];
    int y0 = area[1];
    int y1 = area[1] + area[3];
    int i;
    for (int px = x0; px < x1; px++) {
      for (int py = y0; py < y1; py++) {
        i = getIndexPixel(px, py);
        this.array[i] = source.array[getClosestSource(i, source)];
      }
    }
  }

  /**
   * put the ARGB-data directly from an array into the existing raster array.
   * 
   * @param data
   */
  public void putData(int[] data) {
    // Copies as many values as both arrays hold; a longer data array also overwrites the spare
    // slot at index size.
    for (int i = 0; i < this.array.length && i < data.length; i++) {
      this.array[i] = data[i];
    }
  }

  /**
   * put a color value onto the raster at a pixel position
   * 
   * @param px
   * @param py
   * @param value
   */
  public void put(int px, int py, int value) {
    this.array[getIndexPixel(px, py)] = value;
  }

  /**
   * Give one pixel of the raster as an integer..
   * 
   * @param px
   * @param py
   * @return argb-int data
   */
  public int get(int px, int py) {
    if (array3D != null) {
      return array3D[getIndexPixel(px, py)];
    } else {
      return array[getIndexPixel(px, py)];
    }
  }

  /**
   * Give the raster as an integer array in ARGB-format.
   * 
   * @return
   */
  public int[] getData() {
    // Returns the live backing array, not a copy, of length size + 1. While a 3D view exists, this
    // is array3D.
    if (array3D != null) {
      return array3D;
    } else {
      return array;
    }
  }

  /**
   * helper method to mix two colours with a given ratio
   */

  private static int mixColors(int argbA, int argbB, double ra) {
    // ra weights argbA and 1 - ra weights argbB; ra is expected in 0..1.
    double rb = 1.0 - ra;
    double channel;
    int argbD = 0;
    for (int i = 0; i < 4; i++) {
      // Each channel is masked in place and weighted, then divided by its multiplier and truncated
      // to a whole channel value before being shifted back. Mixing red 0x00FF0000 with 0 at ra 0.5
      // gives 127.5, which truncates to 0x007F0000.
      channel = ((argbA & ARGB_MASK[i]) & 0xFFFFFFFFL) * ra
          + ((argbB & ARGB_MASK[i]) & 0xFFFFFFFFL) * rb;
      argbD += (int) (channel / ARGB_MULTIPLIER[i]) * ARGB_MULTIPLIER[i];
    }
    return argbD;
  }

  /**
   * Fill with data from a raster with coarser resolution. The view fields of
   * both rasters have to have some overlap to enable this operation.
   * 
   * @param source
   *          raster
   */
  public void drawSource(UColorRaster source) {
    int[] area = getNumericOverlap(source);
    int x0 = area[0];
    int x1 = area[0] + area[2];
    int y0 = area[1];
    int y1 = area[1] + area[3];
    int srcIndex, trgIndex;
    double dSrcTrgX, dSrcTrgY;
    double[] nSrc = new double[2];
    double[] nTrg = new double[2];
    double portionAbove, portionLeft;
    int indexAbove, indexBelow;
    int leftMix;
    int rightMix;
    int srcpWidth = source.getRasterWidth();
    double srcd = source.getd();
    // Each target pixel mixes its four surrounding source pixels. Above and below are mixed by
    // portionAbove into a left and a right value, and those two are mixed by portionLeft. All four
    // indexes must lie inside source.array.
    for (int py = y0; py < y1; py++) {
      trgIndex = getIndexPixel(x0, py);
      nTrg = getNumericPosition(trgIndex);
      srcIndex = getClosestSource(trgIndex, source);
      nSrc = source.getNumericPosition(srcIndex);
      dSrcTrgY = nSrc[1] - nTrg[1];
      if (dSrcTrgY > 0) {
        indexAbove = srcIndex;
        indexBelow = srcIndex + srcpWidth;
        portionAbove = 1 - dSrcTrgY / srcd; // poA + below portion = 1
      } else {
        indexBelow = srcIndex;
        indexAbove = srcIndex - srcpWidth;
        portionAbove = -dSrcTrgY / srcd; // poA + below portion = 1
      }
      dSrcTrgX = nSrc[0] - nTrg[0];
      if (dSrcTrgX > 0) {
        indexAbove = indexAbove - 1; // hits right border
        indexBelow = indexBelow - 1;
      }
      leftMix = mixColors(source.array[indexAbove], source.array[indexBelow],
          portionAbove);
      for (int px = x0; px < x1; px++) {
        nTrg = getNumericPosition(getIndexPixel(px, py));
        nSrc = source.getNumericPosition(indexAbove);
        dSrcTrgX = nSrc[0] - nTrg[0];
        if (dSrcTrgX > 0) {
          portionLeft = dSrcTrgX / srcd;
        } else {
          portionLeft = 1 + dSrcTrgX / srcd;
        }
        rightMix = mixColors(source.array[indexAbove + 1],
            source.array[indexBelow + 1], portionAbove);
        this.array[getIndexPixel(px, py)] = mixColors(leftMix, rightMix,
            portionLeft);
        // The source column pair moves right while the next source pixel still lies left of the
        // next target x.
        if (px < x1 - 1) {
          double newTargetNumericX = getNumericPosition(getIndexPixel(px + 1, py))[0];
          while (source.getNumericPosition(indexAbove + 1)[0] < newTargetNumericX) {
            indexAbove = indexAbove + 1;
            indexBelow = indexBelow + 1;
          }
          leftMix = mixColors(source.array[indexAbove],
              source.array[indexBelow], portionAbove);
        }
      }
    }
  }

}
