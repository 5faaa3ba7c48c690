package org.garnomex.c.uText;

import java.io.File;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.garnomex.c.uUtils.HtmlFormat;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UCompare;

/**
 * Builds one translation. It rewrites each html file with standard chapter, verse and heading tags
 * and writes a .txt file per html file. It then parses the joined html into one tree for the table
 * of contents, the text number index and the word index.
 */
public class BookBuilder {

	/**
	 * Analyze the file path in order to create the text number.
	 * 
	 * @param filePath
	 * @return a TextNumber with the detected text number info. No decision,
	 *         whether it is complete.
	 */
	private static TextNumber getTextNumberFromFilePath(final String filePath) {
		// Example with the separator "/": "3/12/7.html" gives translation 3, book 12, chapter 7,
		// while "3/7.html" gives translation 3, book 0. Parts that do not parse keep their
		// defaults without notice. The verse is always 0.
		String[] chk = filePath.split(Pattern.quote(File.separator));
		int n = chk.length - 1;
		int chapter = 0;
		int book = 0;
		int translation = 0;
		int lastDir = -1;
		int secondLastDir = -1;
		if (chk[n].endsWith(".html")) {
			try {
				chapter = Integer.parseInt(
						chk[n].substring(0, chk[n].length() - (".html").length()));
			} catch (Exception e) {
			}
		}
		// lastDir is the part just before the last element, even when the last element is not an
		// html file.
		if (n > 0) {
			n--;
			try {
				lastDir = Integer.parseInt(chk[n]);
			} catch (Exception e) {
			}
		}
		if (n > 0) {
			n--;
			try {
				secondLastDir = Integer.parseInt(chk[n]);
			} catch (Exception e) {
			}
		}
		// two numeric directories: translation and book. Only one: translation.
		if (secondLastDir >= 0) {
			translation = secondLastDir;
			book = lastDir;
		} else if (lastDir >= 0) {
			translation = lastDir;
		}
		return new TextNumber(TextNumber.getTextNumber(translation, book, chapter, 0));
	}

	/**
	 * Create a stand-alone copy of a standard-tag of the same type.
	 * 
	 * @param tag               to be used as the textual content of the tag and
	 *                          predecessor for the creating of the standard-tag.
	 * @param stdTag            the standard-tag to copy, to be holding the text.
	 * @param removeTagsFromText text fragments to be removed from the text.
	 * @param textNumber to be used as the text number of the new standard-tag.
	 * @return the new standard-tag, from the stdTag structure and the text from tag.
	 */
	private static HtmlTag createStdCopy(HtmlTag tag, HtmlTag stdTag, String[] removeTagsFromText, TextNumber textNumber) {
		HtmlTag newTag = stdTag.getCopy(0); 
		// A fresh TextNumber is built from the current value, so later verse changes on the shared
		// textNumber do not alter the number already given to this copy.
		TextNumber tn = new TextNumber(textNumber.getTextNumberLong());
		newTag.setTextNumber(tn);
		
		// copy the following open and close texts to the new tag
		String tfo = tag.getTextFollowingOpenTag();
		// Fragments are removed from the open and closing texts separately, so a fragment spanning
		// both is not removed.
		if (removeTagsFromText != null)
			for (String rtg : removeTagsFromText) {
				// no harm is, if not contained: indexOf returns -1, not 0.
				if (tfo.indexOf(rtg) >= 0)
					tfo = tfo.replace(rtg, "");
			}
		newTag.setTextFollowingOpenTag(tfo);
		String tfc = tag.getTextFollowingCloseTag();
		if (removeTagsFromText != null)
			for (String rtg : removeTagsFromText) {
				// no harm is, if not contained: indexOf returns -1, not 0.
				if (tfc.indexOf(rtg) >= 0)
					tfc = tfc.replace(rtg, "");
			}
		newTag.setTextFollowingCloseTag(tfc);
		return newTag;
	}

	
	/**
	 * Read the next verse index from the text and put it with its verse text into newTag.
	 * 
	 * @param tfo
	 * @param tfc
	 * @param newTag
	 * @param vNumStdTag
	 * @param textNumber
	 * @return the text starting with the next verse number, or an empty String.
	 */
	private static String nextVerseTag( String tfo, 
			String tfc,
			HtmlTag newTag, 
			HtmlTag vNumStdTag, 
			String[] removeTagsFromText,
			TextNumber textNumber,
			boolean allowSubVerses,
			boolean allowMultipleVersesPerTag) {
		
		String vi = "";
		String remainder = "";
		tfo = tfo.replace('\u00A0', ' ');
		tfo = tfo.trim();
		
		// split off the leading verse index, made of digits and lower case letters.
		int lc = 0;
		// An empty tfo after trimming gives an empty index and an empty remainder.
		char c = ' ';
        // The scan stops with lc on the first character that is neither a digit nor a lower case
        // letter. For "12 and" the loop ends with lc 2, giving vi "12" and remainder " and".
        while (lc < tfo.length() && ((c = tfo.charAt(lc)) >= '0' && c <= '9' || c >= 'a' && c <= 'z')) {
        	lc++;
        }
		if (lc == tfo.length()) {
			vi = tfo;
			remainder = "";
		}
		else {
			vi = tfo.substring(0, lc);
			remainder = tfo.substring(lc);
		}
		
		// split off the leading text from first number, if necessary
		String ret = "";
		if (allowMultipleVersesPerTag && !remainder.isEmpty())
		{
			// With no leading index but some trailing text, neither textNumber nor newTag is
			// touched, and the empty return ends the caller's loop.
			if (vi.isEmpty()) return "";
			lc = 0;
			c = remainder.charAt(lc);
	        // Same scan, this time for the first digit. For the remainder " text 13 more"
	        // it yields ret "13 more" and remainder " text ", so the caller continues with verse
	        // 13.
	        while (lc < remainder.length() && ((c = remainder.charAt(lc)) < '0' || c > '9')) {
	        	lc++;
	        }
			if (lc == remainder.length()) {
				ret = "";
			}
			else if (lc > 0) {
				ret = remainder.substring(lc);
				remainder = remainder.substring(0, lc);
			}
			else {
				ret = "";
			}
		}
		
		// evaluate the verse index. Could be a sub verse index with letter.
		// Here we set the sub verse char. Later, when the closing text is evaluated, it can be necessary to 
		// overrule again
		int verseIndex = 0;
		char subVerseChar = ' ';
		try {
			// A plain number such as "12" sets verse 12 with no sub verse. "12b" fails here and is
			// read below as verse 12, sub verse 'b'. If both parses fail, the verse index stays 0.
			verseIndex = Integer.parseInt(vi);
		}
		catch (Exception e) {
			if ( (!vi.isEmpty()) && TextNumber.isSubVerseChar(vi.charAt(vi.length() - 1))) {
				try {
					// read the "123" in "123b" without "b"
					verseIndex = Integer.parseInt(vi.substring(0, vi.length() - 1));
					// read the "b" in "123b"
					subVerseChar = vi.charAt(vi.length() - 1);
				}
				catch (Exception e1) {
					System.out.println("Failed to parse verse number: " + vi);
				}
			}
		}
		// textNumber is the one object shared by the whole recursion, so the verse set here
		// carries on to the following tags until the next verse marker changes it.
		textNumber.setVerseIndex(verseIndex);
		textNumber.setSubVerseIndex(subVerseChar);
		
		// look if there is a blank followed by a character in subVerseChar. This is in the beginning of the 
		// combined closing tag text tag.
		// If yes, read the sub verse char in, otherwise leave the default in.
		String closeText = remainder + tfc;
		// A single sub verse character followed by a blank at the start of the closing text, as in
		// "b rest", overrides the sub verse from the index. The tag then keeps only "rest".
		if (allowSubVerses && (closeText.indexOf(' ') == 1)
				&&TextNumber.isSubVerseChar(closeText.charAt(0))) {
			subVerseChar = closeText.charAt(0);
			textNumber.setSubVerseIndex(subVerseChar);

			// transfer remaining text to new tag
			newTag.setTextFollowingCloseTag(closeText.substring(2));
			// set the new text number to the new created sub tag.
			newTag.setTextNumber(textNumber);
			
		}
		else {
			// transfer remaining text to new tag
			newTag.setTextFollowingCloseTag(closeText);
			// set the new text number to the new created sub tag.
			newTag.setTextNumber(textNumber);
		}
		
		if (textNumber.hasSubVerseChar()) {
			System.out.println("Detected sub verse character.");
			System.out.println(textNumber + " - " + subVerseChar + ": " + newTag.getTextFollowingCloseTag());
		}

		// transfer verse index in readable form to new tag
		newTag.setTextFollowingOpenTag(vi);
		

		return ret;
	}


	/**
	 * Replace the tag by its standard tag, if configured, and append it with all
	 * its children to htmlStr.
	 * 
	 * @param tag
	 * @param htmlStr
	 * @param cNumStdTag
	 * @param vNumStdTag
	 * @param h1StdTag
	 * @param h2StdTag
	 * @param h3StdTag
	 * @param removeTagsFromText 
	 * @param textNumber
	 * @return htmlStr with the formatted tag and its children appended.
	 */
	private static String replaceAndwriteTag(HtmlTag tag, String htmlStr, Vector<HtmlTag> cNumTags,
			Vector<HtmlTag> vNumTags, Vector<HtmlTag> h1s, Vector<HtmlTag> h2s, Vector<HtmlTag> h3s, Vector<HtmlTag> h4s,
			Vector<HtmlTag> h5s, HtmlTag cNumStdTag, HtmlTag vNumStdTag, HtmlTag h1StdTag, HtmlTag h2StdTag,
			HtmlTag h3StdTag,HtmlTag h4StdTag,HtmlTag h5StdTag, String[] removeTagsFromText, TextNumber textNumber,
			boolean allowSubVerses,
			boolean allowMultipleVersesPerTag) {

		// search patterns for all types of contents-lines.
		HtmlTag newTag = null;
		
		// chapter tags
		for (HtmlTag cnumTag : cNumTags) {
			if (tag.contains(cnumTag, true)) {
				int verseIndex;
				long tn = (tag.getTextNumber() != null) ? tag.getTextNumber().getTextNumberLong()
						: textNumber.getTextNumberLong();
				verseIndex = TextNumber.getVerseIndex(tn);				
				// The tag's own number is used if it has one, otherwise the running one. A chapter
				// tag without a verse moves the running number to verse 1, so text after the
				// chapter heading counts from verse 1.
				if (verseIndex == 0) {
					textNumber.setVerseIndex(1);
				}
				newTag = createStdCopy(tag, cNumStdTag, removeTagsFromText, textNumber);
			} 
		}
		// Matching order is chapter, then verse, then headings h1 to h5. The first category with a
		// match wins. Within one category the last matching pattern wins, because the loops do not
		// stop early.
		if (newTag == null) {
			for (HtmlTag vnumTag : vNumTags)
				if (tag.contains(vnumTag, true)) {
					newTag = createStdCopy(tag, vNumStdTag, removeTagsFromText, textNumber);

					// expand the text number with the verse tag.
					// find a verse number again following. Set it as verse index.
					// Do it again, when new verse index is found in the remainder.
					String tfo = tag.getTextFollowingOpenTag();
					String tfc = tag.getTextFollowingCloseTag();

					String tf = tfo + tfc;
					if (!tf.isEmpty() && allowMultipleVersesPerTag)
					{
						int lc = 0;
						char c = tf.charAt(lc);
						// search the next verse number
				        while (lc < tf.length() && ((c = tf.charAt(lc)) < '0' || c > '9')) {
				        	lc++;
				        }
						// none --> texts follows
						if (lc == tf.length()) {
							// If there is no digit in the text, it is written as plain body text
							// and the verse loop below is skipped.
							htmlStr += tf;
							tfo = "";
							tfc = "";
							newTag.setTextFollowingOpenTag("");
							newTag.setTextFollowingCloseTag("");
						} 
						// new verse marker found
						else if (lc > 0) {
							// Text before the first verse number, at the very start of the output,
							// is written as its own verse tag numbered "1". Later text of this
							// kind becomes plain body text.
							if (htmlStr.isEmpty()) {
								// address the leading verse to 1 (whole chapters)
								newTag.setTextFollowingOpenTag("1");
								newTag.setTextFollowingCloseTag(tf.substring(0, lc));
								// and write a new vtag directly
								htmlStr = newTag.getFormattedOpen(0, 80, null, null, htmlStr, false, true, false);
								htmlStr = newTag.getFormattedClose(0, 80, null, null, htmlStr, false, false);
							}
							else {
								// attach the text to the body
								htmlStr += tf.substring(0, lc);
							}
							tfo = tf.substring(lc);
							tfc = "";
						} else {
							// prefetch this verse number
							tfo = tf;
							tfc = "";
						}
					}
					// Each pass fills newTag with one verse and returns the text from the next
					// verse number onward. A verse is written here only when another one follows.
					// The last one stays in newTag and is written by the common open/close code
					// below, around the children.
					while (!tfo.isEmpty()) {
						tfo = nextVerseTag( tfo, 
								tfc,
								newTag, 
								vNumStdTag, 
								removeTagsFromText,
								textNumber,
								allowSubVerses,
								allowMultipleVersesPerTag);
						if (!tfo.isEmpty() && newTag.hasText()) {
							htmlStr = newTag.getFormattedOpen(0, 80, null, null, htmlStr, false, true, false);
							htmlStr = newTag.getFormattedClose(0, 80, null, null, htmlStr, false, false);
						}
					}
				}
				
		}
		// for headings, create the standard tags and copy the existing text
		// from the textual body of the htmlText tag
		if (newTag == null) {
			for (HtmlTag h1 : h1s)
				if (tag.contains(h1, true)) {
					newTag = createStdCopy(tag, h1StdTag, removeTagsFromText, textNumber);
				}
		}
		if (newTag == null) {
			for (HtmlTag h2 : h2s)
				if (tag.contains(h2, true)) {
					newTag = createStdCopy(tag, h2StdTag, removeTagsFromText, textNumber);
				}
		}
		if (newTag == null) {
			for (HtmlTag h3 : h3s)
				if (tag.contains(h3, true)) {
					newTag = createStdCopy(tag, h3StdTag, removeTagsFromText, textNumber);
				}
		}
		if (newTag == null) {
			for (HtmlTag h4 : h4s) {
				if (tag.contains(h4, true)) {
					newTag = createStdCopy(tag, h4StdTag, removeTagsFromText, textNumber);
				}
			}
		}
		if (newTag == null) {
			for (HtmlTag h5 : h5s) {
				if (tag.contains(h5, true)) {
					newTag = createStdCopy(tag, h5StdTag, removeTagsFromText, textNumber);
				}
			}
		}
		// all other tags are written unchanged
		if (newTag == null) {
			// Tags that match no pattern are written as they are, with their own text number.
			newTag = tag;
		}
		if (newTag.hasText()) {
			htmlStr = newTag.getFormattedOpen(0, 80, null, null, htmlStr, false, true, false);
		}
		
		// Children are written between the open and close of this tag, so nesting is kept. They
		// share textNumber, so numbering continues in document order.
		if (tag.hasChildren()) {
			for (Pedigree childTag : tag.getChildren()) {
				htmlStr = replaceAndwriteTag((HtmlTag) childTag, htmlStr, cNumTags, vNumTags, h1s, h2s, h3s, h4s, h5s,
						cNumStdTag, vNumStdTag, h1StdTag, h2StdTag, h3StdTag, h4StdTag, h5StdTag, removeTagsFromText, textNumber,
						allowSubVerses,
						allowMultipleVersesPerTag);
			}
		}
		
		if (newTag.hasText()) {
			htmlStr = newTag.getFormattedClose(0, 80, null, null, htmlStr, false, false);
		}
		
		// finally: cleanup empty html characters.
		return htmlStr.replace("&nbsp;", " ").replace("<br>", " ");
	}

	/**
	 * Read one resource, add it to htmlStrs and write its text conversion. For
	 * directories, do so recursively for all children in alphabetical order.
	 * 
	 * @param htmlStrs       place to add the new read files with added verse tags
	 *                       from cNumTags and VnumTags.
	 * @param volumeRootDir  file system directory name, where the contents are
	 *                       filed. It must be ended with the system file separator
	 *                       of the currently used system.
	 * @param relFilePathHtml relative path below volumeRootDir incl. possible file name, which is either a html file or a
	 *                        directory
	 * @param relFilePathText relative path below volumeRootDir incl. possible file name, which is either a txt file or a
	 *                        directory
	 * @param reportProgress give live information about the progress of the
	 *                       rendering process
	 * @param tagsToTakeForText
	 * @param tagsToRemoveFromText text fragments to be removed from the text.
	 * @param cNumTags  used for the detection of a new chapter tag.
	 * @param vNumTags  used for the detection of a new verse tag.
	 * @param allowSubVerses
	 * @param allowMultipleVersesPerTag
	 * @param h1s
	 * @param h2s
	 * @param h3s
	 * @param h4s
	 * @param h5s
	 * @param cNumStdTag 
	 * @param vNumStdTag 
	 * @param h1StdTag 
	 * @param h2StdTag 
	 * @param h3StdTag 
	 * @param h4StdTag 
	 * @param h5StdTag 
	 */
	private static void addAndConvertHtmlFiles(Vector<String> htmlStrs, String volumeRootDir, String relFilePathHtml,
			boolean reportProgress, String[] tagsToTakeForText, String[] tagsToRemoveFromText, Vector<HtmlTag> cNumTags,
			Vector<HtmlTag> vNumTags,
			boolean allowSubVerses,
			boolean allowMultipleVersesPerTag,
			String relFilePathText, Vector<HtmlTag> h1s, Vector<HtmlTag> h2s, Vector<HtmlTag> h3s, Vector<HtmlTag> h4s,
			Vector<HtmlTag> h5s, HtmlTag cNumStdTag, HtmlTag vNumStdTag, HtmlTag h1StdTag, HtmlTag h2StdTag,
			HtmlTag h3StdTag,HtmlTag h4StdTag,HtmlTag h5StdTag) {
		// resolve and test file name
		File fHtml = new File(volumeRootDir + relFilePathHtml);
		// Unreadable paths are skipped silently. Readable entries that are neither directories nor
		// .html files are ignored.
		if (! fHtml.canRead())
			return;

		// recursive loop for files and directories
		if (!fHtml.isDirectory() && relFilePathHtml.endsWith(".html")) {
			// read the resource file directly from the filing system
			String html = TextResource.getContents(fHtml, null);
			
			// get the raw tree without numeration and text preparation applied
			HtmlTag tag = HtmlFormat.parseHtml(html, reportProgress, tagsToTakeForText, fHtml.getName());
			// add all ids for chapters and verses
			html = replaceAndwriteTag(tag, "", cNumTags, vNumTags, h1s, h2s, h3s, h4s, h5s, cNumStdTag,
					vNumStdTag, h1StdTag, h2StdTag, h3StdTag,h4StdTag,h5StdTag, tagsToRemoveFromText,
					getTextNumberFromFilePath(relFilePathHtml), 
					allowSubVerses, allowMultipleVersesPerTag);
			
			// create a tree using that IDs
			HtmlTag rewrittenTag = HtmlFormat.parseHtml(html, reportProgress, tagsToTakeForText, fHtml.getName());
			
			// save the extended String in the <code>htmlStrs</code> collection
			htmlStrs.add(html);
			
			// create a ".txt" file from the tree. Remove tags from text, replace line breaks etc.
			Vector<HtmlTag> cNumStdTags = new Vector<HtmlTag> ();
			cNumStdTags.add(cNumStdTag);
			Vector<HtmlTag> vNumStdTags = new Vector<HtmlTag> ();
			vNumStdTags.add(vNumStdTag);
			String text = htmlToTextConversion(rewrittenTag, 
					"",
					tagsToRemoveFromText,
					cNumStdTags,
					vNumStdTags);
			// Forces the first line of each file to verse 1: "3 text\n4 more" becomes "1 text\n4
			// more", and "1a text" becomes "1 text". Text without any blank is kept as it is.
			if ( ( ! text.isEmpty() ) && (! text.startsWith("1 "))) {
				String[] split = text.split(" ", 2);
				if (split.length == 2) {
					text = "1 " + split[1]; 
				}
			}
			File fText = new File(volumeRootDir + relFilePathText);
			TextResource.setContents(fText, text, false);
		} else if (fHtml.isDirectory()) {
			if (reportProgress)
				System.out.println("Reading directory " + relFilePathHtml);
			String[] childFileNames = fHtml.list();
			// order the content by alphabet.
			Vector<String> cfnSorted = new Vector<String> ();
			int i = 0;
			for (String cfn : childFileNames) {
				// insert where it fits.
				i = 0;
				while (i < cfnSorted.size()) {
					// Insertion sort: the name goes before the first entry that is not lower than
					// it, so an equal name goes in front of the existing one.
					if (!UCompare.strAlowerB(cfnSorted.elementAt(i), cfn))
					{
						cfnSorted.insertElementAt(cfn, i);
						// size + 1, not size, marks the name as inserted. The vector has just
						// grown by one, so the test below fails and the name is not appended a
						// second time.
						i = cfnSorted.size() + 1;
					}
					else i++;
				}
				// alphabetically latest: add
				if (i == cfnSorted.size()) {
					cfnSorted.add(cfn);
				}
			}
			// The sorted order sets the order of htmlStrs and thus the order of tags in the built
			// book. Only .html names get a .txt counterpart; directory names are kept unchanged.
			for (String cfn : cfnSorted) {
				String cfnText;
				if (cfn.endsWith(".html")) {
					cfnText = cfn.substring(0, cfn.length() - ".html".length()) + ".txt";
				}
				else {
					cfnText = cfn;
				}
				addAndConvertHtmlFiles(htmlStrs, volumeRootDir, relFilePathHtml + File.separator + cfn, reportProgress,
						tagsToTakeForText, tagsToRemoveFromText, cNumTags, vNumTags, allowSubVerses, allowMultipleVersesPerTag,
						relFilePathText + File.separator + cfnText, h1s, h2s, h3s, h4s, h5s, cNumStdTag, vNumStdTag, h1StdTag, h2StdTag, h3StdTag,h4StdTag,h5StdTag);
			}
		}
	}

	/**
	 * Convert the current tag and its children into text lines, one per verse,
	 * each starting with the verse number, and append them to txtStr.
	 * 
	 * @param tag
	 * @param txtStr
	 * @param removeTagsFromText 
	 * @param cNumTags 
	 * @param vNumTags 
	 * @return txtStr with the verses of tag and all its children appended.
	 */
	private static String htmlToTextConversion(HtmlTag tag, String txtStr, String[] removeTagsFromText,
			Vector<HtmlTag> cNumTags, Vector<HtmlTag> vNumTags) {
		
		boolean verseTextFollowing = false; // set, if this tag carries verse text.
		int verseIndex = 0; // verse index of this tag, default: zero.
		char subVerseChar = ' '; // sub verse char of this tag, default space. Not a sub verse, number only.

		for (HtmlTag cnumTag : cNumTags) {
			if (tag.contains(cnumTag, true)) {
				// A chapter tag counts as carrying verse text only if its closing text has at
				// least 3 characters.
				verseTextFollowing = (tag.getTextFollowingCloseTag().length() > 2); // assuming a minimum text of 3 characters for new verses found
				verseIndex = TextNumber.getVerseIndex(tag.getTextNumber().getTextNumberLong());
				subVerseChar = TextNumber.getSubVerseChar(tag.getTextNumber().getTextNumberLong());
			}
		}
		for (HtmlTag vnumTag : vNumTags) {
			if (tag.contains(vnumTag, true)) {
				String vi = tag.getTextFollowingOpenTag();
				vi = vi.replace('\u00A0', ' ');
				vi = vi.trim();
				try {
					// Only an open text that parses as an int, such as "12", yields a line. For
					// "12b" the parse fails and this tag writes no line, unless it also matched a
					// chapter tag. Sub verse characters come only from chapter tags.
					verseIndex = Integer.parseInt(vi);
					verseTextFollowing = true; // a parsable verse number - set the flag.
				}
				catch (Exception e) {}
			}
		}

		// clean the verse text and add the verse number in front
		if (verseTextFollowing) {
			String verseText = tag.getTextFollowingCloseTag().replace('\n', ' ');
			if (removeTagsFromText != null)
				for (String rtg : removeTagsFromText) {
					// no harm is, if not contained: indexOf returns -1, not 0.
					if (verseText.indexOf(rtg) >= 0)
						verseText = verseText.replace(rtg, "");
				}
			// Collapses runs of blanks: four blanks become two, then one.
			while (verseText.contains("  "))
				verseText = verseText.replace("  ", " ");
			
			// write the verse number out
			String verseIndexStr = (subVerseChar == ' ') ? verseIndex + " " : verseIndex + "" + subVerseChar + " ";
			txtStr += verseIndexStr + verseText + "\n"; 
		}

		if (tag.hasChildren()) {
			for (Pedigree childTag : tag.getChildren()) {
				txtStr = htmlToTextConversion((HtmlTag) childTag, txtStr, 
						removeTagsFromText, cNumTags, vNumTags);
			}
		}
		return txtStr;
	}

	/**
	 * Create a word index. For details see class.
	 * 
	 * @param tagList        the tag list with all tags, which can contain the words
	 *                       to be counted as verse tags or normal tags.
	 * @param reportProgress give information before and after this step.
	 * @param locale         the locale of the translation to select the right set
	 *                       of "Stopwords".
	 * @param volumeRootDir  directory path of the volume path in which to store the
	 *                       index.
	 * @param maxFrequency
	 */
	private static void createWordIndex(Vector<HtmlTag> tagList, boolean reportProgress, Locale locale,
			int translationIndex, String volumeRootDir, int maxFrequency) {

		// create the word index builder with all the awkward details to handle.
		WordIndexBuilder words = new WordIndexBuilder(locale, translationIndex, volumeRootDir);
		// go through the entire list of entries.
		for (int i = 0; i < tagList.size(); i++) {
			HtmlTag tag = tagList.elementAt(i);

			// at least the verse needs to contain a tag number to keep synchronized
			// to the the filing system TextResources. Tags without are not counted.
			// script and headline tags to be excluded.
			String text = tag.getTextFollowingOpenTag();
			boolean exclude = tag.isScriptTag() || tag.isHeadlineTag() || (tag.getTextNumber() == null);
			// exclude already covers a missing text number, so getTextNumber() is non-null in both
			// insert calls.
			if ((!text.isEmpty()) & !exclude) {
				// The open and closing texts go into the index separately, under the same text
				// number.
				words.insertVerse(text, tag.getTextNumber().getTextNumberLong());
			}
			text = tag.getTextFollowingCloseTag();
			if ((!text.isEmpty()) & !exclude) {
				words.insertVerse(text, tag.getTextNumber().getTextNumberLong());
			}

			// Report some progress.
			if (reportProgress) {
				// This is i modulo 1000, giving a report every 1000 tags. The "\r" lets each
				// report overwrite the previous one on the console.
				int r = i - ((i / 1000) * 1000);
				if (r == 0) {
					System.out.print(" > Tags parsed: " + i + "\r");
				}
			}
		}
		// finish the progress report
		if (reportProgress) {
			System.out.println();
		}
		// exit and save the word index.
		words.storeToFileSystem(maxFrequency);
	}

	// ----------------------------------------------------------
	// Object scope.

	/**
	 * The html file contents added directly one after another. Will be parsed at
	 * the last step, which will convert it to a common tag tree.
	 */
	private Vector<String> htmlStrs = new Vector<String>();
	
	/**
	 * The list of all tags with text of the built book.
	 */
	private Vector<HtmlTag> book;
	
	/**
	 * The configured tags to be taken for text when parsing the html text.
	 */
	private final String[] tagToTakeForText;
	/**
	 * The text fragments to be removed from the text of text containing tags.
	 * Set from configuration.
	 */
	private final String[] removeTagsFromText;

	/**
	 * The tags marking a chapter. Set from configuration.
	 */
	private final Vector<HtmlTag> cNumTags;

	/**
	 * The tags marking a verse. Set from configuration.
	 */
	private final Vector<HtmlTag> vNumTags;

	/**
	 * The tags to be taken as level 1 headlines. Set from configuration.
	 */
	private final Vector<HtmlTag> h1s;
	
	
	/**
	 * The tags to be taken as level 2 headlines. Set from configuration.
	 */
	private final Vector<HtmlTag> h2s;
	
	
	/**
	 * The tags to be taken as level 3 headlines. Set from configuration.
	 */
	private final Vector<HtmlTag> h3s;
	
	
	/**
	 * The tags to be taken as level 4 headlines. Set from configuration.
	 */
	private final Vector<HtmlTag> h4s;
	
	
	/**
	 * The tags to be taken as level 5 headlines. Set from configuration.
	 */
	private final Vector<HtmlTag> h5s;
	
	
	/**
	 * The standard tag, which will receive chapter contents to be added unmodified
	 * as following Strings.
	 */
    private HtmlTag cNumStdTag;
	
	/**
	 * The standard tag, which will receive verse contents to be added unmodified as
	 * following Strings.
	 */
	private HtmlTag vNumStdTag;
	
	
	/**
	 * The standard tag, which will receive headline contents to be added unmodified
	 * as following Strings.
	 */
	private HtmlTag h1StdTag;
	
	
	/**
	 * The standard tag, which will receive headline contents to be added unmodified
	 * as following Strings.
	 */
	private HtmlTag h2StdTag;
	
	
	/**
	 * The standard tag, which will receive headline contents to be added unmodified
	 * as following Strings.
	 */
	private HtmlTag h3StdTag;
	
	
	/**
	 * The standard tag, which will receive headline contents to be added unmodified
	 * as following Strings.
	 */
	private HtmlTag h4StdTag;
	
	
	/**
	 * The standard tag, which will receive headline contents to be added unmodified
	 * as following Strings.
	 */
	private HtmlTag h5StdTag;

	/**
	 * The established index of text to paragraph reference of the <b>book</b> tag
	 * "paragraph" list. Establish that in a separate step.
	 */
	private TextNumberIndex textNumIndex;
	
	/**
	 * The tag tree combining all verses to build the book from.
	 */
	private HtmlTag rootTag;
	
	/**
	 * The locale of this translation, as parameterized.
	 */
	private final Locale locale;
	
	/**
	 * The name of the root directory of the volume, as parameterized.
	 */
	private final String volumeRootDir;
	
	/**
	 * The index of the translation to be compiled, as parameterized. 
	 */
	private final int translationIndex;

	/**
	 * Create all standard tags.
	 */
	private void setStandardTags() {
		// The rewritten html carries these tags, and the text conversion finds chapters and verses
		// only through the "cnum" and "vnum" tags.
		cNumStdTag = new HtmlTag("<p class=\"cnum\">");
		vNumStdTag = new HtmlTag("<sup class=\"vnum\">");
		h1StdTag = new HtmlTag("<h1 class=\"book\">");
		h2StdTag = new HtmlTag("<h2>");
		h3StdTag = new HtmlTag("<h3>");
		h4StdTag = new HtmlTag("<h4>");
		h5StdTag = new HtmlTag("<h5>");
	}

	/**
	 * A book builder requires finding all tags for verses and headlines.
	 * Furthermore, it needs to detect tag text to be removed from text.
	 * 
	 * @param locale                       see class
	 * @param translationIndex             as the translation currently to process.
	 * @param volumeRootDir                see class
	 * @param tagsToTakeForText            to be taken for "text" access in class
	 *                                     HtmlText
	 * @param tagsToRemoveFromText         e.g. footnotes, marked by "sup"-tags
	 * @param cNumTags 
	 * @param vNumTags
	 * @param h1s
	 * @param h2s
	 * @param h3s
	 * @param h4s
	 * @param h5s
	 */
	public BookBuilder(Locale locale, int translationIndex, String volumeRootDir, 
			String[] tagsToTakeForText,
			String[] tagsToRemoveFromText,
			Vector<HtmlTag> cNumTags,
			Vector<HtmlTag> vNumTags, 
			Vector<HtmlTag> h1s,
			Vector<HtmlTag> h2s,
			Vector<HtmlTag> h3s,
			Vector<HtmlTag> h4s,
			Vector<HtmlTag> h5s) {
		// Arrays and vectors are stored as given, not copied, so later changes to them change this
		// builder's configuration.
		this.locale = locale;
		this.volumeRootDir = volumeRootDir;
		this.translationIndex = translationIndex;
		this.tagToTakeForText = tagsToTakeForText;
		this.removeTagsFromText = tagsToRemoveFromText;
		this.cNumTags = cNumTags;
		this.vNumTags = vNumTags;
		this.h1s = h1s;
		this.h2s = h2s;
		this.h3s = h3s;
		this.h4s = h4s;
		this.h5s = h5s;
		setStandardTags();
	}

	/**
	 * Read all files of the current translation, resorting them into html strings
	 * here in the contained <b>htmlStrs</b>, which will be transferred to a tree
	 * during the build process.
	 * 
	 * @param reportProgress     an indicator for debugging and testing to report
	 *                           each file during processing.
	 * @param allowSubVerses 
	 * @param allowMultipleVersesPerTag 
	 * @see addAndConvertHtmlFiles.
	 * 
	 */
	private void readAndConvertHtmlFiles(boolean reportProgress, boolean allowSubVerses, boolean allowMultipleVersesPerTag) {
		
		// reset the collector.
		htmlStrs = new Vector<String>();
		// Book 1 and chapter 1 serve only to address the translation; the relative paths of this
		// translation are taken from this number.
		long tnum = TextNumber.getTextNumber(translationIndex, 1, 1, 0);
		
		String relFilePathHtml = Book.getTranslationRelPath(tnum, true);
		String relFilePathText = Book.getTranslationRelPath(tnum, false);
		// the routine gets the paths without the terminating separator.
		addAndConvertHtmlFiles(htmlStrs, volumeRootDir, relFilePathHtml.substring(0, relFilePathHtml.length() - 1), reportProgress,
				tagToTakeForText, removeTagsFromText, cNumTags, vNumTags,
				allowSubVerses, allowMultipleVersesPerTag,
				relFilePathText.substring(0, relFilePathText.length() - 1), h1s, h2s, h3s, h4s, h5s, 
				cNumStdTag, vNumStdTag, h1StdTag, h2StdTag, h3StdTag,h4StdTag,h5StdTag);
	}

	/**
	 * An alternate way to read the html string is to insert as string literal.
	 * 
	 * @param htmlStr
	 */
	public void addString(String htmlStr) {
		// buildBook starts by replacing htmlStrs with a new vector, so strings added here before a
		// buildBook call do not reach that build.
		htmlStrs.add(htmlStr);
	}

	/**
	 * Build the corpus from the html input files. This includes the creation of the tag tree and other
	 * structures useful for the service
	 * 
	 * @param reportProgress set to report the progress to the console.
	 * @param allowSubVerses drives specific branches in the sub verse
	 *                       parsing.
	 * @param allowMultipleVersesPerTag drives specific branches in the sub verse
	 *                       parsing.
	 * @param maxFrequency for the word index, which is control for suppressing common words ("and","by", "have" ...).
	 */
	public void buildBook(boolean reportProgress, boolean allowSubVerses, 
			boolean allowMultipleVersesPerTag,
			final int maxFrequency) {

		long startTime = System.currentTimeMillis();
		System.out.println("bookBuilder - Reading files. Time (ms): " + startTime);
		// Step 1: Read all files of the current translation, resort them into HtmlTag
		readAndConvertHtmlFiles(reportProgress, allowSubVerses, allowMultipleVersesPerTag);
		// Step 2: Compile all strings and send them into the tag tree builder.
		System.out.println("bookBuilder - Compiling all files into one String: +" + (System.currentTimeMillis() - startTime));
		String htmlStr = "";
		// The strings are concatenated in reading order, so the book follows the sorted file
		// order.
		for (String l : htmlStrs) {
			htmlStr += l;
		}
		System.out.println("bookBuilder - Creating tag tree. Time (ms): +" + (System.currentTimeMillis() - startTime));
		// One div holds the trees of all files, so parseHtml returns it as the one top tag.
		rootTag = HtmlFormat.parseHtml("<div>" + htmlStr + "</div>", reportProgress, tagToTakeForText, "built Book");
		// Step 3: Create the table of contents.
		System.out.println("bookBuilder - Creating table of contents. Time (ms): +" + (System.currentTimeMillis() - startTime));
		TableOfContentsBuilder.buildTableOfContents( rootTag, 
				translationIndex, volumeRootDir);
		// Step 4: Create index for all text numbers
		System.out.println("bookBuilder - Building book and text number index. Time (ms): +" + (System.currentTimeMillis() - startTime));
		book = new Vector<HtmlTag>();
		HtmlTag.addTagsWithTextToList(book, rootTag, true);
		textNumIndex = new TextNumberIndex();
		for (int i = 0; i < book.size(); i++) {
			HtmlTag tag = book.elementAt(i);
			if (!tag.isHeadlineTag()) {
				if (tag.getTextNumber() == null) {
					System.out.println("Hit tag with no text number. Exiting index creation.");
					System.out.println("Typical reason: wrong tag format for chapter or verse tags in configuration.");
					// Leaves the loop. Tags after this one get no index entry, yet the partial
					// index is still stored below.
					i = book.size(); // necessary to leave the loop
				} else {
					Long textNum = tag.getTextNumber().getTextNumberLong();
					int indexArrayPos = textNumIndex.insert(textNum, i);
					// A negative result is the negated book position of the tag that already holds
					// this number. The duplicate is only reported.
					if (indexArrayPos < 0) {
						System.out.println("Duplicate text number found. This tag:");
						System.out.println(tag.getTextNumber().getTextNumberStr());
						System.out.println(tag.getTextFollowingOpenTag() + tag.getTextFollowingCloseTag());
						tag = book.elementAt(-indexArrayPos);
						System.out.println("Existing double:");
						System.out.println(tag.getTextNumber().getTextNumberStr());
						System.out.println(tag.getTextFollowingOpenTag() + tag.getTextFollowingCloseTag());
					}
				}
			}
		}
		textNumIndex.storeToFileSystem(volumeRootDir, translationIndex);
		// Step 5: Create word index from tag list of tag numbers and location.
		System.out.println("bookBuilder - Creating word index. Time (ms): +" + (System.currentTimeMillis() - startTime));
		createWordIndex(book, reportProgress, locale, translationIndex, volumeRootDir,
				maxFrequency);
		System.out.println("bookBuilder - Completed. Time (ms): +" + (System.currentTimeMillis() - startTime));
	}
}
