package org.garnomex.c.uBase;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The field reflects the values for the entry in the fields field. It can be
 * configured from the CfgHandle. If a corresponding element is updated, the
 * Field is built/updated too.
 * <ul>
 * <li>*location*: location obtained from the 1st element of the value of the
 * cfg entry as string. In the form *TABLENAME.FIELDNAME*, starting with a tilde
 * in case of an external lookup. Defaults to "rowID".</li>
 * <li>*displayName*: name displayed on the screen obtained from the 2nd element
 * of the value of the cfg entry. Defaults to the location.</li>
 * <li>*options*: options of this field obtained from the 3rd element of the
 * value of the cfg entry, converted to lower case. Known options are
 * <code>"-txt"</code>, <code>"-log"</code> and <code>"-ro"</code>.</li>
 * <li>*compiledHtml*: html for use in the dictionary view.</li>
 * <li>*lookupLocation*: for a field that requires a lookup, the location of the
 * associated record in the form <code>[TN::rowID:Y]</code>.</li>
 * </ul>
 */

public class Field implements CfgItem {

  private static final String OPTION_TEXT_STRING = "-txt";

  private static final String OPTION_TEXT_LOG = "-log";

  private static final String OPTION_READ_ONLY_STRING = "-ro";

  /**
   * configuration handle for this entry of the dictionary
   */
  private final CfgHandle cfg;

  /**
   * value obtained from the cfg entry
   */
  private String cfgValue;

  /**
   * location obtained from the 1st cfgValue element string of the cfg entry. In
   * the form *TABLENAME.FIELDNAME*, starting with a tilde in case of an external lookup.
   */
  private String location;

  /**
   * first column of the location, i.e. the part before the first dot.
   */
  private String location1stCol;

  /**
   * display name obtained from the 2nd cfgValue element.
   */
  private String displayName;

  /**
   * options obtained from the 3rd cfgValue element of the cfg entry.
   */
  private String options;

  /**
   * html for use in the dictionary view.
   */
  private String compiledHtml;

  /**
   * for a field that requires a lookup, the location of the associated record in
   * form <code>[TN::rowID:Y]</code>, where *TN* is the name of the linked table
   * and *Y* is the name of the attribute desired as display content.
   */
  private String lookupLocation;

  /**
   * sorted lookup location. This is in the form
   * <code>[TN::rowID:Y::<up=Y>]</code>.
   */
  private String lookupLocationSorted;

  /**
   * the lookup table, if one was set. If not, the value is null.
   */
  private RawTable lookupTable;

  /**
   * value of the field together with its data type.
   */
  private TypeDoublet value;

  /**
   * indicate whether the field is a lookup. This is only true if the location
   * has more than one dot-separated part and starts with a tilde.
   */
  private boolean isLookup;

  /**
   * indicate that the type of the field is text. Derived from the DataType and
   * the options "-txt" or "-log".
   */
  private boolean isText;

  /**
   * indicate that the field is log output. This is true if the option
   * "-log" is set and the data type is string. Then isText is also true.
   */
  private boolean isLog;

  /**
   * indicate whether the field can be modified in an input form or not.
   */
  private boolean isReadOnly;

  /**
   * right (input) component of your app's page associated to this field. The right
   * component allows data input.
   */
  private Object componentRight;

  /**
   * left component for a label in your app's page.
   */
  private Object componentLeft;

  /**
   * Constructor of the field.
   * 
   * @param cfg
   *          handle for the entry in the entries table.
   */
  Field(CfgHandle cfg) {
    this.cfg = cfg;
  }

  /**
   * Set the data type and rebuild the text and log flags. An existing value is
   * converted to the new data type.
   * 
   * @param dt the data type
   */
  public void setDataType(DataType dt) {
    // Needs options to be set, so build() assigns options before calling this. Text and log apply
    // only to STRING; "-log" sets both isText and isLog.
    isText = (dt.dbt() == DataType.STRING)
        && (options.contains(OPTION_TEXT_STRING) || options.contains(OPTION_TEXT_LOG));
    isLog = (dt.dbt() == DataType.STRING) && options.contains(OPTION_TEXT_LOG);
    if (value == null) {
      value = new TypeDoublet(dt);
    } else {
      // Convert while value.t() still gives the old type, and only then switch the type.
      value.o(UFormatter.convertDataType(value.o(), value.t(), dt));
      value.t(dt);
    }
  }

  /**
   * provide a lookup mechanism for the value of the field 
   * @param rowID
   *          key to identify the record to show.
   * @return value or an empty String if not found.
   */
  public String lookupValue(Long rowID) {
    if( rowID == null) return "";
    if( lookupTable == null) return "";
    
    // binary search for the rowID in the first column of the lookup table
    int falseBound = lookupTable.getHeight();
    int trueBound = -1;
    @SuppressWarnings("unchecked")
    Vector<Long> rowIDs = (Vector<Long>) lookupTable.getColumn(0).o();
    // Binary search: entries below trueBound+1 are smaller than rowID and falseBound is the first
    // index not below it. Column 0 must be sorted ascending with no null entries. Example: rowIDs
    // [3, 5, 9], rowID 5 tries index 1 (falseBound becomes 1), then index 0 (trueBound becomes 0),
    // so i = 1 matches.
    while ((falseBound - trueBound) > 1) {
      int tryBound = (falseBound + trueBound) / 2;
      if (rowIDs.elementAt(tryBound) < rowID)
        trueBound = tryBound;
      else
        falseBound = tryBound;
    }
    int i = trueBound + 1;
    if( i < rowIDs.size()  && rowIDs.elementAt(i) != null ){
      // The Long element is compared with a primitive long, so both sides unbox and numbers are
      // compared, not object references.
      if( rowIDs.elementAt(i) == rowID.longValue() ) {
        // Column 1 holds the display content and is formatted with its own column data type.
        return UFormatter.format(lookupTable.getEntry(1, i), lookupTable.getColDt(1));
      } else return "";
    } else return "";
  }
  
  /**
   * getter for the first column of the location, i.e. the part before the
   * first dot.
   * 
   * @return prefix
   */
  public String location1stCol() {
    return location1stCol;
  }

  /**
   * getter for the location.
   * 
   * @return location string
   */
  public String location() {
    return location;
  }

  /**
   * getter for the lookup flag. The lookup flag indicates that the location
   * has more than one dot-separated part and starts with a "~".
   * 
   * @return true if it is a lookup record
   */
  public boolean isLookup() {
    return isLookup;
  }

  /**
   * These getters dereference value, which is null until setDataType (through updateItem) or
   * setValue has run.
   */
  public boolean isVector() {
    return value.t().isVector();
  }

  public boolean isText() {
    return isText;
  }

  public boolean isLog() {
    return isLog;
  }

  public boolean isReadOnly() {
    return isReadOnly;
  }

  public boolean isBlobID() {
    return (value.t().dbt() == DataType.BLOB_ID);
  }

  public String getDisplayName() {
    return displayName;
  }

  public DataType getDataType() {
    return value.t();
  }

  public Object getComponentR() {
    return componentRight;
  }

  public Object getComponentL() {
    return componentLeft;
  }

  public String getLocation() {
    return location;
  }

  public String getLocation1stCol() {
    return location1stCol;
  }

  public String getCompiledHtml() {
    return compiledHtml;
  }

  public String getLookupLocation() {
    return lookupLocation;
  }

  public RawTable getLookupTable() {
    return lookupTable;
  }

  public TypeDoublet getValue() {
    return value;
  }

  public void setValue(TypeDoublet value) {
    this.value = value;
  }

  public void setComponentR(Object entry) {
    this.componentRight = entry;
  }

  public void setComponentL(Object label) {
    this.componentLeft = label;
  }

  public void setLookupTable(RawTable lookups) {
    this.lookupTable = lookups;
  }

  public String getLookupLocationSorted() {
    return lookupLocationSorted;
  }

  @Override
  public String toString() {
    return "org.garnomex.org.c.uBase.Field: " + cfgValue;
  }

  private void build() {
    // parse the cfg Value as vector.
    Vector<String> args = (Vector<String>) UFormatter.parse(cfgValue, DataType.STRING_VECTOR);
    assert (args != null);
    // derive location, display name and options from the vector
    location = (args.size() > 0) ? args.firstElement() : "rowID";
    displayName = (args.size() > 1) ? args.elementAt(1) : location;
    options = (args.size() > 2) ? args.elementAt(2).toLowerCase() : "";
    // Keeps location1stCol at "" if location is null.
    String[] locCols = new String[] { "" };
    if (location != null)
      locCols = location.split("\\.");
    // A lookup needs both a dot and a leading tilde. Example: "~T.name" gives location1stCol "~T"
    // and isLookup true.
    isLookup = (locCols.length > 1) && (location.startsWith("~"));
    location1stCol = locCols[0];
    String location2ndCol = (locCols.length > 1) ? locCols[1] : "";
    // Lookup locations are built for any dotted location, even one without a tilde. Example:
    // "~T.name" gives lookupLocation "<linked name of ~T>::rowID:name" and adds "::<up=name>" for
    // the sorted form.
    if( locCols.length > 1) {
      String linkedTableName = Table.linkedTableName(location1stCol);
      lookupLocation = linkedTableName + "::rowID:" + location2ndCol;
      lookupLocationSorted = lookupLocation + "::<up=" + location2ndCol + ">";
    } else {
      lookupLocation = ""; 
      lookupLocationSorted = "";
    }
    // Every rebuild resets the data type to STRING and converts an existing value to it.
    setDataType(DataType.STRING);
    // verify the option ro
    isReadOnly = options.contains(OPTION_READ_ONLY_STRING);

    // cfg.getName() is only used here; compiledHtml gets the options suffix only when options is
    // non-empty.
    compiledHtml = cfg.getName() + ": " + displayName + "";
    if (!options.isEmpty())
      compiledHtml += " Options: " + options + "";
  }

  /**
   * update the fields derived values from the current cfg handle value.
   * 
   * @param updated
   *          a list of CfgHandles that have been updated by a change in the
   *          dictionary.
   */
  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    // The updated list is not used; the field always rebuilds from its own cfg handle and always
    // reports true.
    cfgValue = cfg.stringValue();
    build();
    return true;
  }

  /**
   * obtain the CFG handle object
   */
  @Override
  public CfgHandle getCfg() {
    return cfg;
  }
}
