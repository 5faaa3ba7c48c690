/*
 * Each constant registers itself with the shared ItemFactory while the enum initializes, and it
 * also creates the matching configured object for a configuration handle. A constant carries a
 * default parameter value and an optional array of default addable items. Its constructor builds a
 * definition from the qualified lowercase constant name and that default value. getNewItem maps
 * the constant to its object class, and the static lookups compare names without regard to case.
 */
package org.garnomex.j.movit;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemFactory.EFAttributes;
import org.garnomex.c.jack.ItemFactory.EFSet;
import org.garnomex.c.jack.ItemFactory.Item;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.Jack.ItemCreator;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

public enum UGraphicsJItem implements Item, ItemCreator {

  // * entries for general movie creation
  // definition of the clip
  CLIP("title", null),
  PREVIEW_PANEL("title", null),
  /**
   * CLIP and PREVIEW_PANEL are declared above this constant, so they are already initialized when
   * this array is built; keep them before it.
   */
  CLIP_EDITOR("title", new Item[] { CLIP, PREVIEW_PANEL }),
  // definition of interesting details
  IMAGE_SELECTION("[0,0,0,0,0]", null),
  IMG_SEL_SELECT_PANEL(DataType.BOOLEAN.getDefaultInitial(), new Item[] { IMAGE_SELECTION }),
  VIDEO_LAND_MARK("[0,0,0,0,0]", null),
  VLM_SELECT_PANEL("title", new Item[] { VIDEO_LAND_MARK });

  private final EFSet set;
  private final EFAttributes attr;
  private final String name;
  private final Item[] defaultAddables;

  private UGraphicsJItem(String defaultParameterValue, Item[] defaultAddables) {
    // The lowercase constant name, e.g. VIDEO_LAND_MARK becomes "video_land_mark", is what
    // getTypeName, toString, getEnumId and the name lookups use.
    this.name = this.name().toLowerCase();
    String setName = this.getClass().getSimpleName();
    // All constants register under the same set name, the enum's simple name "UGraphicsJItem".
    this.set = ItemFactory.getInstance().registerSet(this, setName, true);
    Vector<String> def = new Vector<String>();
    def.add(this.getClass().getSimpleName() + "." + this.name);
    def.add(defaultParameterValue);
    // For VIDEO_LAND_MARK the vector is ["UGraphicsJItem.video_land_mark", "[0,0,0,0,0]"],
    // formatted as a string vector and prefixed with "$".
    this.attr = ItemFactory.getInstance().new EFAttributes(this, "$" + UFormatter.format(def, DataType.STRING_VECTOR));
    this.defaultAddables = defaultAddables;
  }

  @Override
  public Object getNewItem(Object configuration) {
    // The configuration must be a CfgHandle; any other type throws ClassCastException here.
    CfgHandle cfgH = (CfgHandle) configuration;
    Object ret = null;
    // Every current constant has a case, so the null message below is reached only by a constant
    // added without one.
    switch (this) {
      case CLIP:
        ret = new Clip(cfgH);
        break;
      case CLIP_EDITOR:
        ret = new ClipEditor(cfgH);
        break;
      case IMAGE_SELECTION:
        ret = new ImageSelection(cfgH);
        break;
      case IMG_SEL_SELECT_PANEL:
        ret = new ImgSelSelectPanel(cfgH);
        break;
      case PREVIEW_PANEL:
        ret = new PreviewPanel(cfgH);
        break;
      case VIDEO_LAND_MARK:
        ret = new VideoLandMark(cfgH);
        break;
      case VLM_SELECT_PANEL:
        ret = new VlmSelectPanel(cfgH);
        break;
    }
    if (ret == null) {
      System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
    }
    return ret;
  }

  public Item[] getDefaultAddables() {
    return defaultAddables;
  }

  /**
   * @return String the Item name as typeName.
   */
  public String getTypeName() {
    return this.name;
  }

  @Override
  public String toString() {
    return this.name;
  }

  /**
   * Get the element type from a name string.
   * 
   * @param name the type name
   * @return The UGraphicsJItem, null if none could be identified from name.
   */
  public static UGraphicsJItem getType(String name) {
    for (UGraphicsJItem t : UGraphicsJItem.values()) {
      // equalsIgnoreCase lets "Video_Land_Mark" match; a null name never matches, so null is
      // returned.
      if (t.getTypeName().equalsIgnoreCase(name)) {
        return t;
      }
    }
    return null;
  }

  /**
   * @param name the type name
   * @return true if the enum contains this name
   */
  public static boolean isUGraphicsItem(String name) {
    for (UGraphicsJItem t : UGraphicsJItem.values()) {
      if (t.getTypeName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getEnumId() {
    return set.getName() + "." + name;
  }

  @Override
  public EFSet getSet() {
    return set;
  }

  @Override
  public Item[] getKinValues() {
    // This returns all constants of this enum as the related items.
    return (Item[]) this.getDeclaringClass().getEnumConstants();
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
