/*
 * Defines the item kinds of the uGraphics set and builds their objects. Each constant registers
 * with the ItemFactory set when it is constructed and stores default attributes made from its
 * lowercase name and a default parameter value. getNewItem maps a constant to the matching object
 * built from a CfgHandle. Static lookups find a constant by its type name, ignoring case.
 */
package org.garnomex.j.uGraphics;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

public enum UGraphicsJItem implements ItemFactory.Item, Jack.ItemCreator {

    CLIP("title", null), 
    PREVIEW_PANEL("title",  null),
  	/**
  	 * The array lists the kinds returned by getDefaultAddables, so a CLIP_EDITOR can hold CLIP and
  	 * PREVIEW_PANEL items, and a leaf kind gets null.
  	 */
  	CLIP_EDITOR("title",  new ItemFactory.Item[]{CLIP, PREVIEW_PANEL}),

    IMAGE_SELECTION("[0,0,0,0,0]",  null),
    IMG_SEL_SELECT_PANEL(DataType.BOOLEAN.getDefaultInitial(), new ItemFactory.Item[]{IMAGE_SELECTION}),

    VIDEO_LAND_MARK(VideoLandMark.DEFAULT_VLM_SETTINGS,  null),
    VLM_SELECT_PANEL("title", new ItemFactory.Item[]{VIDEO_LAND_MARK});

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;

    /**
     * The lowercase constant name, such as "preview_panel", serves as type name, as toString and,
     * after the set name and a dot, as enum id.
     */
    private final String name = name().toLowerCase();
    private final ItemFactory.Item[] defaultAddables;

    private UGraphicsJItem(String defaultParameterValue, ItemFactory.Item[] defaultAddables) {
    	String setName = this.getClass().getSimpleName();
    	set = ItemFactory.getInstance().registerSet(this, setName, true);
        Vector<String> def = new Vector<String>();
        def.add(getClass().getSimpleName() + "." + name);
        def.add(defaultParameterValue);
        // The default definition is "$" followed by a formatted string vector of two entries:
        // "UGraphicsJItem.<name>" and the default parameter value.
        attr = ItemFactory.getInstance().new EFAttributes(this, "$" + UFormatter.format(def,  DataType.STRING_VECTOR));
        this.defaultAddables = defaultAddables;
    }
    
    @Override
    public Object getNewItem(Object configuration) {
        // The configuration must be a CfgHandle, or the cast throws a ClassCastException.
        CfgHandle cfgH = (CfgHandle) configuration;
        Object ret = null;
        switch (this) {
        case CLIP:		ret = new Clip(cfgH); break;
        case CLIP_EDITOR:		ret = new ClipEditor(cfgH); break;
        case IMAGE_SELECTION:	ret = new ImageSelection(cfgH); break;
        case IMG_SEL_SELECT_PANEL:	ret = new ImgSelSelectPanel(cfgH); break;
        case PREVIEW_PANEL:			ret = new PreviewPanel(cfgH); break;
        case VIDEO_LAND_MARK:	ret = new VideoLandMark(cfgH); break;
        case VLM_SELECT_PANEL:		ret = new VlmSelectPanel(cfgH); break;
        default: break;
        }
        if (ret == null) System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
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
     * Returns the first constant whose type name equals the given one ignoring case, or null when
     * none matches.
     */
    public static UGraphicsJItem getType(String typeName) {
        for (UGraphicsJItem t : values()) {
            if (t.getTypeName().equalsIgnoreCase(typeName))
                return t;
        }
        return null;
    }

    /**
     * Returns true exactly when getType would return a constant for the same name.
     */
    public static boolean isUGraphicsItem(String typeName) {
        for (UGraphicsJItem t : values()) {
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
		return getDeclaringClass().getEnumConstants();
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
