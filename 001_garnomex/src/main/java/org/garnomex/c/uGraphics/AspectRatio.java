package org.garnomex.c.uGraphics;

/**
 * an aspect ratio is <code>width:height</code>.
 * 
 */
public enum AspectRatio {
	/**
	 * closestTo walks these in declaration order, so the defined constants must stay sorted by
	 * falling height / width (1, 0.8, 0.75 down to 0.04). L_UNDEFINED is skipped there.
	 */
	L_UNDEFINED(0, 0), L1TO1(1, 1), L5TO4(5, 4), L4TO3(4, 3), L3TO2(3, 2), L16TO10(
			16, 10), L16TO9(16, 9), L2TO1(2, 1), L3TO1(3, 1), L5TO1(5, 1), L10TO1(
			10, 1), L25TO1(25, 1);

	private final int w;
	private final int h;
	private final double ar;

	/**
	 * Create an AspectRatio
	 * 
	 * @param w
	 *            width, numerator in the ratio
	 * @param h
	 *            height, denominator in the ratio, e.g 9 for 16:9
	 */
	AspectRatio(int w, int h) {
		this.w = w;
		this.h = h;
		// L_UNDEFINED has width 0, so its ratio is set to 0 instead of dividing by zero.
		if (w > 0)
			this.ar = (double) h / (double) w;
		else
			this.ar = 0.0d;
	}

	/**
	 * @return the aspect ratio as lhs:rhs. As the AspectRatio uses landscape
	 *         format, height <= width. E.g. 16:9.
	 */
	@Override
	public String toString() {
		return "" + w + ":" + h;
	}

	/**
	 * @param isL
	 *            pass true for landscape format. If not, it is converted into
	 *            portrait format by swapping lhs and rhs. E.g. <code> 16:9</code>
	 *            becomes <code>9:16</code>.
	 * @return the aspect ratio as lhs:rhs.
	 */
	private String toString(boolean isL) {
		if (isL)
			return "" + w + ":" + h;
		else
			return "" + h + ":" + w;
	}

	/**
	 * @return height / width for landscape format in all cases, thus <= 1
	 */
	private double getAR() {
		return ar;
	}

	/**
	 * @param isL
	 *            pass true for landscape format
	 * @return height / width for landscape format, its inverse otherwise
	 */
	public double getAR(boolean isL) {
		if (isL)
			return ar;
		else
			return 1.0d / ar;
	}

	/**
	 * @param ar
	 *            aspect ratio, i.e. height / width
	 * @return the standard aspect ratio closest to the passed value
	 */
	public static AspectRatio closestTo(double ar) {
		if (ar <= 0)
			return L1TO1;
		if (Double.isNaN(ar))
			return L1TO1;

		// create an in-range value. 0 < ar <= 1
		double arIn = (ar > 1) ? (1 / ar) : ar;

		// walk from 1 to 1 through the match points to 25 to 1, separating
		// neighbouring defined values by the midpoint between them.
		AspectRatio arLast = L1TO1;
		for (AspectRatio arTest : AspectRatio.values()) {
			if (arTest != L_UNDEFINED) {
				double arBorder = (arLast.getAR() + arTest.getAR()) / 2.0d;

				// test match
				if (arIn > arBorder)
					return arLast;

				// continue to walk through the sequence
				arLast = arTest;
			}
		}

		// Default for very wide formats.
		return arLast;
	}

	/**
	 * @param ar
	 *            aspect ratio
	 * @return true if the format is landscape
	 */
	private static boolean isLandscape(double ar) {
		// NaN and all values up to 1, including exactly 1, count as landscape.
		return (ar <= 0 || Double.isNaN(ar) || ar <= 1);
	}

	/**
	 * @param ar
	 *            aspect ratio, i.e. height / width
	 * @return best matching <code>lhs:rhs</code> text for that aspect ratio
	 */
	public static String toString(double ar) {
		boolean isL = isLandscape(ar);
		AspectRatio aspr = closestTo(ar);
		return aspr.toString(isL);
	}
}
