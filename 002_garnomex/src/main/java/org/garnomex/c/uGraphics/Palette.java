package org.garnomex.c.uGraphics;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * This configurable class represents a palette. A color can be retrieved from
 * the palette via one function: getColor(numValue).
 */
public class Palette implements CfgItem, CfgItem.WithNativeSet {

	/**
	 * The available modes of palette creation. The identification string is the
	 * name of the set, combined with the lower case name of the mode.
	 */
	public enum PaletteMode implements ItemFactory.Item {
		/** Linear interpolation between the two base colours in RGB space. */
		RGB_LINEAR,
		/**
		 * Linear interpolation between the two base colours in HSV space. Two
		 * identical base colours generate a full hue cycle.
		 */
		HSV_LINEAR,
		/**
		 * Variation from the given base colour to white and from white to the other
		 * base colour.
		 */
		RGB_TWO_COLOR_WHITE,
		/**
		 * Variation from the given base colour to black and from black to the other
		 * base colour.
		 */
		RGB_TWO_COLOR_BLACK,
		/**
		 * Variation from the given base colour to black to the other base colour, from
		 * the other colour to white and back to the first colour.
		 */
		RGB_TWO_COLOR_B_AND_W,
		/** The customised colours are used without any further sorting. */
		CUSTOM_UNSORTED,
		/** The customised colours are sorted by increasing hue. */
		CUSTOM_SORTED_HUE,
		/** The customised colours are sorted by increasing saturation. */
		CUSTOM_SORTED_SAT,
		/** The customised colours are sorted by increasing value (brightness). */
		CUSTOM_SORTED_VALUE,
		/** The customised colours are sorted by increasing red component. */
		CUSTOM_SORTED_RED,
		/** The customised colours are sorted by increasing green component. */
		CUSTOM_SORTED_GREEN,
		/** The customised colours are sorted by increasing blue component. */
		CUSTOM_SORTED_BLUE;

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		private final String name;
		private final boolean isCustomised;

		PaletteMode() {
			name = name().toLowerCase();
			set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
			attr = ItemFactory.getInstance().new EFAttributes(this, null);
			// The flag follows from the lower-case constant name starting with "custom", so
			// renaming a constant changes it.
			isCustomised = name.startsWith("custom");
		}

		/**
		 * @return True if this mode is customised and thus requires a list of pixel
		 *         colours to be used for the palette feed.
		 */
		public boolean isCustomised() {
			return isCustomised;
		}

		@Override
		public String getEnumId() {
			// The id is the set name plus the lower-case constant name, so it ends in
			// ".hsv_linear" for HSV_LINEAR.
			return set.getName() + "." + name;
		}

		@Override
		public ItemFactory.EFSet getSet() {
			return set;
		}

		@Override
		public ItemFactory.Item[] getKinValues() {
			return (ItemFactory.Item[]) getDeclaringClass().getEnumConstants();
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

	/** The channels of an HSV colour, plus alpha. */
	public enum HsvChannel implements ItemFactory.Item {
		HUE, SATURATION, VALUE, ALPHA;

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		private final String name;

		HsvChannel() {
			name = name().toLowerCase();
			set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
			attr = ItemFactory.getInstance().new EFAttributes(this, null);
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
			return (ItemFactory.Item[]) getDeclaringClass().getEnumConstants();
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

	/** The parameters of the palette tree item. */
	public enum P implements CfgHandle.CfgNativeParameter {
		c1("c1=$[DataType.color:1, 0xffff0000, 0, 0xffffffff]"),
		c2("c2=$[DataType.color:1, 0xffff0000, 0, 0xffffffff]"),
		n1("n1=$[DataType.real:1, 0.0]"), n2("n2=$[DataType.real:1, 1.0]"),
		/**
		 * The mode default takes its id from PaletteMode, so PaletteMode is initialised before P.
		 */
		ncol("ncol=$[DataType.integer, 128, 3, 4096]"), mode("mode=$[DataType.enum, "+PaletteMode.HSV_LINEAR.getEnumId()+"]"),
		smoothOut("smoothOut=$[DataType.integer, 0, 0, 32]"),
		repetitions("repetitions=$[DataType.integer, 1, 1, 4096]"),
		offset("offset=$[DataType.integer, 0, 0, 4096]"),
		customColors("customColors=$[DataType.integer[],[]]");

		final String definition;

		P(String definition) {
			this.definition = definition;
		}

		@Override
		public String getDefinition() {
			return definition;
		}

		@Override
		public CfgHandle c(CfgHandle[] nativeConfiguration) {
			// The handle array is filled in the order of P.values(), so this ordinal lookup
			// requires the constants to keep the order of the native configuration.
			return nativeConfiguration[this.ordinal()];
		}
	}

	public static final String PAL_FILE_EXTENSION_HSV = "hsv.txt";
	public static final String PAL_FILE_EXTENSION_RGB = "rgb.txt";

	/** The maximum number of colors to be contained in a palette */
	private static final int NCOL_MAX = 4096;

	/**
	 * Extract a list of the colors, which are contained in a palette image. The
	 * image is sampled at sampleCount evenly spaced pixels. This reduction on data
	 * is required, because otherwise all pixels of the image would have to be
	 * checked to find out if they are different.
	 * 
	 * The algorithm is somehow tricky, because it will automatically skip colours
	 * from the list, which appear relatively often in the picture extract from. To
	 * do this, any colour is only inserted, if its value is not yet in the database
	 * of the inserted colours. And then colours number nColIn / nColOut are
	 * skipped, so that the palette is filled by the same number of colours from the
	 * image, no matter how often the individual population does appear in the input
	 * image. In this way, the output may be seen as a kind of "compression" of
	 * gradients with variable appearence.
	 * 
	 * @param colors
	 * @param sampleCount
	 * @param output_nCol
	 * @return
	 */
	private static Vector<Long> extractPalette(int[] colors, int sampleCount, int output_nCol) {
		int iEnd = (colors.length < sampleCount ? colors.length - 1 : sampleCount - 1);
		// Sample positions sit at the centre of evenly sized strides. For example, 20000 pixels
		// with 10000 samples read indices 1, 3, 5 and so on.
		float dn = (float) colors.length / sampleCount;
		float index;
		Vector<Long> samples = new Vector<Long>();
		for (int i = 0; i <= iEnd; i++) {
			Long sample = UColor.uColorLong(colors[(int) ((i + 0.5) * dn)]);
			// perform binary search of the sample in samples. If not found,
			// insert it.
			int size = samples.size();
			int falseBound = size;
			int trueBound = -1;
			// Invariant of the binary search: entries up to trueBound are smaller than sample, and
			// entries from falseBound on are greater or equal. samples therefore stays ascending
			// and free of duplicates. Equality is checked by longValue, because == on boxed Longs
			// compares references.
			while ((falseBound - trueBound) > 1) {
				int tryBound = (falseBound + trueBound) / 2;
				if (sample > samples.elementAt(tryBound))
					trueBound = tryBound;
				else
					// false also for == case, continues search
					falseBound = tryBound;
			}
			// result: inserting must be after trueBound
			if (trueBound + 1 == size) {
				// highest element
				samples.insertElementAt(sample, trueBound + 1);
			} else if (trueBound < 0) {
				// smallest element, sample <= samples.firstElement,
				// put only if differs from first element.
				if (samples.elementAt(0).longValue() != sample.longValue()) {
					samples.insertElementAt(sample, trueBound + 1);
				}
			} else {
				// normal in between case. trueBound element is < sample,
				// trueBound + 1 is >= sample
				// Only insert if the value does not yet exist.
				if (samples.elementAt(trueBound + 1).longValue() != sample.longValue()) {
					samples.insertElementAt(sample, trueBound + 1);
				}
			}
		}
		// Now only one element of each colour is left in the samples, but
		// the distribution is not yet good. Thus construct the final palette:
		dn = (float) samples.size() / output_nCol;
		// This takes output_nCol entries at the centres of equal shares of the distinct colours,
		// so 300 colours reduced to 100 take indices 1, 4, 7 and so on. With fewer distinct
		// colours than output_nCol, entries repeat.
		index = 0.5F * dn;
		Vector<Long> customPalette = new Vector<Long>();
		for (int i = 0; i < output_nCol; i++) {
			customPalette.add(samples.elementAt((int) index));
			index += dn;
		}
		// now sort the palette by the following strategy:
		// 1. select the most dark colour (smallest value)
		// 2. append the remaining colours by nearest neighbour.
		int n = customPalette.size();
		{
			// This builds a greedy nearest-neighbour chain. It starts with the darkest colour, and
			// each next colour is the remaining one closest in RGB to the last added. Ties keep
			// the earliest index, and the cost grows with the square of output_nCol.
			float vMin = Float.MAX_VALUE;
			int iMin = 0;
			for (int k = 0; k < n; k++) {
				if (UColor.value(customPalette.elementAt(k).intValue()) < vMin) {
					vMin = (float) UColor.value(customPalette.elementAt(k).intValue());
					iMin = k;
				}
			}
			// get dark colour
			Vector<Long> customPaletteSorted = new Vector<Long>();
			customPaletteSorted.add(customPalette.elementAt(iMin));
			customPalette.remove(iMin);
			while (customPalette.size() > 0) {
				int lastAdded = customPaletteSorted.lastElement().intValue();
				float dMin = Float.MAX_VALUE;
				int kMin = 0;
				for (int k = 0; k < customPalette.size(); k++) {
					float d = distance(lastAdded, customPalette.elementAt(k).intValue());
					if (d < dMin) {
						dMin = d;
						kMin = k;
					}
				}
				customPaletteSorted.add(customPalette.elementAt(kMin));
				customPalette.remove(kMin);
			}
			return customPaletteSorted;
		}
	}

	/**
	 * Fill the range nc1 to nc2 of the palette table with a gradient from c1 to
	 * c2.
	 * 
	 * @param pMod
	 * @param autoPaletteARGB
	 * @param c1
	 * @param c2
	 * @param nc1
	 * @param nc2
	 */
	private static void generateAutoPalette(PaletteMode pMod, int[] autoPaletteARGB, int c1, int c2, int nc1,
			int nc2) {
		int alpha1 = UColor.alpha((int) c1);
		int alpha2 = UColor.alpha((int) c2);
		int red1 = UColor.red((int) c1);
		int green1 = UColor.green((int) c1);
		int blue1 = UColor.blue((int) c1);
		int red2 = UColor.red((int) c2);
		int green2 = UColor.green((int) c2);
		int blue2 = UColor.blue((int) c2);
		// Spreading over count - 1 intervals makes the first entry exactly c1 and the last exactly
		// c2. For nc1 = 0 and nc2 = 128 there are 127 steps, and l = 127 gives red2.
		int nIntervals = nc2 - nc1 - 1;
		float alpha = alpha1;
		float dalpha = (float) (alpha2 - alpha1) / (nc2 - nc1 - 1);
		// Only the two linear modes fill the range; any other mode leaves the entries untouched.
		// For that reason callers pass RGB_LINEAR for the composite modes.
		if (pMod == PaletteMode.RGB_LINEAR) {
			float dred = (float) (red2 - red1) / (float) nIntervals;
			float dgreen = (float) (green2 - green1) / (float) nIntervals;
			float dblue = (float) (blue2 - blue1) / (float) nIntervals;
			for (int lc = nc1; lc < nc2; lc++) {
				int l = lc - nc1;
				// Adding 0.5 before the int cast rounds the non-negative channel values to the
				// nearest integer.
				autoPaletteARGB[lc] = UColor.argb(((int) (alpha + 0.5F)), ((int) (((float) l) * dred + red1 + 0.5F)),
						((int) (((float) l) * dgreen + green1 + 0.5F)), ((int) (((float) l) * dblue + blue1 + 0.5F)));
				alpha += dalpha;
			}
		} else if (pMod == PaletteMode.HSV_LINEAR) {
			float[] c1HSV = new float[3];
			float[] c2HSV = new float[3];
			UColor.RGBToHSV(red1, green1, blue1, c1HSV);
			UColor.RGBToHSV(red2, green2, blue2, c2HSV);
			// Identical base colours would give a zero hue step. Pushing c2 one full turn on
			// yields all hues instead of one flat colour.
			if ((c1HSV[0] == c2HSV[0]) && (c1HSV[1] == c2HSV[1]) && (c1HSV[2] == c2HSV[2])) {
				// this is the one case, which is singled out: it
				// generates a full color sequence
				c2HSV[0] = c1HSV[0] + 360F;
			}
			// Hue always runs upward from c1 and wraps through 360 degrees, so 300 to 60 becomes
			// 300 to 420.
			if (c2HSV[0] < c1HSV[0]) {
				// generates a rainbow color sequence
				c2HSV[0] += 360F;
			}
			float dhue = (float) (c2HSV[0] - c1HSV[0]) / (float) nIntervals;
			float dsat = (c2HSV[1] - c1HSV[1]) / (float) nIntervals;
			float dvalue = (c2HSV[2] - c1HSV[2]) / (float) nIntervals;
			float[] hsv = new float[3];
			for (int lc = nc1; lc < nc2; lc++) {
				int l = lc - nc1;
				hsv[0] = (l * dhue + c1HSV[0]);
				// Brings hues past the wrap back into 0..360 for HSVToColor.
				if (hsv[0] > 360F) {
					hsv[0] -= 360F;
				}
				hsv[1] = (l * dsat + c1HSV[1]);
				hsv[2] = (l * dvalue + c1HSV[2]);
				autoPaletteARGB[lc] = UColor.HSVToColor((int) (alpha + 0.5F), hsv);
				alpha += dalpha;
			}
		}
	}

	/**
	 * distance function for e.g. creating the palettes. since it isn't possible to
	 * copy colors directly from the input file (we might get too many, when
	 * calculating the interpolating then) a nearest neighbour method is used to
	 * generate output tables.
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	private static float distance(int c1, int c2) {
		// Masking before shifting keeps the alpha byte out of each channel. Alpha is ignored, so
		// the largest distance is about 441.7, which is 255 times the square root of 3.
		int dred = ((c1 & 0x00FF0000) >> 16) - ((c2 & 0x00FF0000) >> 16);
		int dgrn = ((c1 & 0x0000FF00) >> 8) - ((c2 & 0x0000FF00) >> 8);
		int dblu = (c1 & 0x000000FF) - (c2 & 0x000000FF);

		return (float) Math.sqrt(dred * dred + dgrn * dgrn + dblu * dblu);
	}

	private static boolean c1greaterThanC2(PaletteMode pMod, int c1, int c2) {

		// Non-customised modes and the unsorted mode compare the packed colours as signed ints.
		if (!pMod.isCustomised() || (pMod == PaletteMode.CUSTOM_UNSORTED)) {
			return (c1 > c2);
		} else {
			float[] c1HSV = new float[3];
			float[] c2HSV = new float[3];
			UColor.colorToHSV(c1, c1HSV);
			UColor.colorToHSV(c2, c2HSV);
			switch (pMod) {
			case CUSTOM_SORTED_HUE:
				return (c1HSV[0] > c2HSV[0]);
			case CUSTOM_SORTED_SAT:
				return (c1HSV[1] > c2HSV[1]);
			case CUSTOM_SORTED_VALUE:
				return (c1HSV[2] > c2HSV[2]);
			case CUSTOM_SORTED_RED:
				return (UColor.red((int) c1) > UColor.red((int) c2));
			case CUSTOM_SORTED_GREEN:
				return (UColor.green((int) c1) > UColor.green((int) c2));
			case CUSTOM_SORTED_BLUE:
				return (UColor.blue((int) c1) > UColor.blue((int) c2));
			default:
				return false;
			}
		}
	}

	/**
	 * Build a palette image of a given size and orientation for a range palette
	 * with a given base colour. The varied channel is selected via the type
	 * parameter (0 hue, 1 saturation, 2 value, 3 alpha).
	 * 
	 * @param w
	 * @param h
	 * @param landscape
	 * @param baseColor
	 * @param type
	 * @param jack
	 * @return
	 */
	public static UImageIF buildRangePalette(int w, int h, boolean landscape, int baseColor, int type, Jack jack) {
		// The root palette item is reconfigured as a scratch palette, and its configuration is
		// disposed afterwards. The image reference is taken before the disposal.
		Palette tmpP = (Palette) jack.getCfgRootItem(UGraphicsItem.PALETTE);
		P.ncol.c(tmpP.nc).setValueByString("256");
		P.mode.c(tmpP.nc).setValueByString("PaletteMode.RGB_linear");
		P.n1.c(tmpP.nc).setValueByString("0");
		// With n2 set to w - 1 or h - 1, each pixel advances the value by just under one.
		P.n2.c(tmpP.nc).setValueByString(Integer.toString((landscape ? w - 1 : h - 1)));
		String cStr;
		float[] hsv = new float[3];
		UColor.colorToHSV(baseColor, hsv);
		int alpha = UColor.alpha(baseColor);
		switch (type) {
		case 0:
		case 1:
		case 2: // hue, saturation, value
			// Saturation and value span 0..1 here. Hue uses degrees, so its upper end is 359 and
			// it is interpolated in HSV.
			hsv[type] = 0F;
			cStr = UFormatter.format(Long.valueOf(UColor.HSVToColor(alpha, hsv)), DataType.COLOR);
			P.c1.c(tmpP.nc).setValueByString(cStr);
			hsv[type] = 1F;
			if (type == 0) { // hue
				hsv[type] = 359F;
				P.mode.c(tmpP.nc).setValueByString("PaletteMode.HSV_linear");
			}
			cStr = UFormatter.format(Long.valueOf(UColor.HSVToColor(alpha, hsv)), DataType.COLOR);
			P.c2.c(tmpP.nc).setValueByString(cStr);
			break;
		case 3: // alpha
			cStr = UFormatter.format(Long.valueOf(UColor.HSVToColor(0, hsv)), DataType.COLOR);
			P.c1.c(tmpP.nc).setValueByString(cStr);
			cStr = UFormatter.format(Long.valueOf(UColor.HSVToColor(255, hsv)), DataType.COLOR);
			P.c2.c(tmpP.nc).setValueByString(cStr);
			break;
		default: // single colour palette
			cStr = UFormatter.format(UColor.uColorLong(baseColor), DataType.COLOR);
			P.c1.c(tmpP.nc).setValueByString(cStr);
			P.c2.c(tmpP.nc).setValueByString(cStr);
		}
		// Need to make sure that underlying data structure has been updated
		// before generating an image
		tmpP.getCfg().getJack().updater().update(tmpP.getCfg());
		// buildPaletteImage reads n1 and n2 from the configuration, but getColor uses the fields
		// set during the update above.
		tmpP.buildPaletteImage(w, h, landscape);
		UImageIF tmpi = tmpP.paletteImage;
		// dispose the tmpP, since we only wanted to extract the palette.
		tmpP.getCfg().dispose();
		return tmpi;
	}

	/** The native database configuration of this palette. */
	private final CfgHandle[] nc;

	// directly consumed parameters of this palette
	/** The low end of the value range mapped to this palette */
	private float n1;
	/** The high end of the value range mapped to this palette */
	private float n2;
	/** The low end to avoid a search in the range definition */
	private float nMin;
	/** The high end to avoid a search in the range definition */
	private float nMax;
	/**
	 * the controlled definitions, copied from the native configuration for
	 * performance reasons, also calculated properties, derived from the controlled
	 * parameters
	 */
	private int pRep;
	private int nCol;
	private int nColRep;
	private int lColForLTnMin;
	private int lColForGTnMax;
	private float dn;
	private int smoothOut;
	private int pOffset;
	private boolean simple;
	private PaletteMode pMod;

	/** The palette as it shows up */
	private final int[] palette;
	/** a buffer to temporarily avoid changes to take visible effect. */
	private final int[] customPalette;

	/** The handle to access the configuration of the controlled parameters */
	private final CfgHandle cfg;

	/** An image version of the palette, for display in the Config GUI */
	private UImageIF paletteImage;

	/**
	 * Create a palette bound to the given configuration handle.
	 */
	Palette(CfgHandle cfg) {
		// Both tables are allocated once at NCOL_MAX and reused, so any nCol up to 4096 fits
		// without reallocation.
		palette = new int[NCOL_MAX];
		customPalette = new int[NCOL_MAX];
		this.cfg = cfg;
		// One handle per P constant, indexed by ordinal in P.c().
		nc = new CfgHandle[Palette.P.values().length];
	}

	/**
	 * Init the settings of the palette to the defaults, restoring the native
	 * default configuration.
	 */
	public void initWithDefault() {
		cfg.restoreNativeDefaults(nc);
		cfg.setValueByString(cfg.getNativeDefault());
	}

	/**
	 * Load a palette from the colours of the image at filePath.
	 * 
	 * @param filePath
	 * @param pMod
	 * @param nCol
	 * @param smoothOut
	 */
	public void loadImagePalette(String filePath, PaletteMode pMod, int nCol, int smoothOut) {
		// Non-customised modes return here with nothing changed.
		if (!pMod.isCustomised()) {
			// only customised modes take their colours from an image.
			return;
		}
		// 1. load the image
		UImageIF img = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", filePath), Jack.GuiItem.IMAGE);
		img.loadImage(null);
		UColorRaster uRaster = img.getRaster();
		int[] pixels = uRaster.getData();
		// 2. extract 10000 samples and reduce to the proper size
		int sampleCount = 10000;
		Vector<Long> samples = extractPalette(pixels, sampleCount, nCol);
		// 3. load the parameters
		{
			// Only the configuration handles are written here. The palette table itself is rebuilt
			// on the next updateItem.
			P.customColors.c(nc).setValueByString(UFormatter.format(samples, DataType.COLOR_VECTOR));
			P.ncol.c(nc).setValueByString(Integer.toString(nCol));
			P.smoothOut.c(nc).setValueByString(Integer.toString(smoothOut));
			P.mode.c(nc).setValueByString(pMod.getEnumId());
		}
	}

	/**
	 * Constructs the palette from the controlled user definitions, moving only
	 * information into a dedicated set of local variables.
	 * 
	 * @param pModForCreation
	 */
	private void createPalette(PaletteMode pModForCreation) {
		// 1. build the palette either automatically or from the custom colours.
		int c1 = (int) P.c1.c(nc).longValue();
		int c2 = (int) P.c2.c(nc).longValue();
		int nCol = (int) P.ncol.c(nc).longValue();
		if (!pModForCreation.isCustomised()) {
			// Built with exactly nCol entries, then copied into the start of the larger table.
			int[] autoPaletteARGB = new int[nCol];
			switch (pModForCreation) {
			case RGB_LINEAR:
			case HSV_LINEAR:
				generateAutoPalette(pModForCreation, autoPaletteARGB, c1, c2, 0, nCol);
				break;
			case RGB_TWO_COLOR_WHITE:
				int nc1of2 = nCol / 2;
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, c1, 0xFFFFFFFF, 0, nc1of2);
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, 0xFFFFFFFF, c2, nc1of2, nCol);
				break;
			case RGB_TWO_COLOR_BLACK:
				nc1of2 = nCol / 2;
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, c1, 0xFF000000, 0, nc1of2);
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, 0xFF000000, c2, nc1of2, nCol);
				break;
			case RGB_TWO_COLOR_B_AND_W:
				int nc2of4 = nCol / 2;
				int nc1of4 = nc2of4 / 2;
				int nc3of4 = nc2of4 + nc1of4;
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, c1, 0xFF000000, 0, nc1of4);
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, 0xFF000000, c2, nc1of4, nc2of4);
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, c2, 0xFFFFFFFF, nc2of4, nc3of4);
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, 0xFFFFFFFF, c1, nc3of4, nCol);
				break;
			default:
				generateAutoPalette(PaletteMode.RGB_LINEAR, autoPaletteARGB, c1, c2, 0, nCol);
			}
			// copy the generated palette into the (larger) real palette.
			System.arraycopy(autoPaletteARGB, 0, palette, 0, nCol);
			// then fill the remaining colours in the palette.
			for (int lc = nCol; lc < NCOL_MAX; lc++) {
				// Entries beyond nCol are cleared to 0, so no colour from an earlier, longer
				// palette remains.
				palette[lc] = 0x0;
			}
		} else {
			// sort the custom colours via an index table.
			Vector<Long> paletteVector = P.customColors.c(nc).longVector();
			int nps = (paletteVector == null ? 0 : paletteVector.size());
			if (nps > NCOL_MAX) {
				nps = NCOL_MAX;
			}
			// A custom list is cut to NCOL_MAX entries. Fewer than two colours are replaced by c1
			// and c2, so a gradient end pair always exists.
			if (nps < 2) {
				nps = 2;
				paletteVector = new Vector<Long>();
				paletteVector.add((long) c1);
				paletteVector.add((long) c2);
			}
			nCol = nps;
			// The effective count is written back to ncol so the configuration matches the length
			// of the custom list.
			P.ncol.c(nc).setValueByString(Integer.toString(nps));

			// bring it into a fast access reference array.
			for (int lc = 0; lc < nCol; lc++) {
				customPalette[lc] = (int) paletteVector.elementAt(lc).intValue();
			}
			// get the sorting for the colours in the customPalette
			int[] sorting = new int[nCol];
			for (int lc = 0; lc < nCol; lc++) {
				sorting[lc] = lc;
			}
			if (pModForCreation != PaletteMode.CUSTOM_UNSORTED) {
				// bubble sort the index table by the criterion of the mode
				boolean swapped = true;
				int intHSBswap = 0;
				while (swapped) {
					swapped = false;
					for (int lc = 0; lc < nCol - 1; lc++) {
						// The comparison is strict, so equal colours are never swapped. The sort
						// is therefore stable and stops after a full pass without swaps.
						if (c1greaterThanC2(pModForCreation, customPalette[sorting[lc]],
								customPalette[sorting[lc + 1]])) {
							intHSBswap = sorting[lc];
							sorting[lc] = sorting[lc + 1];
							sorting[lc + 1] = intHSBswap;
							swapped = true;
						}
					}
				}
			}
			// generate the "actively used" colour table.
			for (int lc = 0; lc < nCol; lc++) {
				palette[lc] = customPalette[sorting[lc]];
			}

			// 2. smooth it by averaging each colour with its successors
			if (smoothOut > 0) {
				// This uses the smoothOut field as clamped in updateItem. Each entry becomes the
				// truncated mean of itself and up to smoothOut successors. With smoothOut = 2,
				// entry 0 averages entries 0, 1 and 2, and the last entry stays as it is.
				int[] smoothened = new int[nCol];
				for (int s1 = 0; s1 < nCol; s1++) {
					int alpha = UColor.alpha(palette[s1]);
					int red = UColor.red(palette[s1]);
					int green = UColor.green(palette[s1]);
					int blue = UColor.blue(palette[s1]);
					int t = 0, n = 1;
					while ((t < smoothOut) && ((s1 + t + 1) < nCol)) {
						red += UColor.red(palette[s1 + t + 1]);
						green += UColor.green(palette[s1 + t + 1]);
						blue += UColor.blue(palette[s1 + t + 1]);
						alpha += UColor.alpha(palette[s1 + t + 1]);
						n++;
						t++;
					}
					smoothened[s1] = UColor.argb(alpha / n, red / n, green / n, blue / n);
				}
				System.arraycopy(smoothened, 0, palette, 0, nCol);
			}
			// then fill the remaining colours in the palette.
			for (int lc = nCol; lc < NCOL_MAX; lc++) {
				palette[lc] = 0x0;
			}
		}
		// 3. reset the palette image
		this.paletteImage = null;
		// and build the palette image at default 16 x 256
		getPaletteImage();
	}

	/**
	 * Construct a palette image of the given size and orientation, mapping the
	 * range from n1 to n2 onto it.
	 * 
	 * @param w
	 * @param h
	 * @param landscape
	 */
	private void buildPaletteImage(int w, int h, boolean landscape) {
		// create the palette image.
		try {
			UColorRaster paletteRaster = new UColorRaster(w, h);
			paletteRaster.clear();
			float v = (float) P.n1.c(nc).doubleValue();
			// Each pixel row or column takes the colour at its centre. n1 = 0 and n2 = 256 over
			// 256 pixels give the values 0.5, 1.5 and so on.
			float dnCol = ((float) P.n2.c(nc).doubleValue() - v) / (landscape ? w : h);
			v += dnCol / 2;
			if (landscape) {
				for (int i = 0; i < w; i++) {
					int vCol = getColor(v);
					for (int k = 0; k < h; k++) {
						paletteRaster.put(i, k, vCol);
					}
					v += dnCol;
				}
			} else {
				for (int i = 0; i < h; i++) {
					int vCol = getColor(v);
					for (int k = 0; k < w; k++) {
						paletteRaster.put(k, i, vCol);
					}
					v += dnCol;
				}
			}
			paletteImage = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("rawFile", new byte[0]),
					Jack.GuiItem.IMAGE);
			paletteImage.putRaster(paletteRaster);
		} catch (Exception e) {
			// On failure an empty image is still created, so paletteImage is not left null after
			// this call.
			System.out.println("Palette.buildPaletteImage() caught exception " + e.toString());
			paletteImage = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("rawFile", new byte[0]),
					Jack.GuiItem.IMAGE);
		}
	}

	/**
	 * Get the default palette image, a 16 (width) x 256 (height) bar with the
	 * palette in portrait orientation.
	 * 
	 * @return
	 */
	public UImageIF getPaletteImage() {
		if (this.paletteImage == null) {
			this.buildPaletteImage(16, 256, false);
		}
		return paletteImage;
	}

	/**
	 * Provides a palette image with the defined size and orientation.
	 * 
	 * @param w
	 * @param h
	 * @param landscape
	 * @return
	 */
	public UImageIF getPaletteImage(int w, int h, boolean landscape) {
		buildPaletteImage(w, h, landscape);
		return this.paletteImage;
	}

	/**
	 * Get a set of count ARGB colours, taken at evenly spaced positions of the
	 * palette, each at the centre of its interval.
	 * 
	 * @param count
	 * @return
	 */
	public int[] getColors(int count) {
		int[] ret = new int[count];
		// Same centre sampling over the first nCol entries: nCol = 128 and count = 4 read indices
		// 16, 48, 80 and 112. A count of 0 returns an empty array.
		double dlc = (double) nCol / count;
		double llc = dlc / 2;
		for (int i = 0; i < count; i++) {
			ret[i] = palette[(int) llc];
			llc += dlc;
		}
		return ret;
	}

	/**
	 * Get the repeating palette colour for a certain value. The output is integer,
	 * to avoid a conversion to colour [0x00RRGGBB] and a recoding into 0xXXRRGGBB
	 * with each pixel.
	 * 
	 * @param numValue
	 * @return
	 */
	public int getColor(float numValue) {
		if (Float.isNaN(numValue)) {
			return palette[0];
		} else if (numValue <= nMin) {
			// Values at or beyond either end clamp to the end colour. updateItem swaps the index
			// pair when n1 > n2, so a reversed range still shows the first colour at n1.
			return palette[lColForLTnMin];
		} else if (numValue >= nMax) {
			return palette[lColForGTnMax];
		} else {
			// Inside the range, (numValue - n1) / dn counts steps from n1. When n1 > n2, both the
			// numerator and dn are negative, so the index stays non-negative. With nCol = 128,
			// pRep = 2, n1 = 0 and n2 = 1, dn is 1/256 and 0.5 maps to step 128.
			int lCol = (int) (((numValue - n1) / dn));
			// simple holds only when pRep is 1 and offset is 0, so the step already lies in [0,
			// nCol) and the wrap is skipped.
			if (simple) {
				return palette[lCol];
			} else {
				lCol += pOffset;
				// lCol is never negative here, so this subtraction equals lCol % nCol. With nCol =
				// 128, offset 10 and step 230, the result is 240 - 128 = 112.
				lCol -= ((lCol / nCol) * nCol);
				return palette[lCol];
			}
		}
	}

	// *******************************************************************************************
	// Implementations
	// *******************************************************************************************

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// 1. rebuild the precalculated quantities
		{
			// 1.1 Get the interval from n1 to n2 for the palette application
			this.n1 = (float) P.n1.c(nc).doubleValue();
			this.n2 = (float) P.n2.c(nc).doubleValue();
			// Equal ends would make dn zero, and getColor would then divide by zero. n1 = 5
			// becomes n2 = 10; n1 = 0 becomes n2 = 1.
			if (n2 == n1) {
				n2 = (n1 == 0) ? 1 : 2 * n1;
			}
			// 1.2 the repetitions and the derived step width and range ends
			this.pRep = (int) P.repetitions.c(nc).longValue();
			this.nCol = (int) P.ncol.c(nc).longValue();
			this.nColRep = nCol * pRep;
			this.dn = (this.n2 - this.n1) / nColRep;
			if (this.n1 < this.n2) {
				nMin = this.n1;
				nMax = this.n2;
				this.lColForLTnMin = 0;
				this.lColForGTnMax = nCol - 1;
			} else {
				nMin = this.n2;
				nMax = this.n1;
				this.lColForLTnMin = nCol - 1;
				this.lColForGTnMax = 0;
			}
			this.pOffset = (int) P.offset.c(nc).longValue();
			this.smoothOut = (int) P.smoothOut.c(nc).longValue();
			// The smoothing window is kept at least 10 below the colour count. nCol = 128 allows
			// up to 118, and nCol below 10 disables smoothing.
			if (smoothOut > nCol - 10) {
				smoothOut = (nCol < 10 ? 0 : nCol - 10);
			}

			// 1.3 a flag for the direct lookup without repetition and offset.
			this.simple = ((pRep == 1) && (pOffset == 0));
		}

		// 2. if the mode parameter was updated, take over the new mode,
		// falling back to RGB_LINEAR.
		if ((pMod == null) || updated.contains(P.mode.c(nc))) {
			// pMod is read when it is not yet set or the mode handle is among the updated ones. An id
			// that does not resolve to a PaletteMode falls back to RGB_LINEAR.
			ItemFactory.Item pmi = ItemFactory.getInstance().getElement(P.mode.c(nc).stringValue());
			pMod = (pmi instanceof PaletteMode ? (PaletteMode) pmi : PaletteMode.RGB_LINEAR);
		}
		// 3. now after remembering (2) the current mode, create the palette
		// from given definitions.
		this.createPalette(pMod);

		// push the event that the item has changed.
		cfg.triggerItemChangedEvent();
		return true;
	}

	@Override
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nc, Palette.P.values());
		cfg.setValueByString(cfg.getNativeDefault());
	}

	@Override
	public String toString() {
		return "org.garnomex.c.uGraphics.Palette@" + hashCode() + ": nCol=" + nCol + ", reps=" + pRep + ", n1=" + n1
				+ ", dn=" + dn + ", mode=" + P.mode.c(nc).stringValue();
	}
}
