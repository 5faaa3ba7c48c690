package org.garnomex.c.uText;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;

/**
 * The class HtmlFormat parses html files and writes them formatted, with
 * options to select, drop, include or exclude tags.
 */
public class HtmlFormat {

  // special locale for which no language customary for the user should be
  // used.
  private static final Locale locale = Locale.US;

  private static final int PADDING_BLANKS = 2;

  private static final String VERSION_STRING = "v0.9-130223";
  private static final String EXCLUSION_START_MARKER = "<!--tags excluded (start)-->";
  private static final String EXCLUSION_END_MARKER = "<!--tags excluded (end)-->";
  private static final String INCLUSION_START_MARKER = "<!--tags included (start)-->";
  private static final String INCLUSION_END_MARKER = "<!--tags included (end)-->";

  // the following attributes can be set from the command line arguments.
  // Those values may be overwritten.
  private boolean encode = false;
  private boolean noComments = false;
  private String[] tagToUse = null;
  private String[] tagToTakeForText = null;
  private final Vector<HtmlTag> tagToDrop = new Vector<HtmlTag>();
  private final Vector<HtmlTag> includeTags = new Vector<HtmlTag>();
  private final Vector<HtmlTag> excludeTags = new Vector<HtmlTag>();

  /**
   * Apply some conversions from the data sources that are not handled by the
   * UTF8 conversion. &#928; =
   * &Pi;<br>
   * &#919; = &Eta;<br>
   * &#160; = non-breaking space &nbsp;<br>
   * &#60; = &lt;<br>
   * &#62; = &gt;<br>
   * 
   * @param inText
   *          text containing UTF-8 strings
   * @return text with normal charset.
   */
  static String undoSpecialEncodingsToUTF8(String inText) {
    // Texts shorter than six characters are returned unchanged, even one holding a short sequence
    // such as "&#65;".
    if (inText == null || inText.length() < 6)
      return inText;
    // Two trailing blanks let the look-ahead nc read one past the current character. The loop
    // stops two short of the end, so the blanks never reach the output.
    inText += "  ";
    String outText = "";
    String utfCode = "";
    boolean inUTFcode = false;
    int utfInt;
    int lc = 0;
    char c = inText.charAt(lc);
    char nc = inText.charAt(lc + 1);
    while (lc < inText.length() - 2) {
      if (inUTFcode && c != ';' && utfCode.length() >= 2 && !Character.isLetterOrDigit(c)) {
        outText += utfCode;
        inUTFcode = false;
      }
      if (!inUTFcode) {
        // Only "&#" opens a sequence. Named entities such as "&amp;" are copied as they are.
        inUTFcode = (c == '&' && nc == '#');
        if (inUTFcode)
          utfCode = "";
      }
      if (!inUTFcode)
        outText += c;
      else {
        // While inside a sequence, the characters are collected and nothing is written, up to and
        // including the ';'. A sequence broken off before its ';' is written as it stands.
        utfCode += c;
        inUTFcode = (c != ';');
        if (!inUTFcode) {
          // now we've found one. Its format is &#...;
          // and it ends here.
          // remove the first two and the last character
          utfCode = utfCode.substring(2, utfCode.length() - 1);
          utfInt = 0;
          try {
            // Only decimal digits parse. Anything else, for example a hex form "&#x3A0;", leaves
            // utfInt at 0, and the whole sequence is dropped.
            utfInt = Integer.parseInt(utfCode);
          } catch (Exception e) {
          }
          if (utfInt > 0) // XML files refer to the UTF character set
            outText += (char) utfInt;
        }
      }
      lc++;
      c = nc;
      // This stays in range because of the two blanks appended above.
      nc = inText.charAt(lc + 1);
    }
    if (inUTFcode)
      outText += utfCode;
    return outText;
  }

  /**
   * Add a new tag id to the tag list to be able to print it out as unknown
   * sequence of tag ids. Close tags and comments are not added.
   * @param tag to check
   * @param tagsFound vector of tag ids found so far
   */
  private static void appendTagIDfound(HtmlTag tag, Vector<String> tagsFound) {
    // Only open and singleton tags are recorded, so each tag ID is listed once.
    if (tag.isCloseTag() || tag.isComment())
      return;
    String tagID = tag.tagID();

    boolean found = false;
    int i = 0;
    // The comparison ignores case, so "P" and "p" count as one ID.
    while (!found && i < tagsFound.size()) {
      found = tagsFound.elementAt(i).equalsIgnoreCase(tagID);
      i++;
    }
    if (!found)
      tagsFound.add(tagID);
  }

  /**
   * Returns the index of the next tag start at or after beginAt, or the text length if none
   * follows. Inside a script, a quote toggles literal mode, so a '<' within a string literal does
   * not end the text.
   */
  private static int readText(String htmlStr, int beginAt, boolean isScript, String[] tagToTakeForText) {
    if (beginAt >= htmlStr.length())
      return beginAt;
    String currentText = "";
    int len = htmlStr.length();
    int lc = beginAt;
    char c = htmlStr.charAt(lc);
    boolean inSQscriptLiteral = false;
    boolean inDQscriptLiteral = false;
    boolean inScriptLiteral = false;
    // The literal flag used here is the one from the previous character.
    while (lc < len && (!HtmlTag.isTagStart(htmlStr, lc, tagToTakeForText) || inScriptLiteral)) {
      if (isScript) {
        if (c == '\'')
          inSQscriptLiteral = !inSQscriptLiteral;
        if (c == '"')
          inDQscriptLiteral = !inDQscriptLiteral;
        inScriptLiteral = inSQscriptLiteral || inDQscriptLiteral;
      }
      currentText += c;
      lc++;
      if (lc < len)
        c = htmlStr.charAt(lc);
    }
    return lc;
  }

  /**
   * The text and also the text following the closing tag of the given tag is
   * added to the given string. All these texts are drilled down through
   * calling this recursively for all child elements.
   * 
   */
  private static String getTextAndDrillDown(String appendTo, HtmlTag tag) {
    // The text following the open tag comes before the texts of its children, the text following
    // the close tag after them.
    appendTo += tag.getTextFollowingOpenTag();
    if (tag.hasChildren()) {
      for (Pedigree child : tag.getChildren())
        appendTo = getTextAndDrillDown(appendTo, (HtmlTag) child);
    }
    appendTo += tag.getTextFollowingCloseTag();
    return appendTo;
  }

  /**
   * Get the text included in this html code as text. Do not make any
   * precaution, the text given may be an incomplete html snipped as well as
   * any other text string.
   * 
   * @param htmlStr
   *          html string (raw)
   * @return plain text
   */
  public static String plainText(String htmlStr) {
    String[] empty = new String[0];
    // No progress output, no tags taken as text, and an empty file name in messages.
    HtmlTag root = parseHtml(htmlStr, false, empty, "");
    String plain = "";
    return getTextAndDrillDown(plain, root);
  }

  /**
   * Parse a String for tags and text.
   * @param htmlStr
   *          containing html tags.
   * @param fileNameForErrorMessages
   *          for possible error messages
   * @return the one tag below the artificial root tag, else the artificial
   *         root holding the top tags, or null if no string was given.
   */
  public static HtmlTag parseHtml(String htmlStr, boolean reportProgress, String[] tagToTakeForText,
      String fileNameForErrorMessages) {
    if (htmlStr == null)
      return null;
    // The loop below runs to len - 1, so this trailing blank is never read as the start of a tag.
    htmlStr += " "; // blank at the end to prevent boundary problems.

    HtmlTag rootTag = new HtmlTag();
    HtmlTag currentHtmlTag = rootTag;

    // currentText may not contain any \n or \r or \t character.
    String currentText = "";

    int lc = 0;
    int len = htmlStr.length();
    int tagsRead = 0;
    Vector<String> tagIDsFound = new Vector<String>();

    // read all tags sequentially and build the hierarchical tree.
    while (lc < len - 1) {
      // Every tag read, close tags included, is first attached as a child of the current tag.
      // Close tags are removed again below.
      HtmlTag newChild = (HtmlTag) currentHtmlTag.getChild(null);
      tagsRead++;
      // Prints progress every 300 tags. This is tagsRead % 300. The "\r" lets each count overwrite
      // the previous one.
      if (reportProgress && (tagsRead - (tagsRead / 300) * 300 == 0))
        System.out.print(" > Tags read: " + tagsRead + "\r");
      lc = newChild.readTag(htmlStr, lc, tagToTakeForText);
      appendTagIDfound(newChild, tagIDsFound);
      if (lc < len) {
        // The text starts after the tag's last character and runs up to the next tag start.
        int lcn = readText(htmlStr, lc + 1, newChild.isScriptTag(), tagToTakeForText);
        currentText = HtmlTag.cleanseText(htmlStr.substring(lc + 1, lcn));
        lc = lcn;
      }
      newChild.setTextFollowingOpenTag(currentText);

      // process the found tag.
      if (newChild.isCloseTag()) {
        // a close tag is not kept as child, but ends the current tag.
        currentHtmlTag.setTextFollowingCloseTag(currentText);
        currentHtmlTag.removeChild(newChild.getName());

        String newChildTagID = newChild.tagID();
        String currentTagID = currentHtmlTag.tagID();
        // Only a matching close tag moves one level up. On a mismatch the level is kept, so
        // following tags stay under the current tag.
        if (newChildTagID.equalsIgnoreCase(currentTagID))
          currentHtmlTag = currentHtmlTag.getParent();
        else {
          String errorStr = "Unmatched close tag found: " + newChild + " in " + fileNameForErrorMessages
              + " at character #" + lc;
          System.out.println(errorStr);
        }
      } else if (newChild.isOpenTag())
        currentHtmlTag = newChild;
      else if (newChild.isSingletonTag()) {
        // no further operations
      }
    }
    // This ends the line that the "\r" progress output kept overwriting. That output only appears
    // from 300 tags on.
    if (reportProgress && tagsRead >= 300)
      System.out.println();
    // Each ID collected is checked against HtmlTag.TAG_ID_SET, ignoring case.
    for (String t : tagIDsFound) {
      boolean knownTag = false;
      for (String kt : HtmlTag.TAG_ID_SET) {
        if (t.equalsIgnoreCase(kt))
          knownTag = true;
      }
      if (!knownTag)
        System.out.println("Unkown tag found: " + t + " in " + fileNameForErrorMessages + " at character #" + lc);
    }

    // The artificial root itself is returned only if it holds not exactly one tag.
    return (HtmlTag) (rootTag.getChildren().size() == 1 ? rootTag.getChildren().firstElement() : rootTag);
  }

  private static boolean isContained(HtmlTag tagToBeContained, Vector<HtmlTag> tagsToContain) {
    // A null list contains nothing, so no tag matches.
    if (tagsToContain == null)
      return false;
    for (HtmlTag tagTC : tagsToContain) {
      // A tag matches if it contains any one of the prototypes.
      if (tagToBeContained.contains(tagTC, true))
        return true;
    }
    return false;
  }

  /**
   * Parse tags recursively and write all tags into the given string.
   * 
   * @param tag
   *          top tag, usually an artificial one without name
   * @param depth
   *          indentation depth of the tag
   * @param tagsToSelect
   * @param tagsToDrop
   * @param htmlStrs
   *          the html representation which is written here.
   * @param tagsFormatted
   *          counter of the tags formatted so far
   * @param convertExtraChars
   * @param htmlTextWidth
   * @param noComments
   * @param excludeTags
   * @param includeTags
   */
  private static void writeTag(HtmlTag tag, int depth, String[] tagsToSelect, Vector<HtmlTag> tagsToDrop,
      Vector<String> htmlStrs, TypeDoublet tagsFormatted, boolean convertExtraChars, int htmlTextWidth,
      boolean noComments, Vector<HtmlTag> excludeTags, Vector<HtmlTag> includeTags) {
    String htmlStr = htmlStrs.lastElement();
    // The exclusion state passes between calls through the end of the last chunk. An excluded tag
    // writes only the start marker, and an included tag ends with the inclusion end marker. In
    // both cases the next tag written finds itself inside the exclusion.
    boolean inExclusion = htmlStr.endsWith(EXCLUSION_START_MARKER) || htmlStr.endsWith(INCLUSION_END_MARKER);
    // A match with an include prototype ends exclusion only inside an exclusion. A match with an
    // exclude prototype excludes anywhere.
    boolean exclude = (inExclusion && !isContained(tag, includeTags)) || isContained(tag, excludeTags);
    // Two blanks per level, for example depth 3 gives 6 blanks.
    int indents = depth * 2;
    // exclusion states: 1 = exclusion starts here, 2 = within an exclusion,
    // 3 = inclusion within an exclusion
    if (exclude) {
      if (inExclusion)
        tag.setExcluded(2);
      else {
        // Only the marker is written, no open tag. Descendants see the marker and get state 2.
        tag.setExcluded(1);
        htmlStr += EXCLUSION_START_MARKER;
        htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
      }
    } else if (inExclusion) {
      tag.setExcluded(3);
      // The inclusion start marker goes before the open tag. The children then no longer see an
      // exclusion marker and are written normally.
      htmlStr = tag.getFormattedOpen(indents, htmlTextWidth, tagsToSelect, tagsToDrop, htmlStr + INCLUSION_START_MARKER,
          convertExtraChars, noComments, false);
      htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
    } else {
      htmlStr = tag.getFormattedOpen(indents, htmlTextWidth, tagsToSelect, tagsToDrop, htmlStr, convertExtraChars,
          noComments, false);
      htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
    }
    // The count is a Long in a shared TypeDoublet so that all recursion levels add to one counter.
    // Progress is printed every 1000 tags.
    Long tf = (Long) tagsFormatted.o() + 1;
    tagsFormatted.o(tf);
    if (tf - (tf / 1000) * 1000 == 0)
      System.out.print(" > Tags formatted: " + tf + "\r");

    // Indentation only grows below selected tags. Children of unselected tags keep their parent's
    // depth.
    int increaseIndent = tag.isSelected(tagsToSelect) ? 1 : 0;
    if (tag.hasChildren()) {
      for (Pedigree childTag : tag.getChildren()) {
        writeTag((HtmlTag) childTag, depth + increaseIndent, tagsToSelect, tagsToDrop, htmlStrs, tagsFormatted,
            convertExtraChars, htmlTextWidth, noComments, excludeTags, includeTags);
      }
    }
    
    // after exclusion has been selected from above, use option to exclude
    // filter from below.
    htmlStr = htmlStrs.lastElement();
    // State 2 writes no close tag, so an excluded subtree leaves nothing but the surrounding
    // markers.
    if (tag.getExcluded() != 2) {
      if (tag.getExcluded() == 1)
        htmlStr += EXCLUSION_END_MARKER;
      else if (tag.getExcluded() == 3) {
        // The inclusion end marker after the close tag puts the following siblings back into the
        // exclusion.
        htmlStr = tag.getFormattedClose(indents, htmlTextWidth, tagsToSelect, tagsToDrop, htmlStr, convertExtraChars,
            false) + INCLUSION_END_MARKER;
      } else {
        htmlStr = tag.getFormattedClose(indents, htmlTextWidth, tagsToSelect, tagsToDrop, htmlStr, convertExtraChars,
            false);
      }
      htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
      // Once a chunk reaches 64 * 1024 = 65536 characters, later appends go to a fresh chunk. This
      // keeps each string copy in the recursion bounded.
      if (htmlStr.length() >= 64 * 1024)
        htmlStrs.add(tag.getExcluded() == 3 ? INCLUSION_END_MARKER : "");
    }
  }

  /**
   * Format the given html tags into a new html string.
   * 
   * @param rootTag
   * @param excludeTags
   *          the list of HtmlTag prototypes defining start and end of each
   *          sub-tag-tree to exclude. Exclusion is stopped beneath any
   *          enclosed sub-tag-tree matching anyone of the includeTags entry.
   * @param includeTags
   *          the list of HtmlTag prototypes defining start tags of
   *          subclauses. The classification condition is "contains".
   * @param tagToUse the tag IDs not to be changed. All other tags will
   *          not be written including their attributes.         
   * @param tagToDrop tag prototypes to drop, but their text is kept.
   * @param htmlTextWidth
   * @param convertExtraChars
   * @param noComments
   * @return the formatted html string
   */
  public static String formatHtml(HtmlTag rootTag, Vector<HtmlTag> excludeTags, Vector<HtmlTag> includeTags,
      String[] tagToUse, Vector<HtmlTag> tagToDrop, int htmlTextWidth, boolean convertExtraChars,
      boolean noComments) {
    // writeTag casts the value to Long, so the initial value must stay a long.
    TypeDoublet tagsFormatted = new TypeDoublet(DataType.INT, 0L);
    Vector<String> htmlStrsOut = new Vector<String>();
    // writeTag reads lastElement(), so at least one chunk must exist before the first call.
    htmlStrsOut.add("");
    writeTag(rootTag, 0, tagToUse, tagToDrop, htmlStrsOut, tagsFormatted, convertExtraChars, htmlTextWidth,
        noComments, excludeTags, includeTags);
    String htmlStrOut = "";
    // Chunks are joined in order. The markers are still contained and are removed by the caller.
    for (String s : htmlStrsOut)
      htmlStrOut += s;
    return htmlStrOut;
  }

  /**
   * Read in the options, starting at the second argument.
   * 
   * @param args
   */
  private void parseConfiguration(String[] args) {
    HtmlTag iTag, xTag;
    // args[0] is the input path, so options start at index 1. Prefixes ignore case, and a later
    // option of the same kind replaces an earlier one.
    for (int i = 1; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-enc"))
        encode = true;
      if (args[i].equalsIgnoreCase("-noc"))
        noComments = true;

      if (args[i].toLowerCase(locale).startsWith("-t:"))
        tagToTakeForText = args[i].substring(3).split(",");
      if (args[i].toLowerCase(locale).startsWith("-u:"))
        tagToUse = args[i].substring(3).split(",");

      if (args[i].toLowerCase(locale).startsWith("-i")) {
        // The text after the two-letter prefix is the prototype, for example "-i<body>" gives
        // "<body>". -x and -d work the same way.
        iTag = new HtmlTag(args[i].substring(2));
        includeTags.add(iTag);
      }
      if (args[i].toLowerCase(locale).startsWith("-x")) {
        xTag = new HtmlTag(args[i].substring(2));
        excludeTags.add(xTag);
      }
      
      if (args[i].toLowerCase(locale).startsWith("-d")) {
        iTag = new HtmlTag(args[i].substring(2));
        tagToDrop.add(iTag);
      }
    }
  }

  /**
   * Form out a single file. If required, do this recursively for all files
   * under this path.
   * 
   * @param inFilePath
   *          real input file path
   * @param outFilePath
   *          real output file path
   */
  private static void formatFiles(Vector<HtmlTag> excludeTags, Vector<HtmlTag> includeTags, String[] tagToUse,
      String[] tagToTakeForText, Vector<HtmlTag> tagToDrop, boolean convertExtraChars, int htmlTextWidth,
      boolean noComments, String inFilePath, String outFilePath, Vector<String> formatted) {

    File f = new File(inFilePath);
    if (f.isDirectory()) {
      if (outFilePath != null) {
        File fo = new File(outFilePath);
        fo.mkdirs();
      }
      // The formatted texts are collected in the order File.list returns, which that method does
      // not guarantee.
      String[] filePaths = f.list();
      for (String fp : filePaths) {
        String subInFilePath = inFilePath + File.separator + fp;
        String subOutFilePath = outFilePath + File.separator + fp;
        formatFiles(excludeTags, includeTags, tagToUse, tagToTakeForText, tagToDrop, convertExtraChars, htmlTextWidth,
            noComments, subInFilePath, subOutFilePath, formatted);
      }
      return;
    }

    // do the work
    System.out.println(" reading '" + inFilePath + "'. " + new File(inFilePath).length() + " bytes to read.");
    String htmlStr = TextResource.getContents(new File(inFilePath), null);
    if (htmlStr == null) {
      System.out.println(" Couldn't read text in " + inFilePath + "'.");
      return;
    }
    // Progress is only shown for inputs over 250000 characters.
    boolean reportProgress = htmlStr.length() > 250000;
    HtmlTag rootTag = parseHtml(htmlStr, reportProgress, tagToTakeForText, inFilePath);

    System.out.println(" formatting to '" + outFilePath + "'.");
    String ret = formatHtml(rootTag, excludeTags, includeTags, tagToUse, tagToDrop, htmlTextWidth, convertExtraChars,
        noComments);
    // The markers carry state inside writeTag and can only be removed once formatting is complete.
    ret = ret.replace(EXCLUSION_START_MARKER, "");
    ret = ret.replace(EXCLUSION_END_MARKER, "");
    ret = ret.replace(INCLUSION_START_MARKER, "");
    ret = ret.replace(INCLUSION_END_MARKER, "");

    // Without an output path nothing is written, but the result is still collected.
    if (outFilePath != null)
      TextResource.setContents(new File(outFilePath), ret, false);
    if (formatted != null)
      formatted.add(ret);
  }

  /**
   * Create a formatted html file with same path plus the suffix
   * ".formatted.html". If a vector for the formatted texts is given, all of
   * them are also written to the same path plus the suffix ".all.html".
   * 
   * @param args
   *          path to the html sources, followed by the options, or
   *          -cfg="fileName" to read path and options from a file.<br>
   *          options:<br>
   *          -enc: encode special characters.<br>
   *          -noc - no comments<br>
   *          -t:tag1,tag2,... - take the given tags as if they were text.<br>
   *          -u:tag1,tag2,... - use only the given tags, delete everything
   *          in tags not listed here.<br>
   *          -i<start tag> - include all tags after this tag starts, until
   *          this tag ends. <i>Important</i>: No space inside the tag to
   *          formulate!<br>
   *          -x<start tag> - exclude all tags after this tag starts, until
   *          this tag ends. <i>Important</i>: No space inside the tag to
   *          formulate!<br>
   *          -d<start tag> drop all tags of the given type, but keep the
   *          text included.
   * @param formatted
   *          collects the formatted texts, may be null.
   */
  public HtmlFormat(String[] args, Vector<String> formatted) {
    System.out.println(" ExampleWorks: htmlFormat cleansing version " + VERSION_STRING);

    // Help is shown when no argument is given or the first one starts with -h or -?.
    if (args == null || args.length < 1 || args[0].toLowerCase(locale).startsWith("-h")
        || args[0].toLowerCase(locale).startsWith("-?")) {
      String errMsg = " >> root path missing. Syntax: htmlFormat <filePath> <options>.\n"
          + "     or htmlFormat -cfg=\"filename\"\n\n"
          + " Prerequisites:\n"
          + "    filePath must point to an html file containing headlines and paragraphs.\n"
          + " Options (must all be separated by a blank, but not include blanks in option):\n"
          + "    -cfg=\"fileName\" take all options and source file from given file. File must separate options"
          + "         by new line characters. Filename must be quoted" + "    -enc encode special characters, e.g. '"
          + "\u00e4" + "' to '&auml;'.\n" + "    -noc no comments. Removes all comments from file'.\n"
          + "    -u:tag1,tag2,...   use following tags only (no spaces in prameter!).\n"
          + "         Example: -u:p,sup,span,div,head,body,html,meta,h1,h2,h3,h4"
          + "    -t:tag1,tag2,...   take the following tags as if they were text\n"
          + "         Example: -t:b,i,strong,em" + "    -d<tag1 attr1>   drop the following tags IDs but keep the text to delete formatting\n"
              + "         Example: -d<blockquote>"
              + "         Example: -d\"<span class = \\\"verse\\\">\""
          + "    -i<start inclusion tag> include all tags within this tag's clause."
          + "         Does not override -t option, but overrides a previous -x"
          + "         Example: -i<body>"
          + "    -x<start exclusion tag> exclude all tags within this tag's clause."
          + "         Does not override -u option, but overrides a previous -i"
          + "         Example: -x<head>";
      System.out.println(errMsg);
    } else {
      // read config string from file if only a config file is provided.
      String cfgFilepath;
      // Unlike the other options, "-cfg=" is matched with case.
      if (args[0].startsWith("-cfg=")) {
        cfgFilepath = args[0].substring(5, args[0].length());
        String cfgStr = TextResource.getContents(new File(cfgFilepath), null);
        if (cfgStr == null) {
          System.out.println(" Couldn't read configration in '" + cfgFilepath + "'.");
          return;
        }
        // Each line of the file becomes one argument. The first line is the input path, and the
        // rest are options.
        args = cfgStr.split("\n");
      }
      String inFilePath = args[0];
      parseConfiguration(args);

      String outFilePath = inFilePath + ".formatted.html";
      // The text width is fixed at 80.
      formatFiles(excludeTags, includeTags, tagToUse, tagToTakeForText, tagToDrop, encode, 80, noComments, inFilePath,
          outFilePath, formatted);
      if (formatted != null) {
        // write all formatted texts into one file.
        String all = "";
        for (String one : formatted)
          all += "\n" + one;
        outFilePath = inFilePath + ".all.html";
        TextResource.setContents(new File(outFilePath), all, false);
      }
      System.out.println(" completed.");
    }
  }

}
