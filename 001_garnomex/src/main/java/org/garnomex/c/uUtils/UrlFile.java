/*
 * Models one link found while mirroring a website. The constructor cleans the link text, resolves
 * it against the page it came from, guesses from its extension whether it is HTML, and checks
 * whether it lies under the crawl root. read() then downloads it, decoding HTML text with a
 * detected charset and copying anything else byte by byte, and stores it at a path built from the
 * host and URL path under a local directory. After read(), embeddedURLs parses the held text for
 * href and src values and returns child objects only for URLs the shared UrlIndex reports as new,
 * so a shared index keeps each absolute URL from being returned twice.
 */
package org.garnomex.c.uUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Vector;

import static org.garnomex.c.uUtils.TextResource.closeQuietly;

import org.garnomex.c.uText.HtmlTag;

public class UrlFile {

	private final String urlRoot;
	private final String urlString;
	/**
	 * The link resolved against the parent page; it serves as the download address, the source of
	 * the file path and the key in the shared index.
	 */
	private final String urlAbsolute;
	private final String fileSystemRoot;
	private final boolean isHypertext;
	private final boolean isPartOfBranch;
	/**
	 * Stays null unless the hypertext path of read() runs; that path leaves the decoded page, the
	 * head of content found not to be HTML, or an error text, and embeddedURLs parses whatever is
	 * held here.
	 */
	private String text;
	private UrlIndex referenceIndex;


	private static String urlAbsolutePath2fileSystemPath(String urlPath, String fileSystemRoot) {
		String[] urlElements = urlPath.split("/");
		String ret = "";
		if (urlElements[0].equalsIgnoreCase("http:") | urlElements[0].equalsIgnoreCase("https:")) {
			ret = fileSystemRoot;
			// The trailing separator is dropped so joining segments does not double it.
			if (ret.endsWith(File.separator))
				ret = fileSystemRoot.substring(0, ret.length() - 1);
			String base = ret + File.separator;
			// Element 0 is the scheme and element 1 the empty text between the two slashes, so the
			// host starts at 2.
			for (int i = 2; i < urlElements.length; i++)
				ret = ret + File.separator + urlElements[i];
			if (!isWithin(ret.replace('?', '_'), base))
				ret = fileSystemRoot + File.separator + "pathDefinitionError" + File.separator
						+ System.currentTimeMillis();
		} else {
			ret = fileSystemRoot + File.separator + "pathDefinitionError" + File.separator
					+ System.currentTimeMillis();
		}
		return ret.replace('?', '_');
	}

	/**
	 * Path.startsWith compares whole name elements, so "/database" is not within "/data"; a string
	 * that cannot be parsed as a path counts as outside.
	 */
	private static boolean isWithin(String path, String base) {
		try {
			Path basePath = Paths.get(base).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	private static String urlRelativePath2urlAbsolutePath(String urlPath, String urlParent) {
		String[] urlElements = urlPath.split("/");
		if (urlElements.length < 1)
			return urlParent;
		if (urlElements[0].equalsIgnoreCase("http:") | urlElements[0].equalsIgnoreCase("https:")
				| urlParent.isEmpty()) {
			return urlPath;

		} else if (urlPath.startsWith("//")) {
			String ret = "http:" + urlPath;
			return ret;

		} else if (urlPath.startsWith("/")) {
			// Wurzel extrahieren. 0 = protocoll, 1 = "", 2 - domain website, ab 3 = extras.
			String[] urlParentElements = urlParent.split("/");
			String ret = "";
			// A parent without a host part leaves the prefix empty, so the result is only the
			// path.
			if (urlParentElements.length > 2)
				ret = urlParentElements[0] + "//" + urlParentElements[2];
			for (int k = 1; k < urlElements.length; k++) {
				String e = urlElements[k];
				if (!e.equalsIgnoreCase(".")) {
					ret = ret + "/" + e;
				}
			}
			return ret;

		} else { // the difficult case !
			String[] urlParentElements = urlParent.split("/", -1);

			// how many levels are up?
			int skip = 0;
			// Only leading ".." segments count; later ones are appended unchanged.
			while ((skip < urlElements.length) && (urlElements[skip].equalsIgnoreCase("..")))
				skip++;

			// create the path.
			String ret = urlParentElements[0]; // with protocoll
			for (int i = 1; i < (urlParentElements.length - 1 - skip); i++)
				ret = ret + "/" + urlParentElements[i];
			for (int i = skip; i < urlElements.length; i++)
				if (!urlElements[i].equalsIgnoreCase(".")) {
					ret = ret + "/" + urlElements[i];
				}
			return ret;
		}
	}

	/**
	 * Needs read() to have filled text first. The href value is preferred over src; each value is
	 * cleaned and resolved against this URL through a new UrlFile that receives levelsUp, and is
	 * kept only if the index reports its absolute URL as new, a call that also records it, so
	 * later calls on any object sharing the index skip it.
	 */
	public Vector<UrlFile> embeddedURLs(int levelsUp) {
		Vector<UrlFile> ret = new Vector<UrlFile>();
		if (text == null || text.isEmpty())
			return ret;
		HtmlTag rootTag = HtmlFormat.parseHtml(text, false, null, urlString);
		Vector<XmlTag> tags = rootTag.getBranchTags();
		for (XmlTag t : tags) {
			String urlStr = "";
			String qualifier = "";
			if (t.containsAttr("href")) {
				qualifier = "href";
				urlStr = t.getValueFor("href");
			} else if (t.containsAttr("src")) {
				qualifier = "src";
				urlStr = t.getValueFor("src");
			}
			urlStr = removeQuotesLineBreaksAndSearchPortEtc(urlStr, false);
			// A quoted "#top" is cut to a lone '"' by the anchor removal, which this check
			// filters, as it filters tags without href or src, whose urlStr stays empty.
			if (!urlStr.isEmpty() & !urlStr.startsWith("#") & !urlStr.startsWith("\"") & !urlStr.startsWith("mailto:")
					& !urlStr.startsWith("news:") & !urlStr.startsWith("file:")) {
				UrlFile newUrlFile = new UrlFile(urlRoot, urlAbsolute, urlStr, qualifier, fileSystemRoot,
						referenceIndex, levelsUp);
				if (referenceIndex.isNew(newUrlFile.getUrlAbsolute()))
					ret.add(newUrlFile);
			}
		}
		return ret;
	}

	public String toString() {
		return "org.garnomex.j.urlCrawler.UrlFile " + urlAbsolute + ", " + (isHypertext ? "html" : "res");
	}

	/**
	 * HTML candidates fall back to a raw byte copy when their head shows no HTML marker; the
	 * result is "" on success, else an info or error text.
	 */
	public String read() {
		if (isHypertext) {
			String ret = readHTMLResource();
			if (ret.equalsIgnoreCase("binary"))
				return readResource();
			return ret;
		} else {
			return readResource();
		}
	}

	/**
	 * Like readResource, but assumes to operate on HTML content. The encoding is
	 * not known, so the head of the stream is first read with a default charset,
	 * checked for HTML markers and parsed for a charset declaration. Then the
	 * stream is read again with the charset found.
	 * 
	 * @return "binary" if the content is not recognized as HTML, an error text on
	 *         failure, else an empty String.
	 */
	private String readHTMLResource() {
		URL urlToRead;
		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}
		text = "";
		BufferedReader in = null;
		try {
			String defaultCharsetNameWeb = "iso-8859-1";
			String detectedCharsetName = "";
			String usedCharsetName = "";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			System.out.println("UrlFile. Opening stream: " + urlToRead.getPath());

			boolean binaryCheckPerformed = false;
			boolean charsetCheckPerformed = false;
			while (!binaryCheckPerformed) {
				String inputLine = in.readLine();
				if (inputLine != null)
					text = text + inputLine + "\n";
				// Tests once more than 500 chars are buffered or the stream ends; a head without
				// "<!doctype html", "<html" or "<script" is treated as binary.
				if ((text.length() > 500) | (inputLine == null)) {
					String textLow = text.toLowerCase();
					binaryCheckPerformed = ((textLow.indexOf("<!doctype html") >= 0)
							| (textLow.indexOf("<html") >= 0) | (textLow.indexOf("<script") >= 0));
					if (binaryCheckPerformed == false) {
						closeQuietly(in);
						return "binary";
					}
				}
			}
			in.close();

			// Now repeat to get the charset. Start with the read text, only.

			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			// This pass appends to the head already buffered, so the text usually passes 500 chars
			// after one more line and the charset search covers the first head plus that line.
			while (!charsetCheckPerformed) {
				String inputLine = in.readLine();
				if (inputLine != null)
					text = text + inputLine + "\n";
				if ((text.length() > 500) | (inputLine == null)) {
					charsetCheckPerformed = true;
					String textLower = text.toLowerCase(Locale.US);
					String charsetKey = "charset=";
					detectedCharsetName = "";
					// When "charset=" is absent, indexOf gives -1, so posCharset is one below the
					// key length and the test below skips parsing.
					int posCharset = textLower.indexOf(charsetKey) + charsetKey.length();
					if (posCharset >= charsetKey.length()) {
						int start = posCharset;
						if ((start < text.length()) && ((text.charAt(start) == '\"') || (text.charAt(start) == '\'')))
							start++;
						char ch = (start < text.length()) ? text.charAt(start) : '>';
						// The name ends at a quote or '>' after an opening quote, if any; for
						// example, charset=utf-8"> and charset="utf-8"> yield "utf-8".
						while ((start < text.length()) && (ch != '\"') && (ch != '\'') && (ch != '>')) {
							detectedCharsetName = detectedCharsetName + ch;
							start++;
							ch = (start < text.length()) ? text.charAt(start) : '>';
						}
					}
					if (!detectedCharsetName.isEmpty())
						usedCharsetName = detectedCharsetName;
					else
						usedCharsetName = defaultCharsetNameWeb;
				}
			}

			in.close();

			// Read the full content with the charset found.

			text = "";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), usedCharsetName));
			// The third pass rereads the whole resource from the start in the chosen charset,
			// replacing the head.
			String inputLine = in.readLine();
			while (inputLine != null) {
				text = text + inputLine + "\n";
				inputLine = in.readLine();
			}
			in.close();
		} catch (IOException e) {
			closeQuietly(in);
			text = text + " #ERROR: raised exception while reading '" + urlAbsolute + "': " + e.toString();
			return text;
		}

		// Process the HTML special encodings, like &auml;, chunk by chunk.
		Vector<String> txts = new Vector<String>();
		// Entity decoding runs on 50000-char chunks; when the last '&' before a chunk's end has no
		// ';' after it, the chunk ends at that '&' so an entity is not split. With '&' at 49995
		// and no ';' in 49995..49999, the first chunk is [0, 49995) and the next ends at 99995;
		// amp > chunkStart keeps every chunk non-empty.
		int chunk = 50000;
		int chunkStart = 0;
		int chunkEnd = (chunk < text.length()) ? chunk : text.length();
		while (chunkStart < text.length()) {
			int amp = text.lastIndexOf('&', chunkEnd - 1);
			if ((chunkEnd < text.length()) && (amp > chunkStart) && (text.lastIndexOf(';', chunkEnd - 1) < amp))
				chunkEnd = amp;
			String thisChunk = text.substring(chunkStart, chunkEnd);
			txts.add(HtmlFormat.undoSpecialEncodingsToUTF8(thisChunk));
			chunkStart = chunkEnd;
			chunkEnd = (chunkEnd + chunk < text.length()) ? chunkEnd + chunk : text.length();
		}
		text = "";
		for (String txt : txts)
			text = text + txt;
		// write out
		TextResource.setContents(new File(getFileSystemLocation()), text, false);
		return "";
	}

	private String readResource() {
		return readTreeResource(urlAbsolute, fileSystemRoot);
	}

	/**
	 * Static so a URL can be saved without building a UrlFile; the target follows the same mapping
	 * as getFileSystemLocation.
	 */
	public static String readTreeResource(String urlAbsolute, String fileSystemRoot) {
		String fileSystemLocation = urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
		return readSingleResource(urlAbsolute, fileSystemLocation);
	}

	/**
	 * Copies byte by byte and returns "" on success. URLs containing "()" are skipped, an existing
	 * file is not overwritten, missing parent directories are created, and a failed copy deletes
	 * the partial file; each of these cases returns an info or error text instead.
	 */
	public static String readSingleResource(String urlAbsolute, String fileSystemLocation) {
		String text = "";
		if (urlAbsolute.indexOf("()") >= 0) {
			text = "#INFO: skipped resource function: " + urlAbsolute;
			return text;
		}
		URL urlToRead;
		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}
		InputStream urlstream;
		try {
			urlstream = urlToRead.openStream();
		} catch (Exception e) {
			text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}
		File out = new File(fileSystemLocation);

		// Checked after the stream opens, so an unreachable URL reports an error even when the
		// file exists.
		if (out.exists()) {
			closeQuietly(urlstream);
			text = "#info: resource was already read, will not replace " + urlAbsolute;
			return text;
		}
		if (!(new File(fileSystemLocation).getParentFile().exists()))
			(new File(fileSystemLocation).getParentFile()).mkdirs();
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(out);
		} catch (Exception e) {
			closeQuietly(urlstream);
			text = "#ERROR: couldn't initialize output file: " + fileSystemLocation;
			return text;
		}
		try {
			int i = urlstream.read();
			while (i >= 0) {
				outStream.write(i);
				i = urlstream.read();
			}
			urlstream.close();
			outStream.close();
		} catch (Exception e) {
			closeQuietly(urlstream);
			closeQuietly(outStream);
			out.delete();
			text = "#ERROR: couldn't write output file: " + fileSystemLocation;
			return text;
		}
		text = "";
		return text;
	}

	/**
	 * Joins lines, cuts from the first '#', and strips one pair of matching quotes; a quoted value
	 * returns right after unquoting, so the '?' cut requested by removeSearchPort applies only to
	 * unquoted text. "'a.html'" gives "a.html", and "b.php?x=1" with the flag gives "b.php".
	 */
	private static String removeQuotesLineBreaksAndSearchPortEtc(String s, boolean removeSearchPort) {
		// remove line breaks
		while (s.indexOf('\n') >= 0)
			s = s.split("\n", 2)[0] + s.split("\n", 2)[1];
		// remove anker.
		if (s.contains("#"))
			s = s.substring(0, s.indexOf("#"));
		// remove quotes
		if (s.startsWith("'") & s.endsWith("'") & (s.length() > 1)) {
			return s.substring(1, s.length() - 1);
		} else if (s.startsWith("\"") & s.endsWith("\"") & (s.length() > 1)) {
			return s.substring(1, s.length() - 1);
		} else {
			// remove the search extension, if requested
			if (removeSearchPort & s.indexOf('?') >= 0) {
				s = s.substring(0, s.indexOf('?'));
			}
			return s;
		}
	}

	private String urlToBranch(String url, int levelsUp) {
		String[] urlParts = url.split("/", -1);
		if (urlParts.length < 2)
			return url;
		String ret = "";
		for (int i = 0; i < (urlParts.length - 1 - levelsUp); i++)
			ret = ret + urlParts[i] + "/";
		return ret;
	}

	/**
	 * Root and parent lose their query part but the link does not, so "page.php?id=1" keeps its
	 * query in urlAbsolute and, with '?' as '_', in the stored file name.
	 */
	public UrlFile(String urlRoot, String urlParent, String url, String qualifier, String fileSystemRoot,
			UrlIndex referenceIndex, int levelsUp) {
		this.urlRoot = removeQuotesLineBreaksAndSearchPortEtc(urlRoot, true);

		this.urlString = removeQuotesLineBreaksAndSearchPortEtc(url, false);
		// check target for hypertext
		String extension = "";
		int lastDot = urlString.lastIndexOf('.');
		int lastSlash = urlString.lastIndexOf('/');
		// An extension needs a dot after the last '/' that is neither the first nor the last char.
		if ((lastDot > 0) & (lastDot < (urlString.length()-1)) & (lastDot > lastSlash))
			extension = urlString.substring(lastDot + 1);
		// Extensionless links such as "dir/" count as hypertext, as do the listed extensions and
		// any extension holding '&', e.g. "php?a=1&b=2" from "index.php?a=1&b=2"; a src attribute
		// always marks a resource.
		isHypertext = (extension.equalsIgnoreCase("htm") | extension.equalsIgnoreCase("html")
				| extension.equalsIgnoreCase("asp") | extension.equalsIgnoreCase("php")
				| (extension.indexOf('&') >= 0) | extension.isEmpty()) & !qualifier.equalsIgnoreCase("src");
		this.urlAbsolute = urlRelativePath2urlAbsolutePath(urlString, removeQuotesLineBreaksAndSearchPortEtc(urlParent, true));
		this.fileSystemRoot = fileSystemRoot;
		this.referenceIndex = referenceIndex;
		// In the branch when this URL's directory starts with the root's directory taken levelsUp
		// levels higher.
		this.isPartOfBranch = urlToBranch(urlAbsolute, 0).startsWith(urlToBranch(this.urlRoot, levelsUp)) ;
	}

	public static String getFileSystemLocation(String urlAbsolute, String fileSystemRoot) {
		return urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
	}

	public String getFileSystemLocation() {
		return urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
	}

	public String getUrlAbsolute() {
		return urlAbsolute;
	}

	public boolean isHypertext() {
		return isHypertext;
	}

	public boolean isPartOfBranch() {
		return isPartOfBranch;
	}

}
