package org.garnomex.c.uBible;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uText.Book;
import org.garnomex.c.uText.TableOfContents;
import org.garnomex.c.uText.TextNumber;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The Bible class represents one of the Bibles in the {@link BibleTranslation}
 * enumeration and gives access to its text as a {@link Book}.
 */
public class Bible {

	private final String volumeRootDir;

	/** Indicator that the book of this bible was created by load(). */
	private boolean bibleTranslationLoaded = false;

	/** The bible translation represented */
	private final BibleTranslation bt;
	private final Locale locale;
	private Book book;

	/**
	 * Takes a text number of any bible translation and translates it to the own
	 * translation based on the Einheitsübersetzung enumeration of the passages.
	 * 
	 * @param anyTextNum text number of any translation
	 * @return the text number in this translation
	 */
	private long translateTextNumber(long anyTextNum) {
		// A number already in this translation passes unchanged. Any other is first mapped to the
		// EÜ passage numbering and from there into this translation, so every pair of translations
		// converts through one common enumeration.
		if (TextNumber.getTranslationIndex(anyTextNum) == bt.getTranslationIndex())
			return anyTextNum;
		BibleTranslation srcBt = BibleTranslation.getTranslation(TextNumber.getTranslationIndex(anyTextNum));
		long euPassageTnum = srcBt.getEUtextNumber(anyTextNum);
		return bt.getTransTextNumber(euPassageTnum);
	}

	/**
	 * Find the next valid text number. This may also mean that the chapter number
	 * or the book must be increased. And the verse number must be reset to the
	 * first verse
	 * 
	 * @param anyTextNum a valid number
	 * @return the next text number, or -1 if there is none
	 */
	private long getNextTextNum(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return -1;
		long textNum = translateTextNumber(anyTextNum);
		long ntn = book.getNextTextNumInChapter(textNum);
		if (ntn > 0)
			return ntn;
		// Once the chapter is exhausted, a text number from a following chapter is taken and its
		// verse is reset to 1.
		ntn = book.getNextChapterTextNum(textNum, 5);
		// other chapters in the book
		if (ntn > 0) {
			TextNumber tn = new TextNumber(ntn);
			tn.setVerseIndex(1);
			return tn.getTextNumberLong();
		}
		// next book
		int bk = TextNumber.getBookIndex(textNum);
		bk = bt.getNextBookIndex(bk);
		if (bk == -1)
			return -1;
		// Past the last chapter, the walk continues at chapter 1, verse 1 of the next book; -1
		// marks the end.
		TextNumber tn = new TextNumber();
		tn.setTranslationIndex(bt.getTranslationIndex());
		tn.setBookIndex(bk);
		tn.setChapterIndex(1);
		tn.setVerseIndex(1);
		return tn.getTextNumberLong();
	}

	/**
	 * Find the previous valid text number. This may also mean that the chapter
	 * number must be decreased and the verse number set to the last verse of this
	 * chapter, or that the previous book is taken.
	 * 
	 * @param anyTextNum a valid number
	 * @return the previous text number, or -1 if there is none
	 */
	private long getPreviousTextNum(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return -1;
		long textNum = translateTextNumber(anyTextNum);
		long ntn = book.getPreviousTextNumInChapter(textNum);
		if (ntn > 0)
			return ntn;
		ntn = book.getPreviousChapterTextNum(textNum, 5);
		// other chapters in the book
		if (ntn > 0)
			return book.getLastTextNumInChapter(ntn);
		// previous book
		int tr = book.getTranslationIndex();
		// This local hides the field and is looked up from the book's translation index.
		BibleTranslation bt = BibleTranslation.getTranslation(tr);
		int bk = TextNumber.getBookIndex(textNum);
		bk = bt.getPreviousBookIndex(bk);
		if (bk == -1)
			return -1;
		TextNumber tn = new TextNumber();
		tn.setTranslationIndex(bt.getTranslationIndex());
		tn.setBookIndex(bk);
		tn.setChapterIndex(1);
		tn.setVerseIndex(1);
		long ctn = tn.getTextNumberLong();
		long nctn = book.getNextChapterTextNum(ctn, 5);
		while (nctn > 0) {
			ctn = nctn;
			nctn = book.getNextChapterTextNum(ctn, 5);
		}
		return book.getLastTextNumInChapter(ctn);
	}

	public BibleTranslation getTranslation() {
		return bt;
	}

	/**
	 * First, the translation is selected and translated if necessary. Then the
	 * verse is selected.
	 * 
	 * @param anyTextNum the passage to find.
	 * @param includeVerseNum if the verse shall include the verse number.
	 * @return the verse, or a notice that the translation is still loading
	 */
	public String getVerse(long anyTextNum, boolean includeVerseNum) {
		if (!bibleTranslationLoaded)
			return bt.getTranslationName() + " still loading ...";
		long textNum = translateTextNumber(anyTextNum);
		return book.getVerse(textNum, includeVerseNum);
	}

	/**
	 * Get a set of verses around the given textNumber, with the given count of
	 * preceding and following verses. The result includes html tags to make it
	 * look nice in an html viewer
	 * 
	 * @param anyTextNum num  the passage to find.
	 * @param preceding number of verses before the passage
	 * @param following number of verses after the passage
	 * @param stillLoadingText text appended to the bible translation name if the bible is still
	 *            being loaded.
	 * @return the html passage, including a short quotation:
	 *         "BuId Capter,Verse[.subVerse] Headlines".
	 */
	public String getVerses(long anyTextNum, int preceding, int following, String stillLoadingText) {
		if (!bibleTranslationLoaded)
			return bt.getTranslationName() + stillLoadingText;
		long textNum = translateTextNumber(anyTextNum);
		if (textNum <= 0)
			return bt.getTranslationName();
		TextNumber tnum = new TextNumber(textNum);
		// Puts this bible's translation index on the number, so all lookups below refer to this
		// book.
		tnum.setTranslationIndex(bt.getTranslationIndex());
		long tn = tnum.getTextNumberLong();
		TableOfContents toc = book.getToc();

		String ret = "";
		String hl = "";
		/* preceding context, including the passage itself */
		long tnp = tn;
		long tnpp = getPreviousTextNum(tnp);
		// This loop runs preceding + 1 times, and the first pass adds the passage itself. Each
		// verse is prepended, so the text reads in order: with preceding 2 the result is verse
		// n-2, n-1, n.
		for (int i = 0; i <= preceding; i++) {
			ret = hl + "<p>" + book.getVerse(tnp, true) + "</p>\n" + ret;
			tnp = tnpp;
			tnpp = getPreviousTextNum(tnpp);
		}
		// The quotation and headlines are prepended after the loop, so they head the whole block.
		ret = "<html><p>" + getPassageQuotation(tn) + "</p>\n<p>"
				+ toc.getHeadlines(tn, ' ', true, 0).replace("\n", "<br />\n") + "</p>" + ret;
		/* following context */
		hl = "";
		long tnf = tn;
		long tnff = getNextTextNum(tnf);
		// Starts at the verse after the passage, which was already added above, and adds exactly
		// "following" verses.
		for (int i = 0; i < following; i++) {
			ret = ret + hl + "<p>" + book.getVerse(tnff, true) + "</p>\n";
			tnf = tnff;
			tnff = getNextTextNum(tnff);
		}
		return ret + "</html>";
	}

	/**
	 * Delivers the next valid chapter index in the current book. If the end of the
	 * given number of chapters was reached, the given index is returned.
	 * 
	 * @param anyTextNum the current passage
	 * @return the next chapter index
	 */
	public int getNextChapterIndex(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return 1;
		int ci = TextNumber.getChapterIndex(anyTextNum);
		TextNumber newTn = new TextNumber(anyTextNum);
		newTn.setChapterIndex(ci + 1);
		// A chapter that does not exist comes back empty. The load check above matters here,
		// because getChapter would otherwise return a non-empty loading notice and the chapter
		// would count as present.
		String chapter = getChapter(newTn.getTextNumberLong());
		if (chapter.isEmpty())
			return ci;
		else
			return ci + 1;
	}

	/**
	 * Delivers the previous valid chapter index in the current book. If the first
	 * chapter was reached, the given index is returned.
	 * 
	 * @param anyTextNum the current passage
	 * @return the previous chapter index
	 */
	public int getPreviousChapterIndex(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return 1;
		// Lowers the number no further than 1, without asking the book whether that chapter
		// exists.
		int ret = TextNumber.getChapterIndex(anyTextNum);
		if (ret > 1)
			return ret - 1;
		else
			return ret;
	}

	/**
	 * Get the chapter of the passage in this translation.
	 * 
	 * @param anyTextNum the passage to find.
	 * @return the chapter, empty if this chapter is not in the bible.
	 */
	private String getChapter(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return bt.getTranslationName() + " still loading ...";
		long textNum = translateTextNumber(anyTextNum);
		return book.getChapter(textNum);
	}

	/**
	 * Deliver the chapter of the passage as HTML, with headlines. Attention: as
	 * all HTML tags are stripped internally this result does not match the Bible.
	 * When the Bible has paragraphs, they are now line breaks.
	 * 
	 * @param anyTextNum TextNumber
	 * @return the chapter or a marker that this chapter is not in the bible.
	 */
	public String getChapterHtml(long anyTextNum) {
		if (!bibleTranslationLoaded)
			return bt.getTranslationName() + " still loading ...";
		long textNum = translateTextNumber(anyTextNum);
		String transname = bt.getTranslationName();
		String bookname = bt.getBookName(TextNumber.getBookIndex(textNum));
		int ci = TextNumber.getChapterIndex(textNum);
		String html = "<html>\n<h1>" + transname + ":\n</h1>" + "<h2>" + bookname + " " + ci + "\n</h2>";
		String chapter = book.getChapter(textNum);
		if (chapter.isEmpty())
			return html + "<p>no such chapter</p>";
		// Each line is expected as "verseNumber text"; the split limit 2 keeps the blanks inside
		// the verse text.
		String[] text = chapter.split("\n");
		TextNumber tni = new TextNumber(textNum);
		tni.setVerseNumber("1");
		// The headlines of verse 1 go above the chapter text; headlines found per verse are placed
		// after that verse.
		String headline = book.getToc().getHeadlines(tni.getTextNumberLong(), ' ', true, 0);
		html += "\n<h3>" + headline.replace("\n", "<br>") + "</h3>" + "<p>";
		for (String line : text) {
			// A line with no blank, or one that starts with a blank, cannot be split into verse
			// number and text.
			if (line.indexOf(" ") > 0) {
				String vi = line.split(" ", 2)[0];
				tni.setVerseNumber(vi);
				headline = book.getToc().getHeadlines(tni.getTextNumberLong(), ' ', false, tni.getTextNumberLong());
				String li = line.split(" ", 2)[1];
				html += "<sup>" + vi + "</sup>&nbsp;" + li + "\n";
				if (!headline.isEmpty())
					html += "</p>\n" + "<h3>" + headline.replace("\n", "<br>") + "</h3>";
			} else
				// something went wrong ...
				html += Arrays.toString(text) + "\n";
		}
		html += "</p>\n</html>";
		return html;
	}

	/**
	 * Retrieve a given passage of the volume and make the given words bold.
	 * 
	 * @param anyTextNum an appropriate TextNumber of any translation.
	 * @param setOfWords the words to make bold
	 * @param includeVerseNum if the verse shall include the verse number.
	 * @return the formatted verse
	 */
	private String getVerseWithBoldWords(long anyTextNum, String setOfWords, boolean includeVerseNum) {
		if (!bibleTranslationLoaded)
			return bt.getTranslationName() + " still loading ...";
		long textNum = translateTextNumber(anyTextNum);
		String verseFormatted = book.getVerse(textNum, includeVerseNum);
		// The lower-case copy is only used to find positions; tags are inserted into the verse as
		// written.
		String verseFormattedLow = verseFormatted.toLowerCase(locale);
		String[] elements = setOfWords.split(" ");
		for (int k = 0; k < elements.length; k++) {
			String wordLow = elements[k].toLowerCase(locale);
			/* try to find a literal match, case-insensitive */
			int posWord = verseFormattedLow.indexOf(" " + wordLow) + 1;
			if (posWord <= 0)
				posWord = verseFormattedLow.indexOf(wordLow);
			/* now make bold approach 1 */
			if (posWord >= 0) {
				// The closing tag is inserted first, at the later position, so it cannot shift the
				// place where the opening tag goes. With posWord 4 and "god", "</b>" goes in at 7,
				// then "<b>" at 4.
				verseFormatted = ConvertText.insertAt(verseFormatted, "</b>", posWord + (wordLow.length()));
				verseFormatted = ConvertText.insertAt(verseFormatted, "<b>", posWord);
				// Rebuild the lower-case copy so its positions match the tagged verse for the next
				// word.
				verseFormattedLow = verseFormatted.toLowerCase(locale);
			} else {
				/* approach 2: try to find a lexical match */
				String wordLowLex = UFormatter.toLexical(wordLow);
				// The second attempt compares lexical forms. Positions found here refer to the
				// lexical text, not to the verse as written.
				String verseFormattedLowLex = UFormatter.toLexical(verseFormattedLow);
				posWord = verseFormattedLowLex.indexOf(" " + wordLowLex) + 1;
				if (posWord <= 0)
					posWord = verseFormattedLowLex.indexOf(wordLowLex);
				/* now make bold approach 2 */
				if (posWord >= 0) {
					String verseFormattedLex = UFormatter.toLexical(verseFormatted);
					// in verseFormatted start after the last html tag, e.g. the verse index sup tag
					int lc = verseFormatted.lastIndexOf('>');
					if (lc < 0)
						lc = 0;
					// in verseFormattedLex do the same
					int lcl = verseFormattedLex.lastIndexOf('>');
					if (lcl < 0)
						lcl = 0;
					// and put the bold around the word.
					verseFormattedLex = ConvertText.insertAt(verseFormattedLex, "</b>",
							posWord + (wordLow.length()));
					verseFormattedLex = ConvertText.insertAt(verseFormattedLex, "<b>", posWord);

					/*
					 * Now fill in the 2 tags: copy over the characters from the original
					 * verse, but at the bold begin and end position switch to copying these
					 * characters from the lexical text.
					 */
					boolean inTag = false;
					String verseFormattedLexUndo = verseFormatted.substring(0, lc);
					// Walk both texts in step. Where they agree, the verse character is kept.
					// Inside an inserted tag, the characters come from the lexical text. Where
					// they differ, the verse character is kept and the lexical text is skipped
					// ahead until both agree again. The result keeps the verse's own wording, with
					// the bold tags at the place found lexically.
					while (lc < verseFormatted.length() && lcl < verseFormattedLex.length()) {
						if (verseFormattedLex.charAt(lcl) == verseFormatted.charAt(lc)) {
							verseFormattedLexUndo = verseFormattedLexUndo + verseFormatted.charAt(lc);
							lc++;
							lcl++;
							if (lcl < verseFormattedLex.length())
								inTag = inTag || (verseFormattedLex.charAt(lcl) == '<');
						} else if (inTag == true) {
							verseFormattedLexUndo = verseFormattedLexUndo + verseFormattedLex.charAt(lcl);
							inTag = (verseFormattedLex.charAt(lcl) != '>');
							lcl++;
						} else {
							verseFormattedLexUndo = verseFormattedLexUndo + verseFormatted.charAt(lc);
							lc++;
							/*
							 * the lexical form differs here: skip the characters in the lexical
							 * text until both texts match again.
							 */
							while ((lcl < verseFormattedLex.length()) && (lc < verseFormatted.length())
									&& (verseFormattedLex.charAt(lcl) != verseFormatted.charAt(lc)))
								lcl++;
							if (lcl < verseFormattedLex.length())
								inTag = inTag || (verseFormattedLex.charAt(lcl) == '<');
						}
					}
					verseFormatted = verseFormattedLexUndo;
					verseFormattedLow = verseFormatted.toLowerCase(locale);

				}
			}
		}
		return verseFormatted;

	}

	private static String getPassageQuotation(long textNum) {
		// The book appears as its index number, not its name, e.g. "12 3,16" followed by the
		// sub-verse character.
		return TextNumber.getBookIndex(textNum) + " " + TextNumber.getChapterIndex(textNum) + ","
				+ TextNumber.getVerseIndex(textNum) + TextNumber.getSubVerseChar(textNum);
	}

	/**
	 * Utility to get a starting number from the input string.
	 * 
	 * @param verseReference a string that hopefully starts with an reference number
	 * @return the number, or -1
	 */
	private int startingInteger(String verseReference) {
		String vrl = verseReference.toLowerCase(locale).trim();
		int lc = 0;
		// Only leading digits count, so "12a" gives 12. With no leading digit, parseInt fails on
		// the empty string. A digit run too long for an int fails too. Both cases give -1.
		while ((lc < vrl.length()) && (vrl.charAt(lc) >= '0') && (vrl.charAt(lc) <= '9')) {
			lc++;
		}
		int ret;
		try {
			ret = Integer.parseInt(vrl.substring(0, lc));
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * 
	 * @param passageReference the full passage reference with book, chapter and
	 *            optional verse.
	 * @return -1 if the reference is not in the expected form, or the full
	 *         TextNumber
	 */
	private long detectTextNumber(String passageReference) {
		/* find if this can be understood as a passage */
		int lc = 0;
		// Input without any digit is not a reference and is left to the word search.
		while (lc < passageReference.length() && !Character.isDigit(passageReference.charAt(lc)))
			lc++;
		if (lc == passageReference.length())
			return -1;
		/* found a digit */
		String prs[] = passageReference.split(",", 2);
		// detect bookname: the part before the last blank, which may itself hold blanks ("1 Mose 1")
		String bav[] = prs[0].trim().split(" (?=[^ ]*$)", 2);
		if (bav.length != 2)
			return -1;
		int bookIndex = bt.bookIndex(bav[0]);
		if (bookIndex == -1)
			return -1;
		int chapterIndex = startingInteger(bav[1]);
		if (chapterIndex == -1)
			return -1;
		// Without a comma, the passage starts at verse 1.
		int verseIndex = 1;
		if (prs.length > 1) {
			verseIndex = startingInteger(prs[1]);
			if (verseIndex == -1)
				return -1;
		}
		TextNumber tn = new TextNumber();
		tn.setTranslationIndex(bt.getTranslationIndex());
		tn.setBookIndex(bookIndex);
		tn.setChapterIndex(chapterIndex);
		tn.setVerseIndex(verseIndex);
		return tn.getTextNumberLong();
	}

	/**
	 * Wortsuche im Bibel-Dokument. Ist der Suchtext eine Stellenangabe (Buch
	 * Kapitel[,Vers]), so werden die Verse ab dieser Stelle geliefert. Jedes
	 * Ergebnis enthält die TextNumber, die Stellenangabe mit Score, die
	 * Überschriften und den Vers mit fett gesetzten Suchwörtern. Kann nicht
	 * gesucht werden, wird ein Eintrag mit TextNumber 0 und einer Meldung geliefert.
	 * 
	 * @param setOfWords a search string for search in the bible text.
	 * @param maxCount max. number of verses enumerated in the results.
	 * @param maxCountHits max number of verses aimed to be in the result. May be
	 *            less than maxCount to focus the results
	 * @param includeVerseNum if the verse shall include the verse number.
	 * @return a vector of verses with highlighted words. Error message as first
	 *         element with TextNumber 0.
	 */
	public Vector<String> find(String setOfWords, int maxCount, int maxCountHits, boolean includeVerseNum) {
		if (!bibleTranslationLoaded) {
			Vector<String> ret = new Vector<String>();
			// The notice uses a zero text number prefix and an html body, the same shape as the
			// result entries below.
			ret.add("0.:0:0:0\n<html>" + bt.getTranslationName() + " still loading ...</html>");
			return ret;
		}
		/* no words given */
		if (setOfWords.isEmpty()) {
			Vector<String> ret = new Vector<String>();
			ret.add("0.:0:0:0\n<html>" + bt.getTranslationName() + " no words for search ...</html>");
			return ret;
		}
		// detect passages
		long refNumber = detectTextNumber(setOfWords);
		Vector<String> verses;
		if (refNumber >= 0) {
			verses = new Vector<String>();
			for (int i = 0; i < maxCount; i++) {
				// Entries use the "textNumber,score," form that the loop below parses, with score
				// 0, so references and word hits are formatted the same way.
				verses.add(refNumber + ",0,");
				refNumber = getNextTextNum(refNumber);
				if (refNumber < 0)
					break;
			}
		} else
			// and if not so ...
			verses = book.find(setOfWords, maxCount, maxCountHits);
		/* make formatted result */
		Vector<String> versesFormatted = new Vector<String>();
		TableOfContents toc = book.getToc();
		for (String verse : verses) {
			String ret = "";
			// Entries are split on commas, so an error message in elements[1] is cut off at its
			// first comma.
			String[] elements = verse.split(",");
			long textNum = Long.parseLong(elements[0]);
			// Text number 0 marks a notice entry rather than a verse.
			if (textNum == 0) { // error occured
				ret += "<p>" + elements[1] + "</p>";
				versesFormatted.add(TextNumber.formatTextNumberStr(textNum) + "\n<html>\n" + ret + "</html>");
			} else {
				int score = Integer.parseInt(elements[1]);
				ret = getPassageQuotation(textNum) + " [" + score + "]\n";
				String hl = toc.getHeadlines(textNum, '.', true, 0);
				ret += "<p>" + hl.replace("\n", "<br />") + "</p>";
				versesFormatted.add(TextNumber.formatTextNumberStr(textNum) + "\n<html>\n" + ret
						+ getVerseWithBoldWords(textNum, setOfWords, includeVerseNum) + "</html>");
			}
		}
		return versesFormatted;
	}

	/**
	 * 
	 * @return a numerically encoded information on the bible load process, 0 if
	 *         the book was not created yet.
	 */
	public int getLoadStatus() {
		// Before load() there is no book, so the status is 0.
		if (book != null)
			return book.getLoadStatus();
		else
			return 0;
	}

	/**
	 * Load the book of this bible translation.
	 */
	public void load() {
		// The Book is created only once. The flag is set as soon as the Book exists, so "loaded"
		// means created; load progress is read through getLoadStatus.
		if (!bibleTranslationLoaded) {
			book = new Book(locale, bt.getTranslationIndex(), this, volumeRootDir);
			bibleTranslationLoaded = true;
		}
	}

	/**
	 * 
	 * @return if the book of this bible was created by load()
	 */
	public boolean isLoaded() {
		return bibleTranslationLoaded;
	}

	/**
	 * Constructor for the bible. The text is loaded separately by load().
	 * 
	 * @param translationIndex id of bible to load.
	 * @param volumeRootDir the root directory of the bible volume.
	 */
	public Bible(int translationIndex, String volumeRootDir) {
		bt = BibleTranslation.getTranslation(translationIndex);
		// All lower-casing in this class uses this locale, so case folding follows the language of
		// the translation.
		locale = bt.getLocale();
		this.volumeRootDir = volumeRootDir;
	}

}
