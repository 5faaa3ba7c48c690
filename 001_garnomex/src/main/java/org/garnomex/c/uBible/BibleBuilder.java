package org.garnomex.c.uBible;

import java.util.Vector;

import org.garnomex.c.uText.BookBuilder;
import org.garnomex.c.uText.HtmlTag;

/**
 * Builds the book text of one translation; creating an instance does all the work.
 */
class BibleBuilder {

	/** the tags allowed to be kept for an text that is no full html */
	private final static String[] tagToTakeForTextW = { "b", "i", "em", "br", "hr", "strong" };
	/** the tags allowed to be kept for an text that is no full html, e.g. EÜ */
	private final static String[] tagToTakeForTextP = { "b", "i", "em", "br", "hr", "strong", "p" };

	private final static int MAX_FREQUENCY = 1000;

	private final BookBuilder book;

	/** The tags that should be kept when making the plain text. */
	private final String[] tagsToTakeForText;

	/**
	 * the markers in the text that are to be taken as marker for the beginning of
	 * an new paragraph
	 */
	private final String[] tagsToTakeFromText;

	private final BibleTranslation bt;

	/**
	 * Create a builder and build the book immediately.
	 * 
	 * @param translationIndex ID of this bible translation
	 * @param volumeRootDir the root directory of the bible volume.
	 * @param cnums the chapter number tags
	 * @param vnums the verse number tags
	 * @param h1s the headline tags of level 1
	 * @param h2s the headline tags of level 2
	 * @param h3s the headline tags of level 3
	 * @param h4s the headline tags of level 4
	 * @param h5s the headline tags of level 5
	 */
	public BibleBuilder(int translationIndex, String volumeRootDir, Vector<HtmlTag> cnums, Vector<HtmlTag> vnums,
			Vector<HtmlTag> h1s, Vector<HtmlTag> h2s, Vector<HtmlTag> h3s, Vector<HtmlTag> h4s, Vector<HtmlTag> h5s) {
		this.bt = BibleTranslation.getTranslation(translationIndex);
		// The EÜ keeps paragraph tags and takes <p> and </p> as paragraph markers. Every other
		// translation drops p and passes no paragraph markers.
		this.tagsToTakeForText = (bt.equals(BibleTranslation.Einheitsuebersetzung)) ? tagToTakeForTextP
				: tagToTakeForTextW;
		this.tagsToTakeFromText = (bt.equals(BibleTranslation.Einheitsuebersetzung)) ? new String[] { "<p>", "</p>" }
				: null;
		this.book = new BookBuilder(bt.getLocale(), translationIndex, volumeRootDir, tagsToTakeForText,
				tagsToTakeFromText, cnums, vnums, h1s, h2s, h3s, h4s, h5s);
		// The whole book is built inside this constructor. Sub-verse and multi-verse handling come
		// from the translation; MAX_FREQUENCY is the same for all translations.
		this.book.buildBook(true, bt.allowsSubVerses(), bt.allowsMultipleVersesPerTag(), MAX_FREQUENCY);
	}

}
