package org.garnomex.c.uBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.c.uUtils.TypeDoublet;

/**
 * The blob type config item specifies the properties of an item in a BlobDir of
 * a table which may be an image (the most important BLOB type) or anything else.
 * <p>
 * It holds a small image and a thumbnail image for display.
 * <p>
 * childes are:<br>
 * caption, source, size, modified, type<br>
 * 
 */
public class Blob implements CfgItem, CfgItem.WithNativeSet {

	/**
	 * Passed to getScaledImage like SMALL_SIZE_DEFAULT, which Blob_Image treats as a pixel area
	 * (0x10000 = 65536, e.g. 256 x 256).
	 */
	public static final int THUMB_SIZE_DEFAULT = 0x2400;
	static final int SMALL_SIZE_DEFAULT = 0x10000;

	private static final boolean SMALL_TYPE = false;
	
	private static final String OBJECT_EXT = ".o";
	private static final String SMALL_EXT = ".s";

	/**
	 * The config handle of this config item, because every config item has one.
	 */
	private final CfgHandle cfg;
	/**
	 * One handle per BlobParam, indexed by its ordinal through BlobParam.c.
	 */
	private final CfgHandle[] nativeCfg;

	/**
	 * A thumbnail image.
	 */
	private final ThumbItem thumbItem;

	/**
	 * The table of which this item is a branch.
	 */
	private final Table parentTable;

	/**
	 * The html compilation.
	 */
	private String compiledHtml;

	/**
	 * The small image, displayed instead of the original image if SMALL is
	 * demanded.
	 */
	private UImageIF small;

	/**
	 * The thumbnail image, scaled from the small image.
	 */
	private UImageIF thumb;

	/**
	 * The blob type of this item.
	 */
	private BlobType bt;

	Blob(CfgHandle cfg) {
		super();
		this.cfg = cfg;
		this.nativeCfg = new CfgHandle[BlobParam.values().length];
		CfgHandle parent = cfg.getParent();
		CfgHandle gparent = parent == null ? null : parent.getParent(); // the table, if any
		CfgItem cfgGrandParent = gparent == null ? null : gparent.getConfiguredItem();
		// The table is the grandparent config's item. Without one, no blob directory is used and
		// the paths fall back to the source file or a placeholder.
		this.parentTable = cfgGrandParent instanceof Table ? (Table) cfgGrandParent : null;
		this.thumbItem = new ThumbItem(cfg.getName());
	}

	/**
	 * Applies a blob function to the argument and puts the result with its type
	 * into the argument.
	 *
	 * @param fcToApply the blob function to apply
	 * @param arg       the argument, a blob, which is replaced by the result
	 * 
	 */
	static void applyFc(ItemFactory.Item fcToApply, TypeDoublet arg) {
		// get variables
		boolean argNull = arg.o() == null;
		Blob argB = null;
		if (fcToApply instanceof BlobFunction) {
			if (!argNull) {
				argB = (Blob) arg.o();
			}
		} else {
			// Items that are not blob functions leave the argument untouched.
			return;
		}

		// get called method and result types
		BlobFunction bf = (BlobFunction) fcToApply;

		// execute method
		switch (bf) {
		case IMAGE:
			arg.t(DataType.ITEM);
			if (argNull) {
				arg.o(null);
			} else {
				arg.o(argB.geBlobImageItem());
			}
			break;
		case TEXT:
			arg.t(DataType.STRING);
			if (argNull) {
				arg.o(null);
			} else {
				arg.o(argB.getText());
			}
			break;
		case OBJECTPATH:
			arg.t(DataType.STRING);
			if (argNull) {
				arg.o("");
			} else {
				arg.o(argB.getBlobFilePathRelative() + OBJECT_EXT);
			}
			break;
		case SMALLPATH:
			arg.t(DataType.STRING);
			if (argNull) {
				arg.o("");
			} else {
				arg.o(argB.getBlobFilePathRelative() + SMALL_EXT);
			}
			break;
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			// Booleans are carried as long 1 or 0.
			arg.o((long) (argNull ? 1 : 0));
			// Cleared so the null handling below does not wipe the ISNULL result.
			argNull = false;
			break;
		}
		// cope with NULL parameter provision.
		if (argNull) {
			arg.o(null);
		}
	}

	/**
	 * Copies a file. Nothing is written if the source is empty.
	 * 
	 * @param fromPath
	 * @param toPath
	 * @return false if an exception occurred, else true.
	 */
	private static boolean copyFile(String fromPath, String toPath) {
		File from = new File(fromPath);
		// The whole file is read into one buffer sized by its length.
		byte[] bb = new byte[(int) from.length()];
		try (FileInputStream fin = new FileInputStream(fromPath)) {
			// An empty source writes nothing yet still returns true. A missing source throws and
			// gives false.
			if (fin.read(bb) > 0) {
				try (FileOutputStream fout = new FileOutputStream(toPath)) {
					fout.write(bb);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates the small image and the thumbnail image, from the data base files,
	 * the given image, the source file or the type icon, whatever is available.
	 * 
	 * @param inImg the image to use if there is no parent table. May be null.
	 */
	private void createSmallImageCaches(UImageIF inImg) {
		// Order of sources: the stored small file, then the stored object scaled down and written
		// as small file, then the given image or the OTHER icon. If all fail, the source image or
		// a type icon is used.
		if (parentTable != null) {
			// there is a DB directory for blob images, but there may be no entry yet.
			String smallFpath = parentTable.getBlobDirPath() + cfg.stringValue() + SMALL_EXT;
			small = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", smallFpath),
					Jack.GuiItem.IMAGE);
			small.loadImage(null);

			// small image is only needed if still not found.
			if (small.getImage() == null) {
				// not found. Get the data base image as originator.
				String tmpFpath = parentTable.getBlobDirPath() + cfg.stringValue() + OBJECT_EXT;
				UImageIF tmpImg = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", tmpFpath),
						Jack.GuiItem.IMAGE);
				tmpImg.loadImage(null);

				// write the small image, if an originator exists.
				if (tmpImg.getImage() != null) {
					small = tmpImg.getScaledImage(SMALL_SIZE_DEFAULT, true);
					small.writeImage(smallFpath, true, 0.7f);
				}
			}
		} else { // no table yet, such as in the system creation phase.
			small = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", ""), Jack.GuiItem.IMAGE);
			if (inImg != null) {
				small.loadImage(inImg);
			} else if (bt != BlobType.IMAGE) {
				// Without a parent table and without an input image, the generic icon stands in; an
				// image file is scaled from its source below.
				small.loadImage(BlobType.OTHER.getIcon(cfg.getJack(), 128, false));
			}
		}

		if (small.getImage() == null) {
			// no small image available, use the source image or the icon instead.
			UImageIF tmpImg;
			if (bt == null) {
				tmpImg = BlobType.OTHER.getIcon(cfg.getJack(), 128, false);
			} else if (bt == BlobType.IMAGE) {
				tmpImg = (UImageIF) ItemFactory.getInstance()
						.getNewItem(Jack.bundle("filePath", getSourceFilePath()), Jack.GuiItem.IMAGE);
				tmpImg.loadImage(null);
				if (tmpImg.getImage() == null) {
					tmpImg = BlobType.OTHER.getIcon(cfg.getJack(), 128, false);
				}
			} else {
				tmpImg = bt.getIcon(cfg.getJack(), 128, false);
			}
			// only change the modification time, if the source is set.
			if (!BlobParam.source.c(nativeCfg).stringValue().isEmpty()) {
				long lm = (new File(BlobParam.source.c(nativeCfg).stringValue())).lastModified();
				BlobParam.modified.c(nativeCfg).setValueByString(Long.toString(lm));
			}
			small = tmpImg.getScaledImage(SMALL_SIZE_DEFAULT, true);
		}

		// now compile the thumb nail from the small image.
		thumb = small.getScaledImage(THUMB_SIZE_DEFAULT, true);
		thumbItem.setImage(thumb);
		String fname = BlobParam.source.c(nativeCfg).stringValue();
		if (fname == null) {
			fname = "null";
		}
		// Only the file name is shown, e.g. "/a/b/pic.jpg" gives "pic.jpg". Only the platform
		// separator is recognised.
		if (fname.indexOf(File.separatorChar) >= 0) {
			fname = fname.substring(fname.lastIndexOf(File.separatorChar) + 1);
		}
		thumbItem.setFooter(fname);
	}

	/**
	 * Put an image instead of a stored file. Resets the source descriptor and sets
	 * the image.
	 * 
	 * @param inImg the image to set.
	 */
	public void put(UImageIF inImg) {
		bt = BlobType.IMAGE;
		// Clearing the source first keeps createSmallImageCaches from touching the modified value
		// and leaves the footer empty.
		BlobParam.source.c(nativeCfg).setValueByString("");
		BlobParam.size.c(nativeCfg).setValueByString("0");
		BlobParam.modified.c(nativeCfg).setValueByString("0");
		BlobParam.type.c(nativeCfg).setValueByString(BlobType.IMAGE.getEnumId());

		createSmallImageCaches(inImg);
	}

	/**
	 * Set file source and get file size/modified from there. If anything is wrong,
	 * just set the values and move on. Reading the blob will indicate the
	 * inexistence of the file.
	 * 
	 * @param filePath
	 * @return true if the file was found and read. False if any problem occurred.
	 */
	public boolean put(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			// The type is restored from the stored parameter before the caches are built.
			bt = (BlobType) ItemFactory.getInstance().getElement(BlobParam.type.c(nativeCfg).stringValue());
			createSmallImageCaches(null);
			return false;
		}
		// find access file and set blob type.
		bt = BlobType.getBlobTypeForExtension(filePath);
		File source = new File(filePath);
		// Only an existing, readable file that is not a directory is taken.
		if ((!source.isDirectory()) && source.canRead() && source.exists()) {
			if (parentTable != null) { // we have a data base directory
				String smallFpath = parentTable.getBlobDirPath() + cfg.stringValue() + SMALL_EXT;
				File of = new File(parentTable.getBlobDirPath() + cfg.stringValue() + OBJECT_EXT);
				File sf = new File(smallFpath);
				// If both stored files exist for the same source, the parameters are not refreshed
				// and nothing is copied. From another source both are made anew below.
				if (of.canRead() && sf.canRead()) { // Original and small do exist.
					if (filePath.equals(getSourceFilePath())) {
						createSmallImageCaches(null);
						return true;
					}
					of.delete();
					sf.delete();
					// The image item holds the sizes of the old object; it is built anew on next use.
					cfg.removeChildByName(UBaseItem.BLOB_IMAGE.getTypeName(), false);
				}
			}
			// copy data from file image.
			BlobParam.source.c(nativeCfg).setValueByString(filePath);
			long size = source.length();
			BlobParam.size.c(nativeCfg).setValueByString(Long.toString(size));
			long lm = source.lastModified();
			BlobParam.modified.c(nativeCfg).setValueByString(Long.toString(lm));
			BlobParam.type.c(nativeCfg).setValueByString(bt.getEnumId());

			createSmallImageCaches(null);

			if (parentTable == null) { // no parent table, nothing to store into the data base.
				return true;
			}

			// Save the original and small images into the data base
			String blobFilePathBody = parentTable.getBlobDirPath() + cfg.stringValue();
			try {
				// A failed small image write is reported but does not stop the copy of the
				// original.
				small.writeImage(blobFilePathBody + SMALL_EXT, SMALL_TYPE, 1.0f);
			} catch (Exception e) {
				cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Blob put error.",
						"Failed to write blob small image. " + e.getMessage(), this);
			}
			// The return value reflects only the copy of the original.
			return copyFile(filePath, blobFilePathBody + OBJECT_EXT);
		}
		// A missing or unreadable file leaves the stored parameters unchanged and returns false.
		createSmallImageCaches(null);
		return false;
	}

	@Override
	public String toString() {
		return cfg.getName();
	}

	/**
	 * @return the filePath to the database branch
	 */
	private String getDbBranchFilePath() {
		if (parentTable == null) {
			return null;
		} else {
			return parentTable.getBlobDirPath() + cfg.stringValue() + OBJECT_EXT;
		}
	}

	/**
	 * @return the compiledHtml
	 */
	String getCompiledHtml() {
		return compiledHtml;
	}

	/**
	 * @return the file path of the source file.
	 */
	public String getSourceFilePath() {
		return BlobParam.source.c(nativeCfg).stringValue();
	}

	/**
	 * @return true if is is an image
	 */
	public boolean isImage() {
		return bt == BlobType.IMAGE;
	}

	/**
	 * Builds a dynamic config item for native methods.
	 * 
	 * @return the blob image itm
	 */
	private Blob_Image geBlobImageItem() {
		CfgHandle imgiCfg = cfg.configureChild(UBaseItem.BLOB_IMAGE.getTypeName(),
				UBaseItem.BLOB_IMAGE.getDefaultDefinition(), null);
		return (Blob_Image) imgiCfg.getConfiguredItem();
	}

	/**
	 * @return the image read
	 */
	public UImageIF readUImage() {
		UImageIF uImageIF;
		// A blob loaded from the base has its type in its configuration only.
		if (bt == null)
			bt = (BlobType) ItemFactory.getInstance().getElement(BlobParam.type.c(nativeCfg).stringValue());
		// Images are read in full from the stored object, or from the source without a table.
		// Other types, and an image put without a file, give their small cache.
		if (bt == BlobType.IMAGE && (parentTable != null || !getSourceFilePath().isEmpty())) {
			// use the DB branch of this item, if there is one
			String filePath = getDbBranchFilePath();
			if (filePath == null) {
				filePath = getSourceFilePath();
			}
			uImageIF = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", filePath),
					Jack.GuiItem.IMAGE);
			uImageIF.loadImage(null);
		} else {
			uImageIF = getSmall();
		}
		return uImageIF;
	}

	/**
	 * @return the file contents, or a message, if not available.
	 */
	private String getText() {
		if (bt == null)
			bt = (BlobType) ItemFactory.getInstance().getElement(BlobParam.type.c(nativeCfg).stringValue());
		if ((bt == BlobType.DOCUMENT) || (bt == BlobType.HTML) || (bt == BlobType.TEXT)) {
			String fp = getDbBranchFilePath();
			if (fp != null) {
				return TextResource.getContents(new File(fp), null);
			} else {
				return "Blob text not found in data base for object: " + cfg.getName();
			}
		} else {
			return "No Blob text for blob: " + cfg.getName() + ". BlobType is " + bt;
		}
	}

	/**
	 * @return the thumb
	 */
	public UImageIF getThumb() {
		// Built lazily on first access.
		if (thumb == null) {
			createSmallImageCaches(null);
		}
		return thumb;
	}

	/**
	 * @return the thumbItem
	 */
	public ThumbItem getThumbItem() {
		return thumbItem;
	}

	/**
	 * @return the small
	 */
	public UImageIF getSmall() {
		if (small == null) {
			createSmallImageCaches(null);
		}
		return small;
	}

	/**
	 * @return the relative path for a Blob file, without extension.
	 */
	private String getBlobFilePathRelative() {
		if (parentTable == null) {
			// Without a table this gives a placeholder such as "_blob/noParentTableSet/<name>".
			return "_blob" + File.separator + "noParentTableSet" + File.separator + this.toString();
		} else {
			return parentTable.getBlobDirPathRelative() + cfg.stringValue();
		}
	}

	/**
	 * Copies the blob file to the destination.
	 * 
	 * @param destinationPath
	 */
	void storeToFile(String destinationPath) {
		String srcFilePath;
		if (parentTable == null) {
			srcFilePath = BlobParam.source.c(nativeCfg).stringValue();
		} else {
			srcFilePath = parentTable.getBlobDirPath() + cfg.stringValue() + OBJECT_EXT;
		}
		// A failed copy is reported.
		if (!copyFile(srcFilePath, destinationPath)) {
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Blob store error.",
					"Failed to copy blob file to " + destinationPath, this);
		}
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Only a changed source triggers re-reading the file. Otherwise put("") rebuilds the
		// caches from the stored parameters.
		if (updated.contains(BlobParam.source.c(nativeCfg))) {
			put(BlobParam.source.c(nativeCfg).stringValue());
		} else {
			put("");
		}

		// now compile the html
		compiledHtml = cfg.getName() + " [" + BlobParam.type.c(nativeCfg).stringValue() + "]: "
				+ "Caption \"" + BlobParam.caption.c(nativeCfg).stringValue() + "\", "
				+ "source: " + BlobParam.source.c(nativeCfg).stringValue() + ", " 
				+ "size: " + BlobParam.size.c(nativeCfg).stringValue() + "<br>\n";
		if (!cfg.getComment(0).isEmpty())
			compiledHtml = compiledHtml + cfg.getComment(2);
		
		return true;
	}

	@Override
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nativeCfg, BlobParam.values());
	}

	/**
	 * Blob functions as an enumeration.
	 */
	enum BlobFunction implements ItemFactory.Item {
		IMAGE, TEXT, OBJECTPATH, SMALLPATH, ISNULL;

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		private final String name;

		// constructor
		private BlobFunction() {
			this.name = name().toLowerCase();
			this.set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
			this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
		}

		/**
		 * @param name the function name, case insensitive
		 * @return the function of that name and null if it is no blob function
		 */
		public static ItemFactory.Item getFcId(String name) {
			for (BlobFunction bfi : BlobFunction.values()) {
				if (bfi.name.equalsIgnoreCase(name))
					return bfi;
			}
			return null;
		}

		@Override
		public String getEnumId() {
			return set.getName() + "." + name;
		}

		@Override
		public ItemFactory.Item[] getKinValues() {
			return this.getDeclaringClass().getEnumConstants();
		}

		@Override
		public ItemFactory.EFSet getSet() {
			return set;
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

	/**
	 * c() indexes the native array by ordinal, so the constant order must match the array built by
	 * buildNativeSet from values().
	 */
	private static enum BlobParam implements CfgHandle.CfgNativeParameter {
		caption("caption=$[DataType.string:0,]"), //
		source("source=$[DataType.string:0,]"), //
		size("size=$[DataType.integer:0,0,0," + Long.toString(Long.MAX_VALUE) + "]"), //
		modified("modified,lastModified=$[DataType.integer:0,0,0," + Long.toString(Long.MAX_VALUE) + "]"), //
		type("type=$[DataType.enum:0," + BlobType.OTHER.getEnumId() + "]");

		final String definition;

		private BlobParam(String definition) {
			this.definition = definition;
		}

		@Override
		public String getDefinition() {
			return definition;
		}

		@Override
		public CfgHandle c(final CfgHandle[] nativeCinfiguration) {
			return nativeCinfiguration[this.ordinal()];
		}
	}
}
