package org.garnomex.c.uGraphics;

import org.garnomex.c.uUtils.Calc;

/**
 * This raster holds a two dimensional array of float complex numbers, i.e.
 * pairs of float values, representing a raster of the complex numeric plane.
 * The area of this plane can be requested and set. It is furthermore attached
 * to a fixed pixel raster of tRasterWidth*tRasterHeight pixels.
 */
public class UComplexRaster extends URaster {

	/**
	 * The data array. More performance-canny edition.
	 */
	public final float[][] array;
	/**
	 * Equals getRasterSize(), which is width*height+1, so the arrays hold width*height+2 entries.
	 * Index width*height is the value getIndexNumeric returns for positions outside the window.
	 */
	private final int size;

	/**
	 * Java zero-initialises the new arrays, so every value, including the trailing entries, starts
	 * as 0+0i.
	 */
	public UComplexRaster(int pWidth, int pHeight) {
		super(pWidth, pHeight);
		size = getRasterSize();
		array = new float[size + 1][2]; // add a null value at the end
		array[size][0] = 0f;
		array[size][0] = 0f;
	}

	/**
	 * Complex rasters can be stretched from other rasters.
	 * 
	 * @param raster
	 *            the raster to take dimensions, center and numeric width from
	 */
	public UComplexRaster(URaster raster) {
		super(raster.getRasterWidth(), raster.getRasterHeight());
		size = getRasterSize();
		array = new float[size + 1][2]; // add a null value at the end
		array[size][0] = 0f;
		array[size][1] = 0f;
		// Each setter recomputes the corners. The pixel edge d stays 0 until setnWidth has run, so
		// the geometry is complete only after both calls.
		setnCenter(raster.getnCenter());
		setnWidth(raster.getnWidth());
	}

	public void clear() {
		// Stops before index size, so index width*height is cleared but the last array entry is
		// not touched.
		for (int i = 0; i < size; i++) {
			array[i][0] = 0f;
			array[i][1] = 0f;
		}

	}

	/* ---------------------------------------------------------------------- */

	/**
	 * Get the minimum and maximum value of the raster's data as float array with
	 * two entries. For complex, depending on the mode, this will be minimum or
	 * maximums of the real part, the imaginary part, the phi or the abs part.
	 * 
	 * @return minimum and maximum as float array with two entries
	 */
	public float[] getMinMax(MappingMode mappingMode) {
		// Reuses lp as the loop index, so getComputationProgress follows this scan. Modes other
		// than the four complex ones return {Float.MAX_VALUE, -Float.MAX_VALUE}, as does a raster
		// with no pixels.
		lp = 0;
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		int pHeight = getRasterHeight();
		int pWidth = getRasterWidth();
		switch (mappingMode) {
		case CPX_ABS:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					float abs = Calc.cabs(array[lp]);
					if (abs < min)
						min = abs;
					if (abs > max)
						max = abs;
					lp++;
				}
			}
			break;
		case CPX_PHI:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					float phi = Calc.cphi(array[lp]);
					if (phi < min)
						min = phi;
					if (phi > max)
						max = phi;
					lp++;
				}
			}
			break;
		case CPX_REAL:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					float re = array[lp][0];
					if (re < min)
						min = re;
					if (re > max)
						max = re;
					lp++;
				}
			}
			break;
		case CPX_IMAGINARY:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					float im = array[lp][1];
					if (im < min)
						min = im;
					if (im > max)
						max = im;
					lp++;
				}
			}
			break;
		default:
			break;
		}
		return new float[] { min, max };
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate
	 * @param v
	 *            complex value of type float[2]
	 */
	public void put(final int x, final int y, final float[] v) {
		// Row-major index with no bounds check. With width 640, (3, 2) gives 1283, and an x past
		// the width lands in the next row.
		int i = y * getRasterWidth() + x;
		array[i][0] = v[0];
		array[i][1] = v[1];
	}

	/**
	 * Gets the data of a complex raster formed by two floats float[2]
	 * 
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate, numbers starting at the upper-most
	 *            line.
	 * @return the raster data at the given pixel coordinates
	 */
	public float[] get(final int x, final int y) {
		int i = y * getRasterWidth() + x;
		return array[i];
	}

	/**
	 * @param i
	 *            pixel index
	 * @return the raster data at the given index position of the pixel's
	 */
	public float[] get(final int i) {
		// Returns the stored float[2] itself, so writes to it change the raster.
		return array[i];
	}

}
