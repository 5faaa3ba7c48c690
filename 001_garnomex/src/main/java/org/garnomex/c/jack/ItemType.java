package org.garnomex.c.jack;

import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The type of an item. This type corresponds to the objects in the UJack-Frames
 * and may be used in the cfgItems hierarchy used for configuring the
 * application. Writable items are assigned to item types.
 * 
 *
 */
public enum ItemType implements ItemFactory.Item, Jack.ItemCreator {

    /**
     * No configuration. Does not provide values. Does not return a child.
     */
    NOTHING("nothing", 0, null),
    /**
     * Structural item to allow structuring of configuration. Does not interfere
     * with the configuration, but allows to split it.
     */
    BRANCH("branch", 1, null);

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;
    private final String name;
    private final ItemFactory.Item[] defaultAddables;

    /**
     * @param defaultParameterValue
     *            the default parameter value of the default definition.
     * @param parentUpdatePolicy
     *            the update policy stored in the default definition.
     * @param defaultAddables
     *            the list of configuration items to add as defaults.
     */
    private ItemType(String defaultParameterValue, int parentUpdatePolicy, ItemFactory.Item[] defaultAddables) {
        // Lower-cased once here. getEnumId, toString and getType all use this form.
        name = name().toLowerCase();
        String setName = this.getClass().getSimpleName();
        // Registered as a configuration item set (true), unlike FrameworkItem. The set must be
        // assigned before EFAttributes is created, since that constructor reads it.
        this.set = ItemFactory.getInstance().registerSet(this, setName, true);
        Vector<String> def = new Vector<String>();
        // The first entry is "enumId:policy", e.g. "ItemType.branch:1". This is the form
        // getTypeForDefinition cuts at ':' to find the enum id.
        def.add(this.getClass().getSimpleName() + "." + name + ":" + parentUpdatePolicy);
        // the second entry holds the default parameter value
        def.add(defaultParameterValue);
        // The "$" prefix marks this as a formatted definition. getTypeForDefinition strips it and
        // parses the rest back as a string vector.
        this.attr = ItemFactory.getInstance().new EFAttributes(this, "$" + UFormatter.format(def, DataType.STRING_VECTOR));
        this.defaultAddables = defaultAddables;
    }

    @Override
    public Object getNewItem(Object configuration) {
        // The configuration must be a CfgHandle, and any other non-null object throws here.
        // NOTHING deliberately yields null, and the null is logged below.
        CfgHandle cfgH = (CfgHandle) configuration;
        Object ret = null;
        switch (this) {
            case BRANCH:
                ret = new CfgBranch(cfgH);
                break;
            case NOTHING:
                ret = null;
                break;
        }
        if (ret == null) {
            System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
        }
        return ret;
    }

    /**
     * @return the list of items to be added by default.
     */
    public ItemFactory.Item[] getDefaultAddables() {
        return defaultAddables;
    }

    private String getTypeName() {
        return name;
    }
    
    @Override
    public String toString() {
    	// Returns the lower-cased name, so it differs from name(), e.g. "branch" rather than
    	// "BRANCH".
    	return name;
    }

    /**
     * @param typeName
     *            a string containing the type of the item.
     * @return the ItemType instance identified from the string or null if none
     *         can be found.
     */
    public static ItemType getType(String typeName) {
        // Matches ignoring case. A null or unknown name returns null.
        for (ItemType t : ItemType.values()) {
            if (t.getTypeName().equalsIgnoreCase(typeName))
                return t;
        }
        return null;
    }

    /**
     * @param typeName
     *            a string containing the type of the item.
     * @return true if the item is a known ItemType.
     */
    public static boolean isItemType(String typeName) {
        // Same match as getType. A null name returns false.
        for (ItemType t : ItemType.values()) {
            if (t.getTypeName().equalsIgnoreCase(typeName))
                return true;
        }
        return false;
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
