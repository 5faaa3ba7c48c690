package org.garnomex.c.uGraphics;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * encapsulate the logic to handle the corner badges. The transparent, black,
 * white and blue pixels of the badge icon can be replaced by the colors of an
 * array passed when asking for the icon. The color schemes
 * <code>COLOR_SCHEME_YELLOW_BLUE</code> and
 * <code>COLOR_SCHEME_GREEN_GRAY</code> are predefined replacements.
 * 
 */
public enum CornerBadge implements ItemFactory.Item {
	/**
	 * getCornerBadge indexes this list as mode * 5 + type. The constants must therefore stay
	 * grouped by Mode in Mode order, with each group in Type order; adding a Type breaks this.
	 */
	CSQUARE, CCIRCLE, CTRAPEZOID, CZOOMIN, CZOOMOUT, ISQUARE, ICIRCLE, ITRAPEZOID, IZOOMIN, IZOOMOUT, OSQUARE, OCIRCLE, OTRAPEZOID, OZOOMIN, OZOOMOUT;

	public enum Mode {
		CENTER, INNER, OUTER
	};

	public enum Type {
		SQUARE, CIRCLE, TRAPEZOID, ZOOM_IN, ZOOM_OUT
	};

	/**
	 * Index i of a passed color array replaces pixels exactly equal to entry i here; all other
	 * pixels keep their value.
	 */
	private static final int[] CORNER_BADGE_DEFAULT_COLORS = { 0,
			UColor.argb(255, 0, 0, 0), UColor.argb(255, 255, 255, 255),
			UColor.argb(255, 0, 0, 255) };

	/**
	 * predefined replacement colors for the corner badge
	 */
	public static final int COLOR_SCHEME_YELLOW_BLUE[] = { 0, 0x7F7F7FBF,
			0xBFFFFF7F, 0x7F1F1F7F };

	/**
	 * predefined replacement colors for the corner badge
	 */
	public static final int COLOR_SCHEME_GREEN_GRAY[] = { 0, 0x7F414141,
			0xBFBFBFBF, 0x7F1F7F1F };

	public static CornerBadge getCornerBadge(Mode mode, Type type) {
		// For example, INNER and CIRCLE give 1 * 5 + 1 = 6, which is ICIRCLE.
		return CornerBadge.values()[mode.ordinal() * 5 + type.ordinal()];
	}

	private final ItemFactory.EFSet set;
	private final ItemFactory.EFAttributes attr;
	private final String name;

	CornerBadge() {
		// Lower-case constant name, joined with the set name in getEnumId.
		this.name = name().toLowerCase();
		this.set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
		this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
	}

	/**
	 * One cached image per constant, rebuilt only when the passed colors differ from these.
	 */
	private int[] cornerBadgeImageColors = null;
	private UImageIF cornerBadgeImage;

	/**
	 * @param jack
	 *            representative
	 * @param cornerBadgeColors
	 *            replacement colors for the default transparent, black, white
	 *            and blue pixels
	 * @return icon with the colors applied
	 */
	public UImageIF getColoredIcon(Jack jack, int[] cornerBadgeColors) {
		// Callers must pass at least four colors, because the replacement loop reads indices 0 to
		// 3.
		boolean cornerBadgeImageInitialized = (cornerBadgeImageColors != null);
		if (cornerBadgeImageInitialized)
			for (int i = 0; i < cornerBadgeColors.length; i++) {
				cornerBadgeImageInitialized = cornerBadgeImageInitialized
						&& (cornerBadgeImageColors[i] == cornerBadgeColors[i]);
			}
		// if the icon colors differ from the stored ones, recalculate the
		// colored corner badge image.
		if (!cornerBadgeImageInitialized) {
			// The colors are copied so that a caller changing its array later cannot make the
			// cache look up to date.
			cornerBadgeImageColors = new int[cornerBadgeColors.length];
			System.arraycopy(cornerBadgeColors, 0, cornerBadgeImageColors, 0,
					cornerBadgeColors.length);
			//
			int s = 15; // the original corner badge size
			int r = 225; // the size passed for the scaled image
			//
			// fetch the base icon and a scaled copy of it.
			UImageIF icon = getIcon(jack, s, false);
			cornerBadgeImage = icon.getScaledImage(r, true);
			// replace each default color by the corresponding passed color.
			for (int x = 0; x < s; x++) {
				for (int y = 0; y < s; y++) {
					int pixel = icon.getPixel(x, y);
					for (int i = 0; i < 4; i++) {
						if (pixel == CORNER_BADGE_DEFAULT_COLORS[i]) {
							cornerBadgeImage.setPixel(x, y, cornerBadgeImageColors[i]);
						}
					}
				}
			}
		}
		return cornerBadgeImage;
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
		return (ItemFactory.Item[]) this.getDeclaringClass().getEnumConstants();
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
