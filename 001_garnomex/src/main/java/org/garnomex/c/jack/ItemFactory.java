package org.garnomex.c.jack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.ResFactory;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The ItemFactory manages the central enum-based id data items. It supports a
 * unique namespace for all items. Due to the need to be universal the access is
 * not type safe, but string-operation based. (Safe solution based on one type
 * is not possible as the framework item types are defined in the framework
 * library and different application item types are defined in the application.
 * So any common type will always be too narrow on one side.)
 * 
 *
 */
public class ItemFactory {

    /**
     * Created on the first call to getInstance() and never replaced.
     */
    private static ItemFactory instance = null;

    // Maps deprecated enum ids (lower case) to their current enum ids
    private static final HashMap<String, String> previousVersionsMap = new HashMap<String, String>();
    static {
        // Keys are stored lower-cased (Locale.US) because getElement looks them up with the
        // lower-cased id. Values keep their case, since set and type names are matched ignoring
        // case. A key put twice keeps only the later value, so "itemtype.form" resolves to
        // UBaseGuiItem.form. A value must never lead back to its own key through other entries,
        // because getElement follows replacements recursively.
        previousVersionsMap.put("EnumTypeUnknown.unknownvalue".toLowerCase(Locale.US),
                "FrameworkItem.unknownvalue");
        previousVersionsMap.put("EnumFactory.unknownvalue".toLowerCase(Locale.US),
                "FrameworkItem.unknownvalue");
        previousVersionsMap.put("JItemType.form".toLowerCase(Locale.US),
                "UBaseGuiItem.form");
        previousVersionsMap.put("JItemType.field".toLowerCase(Locale.US),
                "UBaseItem.field");
        previousVersionsMap.put("JItemType.button".toLowerCase(Locale.US),
                "GuiItem.button");

        previousVersionsMap.put("ItemType.button".toLowerCase(Locale.US),
               "GuiItem.button");
        previousVersionsMap.put("ItemType.form".toLowerCase(Locale.US),
                "UBaseItem.form");
        previousVersionsMap.put("ItemType.blob".toLowerCase(Locale.US),
                "UBaseItem.blob");
        previousVersionsMap.put("ItemType.blob_image".toLowerCase(Locale.US),
                "UBaseItem.blob_image");
        previousVersionsMap.put("ItemType.column".toLowerCase(Locale.US),
                "UBaseItem.column");
        previousVersionsMap.put("ItemType.expression".toLowerCase(Locale.US),
                "UBaseItem.expression");
        previousVersionsMap.put("ItemType.field".toLowerCase(Locale.US),
                "UBaseItem.field");
        previousVersionsMap.put("ItemType.form".toLowerCase(Locale.US),
                "UBaseGuiItem.form");
        previousVersionsMap.put("UBaseItem.form".toLowerCase(Locale.US),
                "UBaseGuiItem.form");
        previousVersionsMap.put("ItemType.index".toLowerCase(Locale.US),
                "UBaseItem.index");
        previousVersionsMap.put("ItemType.report".toLowerCase(Locale.US),
                "UBaseItem.report");
        previousVersionsMap.put("ItemType.table".toLowerCase(Locale.US),
                "UBaseItem.table");
        previousVersionsMap.put("ItemType.ubRoot".toLowerCase(Locale.US),
                "UBaseItem.ubRoot");
        previousVersionsMap.put("ItemType.palette".toLowerCase(Locale.US),
                "UGraphicsItem.palette");
        previousVersionsMap.put("ItemType.image_area".toLowerCase(Locale.US),
                "UGraphicsItem.image_area");
    }

    /**
     * Registration order decides which set wins when getElement searches by short name only.
     */
    private final Vector<EFSet> sets;

    /**
     * private constructor
     */
    private ItemFactory() {
        sets = new Vector<EFSet>();
    }

    /**
     * @return the singleton instance.
     */
    public static ItemFactory getInstance() {
        if (ItemFactory.instance == null) {
            ItemFactory.instance = new ItemFactory();
        }
        return ItemFactory.instance;
    }

    /**
     * @param enumId
     *            the long ID comprising the namespace and the short name.
     * @return the namespace part of the id.
     */
    public static String getSetName(String enumId) {
        // The last dot splits the id, so "a.b.c" gives set "a.b". Null, empty or dot-free ids give
        // null.
        if (enumId != null && !enumId.isEmpty() && enumId.indexOf('.') >= 0)
            return enumId.substring(0, enumId.lastIndexOf('.'));
        return null;
    }

    /**
     * @param enumId
     *            the long ID comprising the namespace and the short name
     * 
     * @return the name part
     */
    public static String getTypeName(String enumId) {
        // Text after the last dot, e.g. "ItemType.branch" gives "branch". Null, empty or dot-free
        // ids give null.
        if (enumId != null && !enumId.isEmpty() && enumId.indexOf('.') >= 0)
            return enumId.substring(enumId.lastIndexOf('.') + 1);
        return null;
    }

    /**
     * Evaluate the definition to derive the type from it. This may be an
     * "ItemType" or an UFormatter simple or complex type.
     * 
     * @param definition
     *            a string that defines the item type
     * @return the item type resolved from the definition.
     */
    @SuppressWarnings("unchecked")
    public static Item getTypeForDefinition(String definition) {
        // Returns null when no branch matches or the id is not registered. A null definition
        // throws.
        Item item = null;
        // This exact case must be tested before the general "$[" branch, which would otherwise
        // take it.
        if (definition.equalsIgnoreCase("$[EnumTypeUnknown.unknownValue]")) {
            item = ItemType.BRANCH;
        } else if (definition.startsWith("$[")) {
            // The leading "$" is dropped and the rest is parsed as a string vector. For
            // "$[ItemType.branch:1,branch]" the first element is "ItemType.branch:1", and cutting
            // at ':' leaves "ItemType.branch".
            Vector<String> def = (Vector<String>) UFormatter.parse(definition.substring(1),
                    DataType.STRING_VECTOR);
            assert (def != null);
            String enumIDdefinition = def.elementAt(0).split(":")[0];
            item = ItemFactory.getInstance().getElement(enumIDdefinition);
        } else if (definition.startsWith("'")) {
            item = DataType.getType(definition.substring(1));
        } else if (definition.startsWith("$")) {
            item = ItemFactory.getInstance().getElement("UBaseItem."
                    + definition.substring(1));
        }
        return item;
    }

    /**
     * Uses the same prefix order as getTypeForDefinition. A bare "$name" or an unknown prefix
     * always counts as needing a fix. Deprecated ids also count, because isCurrentID does not
     * consult the replacement map.
     */
    @SuppressWarnings("unchecked")
    static boolean definitionNeedsFix(String definition) {
        if (definition.equalsIgnoreCase("$[EnumTypeUnknown.unknownValue]")) {
            return true;
        } else if (definition.startsWith("$[")) {
            Vector<String> def = (Vector<String>) UFormatter.parse(definition.substring(1),
                    DataType.STRING_VECTOR);
            assert (def != null);
            String enumIDdefinition = def.elementAt(0).split(":")[0];
            return !ItemFactory.getInstance().isCurrentID(enumIDdefinition);
        } else if (definition.startsWith("'")) {
            return (DataType.getType(definition.substring(1)) == null);
        } else {
            return true;
        }
    }

    /**
     * @param item
     *            the specific enum-constant of the enum which is the "this"
     *            instance.
     * @param setName
     *            the name of the set, this should be the simple name of the
     *            enum
     * @param isCfgItemType
     *            true if the set holds configuration item types
     * @return an instance of an EFSet that holds together all enums of a
     *         specific namespace.
     */
    public EFSet registerSet(Item item, String setName, boolean isCfgItemType) {
        // ensure uniqueness of set-name
        for (EFSet s : sets) {
            // Names match ignoring case. Every constant of an enum calls this, and only the first
            // one creates the set. Later calls get that set back, and their item argument is not
            // stored.
            if (s.setName.equalsIgnoreCase(setName)) {
                return s;
            }
        }
        EFSet s = new EFSet(item, setName, isCfgItemType);
        sets.add(s);
        return s;
    }

    /**
     * Create item of some type with some name for some configuration.
     * 
     * @param configuration
     *            a Hashmap or a CfgHandle
     * @param abstractItem
     *            the item type and name used for the new instance
     * @return the item or null if the item could not be instantiated
     */
    public Object getNewItem(Object configuration, AbstractItem abstractItem) {
        // The set is found from the namespace part of the id, ignoring case. A dot-free id gives a
        // null set name, which matches no set.
        String sn = getSetName(abstractItem.getEnumId());
        for (EFSet set : sets) {
            if (set.getName().equalsIgnoreCase(sn)) {
                return set.getNewItem(configuration, abstractItem);
            }
        }
        System.out.println("Error ItemFactory Cannot create item for '" + abstractItem.getEnumId()
                + "'. Set name '" + sn + "' not recognized.");
        return null;
    }

    /**
     * @param enumId
     *            ID, short name, or quoted string
     * @return the enum element addressed by the enumId string.
     */
    public Item getElement(String enumId) {
        // Surrounding double quotes are removed before lookup, so "\"ItemType.branch\"" resolves
        // like ItemType.branch.
        if (enumId.startsWith("\"") && enumId.endsWith("\"")) {
            enumId = enumId.substring(1, enumId.length() - 1);
        }
        String sn = ItemFactory.getSetName(enumId);
        // Without a set name, all sets are searched for the type name.
        String tn = (sn == null) ? enumId : ItemFactory.getTypeName(enumId);
        // A short name returns the first hit in registration order across all sets.
        if (sn == null) {
            for (EFSet set : sets) {
                if (set.getKinElement(tn) != null) {
                    return set.getKinElement(tn);
                }
            }
        } else {
            for (EFSet set : sets) {
                if (set.getName().equalsIgnoreCase(sn)) {
                    Item setElement = set.getKinElement(tn);
                    if (setElement != null) {
                        return set.getKinElement(tn);
                    }
                }
            }
        }

        // first try to apply a match to a replacement. And if found try the
        // fixed definition.
        String matchedEnumId = previousVersionsMap.get(enumId.toLowerCase(Locale.US));
        if (matchedEnumId != null) {
            System.out.println("$Info: replaced deprecated enumId: " + enumId + " by " + matchedEnumId);
            return getElement(matchedEnumId);
        }
        System.out.println("ERROR: Enum not registered - " + enumId);
        return null;
    }

    /**
     * Mirrors getElement's lookup without the quote stripping or the replacement map. Quoted and
     * deprecated ids therefore report false.
     */
    private boolean isCurrentID(String enumId) {
        if (enumId.startsWith("\"") && enumId.endsWith("\"")) {
            return false;
        }
        String sn = ItemFactory.getSetName(enumId);
        // Without a set name, all sets are searched for the type name.
        String tn = (sn == null) ? enumId : ItemFactory.getTypeName(enumId);
        if (sn == null) {
            for (EFSet set : sets) {
                if (set.getKinElement(tn) != null) {
                    return true;
                }
            }
        } else {
            for (EFSet set : sets) {
                if (set.getName().equalsIgnoreCase(sn)) {
                    Item setElement = set.getKinElement(tn);
                    if (setElement != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enumerated values for framework items.
     * 
     *
     */
    public enum FrameworkItem implements Item {
        /**
         * To signal items of unknown type or value (or of not yet determined
         * one) UNKNOWN may be used to represent the Item type for that case.
         */
        UNKNOWNVALUE,
        UNKOWNSET,
        NULL,
        LINK;

        private final EFSet set;
        private final EFAttributes attr;
        private final String name;

        private FrameworkItem() {
            // register the set itself
            name = name().toLowerCase();
            // The set must be assigned before getEnumId() is called below, and before EFAttributes
            // is built, because both read it. The set name is the simple class name,
            // "FrameworkItem".
            set = ItemFactory.getInstance().registerSet(this, this.getClass().getSimpleName(), false);
            // For UNKNOWNVALUE this gives "$[FrameworkItem.unknownvalue:0,]".
            String defaultDefinition = "$[" + getEnumId() + ":0,]";
            attr = ItemFactory.getInstance().new EFAttributes(this, defaultDefinition );
        }

        @Override
        public String getEnumId() {
            // Uses the lower-cased name, e.g. "FrameworkItem.null".
            return set.getName() + "." + name;
        }

        /**
         * @return a reference to the EFSet that this element belongs to.
         */
        public EFSet getSet() {
            return set;
        }

        @Override
        public Item[] getKinValues() {
            // Every constant of the declaring enum. EFSet.getKinElement searches these by type
            // name.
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
     * A set of enum values. Brings the enums of a specific enum together in a
     * trivially unique name-space. All enum EF types are set and all values of a
     * set are self contained and point to the set. So cross mapping via name is
     * possible.
     * 
     *
     */
    public class EFSet {
        /**
         * Name of the set, derived from the enum name.
         */
        final String setName;
        final Item item;
        /**
         * true if the set holds configuration item types.
         */
        final boolean isCfgItemType;

        /**
         * @param item
         *            the element of a reference to the EFSet
         * @param setName
         *            the name of the set
         * @param isCfgItemType
         *            true if the enum is used for the configuration items to
         *            configure the application
         */
        private EFSet(Item item, String setName, boolean isCfgItemType) {
            this.setName = setName;
            this.item = item;
            this.isCfgItemType = isCfgItemType;
        }

        boolean isCfgItemType() {
            return isCfgItemType;
        }

        public String getName() {
            return setName;
        }

        /**
         * Searches all constants of the registering item's enum, comparing type names ignoring
         * case. Returns null when none matches.
         */
        private Item getKinElement(String name) {
            for (Item e : item.getKinValues()) {
                if (ItemFactory.getTypeName(e.getEnumId()).equalsIgnoreCase(name)) {
                    return e;
                }
            }
            return null;
        }

        private Object getNewItem(Object configuration, AbstractItem abstractItem) {
            // resolve the item type used for creation
            Item itemUsed = null;
            // A CfgHandle's own type takes precedence. The abstract item is used only when that
            // type is null. Any configuration that is neither a CfgHandle nor a HashMap leaves
            // itemUsed null and ends in the error below.
            if (configuration instanceof CfgHandle) {
                CfgHandle cfgHandle = (CfgHandle) configuration;
                itemUsed = cfgHandle.getType();
                if (itemUsed == null) {
                    if ( abstractItem instanceof Item) {
                        itemUsed = (Item) abstractItem;
                    } else  {
                        itemUsed = getElement(abstractItem.getEnumId());
                    }
                }
            } else if (configuration instanceof HashMap<?, ?>) {
                if ( abstractItem instanceof Item) {
                    itemUsed = (Item) abstractItem;
                } else  {
                    itemUsed = getElement(abstractItem.getEnumId());
                }
            }
            // Only types that implement Jack.ItemCreator can build items.
            if (itemUsed instanceof Jack.ItemCreator) {
                return ((Jack.ItemCreator) itemUsed).getNewItem(configuration);
            }
            System.out.println("Error ItemFactory: Cannot create configuration item for '"
                    + abstractItem.getEnumId() + "'. Type is not a configuration item.");
            return null;
        }
    }


    /**
     * The EFAttributes of an enum, i.e. an enum value out of an enum set. It
     * covers display properties, an icon and a reference to this set. It also
     * links to the default values used when instantiating items of this type,
     * this is the defaultDefinition.
     */
    public class EFAttributes {

        private final String iconPath;
        private final String defaultIconPath;
        private final String defaultDefinition;
        private final Item item;
        private UImageIF icon;
        private UImageIF iconLink;
        private UImageIF iconScaled;
        private UImageIF iconLinkScaled;
        private boolean linkDrawn;

        /**
         * @param item
         *            the element this attributes object is connected to
         * @param defaultDefinition
         *            the default definition, either UFormatter-based or
         *            literal; if null, a placeholder definition is used.
         */
        public EFAttributes(Item item, String defaultDefinition) {
            this.item = item;
            // Reads item.getSet() and item.getEnumId(), so the item's set must already be assigned
            // when this constructor runs.
            iconPath = "img/" + item.getSet().getName() + "/" + item.name().toLowerCase();
            defaultIconPath = "img/" + item.getSet().getName() + "/default";
            // A null definition becomes a placeholder, e.g.
            // "[ItemType.branch:0,<defaultDefinition>]".
            this.defaultDefinition = (defaultDefinition == null)
                    ? ("[" + item.getEnumId() + ":" + 0 + ",<defaultDefinition>]")
                    : defaultDefinition;
        }

        /**
         * @param item
         *            the element this attributes object is connected to
         * @param defaultDefinition
         *            the default definition, either UFormatter-based or
         *            literal
         * @param iconName
         *            the name of the icon resource
         */
        public EFAttributes(Item item, String defaultDefinition, String iconName) {
            this.item = item;
            iconPath = "img/" + item.getSet().getName() + "/" + iconName.toLowerCase();
            defaultIconPath = "img/" + item.getSet().getName() + "/default";
            this.defaultDefinition = defaultDefinition;
        }

        /**
         * @param jack
         * @param width
         * @param isLink
         *            if set to true gets a link icon.
         * @return a scaled icon for JItems representing elements addressed.
         */
        public UImageIF getIcon(Jack jack, int width, boolean isLink) {
            // The images are rebuilt on first use, when a different width is requested, or when a
            // link icon is requested but the link sign has not been drawn yet.
            if (icon == null || iconScaled == null || iconScaled.getWidth() != width
                    || (isLink && !linkDrawn)) {
                String resPathUsed = iconPath;
                icon = (UImageIF) getNewItem(
                        Jack.bundle("caller", item, "resourcePath", resPathUsed), 
                        Jack.GuiItem.IMAGE);
                if (icon == null) {
                    // Falls back to the set's "default" icon when the item-specific image cannot
                    // be created.
                    resPathUsed = defaultIconPath;
                    icon = (UImageIF) getNewItem(
                            Jack.bundle("caller", item, "resourcePath", resPathUsed), 
                            Jack.GuiItem.IMAGE);
                }
                // ... create a copy for the link icon ...
                iconLink = (UImageIF) getNewItem(
                        Jack.bundle("caller", item, "resourcePath", resPathUsed), 
                        Jack.GuiItem.IMAGE);
                icon.loadImage(null);
                iconLink.loadImage(null);
                // ... add the link sign to the copied image
                if (isLink) {
                    UImageIF linkInset = ResFactory.MainImage.LINK.getIcon(jack, width * 2, false);
                    // The inset sits in the bottom-right corner, 2 pixels in from each edge. For
                    // example, a 64-pixel image with a 16-pixel inset gets x = 64 - 16 - 2 = 46.
                    iconLink.draw(linkInset, iconLink.getWidth() - linkInset.getWidth() - 2,
                            iconLink.getHeight() - linkInset.getHeight() - 2);
                }
                // ... scale both to the requested size ...
                iconScaled = icon.getScaledImage(width * width, false);
                iconLinkScaled = iconLink.getScaledImage(width * width, false);
                linkDrawn = isLink;
            }
            // return the intended final form and return it.
            if (isLink) {
                return iconLinkScaled;
            } else {
                return iconScaled;
            }
        }

        /**
         * @return the default definition (in its original Enum Definition
         *         style), used to define the newly instantiated items by
         *         default.
         */
        public String getDefaultDefinition() {
            return defaultDefinition;
        }

    }

    /**
     * Interface to be implemented by enums for use within this framework.
     */
    public interface Item extends AbstractItem {
        /**
         * name() and ordinal() are met by the enum's built-in methods.
         */
        String name();

        String toString();

        int ordinal();

        EFSet getSet();

        Item[] getKinValues();

        String getDefaultDefinition();

        UImageIF getIcon(Jack jack, int width, boolean isLink);
    }

    public interface AbstractItem {
        String getEnumId();
    }
}
