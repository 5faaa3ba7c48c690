package org.garnomex.c.uText;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Word index of one translation of a text volume. The constructor loads the "word,count" list, and
 * text numbers are read per frequency file on demand. find() replaces the result lists of the
 * previous call.
 */
class WordIndex implements Serializable {

	private static final long serialVersionUID = 1234502L;

	/**
	 * The number of words within one TextNumber segment.
	 */
	public static final int WORDS_PER_SEGMENT = 65536;

	/**
	 * The file providing the (word,count)-lists for the TextVolume. There is
	 * only one such file per translation index.
	 */
	private final static String FREQUENCY_LIST_FILE_NAME = "wordCount.idx";

	/**
	 * The file providing the character list for the TextVolume. There is
	 * only one such file per translation index.
	 */
	private final static String CHARACTER_LIST_FILE_NAME = "charList.idx";

	/**
	 * The number of digits used for the flat file names of the text
	 * numbers, e.g. "00000031.idx".
	 */
	private final static int TEXT_NUMBER_FILE_DIGITS = 8;

	/**
	 * Create the relative file path for the character list file of a
	 * TextVolume.
	 * 
	 * @param translationIndex
	 *            an integer >= 0 to identify the translation index. If
	 *            zero, the file is located in the volume's root
	 *            directory, otherwise in a sub-directory of that.
	 * @return the relative file path to the character list file
	 */
	static String getRelCharListFilePath(int translationIndex) {
		if (translationIndex == 0) {
			return CHARACTER_LIST_FILE_NAME;
		} else {
			return ConvertText.addLeading0s(translationIndex, 4) + File.separator + "index/"
					+ CHARACTER_LIST_FILE_NAME;
		}
	}

	/**
	 * Create the file path for a frequency list file of all words of a
	 * TextVolume.
	 * 
	 * @param translationIndex
	 *            an integer >= 0 to identify the translation index. If
	 *            zero, the file is located in the volume's root
	 *            directory, otherwise in a sub-directory of that.
	 * @return the relative file path to the frequency list file
	 */
	static String getRelWordFrequencyFilePath(int translationIndex) {
		if (translationIndex == 0) {
			return FREQUENCY_LIST_FILE_NAME;
		} else {
			return ConvertText.addLeading0s(translationIndex, 4) + File.separator + "index/"
					+ FREQUENCY_LIST_FILE_NAME;
		}
	}

	/**
	 * Create the relative file path to an index file containing the text number
	 * lists of all words with the given frequency. The file name is the zero
	 * padded frequency value.
	 * 
	 * @param translationIndex
	 *            an integer >= 0 to identify the translation index. If
	 *            zero, the file is located in the volume's root
	 *            directory, otherwise in a sub-directory of that.
	 * @param frequency
	 *            the frequency (== number of text numbers in that index)
	 * @return the relative file path to the text number index for that frequency
	 */
	static String getRelTextnumberListFilePath(int translationIndex, int frequency) {
		if (translationIndex == 0) {
			// All words with the same frequency share one file. Frequency 31 gives "00000031.idx".
			return ConvertText.addLeading0s(frequency, TEXT_NUMBER_FILE_DIGITS) + ".idx";
		} else {
			return ConvertText.addLeading0s(translationIndex, 4) + File.separator + "index/"
					+ ConvertText.addLeading0s(frequency, TEXT_NUMBER_FILE_DIGITS) + ".idx";
		}
	}

	/**
	 * Get the word from a String of the format "word,count".
	 * 
	 * @param indexFileElement
	 *            word and count, comma-separated
	 * @return the word part, or null if the element has no such format.
	 */
	private static String getWord(String indexFileElement) {
		// A comma at position 0 means an empty word, so ",5" also yields null.
		if ((indexFileElement == null) || indexFileElement.isEmpty() || (indexFileElement.indexOf(',') < 1)) {
			return null;
		}
		String w = "<???>";
		try {
			w = indexFileElement.substring(0, indexFileElement.indexOf(','));
		} catch (Exception e) {
			System.out.println("Error parsing frequency String: " + indexFileElement);
		}
		return w;
	}

	/**
	 * Get the word frequency, e.g. the number of total occurrences.
	 * 
	 * @param indexFreqsElement
	 *            word and count separated by a "," comma without leading or
	 *            trailing spaces
	 * @return the frequency count
	 */
	private static int getFrequency(String indexFreqsElement) {
		if ((indexFreqsElement == null) || indexFreqsElement.isEmpty() || (indexFreqsElement.indexOf(',') < 1)) {
			// -1 marks a malformed line. A line with a comma but a non-numeric count returns 0.
			// Example: "the,12" gives 12.
			return -1;
		}
		int f = 0;
		try {
			f = Integer.parseInt(indexFreqsElement.substring(indexFreqsElement.indexOf(',') + 1));
		} catch (Exception e) {
			System.out.println("Error parsing frequency String: " + indexFreqsElement);
		}
		return f;
	}

	/**
	 * Find the index entry of the given text number in the given ArrayList. The
	 * return value will be the index of the first item which will be greater or
	 * equal than the text number to be inserted. So a "binary search" will be
	 * performed, starting at the center and comparing, then splitting in
	 * descending order with always that part of the list, where the text number
	 * to be inserted is located in the ordered list.
	 * 
	 * @param textNums
	 *            the ordered text number list
	 * @param textNum
	 *            the text number to be inserted
	 * @return the insert position
	 */
	private static int textNumInsertAt(ArrayList<Long> textNums, Long textNum) {
		int size = textNums.size();
		if (textNum == null) {
			return size;
		}
		// Invariant: entries up to trueBound are below textNum, entries from falseBound on are
		// not. The list must be ascending. Example: [3,7,7,9] with 7 gives 1, and with 10 gives 4.
		int trueBound = -1;
		int falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			if (textNums.get(tryBound) < textNum) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		return trueBound + 1;
	}

	/**
	 * Find the index entry of the given element in the given list ordered by
	 * given source data elements. The return value will be the index of the
	 * first item which will be greater or equal than the element to be inserted
	 * or the size, if it shall be inserted to the end. So a "binary search"
	 * will be performed, starting at the center and comparing, then splitting
	 * in descending order with always that part of the list, where the element
	 * to be inserted is located in the ordered list.
	 * 
	 * @param insertStr
	 *            the String to be inserted, to be placed in the order list
	 * @param insertLex
	 *            the Lexical String to be inserted, to be placed in the order
	 *            list
	 * @param indexStr
	 *            the ordered list of Strings
	 * @param indexLex
	 *            the instance of the ordered list of Lexical Strings
	 * @return the insert position
	 */
	static int insertWordAt(String insertStr, String insertLex, ArrayList<String> indexStr,
			ArrayList<String> indexLex) {
		int size = indexStr.size();
		// Same lower-bound search as textNumInsertAt. indexStr and indexLex must be equally long
		// and ordered by this comparison.
		int trueBound = -1;
		int falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			// comparison "if (indexStr.get(tryBound) < insertStr)"
			if (UCompare.compareStrings(indexStr.get(tryBound), indexLex.get(tryBound), 3, insertStr,
					insertLex)) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		return trueBound + 1;
	}

	/**
	 * The word counts as loaded from the word count file of the TextVolume, in
	 * the order of that file.
	 */
	private final ArrayList<Long> indexFreqsLong = new ArrayList<Long>();
	/**
	 * Raw lines of the word count file. Line i matches entry i of indexStr, indexLex and
	 * indexFreqsLong.
	 */
	private final String[] indexFreqsStr;

	/**
	 * The lines of the text number file read last.
	 */
	private String[] indexFreqTextNums;

	/**
	 * The words of the word count file, in the order of that file.
	 */
	private final ArrayList<String> indexStr = new ArrayList<String>();

	/**
	 * The lexical forms of the words in indexStr. This is identical in length
	 * and order with the indexStr list.
	 */
	private final ArrayList<String> indexLex = new ArrayList<String>();

	/**
	 * The frequencies of each search String of the previous find call.
	 */
	private ArrayList<Long> findResCounts;

	/**
	 * The documents found for the search String(s). Ordered by text numbers.
	 * Contains all text numbers without duplicates. This list is identical in
	 * order with the find result lists below, but not in length.
	 */
	private ArrayList<Long> findResTns;

	/**
	 * The words, which were found for the search String(s). Is identical in
	 * order with the text number list above.
	 */
	private ArrayList<ArrayList<String>> findResStrs;

	/**
	 * The locale for this index file. Used for lower/upper case conversions.
	 */
	private final Locale locale;

	/**
	 * The root object used as a base to read the index files via
	 * TextResource.getTextResource. Only used, if useVolumeRootObject is true.
	 */
	private final Object volumeRootObject;

	/**
	 * The root directory for text files. This directory is used if
	 * useVolumeRootObject is false. The root directory will contain a
	 * sub-directory "text". The files are ranging from there.
	 */
	private final String volumeRootDir;

	/**
	 * If true, use the rootObject to find the included index files. If not,
	 * find files in the volumeRootDir.
	 */
	private final boolean useVolumeRootObject;

	/**
	 * The translation index (dictionary number) for this index.
	 */
	private final int translationIndex;

	/**
	 * Lines parsed so far, reported in per mille by getLoadStatus.
	 */
	private int loadedWords = 0;

	/**
	 * Create the WordIndex and load the word count file of the given
	 * translation index.
	 * 
	 * @param locale
	 *            the locale for upper/lower case conversions etc.
	 * @param translationIndex
	 *            the translation index (dictionary number)
	 * @param volumeRootObject
	 *            the root object to read the resources from, if
	 *            useVolumeRootObject is true, otherwise not used.
	 * @param volumeRootDir
	 *            the root directory for this text volume. If null or empty,
	 *            the volumeRootObject is used instead.
	 */
	WordIndex(Locale locale, int translationIndex, Object volumeRootObject, String volumeRootDir) {
		this.locale = locale;
		this.translationIndex = translationIndex;
		this.volumeRootObject = volumeRootObject;
		this.volumeRootDir = volumeRootDir;
		// An empty or null directory switches all reads to the resource mode.
		this.useVolumeRootObject = ((volumeRootDir == null) || volumeRootDir.isEmpty());

		// read and parse file into index instances
		String file;
		String wordFrequencyFpath = getRelWordFrequencyFilePath(translationIndex);
		if (useVolumeRootObject) {
			file = TextResource.getTextResource(volumeRootObject, "text/" + wordFrequencyFpath);
		} else {
			// Concatenated without a separator, so volumeRootDir must end with one.
			wordFrequencyFpath = volumeRootDir + "text/" + wordFrequencyFpath;
			File frequencyListFile = new File(wordFrequencyFpath);
			file = TextResource.getContents(frequencyListFile, null);
		}
		if (file == null || file.isEmpty()) {
			String errStr = "Error while loading word frequency file: " + wordFrequencyFpath;
			System.out.println(errStr);
			// A missing file yields one placeholder entry with frequency 0, so the lists are never
			// empty.
			indexFreqsStr = new String[] { "LoadingError,0" };
		} else {
			indexFreqsStr = file.split("\n");
		}

		loadedWords = 0;
		for (String indexFreqsElement : indexFreqsStr) {

			// A malformed line still gets an entry, with a null word and frequency -1, so that the
			// parallel lists stay aligned.
			String word = getWord(indexFreqsElement);
			int freq = getFrequency(indexFreqsElement);
			indexStr.add(word);
			indexLex.add(UFormatter.toLexical(word));
			indexFreqsLong.add(Long.valueOf(freq));
			loadedWords++;
		}

	}

	public int getLoadStatus() {
		if ((indexFreqsStr == null) || (indexFreqsStr.length <= 0)) {
			return 0;
		} else {
			// The constructor parses every line, so after construction this is always 1000.
			// Example: 500 of 2000 lines would give 250.
			return ((1000) * loadedWords) / indexFreqsStr.length;
		}
	}

	/**
	 * Read the text numbers for the given word and its frequency, using a
	 * binary search algorithm.
	 * 
	 * @param word
	 *            the lexical word to look up
	 * @param frequency
	 *            the frequency of the word, identifying the text number file
	 * @return the text numbers of the word, an empty array if the file was not
	 *         found, or null if the word was not found in the file.
	 */
	private long[] readTextNumbers(String word, int frequency) {
		// read corresponding file from disc.
		String textNumberListFpath = "text/" + getRelTextnumberListFilePath(translationIndex, frequency);
		String file = "";
		if (useVolumeRootObject) {
			file = TextResource.getTextResource(volumeRootObject, textNumberListFpath, "UTF-8", false);
		} else {
			textNumberListFpath = volumeRootDir + textNumberListFpath;
			File textNumberFile = new File(textNumberListFpath);
			file = TextResource.getContents(textNumberFile, null);
		}
		if (file == null || file.isEmpty()) {
			System.out.println("Text number file not found: " + textNumberListFpath);
			// An empty array means the file is missing, while null below means the word is
			// missing. Callers add nothing in either case.
			return new long[0];
		} else {
			// Kept in the field and overwritten by every call.
			indexFreqTextNums = file.split("\n");
		}

		// Now analyze the word elements of indexFreqTextNums. The word entries
		// start with the word and a comma followed by the text numbers of
		// the word, comma-separated.
		// The list is ordered lexically. So the word entries are
		// searched for the given word by a binary search algorithm.
		int size = indexFreqTextNums.length;
		int trueBound = -1;
		int falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			String str = getWord(indexFreqTextNums[tryBound]);
			String lex = UFormatter.toLexical(str);
			if (UCompare.compareStrings(str, lex, 3, str, word)) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		// Index of the first line not ordered before the word, or size if there is none.
		int result = trueBound + 1;

		String indexFreqTextNumsLex = (result < size) ? UFormatter.toLexical(indexFreqTextNums[result]) : "";
		// The lexical form of the whole line, text numbers included, must begin with the word.
		if ((result < 0) || (result >= size) || (!indexFreqTextNumsLex.startsWith(word))) {
			System.out.println("readTextNumbers. Unmatched: " + word + " with "
					+ ((result < size) ? indexFreqTextNums[result] : ""));
			return null;
		}

		// the word was found. So put all the list elements into the result list
		String textNumberListElement = indexFreqTextNums[result];
		String[] elements = textNumberListElement.split(",");
		int len = elements.length;
		// Element 0 is the word. "haus,12,40" yields two text numbers. A parse failure ends the
		// loop and leaves the remaining entries at 0.
		long[] tns = new long[len - 1];
		try {
			for (int t = 1; t < len; t++) {
				tns[t - 1] = TextNumber.parseTextNumber(elements[t]);
			}
		} catch (Exception e) {
			System.out.println("Error parsing text number String: " + textNumberListElement);
		}
		return tns;
	}

	private void addToResultLists(long[] tns, String searchStr) {
		// each text number is to be added to the result list.
		// for this it is required to find the proper insertion
		// position and
		// then insert, if not yet done.
		int size = tns.length;
		for (int j = 0; j < size; j++) {
			Long textNumber = tns[j];
			// findResTns stays ascending and free of duplicates, and findResStrs is inserted at
			// the same index. Both lists must have been created by find() first.
			int textNumInsertAt = textNumInsertAt(findResTns, textNumber);
			boolean tnListed = ((textNumInsertAt < findResTns.size())
					&& (findResTns.get(textNumInsertAt).longValue() == textNumber.longValue()));
			if (tnListed) {
				// the text number is already in the list, check the string
				// too.
				boolean strListed = false;
				for (String in : findResStrs.get(textNumInsertAt)) {
					// Each search string is recorded once per text number, compared without regard
					// to case.
					strListed = strListed || in.equalsIgnoreCase(searchStr);
				}
				if (!strListed) {
					findResStrs.get(textNumInsertAt).add(searchStr);
				}
			} else {
				// the text number was not yet in the list.
				findResTns.add(textNumInsertAt, textNumber);
				findResStrs.add(textNumInsertAt, new ArrayList<String>());
				findResStrs.get(textNumInsertAt).add(searchStr);
			}
		}

	}

	/**
	 * Count the occurrences of all words starting with the searchStr. For
	 * words with a frequency less than maxCountHits, the text numbers are
	 * added to the result lists.
	 * 
	 * @param searchStr
	 *            the String to search for
	 * @param maxCountHits
	 *            the frequency limit below which text numbers are collected
	 * @return the total count of the matching words
	 */
	private int findStr(String searchStr, int maxCountHits) {
		if (searchStr.isEmpty()) {
			return 0;
		}

		// The frequency table is ordered lexically. So the word entries are
		// searched for the given word by a binary search algorithm.
		String searchStrPlus = searchStr.substring(0, searchStr.length() - 1)
				+ ((char) (searchStr.charAt(searchStr.length() - 1) + 1));
		String searchLex = UFormatter.toLexical(searchStr).toLowerCase(locale);
		String searchLexPlus = searchLex.substring(0, searchLex.length() - 1)
				+ ((char) (searchLex.charAt(searchLex.length() - 1) + 1));
		int lowerBound = insertWordAt(searchStr, searchLex, indexStr, indexLex);
		int upperBound = insertWordAt(searchStrPlus, searchLexPlus, indexStr, indexLex);
		int count = 0;
		for (int i = lowerBound; i < upperBound; i++) {
			String indexLexE = indexLex.get(i);
			// Each entry in the range is tested once more before it counts.
			if (UCompare.compare(indexLexE, DataType.STRING, 5, searchLex, DataType.STRING)) {
				// evaluate all word entries which start with the search string
				// first count them
				int f = indexFreqsLong.get(i).intValue();
				// The frequency is counted even when the text numbers are not loaded.
				count += f;
				// With maxCountHits 0 no non-negative frequency passes, so nothing is loaded.
				// count() relies on this.
				if (f < maxCountHits) {
					// read the text numbers for the given word and word's
					// frequency.
					long[] tns = readTextNumbers(indexLexE, indexFreqsLong.get(i).intValue());
					// store the result list
					if (tns != null) {
						addToResultLists(tns, searchStr);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Find a set of search String against a word index list. The index has a
	 * count of encountered texts per words. The result will be in the
	 * describing parameter lists of this WordIndex. If a long list of texts is
	 * expected the system loads only that text lists which refer to words with
	 * a frequency lower than maxCountHits.
	 * 
	 * @param setOfWords
	 *            a string with the words separated by a space. May also be a
	 *            single word.
	 * @param maxCountHits
	 *            the number of hits beyond which a list of texts with this word
	 *            shall not be loaded. If the frequency count is beyond
	 *            this value, the text numbers for that String will not be
	 *            retrieved to save memory and calculation performance.
	 *            Nevertheless, the counter for this word will be added to the
	 *            counts.
	 */
	public void find(String setOfWords, int maxCountHits) {
		// Empty input keeps the previous results unchanged.
		if (setOfWords.isEmpty()) {
			return;
		}
		// Split on single spaces. A double space yields an empty element, which counts 0.
		String[] searchElements = setOfWords.split(" ");

		// initialize instance data structures
		findResCounts = new ArrayList<Long>();
		findResTns = new ArrayList<Long>();
		findResStrs = new ArrayList<ArrayList<String>>();

		// For each search word find the text numbers. The search string shall
		// be the beginning of the word. The text number lists are only
		// retrieved, if the total count is less than maxCountHits.
		for (String searchStr : searchElements) {
			// first count.
			findResCounts.add(Long.valueOf(findStr(searchStr, 0)));
			// The first pass only counts. Text numbers are fetched only when the total for this
			// search word stays below maxCountHits, and then only for its words below that limit.
			if (findResCounts.get(findResCounts.size() - 1) < maxCountHits) {
				// then retrieve the text numbers into the result lists.
				findStr(searchStr, maxCountHits);
			}
		}

		// now replace the found strings by the matching search words, in the
		// order of the search string.
		for (ArrayList<String> findResStringSet : findResStrs) {
			Vector<String> sortedSet = new Vector<String>();
			// The search words are kept in query order. A word is added once for every stored
			// string that starts with it, so it may appear more than once.
			for (String word : searchElements) {
				String wordLowLex = UFormatter.toLexical(word.toLowerCase(locale));
				for (String found : findResStringSet) {
					if (UFormatter.toLexical(found.toLowerCase(locale)).startsWith(wordLowLex)) {
						sortedSet.add(word);
					}
				}
			}
			// ok, now copy back
			findResStringSet.clear();
			findResStringSet.addAll(sortedSet);
		}
	}

	/**
	 * Count the occurrences of the given search string against the internal
	 * word index. Do not collect the text numbers where the searchStr occurred.
	 * 
	 * @param searchStr
	 *            the searchStr to search for.
	 * @return the total number of occurrences of words starting with searchStr
	 */
	public int count(String searchStr) {
		// Limit 0 means counting only. The result lists of the last find() are left untouched.
		return findStr(searchStr, 0);
	}

	/**
	 * Get the ArrayList<ArrayList<String>> of the Strings to be added to the
	 * result path. It provides indices equal to the getFindTextNums()
	 * ArrayList<Long> indices.
	 * 
	 * @return the ArrayList<ArrayList<String>> of the word paths.
	 */
	public ArrayList<ArrayList<String>> getFindStrs() {
		// Returns the internal list itself. It is null before the first non-empty find() and is
		// replaced by each later one.
		return findResStrs;
	}

	/**
	 * Get the ArrayList<Long> of the text numbers. It provides indices equal to
	 * the getFindStrs() ArrayList<ArrayList<String>> indices.
	 * 
	 * @return the ArrayList<Long> text numbers.
	 */
	public ArrayList<Long> getFindTextNums() {
		return findResTns;
	}

	/**
	 * Get the ArrayList<Long> of the counts of all words in the previous search
	 * string(s). It provides indices equal to the words contained in the search
	 * string(s).
	 * 
	 * @return the ArrayList<Long> of the word counts.
	 */
	public ArrayList<Long> getFindCounts() {
		return findResCounts;
	}

}
