/*
 * Checks that BibleTranslation converts verse numbers between a translation's own numbering and
 * the common EU numbering, and that a book abbreviation, with or without a following chapter,
 * yields a book index.
 */
package org.garnomex.c.uBible;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.garnomex.c.uText.TextNumber;
import org.junit.jupiter.api.Test;

class BibleTranslationTest {

	@Test
	void psalmsRenumberOnlyFromVulgataNumberingAndAcronymsFindTheirBook() {
		long euPs23 = TextNumber.getTextNumber(4, 19, 23, 1);
		assertEquals(euPs23, BibleTranslation.Luther1545.getEUtextNumber(TextNumber.getTextNumber(2, 19, 23, 1)));
		// The Vulgata's chapter 22 and Luther's chapter 23 of book 19 must give the same EU
		// number.
		assertEquals(euPs23, BibleTranslation.Vulgata.getEUtextNumber(TextNumber.getTextNumber(1, 19, 22, 1)));
		assertEquals(TextNumber.getTextNumber(6, 19, 23, 1), BibleTranslation.ceItaliana.getTransTextNumber(euPs23));
		assertEquals(76, BibleTranslation.Luther1545.bookIndex("Offb 22"));
		assertEquals(76, BibleTranslation.Neg1979.getBookIndex("Offb"));
		assertEquals(42, BibleTranslation.Vulgata.bookIndex("Tob 1"));
	}
}
