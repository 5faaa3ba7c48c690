package org.garnomex.c.uPlot;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Data type enum names for the uPlot application
 *
 */
public enum UPlotItem implements ItemFactory.Item, Jack.ItemCreator {
	// @formatter:off
	BUILD_FX("BuildFx", 3, null), EQUATION("x+y", 2, null), LIGHT("Light", 3, null),
	PAINT("Paint", 3, null), RENDERER("Renderer", 3, null), VIEW("View", 3, null),
	PLAY_SEQUENCE("Play_Sequence", 0, null), END_SEQUENCE("End_Sequence", 0, null), //
	/**
	 * An item can only be listed as an addable if it is declared above. An enum constant cannot
	 * name a later constant in its own arguments.
	 */
	PLOT("Plot", 3, new ItemFactory.Item[] { BUILD_FX, LIGHT }), //
	STEPPER("Stepper", 0, null), WAYPOINT("Waypoint", 0, new ItemFactory.Item[] { STEPPER }), //
	SEQUENCE("Sequence", 0, new ItemFactory.Item[] { WAYPOINT }), //
	PROJECT("Project", 0, new ItemFactory.Item[] { PLOT, SEQUENCE }), //
	LIBRARY("Library", 0, null), COMMON("Engine", 0, new ItemFactory.Item[] { PLOT, SEQUENCE });
	// @formatter:on

	/** the instantiated set of enum types for this class */
	private final ItemFactory.EFSet set;
	/** for information about the enum */
	private final ItemFactory.EFAttributes attr;
	private final String name;
	private final ItemFactory.Item[] defaultAddables;

	/**
	 * A null entry in defaultAddables stands for the constant itself, because a constant cannot
	 * name itself in its own arguments. The caller's array is changed in place.
	 */
	private UPlotItem(String defaultParameterValue, int parentUpdatePolicy, ItemFactory.Item[] defaultAddables) {
		// This is the lower-case constant name, e.g. PLAY_SEQUENCE gives "play_sequence". It is
		// used by toString, getTypeName and getEnumId.
		this.name = name().toLowerCase();
		String setName = getClass().getSimpleName();
		// Every constant registers under the same set name, "UPlotItem".
		set = ItemFactory.getInstance().registerSet(this, setName, true);
		Vector<String> def = new Vector<String>();
		// For PLOT the first entry is "UPlotItem.plot:3" and the second entry is "Plot".
		def.add(getClass().getSimpleName() + "." + name + ":" + parentUpdatePolicy);
		def.add(defaultParameterValue);
		attr = ItemFactory.getInstance().new EFAttributes(this, "$" + UFormatter.format(def, DataType.STRING_VECTOR));
		this.defaultAddables = defaultAddables;
		if (defaultAddables != null) {
			for (int i = 0; i < defaultAddables.length; i++) {
				if (defaultAddables[i] == null)
					defaultAddables[i] = this;
			}
		}
	}

	/**
	 * Create the item for this type.
	 * 
	 * @param configuration the configuration as CfgHandle
	 * 
	 * @return the new item or null if it could not be created.
	 */
	@Override
	public Object getNewItem(Object configuration) {
		CfgHandle cfgH = (CfgHandle) configuration;
		Object ret = null;
		switch (this) {
		case BUILD_FX:
			ret = new BuildFx(cfgH);
			break;
		case COMMON:
			// COMMON has a single instance. It is returned only if that instance was built on this
			// very cfgH; otherwise the result is null and gets logged below.
			CfgItem nCommon = Common.getSingletonInstance(cfgH);
			if (nCommon.getCfg().equals(cfgH))
				ret = nCommon;
			break;
		case EQUATION:
			ret = new Equation(cfgH);
			break;
		case LIBRARY:
			ret = new Library(cfgH);
			break;
		case LIGHT:
			ret = new Light(cfgH);
			break;
		case PAINT:
			ret = new Paint(cfgH);
			break;
		case PLOT:
			ret = new Plot(cfgH);
			break;
		case PLAY_SEQUENCE:
		// These types never create an item. They always reach the null log line below.
		case END_SEQUENCE:
			// no item is created for these types
			ret = null;
			break;
		case PROJECT:
			ret = new Project(cfgH);
			break;
		case RENDERER:
			ret = new Renderer(cfgH);
			break;
		case SEQUENCE:
			ret = new Sequence(cfgH);
			break;
		case STEPPER:
			ret = new Stepper(cfgH);
			break;
		case VIEW:
			ret = new View(cfgH);
			break;
		case WAYPOINT:
			ret = new Waypoint(cfgH);
			break;
		default:
			break;
		}
		// Every null result is reported here with its creation keys, including the intended ones
		// from PLAY_SEQUENCE and END_SEQUENCE.
		if (ret == null)
			System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
		return ret;
	}

	public ItemFactory.Item[] getDefaultAddables() {
		return defaultAddables;
	}

	/**
	 * @return the lower case type name.
	 */
	private String getTypeName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Return the type for the type name.
	 * 
	 * @param typeName as String
	 * @return related type or null if name is unknown
	 */
	public static UPlotItem getType(String typeName) {
		for (UPlotItem t : values()) {
			// The match ignores case, so "Plot" and "PLOT" both find PLOT. A null or unknown name
			// gives null.
			if (t.getTypeName().equalsIgnoreCase(typeName))
				return t;
		}
		return null;
	}

	/**
	 * Return true if type exists.
	 * 
	 * @param typeName as String
	 * @return true if the typeName is a known type.
	 */
	public static boolean isItemType(String typeName) {
		for (UPlotItem t : values()) {
			if (t.getTypeName().equalsIgnoreCase(typeName))
				return true;
		}
		return false;
	}

	/**
	 * @return the enum id
	 */
	@Override
	public String getEnumId() {
		return set.getName() + "." + name;
	}

	/**
	 * 
	 * @return the instance set (name and enum constants)
	 */
	@Override
	public ItemFactory.EFSet getSet() {
		return set;
	}

	@Override
	public ItemFactory.Item[] getKinValues() {
		// Returns all UPlotItem constants in declaration order.
		return this.getDeclaringClass().getEnumConstants();
	}

	/**
	 * The definition of additional parameters is contained in the enum type
	 * defining the Item.
	 * 
	 * @return the related parameters as one String.
	 */
	@Override
	public String getDefaultDefinition() {
		return attr.getDefaultDefinition();
	}

	/**
	 * Return the icon for the UI representation.
	 * 
	 * @param jack   to handle the icon creation.
	 * @param width  the icon width.
	 * @param isLink true if the icon represents a link.
	 * 
	 * @return icon for the GUI.
	 */
	@Override
	public UImageIF getIcon(Jack jack, int width, boolean isLink) {
		return attr.getIcon(jack, width, isLink);
	}

	/**
	 * Copies the source value and then one level of children, matched by name. Source children
	 * with no counterpart in the target are skipped, and grandchildren are not copied.
	 */
	public void copyCfg(CfgHandle cfgSource, CfgItem target) {
		CfgHandle cfg = target.getCfg();
		cfg.setValueByString(cfgSource.stringValue());
		for (CfgHandle cfgS : cfgSource.getChildren()) {
			CfgHandle cfgD = cfg.getChild(cfgS.getName());
			if (cfgD != null)
				cfgD.setValueByString(cfgS.stringValue());
		}
	}

}
