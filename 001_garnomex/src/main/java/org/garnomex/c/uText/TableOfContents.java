package org.garnomex.c.uText;

import java.io.File;
import java.io.Serializable;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.TextResource;

/**
 * For a given translation index (0-9999) the table of contents consists of
 * parallel arrays with one row per entry. The levels of the table of contents
 * are represented by the number of parts like 1.2.3 in the numbering field.
 * The table of contents file is written by the TableOfContentsBuilder. This
 * class only implements the reading and retrieving of the TOC. Each line of
 * the file holds:
 * <ul>
 * <li>parent ID</li>
 * <li>text number</li>
 * <li>headline text</li>
 * </ul>
 */
public class TableOfContents implements Serializable {

	private static final long serialVersionUID = 1234501L;
	private static final String TOC_FILE_NAME = "tableOfContents.idx";
	public static final char HSEP_DEFAULT = '.';
	public static final char HSEP_OMIT = ' ';

	static String getRelTocFilePath(int translationIndex) {
		// The translation index names the per-translation directory. The same relative path is
		// used by the builder when writing, so both sides find the same file.
		String translationPath = ConvertText.addLeading0s(translationIndex, 4);
		String relFilePath = translationPath + File.separator + "index/" + TOC_FILE_NAME;
		return relFilePath;
	}

	private int tocLen = 0;
	private long[] textNumbers;
	private int[] parentIDs;
	private int[] childCounts;
	private String[] numbering;
	private String[] headlines;
	private final int tocLinesRead = 0;
	private final Object volumeRootObject;
	private final String volumeRootDir;
	private final boolean useVolumeRootObject;
	private final int translationIndex;

	TableOfContents(int translationIndex, Object volumeRootObject, String volumeRootDir) {
		this.volumeRootObject = volumeRootObject;
		this.volumeRootDir = volumeRootDir;
		this.translationIndex = translationIndex;
		// A null or empty root directory switches reading from the file system to the resource
		// lookup through volumeRootObject.
		this.useVolumeRootObject = (volumeRootDir == null || volumeRootDir.isEmpty());
		readTableOfContents();
	}

	/**
	 * The load status in percent. The table of contents is read completely on
	 * construction, so no lines are counted and 0 is returned. An empty table of
	 * contents also returns 0 to avoid a division by zero.
	 * 
	 * @return the load status
	 */
	public int getLoadStatus() {
		if (tocLen > 0)
			return (100 * tocLinesRead / tocLen);
		else
			return 0;
	}

	private void readTableOfContents() {
		String relPath = getRelTocFilePath(translationIndex);
		String tocStr;
		if (useVolumeRootObject) {
			tocStr = TextResource.getTextResource(volumeRootObject, "text/" + relPath);
		} else {
			File f = new File(volumeRootDir + "text/" + relPath);
			tocStr = TextResource.getContents(f, null);
		}
		// Each line becomes one row. The row position is the ID that parent IDs in later lines
		// refer to.
		String[] tocLines = tocStr.split("\n");
		// initialization
		tocLen = tocLines.length;
		textNumbers = new long[tocLen];
		parentIDs = new int[tocLen];
		childCounts = new int[tocLen];
		numbering = new String[tocLen];
		headlines = new String[tocLen];
		for (int k = 0; k < tocLen; k++) {
			textNumbers[k] = 0;
			parentIDs[k] = 0;
			childCounts[k] = 0;
			numbering[k] = "";
			headlines[k] = "";
		}
		/**
		 * each line starts with the parent ID, optionally followed by the text number
		 * and the headline. The numbering is built from the parent's numbering and the
		 * child count of the parent. A parent ID which can not be parsed is -1.
		 */
		int i = 0;
		for (String tocLine : tocLines) {
			String[] elements = tocLine.split(" ", 3);
			// there is always an ID
			if (elements.length > 0) {
				// Only the part before the first '>' is read as the parent ID.
				String[] ids = elements[0].split(">", 2);
				// A row whose parent ID cannot be parsed keeps -1 and gets no numbering, so its
				// numbering stays "".
				int parentID = -1;
				if (ids.length > 0) {
					try {
						parentID = Integer.parseInt(ids[0]);
					} catch (Exception eint) {
					}
				}
				parentIDs[i] = parentID;
				// The parent row must appear earlier in the file, because its numbering is read
				// here. The builder writes each parent before its children.
				if (parentID >= 0) {
					childCounts[parentID]++;
					// Example: a parent numbered ".1" whose second child this is gives ".1.2".
					numbering[i] = numbering[parentID] + "." + childCounts[parentID];
				}
			}
			// textnumber is not always present
			if (elements.length > 1) {
				long tn = TextNumber.parseTextNumber(elements[1]);
				textNumbers[i] = tn;
			}
			// headline is not always present
			if (elements.length > 2)
				headlines[i] = elements[2];
			else
				headlines[i] = "";
			i++;
		}
		// remove the first three characters of the numbering from the third
		// entry on, i.e. the numbering prefix of the root entries.
		for (int k = 2; k < numbering.length; k++) {
			int p = numbering[k].indexOf('.', 1);
			numbering[k] = (p >= 0) ? numbering[k].substring(p + 1) : "";
		}
	}

	/**
	 * Return the headlines which the text number is within, separated by line
	 * breaks. If no entry at or before the text number is found, the empty string
	 * is returned.
	 * 
	 * @param textNumber
	 * @param headlineSeparator
	 *            the character to replace the '.' of the numbering with. If it is
	 *            ' ', no numbering is added.
	 * @param withHierarchy
	 *            if true, the headlines of all parents are prepended. Otherwise
	 *            only the lowest headline is returned.
	 * @param headlineTextNumber
	 *            if greater than 0, all consecutive entries with this text number,
	 *            going backwards from the closest fit, are returned.
	 * @return the headlines
	 */
	public String getHeadlines(long textNumber, char headlineSeparator, boolean withHierarchy,
			long headlineTextNumber) {
		if (tocLen == 0)
			return "Table Of Contents not loaded.";
		String ret = "";
		// Scan from the end for the last row whose text number is not beyond the requested one
		// (without headlineTextNumber: before it, as a headline has the number of the verse before).
		// This gives the closest preceding headline only if text numbers ascend in file order.
		int i = tocLen - 1;
		while (i >= 0 && (textNumbers[i] > textNumber
				|| (headlineTextNumber <= 0 && textNumbers[i] == textNumber)))
			i--;
		// The requested text number lies before every entry.
		if (i < 0)
			return "";
		if (headlineTextNumber > 0)
			// collect all headlines with the given text number
			while (textNumbers[i] == headlineTextNumber) {
				{
					ret = headlines[i] + "\n" + ret;
					if (i == 0 || textNumbers[i - 1] != headlineTextNumber)
						break;
					i--;
				}
			}
		else
			ret = headlines[i] + "\n";
		// HSEP_OMIT (' ') disables numbering for this headline and all its parents.
		boolean withNumbering = (headlineSeparator != ' ');
		if (withNumbering && !ret.isEmpty())
			ret = numbering[i].replace('.', headlineSeparator) + " " + ret;
		int parentID = parentIDs[i];
		// if only the lowest hierarchical headline is requested, the parents
		// are not added.
		if (withHierarchy && !ret.isEmpty()) {
			// The walk stops at row 0 and at -1, so the root row is never prepended. Parents with
			// an empty headline are skipped but still walked through.
			while (parentID > 0) {
				if (!headlines[parentID].isEmpty()) {
					ret = headlines[parentID] + "\n" + ret;
					if (withNumbering)
						ret = numbering[parentID].replace('.', headlineSeparator) + " " + ret;
				}
				parentID = parentIDs[parentID];
			}
		}
		return ret;
	}
}
