package org.garnomex.c.uBase;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;

/**
 * The image type config item specifies the image properties of a Blob.
 * 
 */
class Blob_Image implements CfgItem {

	/**
	 * The config handle of this config item, because every config item has one.
	 */
	private final CfgHandle cfg;

	// here are the image properties
	private int imageWidth;
	private int imageHeight;
	// the image of an operator result, null to read the image of the parent Blob
	private UImageIF image = null;

	/**
	 * Blob image operators as an enumeration.
	 */
	enum ImageFunction implements ItemFactory.Item {
		WIDTH, HEIGHT, SMALL_WIDTH, SMALL_HEIGHT, ISNULL;

		private final ItemFactory.EFSet set;
		private final ItemFactory.EFAttributes attr;
		private final String name;

		// constructor
		private ImageFunction() {
			this.name = name().toLowerCase();
			this.set = ItemFactory.getInstance().registerSet(this, getClass().getSimpleName(), false);
			this.attr = ItemFactory.getInstance().new EFAttributes(this, null);
		}

		/**
		 * @param name the function name, case insensitive
		 * @return the function of that name and null if it is no image function
		 */
		public static ItemFactory.Item getFcId(String name) {
			for (ImageFunction ifi : ImageFunction.values()) {
				if (ifi.name.equalsIgnoreCase(name))
					return ifi;
			}
			return null;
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

	/**
	 * Applies a blob image function to the argument and puts the result with its
	 * type into the argument.
	 *
	 * @param itemOfFcToApply the image function to apply
	 * @param arg             the argument, a blob image, which is replaced by the
	 *                        result
	 * 
	 */
	static void applyFc(ItemFactory.Item itemOfFcToApply, TypeDoublet arg) {
		// get variables
		boolean argNull = arg.o() == null;
		Blob_Image argB = null;
		if (itemOfFcToApply instanceof ImageFunction) {
			if (!argNull) {
				argB = (Blob_Image) arg.o();
			}
		} else {
			return;
		}

		// get called method and result types
		ImageFunction imgfc = (ImageFunction) itemOfFcToApply;

		// execute method
		switch (imgfc) {
		case WIDTH:
			arg.t(DataType.INT);
			if (argNull) {
				arg.o(null);
			} else {
				arg.o((long) argB.getWidth());
			}
			break;
		case HEIGHT:
			arg.t(DataType.INT);
			if (argNull) {
				arg.o(null);
			} else {
				arg.o((long) argB.getHeight());
			}
			break;
		case SMALL_WIDTH: {
			arg.t(DataType.INT);
			if (argNull) {
				arg.o(null);
			} else {
				// Scales both sides by one factor so their product is about the small area. For
				// 1024 x 768: sqrt(65536 / 786432) = 0.2887, giving 295 x 221. Smaller images are
				// scaled up, e.g. 128 x 128 gives 256.
				double size = argB.getHeight() * argB.getWidth();
				// For a 0 x 0 image the factor is infinite, and infinity times 0 casts to 0.
				double smallScale = Math.sqrt(Blob.SMALL_SIZE_DEFAULT / size);
				arg.o((long) (smallScale * argB.getWidth()));
			}
			break;
		}
		case SMALL_HEIGHT: {
			arg.t(DataType.INT);
			if (argNull) {
				arg.o(null);
			} else {
				double size = argB.getHeight() * argB.getWidth();
				double smallScale = Math.sqrt(Blob.SMALL_SIZE_DEFAULT / size);
				arg.o((long) (smallScale * argB.getHeight()));
			}
			break;
		}
		case ISNULL:
			arg.t(DataType.BOOLEAN);
			// Booleans are carried as long 1 or 0. argNull is cleared so the result survives the
			// null handling below.
			arg.o((long) (argNull ? 1 : 0));
			argNull = false;
			break;
		}
		// cope with NULL parameter provision.
		if (argNull) {
			arg.o(null);
		}
	}

	/**
	 * Applies an operator to a blob image. Only cropping ('/') is implemented,
	 * with an integer vector argument specifying the image area.
	 *
	 * @param arg     the argument
	 * @param target  the target, must be an item
	 * @param operand the operator character
	 */
	static void apply(TypeDoublet arg, TypeDoublet target, char operand) {
		// The checks run in this order and each failure only prints a message and leaves the
		// target unchanged.
		if (target.t() != DataType.ITEM) {
			System.out.println("#Error: Blob_Image.apply called with target not being an item.");
			return;
		}
		if ((arg.o() == null) || (target.o() == null)) {
			System.out.println("#Error: Blob_Image.apply called with null argument.");
			return;
		}
		// get type info from the target item
		CfgHandle cfg = ((CfgItem) target.o()).getCfg();
		ItemFactory.Item item = cfg.getType();
		if (!(item instanceof UBaseItem)) {
			System.out.println("#Error: Blob_Image.apply called with target not correctly set.");
			return;
		}
		if (item != UBaseItem.BLOB_IMAGE) {
			System.out.println("#Error: Blob_Image.apply called with target not being an image item.");
			return;
		}
		Object argObj = arg.o();
		Blob_Image trgObj = (Blob_Image) target.o();

		// execute method
		if (operand == '/') {
			UImageIF imgW = trgObj.getImage(); // The work image for the image area algorithms.
			if (arg.t() != DataType.INT_VECTOR) {
				System.out.println("#Error: Cropping with no integer[] as argument.");
				return;
			}
			if (imgW == null) {
				System.out.println("#Error: Cropping an image item without an image.");
				return;
			}
			ImageArea imgA = ((ImageArea) cfg.getJack().getCfgRootItem(UGraphicsItem.IMAGE_AREA));
			// The argument's text form becomes the area definition for the shared image area item,
			// whose config is disposed after drawing. The area is drawn over the whole work image,
			// which becomes the image of the result.
			imgA.getCfg().setValueByString(argObj.toString());
			ImageArea imgT = ((ImageArea) cfg.getJack().getCfgRootItem(UGraphicsItem.IMAGE_AREA));
			imgT.setCorners(0, 0, imgW.getWidth(), imgW.getHeight());
			imgW.draw(imgW, imgA, imgT);
			imgA.getCfg().dispose();
			imgT.getCfg().dispose();
			target.o(new Blob_Image(trgObj.cfg, imgW));
		}
	}

	private void build() {
		UImageIF uImageIF = null;
		// Dimensions come only from a parent Blob. Otherwise, or without an image, they are 0 x 0.
		if ((cfg.getParent() != null) && (cfg.getParent().getType() == UBaseItem.BLOB)) {
			Blob b = (Blob) cfg.getParent().getConfiguredItem();
			uImageIF = b.readUImage();
		}
		if (uImageIF != null) {
			imageWidth = uImageIF.getWidth();
			imageHeight = uImageIF.getHeight();
		} else {
			imageWidth = 0;
			imageHeight = 0;
		}
	}

	Blob_Image(CfgHandle cfg) {
		super();
		this.cfg = cfg;

		// Built once here and again on updateItem, so the sizes reflect the image at that time.
		build();
	}

	/**
	 * An operator result: the given image instead of the image of the Blob.
	 */
	private Blob_Image(CfgHandle cfg, UImageIF image) {
		this.cfg = cfg;
		this.image = image;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	/**
	 * @return the imageWidth
	 */
	private int getWidth() {
		return imageWidth;
	}

	/**
	 * @return the imageHeight
	 */
	private int getHeight() {
		return imageHeight;
	}

	/**
	 * @param filePath write the image into this file.
	 */
	void store(String filePath) {
		UImageIF img = getImage();
		if (img != null)
			img.writeImage(filePath, false, 0.0f);
	}

	private UImageIF getImage() {
		if (image != null)
			return image;
		if ((cfg.getParent() == null) || (cfg.getParent().getType() != UBaseItem.BLOB))
			return null;
		Blob b = (Blob) cfg.getParent().getConfiguredItem();
		return b.readUImage();
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		build();
		// Listeners are told after the dimensions were rebuilt.
		cfg.triggerItemChangedEvent();
		return true;
	}
}
