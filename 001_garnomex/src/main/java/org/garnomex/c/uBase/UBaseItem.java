/*
 * Defines the uBase item kinds, each of which registers with the item factory while the enum is
 * set up and builds its default definition from a parameter value and a parent update policy.
 * getNewItem turns a configuration handle into the matching runtime object. applyFunction passes
 * item-typed values, alone or element by element in a vector, on to the function of the Blob or
 * Blob_Image kind.
 */
package org.garnomex.c.uBase;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The item types of the uBase package with their default definitions and the
 * creation of their instances.
 */
public enum UBaseItem implements ItemFactory.Item, Jack.ItemCreator {

    BLOB("0", 0, null),
    BLOB_IMAGE("blobImage", 0, null),
    COLUMN("DataType.string", 1, null),
    EXPRESSION("\"<expression not set>\"", 1, null),
    FIELD("[Column,Label text,-rw]", 1, null),
    INDEX("title", 0, null),
    REPORT("title", 0, null),
    TABLE("title", 0, null),
    UB_ROOT("title", 0, null);

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;

    private final String name = name().toLowerCase();
    private final ItemFactory.Item[] defaultAddables;

    /**
     * The name field initializer has already run when this body starts, so for COLUMN the vector
     * becomes "UBaseItem.column:1" and "DataType.string", formatted as a string vector and
     * prefixed with "$".
     */
    UBaseItem(String defaultParameterValue, int parentUpdatePolicy, ItemFactory.Item[] defaultAddables) {
	String setName = this.getClass().getSimpleName();
	this.set = ItemFactory.getInstance().registerSet(this, setName, true);
	Vector<String> def = new Vector<String>();
	def.add(this.getClass().getSimpleName() + "." + name + ":" + parentUpdatePolicy);
	def.add(defaultParameterValue);
	this.attr = ItemFactory.getInstance().new EFAttributes(this,
		"$" + UFormatter.format(def, DataType.STRING_VECTOR));
	this.defaultAddables = defaultAddables;
    }

    /*
     * Creates the item instance matching this type for the given configuration.
     */
    @Override
    public Object getNewItem(Object configuration) {
	// The cast fails with a ClassCastException if the caller passes anything but a CfgHandle.
	CfgHandle cfgH = ((CfgHandle) configuration);
	Object ret = null;
	switch (this) {
	case BLOB:
	    ret = new Blob(cfgH);
	    break;
	case BLOB_IMAGE:
	    ret = new Blob_Image(cfgH);
	    break;
	case COLUMN:
	    ret = Table.getColumnInstance(cfgH);
	    break;
	case EXPRESSION:
	    ret = new Expression(cfgH);
	    break;
	case FIELD:
	    ret = new Field(cfgH);
	    break;
	case INDEX:
	    ret = new Index(cfgH);
	    break;
	case REPORT:
	    ret = new Report(cfgH);
	    break;
	case TABLE:
	    ret = new Table(cfgH);
	    break;
	case UB_ROOT:
	    ret = new UbRoot(cfgH);
	    break;
	}
	// Every constant has a case and the constructors cannot yield null, so this warning can be
	// reached only through Table.getColumnInstance.
	if (ret == null) {
	    System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
	}
	return ret;
    }

    public ItemFactory.Item[] getDefaultAddables() {
	return defaultAddables;
    }

    public String getTypeName() {
	return name;
    }

    @Override
    public String toString() {
	return name;
    }

    /**
     * The match ignores case, so "Blob_Image" and "blob_image" both give BLOB_IMAGE; an unknown
     * name gives null.
     */
    public static UBaseItem getType(String typeName) {
	for (UBaseItem t : UBaseItem.values()) {
	    if (t.getTypeName().equalsIgnoreCase(typeName))
		return t;
	}
	return null;
    }

    /**
     * Applies the special function of certain items to a single item or to each
     * item of a vector. Only item typed arguments are processed.
     * 
     * @param itemOfFcToApply the function to apply, e.g. one of {@link Blob_Image}.
     * @param arg             the item or item vector to work on
     */
    public static void applyFunction(ItemFactory.Item itemOfFcToApply, TypeDoublet arg) {
	// Only values whose base type is ITEM are handled; any other type leaves arg untouched.
	if (arg.t().dbt() != DataType.ITEM)
	    return;
	if (!arg.t().isVector()) {
	    if ((arg.t() == DataType.ITEM) && (arg.o() == null)) {
		System.out.println("WARNING: Apply item function with item Object null.");
	    }
	    UBaseItem.applyFcSingle(itemOfFcToApply, arg);
	    return;
	}
	// The one scratch doublet carries the scalar base type, so each element is handled like a
	// single item.
	TypeDoublet tmpTD = new TypeDoublet();
	Vector<Object> vci = (Vector<Object>) arg.o();
	tmpTD.t(arg.t().dbt());
	for (int i = 0; i < vci.size(); i++) {
	    tmpTD.o(vci.get(i));
	    UBaseItem.applyFcSingle(itemOfFcToApply, tmpTD);
	    // The element is written back because the applied function may replace the object held in
	    // the doublet.
	    vci.set(i, tmpTD.o());
	}
    }

    /**
     * Null objects and items whose type is not a UBaseItem are skipped; among the UBaseItem kinds
     * only BLOB and BLOB_IMAGE have a function to apply.
     */
    private static void applyFcSingle(ItemFactory.Item fcEe, TypeDoublet tci) {
	CfgItem ci = (CfgItem) tci.o();
	if (ci == null)
	    return;
	ItemFactory.Item itemTypeEe = ci.getCfg().getType();
	if (!(itemTypeEe instanceof UBaseItem))
	    return;
	UBaseItem itemType = (UBaseItem) itemTypeEe;
	if (itemType == UBaseItem.BLOB) {
	    Blob.applyFc(fcEe, tci);
	} else if (itemType == UBaseItem.BLOB_IMAGE) {
	    Blob_Image.applyFc(fcEe, tci);
	}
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
	// Returns all constants of this enum as the related item kinds.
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
