package org.garnomex.c.uBase;

import java.util.Hashtable;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * Basic types for blobs, detected by the file extension. The type has a default
 * icon.
 * 
 */
public enum BlobType implements ItemFactory.Item {

	IMAGE, MUSIC, VIDEO, DOCUMENT, TEXT, SPREADSHEET, HTML, DRAWING, ARCHIVE, JAR, PDF, OTHER;

	/**
	 * The keys are lower case and the lookup is case sensitive, so "JPG" yields OTHER.
	 */
	private static final Hashtable<String, BlobType> extensions;
	static {
		extensions = new Hashtable<String, BlobType>();
		extensions.put("jpg", IMAGE);
		extensions.put("jpeg", IMAGE);
		extensions.put("png", IMAGE);
		extensions.put("gif", IMAGE);
		extensions.put("mp3", MUSIC);
		extensions.put("ogg", MUSIC);
		extensions.put("aac", MUSIC);
		extensions.put("mov", VIDEO);
		extensions.put("avi", VIDEO);
		extensions.put("mpg", VIDEO);
		extensions.put("wmv", VIDEO);
		extensions.put("doc", DOCUMENT);
		extensions.put("docx", DOCUMENT);
		extensions.put("odt", DOCUMENT);
		extensions.put("ppt", DOCUMENT);
		extensions.put("txt", TEXT);
		extensions.put("bat", TEXT);
		extensions.put("java", TEXT);
		extensions.put("ods", SPREADSHEET);
		extensions.put("xls", SPREADSHEET);
		extensions.put("xlsx", SPREADSHEET);
		extensions.put("htm", HTML);
		extensions.put("html", HTML);
		extensions.put("odd", DRAWING);
		extensions.put("drw", DRAWING);
		extensions.put("zip", ARCHIVE);
		extensions.put("tar", ARCHIVE);
		extensions.put("gz", ARCHIVE);
		extensions.put("7z", ARCHIVE);
		extensions.put("jar", JAR);
		extensions.put("pdf", PDF);
	}

	/**
	 * @param bfExt a string containing the extension of a file. Works also with the
	 *              full file name.
	 * 
	 * @return the configured blob type, or OTHER, if nothing else was found.
	 */
	public static BlobType getBlobTypeForExtension(String bfExt) {
		// A null or empty input gives OTHER before the table is queried.
		if (bfExt == null || bfExt.isEmpty())
			return OTHER;
		// Only the text after the last dot counts. "photo.tar.gz" gives ARCHIVE, and "pdf" with no
		// dot is looked up whole. Input with no matching extension gives OTHER.
		BlobType res = (bfExt.lastIndexOf('.') < 0) ? extensions.get(bfExt)
				: extensions.get(bfExt.substring(bfExt.lastIndexOf('.') + 1));
		return (res == null) ? OTHER : res;
	}

	/**
	 * The set the type is element of
	 */
	private final ItemFactory.EFSet set;

	/**
	 * The attributes (embedded enumeration class)
	 */
	private final ItemFactory.EFAttributes attr;

	/**
	 * The name of the type, in lower case only.
	 */
	private final String name;

	// constructor
	private BlobType() {
		// Every constant registers itself under the simple class name when the enum is
		// initialised.
		this.name = name().toLowerCase();
		this.set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
		this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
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
		return this.getDeclaringClass().getEnumConstants();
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
