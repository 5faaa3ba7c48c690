package org.garnomex.c.uText;

import java.io.File;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.PedUtils;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.TextResource;

/**
 * Class to collected headlines for tables of contents.
 *
 */
public class HtmlHeadline implements Pedigree {

  /**
   * Traverse and write out list of headlines on several levels from top to
   * bottom.
   * 
   * @param toc
   *          current table of contents string.
   * @param hhl
   *          current point in the headline hierarchy of the book.
   * @param headlineSeparator the char to be used as separator for the headline indexes.
   * @return new string, the text enlarged by all included sequential subHhs.
   */
  private static String addHeadlines(String toc, HtmlHeadline hhl, char headlineSeparator) {
    // Depth first, parent before children, one index line per headline.
    toc += hhl.getIndexString(headlineSeparator) + "\n";
    if (hhl.hasChildren()) {
      for (Pedigree hhlc : hhl.getChildren()) {
        toc = addHeadlines(toc, (HtmlHeadline) hhlc, headlineSeparator);
      }
    }
    return toc;
  }

  /**
   * Write out the internal headlines configuration. If the configuration has
   * been provided externally or has been edited since then, any changes will
   * be lost.
   * 
   * @param outFilePath
   * @param headlineSeparator the char to be used as separator for the headline indexes.
   */
  public static void writeCfg(HtmlHeadline hhl, String outFilePath, char headlineSeparator) {
    // Overwrites the file with the index lines of hhl and all headlines below it.
    TextResource.setContents(new File(outFilePath), addHeadlines("", hhl, headlineSeparator), false);
  }

  // name prefix for any child headline.
  private static final String ITEM_NAME = "h$";
  
  /**
   * An index string: no parent ID, ID 0, text number 0:0:0:0, headline number 1, then the text.
   */
  public static final String HEADLINE_ROOT_DEFAULT = ">0 0:0:0:0 1 Default Root Headline.";

  // number elements. Defines the according headline.
  private final Vector<Long> hnumber; // hierarchical headline number
  private int id = 0;
  private TextNumber textNumber = null; // 0:0:0:0 n:l:u:b
  private String htext;

  // Pedigree
  private final String name;
  private int activeSubHhPos = -1;
  private int maxIndexSubHh = -1;
  // parent link for pedigree
  private final HtmlHeadline parentHh;
  // children links for pedigree
  private final Vector<Pedigree> subHhs = new Vector<Pedigree>();

  /**
   * Create an initial headline.
   * 
   * @param parentHh
   *          the next headline above this one in the hierarchy. If this is
   *          the root headline, null is to be given.
   * @param index
   *          index of the subHh item here.
   */
  HtmlHeadline(HtmlHeadline parentHh, int index) {
    // make the Pedigree.
    this.parentHh = parentHh;
    name = ITEM_NAME + index;

    // The root has an empty number, which getNumber prints as "0".
    if (parentHh == null)
      hnumber = new Vector<Long>();
    else if (parentHh.hasChildren() && ((HtmlHeadline) parentHh.getLastChild()).getLevel() > 0) {
      // Numbers continue from the last child of the parent: its number is copied and the last
      // element incremented. For example [0, 2] becomes [0, 3].
      hnumber = ((HtmlHeadline) parentHh.getLastChild()).getCopyOfHNumber();
      Long levelCount;
      levelCount = hnumber.elementAt(hnumber.size()-1);
      levelCount++;
      hnumber.setElementAt(levelCount, hnumber.size()-1);
    } else {
      hnumber = parentHh.getCopyOfHNumber();
      // A first child extends the parent's number by 0. For example [0, 2] becomes [0, 2, 0].
      hnumber.add(0L);
    }
    htext = "";
  }

  /**
   * Add one headlines to the collection of headlines.
   * 
   * @param tag
   *          the tag to be checked and taken on.
   */
  public void setHeadlineByTag(HtmlTag tag) {
    // Tags other than headlines leave this headline unchanged.
    if (!tag.isHeadlineTag())
      return;
    htext = ConvertText.cleanseLineBreaksTabsEtc(tag.getTextFollowingOpenTag());
    if (tag.getTextNumber() != null)
      textNumber = tag.getTextNumber().getCopy();
  }

  /**
   * Add one headline as index string to the end of the list. The string must
   * be of format: parentId ">" id textnumber [headline number] headlineText
   * @param indexStr string parseable as headline index.
   * @param headlineSeparator the char to be used as separator for the headline indexes.
   */
  public void setHeadlineByIndexString(String indexStr, char headlineSeparator) {
    int elementsCount = headlineSeparator != ' '? 4 : 3;
    // The split limit keeps blanks in the last field, the headline text. With a non-blank
    // separator the field holding the headline number is added, giving 4 fields.
    String[] elements = indexStr.split(" ", elementsCount); // headline text may contain blanks
    // format: "3>40 0:1:0:0 1.2.3 Umfragen"
    id = 0;
    textNumber = null;
    hnumber.removeAllElements();
    htext = "";
    for (int i = 0; i < elements.length; i++) {
      if (i == 0) {
        int idIn = 0;
        try {
          // Only the part after '>' is used, and the parent ID is ignored. Without a '>', or on a
          // number that does not parse, the ID stays 0.
          idIn = Integer.parseInt(elements[i].split(">")[1]);
        } catch (Exception e) {
          System.out.println("Text number format exception in headline index String: " + indexStr);
        }
        id = idIn;
      } else if (i == 1) {
        textNumber = new TextNumber(elements[i]);
      } else if (i == 2 && headlineSeparator != ' ') {
        // multiple headline numbers.
        String headlineSeparatorRegex = "" + headlineSeparator;
        // A separator such as '.' must be escaped, or split would treat it as a regex matching
        // every character.
        if (ConvertText.isRegexSpecial(headlineSeparator))
          headlineSeparatorRegex = "\\" + headlineSeparatorRegex;
        for (String hi : elements[i].split(headlineSeparatorRegex)) {
          int hin = 0;
          try {
            // A part that does not parse is still added, as 0, so the number of levels is kept.
            hin = Integer.parseInt(hi) - 1;
          } catch (Exception e) {
            System.out.println("Headline number format exception in headline index String: " + indexStr);
          }
          hnumber.add((long) hin);
        }
      } else if (i == 3 || (i == 2 && headlineSeparator == ' ') ) {
        htext = ConvertText.cleanseLineBreaksTabsEtc(elements[i]);
      }
    }
  }

  /**
   * Set the headline to a defined number value.
   * 
   * @param hNumberSetter
   */
  public void setHeadlineNumber(Vector<Long> hNumberSetter) {
    hnumber.removeAllElements();
    hnumber.addAll(hNumberSetter);
  }

  /**
   * Get the headline number as a string separated by a preset character. If
   * no headline number has been set, "0" is returned.
   * 
   * @param delimiter
   * @return string with headline number indendices.
   */
  private String getNumber(char delimiter) {
    if (hnumber.size() == 0)
      return "0";
    String ret = "";
    for (Long l : hnumber)
      ret = ret + (l + 1) + delimiter;
    // Drops the delimiter after the last element.
    return ret.substring(0, ret.length() - 1);
  }

  /**
   * Get the headline's identity global in this document.
   * 
   * @return id, any positive integer value.
   */
  private int getId() {
    return id;
  }

  /**
   * Set the headline global identity in this document.
   * 
   * @param id
   *          any positive integer value
   */
  public void setId(int id) {
    this.id = id;
  }

  /**
   * Return the text number. May be null.
   * 
   * @return
   */
  public TextNumber getTextnumber() {
    return textNumber;
  }

  /**
   * Set the headline text number.
   * 
   * @param textNumber
   */
  public void setTextnumber(TextNumber textNumber) {
    this.textNumber = textNumber;
  }

  @Override
  public String toString() {
    return getNumber('.') + " - " + getHtext();
  }

  /**
   * Get the representation of the headline index without intermediate tabs.
   * @param headlineSeparator the char to be used as separator for the headline indexes.
   * @return
   */
  public String getIndexString(char headlineSeparator) {
    /**
     * format: parentId ">" id textnumber [headline number] headlineText
     */
    String tns = textNumber == null ? "0:0:0:0" : textNumber.getTextNumberStr();
    // With a blank separator the number field is left out, matching the three-field parse.
    String hNumber = headlineSeparator == ' ' ? "" : getNumber(headlineSeparator) + " ";
    // The root has no parent ID and writes "top" instead. On reading, only the part after '>' is
    // used.
    if (parentHh != null)
      return parentHh.getId() + ">" + getId() + " " + tns + " " + hNumber + getHtext();
    else
      return "top>" + getId() + " " + tns + " " + hNumber + getHtext();
  }

  private String getHtext() {
    return htext;
  }

  /**
   * Set the headline text
   * 
   * @param htext
   *          string, may only contain spaces internally.
   */
  public void setHeadlineText(String htext) {
    this.htext = htext;
  }

  /**
   * Return the copy of the headline number. The copied vector is never null.
   * 
   * @return headline number integers from start headline number (e.g. 1.) to
   *         future sub-headlines.
   */
  private Vector<Long> getCopyOfHNumber() {
    Vector<Long> ret = new Vector<Long>();
    ret.addAll(hnumber);
    return ret;
  }

  int getLevel() {
    return hnumber.size();
  }

  boolean hasChildren() {
    // A headline has children when its vector of sub-headlines is not empty.
    return getChildren().size() > 0;
  }

  Pedigree getLastChild() {
    if (getChildren().size() <= 0)
      return null;
    else
      // The last in the list: while getChild(null) creates a child, maxIndexSubHh already names
      // the one not yet inserted.
      return subHhs.lastElement();
  }

  // --- the Pedigree implementations ---

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Pedigree getParent() {
    return parentHh;
  }

  @Override
  public Vector<Pedigree> getChildren() {
    return subHhs;
  }

  @Override
  public Pedigree getChild(String childName) {
    String cName = childName;
    if (childName == null) {
      // A null name means a new child, with an index one above the highest issued so far.
      maxIndexSubHh++;
      cName = ITEM_NAME + maxIndexSubHh;
    }
    // in case the item already exists, take this.
    for (Pedigree child : subHhs) {
      // Names are compared ignoring case. An existing child is returned, not replaced.
      if (child.getName().equalsIgnoreCase(cName))
        return child;
    }
    // for case the item does not exist yet.
    String itemName = CfgHandle.getItemName(cName);
    int index = CfgHandle.getIndex(cName);
    // Only names with the "h$" prefix create a headline. Any other name gives null.
    if (itemName.equalsIgnoreCase(ITEM_NAME)) {
      HtmlHeadline hln = new HtmlHeadline(this, index);
      if (index > maxIndexSubHh)
        maxIndexSubHh = index;
      int pos = PedUtils.positionOf(getChildren(), cName, false);
      // Without a valid position nothing is inserted.
      if (pos < 0)
        return null;
      subHhs.insertElementAt(hln, pos);
      activeSubHhPos = pos;
      return hln;
    } else
      return null;
  }

  @Override
  public Pedigree removeChild(String childName) {
    // The child may not exist. In this case return(null). The stored
    // item must be taken from the vector, not from the passed parameter.
    Pedigree cfgExtra = null;
    for (Pedigree child : subHhs) {
      if (child.getName().equalsIgnoreCase(childName))
        cfgExtra = child;
    }
    if (cfgExtra == null)
      return null;

    // Get the item name of the child.
    String itemName = CfgHandle.getItemName(childName);
    // Remove the item.
    if (itemName.equalsIgnoreCase(ITEM_NAME)) {
      subHhs.remove(cfgExtra);
      // Keeps the active position within the remaining children, or -1 once none are left.
      if (activeSubHhPos >= subHhs.size())
        activeSubHhPos = (subHhs.size() - 1);
      return cfgExtra;
    } else
      return null;
  }

}
