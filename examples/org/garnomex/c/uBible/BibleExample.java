package org.garnomex.c.uBible;

import java.util.Vector;

import org.garnomex.c.uText.HtmlTag;
import org.garnomex.c.uText.TextNumber;

/**
 * Builds the translation Luther1545 (index 2) from the html chapter pages below
 * &lt;volume&gt;/html/0002/ (book/chapter.html, see examples/bible) and reads it. In the package
 * of BibleBuilder, which is package-private.
 * 
 * Arguments: volume root folder (ending with "/"), a search (words or a passage like "1 Mose
 * 1,2").
 */
public class BibleExample {

	private static Vector<HtmlTag> tags(String... tagStrs) {
		Vector<HtmlTag> ret = new Vector<HtmlTag>();
		for (String t : tagStrs)
			ret.add(new HtmlTag(t));
		return ret;
	}

	public static void main(String[] args) {
		String volume = args[0];
		new BibleBuilder(2, volume, tags("<p class=\"chapter\">"), tags("<sup class=\"versenum\">"), tags("<h1>"),
				tags("<h2>"), tags(), tags(), tags());
		Bible bible = new Bible(2, volume);
		bible.load();
		long verse = TextNumber.getTextNumber(2, 1, 1, 2);
		System.out.println("Verse 1 Mose 1,2: " + bible.getVerse(verse, true));
		System.out.println(bible.getChapterHtml(verse));
		System.out.println("Next chapter: " + bible.getNextChapterIndex(verse));
		for (String found : bible.find(args[1], 5, 5, true))
			System.out.println(found);
	}
}
