package org.garnomex.c.uText;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UrlIndex;
import org.garnomex.c.uUtils.XmlTag;

/**
 * The UrlFile handles one "file" element. This is either the URL of a web site
 * or the URL of a resource contained in the website.
 */
public class UrlFile {

	private final String urlRoot;
	private final String urlString; // as read from a href entity or the root
	// page
	private final String urlAbsolute;
	private final String fileSystemRoot;
	private final boolean isHypertext;
	private final boolean isPartOfBranch;
	private String text;
	private final UrlIndex referenceIndex;

	/**
	 * Translates an absolute path of a URL to a file system path according to the URL
	 * pattern http://domain:port/  --including file path to a file relative to the
	 * base directory (site root) fileSystemRoot
	 *
	 * @param urlPath
	 *            the absolute path of an URL starting with "http" or "https".
	 * @param fileSystemRoot
	 * 			  the directory where the domain folder shall be located
	 * @return the file path for this file.
	 */
	private static String urlAbsolutePath2fileSystemPath(String urlPath, String fileSystemRoot){
		String[] urlElements = urlPath.split("/");
		String ret = "";
		if (urlElements[0].equalsIgnoreCase("http:") || urlElements[0].equalsIgnoreCase("https:")) {
			ret = fileSystemRoot;
			// Drop a trailing separator so that joining the segments does not produce a doubled
			// separator.
			if (ret.endsWith(File.separator)) ret = fileSystemRoot.substring(0, ret.length() - 1);
			// resolve "." and ".." segments so that the path stays below the domain folder
			Vector<String> segments = new Vector<String>();
			// Start at the host element, so the domain folder is always the first segment below
			// fileSystemRoot.
			for (int i = 2; i < urlElements.length; i++) {
				// On platforms whose separator is not "/", this keeps a segment from opening a
				// further directory level.
				String segment = urlElements[i].replace(File.separatorChar, '_');
				if (segment.equals(".")) continue;
				if (segment.equals("..")) {
					if (segments.size() > 1) segments.remove(segments.size() - 1);
					continue;
				}
				segments.add(segment);
			}
			for (String segment : segments) {
				ret += File.separator + segment;
			}
		} else {
			// A path without an http or https scheme goes to a new folder named by the current
			// time in milliseconds, so such paths never share a file.
			ret = fileSystemRoot + File.separator + "pathDefinitionError" + File.separator + System.currentTimeMillis();
		}
		// finally replace the ? sign for use in file names
		return ret.replace('?','_');
	}

	/**
	 * Translates a relative path to the absolute path including domain and port.
	 * The absolute path is according to the pattern http://domain:port/ --including
	 * file path to a file relative to the
	 *
	 * @param urlPath
	 *            the relative path of an URL starting with "http" or "https" or
	 *            in the "//" form, which then will be completed with "http:", or
	 *            in the "/" form, which then will be completed with the domain and
	 *            port name of the urlParent, or with the "./" form, which then
	 *            will be used after removing " ./", or relative directories etc.,
	 *            int the no-starting-separator form, which will be added
	 *            directly after the parent's branch name.
	 * @param urlParent
	 *            the absolute path of an URL starting with "http" or "https" of
	 *            the page where the url was referenced from.
	 * @return the absolute path, starting with http or https. Must not start with
	 *         "//" or ./ or ../ or /
	 */
	private static String urlRelativePath2urlAbsolutePath(String urlPath, String urlParent){
		String[] urlElements = urlPath.split("/");
		// "/" and "///" split to an empty array, so a bare slash resolves to the parent page
		// itself.
		if (urlElements.length < 1) return urlParent;
		// case 1: already a full path
		if (urlElements[0].equalsIgnoreCase("http:") || urlElements[0].equalsIgnoreCase("https:")
				|| urlParent.isEmpty()) {
			// Parent is empty only for the root page, whose URL is taken as it stands.
			return urlPath;
			// case 2: it starts with '//'
		} else if (urlPath.startsWith("//")) {
			// A protocol-relative reference always gets "http:", even when the parent uses https.
			return "http:" + urlPath;
			// case 3: it starts with '/'
		} else if (urlPath.startsWith("/")) {
			String[] urlParentElements = urlParent.split("/");
			String ret = "";
			if (urlParentElements.length > 2) {
				ret = urlParentElements[0] + "//" + urlParentElements[2];
			}
			// Element 0 is the empty string before the leading "/". "." segments are dropped,
			// while ".." stays and is resolved later in urlAbsolutePath2fileSystemPath.
			for (int k = 1; k < urlElements.length; k++) {
				String e = urlElements[k];
				if (e.equalsIgnoreCase(".")) continue;
				ret += "/" + e;
			}
			return ret;
			// case 4: full relative path
		} else {
			String[] urlParentElements = urlParent.split("/", -1);
			// Counts leading empty elements. Since this branch excludes a leading "/", this is 0
			// for any non-empty path.
			int skip = 0;
			for (; skip < urlElements.length; skip++) {
				if (!urlElements[skip].equalsIgnoreCase("")) break;
			}
			String ret = urlParentElements[0];
			for (int i = 1; i < urlParentElements.length - 1 - skip; i++) {
				ret += "/" + urlParentElements[i];
			}
			for (int i = skip; i < urlElements.length; i++) {
				if (urlElements[i].equalsIgnoreCase(".")) continue;
				ret += "/" + urlElements[i];
			}
			return ret;
		}
	}

	/**
	 * Parses the text and reads all embedded urls. Returns these as
	 * Vector<UrlFile> of all those, which have not occurred in the urlIndex yet.
	 * 
	 * @param levelsUp
	 *            to ascend from the domain root in the parent url for the
	 *            sub-branches to be followed.
	 * @return the new embedded urls
	 */
	public Vector<UrlFile> embeddedURLs(int levelsUp) {
		Vector<UrlFile> ret = new Vector<UrlFile>();
		// Nothing to parse before readHTMLResource has filled the text.
		if (text == null || text.isEmpty()) return ret;

		HtmlTag rootTag = HtmlFormat.parseHtml(text, false, null, urlString);
		Vector<XmlTag> tags = rootTag.getBranchTags();
		for (XmlTag t : tags) {
			String url = "";
			String qualifier = "";
			// When a tag has both attributes, href wins. A tag with neither leaves url as "".
			if (t.containsAttr("href")) {
				qualifier = "href";
				url = t.getValueFor("href");
			} else if (t.containsAttr("src")) {
				qualifier = "src";
				url = t.getValueFor("src");
			}
			// remove line breaks, fragment and enclosing quotes
			url = removeQuotesLineBreaksAndSearchPortEtc(url, false);
			if ((!url.isEmpty()) & (!url.startsWith("#")) & (!url.startsWith("\"")) & (!url.startsWith("mailto:")) & (!url.startsWith("news:"))
					& (!url.startsWith("file:"))) {
				// This page's absolute URL becomes the parent for resolving the reference. The
				// root, index and levelsUp are handed on unchanged.
				UrlFile newUrlFile = new UrlFile(urlRoot, urlAbsolute, url, qualifier, fileSystemRoot, referenceIndex, levelsUp);
				// Only references whose absolute URL the shared index reports as new are returned.
				if (referenceIndex.isNew(newUrlFile.getUrlAbsolute())) ret.add(newUrlFile);
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return "org.garnomex.j.urlCrawler.UrlFile " + urlAbsolute + ", " + (isHypertext ? "html" : "res");
	}

	/**
	 * Reads the resource. If it is a hypertext, it will be stored in the file
	 * resource. In either case the resource is written to the file system.
	 * 
	 * @return an error or info string, or "" for no error.
	 */
	public String read() {
		if (isHypertext) {
			String ret = readHTMLResource();
			// The extension suggested a page, but the first bytes did not look like HTML, so the
			// content is copied as raw bytes instead.
			if (ret.equalsIgnoreCase("binary")) {
				return readResource();
			} else {
				return ret;
			}
		} else {
			return readResource();
		}
	}

	private String readHTMLResource() {
		URL urlToRead;
		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}
		text = "";

		// first check for binary content, then detect the character encoding
		BufferedReader in = null;
		try {
			// ISO-8859-1 maps every byte to one char, so decoding cannot fail while sniffing for
			// ASCII markers, whatever the real encoding is.
			String defaultCharsetNameWeb = "iso-8859-1";
			String usedCharsetName = "";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			System.out.println("UrlFile. Opening stream: " + urlToRead.getPath());
			boolean binaryCheckPerformed = false;
			boolean charsetCheckPerformed = false;
			// The stream is sampled until more than 500 chars or its end. Only then is the HTML
			// check made.
			while (!binaryCheckPerformed) {
				String inputLine = in.readLine();
				if (inputLine != null) {
					text += inputLine + "\n";
				}
				if (text.length() > 500 || inputLine == null) {
					// perform a basic check whether the header indicates a html
					// file
					String textLow = text.toLowerCase();
					// One of these exact lowercase markers must appear in the sample, otherwise
					// the resource counts as binary.
					binaryCheckPerformed = textLow.contains("<!doctype html") | textLow.contains("<html")
							| textLow.contains("<script");
					if (!binaryCheckPerformed) {
						return "binary";
					}
				}
			}
			in.close();

			// retry and read charset
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			// The second opening of the stream serves only to find the charset in the first 500 or
			// so chars.
			while (!charsetCheckPerformed) {
				String inputLine = in.readLine();
				if (inputLine != null) {
					text += inputLine + "\n";
				}
				if (text.length() > 500 || inputLine == null) {
					charsetCheckPerformed = true;
					// find the "charset=" String to afterwards detect the
					// actually used character encoding.
					String tl = text.toLowerCase(Locale.US);
					String csID = "charset=";
					String detectedCharsetName = "";
					// indexOf gives -1 when nothing is found, so posCharset is then 7, which is
					// below 8. The test below therefore means "found".
					int posCharset = tl.indexOf(csID) + csID.length();
					if (posCharset >= csID.length()) {
						// there is a "charset=" String 
						char c;
						// Chars are copied from just after "charset=" and an opening quote, if any,
						// up to the first quote, apostrophe or '>'. Example:
						// content="text/html; charset=utf-8" gives "utf-8".
						int lc = posCharset;
						if (lc < text.length() && (text.charAt(lc) == '"' || text.charAt(lc) == '\'')) lc++;
						for (; (lc < text.length())
								&& ((c = text.charAt(lc)) != '"' && c != '\'' && c != '>'); lc++) {
							detectedCharsetName += c;
						}
					}
					if (!detectedCharsetName.isEmpty()) {
						usedCharsetName = detectedCharsetName;
					} else {
						// No usable name found, so the final read falls back to ISO-8859-1.
						usedCharsetName = defaultCharsetNameWeb;
					}
				}
			}
			in.close();

			// now re-read the resource with the detected character encoding
			text = "";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), usedCharsetName));
			// The third opening decodes the whole page with the chosen charset. An unknown charset
			// name raises UnsupportedEncodingException, an IOException handled below.
			String inputLine = in.readLine();
			while (inputLine != null) {
				text += inputLine + "\n";
				inputLine = in.readLine();
			}
			in.close();

		}
		catch (IOException e) {
			// The message is appended to whatever text was read so far. Nothing is written to disk
			// on this path.
			text += " #ERROR: raised exception while reading '" + urlAbsolute + "': " + e.toString();
			return text;
		}
		finally {
			if (in != null) closeQuietly(in);
		}

		// undo special encodings within the text.
		// This process is split into chunks of 50.000 characters.
		Vector<String> txts = new Vector<String>();
		// Example: 120000 chars are converted as [0,50000), [50000,100000) and [100000,120000).
		// Empty text skips the loop and stays "".
		int chunk = 50000;
		int lc0 = 0;
		int lc1 = (chunk < text.length()) ? chunk : text.length();
		while (lc0 < text.length()) {
			int amp = text.lastIndexOf('&', lc1 - 1);
			if ((lc1 < text.length()) && (amp > lc0) && (text.lastIndexOf(';', lc1 - 1) < amp))
				lc1 = amp;
			String thisChunk = text.substring(lc0, lc1);
			txts.add(HtmlFormat.undoSpecialEncodingsToUTF8(thisChunk));
			lc0 = lc1;
			lc1 = ((lc1 + chunk) < text.length()) ? lc1 + chunk : text.length();
		}
		text = "";
		for (String txt : txts) {
			text += txt;
		}

		// write it to file
		TextResource.setContents(new File(getFileSystemLocation()), text, false);

		return "";
	}

	private String readResource() {
		return readTreeResource(urlAbsolute, fileSystemRoot);
	}
	
	/**
	 * Reads the given resource and stores it in the file system building
	 * directories as required by the leading "http://" of the resource.
	 * The fileSystemRoot must not point to a child of that directory or to
	 * the "http://" directory, and it must not lead to a locked directory / volume.
	 * 
	 * @param urlAbsolute
	 *            the absolute URL of the resource
	 * @param fileSystemRoot
	 *            the directory where the domain folder shall be located
	 * @return an error string starting with "#ERROR", info starting with "#info" or
	 * "" for no error.
	 */
	public static String readTreeResource(String urlAbsolute, String fileSystemRoot) {
		String fileSystemLocation = urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
		return readSingleResource(urlAbsolute, fileSystemLocation);
	}

	private static String readSingleResource(String urlAbsolute, String fileSystemLocation) {
		URL urlToRead;

		// exclude something like <link href="asp.net/css()?v=ozjiWWuap9dEXP2
		// xgp74eZRcbeK3sS..." rel="stylesheet">
		if (urlAbsolute.contains("()")) {
			String text = "#INFO: skipped resource function: " + urlAbsolute;
			return text;
		}

		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			String text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}

		InputStream urlstream;
		try {
			urlstream = urlToRead.openStream();
		} catch (Exception e) {
			String text = "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
			return text;
		}

		File out = new File(fileSystemLocation);
		// Existing files are never overwritten. A second crawl over the same tree reports "#info"
		// instead.
		if (out.exists()) {
			closeQuietly(urlstream);
			String text = "#info: resource was already read, will not replace " + urlAbsolute;
			return text;
		} else {
			// If the directories cannot be created, the FileOutputStream constructor fails and the
			// "#ERROR" below is returned.
			if (!(new File(fileSystemLocation)).getParentFile().exists()) {
				(new File(fileSystemLocation)).getParentFile().mkdirs();
			}
		}
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(out);
		} catch (Exception e) {
			closeQuietly(urlstream);
			String text = "#ERROR: couldn't initialize output file: " + fileSystemLocation;
			return text;
		}

		try {
			// Copies byte by byte until read() signals the end with -1.
			int i = urlstream.read();
			while (i >= 0) {
				outStream.write(i);
				i = urlstream.read();
			}
			urlstream.close();
			outStream.close();
			return "";
		} catch (Exception e) {
			closeQuietly(urlstream);
			closeQuietly(outStream);
			out.delete();
			String text = "#ERROR: couldn't write output file: " + fileSystemLocation;
			return text;
		}
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// nothing more can be done here
		}
	}

	private static String removeQuotesLineBreaksAndSearchPortEtc(String s, boolean removeSearchPort) {
		String ret = s;
		// Removes every '\n' by joining its neighbours. "a\nb" becomes "ab", and any '\r' stays.
		while (ret.indexOf('\n') >= 0) {
			ret = ret.split("\n", 2)[0] + ret.split("\n", 2)[1];
		}
		if (ret.contains("#")) {
			ret = ret.substring(0, ret.indexOf("#"));
		}
		// The length check keeps a lone quote from reaching substring(1, 0). Quoted values return
		// here, so the query cut below applies only to unquoted input.
		if (ret.startsWith("'") && ret.endsWith("'") && (ret.length() > 1)) {
			return ret.substring(1, ret.length() - 1);
		} else if (ret.startsWith("\"") && ret.endsWith("\"") && (ret.length() > 1)) {
			return ret.substring(1, ret.length() - 1);
		} else {
			// Only the part from '?' on is removed.
			if (removeSearchPort & (ret.indexOf('?') >= 0)) {
				ret = ret.substring(0, ret.indexOf('?'));
			}
			return ret;
		}
	}

	private String urlToBranch(String url, int levelsUp) {
		String[] tmp = url.split("/", -1);
		if (tmp.length < 2) {
			return url;
		} else {
			String ret = "";
			for (int i = 0; i < tmp.length - 1 - levelsUp; i++) {
				ret += tmp[i] + "/";
			}
			return ret;
		}
	}

	public UrlFile(String urlRoot, String urlParent, String url, String qualifier, String fileSystemRoot,
			UrlIndex referenceIndex, int levelsUp) {

		// The root loses its query. The reference itself keeps its query, which the extension test
		// below relies on.
		this.urlRoot = removeQuotesLineBreaksAndSearchPortEtc(urlRoot, true);
		this.urlString = removeQuotesLineBreaksAndSearchPortEtc(url, false);

		// peek into the extension of the File in order to decide if this
		// resource shall be interpreted as text at all
		String extension = "";
		// An extension exists only when the last '.' comes after the last '/' and is neither the
		// first nor the last char. "dir.v2/page" has none and therefore counts as hypertext.
		int lid = urlString.lastIndexOf('.'), lis = urlString.lastIndexOf('/');
		if ((lid > 0) & (lid > lis) & (lid < urlString.length() - 1)) {
			extension = urlString.substring(lid + 1);
		}
		// "b.php?x=1&y=2" yields the extension "php?x=1&y=2", caught by the '&' test. "b.php?x=1"
		// matches none of these tests. A src reference is never treated as hypertext.
		isHypertext = (extension.equalsIgnoreCase("htm") | extension.equalsIgnoreCase("html")
				| extension.equalsIgnoreCase("asp") | extension.equalsIgnoreCase("php") | (extension.indexOf('&') >= 0)
				| extension.isEmpty()) & (!qualifier.equalsIgnoreCase("src"));

		// The parent's query is stripped before resolving, so it cannot leak into the resolved
		// path.
		urlAbsolute = urlRelativePath2urlAbsolutePath(urlString, removeQuotesLineBreaksAndSearchPortEtc(urlParent, true));
		this.fileSystemRoot = fileSystemRoot;
		this.referenceIndex = referenceIndex;
		// The branch test compares this URL's directory with the root's directory taken levelsUp
		// levels higher.
		isPartOfBranch = urlToBranch(urlAbsolute, 0).startsWith(urlToBranch(this.urlRoot, levelsUp));

	}

	/**
	 * Provide the file system path for the given URL below the given
	 * file system root.
	 * 
	 * @param urlAbsolute
	 *            the absolute URL
	 * @param fileSystemRoot
	 *            the directory where the domain folder shall be located
	 * @return the file system path
	 */
	public static String getFileSystemLocation(String urlAbsolute, String fileSystemRoot) {
		return urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
	}

	/**
	 * Provide the file system path for this URL below the file system root.
	 * 
	 * @return the file system path
	 */
	private String getFileSystemLocation() {
		return urlAbsolutePath2fileSystemPath(urlAbsolute, fileSystemRoot);
	}

	private String getUrlAbsolute() {
		return urlAbsolute;
	}

	public boolean isHypertext() {
		return isHypertext;
	}

	public boolean isPartOfBranch() {
		return isPartOfBranch;
	}
}
