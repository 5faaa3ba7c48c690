/*
 * Builds a Bible once in @BeforeAll from the chapter pages under examples/bible, copied into a
 * temporary volume, with tag lists marking chapters, verse numbers and two headline levels. The
 * tests then ask the loaded Bible for verses, chapter HTML, word and reference searches and the
 * verses around a position. tn builds the text number of book, chapter and verse with the same
 * first argument, 2, that is given to BibleBuilder and Bible. The last test builds its own
 * one-page volume.
 */
package org.garnomex.c.uBible;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.stream.Stream;

import org.garnomex.c.uText.HtmlTag;
import org.garnomex.c.uText.TextNumber;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Luther1545 built from the chapter pages of examples/bible: book 1 and 2 with two chapters each. */
class BibleTest {

	@TempDir
	static Path volume;
	static Bible bible;

	static Vector<HtmlTag> tags(String... tagStrs) {
		Vector<HtmlTag> ret = new Vector<HtmlTag>();
		for (String t : tagStrs)
			ret.add(new HtmlTag(t));
		return ret;
	}

	static long tn(int book, int chapter, int verse) {
		return TextNumber.getTextNumber(2, book, chapter, verse);
	}

	@BeforeAll
	static void build() throws IOException {
		Path pages = Path.of("examples/bible");
		try (Stream<Path> files = Files.walk(pages)) {
			// A Stream has no for-each, so its iterator is wrapped as an Iterable;
			// try-with-resources closes the walk.
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(p)) {
					// Relativizing each path against the pages folder keeps the folder layout
					// inside the volume.
					Files.createDirectories(volume.resolve(pages.relativize(p)).getParent());
					Files.copy(p, volume.resolve(pages.relativize(p)));
				}
		}
		// The lists are, in order: chapter marks, verse numbers, first and second level headlines,
		// then three empty lists.
		new BibleBuilder(2, volume + "/", tags("<p class=\"chapter\">"), tags("<sup class=\"versenum\">"), tags("<h1>"),
				tags("<h2>"), tags(), tags(), tags());
		bible = new Bible(2, volume + "/");
		bible.load();
	}

	@Test
	void answersVerseChapterWordSearchAndReference() {
		// With true the verse number comes first, "2 ", while the false calls at 917 and 918
		// return the bare text.
		assertEquals("2 Und das Licht fiel am Morgen auf den Garten. ", bible.getVerse(tn(1, 1, 2), true));
		String chapter = bible.getChapterHtml(tn(2, 1, 1));
		assertTrue(chapter.contains("<h3>Das zweite Buch<br>Vom Weg<br></h3><p><sup>1</sup>&nbsp;Der Weg"), chapter);
		// every file reaches the word index: "Garten" stands in both books
		Vector<String> found = bible.find("Garten", 5, 5, false);
		assertTrue(found.get(0).contains("Garten: n=3"), found.get(0));
		// Results start with the parts of the text number joined by colons: "Gen 2,1" gives
		// "2:1:2:1", so "2:2:1:1" is a hit in book 2, chapter 1, verse 1.
		assertTrue(found.get(3).startsWith("2:2:1:1\n"), found.get(3));
		String reference = bible.find("Gen 2,1", 1, 1, false).get(0);
		assertTrue(reference.startsWith("2:1:2:1\n") && reference.endsWith("Der Brunnen war tief, und das Wasser war kalt. </html>"),
				reference);
		assertEquals(2, bible.getNextChapterIndex(tn(1, 1, 1)));
	}

	@Test
	void versesAcrossChapterEndsAndReferencesToNamesWithBlanks() {
		// the verse before verse 2 is verse 1; after the last chapter of book 1 comes book 2
		String verses = bible.getVerses(tn(1, 2, 2), 1, 1, "");
		assertTrue(verses.contains("<p>1 Der Brunnen") && verses.contains("<p>1 Der Weg"), verses);
		// Book 1 has no chapter 9, so the verse comes back as an empty string.
		assertEquals("", bible.getVerse(tn(1, 9, 1), false));
		// The book name "1 Mose" holds a blank and must still be parsed as one reference, to book
		// 1, chapter 1, verse 2.
		assertTrue(bible.find("1 Mose 1,2", 1, 1, false).get(0).startsWith("2:1:1:2\n"));
	}

	@Test
	void lastVerseBeforeAHeadlineStaysUnderTheHeadlineAbove() {
		String hit = bible.find("1 Mose 2,2", 1, 1, false).get(0);
		assertTrue(hit.contains("<p>1 Das erste Buch<br />1.2 Vom Brunnen<br /></p>"), hit);
	}

	@Test
	void versesBeforeTheFirstChapterOfABookEndWithTheLastVerseOfThePreviousBook() {
		// With one verse before and none after, the first verse of book 2 is expected to be
		// preceded by the last verse of book 1.
		String verses = bible.getVerses(tn(2, 1, 1), 1, 0, "");
		assertTrue(verses.contains("<p>2 Da kamen die Hirten und tranken.</p>\n<p>1 Der Weg"), verses);
	}

	@Test
	void buildsAPageWithAnEmptyVerseTagAndLineBreaksInTheText(@TempDir Path dir) throws IOException {
		Path page = dir.resolve("html/0002/0001/0001.html");
		Files.createDirectories(page.getParent());
		Files.writeString(page, "<html>\n<body>\n<h1>Das erste Buch</h1>\n<p class=\"chapter\">1</p>\n"
				+ "<p><sup class=\"versenum\">1</sup>Am Anfang lag<br>der Garten.\n<sup class=\"versenum\">&nbsp;</sup>\n"
				+ "<sup class=\"versenum\">2</sup>Und das Licht fiel.</p>\n</body>\n</html>\n");
		new BibleBuilder(2, dir + "/", tags("<p class=\"chapter\">"), tags("<sup class=\"versenum\">"), tags("<h1>"),
				tags("<h2>"), tags(), tags(), tags());
		Bible built = new Bible(2, dir + "/");
		built.load();
		// The <br> and the line break inside verse 1 become blanks, and the verse tag holding only
		// &nbsp; adds no verse, so "Und das Licht fiel." remains verse 2.
		assertEquals("Am Anfang lag der Garten. ", built.getVerse(tn(1, 1, 1), false));
		assertEquals("Und das Licht fiel.", built.getVerse(tn(1, 1, 2), false));
	}
}
