package org.garnomex.c.uText;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UFormatter;

/**
 * This class provides a build up word index for a full translation. The
 * builder takes care of sorting and merging duplicate entries. As an
 * additional information it stores the verses' numbers, in which the word
 * occurs.
 */
class WordIndexBuilder {

	private ArrayList<String> indexStr;
	private ArrayList<String> indexLex;
	private ArrayList<ArrayList<Long>> indexTextNums;

	private final Locale locale;
	private final String volumeRootDir;
	private final int translationIndex;

	private static String wordWithinWord(String word, Locale locale) {
		int len = word.length();
		String wordTLC = word.toLowerCase(locale);
		String ret = "";
		for (int i = 0; i < len; i++) {
			char C = word.charAt(i);
			char c = wordTLC.charAt(i);
			// Plain letters keep their original case. The check is made on the lower-cased copy.
			if (c >= 'a' && c <= 'z')
				ret += C;
			else if (c == '<' || c == '>' || c == '&' || c == ';' || c == '«'
					|| c == '»' || c == '"' || c == '-' || c == '\u00A0'
					|| c == '\u2019' || c == '\'')
				ret += " "; // <xx>, &xx;, words in quotes or after space'-word
			else if (c == '-' || c == '_')
				ret += C;
			else {
				String cts = ConvertText.europeanToASCII(C);
				if (cts.isEmpty()) {
					cts = ConvertText.encodeCharToHTML(C);
					// Umlaute erlaubt
				}
				// nur, wenn der erste Buchstabe zulässig ist, wird er
				// übernommen. Alle Zeichen, die in der EntityTabelle
				// definiert sind, sind zulässig. Damit sind sowohl "&epsilon;"
				// als auch "&#945;" zulässig.
				if (cts.length() == 1) {
					// A one-character conversion is kept only if it is a letter or digit. Anything
					// else becomes a word break.
					char ct = cts.toLowerCase(Locale.US).charAt(0);
					if ((ct >= 'a' && ct <= 'z') || (ct >= '0' && ct <= '9'))
						ret += cts.charAt(0);
					else
						ret += " ";
				} else if (cts.length() > 1) {
					// A longer conversion is kept whole only if its second character is a letter,
					// as in an entity such as "&auml;".
					char ct = cts.toLowerCase(Locale.US).charAt(1);
					if (ct >= 'a' && ct <= 'z')
						ret += cts;
					else
						ret += " ";
				} else
					ret += " ";
			}
		}
		return ret;
	}

	private final CharIndex charIndex;

	public WordIndexBuilder(Locale locale, int translationIndex, String volumeRootDir) {
		charIndex = new CharIndex();
		this.locale = locale;
		this.translationIndex = translationIndex;
		this.volumeRootDir = volumeRootDir;
		clear();
	}

	private void clear() {
		indexStr = new ArrayList<String>();
		indexLex = new ArrayList<String>();
		indexTextNums = new ArrayList<ArrayList<Long>>();
	}

	private void insert(String strToInsert, Long textNum) {
		if (strToInsert.isEmpty())
			return;
		// The lexical form of the locale-lowercased word decides the sort position.
		String lexToInsert = UFormatter.toLexical(strToInsert.toLowerCase(locale));
		int indexStrPos = WordIndex.insertWordAt(strToInsert, lexToInsert, indexStr, indexLex);
		ArrayList<Long> newTextNums = new ArrayList<Long>();
		newTextNums.add(textNum);

		// A position equal to the size means the word sorts after all entries. The three lists
		// must always stay the same length and order.
		if (indexStrPos == indexStr.size()) {
			indexStr.add(strToInsert);
			indexLex.add(lexToInsert);
			indexTextNums.add(newTextNums);
		} else {
			if (indexStr.get(indexStrPos) == null) {
				if (strToInsert != null) {
					indexStr.add(indexStrPos, strToInsert);
					indexLex.add(indexStrPos, lexToInsert);
					indexTextNums.add(indexStrPos, newTextNums);
				}
			} else {
				if (!indexStr.get(indexStrPos).equals(strToInsert)) {
					indexStr.add(indexStrPos, strToInsert);
					indexLex.add(indexStrPos, lexToInsert);
					indexTextNums.add(indexStrPos, newTextNums);

				} else {
					// An equal word already sits at this position, so only the text number is
					// appended. Repeats of the same number are kept.
					indexTextNums.get(indexStrPos).add(textNum);
				}
			}

		}
	}

	public void insertVerse(String segement, long textNumber) {
		if (segement.isEmpty())
			return;

		// split off words of that continuous string
		int i = 0;
		// Newlines act as spaces. Consecutive spaces give empty parts, which later yield no index
		// entry.
		for (String w : segement.replace('\n', ' ').split(" ")) {
			for (int k = 0; k < w.length(); k++)
				charIndex.insert(w.charAt(k));
			String wt = wordWithinWord(w, locale);
			if (!wt.isEmpty()) {
				for (String wtt : wt.split(" ")) {
					// Only the first 65536 split words of one verse are indexed. The counter still
					// runs past that limit, and every character still goes into the character
					// index.
					if (i < 0x10000)
						insert(wtt.toLowerCase(locale), textNumber);
					i++;
				}
			}
		}
	}

	/**
	 * Return a list of string chunks, each listing the words with the given
	 * count together with their text numbers.
	 */
	private Vector<String> getTextNumberList(int count, CountIndex countIndex) {
		Vector<String> result = new Vector<String>();
		String wordFrequencyIndexStr = "";
		Vector<Integer> rowPsWithFrequency = countIndex.getRowPs(count);
		if (rowPsWithFrequency == null)
			return result;
		for (int rowP : rowPsWithFrequency) {
			wordFrequencyIndexStr += indexStr.get(rowP);
			ArrayList<Long> tns = indexTextNums.get(rowP);
			// filter indexTextNums for duplicate entries
			ArrayList<Long> pivotTns = new ArrayList<Long>();
			for (Long tn : tns) {
				boolean alreadyIn = false;
				for (Long l : pivotTns)
					if (l.longValue() == tn.longValue())
						alreadyIn = true;
				if (!alreadyIn) {
					// Text numbers are deduplicated only here. With [5, 5] the line reads "word,5"
					// while the word still counts as frequency 2.
					wordFrequencyIndexStr += "," + TextNumber.formatTextNumberStr(tn.longValue());
					pivotTns.add(tn);
				}
			}
			wordFrequencyIndexStr += "\n";
			// Output is split into chunks once one exceeds 10000 characters. Each line reads
			// "word,textNumber,...".
			if (wordFrequencyIndexStr.length() > 10000) {
				result.add(wordFrequencyIndexStr);
				wordFrequencyIndexStr = "";
			}
		}
		// append the rest
		if (!wordFrequencyIndexStr.isEmpty()) {
			result.add(wordFrequencyIndexStr);
		}
		return result;
	}

	/**
	 * Writes the character list, the word frequency file and one text number
	 * list file for each frequency below maxFrequency.
	 */
	public void storeToFileSystem(int maxFrequency) {
		// a) store the character list
		String charListFpath = WordIndex.getRelCharListFilePath(translationIndex);
		// Translations other than index 0 are stored below the "text/" subdirectory of the volume
		// root.
		if (translationIndex == 0)
			charListFpath = volumeRootDir + charListFpath;
		else
			charListFpath = volumeRootDir + "text/" + charListFpath;
		File charListFile = new File(charListFpath);
		// Parent directories are created only when the file does not exist yet.
		if (!charListFile.exists()) {
			String charListParentFpath = charListFpath.substring(0, charListFpath.lastIndexOf(File.separatorChar));
			File charListFileParent = new File(charListParentFpath);
			charListFileParent.mkdirs();
		}
		charIndex.writeChars(charListFile);

		// b) store the word frequency file
		String wordFrequencyFpath = WordIndex.getRelWordFrequencyFilePath(translationIndex);
		if (translationIndex == 0)
			wordFrequencyFpath = volumeRootDir + wordFrequencyFpath;
		else
			wordFrequencyFpath = volumeRootDir + "text/" + wordFrequencyFpath;
		File wordFrequencyFile = new File(wordFrequencyFpath);
		if (!wordFrequencyFile.exists()) {
			String wordFrequencyParentFpath = wordFrequencyFpath.substring(0,
					wordFrequencyFpath.lastIndexOf(File.separatorChar));
			File wordFrequencyFileParent = new File(wordFrequencyParentFpath);
			wordFrequencyFileParent.mkdirs();
		}

		long startTime = System.currentTimeMillis();
		System.out.println("storeToFileSystem - 1: create word frequency file. Time: " + startTime);

		// collect the word frequency lines in chunks of about 10,000 chars.
		Vector<String> wordCountIndexStrs = new Vector<String>();
		String wordCountIndexStr = "";
		for (int i = 0; i < indexStr.size(); i++) {
			// The frequency is the number of stored text numbers, so repeats within one verse
			// count. A word occurring twice in verse 5 gets count 2.
			wordCountIndexStr += indexStr.get(i) + "," + indexTextNums.get(i).size() + "\n";
			if (wordCountIndexStr.length() > 10000) {
				wordCountIndexStrs.add(wordCountIndexStr);
				wordCountIndexStr = "";
			}
		}
		// The last chunk is added even when it is empty.
		wordCountIndexStrs.add(wordCountIndexStr);
		TextResource.setContents(wordFrequencyFile, wordCountIndexStrs, false);

		// c) list the indices found for each frequency
		CountIndex countIndex = new CountIndex();
		int currentCount = 0;
		for (int i = 0; i < indexStr.size(); i++)
			countIndex.insert(indexTextNums.get(i).size(), i);

		System.out.println("storeToFileSystem - 2: create text number lists");
		// for each frequency a file, datamodel: word, list of strings
		currentCount = countIndex.getNextLargerCountEntry(0);
		// No file is written for counts of maxFrequency or more. The loop also stops once the next
		// count is not positive.
		while (currentCount > 0 && currentCount < maxFrequency) {
			String textNumberListFpath = WordIndex.getRelTextnumberListFilePath(translationIndex, currentCount);
			if (translationIndex == 0)
				textNumberListFpath = volumeRootDir + textNumberListFpath;
			else
				textNumberListFpath = volumeRootDir + "text/" + textNumberListFpath;
			// This local list shadows the field of the same name and holds only the output chunks
			// for currentCount.
			Vector<String> indexStr = getTextNumberList(currentCount, countIndex);
			TextResource.setContents(new File(textNumberListFpath), indexStr, false);
			currentCount = countIndex.getNextLargerCountEntry(currentCount);
		}
		System.out.println("storeToFileSystem - completed. Duration: " + (System.currentTimeMillis() - startTime));
	}

}
