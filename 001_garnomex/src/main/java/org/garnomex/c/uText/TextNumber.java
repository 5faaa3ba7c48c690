/*
 * Packs a verse reference of translation, book, chapter, verse and optional sub-verse letter into
 * one long with decimal place values, and converts it to and from the "t:b:c:v" string form with
 * an optional trailing letter. Static methods do the arithmetic on raw longs, and an instance
 * wraps one such long whose setters rebuild it from its decoded parts. Parsing returns -1 on bad
 * input, and the instance setters skip negative values, so a failed parse leaves the stored number
 * as it was.
 */
package org.garnomex.c.uText;

/**
 * A text number is composed by translation index, book index, chapter index,
 * verse index and sub-verse index and stored as a long.
 */
public class TextNumber {

	/**
	 * Each field takes a fixed block of decimal places: two for the sub-verse and four each for
	 * verse, chapter and book. The factors below are therefore 100, 10^6, 10^10 and 10^14, and a
	 * translation index up to 9999 keeps the value below 10^18, within the range of a long.
	 */
	private static final long MAX_SUBVERSES = 100;
	private static final long MAX_VERSES = 10000;
	private static final long MAX_CHAPTERS = 10000;
	private static final long MAX_BOOKS = 10000;
	public static final long MAX_TRANSLATIONS = 10000;
	private static final long VERSE_FACTOR = MAX_SUBVERSES;
	private static final long CHAPTER_FACTOR = MAX_VERSES * VERSE_FACTOR;
	private static final long BOOK_FACTOR = MAX_CHAPTERS * CHAPTER_FACTOR;
	private static final long TRANSLATION_FACTOR = MAX_BOOKS * BOOK_FACTOR;
	private static final String TEXT_NUMBER_SEPARATOR = ":";

	/**
	 * Accepts either a bare long or exactly four colon-separated fields, the last of which may end
	 * in a lowercase letter a..z that maps to sub-verse 1..26. Example: "1:2:3:4b" gives 10^14 +
	 * 2*10^10 + 3*10^6 + 4*100 + 2 = 100020003000402. Any other shape, including an empty last
	 * field whose charAt throws, yields -1.
	 */
	public static long parseTextNumber(final String textNumberStr) {
		if (!textNumberStr.contains(TEXT_NUMBER_SEPARATOR)) {
			try {
				return Long.parseLong(textNumberStr);
			} catch (Exception e) {
				return -1;
			}
		}
		String[] parts = textNumberStr.split(TEXT_NUMBER_SEPARATOR);
		if (parts.length != 4)
			return -1;
		int translationIndex;
		int bookIndex;
		int chapterIndex;
		int verseIndex;
		int subVerseIndex = 0;
		try {
			translationIndex = Integer.parseInt(parts[0]);
			bookIndex = Integer.parseInt(parts[1]);
			chapterIndex = Integer.parseInt(parts[2]);
			if (isSubVerseChar(parts[3].charAt(parts[3].length() - 1))) {
				char subVerseChar = parts[3].charAt(parts[3].length() - 1);
				subVerseIndex = 1 + (subVerseChar - 'a');
				verseIndex = Integer.parseInt(parts[3].substring(0, parts[3].length() - 1));
			} else {
				verseIndex = Integer.parseInt(parts[3]);
			}
		} catch (Exception e) {
			return -1;
		}
		return TRANSLATION_FACTOR * translationIndex + BOOK_FACTOR * bookIndex + CHAPTER_FACTOR * chapterIndex
				+ VERSE_FACTOR * verseIndex + subVerseIndex;
	}

	/**
	 * Inverse of parseTextNumber: the long is split by the factors and the sub-verse letter is
	 * appended only when it is non-zero, so 100020003000402 becomes "1:2:3:4b".
	 */
	public static String formatTextNumberStr(long textNumber) {
		long translationIndex = getTranslationIndex(textNumber);
		long bookIndex = getBookIndex(textNumber);
		long chapterIndex = getChapterIndex(textNumber);
		long verseIndex = getVerseIndex(textNumber);
		char subVerseChar = getSubVerseChar(textNumber);
		// Numbers with translation, book and chapter all 0 are written as the bare long value.
		if (translationIndex == 0 && bookIndex == 0 && chapterIndex == 0) {
			return Long.toString(textNumber);
		} else if (subVerseChar == ' ') {
			return translationIndex + ":" + bookIndex + ":" + chapterIndex + ":" + verseIndex;
		} else {
			return translationIndex + ":" + bookIndex + ":" + chapterIndex + ":" + verseIndex + subVerseChar;
		}
	}

	public static char getSubVerseChar(long textNumber) {
		return getSubVerseChar(getSubVerseIndex(textNumber));
	}

	/**
	 * Index 0 means no sub-verse and is shown as a space; 1 maps to 'a', 2 to 'b' and so on.
	 */
	private static char getSubVerseChar(int subVerseIndex) {
		return (subVerseIndex == 0) ? ' ' : (char) ('a' + subVerseIndex - 1);
	}

	public static boolean isSubVerseChar(char subVerseChar) {
		return (subVerseChar >= 'a' && subVerseChar <= 'z');
	}

	private static int getSubVerseIndex(char subVerseChar) {
		return (subVerseChar == ' ') ? 0 : subVerseChar - 'a' + 1;
	}

	/**
	 * Returns the last two decimal places, e.g. 2 for 100020003000402. The getters below work the
	 * same way, taking the value modulo the next higher factor and dividing by their own factor,
	 * so the verse of that example is 402 / 100 = 4.
	 */
	private static int getSubVerseIndex(long textNumber) {
		return (int) (textNumber - VERSE_FACTOR * (textNumber / VERSE_FACTOR));
	}

	public static int getVerseIndex(long textNumber) {
		return (int) ((textNumber - CHAPTER_FACTOR * (textNumber / CHAPTER_FACTOR)) / VERSE_FACTOR);
	}

	public static int getChapterIndex(long textNumber) {
		return (int) ((textNumber - BOOK_FACTOR * (textNumber / BOOK_FACTOR)) / CHAPTER_FACTOR);
	}

	public static int getBookIndex(long textNumber) {
		return (int) ((textNumber - TRANSLATION_FACTOR * (textNumber / TRANSLATION_FACTOR)) / BOOK_FACTOR);
	}

	public static int getTranslationIndex(long textNumber) {
		return (int) (textNumber / TRANSLATION_FACTOR);
	}

	public static long getTextNumber(int translationIndex, int bookIndex, int chapterIndex, int verseIndex) {
		return TRANSLATION_FACTOR * translationIndex + BOOK_FACTOR * bookIndex + CHAPTER_FACTOR * chapterIndex
				+ VERSE_FACTOR * verseIndex;
	}

	public static long getTextNumber(int translationIndex, int bookIndex, int chapterIndex, int verseIndex,
			int subVerseIndex) {
		return TRANSLATION_FACTOR * translationIndex + BOOK_FACTOR * bookIndex + CHAPTER_FACTOR * chapterIndex
				+ VERSE_FACTOR * verseIndex + subVerseIndex;
	}

	/**
	 * Starts at 0, which formats as "0" and decodes to all indexes 0.
	 */
	private long textNumber = 0;

	public TextNumber() {
	}

	public TextNumber(long textNumber) {
		this.textNumber = textNumber;
	}

	/**
	 * A string that does not parse leaves the number at 0.
	 */
	public TextNumber(String textNumberStr) {
		setTextNumberByStr(textNumberStr);
	}

	public boolean hasSubVerseChar() {
		return getSubVerseIndex(textNumber) != 0;
	}

	public String getTextNumberStr() {
		return formatTextNumberStr(textNumber);
	}

	public long getTextNumberLong() {
		return this.textNumber;
	}

	public TextNumber getCopy() {
		TextNumber tn = new TextNumber();
		tn.setTextNumberByLong(this.getTextNumberLong());
		return tn;
	}

	@Override
	public String toString() {
		return "uText.Textnumber. " + getTextNumberStr();
	}

	// -------------------------------------------------------
	// set the numbers
	// --------------------------------------------------------

	public void setVerseNumber(String verseStr) {
		// An empty string changes nothing. A trailing lowercase letter sets the sub-verse, so
		// "12b" gives verse 12 and sub-verse 2; without a letter the sub-verse is cleared. If the
		// digits do not parse, the verse becomes 0 while translation, book and chapter are kept.
		int verseIndex = 0;
		char subVerseChar = ' ';
		int len = verseStr.length();
		if (len < 1)
			return;
		if (isSubVerseChar(verseStr.charAt(len - 1))) {
			try {
				verseIndex = Integer.parseInt(verseStr.substring(0, len - 1));
			} catch (Exception eint) {
			}
			subVerseChar = verseStr.charAt(len - 1);
			setTextNumber(getTranslationIndex(textNumber), getBookIndex(textNumber), getChapterIndex(textNumber),
					verseIndex, getSubVerseIndex(subVerseChar));
		} else {
			try {
				verseIndex = Integer.parseInt(verseStr);
			} catch (Exception eint) {
			}
			setTextNumber(getTranslationIndex(textNumber), getBookIndex(textNumber), getChapterIndex(textNumber),
					verseIndex, getSubVerseIndex(subVerseChar));
		}
	}

	/**
	 * Rebuilds the value without a sub-verse part, so setVerseIndex, setChapterIndex, setBookIndex
	 * and setTranslationIndex below all reset the sub-verse to 0.
	 */
	private void setTextNumber(int translationIndex, int bookIndex, int chapterIndex, int verseIndex) {
		textNumber = TRANSLATION_FACTOR * translationIndex + BOOK_FACTOR * bookIndex + CHAPTER_FACTOR * chapterIndex
				+ VERSE_FACTOR * verseIndex;
	}

	private void setTextNumber(int translationIndex, int bookIndex, int chapterIndex, int verseIndex,
			int subVerseIndex) {
		textNumber = TRANSLATION_FACTOR * translationIndex + BOOK_FACTOR * bookIndex + CHAPTER_FACTOR * chapterIndex
				+ VERSE_FACTOR * verseIndex + subVerseIndex;
	}

	/**
	 * Keeps translation, book, chapter and verse and replaces only the sub-verse; a space clears
	 * it and a letter maps to its position counted from 'a' = 1.
	 */
	public void setSubVerseIndex(char subVerseChar) {
		setTextNumber(getTranslationIndex(textNumber), getBookIndex(textNumber), getChapterIndex(textNumber),
				getVerseIndex(textNumber), getSubVerseIndex(subVerseChar));
	}

	public void setVerseIndex(int index) {
		setTextNumber(getTranslationIndex(textNumber), getBookIndex(textNumber), getChapterIndex(textNumber), index);
	}

	public void setChapterIndex(int index) {
		setTextNumber(getTranslationIndex(textNumber), getBookIndex(textNumber), index, getVerseIndex(textNumber));
	}

	public void setBookIndex(int index) {
		setTextNumber(getTranslationIndex(textNumber), index, getChapterIndex(textNumber), getVerseIndex(textNumber));
	}

	public void setTranslationIndex(int index) {
		setTextNumber(index, getBookIndex(textNumber), getChapterIndex(textNumber), getVerseIndex(textNumber));
	}

	public void setTextNumberByStr(String textNumberStr) {
		setTextNumberByLong(parseTextNumber(textNumberStr));
	}

	private void setTextNumberByLong(long textNumber) {
		// negative values mark parse errors and are ignored
		if (textNumber < 0)
			return;
		this.textNumber = textNumber;
	}

}
