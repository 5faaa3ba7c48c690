package org.garnomex.c.uText;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A book describes the resources of a translation, especially the text and the
 * table of contents.
 * 
 *
 */
public class Book implements Serializable {
	private static final long serialVersionUID = 1234503L;
	/**
	 * The name of the folder for the index
	 */
	public static final String INDEX_DIR_NAME = "index/";
	/**
	 * The name of the default text resource folder if no format indicator is
	 * provided.
	 */
	public static final String TEXT_RESOURCE_FOLDER_NAME = "text/";
	/**
	 * The name of the html resource folder that should be used if an html
	 * rendering is requested.
	 */
	private static final String HTML_RESOURCE_FOLDER_NAME = "html/";
	/**
	 * Extension for the html files
	 */
	public static final String HTML_FILE_EXTENSION = ".html";
	/**
	 * Extension for chapter text files
	 */
	public static final String TEXT_FILE_EXTENSION = ".txt";
	/**
	 * Extension for the index files
	 */
	public static final String INDEX_FILE_EXTENSION = ".idx";
	/***
	 * The number of digits for the numbers in directory names and chapter file
	 * names.
	 */
	public final static int DIR_DIGITS = 4;

	/**
	 * @param textNum        long TextNumber
	 * @param isHtmlNotPlain true for the html resource folder
	 * 
	 * @return The string path to the translation where the text is placed, e.g.
	 *         text/4001/
	 */
	public static String getTranslationRelPath(long textNum, boolean isHtmlNotPlain) {
		String resFolderName = isHtmlNotPlain ? HTML_RESOURCE_FOLDER_NAME : TEXT_RESOURCE_FOLDER_NAME;
		// This gives e.g. text/4001/. File.separator depends on the platform, while the folder
		// constants always end in "/".
		return resFolderName + ConvertText.addLeading0s(TextNumber.getTranslationIndex(textNum), DIR_DIGITS)
				+ File.separator;
	}

	/**
	 * @param textNum        long TextNumber
	 * @param isHtmlNotPlain true for the html resource folder
	 * 
	 * @return The string path to the book where the chapter is placed, e.g.
	 *         text/4001/0019/
	 */
	public static String getBookRelPath(long textNum, boolean isHtmlNotPlain) {
		String resFolderName = isHtmlNotPlain ? HTML_RESOURCE_FOLDER_NAME : TEXT_RESOURCE_FOLDER_NAME;
		return resFolderName + ConvertText.addLeading0s(TextNumber.getTranslationIndex(textNum), DIR_DIGITS)
				+ File.separator + ConvertText.addLeading0s(TextNumber.getBookIndex(textNum), DIR_DIGITS)
				+ File.separator;
	}

	/**
	 * @param textNum long TextNumber
	 * 
	 * @return The string path to the chapter file, e.g. text/4001/0019/0001.txt
	 */
	private static String getChapterRelPath(long textNum) {
		// Chapter files are always read from the plain text folder, whether or not html is in use.
		String extension = TEXT_FILE_EXTENSION;
		String resFolderName = TEXT_RESOURCE_FOLDER_NAME;
		return resFolderName + ConvertText.addLeading0s(TextNumber.getTranslationIndex(textNum), DIR_DIGITS)
				+ File.separator + ConvertText.addLeading0s(TextNumber.getBookIndex(textNum), DIR_DIGITS)
				+ File.separator + ConvertText.addLeading0s(TextNumber.getChapterIndex(textNum), DIR_DIGITS)
				+ extension;
	}

	/**
	 * @param textNum        long TextNumber
	 * @param isHtmlNotPlain true for the html resource folder
	 * 
	 * @return The string path to the index directory, like text/4001/index/
	 */
	public static String getIndexDirRelPath(long textNum, boolean isHtmlNotPlain) {
		String resFolderName = isHtmlNotPlain ? HTML_RESOURCE_FOLDER_NAME : TEXT_RESOURCE_FOLDER_NAME;
		return resFolderName + ConvertText.addLeading0s(TextNumber.getTranslationIndex(textNum), DIR_DIGITS)
				+ File.separator + INDEX_DIR_NAME;
	}

	/**
	 * Get the raw number of a verse number with an optional suffix, e.g. for
	 * 1644b: 1644.
	 * 
	 * @param verseStr the verse number string
	 * @return the number, -1 if none could be parsed
	 */
	private static int splitVerseNumber(String verseStr) {
		// Tries the longest prefix first and shortens it until one parses. For example, "1644b"
		// fails and "1644" gives 1644. "abc" and "" give -1.
		int vn = -1;
		for (int len = verseStr.length(); len > 0 && vn < 0; len--) {
			try {
				vn = Integer.parseInt(verseStr.substring(0, len));
			} catch (Exception ignore) {
			}
		}
		return vn;
	}

	private final int translationIndex;
	private final WordIndex wordIndex;
	private final TableOfContents toc;
	private final Locale locale;
	private final Object volumeRootObject;
	private final String volumeRootDir;

	public Book(Locale locale, int translationIndex, Object volumeRootObject, String volumeRootDir) {
		this.translationIndex = translationIndex;
		this.locale = locale;
		this.volumeRootObject = volumeRootObject;
		this.volumeRootDir = volumeRootDir;
		wordIndex = new WordIndex(locale, translationIndex, volumeRootObject, volumeRootDir);
		toc = new TableOfContents(translationIndex, volumeRootObject, volumeRootDir);
	}

	public int getLoadStatus() {
		int ret = 0;
		if (wordIndex != null)
			ret = wordIndex.getLoadStatus() / 2;
		// The table of contents counts only once the word index half reaches 495. For example, a
		// word index status of 980 gives 490, which is returned alone; 990 gives 495 plus half the
		// toc status.
		if (ret < 495)
			return ret;
		if (toc != null)
			ret = ret + toc.getLoadStatus() / 2;
		return ret;
	}

	/**
	 * Perform a search using the word index and enhance the results by ranking
	 * based on the occurrence of the words in close distance within one verse.
	 * 
	 * @param setOfWords
	 * @param maxCount
	 * @param maxCountHits
	 * @return the word counts in the first field, then the text numbers with
	 *         their score and found strings.
	 */
	public Vector<String> find(String setOfWords, int maxCount, int maxCountHits) {
		// step 1: find the verses, where the words occur
		wordIndex.find(setOfWords, maxCountHits);
		ArrayList<Long> findTextNums = wordIndex.getFindTextNums();
		ArrayList<ArrayList<String>> findStrs = wordIndex.getFindStrs();
		final int size = findTextNums.size();
		// step 2: rank the results by finding the positions of the words in the verse
		int[] indScoreValue = new int[size];
		// These elements must line up with the words the index counted, because getFindCounts is
		// read by the same position below.
		String[] findElements = setOfWords.split(" ");
		for (int i = 0; i < size; i++) {
			String verse = getVerse(findTextNums.get(i), false);
			verse = verse.toLowerCase(locale);
			verse = UFormatter.toLexical(verse);
			int score = 0;
			int posThis = 0;
			// posLast starts at MAX_VALUE, so the first word found never takes the sequence bonus.
			// Because posThis > posLast implies posThis >= 1, charAt(posThis - 1) stays in range.
			int posLast = Integer.MAX_VALUE;
			int posLastEnd = Integer.MAX_VALUE;
			// The base score falls per search word: 2 for the first word, 1 for the second and 0
			// after that. A word right after the previous one adds 5; a later word at a word start
			// adds 3. For example, "the beginning" in "in the beginning" scores 2 + (1 + 5) = 8.
			int wordScore = 2;
			for (String matched : findElements) {
				String mLower = matched.toLowerCase(locale);
				mLower = UFormatter.toLexical(mLower);
				// indexOf finds only the first occurrence, which may lie inside another word.
				posThis = verse.indexOf(mLower);
				if (posThis >= 0) {
					// words found after the previous word at a word start score higher
					if (posThis > posLast && verse.charAt(posThis - 1) == ' ') {
						if (posThis < posLastEnd + 3)
							// next word !
							score = score + wordScore + 5;
						else
							// close match
							score = score + wordScore + 3;
					} else if (posThis == 0 || verse.charAt(posThis - 1) == ' ')
						score = score + wordScore;
					posLast = posThis;
					posLastEnd = posThis + mLower.length();
				}
				wordScore = wordScore > 0 ? wordScore - 1 : 0;
			}
			indScoreValue[i] = score;
		}
		// step 3: Pointer to the scores
		int[] indScoreArrayPos = new int[size];
		for (int i = 0; i < size; i++)
			indScoreArrayPos[i] = i;
		// step 4: sort using BubbleSort
		boolean swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 0; i < size - 1; i++) {
				if (indScoreValue[i] < indScoreValue[i + 1]) {
					int cache = indScoreValue[i + 1];
					indScoreValue[i + 1] = indScoreValue[i];
					indScoreValue[i] = cache;
					cache = indScoreArrayPos[i + 1];
					indScoreArrayPos[i + 1] = indScoreArrayPos[i];
					indScoreArrayPos[i] = cache;
					swapped = true;
				}
			}
		}
		// step 5: build strings for return
		Vector<String> verses = new Vector<String>();
		String countStr = "";
		int j = 0;
		for (String searchStr : setOfWords.split(" ")) {
			countStr = countStr + searchStr + ": n=" + wordIndex.getFindCounts().get(j) + "; ";
			j++;
		}
		// Drops the trailing "; ".
		if (countStr.length() > 2) {
			countStr = countStr.substring(0, countStr.length() - 2);
		}
		// add element 0 with a special counter for the result
		verses.add("0," + countStr);
		// and then the real results
		for (int i = 0; i < size && i < maxCount; i++) {
			long textNum = findTextNums.get(indScoreArrayPos[i]);
			String ret = textNum + "," + indScoreValue[i] + ",";
			for (String w : findStrs.get(indScoreArrayPos[i]))
				ret += w + ",";
			// Removes the last comma. With no found strings this is the comma after the score.
			ret = ret.substring(0, ret.length() - 1);
			verses.add(ret);
		}
		return verses;
	}

	/**
	 * @param textNum as long
	 * @return chapter as String
	 */
	public String getChapter(long textNum) {
		String relPath = getChapterRelPath(textNum);
		// A non-empty volume directory takes precedence. Otherwise the chapter is read as a
		// resource of volumeRootObject.
		if (volumeRootDir != null && !volumeRootDir.isEmpty()) {
			File f = new File(volumeRootDir + relPath);
			String chapter = TextResource.getContents(f, null);
			// A missing chapter file reads as null and is returned as an empty chapter.
			return (chapter == null) ? "" : chapter;
		} else {
			return TextResource.getTextResource(volumeRootObject, relPath);
		}
	}

	/**
	 * Get a verse from a chapter file
	 * 
	 * @param textNum         text number with verse number
	 * @param includeVerseNum true to keep the verse number in the result
	 * @return verse as String, empty if not found
	 */
	public String getVerse(long textNum, boolean includeVerseNum) {
		// Lines have the form "<number>[suffix] <text>", and lines without text are skipped. A
		// line with no sub-verse suffix matches any requested sub-verse; a suffixed line matches
		// only its own letter. All matches are joined with "\n".
		String[] verses = getChapter(textNum).split("\n");
		// splitType 1644b: 1644 (the number), b (the suffix)
		int verseNumber = TextNumber.getVerseIndex(textNum);
		char subVerseChar = TextNumber.getSubVerseChar(textNum);
		String ret = "";
		for (String verse : verses) {
			String verseParts[] = verse.split(" ", 2);
			if (verseParts.length == 2) {
				if (splitVerseNumber(verseParts[0]) == verseNumber) {
					char vc = verseParts[0].charAt(verseParts[0].length() - 1);
					if ((!TextNumber.isSubVerseChar(vc)) || vc == subVerseChar)
						if (includeVerseNum)
							ret += verse + "\n";
						else
							ret += verse.split(" ", 2)[1] + "\n";
				}
			}
		}
		// Drops the final "\n" that was added after the last match.
		if (ret.length() > 0)
			return ret.substring(0, ret.length() - 1);
		else
			return "";
	}

	/**
	 * Find the previous text number in the text. This method regards possible sub
	 * verse letters.
	 * 
	 * @param textNum long text number
	 * @return the previous long text number, -1 if none is found.
	 */
	public long getPreviousTextNumInChapter(long textNum) {

		String[] verses = getChapter(textNum).split("\n");
		TextNumber tn = new TextNumber(textNum);
		// Scans from the last line downward and returns the first number lower than textNum.
		for (int i = verses.length - 1; i >= 0; i--) {
			String verseParts[] = verses[i].split(" ", 2);
			if (verseParts.length == 2) {
				tn.setVerseIndex(splitVerseNumber(verseParts[0]));
				char vc = verseParts[0].charAt(verseParts[0].length() - 1);
				if (TextNumber.isSubVerseChar(vc))
					tn.setSubVerseIndex(vc);
				if (tn.getTextNumberLong() < textNum) {
					return tn.getTextNumberLong();
				}
			}
		}
		return -1;
	}

	/**
	 * Find the next text number in the text.
	 * 
	 * @param textNum long text number
	 * @return the next long text number, -1 if none is found.
	 */
	public long getNextTextNumInChapter(long textNum) {
		String[] verses = getChapter(textNum).split("\n");
		TextNumber tn = new TextNumber(textNum);
		// Returns the first line whose number is higher than textNum, in file order.
		for (String verse : verses) {
			String verseParts[] = verse.split(" ", 2);
			if (verseParts.length == 2) {
				tn.setVerseIndex(splitVerseNumber(verseParts[0]));
				char vc = verseParts[0].charAt(verseParts[0].length() - 1);
				if (TextNumber.isSubVerseChar(vc))
					tn.setSubVerseIndex(vc);
				if (tn.getTextNumberLong() > textNum) {
					return tn.getTextNumberLong();
				}
			}
		}
		return -1;
	}

	/**
	 * Find the last text number in the chapter.
	 * 
	 * @param textNum long text number
	 * @return last text number, long text number. -1 in case of an error.
	 */
	public long getLastTextNumInChapter(long textNum) {
		String[] verses = getChapter(textNum).split("\n");
		// String.split drops trailing empty strings, so a final "\n" in the chapter does not give
		// an empty last line. An empty chapter gives -1.
		String verse = verses[verses.length - 1];
		String verseParts[] = verse.split(" ", 2);
		if (verseParts.length == 2) {
			TextNumber tn = new TextNumber(textNum);
			tn.setVerseIndex(splitVerseNumber(verseParts[0]));
			char vc = verseParts[0].charAt(verseParts[0].length() - 1);
			if (TextNumber.isSubVerseChar(vc))
				tn.setSubVerseIndex(vc);
			return tn.getTextNumberLong();
		}
		return -1;
	}

	/**
	 * Get a chapter as a Vector of its verse texts without the verse numbers.
	 * 
	 * @param textNum long text number
	 * @return the verse texts
	 */
	public Vector<String> getChapterVerses(long textNum) {
		String[] verses = getChapter(textNum).split("\n");
		Vector<String> versesFormatted = new Vector<String>();
		for (String verse : verses) {
			String verseStrs[] = verse.split(" ", 2);
			if (verseStrs.length > 1)
				versesFormatted.add(verseStrs[1]);
		}
		return versesFormatted;
	}

	/**
	 * Get the long text numbers of all verses in the chapter of the provided text
	 * number.
	 * 
	 * @param textNum long text number
	 * @return the text numbers of the verses
	 */
	public Vector<Long> getChapterTextNumbers(long textNum) {
		String[] verses = getChapter(textNum).split("\n");
		Vector<Long> textNumbers = new Vector<Long>();
		for (String verse : verses) {
			String verseStrs[] = verse.split(" ", 2);
			if (verseStrs.length > 1) {
				int verseNumber = splitVerseNumber(verseStrs[0]);
				char subVerseChar = verseStrs[0].charAt(verseStrs[0].length() - 1);
				TextNumber tn = new TextNumber(textNum);
				tn.setVerseIndex(verseNumber);
				if (TextNumber.isSubVerseChar(subVerseChar))
					tn.setSubVerseIndex(subVerseChar);
				textNumbers.add(tn.getTextNumberLong());
			}
		}
		return textNumbers;
	}

	private long getFollowingChapterTextNum(long textNum, int maxGap, boolean forward) {
		int chapterIndex = TextNumber.getChapterIndex(textNum);
		TextNumber tn = new TextNumber(textNum);
		// Checks up to maxGap + 1 chapters in the given direction. For example, chapter 5 going
		// forward with maxGap 2 tries 6, 7 and 8.
		for (int i = 0; i <= maxGap; i++) {
			if (forward)
				chapterIndex++;
			else
				chapterIndex--;
			tn.setChapterIndex(chapterIndex);
			String relPath = getChapterRelPath(tn.getTextNumberLong());
			if (volumeRootDir != null && !volumeRootDir.isEmpty()) {
				File f = new File(volumeRootDir + relPath);
				String token = TextResource.getContents(f, null);
				// For a file, a missing file (null) or empty contents mean the chapter is absent.
				// For a resource, null means it is absent.
				if (token != null && !token.isEmpty())
					return tn.getTextNumberLong();
			} else {
				String token = TextResource.getTextResource(volumeRootObject, relPath);
				if (token != null)
					return tn.getTextNumberLong();
			}
		}
		return -1;
	}

	/**
	 * @param textNum
	 * @param maxGap
	 * @return the text number of the previous chapter. In case of maxGap > 0,
	 *         chapters may be missing, thus the previous chapter may not follow
	 *         consecutively from the actual.
	 */
	public long getPreviousChapterTextNum(long textNum, int maxGap) {
		return getFollowingChapterTextNum(textNum, maxGap, false);
	}

	/**
	 * @param textNum
	 * @param maxGap
	 * @return the text number of the next chapter. In case of maxGap > 0, chapters
	 *         may be missing, thus the next chapter may not follow consecutively
	 *         from the actual.
	 */
	public long getNextChapterTextNum(long textNum, int maxGap) {
		return getFollowingChapterTextNum(textNum, maxGap, true);
	}

	public TableOfContents getToc() {
		return toc;
	}

	public int getTranslationIndex() {
		return translationIndex;
	}
}
