package org.garnomex.c.uGraphics;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemFactory.EFAttributes;
import org.garnomex.c.jack.ItemFactory.EFSet;
import org.garnomex.c.jack.ItemFactory.Item;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.Jack.ItemCreator;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A collection of configurable items of the graphics package.
 */
public enum UGraphicsItem implements Item, ItemCreator {

	/**
	 * Arguments are the default parameter value, the parent update policy and the default
	 * addables.
	 */
	IMAGE_AREA("[0,0,0,0,1,0,1,1,0,1,0]", 1, null),
	VIDEO("video", 0, null),
	PALETTE("title", 3, null);

	private final EFSet set;
	private final EFAttributes attr;
	/**
	 * Lower-case constant name, used by toString, getTypeName and getEnumId. Lookups compare it
	 * ignoring case.
	 */
	private final String name = name().toLowerCase();
	private final Item[] defaultAddables;

	private UGraphicsItem(String defaultParameterValue, int parentUpdatePolicy, Item[] defaultAddables) {
		// Every constant registers the set under the enum's simple name.
		String setName = this.getClass().getSimpleName();
		this.set = ItemFactory.getInstance().registerSet(this, setName, true);
		Vector<String> def = new Vector<String>();
		// The definition line has the form class.name:policy. For VIDEO it is
		// "UGraphicsItem.video:0".
		def.add(this.getClass().getSimpleName() + "." + name + ":" + parentUpdatePolicy);
		def.add(defaultParameterValue);
		// The default definition is "$" followed by the two lines formatted as a string vector.
		this.attr = ItemFactory.getInstance().new EFAttributes(this, "$" + UFormatter.format(def, DataType.STRING_VECTOR));
		this.defaultAddables = defaultAddables;
	}

	@Override
	public Object getNewItem(Object configuration) {
		// configuration must be a CfgHandle; any other type throws ClassCastException.
		CfgHandle cfgH = (CfgHandle) configuration;
		Object ret = null;
		switch (this) {
		case IMAGE_AREA:
			ret = new ImageArea(cfgH);
			break;
		case PALETTE:
			ret = new Palette(cfgH);
			break;
		case VIDEO:
			// VIDEO has no item class here, so it always takes the null path and logs a message.
			ret = null;
			break;
		default:
			break;
		}
		if (ret == null)
			System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
		return ret;
	}

	public Item[] getDefaultAddables() {
		return defaultAddables;
	}

	private String getTypeName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Get the type for the given type name, or null if the name is unknown.
	 */
	public static UGraphicsItem getType(String typeName) {
		// Case-insensitive. Unknown names and null return null, because equalsIgnoreCase(null) is
		// false.
		for (UGraphicsItem t : UGraphicsItem.values()) {
			if (t.getTypeName().equalsIgnoreCase(typeName)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Check whether the type name can be handled.
	 */
	public static boolean isUBaseItems(String typeName) {
		// Same match as getType, so it is true exactly when getType returns non-null.
		for (UGraphicsItem t : UGraphicsItem.values()) {
			if (t.getTypeName().equalsIgnoreCase(typeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getEnumId() {
		return this.set.getName() + "." + name;
	}

	@Override
	public EFSet getSet() {
		return set;
	}

	@Override
	public Item[] getKinValues() {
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

	/**
	 * Copy the value of a source cfg item to the value of the target cfg item.
	 * The values of children with matching names are copied as well.
	 * 
	 * @param cfgSource cfg item to take the value from
	 * @param target   cfg item to take the new value
	 */
	public void copyCfg(CfgHandle cfgSource, CfgItem target) {
		// Copies the parent value first. Only source children whose names exist in the target are
		// copied; the others are skipped.
		CfgHandle cfg = target.getCfg();
		cfg.setValueByString(cfgSource.stringValue());
		CfgHandle cfgD;
		for (CfgHandle cfgS : cfgSource.getChildren()) {
			cfgD = cfg.getChild(cfgS.getName());
			if (cfgD != null)
				cfgD.setValueByString(cfgS.stringValue());
		}
	}

}
