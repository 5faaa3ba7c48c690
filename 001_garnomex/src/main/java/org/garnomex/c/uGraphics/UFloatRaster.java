package org.garnomex.c.uGraphics;

import org.garnomex.c.uUtils.Calc;

/**
 * This raster format holds a two-dimensional array of float values,
 * representing the height of a three-dimensional grid.
 */
public class UFloatRaster extends URaster {

	/**
	 * The data array. More performance-canny edition.
	 */
	public final float[] array;

	private final int size;
	/**
	 * zfScale is the float copy of zScale, used by getScaled to keep the division in float.
	 */
	private final double zScale;
	private final float zfScale;

	/**
	 * Constructor.
	 * 
	 * @param pWidth
	 *            raster width
	 * @param pHeight
	 *            raster height
	 * @param zScale
	 *            Scaling of the z-axis for relief computation. If values of the
	 *            array are between 0f..1f, a z-scale of 1000. would result for
	 *            example into relief.
	 */
	public UFloatRaster(int pWidth, int pHeight, double zScale) {
		super(pWidth, pHeight);
		size = getRasterSize();
		// Java zero-initialises the array, so every entry starts at 0. get(x, y) returns the last
		// entry for out-of-range indices.
		array = new float[size + 1]; // add a null value at the end
		array[size] = 0f;
		this.zScale = zScale;
		this.zfScale = (float) zScale;
	}

	/**
	 * Float rasters can be stretched from other rasters.
	 * 
	 * @param raster
	 *            the raster to take dimensions, center and numeric width from
	 * @param zScale
	 *            Scaling of the z-axis for relief computation. If values of the
	 *            array are between 0f..1f, a z-scale of 1000. would result for
	 *            example into relief.
	 */
	public UFloatRaster(URaster raster, double zScale) {
		super(raster.getRasterWidth(), raster.getRasterHeight());
		size = getRasterSize();
		array = new float[size + 1]; // add a null value at the end
		array[size] = 0f;
		this.zScale = zScale;
		this.zfScale = (float) zScale;
		setnCenter(raster.getnCenter());
		setnWidth(raster.getnWidth());
	}

	public void clear() {
		// Stops before index size, so the fallback entry returned by get(x, y) keeps its value.
		for (int i = 0; i < size; i++) {
			array[i] = 0f;
		}
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * Set a raster's data at the given raster position.
	 * 
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate
	 * @param v
	 *            raster value as float
	 */
	public void put(final int x, final int y, final float v) {
		int i = y * getRasterWidth() + x;
		array[i] = v;
	}

	/**
	 * Copy the data of a complex raster index by index into the z-positions of
	 * this one.
	 * 
	 * @param cRaster
	 *            the complex raster to read from
	 * @param mappingMode
	 *            which part of the complex value to use
	 */
	public void put(final UComplexRaster cRaster, final MappingMode mappingMode) {
		// Copies index by index without checking dimensions, so cRaster needs at least as many
		// entries as this raster has pixels. CPX_REAL and all real modes fall to the default
		// branch and take the real part.
		lp = 0;
		int pHeight = getRasterHeight();
		int pWidth = getRasterWidth();
		switch (mappingMode) {
		case CPX_ABS:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					this.array[lp] = Calc.cabs(cRaster.get(lp));
					lp++;
				}
			}
			break;
		case CPX_PHI:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					this.array[lp] = Calc.cphi(cRaster.get(lp));
					lp++;
				}
			}
			break;
		case CPX_IMAGINARY:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					this.array[lp] = cRaster.get(lp)[1];
					lp++;
				}
			}
			break;
		default:
			lp = 0;
			for (int y = 0; y < pHeight; y++) {
				for (int x = 0; x < pWidth; x++) {
					this.array[lp] = cRaster.get(lp)[0];
					lp++;
				}
			}
			break;
		}
	}

	/**
	 * Stretches a raster into the own z-positions.
	 * 
	 * @param raster
	 *            the complex or float raster to read from
	 * @param mappingMode
	 *            This may be real linear or logarithmic for real valued rasters,
	 *            or a complex modus for imported complex rasters
	 */
	public void stretch(URaster raster, final MappingMode mappingMode) {
		// Nearest-neighbour sampling: each pixel centre is looked up in the source's numeric area.
		// Pixels outside the source window read the source's entry at index width*height. If the
		// source is neither complex nor float, nothing is written. lp is reused, so
		// getComputationProgress follows this loop.
		lp = 0;
		int pHeight = getRasterHeight();
		int pWidth = getRasterWidth();
		if (raster instanceof UComplexRaster) {
			final UComplexRaster cRaster = (UComplexRaster) raster;
			float[] src;
			switch (mappingMode) {
			case CPX_ABS:
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						src = cRaster.get(getClosestSource(lp, cRaster));
						this.array[lp] = Calc.cabs(src);
						lp++;
					}
				}
				break;
			case CPX_PHI:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						src = cRaster.get(getClosestSource(lp, cRaster));
						this.array[lp] = Calc.cphi(src);
						lp++;
					}
				}
				break;
			case CPX_IMAGINARY:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						src = cRaster.get(getClosestSource(lp, cRaster));
						this.array[lp] = src[1];
						lp++;
					}
				}
				break;
			case REAL_LOGARITHMIC:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						src = cRaster.get(getClosestSource(lp, cRaster));
						// Math.log gives -Infinity for 0 and NaN for negative real parts.
						this.array[lp] = (float) Math.log(src[0]);
						lp++;
					}
				}
				break;
			default:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						src = cRaster.get(getClosestSource(lp, cRaster));
						this.array[lp] = src[0];
						lp++;
					}
				}
				break;
			}
		} else if (raster instanceof UFloatRaster) {
			final UFloatRaster fRaster = (UFloatRaster) raster;
			switch (mappingMode) {
			case REAL_LOGARITHMIC:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						// Math.log gives -Infinity for 0 and NaN for negative values, including a
						// zero read from outside the source window.
						this.array[lp] = (float) Math.log(fRaster.get(getClosestSource(lp, fRaster)));
						lp++;
					}
				}
				break;
			default:
				lp = 0;
				for (int y = 0; y < pHeight; y++) {
					for (int x = 0; x < pWidth; x++) {
						this.array[lp] = fRaster.get(getClosestSource(lp, fRaster));
						lp++;
					}
				}
				break;
			}
		}

	}

	/**
	 * Returns the position numerically in the scaled Z direction.
	 * 
	 * @param nPos
	 *            the preallocated array for the result.
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate
	 * @param i
	 *            position index of the z value
	 * @return scaled position in nPos[]
	 */
	void getNumericPosition3D(final double[] nPos, int x, int y, int i) {
		// getNumericPosition returns a buffer shared by the raster, so its values are copied out
		// before any further call.
		double[] nPos2D = getNumericPosition(x, y);
		nPos[0] = nPos2D[0];
		nPos[1] = nPos2D[1];
		// Divides by the double zScale. Example: a value of 0.5 with zScale 1000 gives 0.0005.
		nPos[2] = array[i] / this.zScale;
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * Get the minimum and maximum value of the raster's data as float array with
	 * two entries.
	 * 
	 * @return minimum and maximum as float array with two entries
	 */
	public float[] getMinMax() {
		// Scans only the pixel entries. A raster with no pixels returns {Float.MAX_VALUE,
		// -Float.MAX_VALUE}.
		int i = 0;
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		int pHeight = getRasterHeight();
		int pWidth = getRasterWidth();
		for (int y = 0; y < pHeight; y++) {
			for (int x = 0; x < pWidth; x++) {
				float val = array[i];
				if (val < min)
					min = val;
				if (val > max)
					max = val;
				i++;
			}
		}
		return new float[] { min, max };
	}

	/**
	 * @return the scaling factor of the z-axis
	 */
	public double getZScale() {
		return zScale;
	}

	/**
	 * @param i
	 *            position index
	 * @return the data at this position (raw)
	 */
	public float get(final int i) {
		return array[i];
	}

	/**
	 * Get the data at a pixel space position.
	 * 
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate
	 * @return the unscaled data of the raster at this position
	 */
	public float get(final int x, final int y) {
		int i = y * getRasterWidth() + x;
		// Only the flat index is checked. An x past the width with a valid index wraps into the
		// next row instead of returning the fallback entry.
		if ((i >= size) || (i < 0)) {
			return array[size];
		} else
			return array[i];
	}

	/**
	 * @param i
	 *            index position
	 * @return the scaled data at the given index (raw value devided by zScale)
	 */
	public float getScaled(final int i) {
		// Float division: a zScale of 0 yields infinite or NaN values.
		return array[i] / zfScale;
	}

	/**
	 * Get the data at a pixel space position. It is devided by zScale for relief
	 * rendering
	 * 
	 * @param x
	 *            horizontal pixel coordinate
	 * @param y
	 *            vertical pixel coordinate
	 * @return the scaled data at the given pixel coordinates (raw value devided by
	 *         zScale)
	 */
	public float getScaled(final int x, final int y) {
		int i = y * getRasterWidth() + x;
		return array[i] / zfScale;
	}

}
