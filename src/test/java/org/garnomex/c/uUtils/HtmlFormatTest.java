/*
 * Runs HtmlFormat.main on a file and on a folder and checks what it writes: indented markup, an
 * excluded tag that is dropped, a selection of tags, and a combined page for the folder. It also
 * checks the plainText and formatHtml helpers.
 */
package org.garnomex.c.uUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlFormatTest {

	@Test
	void mainFormatsFileAndFolderAndDropsExcludedTag(@TempDir Path dir) throws Exception {
		Path site = dir.resolve("site");
		Files.createDirectories(site.resolve("sub"));
		Files.writeString(site.resolve("a.html"), "<html><body><div class=\"nav\"><a href=\"x.html\">Nav</a></div>\n"
				+ "<p>Ein <b>Absatz</b> hier.<br>Mehr.</p>\n</body></html>");
		Files.writeString(site.resolve("sub/b.html"), "<html><body><p>Zwei</p></body></html>");

		HtmlFormat.main(new String[] { site.resolve("a.html").toString() });
		assertEquals("<html>\n  <body>\n    <div class=\"nav\">\n      <a href=\"x.html\">Nav</a>\n    </div>\n"
				+ "    <p>Ein <b>Absatz</b> hier.<br>Mehr.</p>\n  </body>\n</html>\n",
				Files.readString(dir.resolve("site/a.html.formatted.html")));

		// A folder gives a mirrored folder <folder>.formatted.html plus one page
		// <folder>.all.html, and -x drops the given tag together with its content.
		HtmlFormat.main(new String[] { site.toString(), "-x<div class=\"nav\">" });
		String a = Files.readString(dir.resolve("site.formatted.html/a.html"));
		assertTrue(!a.contains("nav") && a.contains("<p>Ein <b>Absatz</b> hier.<br>Mehr.</p>"), a);
		assertTrue(Files.readString(dir.resolve("site.formatted.html/sub/b.html")).contains("    <p>Zwei</p>\n"));
		assertTrue(Files.readString(dir.resolve("site.all.html")).contains("Zwei"));
	}

	@Test
	void selectionPassesComments(@TempDir Path dir) throws Exception {
		Path page = dir.resolve("c.html");
		Files.writeString(page, "<html><body><!-- c --><h2>Kopf</h2><div><p>Text</p></div></body></html>");
		// -u: keeps only the listed tags and the comment, each on its own unindented line, without
		// the div that held p.
		HtmlFormat.main(new String[] { page.toString(), "-u:p,h2" });
		assertEquals("<!-- c -->\n<h2>Kopf</h2>\n<p>Text</p>\n",
				Files.readString(dir.resolve("c.html.formatted.html")));
	}

	@Test
	void keepsAllTopLevelTags() {
		assertEquals("x and y", HtmlFormat.plainText("<b>x</b> and <i>y</i>").trim());
		String html = "<!-- c --><html><body><p>Text</p></body></html>";
		assertTrue(HtmlFormat.formatHtml(HtmlFormat.parseHtml(html, false, null, ""), null, null, null, null, 80,
				false, false).contains("<p>Text</p>"));
	}
}
