package org.garnomex.examples;

import org.garnomex.c.uUtils.UrlFile;
import org.garnomex.c.uUtils.UrlIndex;

/**
 * Saves a web page below a folder as &lt;host&gt;/&lt;path&gt; and lists its links.
 * 
 * Arguments: the page's URL, the folder.
 */
public class UrlMirrorExample {

	public static void main(String[] args) {
		UrlIndex index = new UrlIndex();
		UrlFile page = new UrlFile(args[0], "", args[0], "href", args[1], index, 0);
		index.isNew(page.getUrlAbsolute());
		System.out.println("read " + page.getUrlAbsolute() + ": '" + page.read() + "' -> " + page.getFileSystemLocation());
		for (UrlFile link : page.embeddedURLs(0))
			System.out.println("link " + link.getUrlAbsolute() + (link.isHypertext() ? " (page" : " (resource")
					+ (link.isPartOfBranch() ? ", in branch) -> " : ") -> ") + link.getFileSystemLocation());
	}
}
