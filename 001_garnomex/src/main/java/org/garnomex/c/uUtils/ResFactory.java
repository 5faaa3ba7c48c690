package org.garnomex.c.uUtils;

import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemFactory.EFAttributes;
import org.garnomex.c.jack.ItemFactory.EFSet;
import org.garnomex.c.jack.ItemFactory.Item;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * Loads resources such as GUI icons and application defined resources.
 * 
 * GUI icons are fetched by name with {@link #getGuiIcon(String, int, Jack)},
 * application icons by their full resource name with
 * {@link #getAppIcon(Object, String, int, Jack)} and application texts with
 * {@link #getAppText(Object, String, String)}.
 */
public class ResFactory {

	/**
	 * The icons available by name in the GUI.
	 */
	private enum GuiIcon implements Item {
		BACK, CANCEL_GRAY, CANCEL_RED, CONFIRM, COPY, CUT, DISK, DOWN, EXECUTE, EDIT, FORWARD, FULL_SCREEN, INFO, LINK,
		LOG, MAG_GLASS, MESSAGE, MINUS, OPEN, PASTE, PLUS, PROPERTIES, QUESTION, REDO, REFRESH, RELOAD, ROOT, SAVE,
		UNDO, UP, WINDOWS;

		private final EFSet set;
		private final EFAttributes attr;
		/**
		 * Lowercase form of the constant, so getEnumId yields the set name, a dot and, for
		 * MAG_GLASS, "mag_glass".
		 */
		private final String name = this.name().toLowerCase();

		private GuiIcon() {
			// Runs once per constant when the enum class is first initialized, so every constant
			// passes through registerSet and gets its own EFAttributes.
			set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
			attr = ItemFactory.getInstance().new EFAttributes(this, null);

		}

		public String getEnumId() {
			return set.getName() + "." + name;
		}

		public EFSet getSet() {
			return set;
		}

		public Item[] getKinValues() {
			return getDeclaringClass().getEnumConstants();
		}

		public String getDefaultDefinition() {
			return attr.getDefaultDefinition();
		}

		public UImageIF getIcon(Jack jack, int width, boolean isLink) {
			return attr.getIcon(jack, width, isLink);
		}
	}

	/**
	 * Images loaded through the same item mechanism as GuiIcon. CONSTRUCTION is also the fallback
	 * that getGuiIcon returns for unknown icon names.
	 */
	public enum MainImage implements Item {
		CONSTRUCTION, SPLASH_BACKGROUND, TFYH_ORG, LINK, VECTOR;

		private final EFSet set;
		private final EFAttributes attr;
		private final String name = this.name().toLowerCase();

		private MainImage() {
			set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
			attr = ItemFactory.getInstance().new EFAttributes(this, null);

		}

		public String getEnumId() {
			return set.getName() + "." + name;
		}

		public EFSet getSet() {
			return set;
		}

		public Item[] getKinValues() {
			return getDeclaringClass().getEnumConstants();
		}

		public String getDefaultDefinition() {
			return attr.getDefaultDefinition();
		}

		public UImageIF getIcon(Jack jack, int width, boolean isLink) {
			return attr.getIcon(jack, width, isLink);
		}

	}

	/**
	 * Suppress default constructor for non-instantiability
	 */
	private ResFactory() {
	}

	/**
	 * Load the image from the resource through the item factory.
	 * 
	 * @param caller disambiguation
	 * @param resourcePath the resource path of the image
	 * @param jack    the GUI handler with image capabilities
	 * @return the image loader as it was found, null on failure.
	 */
	private static UImageIF img(Object caller, String resourcePath, Jack jack) {
		// Both failures return null and differ only in the console message.
		if (jack == null) {
			System.out.println("getAppIcon failed to init jack.");
			return null;
		}
		UImageIF img = (UImageIF) ItemFactory.getInstance().getNewItem(
				Jack.bundle("caller", caller, "resourcePath", resourcePath), Jack.GuiItem.IMAGE);
		if (img == null) {
			System.out.println("getAppIcon failed to load: " + resourcePath);
			return null;
		}
		return img;
	}

	/**
	 * Checks, whether an icon is available by its name in the GUI icons.
	 * 
	 * @param iconName the icon name
	 * @return true, if the icon name is known, otherwise false
	 */
	public static boolean isValidGuiIcon(String iconName) {
		String alias = iconName;
		GuiIcon g;
		try {
			// Only these two hyphenated spellings, including "grey", are mapped. Any other name
			// must match a constant ignoring case and written with underscores. A null or unknown
			// name ends in the catch and yields false.
			if (alias.equalsIgnoreCase("cancel-grey"))
				alias = "cancel_gray";
			if (alias.equalsIgnoreCase("cancel-red"))
				alias = "cancel_red";
			g = GuiIcon.valueOf(alias.toUpperCase());
		} catch (Exception e) {
			g = null;
		}
		return g != null;
	}

	/**
	 * Loads a named icon of any type and size from the predefined library.
	 * Unknown names return the construction image.
	 * 
	 * @param iconName the icon name
	 * @param width    in pixels.
	 * @param jack    the GUI handler with image capabilities
	 * @return the image loader as requested.
	 */
	public static UImageIF getGuiIcon(String iconName, int width, Jack jack) {
		String alias = iconName;
		GuiIcon g;
		try {
			// This is the same alias mapping as in isValidGuiIcon. Keep the two in step, so a name
			// accepted there also resolves here.
			if (alias.equalsIgnoreCase("cancel-grey"))
				alias = "cancel_gray";
			if (alias.equalsIgnoreCase("cancel-red"))
				alias = "cancel_red";
			g = GuiIcon.valueOf(alias.toUpperCase());
		} catch (Exception e) {
			g = null;
		}
		// An unknown or null name falls back to the construction image instead of returning null.
		if (g == null)
			return MainImage.CONSTRUCTION.getIcon(jack, width, false);

		return g.getIcon(jack, width, false);
	}

	/**
	 * Load an icon of any type and size from the application resource store.
	 *
	 * @param caller  disambiguation
	 * @param resName contains the resource name from the jars root path.
	 * @param width   in pixels.
	 * @param jack    the GUI handler with image capabilities
	 * @return the image, loaded through the caller.
	 */
	public static UImageIF getAppIcon(Object caller, String resName, int width, Jack jack) {
		UImageIF img = img(caller, resName, jack);
		assert img != null;
		return img.loadImage(null).getScaledImage(width * width, false);
	}

	/**
	 * Load a text resource of any type and size from the application resource
	 * store.
	 * 
	 * @param caller      disambiguation
	 * @param resName     contains the resource name from the packages root path.
	 * @param charsetName use "iso-8859-1" for windows text or
	 *                    "UTF-8"/"US ASCII" for web documents.
	 * @return the text
	 */
	public static String getAppText(Object caller, String resName, String charsetName) {
		return TextResource.getTextResource(caller, resName, charsetName, true);
	}
	
	/**
	 * Finds the last modification date of the resource ResFactory.class
	 * @return " - yyyyMMdd" or an empty String on failure
	 */
	public static String versionDateSuffix() {
		// A missing class resource makes url null. That case and any connection failure both end
		// in the empty suffix.
		URL url = ResFactory.class.getResource("ResFactory.class");
		long l;
		try { l = url.openConnection().getLastModified(); } 
		catch (Exception e) { return ""; }
		// getLastModified returns 0 when the time is unknown. That is not caught and yields the
		// epoch's date in the default time zone.
		Calendar d = GregorianCalendar.getInstance();
		d.setTimeInMillis(l);
		String ret = " - ";
		// Calendar.MONTH counts from 0, hence the +1. Month and day are padded to two digits, so
		// month 3, day 7 appends "0307" after the year.
		int m = d.get(Calendar.MONTH) + 1; 
		int dom = d.get(Calendar.DAY_OF_MONTH);
		ret = ret + d.get(Calendar.YEAR) + (m < 10 ? "0" + m : m) + (dom < 10 ? "0" + dom : dom);
		return ret;
	}
}
