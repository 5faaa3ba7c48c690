package org.garnomex.c.uUtils;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uText.HtmlTag;

/**
 * A class to cleanse html-text. Creates formatted html-files.
 * 
 *  Useful to edit html in a source code editor. Filters tags.
 * 
 */

public class HtmlFormat {

	/**
	 * Option names are lowercased with this fixed locale, so matching "-i" or "-x" does not depend
	 * on the default locale's case rules (for example a dotless i).
	 */
	public static final Locale locale = Locale.US;

	private static final String VERSION_STRING = "v0.9" + "-" + "130223";

	/** marker indicating begin of exclude mode in output file */
	private static final String EXCLUSION_START_MARKER = "<!--tags excluded (start)-->";
	/** marker indicating end of exclude mode in output file */
	private static final String EXCLUSION_END_MARKER = "<!--tags excluded (end)-->";
	/** marker indicating begin of include mode in output file */
	private static final String INCLUSION_START_MARKER = "<!--tags included (start)-->";
	/** marker indicating end of include mode in output file */
	private static final String INCLUSION_END_MARKER = "<!--tags included (end)-->";

	/**
	 * Blanks of indentation per nesting level; depth 3 gives 6 blanks.
	 */
	public static final int PADDING_BLANKS = 2;

	/**
	 * undo special encoding using &#----; characters.
	 * 
	 * @param inText
	 *            to decode
	 * @return decoded text
	 */
	public static String undoSpecialEncodingsToUTF8(String inText) {
		// Null and texts under six characters come back unchanged, so a lone "&#65;" of five
		// characters is not decoded.
		if (inText == null || inText.length() < 6)
			return inText;
		// Two padding blanks let nc be read at lc + 1 without running past the end; the loop stops
		// before them, so they never reach the output.
		inText += "  ";
		String outText = "";
		String utfCode = "";
		boolean inUTFcode = false;

		int lc = 0;
		char c = inText.charAt(0);
		char nc = inText.charAt(1);
		while (lc < (inText.length() - 2)) {
			if (inUTFcode && c != ';' && utfCode.length() >= 2 && !Character.isLetterOrDigit(c)) {
				outText += utfCode;
				inUTFcode = false;
			}
			if (!inUTFcode) {
				// A code starts only on "&" directly followed by "#"; a lone "&" or a named entity
				// is copied as it is.
				inUTFcode = (c == '&') && (nc == '#');
				if (inUTFcode)
					utfCode = "";
			}

			if (!inUTFcode)
				outText += c;
			else {
				utfCode += c;
				inUTFcode = (c != ';');
				if (!inUTFcode) {
					// The collected code includes "&#" and ";", which are cut off here: "&#65;"
					// leaves "65", which becomes the character with that value.
					utfCode = utfCode.substring(2, utfCode.length() - 1);
					int utfInt = 0;
					try {
						utfInt = Integer.parseInt(utfCode);
					} catch (Exception e) {
						// no matching utf code
					}
					// Codes that fail to parse (hex forms such as "&#x41;" included), zero or
					// negative values are dropped without any output character.
					if (utfInt > 0)
						outText += ((char) utfInt);
				}
			}
			lc++;
			c = nc;
			nc = inText.charAt(lc + 1);
		}
		if (inUTFcode)
			outText += utfCode;

		return outText;
	}

	// ======================================================================
	// text and tag handling
	// ======================================================================

	private static void appendTagIDfound(HtmlTag tag, Vector<String> tagsFound) {
		// Only opening and singleton tag IDs are logged; close tags and comments would only repeat
		// or add noise.
		if (tag.isCloseTag() || tag.isComment())
			return;

		String tagID = tag.tagID();
		boolean found = false;

		int i = 0;
		// IDs are compared ignoring case, so "P" and "p" are logged once, under the spelling seen
		// first.
		while (!found && i < tagsFound.size()) {
			found = tagsFound.elementAt(i).equalsIgnoreCase(tagID);
			i++;
		}
		if (!found)
			tagsFound.add(tagID);
		return;
	}

	/**
	 * read the text right of a tag from the html-string
	 * 
	 * @param htmlStr
	 *            The html-string containing tags
	 * @param beginAt
	 *            The character to start from
	 * @return the index where the text ends. If no text exists, then
	 *         lc of  the tag
	 */
	private static int readText(String htmlStr, int beginAt, boolean isScript,
			String[] tagToTakeForText) {
		// Starting at or past the end yields beginAt, i.e. an empty text.
		if (beginAt >= htmlStr.length())
			return beginAt;
		String currentText = "";

		int len = htmlStr.length();
		int lc = beginAt;
		char c = htmlStr.charAt(lc);
		// script handling: read text also between opening and closing script tag
		boolean inSQscriptLiteral = false;
		boolean inDQscriptLiteral = false;
		boolean inScriptLiteral = false;
		// Stops at the first tag start, or at len when no tag follows; inside a quoted script
		// literal a tag start is taken as text.
		while (
		// still remaining characters
		( lc < len )
		// not beyond
		&& ( (!HtmlTag.isTagStart(htmlStr, lc, tagToTakeForText))
		// no tag but in script, then add as well
		|| inScriptLiteral )) {
			// if in script, have we reached the closing tag (no literal)
			if (isScript) {
				// Each quote kind toggles its own flag, so an unclosed quote keeps the rest of the
				// script as text.
				if (c == '\'') {
					inSQscriptLiteral = !inSQscriptLiteral;
				}
				if (c == '"') {
					inDQscriptLiteral = !inDQscriptLiteral;
				}
				inScriptLiteral = inSQscriptLiteral || inDQscriptLiteral;
			}
			// Append that character
			currentText += c;

			// prepare next one
			lc++;
			if (lc < len)
				c = htmlStr.charAt(lc);
		}
		// The index of the first character not taken as text, used by the caller as the substring
		// end.
		return lc;
	}

	/**
	 * Collects text recursively: the text following the open tag, then those of each child in
	 * order, then the text following the close tag.
	 */
	private static String getTextAndDrillDown(String appendTo, HtmlTag tag) {
		appendTo += tag.getTextFollowingOpenTag();
		if (tag.hasChildren())
			for (Pedigree child : tag.getChildren()) {
				appendTo = HtmlFormat.getTextAndDrillDown(appendTo, (HtmlTag) child);
			}
		appendTo += tag.getTextFollowingCloseTag();
		return appendTo;
	}

	/**
	 * Parses without tags taken for text, without progress output and with an empty file name for
	 * messages.
	 */
	public static String plainText(String htmlStr) {
		String[] empty = new String[0];
		HtmlTag root = parseHtml(htmlStr, false, empty, "");
		String plain = "";
		plain = getTextAndDrillDown(plain, root);
		return plain;
	}

	// ======================================================================
	// parsing the html file - use the already defined functions
	// ======================================================================

	/**
	 * parse the html contents into an html tag tree. The tags are read as
	 * children of a virtual root tag, which is returned only if there is not
	 * exactly one top tag.
	 * 
	 * @param htmlStr
	 *            the html text
	 * @param reportProgress
	 *            whether to print the progress of reading
	 * @param fileNameForErrorMessages
	 *            a file name to insert in warning texts. (e.g. unmatched close
	 *            tag)
	 * @return the top tag with its sub-tags, or the virtual root holding the
	 *         top tags.
	 */
	public static HtmlTag parseHtml(String htmlStr, boolean reportProgress,
			String[] tagToTakeForText, String fileNameForErrorMessages) {
		// A null input gives a null tree.
		if (htmlStr == null)
			return null;

		// add a blank at the end.
		htmlStr = htmlStr + " ";

		// prepare
		HtmlTag rootTag = new HtmlTag();
		HtmlTag currentHtmlTag = rootTag;
		String currentText = "";
		int lc = 0;
		int len = htmlStr.length();

		int tagsRead = 0;
		Vector<String> tagIDsFound = new Vector<String>();

		// The loop stops before the appended blank, so that blank never starts a tag read.
		while (lc < (len - 1)) {
			// get a new child of the current tag
			HtmlTag newChild = (HtmlTag) currentHtmlTag.getChild(null);

			// progress report
			tagsRead++;
			// Progress shows every 300 tags; "\r" rewrites the same console line.
			if (reportProgress)
				if (tagsRead - (tagsRead / 300) * 300 == 0)
					System.out.print(" > Tags read: " + tagsRead + "\r");

			// read the tag
			lc = newChild.readTag(htmlStr, lc, tagToTakeForText);

			// log tag ID
			appendTagIDfound(newChild, tagIDsFound);

			// read the text after this tag
			if (lc < len) {
				// Text is read from the character after the index returned by readTag, up to the
				// next tag start.
				int lcn = readText(htmlStr, lc + 1, newChild.isScriptTag(), tagToTakeForText);
				currentText = HtmlTag.cleanseText(htmlStr
						.substring(lc + 1, lcn));
				// increase letter count by number of text read
				lc = lcn;
			}
			newChild.setTextFollowingOpenTag(currentText);

			// Every tag was first created as a child of the current tag; a close tag is taken out
			// again and only moves the cursor.
			if (newChild.isCloseTag()) {
				// Store text of end tag here for later use
				currentHtmlTag.setTextFollowingCloseTag(currentText);
				// The new child is not a child of the current tag, but must be
				// removed again.
				currentHtmlTag.removeChild(newChild.getName());
				// check whether it closes the current tag
				String newChildTagID = newChild.tagID();
				String currentTagID = currentHtmlTag.tagID();
				// Matching is case-insensitive; an unmatched close tag is reported and the cursor
				// stays, so later tags still nest under the current tag.
				if (!newChildTagID.equalsIgnoreCase(currentTagID)) {
					String errorStr = "Unmatched close tag found: " + newChild
							+ " in " + fileNameForErrorMessages
							+ " at character #" + lc;
					System.out.println(errorStr);
					// unmatched close tag is dropped.
				} else {
					// go back to parent.
					currentHtmlTag = currentHtmlTag.getParent();
				}
			} else if (newChild.isOpenTag()) {
				// The new child is a child of the current htmlTag
				currentHtmlTag = newChild;
			} else if (newChild.isSingletonTag()) {
				// singleton tag: stay with the current parent.
			} // end if open tag

		} // end while tag to read
		// Ends the progress line, which is only started once 300 tags were read.
		if (reportProgress && tagsRead >= 300)
			System.out.println();

		// Status report
		for (String t : tagIDsFound) {
			boolean knownTag = false;
			// Compared ignoring case against the known tag IDs; unknown ones are only reported,
			// they stay in the tree.
			for (String kt : HtmlTag.TAG_ID_SET) {
				if (t.equalsIgnoreCase(kt))
					knownTag = true;
			}
			if (!knownTag) {
				System.out.println("Unkown tag found: " + t + " in "
						+ fileNameForErrorMessages + " at character #" + lc);
			}
		}

		// The virtual root element is removed if it holds one top tag only.
		// Several top tags, e.g. a comment before <html>, stay below it.
		return (HtmlTag) (rootTag.getChildren().size() == 1 ? rootTag
				.getChildren().firstElement() : rootTag);
	}

	// ======================================================================
	// output formatting
	// ======================================================================

	private static boolean isContained(HtmlTag tagToBeContained,
			Vector<HtmlTag> tagsToContain) {
		// A null list contains nothing, so the tag is neither excluded nor included by it.
		if (tagsToContain == null)
			return false;
		// The first list entry that the tag contains decides; the order of the list does not
		// matter for the result.
		for (HtmlTag tagTC : tagsToContain) {
			// check whether it is a substructure to be removed/removing
			if (tagToBeContained.contains(tagTC, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * writes a tag and, recursively, its children as formatted html into the
	 * list of html strings.
	 * 
	 * @param depth
	 *            the level to describe. 0 = top.
	 * @param tagsToSelect
	 *            a string array naming the tags to be printed. (p, u, b, i, em,
	 *            st, ...)
	 * @param htmlStrs
	 *            the array of text already written.
	 * @param tagsFormatted
	 *            the number of tags already formatted.
	 * @param convertExtraChars
	 *            whether to encode special characters.
	 * @param includeTags
	 *            to not remove their children but treat them as when their
	 *            sub-tags were included.
	 * @param excludeTags
	 *            to remove their clause on all levels hereunder.
	 */
	public static void writeTag(HtmlTag tag, int depth, String[] tagsToSelect,
			Vector<HtmlTag> tagsToDrop, Vector<String> htmlStrs,
			TypeDoublet tagsFormatted, boolean convertExtraChars,
			int htmlTextWidth, boolean noComments, Vector<HtmlTag> excludeTags,
			Vector<HtmlTag> includeTags) {

		// Indentation in blanks, e.g. depth 2 gives 4.
		int indents = depth * PADDING_BLANKS;
		{
			// first part: write myself
			String htmlStr = htmlStrs.lastElement();
			// The exclusion state is read from the text written so far: it ends in an exclusion
			// start marker while inside an excluded clause, or in an inclusion end marker right
			// after an included clause within one.
			boolean inExclusion = (htmlStr.endsWith(EXCLUSION_START_MARKER) || htmlStr
					.endsWith(INCLUSION_END_MARKER));
			// Inside exclusion a tag is written only if it matches an include tag; an exclude
			// match always wins, at any depth.
			boolean exclude = inExclusion && !isContained(tag, includeTags);
			exclude = exclude || isContained(tag, excludeTags);

			if (exclude) {
				if (inExclusion) {
					// Nested excluded tags write nothing and later skip their closing part, so the
					// marker stays at the end for their siblings.
					tag.setExcluded(HtmlTag.EXCLUSION_CONTINUED);
				} else {
					tag.setExcluded(HtmlTag.EXCLUSION_START);
					htmlStr = htmlStr + EXCLUSION_START_MARKER;
					htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
				}
			} else {
				// An included tag inside exclusion is wrapped in inclusion markers; its end marker
				// puts the following siblings back into exclusion.
				if (inExclusion) {
					tag.setExcluded(HtmlTag.INCLUSION_START);
					htmlStr = tag.getFormattedOpen(indents, htmlTextWidth,
							tagsToSelect, tagsToDrop, htmlStr
									+ INCLUSION_START_MARKER,
							convertExtraChars, noComments, false);
					htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
				} else {
					htmlStr = tag.getFormattedOpen(indents, htmlTextWidth,
							tagsToSelect, tagsToDrop, htmlStr,
							convertExtraChars, noComments, false);
					htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
				}
			}

			// increase counter. Report every 1000 tags formatted
			Long tf = (Long) tagsFormatted.o() + 1;
			// The counter object must hold a Long, as it is cast to Long above; progress shows
			// every 1000 tags.
			tagsFormatted.o(tf);
			if (tf - (tf / 1000) * 1000 == 0)
				System.out.print(" > Tags formatted: " + tf + "\r");
		}

		// second part: write children
		int increaseIndent = (tag.isSelected(tagsToSelect)) ? 1 : 0;
		// Children are indented one level deeper only if this tag is selected; otherwise they keep
		// this tag's depth.
		if (tag.hasChildren()) {
			for (Pedigree childTag : tag.getChildren()) {
				HtmlFormat.writeTag((HtmlTag) childTag, depth + increaseIndent,
						tagsToSelect, tagsToDrop, htmlStrs, tagsFormatted,
						convertExtraChars, htmlTextWidth, noComments,
						excludeTags, includeTags);
			}
		}

		// third part: write my closing part
		{
			String htmlStr = htmlStrs.lastElement();

			// Closing parts of tags continuing an exclusion are left out, matching their missing
			// open parts.
			if (tag.getExcluded() != HtmlTag.EXCLUSION_CONTINUED) {
				if (tag.getExcluded() == HtmlTag.EXCLUSION_START) {
					htmlStr = htmlStr + EXCLUSION_END_MARKER;
				} else if (tag.getExcluded() == HtmlTag.INCLUSION_START) {
					htmlStr = tag.getFormattedClose(indents, htmlTextWidth,
							tagsToSelect, tagsToDrop, htmlStr, convertExtraChars,
							false)
							+ INCLUSION_END_MARKER;
				} else {
					htmlStr = tag.getFormattedClose(indents, htmlTextWidth,
							tagsToSelect, tagsToDrop, htmlStr, convertExtraChars,
							false);
				}
				htmlStrs.setElementAt(htmlStr, htmlStrs.size() - 1);
				// Once a segment reaches 65536 characters, writing continues in a new empty
				// segment, so appends work on a shorter string; formatHtml joins all segments in
				// order.
				if (htmlStr.length() >= 65536 && !htmlStr.endsWith(INCLUSION_END_MARKER)) {
					// continue in a new string segment
					htmlStrs.add("");
				}
			}

		} // end encoding and writing

		return;
	}

	/**
	 * Format Html file
	 * 
	 * @param rootTag
	 *            the tag structure to be formatted
	 * @param excludeTags
	 *            tags as exclusion
	 * @param includeTags
	 *            tags as inclusion
	 * @param convertExtraChars
	 *            whether to encode special characters
	 * @param noComments
	 *            exclude comments
	 * @param tagToUse
	 *            use only these tags
	 * @param tagToDrop
	 *            drop these tags
	 * @param htmlTextWidth
	 *            line break
	 * @return the formatted html text
	 */
	public static String formatHtml(HtmlTag rootTag, Vector<HtmlTag> excludeTags,
			Vector<HtmlTag> includeTags, String[] tagToUse,
			Vector<HtmlTag> tagToDrop, int htmlTextWidth,
			boolean convertExtraChars, boolean noComments) {

		// The value starts as a Long, because writeTag casts it to Long when counting.
		TypeDoublet tagsFormatted = new TypeDoublet(DataType.INT, 0L);

		// Write from internal representation into string segments
		Vector<String> htmlStrsOut = new Vector<String>();
		// writeTag reads and replaces the last segment, so at least one segment must exist before
		// the first call.
		htmlStrsOut.add("");
		writeTag(rootTag, 0, tagToUse, tagToDrop, htmlStrsOut, tagsFormatted,
				convertExtraChars, htmlTextWidth, noComments, excludeTags,
				includeTags);

		String htmlStrOut = "";
		for (String s : htmlStrsOut) {
			htmlStrOut += s;
		}
		return htmlStrOut;
	}

	// ======================================================================
	// synchronise the input files
	// ======================================================================

	boolean encode = false;

	/** remove all comments */
	boolean noComments = false;

	/** if defined, use only these tags */
	private String[] tagToUse = null;

	/** if defined, take these tags as if they were text */
	private String[] tagToTakeForText = null;

	/** drop those tags */
	private Vector<HtmlTag> tagToDrop = new Vector<HtmlTag>();

	/** tags beginning inclusion mode */
	private Vector<HtmlTag> includeTags = new Vector<HtmlTag>();

	/** tags beginning exclusion mode */
	private Vector<HtmlTag> excludeTags = new Vector<HtmlTag>();

	private void parseConfiguration(String[] args) {
		// Index 0 holds the input path; options start at index 1. Each option is tested
		// independently; "-t:" and "-u:" replace earlier lists, "-i", "-x" and "-d" add to theirs.
		for (int i = 1; i < args.length; i++) {
			// encoding of special characters with &#---
			if (args[i].equalsIgnoreCase("-enc"))
				encode = true;

			// remove comments
			if (args[i].equalsIgnoreCase("-noc"))
				noComments = true;

			// tags to be taken as text
			if (args[i].toLowerCase(locale).startsWith("-t:"))
				tagToTakeForText = args[i].substring(3).split(",");

			// use of listed tags only
			if (args[i].toLowerCase(locale).startsWith("-u:"))
				tagToUse = args[i].substring(3).split(",");

			// include only, if not excluded
			if (args[i].toLowerCase(locale).startsWith("-i")) {
				// The text after the two-letter prefix is the tag description, e.g. "-i<body>"
				// gives "<body>".
				HtmlTag iTag = new HtmlTag(args[i].substring(2));
				includeTags.add(iTag);
			}

			// exclude only, if not included
			if (args[i].toLowerCase(locale).startsWith("-x")) {
				HtmlTag xTag = new HtmlTag(args[i].substring(2));
				excludeTags.add(xTag);
			}

			// drop a tag
			if (args[i].toLowerCase(locale).startsWith("-d")) {
				HtmlTag iTag = new HtmlTag(args[i].substring(2));
				tagToDrop.add(iTag);
			}
		}
	}

	/**
	 * format files. Recursively, if inFilePath is a directory.
	 */
	private static void formatFiles(Vector<HtmlTag> excludeTags,
			Vector<HtmlTag> includeTags, String[] tagToUse,
			String[] tagToTakeForText, Vector<HtmlTag> tagToDrop,
			boolean convertExtraChars, int htmlTextWidth, boolean noComments,
			String inFilePath, String outFilePath, Vector<String> formatted) {

		// the input path
		File f = new File(inFilePath);

		// case: is a directory
		if (f.isDirectory()) {
			// Output directories are created only when an output path is given; each entry's paths
			// are joined with the platform separator.
			if (outFilePath != null) {
				File fo = new File(outFilePath);
				fo.mkdirs();
			}
			String[] filePaths = f.list();
			for (String fp: filePaths) {
				String subInFilePath = inFilePath + File.separator + fp;
				String subOutFilePath = outFilePath + File.separator + fp;
				formatFiles(excludeTags, includeTags, tagToUse,
						tagToTakeForText, tagToDrop, convertExtraChars,
						htmlTextWidth, noComments, subInFilePath,
						subOutFilePath, formatted);
			}
			return;
		}

		// read file's contents
		System.out.println(" reading '" + inFilePath + "'. "
				+ new File(inFilePath).length() + " bytes to read.");
		// Unreadable input is reported and skipped, so one bad file does not stop a directory run.
		String htmlStr = TextResource.getContents(new File(inFilePath), null);
		if (htmlStr == null) {
			System.out.println(" Couldn't read text in " + inFilePath + "'.");
			return;
		}
		// Progress output only for inputs longer than 250000 characters.
		boolean reportProgress = (htmlStr.length() > 250000);

		// parse the html string
		HtmlTag rootTag = HtmlFormat.parseHtml(htmlStr,
				reportProgress, tagToTakeForText, inFilePath);

		// format it
		System.out.println(" formatting to '" + outFilePath + "'.");
		String ret = formatHtml(rootTag, excludeTags, includeTags, tagToUse,
				tagToDrop, htmlTextWidth, convertExtraChars, noComments);
		// The markers only carry exclusion state while writing and are removed before output.
		ret = ret.replace(EXCLUSION_START_MARKER, "");
		ret = ret.replace(EXCLUSION_END_MARKER, "");
		ret = ret.replace(INCLUSION_START_MARKER, "");
		ret = ret.replace(INCLUSION_END_MARKER, "");

		// write the html string
		if (outFilePath != null)
			TextResource.setContents(new File(outFilePath), ret, false);
		// trigger consolidated output file
		if (formatted != null)
			formatted.add(ret);

		// done
		return;
	}

	public HtmlFormat(String[] args, Vector<String> formatted) {
		System.out.println(" Sampleware: htmlFormat cleansing version "
				+ VERSION_STRING);

		// show help if no path is given.
		if (args == null || args.length < 1
				|| args[0].toLowerCase(locale).startsWith("-h")
				|| args[0].toLowerCase(locale).startsWith("-?")) {
			String errMsg = " >> root path missing. Syntax: htmlFormat <filePath> <options>.\n"
					+ "     or htmlFormat -cfg=\"filename\"\n\n"
					+ " Prerequisites:\n"
					+ "    filePath must point to an html file containing headlines and paragraphs.\n"
					+ " Options (must all be separated by a blank, but not include blanks in option):\n"
					+ "    -cfg=\"fileName\" take all options and source file from given file. File must separate options"
					+ "         by new line characters. Filename must be quoted"
					+ "    -enc encode special characters, e.g. '\u00e4' to"
					+ " '&auml;'.\n"
					+ "    -noc no comments. Removes all comments from file'.\n"
					+ "    -u:tag1,tag2,...   use following tags only (no spaces in prameter!).\n"
					+ "         Example: -u:p,sup,span,div,head,body,html,meta,h1,h2,h3,h4"
					+ "    -t:tag1,tag2,...   take the following tags as if they were text\n"
					+ "         Example: -t:b,i,strong,em"
					+ "    -d<tag1 attr1>   drop the following tags IDs but keep the text to delete formatting\n"
					+ "         Example: -d<blockquote>"
					+ "         Example: -d\"<span class = \\\"verse\\\">\""
					+ "    -i<start inclusion tag> include all tags within this tag's clause."
					+ "         Does not override -t option, but overrides a previous -x"
					+ "         Example: -i<body>"
					+ "    -x<start exclusion tag> exclude all tags within this tag's clause."
					+ "         Does not override -u option, but overrides a previous -i"
					+ "         Example: -x<head>";
			System.out.println(errMsg);
			return;
		}

		// configuration file if cfg option is given.
		if (args[0].startsWith("-cfg=")) {
			// The rest of the first argument after "-cfg=" is the configuration file path.
			String cfgFilepath = args[0].substring(5, args[0].length());
			String cfgStr = TextResource.getContents(new File(cfgFilepath),
					null);
			if (cfgStr == null) {
				System.out
						.println(" Couldn't read configration in '" + cfgFilepath + "'.");
				return;
			}
			// Lines of the configuration file replace the arguments, its first line being the
			// input path.
			args = cfgStr.split("\n");
		}

		// remember path to the source file
		String inFilePath = args[0];

		// parse the options
		parseConfiguration(args);

		// set output file path.
		String outFilePath = inFilePath + ".formatted.html";

		// read and format: logged text AND/OR file
		formatFiles(excludeTags, includeTags, tagToUse, tagToTakeForText,
				tagToDrop, encode, 80, noComments, inFilePath, outFilePath,
				formatted);
		// Every entry of formatted, including any already present when passed in, is joined, each
		// preceded by a newline, into one ".all.html" file.
		if (formatted != null) {
			String all = "";
			for (String one : formatted) {
				all = all + "\n" + one;
			}
			outFilePath = inFilePath + ".all.html";
			TextResource.setContents(new File(outFilePath), all, false);
		}
		System.out.println(" completed.");
		return;
	}

	/**
	 * Command line start: the arguments as the constructor takes them. The formatted texts are
	 * also collected into "&lt;path&gt;.all.html".
	 */
	public static void main(String[] args) {
		new HtmlFormat(args, new Vector<String>());
	}
}
