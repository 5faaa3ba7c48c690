package org.garnomex.c.uUtils;

import java.util.HashMap;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;

/**
 * The class that represents one xml tag.
 */
public class XmlTag implements Pedigree {

  /**
   * Children are named this prefix plus an index, e.g. "t$0", "t$1".
   */
  private static final String ITEM_NAME = "t$";
  private static final String COMMENT_START = "<!--";
  private static final String COMMENT_END = "-->";
  private static final String TAG_ID_COMMENT = "!--[comment]--";

  /**
   * Both start at -1 so that the first auto-named child gets index 0.
   */
  private int activeSubTagPos = -1;
  private int maxIndexSubTag = -1;
  private XmlTag parent = null;

  private String name;
  private String tagID;
  private final Vector<String> attrs;
  private final Vector<String> vals;
  private String comment;
  private String openTagText;
  private String closeTagText;
  private final Vector<Pedigree> subTags;

  private boolean isOpenTag; // not self closing
  private boolean isComment;
  private boolean isCloseTag;
  private boolean isSelfClosing;

  public XmlTag(String xmlString) {
    this.subTags = new Vector<Pedigree>();
    this.attrs = new Vector<String>();
    this.vals = new Vector<String>();
    this.openTagText = "";
    this.closeTagText = "";
    this.isOpenTag = false;
    this.comment = "";
    this.isComment = false;
    this.isCloseTag = false;
    this.isSelfClosing = false;
    readTag(xmlString, 0, null);
  }

  /**
   * Reads a whole document, as <code>new XmlTag(xmlString).readFile(xmlString, tagToTakeForText,
   * reportProgress)</code> does. This tag becomes its root.
   */
  public XmlTag(String xmlString, String[] tagToTakeForText, boolean reportProgress) {
    this(0);
    XmlTag root = new XmlTag(xmlString).readFile(xmlString, tagToTakeForText, reportProgress);
    name = root.name;
    tagID = root.tagID;
    isOpenTag = root.isOpenTag;
    isCloseTag = root.isCloseTag;
    isSelfClosing = root.isSelfClosing;
    isComment = root.isComment;
    attrs.addAll(root.attrs);
    vals.addAll(root.vals);
    comment = root.comment;
    openTagText = root.openTagText;
    closeTagText = root.closeTagText;
    maxIndexSubTag = root.maxIndexSubTag;
    activeSubTagPos = root.activeSubTagPos;
    for (Pedigree child : root.subTags) {
      ((XmlTag) child).parent = this;
      subTags.add(child);
    }
  }

  /**
   * Creates an unread child named ITEM_NAME plus the index. readTag or getCopy fill in the rest.
   */
  protected XmlTag(int index) {
    this.subTags = new Vector<Pedigree>();
    this.attrs = new Vector<String>();
    this.vals = new Vector<String>();
    this.openTagText = "";
    this.closeTagText = "";
    this.isOpenTag = false;
    this.comment = "";
    this.isComment = false;
    this.isCloseTag = false;
    this.isSelfClosing = false;
    this.name = ITEM_NAME + index;
  }

  /**
   * Creates the unread child that getChild and getCopy fill in. A subclass returns its own type.
   */
  protected XmlTag newChildTag(int index) {
    return new XmlTag(index);
  }

  /**
   * Read xml-String for text following the tag and tag at the beginning of the
   * string.
   * 
   * @param xmlStr        xml-String. Starting with "<" (or any other initial
   *                      character),
   * @param beginAt       position in string to start reading.
   * @param tagToTakeForText tags which should be taken as trailing text.
   * @return the position of the next tag start or the length of the string
   *         if there is no further tag start.
   */
  private static int readText(String xmlStr, int beginAt, String[] tagToTakeForText) {
    // With nothing left to read, the begin position comes back and the caller's substring is
    // empty. This also keeps the charAt below in range.
    if (beginAt >= xmlStr.length())
      return beginAt;

    String currentText = "";
    int len = xmlStr.length();
    int lc = beginAt;
    char c = xmlStr.charAt(lc);
    while (lc < len && !isTagStart(xmlStr, lc, tagToTakeForText)) {
      currentText += c;
      if (++lc < len)
        c = xmlStr.charAt(lc);
    }
    // Returns the position of the next '<' that starts a tag, or the string length.
    return lc;
  }

  /**
   * Analyze the input-string if it is XML and represents a tree of tags. Each
   * open tag is checked for comments. Matching close tags and opening tags are
   * handled.
   * 
   * @param xmlString        String that represents an XML tree.
   * @param tagToTakeForText tags which should be taken as trailing text.
   * @param reportProgress   flag wether the progress is to be reported.
   * @return instantiated UText.XmlTag that holds a list of tags it contains.
   */
  public XmlTag readFile(String xmlString, String[] tagToTakeForText, boolean reportProgress) {
    XmlTag root = new XmlTag(xmlString);

    int tagsRead = 0;
    int lc = readTag(xmlString, 0, tagToTakeForText);
    // The XML declaration yields the tagID "?xml" and comments report TAG_ID_COMMENT, which starts
    // with "!", so the prefix tests catch both.
    while (root.tagID().equalsIgnoreCase("xml") || root.tagID().startsWith("?")
        || root.tagID().startsWith("!"))
      // skip the xml declaration, other question tags and comments that
      // appear before the first tag.
      lc = root.readTag(xmlString, lc, tagToTakeForText);

    int len = xmlString.length();
    XmlTag current = root;
    while (lc < len && current != null && current.isOpenTag()) {
      if (current.isOpenTag()) {
        // read the next tag as a new child of the current tag
        XmlTag newChild = (XmlTag) current.getChild(null);
        lc = newChild.readTag(xmlString, lc, tagToTakeForText);
        tagsRead++;
        if (reportProgress)
          if (tagsRead - (tagsRead / 10000) * 10000 == 0)
            System.out.print(" > Tags read: " + tagsRead + "\r");

        // Take a copy of all text after the tag, up to the next tag-start
        // symbol. Note, that special HTML-Character escapes like &amp; are
        // kept inside the Text. If required, they are expanded outside.
        if (lc < len) {
          // readTag returned the position of the '>', hence lc + 1. Example: in "<a>hi<b/>" the
          // tag ends at 2 and readText from 3 stops at the '<' at 5, so the text is "hi".
          int lcn = XmlTag.readText(xmlString, lc + 1, tagToTakeForText);
          newChild.setOpenTagText(xmlString.substring(lc + 1, lcn));
          lc = lcn;
        }

        // Have the tag been closed immediately, self-closing? The current tag
        // remains the current one.
        //
        // Have we reached an opening tag? Set it as current.
        //
        // Have we reached a Comment Tag, current stays unchanged?
        //
        // Note, that closing a tag also allows for setting the trailing text
        // of the immediately enclosing tag.
        if (newChild.isCloseTag()) {
          // store the text following the close tag into the current tag
          current.setCloseTagText(newChild.getOpenTagText());

          // the close tag is not kept as a child, its information is
          // already incorporated in the current tag.
          current.removeChild(newChild.getName());

          // is newChild the closing tag to current?
          String newChildTagID = newChild.tagID();
          String currentTagID = current.tagID();
          // IDs compare ignoring case. A mismatched close tag only prints a message; current stays
          // the same and parsing goes on.
          if (newChildTagID.equalsIgnoreCase(currentTagID))
            current = current.getParent();
          else {
            String errorStr = "Unmatched close tag found: " + newChild + " at character #" + lc;
            System.out.println(errorStr);
          }
        } else if (newChild.isOpenTag()) {
          // Comments are neither open nor close tags, so they remain as children and current does
          // not change.
          if (!newChild.isSelfClosing)
            // new Tag has been opened, it becomes the active Tag
            current = newChild;
        }
      }
    }
    return root;
  }

  /**
   * Get the tagID of the complete tag String, i.e. the first word after the
   * opening characters.
   * 
   * @return the tagID. Doesn't contain "<" or any potential final "/".
   */
  public String tagID() {
    // readTag does not set tagID for comments, so every comment reports this fixed ID.
    if (isComment)
      return TAG_ID_COMMENT;
    else
      return tagID;
  }

  /**
   * A tag is selected when it contains any listed tag, with values compared by prefix. null
   * selects all, and an empty list selects nothing.
   */
  protected boolean isSelected(Vector<? extends XmlTag> selectedTagList) {
    if (selectedTagList == null)
      // nothing selected means all will be returned
      return true;
    boolean select = false;
    for (XmlTag ti : selectedTagList) {
      select = select || this.contains(ti, true);
    }
    return select;
  }

  /**
   * Compares tag names only, ignoring case. An empty array selects nothing.
   */
  protected boolean isSelected(String[] selectedTagList) {
    if (selectedTagList == null)
      // nothing selected means all will be returned
      return true;
    boolean select = false;
    for (String ti : selectedTagList) {
      select = select || tagID().equalsIgnoreCase(ti);
    }
    return select;
  }

  /**
   * Returns the text following the tag itself, i.e. till the less-then-symbol of
   * the next tag.
   * 
   * @return the text following the tag
   */
  public String getOpenTagText() {
    return openTagText;
  }

  /**
   * Returns the text following the corresponding close tag, i.e. till the next
   * less-then-symbol
   * 
   * @return the tail text
   */
  public String getCloseTagText() {
    return closeTagText;
  }

  public void setOpenTagText(String textFollowing) {
    openTagText = textFollowing;
  }

  protected void setCloseTagText(String textFollowing) {
    closeTagText = textFollowing;
  }

  public boolean isComment() {
    return isComment;
  }

  protected boolean isOpenTag() {
    return isOpenTag;
  }

  protected boolean isCloseTag() {
    return isCloseTag;
  }

  public boolean isSelfClosing() {
    return isSelfClosing;
  }

  /**
   * set the tag ID (key) and classifies the tag type (open / close /
   * selfClosing). The flag isComment is reset to false and the comment is
   * cleared.
   * 
   * @param tagIDinclSlash - the tag ID, possibly with a leading or trailing "/".
   */
  private void setAndClassifyTagID(String tagIDinclSlash) {
    isComment = false;
    comment = "";

    isCloseTag = tagIDinclSlash.startsWith("/");
    isSelfClosing = tagIDinclSlash.endsWith("/");
    isOpenTag = !isCloseTag && !isSelfClosing;

    // "/item" gives "item" and "br/" gives "br".
    if (isCloseTag)
      tagID = tagIDinclSlash.substring(1).trim();
    else if (isSelfClosing)
      tagID = tagIDinclSlash.substring(0, tagIDinclSlash.length() - 1).trim();
    else
      tagID = tagIDinclSlash.trim();
  }

  public boolean containsAttr(String attr) {
    for (String a : attrs) {
      if (a.equalsIgnoreCase(attr))
        return true;
    }
    return false;
  }

  /**
   * Attributes and values are parallel vectors, so i indexes the value of attribute a. Only the
   * first match counts, and null means the attribute is absent.
   */
  public String getValueFor(String attr) {
    int i = 0;
    for (String a : attrs) {
      if (a.equalsIgnoreCase(attr)) {
        // removes quotation marks
        String vs = vals.elementAt(i);
        // && binds tighter than ||, so a value is unquoted only when it starts and ends with the
        // same quote kind. "'x'" gives x, while "\"x'" is returned as is.
        if (vs.startsWith("\"") && vs.endsWith("\"")|| vs.startsWith("'") && vs.endsWith("'"))
          return vs.substring(1, vs.length() - 1);
        else
          return vs;
      }
      i++;
    }
    return null;
  }

  private Vector<String> getAttributes() {
    return attrs;
  }

  private Vector<String> getValues() {
    return vals;
  }

  /**
   * Copies only the tag's own data; the copy has no children and no parent.
   */
  public XmlTag getCopy(int index) {
    XmlTag copy = newChildTag(index);
    copy.name = name;
    copy.tagID = tagID;
    copy.isOpenTag = isOpenTag;
    copy.isCloseTag = isCloseTag;
    copy.isSelfClosing = isSelfClosing;
    copy.isComment = isComment;
    copy.attrs.addAll(attrs);
    copy.vals.addAll(vals);
    copy.comment = comment;
    copy.openTagText = openTagText;
    copy.closeTagText = closeTagText;
    return copy;
  }

  @Override
  public String toString() {
    String text = "uText.XmlTag '" + tagID + "': ";
    if (isComment) {
      text += "isComment. ";
      if (comment.length() > 25)
        text += comment.substring(0, 25) + " ... ";
      else
        text += comment;
    }
    if (isOpenTag)
      text += "isOpenTag, ";
    if (isCloseTag)
      text += "isCloseTag, ";
    if (isSelfClosing)
      text += "isSelfClosing, ";
    if (attrs.size() > 0)
      text += "attributes: ";
    for (int i = 0; i < attrs.size(); i++)
      text += attrs.elementAt(i) + "=" + vals.elementAt(i) + " ";
    return text;
  }

  /**
   * Test utility. True if character at position checkAt is "<" and does not
   * start one of the tags to be taken for text.
   * 
   * @param xmlStr            xml string to analyze
   * @param checkAt           position of the character to check
   * @param tagsToTakeForText tags which should be taken as trailing text.
   * @return true, if a tag starts at checkAt
   */
  protected static boolean isTagStart(String xmlStr, int checkAt, String[] tagsToTakeForText) {
    if (xmlStr.charAt(checkAt) != '<')
      return false;

    if (tagsToTakeForText == null)
      // this is a tag start
      return true;

    // check for tags that are to be taken, not skipped
    int len = xmlStr.length();
    // When a text list is given, a '<' in one of the last two positions is never a tag start.
    if (checkAt >= len - 2)
      // too close to end of input string, no valid tag possible
      return false;
    int tagStart;
    if (xmlStr.charAt(checkAt + 1) == '/')
      tagStart = checkAt + 2; // "</"
    else
      tagStart = checkAt + 1; // "<"

    // get next tag and compare against list of tags to take for text.
    for (String tagToSkip : tagsToTakeForText) {
      // The strict "<" guarantees that a character follows the candidate name. That character must
      // be whitespace or '>'. With "b" listed, "<b>" and "</b>" are taken as text, while "<br>"
      // and "<b/>" remain tag starts.
      if (tagStart + tagToSkip.length() < xmlStr.length()) {
        String compare = xmlStr.substring(tagStart, tagStart + tagToSkip.length());
        char nextC = xmlStr.charAt(tagStart + tagToSkip.length());
        if (compare.equalsIgnoreCase(tagToSkip) && (nextC == '\t' || nextC == '\n' || nextC == '\r'
            || nextC == ' ' || nextC == '>'))
          // this is a tag to take for Text, thus it is not a tag start.
          return false;
      }
    }
    // not a text-taking-tag - it is a tag start
    return true;
  }

  /**
   * Unless this tag is a comment tag, this is the character ">" (special cases of
   * "<" within vals, or of "&gt;" are dealt with in upper levels). If it is a
   * comment tag, the tag ends at the last character of "-->".
   * 
   * @param xmlStr  xml string to analyze
   * @param checkAt pos of character to be checked for "-->".
   * @return true, if the tag ends at checkAt
   */
  private boolean isTagEnd(String xmlStr, int checkAt) {
    // Compares the three characters ending at checkAt with "-->". For example, checkAt 10 compares
    // positions 8 to 10. The bound keeps the substring start from going negative.
    if (isComment && checkAt >= COMMENT_END.length()) {
      String compare = xmlStr.substring(checkAt + 1 - COMMENT_END.length(), checkAt + 1);
      return compare.equalsIgnoreCase(COMMENT_END);
    } else
      return xmlStr.charAt(checkAt) == '>';
  }

  /**
   * Read xml-String for one tag at the beginning. If the tag is a comment, then
   * the Tag will contain a complete comment tag. Thus text inside is
   * ignored.
   * 
   * @param xmlStr        xml String, where readTag reads from.
   * @param beginAt       position in string to start reading.
   * @param tagToTakeForText tags which should be taken as trailing text.
   * @return the position of the tag end
   */
  protected int readTag(String xmlStr, int beginAt, String[] tagToTakeForText) {

    // Flags and attribute lists are reset because readTag may run again on the same object, as
    // readFile's skip loop does.
    isOpenTag = false;
    isCloseTag = false;
    isSelfClosing = false;
    isComment = false;
    attrs.removeAllElements();
    vals.removeAllElements();

    int lc = beginAt;
    int len = xmlStr.length();
    String tag = "";

    // (a) Move forward to start of Tag
    while (lc < len && !isTagStart(xmlStr, lc, tagToTakeForText))
      lc++;

    // (b) read until end of Tag. For a comment tag the end is "-->", since
    // a comment can contain ">"!
    boolean withinQuotes = false;
    while (lc < len && (!isTagEnd(xmlStr, lc) || withinQuotes)) {
      char c = xmlStr.charAt(lc);
      // Outside quotes a '"' opens them, and inside quotes every character except '"' keeps them
      // open. Only double quotes are tracked, so only a '>' inside a double-quoted value does not
      // end the tag.
      withinQuotes = (!withinQuotes && c == '"') || (withinQuotes && c != '"');

      tag += xmlStr.charAt(lc);
      // have we now read a comment-tag?
      if (tag.length() == COMMENT_START.length())
        isComment = tag.equalsIgnoreCase(COMMENT_START);
      lc++;
    }
    // lc stays on the closing '>', or at the string length if no '>' was found. That position is
    // returned, so callers start the following text at lc + 1.
    if (lc < len)
      tag += xmlStr.charAt(lc); // add last character, i.e. ">"

    // For comments just set all of it is comment tag. Do not analyze
    // within, since it may contain xml.
    if (isComment) {
      comment = tag;
      return lc;
    }

    // (c) retrieve tag-elements
    withinQuotes = false;
    String pair = "";
    char lastC = ' ';
    int lt = 0;
    len = tag.length();
    while (lt < len) {
      char c = tag.charAt(lt);
      // Unlike step (b), a quote that follows a backslash inside quotes keeps them open, so "a\"b"
      // stays one value.
      withinQuotes = (!withinQuotes && c == '"') || (withinQuotes && c != '"')
          || (withinQuotes && lastC == '\\');
      if (!withinQuotes && (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '>')) {
        // The '=' must not be the first character. Splitting with a limit of 2 keeps any later '='
        // in the value: "a=b=c" gives "a" and "b=c". Values keep their quotes.
        if (pair.indexOf('=') > 0) {
          attrs.add(pair.split("=", 2)[0]);
          vals.add(pair.split("=", 2)[1]);
        } else {
          attrs.add(pair);
          vals.add("");
        }
        pair = "";
      } else {
        pair = pair + tag.charAt(lt);
      }
      lt++;
      lastC = c;
    }

    // If no tag text was read, e.g. at the end of the input, the ID stays empty and
    // setAndClassifyTagID classes the tag as open.
    String tagFirstElement = "";
    if (attrs.size() > 0) {
      // The first element is the name with its "<" and any slash, e.g. "</item" or "<br/". The
      // tagID keeps the case of the text; callers compare it ignoring case where they need to.
      tagFirstElement = attrs.firstElement().substring(1); // remove "<"
      attrs.remove(0);
      vals.remove(0);
    }

    // set TagID and type based on first Tag
    setAndClassifyTagID(tagFirstElement);

    // re-check, if self closing, since the final "/" may be attached to the
    // last attribute or value
    if (attrs.size() > 0) {
      // The "/" of a self-closing tag can stand alone ("<br />"), end the last attribute ("<a
      // b/>") or end the last value ("<img src="x"/>"). In these cases isOpenTag stays true, which
      // is why readFile tests isSelfClosing on open tags.
      isSelfClosing = attrs.lastElement().equalsIgnoreCase("/") || attrs.lastElement().endsWith("/")
          || vals.lastElement().endsWith("/") || isSelfClosing;
      // Remove a separate "/" element.
      if (attrs.lastElement().equalsIgnoreCase("/")) {
        attrs.remove(attrs.size() - 1);
        vals.remove(vals.size() - 1);
      // Remove "/"-sign that is attached to the last attr.
      }else if(attrs.lastElement().endsWith("/")) {
        String tmp = attrs.lastElement();
        attrs.remove(attrs.size() - 1);
        String attr = tmp.substring(0,tmp.length() - 1);
        attrs.add(attr);
      // Remove "/"-sign that is attached to the last val.
      } else if (vals.lastElement().endsWith("/")) {
        String tmp = vals.lastElement();
        vals.remove(vals.size() - 1);
        vals.add(tmp.substring(0,tmp.length() - 1));
      }
    }
    return lc;
  }

  /**
   * Add the text of a trailing Text to the combined xml-string
   * 
   * @param ll         current line length
   * @param textWidth  width of text to be formated
   * @param inStr      input string ot be extended
   * @param padding    padding for new lines
   * @param trailText  text to be analyzed and eventually added.
   * @param rawContent flag, if extra chars are to be converted into
   *                   HTML-escape-sequences.
   * @return the trailText analyzed and inserted into inStr
   */
  protected String addTrailingText(int ll, int textWidth, String inStr, String padding, String trailText,
      boolean rawContent) {
    // Empty text puts the next tag on a new line, and a single space keeps it on the same line.
    if (trailText.isEmpty()) {
      // make sure, that the xml tag begins on a new line, if previous tail was empty
      return inStr + "\n";
    } else if (trailText.equalsIgnoreCase(" ")) {
      // if trail text is just a single space, it was used to separate
      // this tag, not the end with new line, thus the tail value is taken
      return inStr + " ";
    } else {
      // .trim() kills spaces that separate.
      String[] textF = trailText.split(" ");
      // split drops trailing empty strings, so a final blank is remembered here and restored at
      // the end. A leading blank gives an empty first word.
      boolean startBlank = trailText.startsWith(" ");
      boolean endBlank = trailText.endsWith(" ");

      // skip empty words and convert the characters of each word.
      if (textF.length > 0) {
        boolean isFirst = true;
        for (String w : textF) {
          // Wraps before a word once the line is longer than textWidth; the first word never
          // wraps. The new line counts as the padding plus one.
          if (!isFirst && (ll > textWidth)) {
            inStr = inStr + "\n" + padding;
            ll = padding.length() + 1;
          } else if (startBlank && isFirst) {
            inStr = inStr + " ";
          }
          isFirst = false;
          // Each nonempty word is either encoded to HTML escapes or decoded to UTF-8, then
          // followed by one space.
          if (rawContent && !w.isEmpty())
            inStr = inStr + ConvertText.encodeStringToHTML(w, true) + " ";
          else if (!w.isEmpty())
            inStr = inStr + ConvertText.decodeHTMLtoUTF8(w) + " ";
          ll = ll + w.length();
        }
        // Removes the space after the last word unless the text ended with a blank.
        if (!endBlank)
          inStr = inStr.substring(0, inStr.length() - 1);
      }
      return inStr;
    }
  }

  /**
   * Check if a tag and all of its attributes and attributeValues is contained in
   * this tag.
   * !Note: If onlyStart tests, if the value starts with the test value!
   *  
   * @param compareTag the tag to find.
   * @param onlyStart boolean flag, if all values must be equal, or if it is
   *                  sufficient that the foundVal only starts with the searchVal.
   * @return true if compareTag (and all attrs and vals) is contained in this.
   */
  protected boolean contains(XmlTag compareTag, boolean onlyStart) {
    // Every attribute of compareTag must appear here; attributes found only here are ignored. With
    // onlyStart, a value matches when, lower-cased and without double quotes, this value starts
    // with the compared one, so class="ab" matches class="abc".
    if (compareTag == null)
      return false;
    if (!compareTag.tagID().equalsIgnoreCase(this.tagID))
      return false;
    for (int i = 0; i < compareTag.getAttributes().size(); i++) {
      boolean thisAttrMatched = false;
      for (int j = 0; j < this.attrs.size() && !thisAttrMatched; j++) {
        if (compareTag.getAttributes().elementAt(i).equalsIgnoreCase(this.attrs.elementAt(j))) {
          if (compareTag.getValues().elementAt(i).equalsIgnoreCase(this.vals.elementAt(j)))
            thisAttrMatched = true;
          else if (onlyStart) {
            String thisVal = this.vals.elementAt(j).toLowerCase();
            if (thisVal.startsWith("\"") && thisVal.endsWith("\""))
              thisVal = thisVal.substring(1, thisVal.length()-1);
            String compareVal = compareTag.getValues().elementAt(i).toLowerCase();
            if (compareVal.startsWith("\"") && compareVal.endsWith("\""))
              compareVal = compareVal.substring(1, compareVal.length()-1);
            if (thisVal.startsWith(compareVal))
              thisAttrMatched = true;
          } else
            return false;
        }
      }
      if (!thisAttrMatched)
        return false;
    }
    return true;
  }

  /**
   * Rebuilds the tag from its parsed parts. Empty values are written as bare attributes, and
   * values keep the quotes they were read with.
   */
  public String getTagStr() {
    if (isComment)
      return comment;
    else {
      String ret;
      if (this.isCloseTag)
        ret = "</" + tagID;
      else
        ret = "<" + tagID;
      for (int i = 0; i < attrs.size(); i++) {
        String val = vals.elementAt(i);
        String addOn;
        if (val.isEmpty())
          addOn = " " + attrs.elementAt(i);
        else
          addOn = " " + attrs.elementAt(i) + "=" + val;
        ret = ret + addOn;
      }

      if (isSelfClosing)
        ret = ret + " />";
      else
        ret = ret + ">";
      return ret;
    }
  }

  /**
   * Get this (opening) tag with formatting.
   * 
   * @param indents        number of indentation characters
   * @param textWidth      width of text
   * @param tagsToSelect   positive selection array of String with enclosing tags
   *                       that have to be present to return the text of this tag
   *                       (and its childrens). If null, no tag selection is
   *                       attempted to be validated.
   * @param tagsToDrop     negative Selection List, list of tags, where -if tag
   *                       matches- the tag itself is not returned. On null, the
   *                       rule is ingnored.
   * @param xmlStr         xml String. Starting with "<" (or any other initial
   *                       character),
   * @param convertExtraChars flag, if extra chars (accented, national ...) are to
   *                       be converted into HTML-escape-sequences.
   * @param noComments     boolean flag, if no comments are to print out into the
   *                       formatted text.
   * @param noTagID        boolean flag if the TagID shall not be printed.
   * @return String the tag formatted for texts - or the comment, if
   *         comment.
   */
  public String getFormattedOpen(int indents, int textWidth, String[] tagsToSelect, Vector<? extends XmlTag> tagsToDrop,
      String xmlStr, boolean convertExtraChars, boolean noComments, boolean noTagID) {

    // Comments are written whatever the selection lists say, unless noComments is set.
    if (isComment) {
      if (noComments)
        return xmlStr;
      else
        return xmlStr + comment + "\n";
    }

    if (!isSelected(tagsToSelect))
      return xmlStr;

    String padding = "";
    for (int i = 0; i < indents; i++)
      padding += " ";

    String ret = "";
    int ll = 0;
    // The tag itself is omitted when noTagID is set or when it matches tagsToDrop; its trailing
    // text may still follow below.
    if (!noTagID && (tagsToDrop == null || !isSelected(tagsToDrop))) {
      String opener;
      if (isCloseTag)
        opener = "</" + tagID;
      else
        opener = "<" + tagID;

      int lastN = 0;
      int lastR = 0;
      char lastChar = ' ';
      if (!xmlStr.isEmpty()) {
        lastChar = xmlStr.charAt(xmlStr.length() - 1);
        lastN = xmlStr.lastIndexOf('\n');
        lastR = xmlStr.lastIndexOf('\r');
      }
      boolean endsWithLineBreak = lastChar == '\n' || lastChar == '\r';

      ret = opener;
      if (endsWithLineBreak) {
        ret = padding + ret;
        ll = ret.length();
      } else {
        // Line length continues from the last line break. For xmlStr "ab\ncd" and opener "<p", it
        // is 5 - 2 + 2 = 5.
        ll = (lastN > lastR ? (xmlStr.length() - lastN) : (xmlStr.length() - lastR)) + ret.length();
      }

      for (int i = 0; i < attrs.size(); i++) {
        // Wraps before an attribute once the line exceeds textWidth, and wrapped lines start with
        // the padding.
        if (ll > textWidth) {
          ret = ret + "\n" + padding;
          ll = padding.length() + 1;
        }
        String val = vals.elementAt(i);
        String addOn;
        if (val.isEmpty())
          addOn = " " + attrs.elementAt(i);
        else
          addOn = " " + attrs.elementAt(i) + "=" + val;
        ret = ret + addOn;
        ll += addOn.length();
      }
      if (isSelfClosing)
        ret = ret + " />";
      else
        ret = ret + ">";
    }

    // With an empty text and a printed tag, addTrailingText still appends a line break.
    if (!openTagText.isEmpty() || !noTagID) {
      if (isSelected(tagsToDrop))
        // just put a debugging break point here.
        System.out.println();
      ret = addTrailingText(ll, textWidth, ret, padding, openTagText, convertExtraChars);
    }
    return xmlStr + ret;
  }

  /**
   * Get the closer of a tag with formatting.
   * 
   * @param indents           number of indentation characters
   * @param tagsToSelect      positive selection array of String with enclosing
   *                          tags that have to be present to return the text of
   *                          this tag (and its childrens). If null, no tag
   *                          selection is attempted to be validated.
   * @param tagsToDrop        negative Selection List, list of tags, where -if tag
   *                          matches- the closing tag is not returned. On null,
   *                          the rule is ingnored.
   * @param xmlStr            xml String. Starting with "<" (or any other initial
   *                          character),
   * @param convertExtraChars flag, if extra chars (accented, national ...) are to
   *                          be converted into HTML-escape-sequences.
   * @param noTagID           boolean flag if the TagID shall not be printed.
   * @return String the closing tag formatted for texts appended to xmlStr. For
   *         tags which are not open tags, xmlStr is returned unchanged.
   */
  public String getFormattedClose(int indents, String[] tagsToSelect, Vector<? extends XmlTag> tagsToDrop, String xmlStr,
      boolean convertExtraChars, boolean noTagID) {

    if (!this.isOpenTag || this.isSelfClosing)
      // Neither Comments nor closing or self-closing tags have a closing tag.
      return xmlStr;

    if (!this.isSelected(tagsToSelect))
      return xmlStr;

    String padding = "";
    for (int i = 0; i < indents; i++)
      padding += " ";

    String ret = "";

    if (!noTagID && (tagsToDrop == null || !this.isSelected(tagsToDrop))) {
      ret = "</" + tagID + ">";
      int lastN = 0;
      int lastR = 0;
      char lastChar = ' ';
      if (!xmlStr.isEmpty()) {
        lastChar = xmlStr.charAt(xmlStr.length() - 1);
      }
      // Padding is added only when the closer starts a new line.
      boolean endsWithLineBreak = (lastChar == '\n' || lastChar == '\r');
      if (endsWithLineBreak)
        ret = padding + ret;
    }
    return xmlStr + ret;
  }

  private Vector<Pedigree> getSubTags() {
    return subTags;
  }

  /**
   * Add all Tags that are below and including <code>tag</code> to the list.
   * 
   * @param tagsList list to add the tags to
   * @param tag      the tag to start with
   */
  private static void addBranchTags(Vector<XmlTag> tagsList, XmlTag tag) {
    // Pre-order, depth first: each tag comes before its descendants.
    tagsList.add(tag);
    if (tag.getSubTags() != null)
      for (Pedigree t : tag.getSubTags())
        addBranchTags(tagsList, (XmlTag) t);
  }

  public Vector<XmlTag> getBranchTags() {
    Vector<XmlTag> tagsList = new Vector<XmlTag>();
    addBranchTags(tagsList, this);
    return tagsList;
  }

  /**
   * Add the full dotted tagID paths of all Tags that are below and including
   * <code>tag</code> to the list, omitting duplicates.
   * 
   * @param tagIDsList list to add the tagID paths to
   * @param tag        the tag to start with
   */
  private static void addBranchTagIDs(Vector<String> tagIDsList, XmlTag tag) {

    // The path is built upward through the parents, e.g. "a.b.c" for c inside b inside a. Comments
    // contribute "!--[comment]--" segments.
    String tagID = tag.tagID();
    for (XmlTag cTag = tag; cTag.getParent() != null; cTag = cTag.getParent())
      tagID = cTag.getParent().tagID() + "." + tagID;

    // Paths are compared ignoring case, so repeated siblings give one entry.
    boolean found = false;
    for (String ti : tagIDsList)
      if (ti.equalsIgnoreCase(tagID))
        found = true;
    if (!found)
      tagIDsList.add(tagID);

    if (tag.getSubTags() != null)
      for (Pedigree t : tag.getSubTags())
        addBranchTagIDs(tagIDsList, (XmlTag) t);
  }

  public Vector<String> getBranchTagIDs() {
    Vector<String> tagIDsList = new Vector<String>();
    addBranchTagIDs(tagIDsList, this);
    return tagIDsList;
  }

  /**
   * @return the dotted tagID paths of all tags below this one, relative to it (e.g. "record" and
   *         "record.Name"), each with the number of tags found under that path.
   */
  public HashMap<String, Integer> listBranchTagIDs() {
    HashMap<String, Integer> tagIDs = new HashMap<String, Integer>();
    addBranchTagIDs(tagIDs, this, "");
    return tagIDs;
  }

  private static void addBranchTagIDs(HashMap<String, Integer> tagIDs, XmlTag tag, String prefix) {
    for (Pedigree t : tag.getSubTags()) {
      String path = prefix + ((XmlTag) t).tagID();
      tagIDs.merge(path, 1, Integer::sum);
      addBranchTagIDs(tagIDs, (XmlTag) t, path + ".");
    }
  }

  /**
   * Append this tag as XML, one tag per line, indented by two blanks per depth level: a tag without
   * children with its text on one line, a tag with children with its open and close tag on lines of
   * their own.
   * 
   * @param sb           where to append, a line break is added first if it does not end with one
   * @param depth        the indentation level of this tag
   * @param withChildren whether the tags below are appended as well
   */
  public void appendBranch(StringBuilder sb, int depth, boolean withChildren) {
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
      sb.append('\n');
    String indent = "  ".repeat(depth);
    if (isComment || isSelfClosing) {
      sb.append(indent).append(getTagStr()).append('\n');
    } else if (!withChildren || subTags.isEmpty()) {
      sb.append(indent).append(getTagStr()).append(openTagText.trim()).append("</").append(tagID).append(">\n");
    } else {
      sb.append(indent).append(getTagStr()).append('\n');
      for (Pedigree t : subTags)
        ((XmlTag) t).appendBranch(sb, depth + 1, true);
      sb.append(indent).append("</").append(tagID).append(">\n");
    }
  }

  /*
   * Interface implementation of Pedigree
   */

  @Override
  public String getName() {
    return name;
  }

  @Override
  public XmlTag getParent() {
    return parent;
  }

  @Override
  public Vector<Pedigree> getChildren() {
    return subTags;
  }

  @Override
  public Pedigree getChild(String childName) {
    // A null name allocates the next index, e.g. "t$3" after "t$2", before existing children are
    // searched.
    String cName = childName;
    if (childName == null) {
      maxIndexSubTag++;
      cName = ITEM_NAME + maxIndexSubTag;
    }
    for (Pedigree child : subTags)
      if (child.getName().equalsIgnoreCase(cName))
        return child;

    String itemName = CfgHandle.getItemName(cName);
    int index = CfgHandle.getIndex(cName);
    // Only names whose item part is ITEM_NAME create a child; other names return null.
    // maxIndexSubTag is raised so that later auto-names do not reuse this index, and an index of
    // -1 takes the next one.
    if (itemName.equalsIgnoreCase(ITEM_NAME)) {
      if (index > maxIndexSubTag)
        maxIndexSubTag = index;
      if (index == -1) {
        maxIndexSubTag++;
        index = maxIndexSubTag;
      }
      XmlTag newTag = newChildTag(index);
      int pos = PedUtils.positionOf(getChildren(), cName, false);
      // On a negative position nothing is inserted and null is returned.
      if (pos < 0)
        return null;
      subTags.insertElementAt(newTag, pos);
      // The parent link lets readFile climb back up when a close tag matches.
      newTag.parent = this;
      activeSubTagPos = pos;
      return newTag;
    } else
      return null;
  }

  @Override
  public Pedigree removeChild(String childName) {
    Pedigree cfgExtra = null;
    for (Pedigree child : subTags)
      if (child.getName().equalsIgnoreCase(childName))
        cfgExtra = child;
    if (cfgExtra == null)
      return null;
    subTags.remove(cfgExtra);
    ((XmlTag) cfgExtra).parent = null;
    // Keeps activeSubTagPos within the list; it becomes -1 once the list is empty.
    if (activeSubTagPos >= subTags.size())
      activeSubTagPos = subTags.size() - 1;
    return cfgExtra;
  }

}
