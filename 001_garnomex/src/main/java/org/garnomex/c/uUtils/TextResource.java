package org.garnomex.c.uUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Helper. Methods to fetch text, resources, files etc
 */
public class TextResource {
	/**
	 * Get contents of a file as a big string. Note that this implementation asks
	 * for reading of the entire content of a file, and processing it in a string,
	 * so it should not be used for large files. This method uses {@link File}.
	 * 
	 * @param aFile       the file to read
	 * @param charSetName standard is "UTF-8", null or empty for the default
	 *                    charset
	 * @return contents is the contents of the file, returned as a string with LF
	 *         line endings; null, if the file could not be read.
	 */
	public static String getContents(File aFile, String charSetName) {
		StringBuilder contents = new StringBuilder();
		// An unknown charset name makes Charset.forName throw before the file is opened. Only
		// IOExceptions while reading map to null.
		Charset cs = (charSetName == null || charSetName.isEmpty()) ? Charset.defaultCharset()
				: Charset.forName(charSetName);

		try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), cs))) {
			String line = null;
			// readLine strips CR and LF. Each line is re-terminated with LF, so the result ends
			// with LF even when the file did not, and an empty file gives "".
			while ((line = input.readLine()) != null) {
				contents.append(line);
				contents.append("\n");
			}
		} catch (IOException ex) {
			return null;
		}

		return contents.toString();
	}

	/**
	 * Special variant of getContents providing the content parsed line by line as
	 * an arraylist. See {@link #getContents(File, String)} for a more detailed
	 * description.
	 * 
	 * @param filePath    the file path of the file.
	 * @param charSetName use UTF-8 for standard, or e.g. "iso-8859-1".
	 * @return the lines of the file; null, if the file could not be read.
	 */
	public static ArrayList<String> getLines(String filePath, String charSetName) {
		ArrayList<String> contents = new ArrayList<String>();
		// The charset rules match getContents. Line terminators are not kept in the list.
		Charset cs = (charSetName == null || charSetName.isEmpty()) ? Charset.defaultCharset()
				: Charset.forName(charSetName);

		File aFile = new File(filePath);
		try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), cs))) {
			String line = null;
			while ((line = input.readLine()) != null) {
				contents.add(line);
			}
		} catch (IOException ex) {
			return null;
		}

		return contents;
	}

	/**
	 * Load a web-resource. The head of the resource is checked for markup; if none
	 * is found, "binary" is returned. The charset is taken from a "charset=" entry
	 * in the head, if present, otherwise "iso-8859-1" is used.
	 * 
	 * @param urlAbsolute the absolute URL of the resource
	 * @return the text read, or an error message
	 */
	public static String downloadWebResource(String urlAbsolute) {
		String text = "";
		URL urlToRead = null;
		String usedCharsetName = "";
		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			return "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
		}
		// scan for encoding in the head of the file.
		BufferedReader in = null;
		try {
			String defaultCharsetNameWeb = "iso-8859-1";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			System.out.println("UrlFile. Opening stream: " + urlToRead.getPath());
			String inputLine = null, textLow = null;
			// test only the first 500 chars and not the full file for binary/charset.
			boolean binaryCheckPerformed = false;
			boolean charsetCheckPerformed = false;

			// Check, whether the file contains markup (doctype, HTML, XML or script)
			while (!binaryCheckPerformed) {
				inputLine = in.readLine();
				if (inputLine != null)
					text += inputLine + "\n";
				if (text.length() > 500 || inputLine == null) {
					textLow = text.toLowerCase();
					binaryCheckPerformed = textLow.contains("<!doctype") | textLow.contains("<html")
							| textLow.contains("<xml") | textLow.contains("<script");
					if (!binaryCheckPerformed)
						return "binary";
				}
			}
			in.close();

			// scan for charset in MetaTag
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), defaultCharsetNameWeb));
			String detectedCharsetName = "";
			while (!charsetCheckPerformed) {
				inputLine = in.readLine();
				if (inputLine != null)
					text += inputLine + "\n";
				if (text.length() > 500 || inputLine == null) {
					charsetCheckPerformed = true;
					// search for charset=iso-8859-1
					String tl = text.toLowerCase(Locale.US);
					String csID = "charset=";
					detectedCharsetName = "";
					int posCharset = tl.indexOf(csID) + csID.length();
					if (posCharset >= csID.length()) {
						if (posCharset < text.length() && (text.charAt(posCharset) == '"' || text.charAt(posCharset) == '\''))
							posCharset++;
						while (posCharset < text.length()) {
							char c = text.charAt(posCharset++);
							if (c == '"' || c == '\'' || c == '>' || c == '\n' || c == '\r')
								break;
							detectedCharsetName += c;
						}
					}
					if (!detectedCharsetName.isEmpty())
						usedCharsetName = detectedCharsetName;
					else
						usedCharsetName = defaultCharsetNameWeb;
				}
			}
			in.close();

			// really download
			text = "";
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), usedCharsetName));
			inputLine = in.readLine();
			while (inputLine != null) {
				text += inputLine + "\n";
				inputLine = in.readLine();
			}
			in.close();
		} catch (IOException e) {
			// The error is appended to whatever text was read so far, so a caller gets partial
			// content followed by the message.
			text += " #ERROR: raised exception while reading '" + urlAbsolute + "': " + e.toString();
		} finally {
			closeQuietly(in);
		}
		return text;
	}

	/**
	 * Read a text file from a URL.
	 * 
	 * @param urlAbsolute the UrlFile path to the file to load.
	 * @param charset     for web content 'ISO-8859-1' should work very well.
	 * @return the content of the file, with lines separates by LF
	 */
	public static String downloadTextResource(String urlAbsolute, String charset) {
		String text = "";
		URL urlToRead = null;
		try {
			urlToRead = new URL(urlAbsolute);
		} catch (Exception e) {
			return "#ERROR: couldn't initialize URL: '" + urlAbsolute + "'";
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(urlToRead.openStream(), charset));
			String inputLine = in.readLine();
			while (inputLine != null) {
				text += inputLine + "\n";
				inputLine = in.readLine();
			}
			in.close();
		} catch (IOException e) {
			// Unlike downloadWebResource, an error replaces any text read so far. URL and read
			// failures, including an unsupported charset, come back as text and never as an
			// exception.
			text = " #ERROR: raised exception while reading '" + urlAbsolute + "': " + e.toString();
		} finally {
			closeQuietly(in);
		}
		return text;
	}

	/**
	 * Completely load a resource file to a string. This method loads from the
	 * library/jar, where the caller is located. It does <b>not</b> load from
	 * the local file system!
	 * 
	 * Hint: Use UTF-8 or Cp1252 or 88591 for western europe.
	 * 
	 * @param caller      disambiguation
	 * @param resourceName contains the absolute Path of the resource to load.
	 * @param charsetName use "iso-8859-1" for windows text or
	 *                    "UTF-8"/"US ASCII" for web documents.
	 * @param logErrors   if logErrors then System.out.println gets used. Note,
	 *                    that the method may also return some error information in
	 *                    the contents of the string read.
	 * @return The content of the file as attached to the caller in 'resouceName'.
	 *         The file is not purged off the LF line endings.
	 */
	public static String getTextResource(Object caller, String resourceName, String charsetName, boolean logErrors) {
		final int BLOCK_SIZE = 1024;

		String textRead = "";
		InputStream inStream;
		try {
			// Class.getResourceAsStream resolves a name without a leading '/' relative to the
			// caller's package. A missing resource gives null and leaves "" as the result. Only a
			// thrown exception, such as for a null caller, produces this error text.
			inStream = caller.getClass().getResourceAsStream(resourceName);
		} catch (Exception e) {
			inStream = null;
			textRead = "### IOError: Resource not found in package: \"" + resourceName + "\".\n";
		}
		if (inStream != null) {
			/**
			 * Get length of stream. Note that inStream is exclusively used here to
			 * determine the length of the resource, and would not be able to return the
			 * entire data
			 */
			byte[] buffer = new byte[BLOCK_SIZE];
			// The first pass only counts bytes, since the size is not known in advance. The stream
			// is then reopened to fill an array of exactly that size.
			int resSize = 0;
			int readBlock = 1;
			while (readBlock > 0) {
				try {
					readBlock = inStream.read(buffer);
					if (readBlock > 0)
						resSize += readBlock;
				} catch (IOException e) {
					if (logErrors)
						System.out.println("TextResource, init. IOException: " + e.getMessage());
					readBlock = 0;
					resSize = 0;
				}
			}
			try {
				inStream.close();
			} catch (IOException e) {
				// A failed close discards the count, so the resource is reported as not found.
				resSize = 0;
			}
			if (resSize > 0) {
				/**
				 * Now read the whole data and return it as a String
				 */
				buffer = new byte[resSize];
				try {
					inStream.close();
					inStream = caller.getClass().getResourceAsStream(resourceName);
					int read = 0;
					int rb = 1;
					while (rb > 0) {
						// The last request is clamped to the bytes still missing. For 2500 bytes
						// the reads are 1024, 1024, then 452. The next request asks for 0 bytes,
						// read returns 0 and the loop ends.
						rb = inStream.read(buffer, read, read + BLOCK_SIZE > resSize ? resSize - read : BLOCK_SIZE);
						read += rb;
					}
					inStream.close();
				} catch (IOException e) {
					if (logErrors)
						System.out.println("TextResource, init. IOException: " + e.getMessage());
				}
				try {
					// With an unsupported charset the text stays "" and the failure is only
					// logged.
					textRead = new String(buffer, charsetName);
				} catch (UnsupportedEncodingException e) {
					if (logErrors)
						System.out.println("TextResource, init. Encoding error. Coder: " + charsetName + "\n"
								+ e.getMessage());
				}
			} else {
				// Also reached for a zero-length resource, so an empty file reads as this error
				// message.
				textRead = "### IOError: Resource not found in package: \"" + resourceName + "\".\n";
			}
		}
		return textRead;
	}

	/**
	 * Completely load a resource file to a string with predefined utf-8 charset and
	 * LF for newline
	 * 
	 * @param caller      disambiguation
	 * @param resourceName contains the absolute Path of the resource to load.
	 * @return The content of the file as attached to the caller in 'resouceName
	 */
	public static String getTextResource(Object caller, String resourceName) {
		// Never logs, so failures show up only as "" or an "### IOError" text.
		return getTextResource(caller, resourceName, "UTF-8", false);
	}

	/**
	 * Write the content of a string to a file. "iso-8859-1" works well for legacy
	 * html files. If the file did not exist yet, the parent directories are
	 * created, if they are missing. A file without parent path is not written.
	 * 
	 * @param aFile       the file system file. This is not a resource.
	 * @param aContents   the contents to write,
	 * @param charsetName standard is "UTF-8", empty for the default charset
	 * @param append      true to append to an existing file
	 * @return true, if the file was written.
	 */
	public static boolean setContents(File aFile, String aContents, String charsetName, boolean append) {
		if (aFile == null)
			return false;
		// A bare file name without a directory has no parent and is not written here.
		// setLargeContents does write such files.
		if (aFile.getParent() == null)
			return false;
		// Parent directories are created only for a new file. If mkdirs fails, opening the file
		// throws an IOException and the method returns false.
		if (!aFile.exists()) {
			File p = new File(aFile.getParent());
			if (!p.exists())
				p.mkdirs();
		}
		BufferedWriter output = null;
		Charset charset = (charsetName.isEmpty()) ? Charset.defaultCharset() : Charset.forName(charsetName);

		try {
			if (append) {
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile, true), charset));
				output.append(aContents);
			} else {
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile), charset));
				output.write(aContents);
			}
			output.close();
			return true;
		} catch (IOException ioe) {
			return false;
		} finally {
			closeQuietly(output);
		}
	}

	static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing more can be done here
		}
	}

	public static void setContents(File aFile, String aContents, boolean append) {
		setContents(aFile, aContents, "UTF-8", append);
	}

	/**
	 * Write a vector of lines instead of a String
	 * 
	 * @param aFile       the file system file. This is not a resource.
	 * @param aContentsV  the contents to write,
	 * @param charsetName standard is "UTF-8", empty for the default charset
	 * @param append      true to append to an existing file
	 * @param delimiter   written after each line, if not null
	 * @return true, if the file was written.
	 */
	public static boolean setLargeContents(File aFile, Vector<String> aContentsV, String charsetName, boolean append,
			String delimiter) {
		if (aFile == null)
			return false;
		if (!aFile.exists() && aFile.getParent() != null) {
			File f = new File(aFile.getParent());
			if (!f.exists()) {
				File p = new File(aFile.getParent());
				p.mkdirs();
			}
		}
		BufferedWriter output = null;
		Charset charset = (charsetName.isEmpty()) ? Charset.defaultCharset() : Charset.forName(charsetName);

		try {
			// The append flag decides between extending and truncating the file. In both branches
			// the delimiter follows every line, the last one included.
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile, append), charset));
			if (append) {
				for (String aContents : aContentsV) {
					output.append(aContents);
					if (delimiter != null)
						output.append(delimiter);
				}
			} else {
				output.write("");
				for (String aContents : aContentsV) {
					output.append(aContents);
					if (delimiter != null)
						output.append(delimiter);
				}
			}
			output.close();
			return true;
		} catch (IOException ioe) {
			return false;
		} finally {
			closeQuietly(output);
		}
	}

	public static void setContents(File aFile, Vector<String> aContents, boolean append) {
		setLargeContents(aFile, aContents, "UTF-8", append, "\n");
	}

	public static void setContents(File aFile, ArrayList<String> aContents, boolean append) {
		Vector<String> v = new Vector<String>();
		v.addAll(aContents);
		setLargeContents(aFile, v, "UTF-8", append, "\n");
	}

	/**
	 * Write a string array with lines instead of the String, separated by LF
	 * 
	 * @param aFile     the file system file. This is not a resource.
	 * @param aContents the contents to write,
	 * @param append    true to append to an existing file
	 * @return true, if the file was written.
	 */
	public static boolean setContents(File aFile, String[] aContents, boolean append) {
		if (aFile == null)
			return false;
		String strBuffer = "";
		// Lines are joined with LF and the final LF is removed, so the file gets no trailing
		// newline, unlike setLargeContents. A null line is written as "null". An empty array
		// writes "", which still truncates the file unless append is set.
		for (String line : aContents) {
			strBuffer = strBuffer + line + "\n";
		}
		if (!strBuffer.isEmpty())
			strBuffer = strBuffer.substring(0, strBuffer.length() - 1);
		return setContents(aFile, strBuffer, "UTF-8", append);
	}

	private String resourceLoaded = "";

	private final StringList textAsStringList;

	private final String[] textAsStringArray;

	/**
	 * read the document on initialization and present is as String or a
	 * line-by-line splitted String[].
	 * 
	 * @param caller      disambiguation
	 * @param resourceName contains the absolute Path of the resource to load.
	 * @param charsetName use "iso-8859-1" for windows text or
	 *                    "UTF-8"/"US ASCII" for web documents.
	 * @param logErrors   if logErrors then System.out.println gets used. Note,
	 *                    that the method may also return some error information in
	 *                    the contents of the string read.
	 */
	public TextResource(Object caller, String resourceName, String charsetName, boolean logErrors) {
		// The text is split on LF, so error messages from getTextResource appear as lines too. A
		// trailing LF gives no empty last line.
		resourceLoaded = getTextResource(caller, resourceName, charsetName, logErrors);
		textAsStringList = new StringList(resourceLoaded);
		textAsStringArray = textAsStringList.toStringArray();
	}

	/**
	 * @return is the complete text just read from the buffer.
	 */
	public String getText() {
		return resourceLoaded;
	}

	/**
	 * @return Get an StringList representation of the text to edit lines in an easy
	 *         way.
	 */
	public StringList getTextAsStringList() {
		return textAsStringList;
	}

	/**
	 * @return Get an String[] representation of the text
	 */
	public String[] getTextAsStringArray() {
		return textAsStringArray;
	}
}
