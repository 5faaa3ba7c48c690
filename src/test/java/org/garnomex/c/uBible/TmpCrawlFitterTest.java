/*
 * Runs TmpCrawlFitter.main with its standard output captured, then checks the printed
 * tab-separated list: its line count and its first and last lines.
 */
package org.garnomex.c.uBible;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TmpCrawlFitterTest {

	@Test
	void mainPrintsTheBookPageAndCodeList() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			TmpCrawlFitter.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main still leaves later tests printing to the
			// real console.
			System.setOut(out);
		}
		// \R splits on any line break, so the count does not depend on the platform's line
		// separator.
		String[] lines = buf.toString(StandardCharsets.UTF_8).split("\\R");
		assertEquals(1410, lines.length);
		assertEquals("PENTATEUCO\t0\t00", lines[0]);
		assertEquals("APOCALIPSE DE SÃO JOÃO\t22\t135", lines[1409]);
	}
}
