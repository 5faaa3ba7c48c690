package org.garnomex.c.uUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip files on disk: extract a zip into a directory, zip a directory tree, delete files.
 */
public class Zipper {

	/**
	 * Extract the files of a zip into a directory.
	 * 
	 * @param zipPath  the zip file
	 * @param destDir  the directory to extract to; entry paths are kept below it
	 * @param onlyName null for all entries, else only entries with this file name
	 * @param verbose  report each file extracted
	 * @return the paths of the extracted files, or one element starting with "Unzipper failed"
	 */
	public static Vector<String> unzip(String zipPath, String destDir, String onlyName, boolean verbose) {
		Vector<String> extracted = new Vector<String>();
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory()
						|| (onlyName != null && !name.equals(onlyName) && !name.endsWith("/" + onlyName)))
					continue;
				File out = new File(destDir, name);
				String base = new File(destDir).getCanonicalPath() + File.separator;
				if (!out.getCanonicalPath().startsWith(base))
					throw new IOException("Entry outside destination directory: " + name);
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
				extracted.add(out.getPath());
				if (verbose)
					System.out.println("unzipped: " + out.getPath());
			}
		} catch (IOException e) {
			extracted.removeAllElements();
			extracted.add("Unzipper failed for " + zipPath + ": " + e);
		}
		return extracted;
	}

	/**
	 * Delete the files that unzip extracted.
	 * 
	 * @param files the paths, may be null
	 */
	public static void removeExtracted(Vector<String> files) {
		if (files == null)
			return;
		for (String f : files)
			new File(f).delete();
	}

	/**
	 * Zip a directory with all files below it. The entries start with the directory's own name,
	 * e.g. "gdir/config.cfg".
	 * 
	 * @param dirPath the directory
	 * @param zipPath the zip file to write
	 * @throws IOException if reading or writing fails
	 */
	public static void zipTree(String dirPath, String zipPath) throws IOException {
		File dir = new File(dirPath);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			addToZip(zos, dir, dir.getName() + "/");
		}
	}

	private static void addToZip(ZipOutputStream zos, File dir, String entryPrefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Can not list " + dir.getPath());
		for (File f : files) {
			if (f.isDirectory())
				addToZip(zos, f, entryPrefix + f.getName() + "/");
			else {
				zos.putNextEntry(new ZipEntry(entryPrefix + f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					in.transferTo(zos);
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Delete a directory with all files below it.
	 * 
	 * @param dirPath the directory
	 */
	public static void removeAllFiles(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					removeAllFiles(f.getPath());
				else
					f.delete();
			}
		dir.delete();
	}
}
