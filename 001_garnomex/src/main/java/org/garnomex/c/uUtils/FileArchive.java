package org.garnomex.c.uUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * A utility unit to store files in a zip-archive. It also keeps the
 * uncompressed versions of the files for fast access.
 * 
 */
public class FileArchive {

  /**
   * The stored bytes are the only state kept. Content objects are converted from and to bytes on
   * each call.
   */
  private interface VFile {

    /**
     * Return the file name / location (for zip use)
     * 
     * @return file location as string.
     */
    public abstract String fileLocation();

    /**
     * Set the zip entries name of the file.
     * 
     * @param newLocation
     */
    public abstract void setFileLocation(String newLocation);

    /**
     * Use the content object and store it as bytes. The type of the content
     * object may be UImageIF or String.
     * 
     * @param content
     */
    public abstract void putContent(Object content);

    /**
     * Use the bytes to generate the content object. It is at the discretion of
     * the calling code to track the veracity of the bytes.
     * 
     * @param bytes
     */
    public abstract void putBytes(byte[] bytes);

    /**
     * Deliver the content object. Its type may vary.
     * 
     * @return The content Object of one of the allowed formats.
     */
    public abstract Object getContent();

    /**
     * Deliver the bytes as stored.
     * 
     * @return the bytes of the file.
     */
    public abstract byte[] getBytes();

  }

  /**
   * Text is kept as encoded bytes in the file's own charset, which is UTF-8 unless set otherwise.
   */
  private class TextFile implements VFile {
    byte[] bytes;
    String fileLocation;
    String charset;

    TextFile(String fileLocation) {
      this.fileLocation = fileLocation;
      this.charset = "UTF-8";
    }

    @Override
    public String fileLocation() {
      return fileLocation;
    }

    void setCharset(String charset) {
      if (charset == null) {
        return;
      }
      SortedMap<String, Charset> m = Charset.availableCharsets();
      if (m.get(charset) == null) {
        System.out.println("$ERROR FileArchive: invalid character set name: " + charset);
        return;
      }
      this.charset = charset;
      return;
    }

    @Override
    public void putContent(Object value) {
      String content = (String) value;
      try {
        bytes = content.getBytes(charset);
      } catch (UnsupportedEncodingException e) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, TextFile putContent error.",
            " #ERROR. StringFile putContent with unsupported encoding. " + fileLocation + ". Encoding: " + charset,
            this);
        // The fallback replaces this file's charset for good, so later getContent calls decode
        // with UTF-8 as well.
        charset = "UTF-8";
        try {
          bytes = content.getBytes(charset);
        } catch (UnsupportedEncodingException e1) {
          jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, TextFile putContent error.",
              " #ERROR. StringFile getBytes . Encoding: " + charset, this);
          // This is the last resort and uses the platform default charset.
          bytes = content.getBytes();
        }
      }
    }

    @Override
    public void putBytes(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public Object getContent() {
      // Missing or empty text reads as "", while an empty image reads as null.
      if (bytes == null || bytes.length == 0) {
        return "";
      }
      String s;
      try {
        s = new String(bytes, charset);
      } catch (UnsupportedEncodingException e) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, TextFile getContent error.",
            " #ERROR. StringFile putContent with unsupported encoding. " + fileLocation + ". Encoding: " + charset,
            this);
        // The platform default charset is used when the stored name cannot be decoded.
        s = new String(bytes);
      }
      return s;
    }

    @Override
    public void setFileLocation(String fileLocation) {
      this.fileLocation = fileLocation;
    }

    @Override
    public byte[] getBytes() {
      return bytes;
    }

    public String toString() {
      if (bytes == null) {
        return fileLocation + " (empty)";
      } else {
        return fileLocation + " (" + bytes.length + " bytes)";
      }
    }

  }

  /**
   * Images are kept as the bytes written by UImageIF.writeImage.
   */
  private class ImageFile implements VFile {
    byte[] bytes;
    String fileLocation;

    ImageFile(String fileLocation) {
      this.fileLocation = fileLocation;
    }

    @Override
    public String fileLocation() {
      return fileLocation;
    }

    @Override
    public void putContent(Object value) {
      UImageIF content = (UImageIF) value;
      ByteArrayOutputStream toBytes = new ByteArrayOutputStream();
      String msg = content.writeImage(toBytes);
      if (!msg.isEmpty()) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, ImageFile putContent error.", msg,
            this);
        // Four zero bytes are stored instead of null, so the entry is still written by store and
        // shows as 4 bytes.
        bytes = new byte[] { 0, 0, 0, 0 };
      } else {
        bytes = toBytes.toByteArray();
      }
    }

    @Override
    public void putBytes(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public Object getContent() {
      if (bytes == null || bytes.length == 0) {
        return null;
      }
      // The image is rebuilt from the raw bytes on every call. A null result is reported and then
      // still returned.
      UImageIF uImage = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("rawFile", bytes),
          Jack.GuiItem.IMAGE);
      if (uImage == null) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, ImageFile putContent error.",
            " #ERROR. PNGfile getContent failed read image from byte buffer. " + fileLocation, this);
      }
      return uImage;
    }

    @Override
    public void setFileLocation(String fileLocation) {
      this.fileLocation = fileLocation;
    }

    @Override
    public byte[] getBytes() {
      return bytes;
    }

    public String toString() {
      if (bytes == null) {
        return fileLocation + " (empty)";
      } else {
        return fileLocation + " (" + bytes.length + " bytes)";
      }
    }

  }

  private final Jack jack;
  private String zipFilePath;
  private String tempFilePath;
  private final ArrayList<VFile> files;
  private String charset;

  /**
   * Set up an archive for a given file location. If the location is null, the
   * path is left unset and can be set later.
   * 
   * @param zipFilePath
   *          full path to the zip file.
   */
  public FileArchive(String zipFilePath, Jack jack) {
    files = new ArrayList<VFile>();
    this.jack = jack;
    if (zipFilePath != null) {
      setZipFilePath(zipFilePath);
    }
  }

  /**
   * Set the path of the zip file. It can be set only once, later attempts are
   * refused with a warning.
   * 
   * @param zipFilePath
   */
  public void setZipFilePath(String zipFilePath) {
    // The path can be set only once, whether through the constructor or here.
    if (this.zipFilePath != null) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "Cannot reassign file archive path",
          "The file archive path " + this.zipFilePath + " must not be changed.", this);
      return;
    }
    this.zipFilePath = zipFilePath;
    // The temp name is fixed when the path is set, e.g. "data.zip" becomes "data.zip.<millis>",
    // and every store reuses it.
    this.tempFilePath = zipFilePath + "." + System.currentTimeMillis();
  }

  /**
   * To be used for text files only and if the character set of a single file
   * should differ from the default set for text files, see
   * {@linkplain #setCharset(String)}
   * 
   * @param indexOfFile
   * @param charset
   *          UTF-8, ISO-8859-1 or other of the available charsets of java
   */
  public void setCharset(int indexOfFile, String charset) {
    // The index must be valid, or the list throws. Image files are skipped silently.
    if (files.get(indexOfFile) instanceof TextFile) {
      ((TextFile) files.get(indexOfFile)).setCharset(charset);
    }
  }

  /**
   * Set a valid character set for the file archive, or better to say: for the
   * text files in it. The default is UTF-8.
   * 
   * @param charset
   *          UTF-8, ISO-8859-1 or other of the available charsets of java.
   */
  public void setCharset(String charset) {
    // Only canonical charset names are keys of this map, so an alias is refused and the previous
    // setting stays.
    SortedMap<String, Charset> m = Charset.availableCharsets();
    if (m.get(charset) == null) {
      System.out.println("$ERROR FileArchive: invalid character set name: " + charset);
      return;
    }
    this.charset = charset;
    return;
  }

  /**
   * check, if the given filename is an image file, currently only PNG-Files.
   * 
   * @param filename
   * @return true for PNG files
   */
  public boolean isImageFile(String filename) {
    // Any name ending in "png" counts, in any case and with or without a dot.
    return filename.toLowerCase(Locale.US).endsWith("png");
  }

  /**
   * @param filename
   * @return true, if a file with the filename existed and has been deleted.
   *         false, if no file with that name exists.
   */
  public boolean delete(String filename) {
    int i = 0;
    for (VFile vf : files) {
      if (vf.fileLocation().equals(filename)) {
        // The list is changed while it is being iterated, which is allowed only because the method
        // returns right away and the iterator is never advanced again.
        files.remove(i);
        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * @param oldFilename
   * @param newFilename
   * @return true, if a file with the oldFilename existed and has been renamed.
   *         false, if another file with the newFilename already exists or if
   *         the file to be renamed can not be found.
   */
  public boolean rename(String oldFilename, String newFilename) {

    // The target name is checked first, so a rename to an existing name changes nothing. Renaming
    // a file to its own name also returns false.
    int i = 0;
    for (VFile vf : files) {
      if (vf.fileLocation().equals(newFilename)) {
        return false;
      }
      i++;
    }

    i = 0;
    for (VFile vf : files) {
      if (vf.fileLocation().equals(oldFilename)) {
        files.get(i).setFileLocation(newFilename);
        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * Return a vector of file name in the file archive matching the given mask
   * 
   * @param mask
   *          variants: xyz* - begin, *xyz - end, *xyz* - containing, in any
   *          case
   * @return vector of zero or more matching elements.
   */
  public Vector<String> getFilenames(String mask) {
    Vector<String> ret = new Vector<String>();
    // A mask without a leading or trailing "*" matches nothing.
    if (!mask.startsWith("*") && !mask.endsWith("*")) {
      return ret;
    }
    mask = mask.toLowerCase(Locale.US);
    if (!mask.startsWith("*")) {
      mask = mask.substring(0, mask.length() - 1);
      for (VFile f : files) {
        if (f.fileLocation().toLowerCase(Locale.US).startsWith(mask))
          ret.add(f.fileLocation());
      }
    } else if (!mask.endsWith("*")) {
      mask = mask.substring(1);
      for (VFile f : files) {
        if (f.fileLocation().toLowerCase(Locale.US).endsWith(mask))
          ret.add(f.fileLocation());
      }
    } else {
      // Both stars are stripped, so "*abc*" becomes "abc".
      mask = mask.length() < 2 ? "" : mask.substring(0, mask.length() - 1).substring(1);
      for (VFile f : files) {
        if (f.fileLocation().toLowerCase(Locale.US).contains(mask))
          ret.add(f.fileLocation());
      }

    }
    return ret;

  }

  /**
   * Get the index of a given file to deliver or accept content.
   * 
   * @param filename
   *          the relative path to the file in the zip-File
   * @return the zero-based index of the file. If the file did not yet exist, it
   *         is created, i.e. at the end of the list. -1 is returned for names
   *         containing a wildcard "*".
   */
  public int getIndexFor(String filename) {
    // A -1 result is no valid index: passing it to putBytes, putContent or getBytes throws an
    // IndexOutOfBoundsException from the list.
    if (filename.contains("*")) {
      return -1;
    }
    int i = 0;
    for (VFile vf : files) {
      // This lookup ignores case, while delete and rename compare names exactly.
      if (vf.fileLocation().equalsIgnoreCase(filename)) {
        return i;
      }
      i++;
    }
    // not found, create new entry.
    if (isImageFile(filename)) {
      files.add(new ImageFile(filename));
    } else {
      TextFile tf = new TextFile(filename);
      // The archive charset is null until setCharset(String) succeeds, and TextFile ignores null,
      // so such files keep UTF-8.
      tf.setCharset(charset);
      files.add(tf);
    }
    return files.size() - 1;
  }

  /**
   * Copy the byte array to the file array.
   * 
   * @param indexOfFile
   *          a valid index in the internal files array
   * @param bytes
   *          the byte array with the file's content.
   */
  public void putBytes(int indexOfFile, byte[] bytes) {
    // assumption: if indexOfFile was returned by getIndexFor, it is valid.
    files.get(indexOfFile).putBytes(bytes);
  }

  /**
   * Internally convert the content object to bytes buffer and store it.
   * 
   * @param indexOfFile
   *          a valid index in the internal files array
   * @param content
   *          the content object, a UImageIF for image files or a String for
   *          text files.
   */
  public void putContent(int indexOfFile, Object content) {
    // The types are checked here because the VFile implementations cast without checking. A null
    // content fails both instanceof tests and is refused with a warning.
    if (files.get(indexOfFile) instanceof ImageFile && false == content instanceof UImageIF) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, putContent error.",
          "Error. Try to put " + (content == null ? "null" : content.getClass().getName()) + " to an image file: "
              + files.get(indexOfFile).fileLocation(),
          this);
      return;
    }
    if (files.get(indexOfFile) instanceof TextFile && false == content instanceof String) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, putContent error.",
          "Error. Try to put " + (content == null ? "null" : content.getClass().getName()) + " to a text file: "
              + files.get(indexOfFile).fileLocation(),
          this);
      return;
    }
    files.get(indexOfFile).putContent(content);
  }

  /**
   * Deliver the bytes as stored or as re-read from the zip-file.
   * 
   * @param indexOfFile
   *          a valid index in the internal files array.
   * @return the bytes of the file.
   */
  public byte[] getBytes(int indexOfFile) {
    return files.get(indexOfFile).getBytes();
  }

  /**
   * Internally convert the bytes buffer back to a content object.
   * 
   * @param indexOfFile
   *          a valid index in the internal files array.
   * @return a UImageIF or a String
   */
  public Object getContent(int indexOfFile) {
    return files.get(indexOfFile).getContent();
  }

  /**
   * @return the file path as has been specified in the constructor
   */
  public String getFilePath() {
    return zipFilePath;
  }

  /**
   * Retrieve the names of the archived files.
   * 
   * @param extension
   *          upper/lower case is not regarded. If the extension is empty, all
   *          files are returned.
   * @return a vector of 0 or more names
   */
  public Vector<String> getNames(String extension) {
    Vector<String> names = new Vector<String>();
    for (VFile vf : files) {
      // The extension is matched as a plain suffix, ignoring case, so "png" also matches "xpng".
      if (false == extension.isEmpty()) {
        if (!vf.fileLocation().toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))) {
          continue;
        }
      }
      names.add(vf.fileLocation());
    }
    return names;
  }

  /**
   * Write the current content of the archive to the filePath given by the
   * constructor.
   * 
   * @param showProgress
   *          flag to show progress on the console
   * @return flag to indicate success
   */
  public synchronized boolean store(boolean showProgress) {
    if (zipFilePath == null) {
      return false;
    }
    File zipFile = new File(zipFilePath);
    if (zipFile.exists()) {
      // This only warns. Writing goes on, because the archive is first written to the temp file.
      if (!zipFile.canWrite()) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, store error.",
            "#ERROR. FileArchive store. File blocked for write: " + zipFilePath, this);
      }
    }
    File tempFile = new File(tempFilePath);

    ZipOutputStream out;
    try {
      out = new ZipOutputStream(new FileOutputStream(tempFile));
    } catch (FileNotFoundException e2) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, store error.",
          "#ERROR. FileArchive store. Failed to open file: " + tempFilePath + ". " + e2.getMessage(), this);
      return false;
    }
    if (showProgress) {
      // Only the part after the last path separator is shown.
      System.out.print("Compressing " + zipFilePath.substring(zipFilePath.lastIndexOf(File.separatorChar) + 1) + "\n ");
    }
    boolean ok = true;
    for (VFile vf : files) {
      if (showProgress) {
        System.out.print(".");
      }
      // Every file gets an entry. A null byte array gives an empty entry, which reads back as a
      // zero-length buffer.
      ZipEntry e = new ZipEntry(vf.fileLocation());
      try {
        out.putNextEntry(e);
        byte[] data = vf.getBytes();
        if (data != null) {
          out.write(data, 0, data.length);
        }
        out.closeEntry();
      } catch (IOException e1) {
        jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, store error.",
            "#ERROR. FileArchive store. Failed write single file: " + vf.fileLocation() + ". " + e1.getMessage(), this);
        ok = false;
      }
    }
    try {
      out.close();
    } catch (IOException e) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, store error.",
          "#ERROR. FileArchive store. Failed to close file: " + tempFilePath + ". " + e.getMessage(), this);
      if (showProgress) {
        System.out.println();
      }
      return false;
    }
    if (!ok) {
      return false;
    }
    // the archive is written to a temporary file first and then replaces the
    // zip file.
    zipFile.delete();
    boolean renamed = tempFile.renameTo(zipFile);
    if (showProgress) {
      System.out.println();
    }
    return renamed;
  }

  /**
   * Read the current content of the archive from the filePath given by the
   * constructor. Read all files from the zip and store them as raw bytes.
   */
  public synchronized void read() {
    if (zipFilePath == null) {
      return;
    }
    InputStream zipFile;
    try {
      zipFile = new FileInputStream(zipFilePath);
    } catch (FileNotFoundException e) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, read error.",
          "#ERROR. FileArchive read. Failed open for reading: " + zipFilePath + ". " + e.getMessage(), this);
      return;
    }
    ZipInputStream stream = new ZipInputStream(zipFile);
    try {
      ZipEntry entry = null;
      while ((entry = stream.getNextEntry()) != null) {
        // variable length data accumulated in an ArrayList.
        ArrayList<byte[]> allBytes = new ArrayList<byte[]>();
        ArrayList<Integer> allBytesLength = new ArrayList<Integer>();
        // Each zip entry is read in 8192-byte slices. A read may return fewer bytes than the slice
        // holds, so every slice's fill count is recorded and the loop ends only when read returns
        // no data. For example, a 20000-byte entry might arrive as 8192, 8192 and 3616 bytes,
        // giving a total of 20000.
        int slice = 8192;
        int total = 0;
        int index = 0;
        allBytes.add(new byte[slice]);
        int len;
        do {
          len = stream.read(allBytes.get(index));
          if (len > 0) {
            total += len;
            allBytesLength.add(len);
            allBytes.add(new byte[slice]);
            index++;
          }
        } while (len > 0);
        // copy the list to the single buffer.
        byte[] buffer = new byte[total];
        int startAt = 0;
        // Only the first index slices are copied. The slice added after the last successful read
        // stays unused.
        for (int i = 0; i < index; i++) {
          System.arraycopy(allBytes.get(i), 0, buffer, startAt, allBytesLength.get(i));
          startAt += allBytesLength.get(i);
        }
        // Names are matched ignoring case, so an entry whose name differs from an earlier one only
        // in case overwrites that entry's bytes. A new name becomes an ImageFile or a TextFile by
        // its ending, and a TextFile takes the archive charset.
        index = getIndexFor(entry.getName());
        files.get(index).putBytes(buffer);
      } // while
      stream.close();
    } catch (IOException ioe) {
      jack.showGuiMessage(Jack.GuiMessageType.FILE_ARCHIVE_WARNING, "File Archive, read error.",
          "#ERROR. Caught IO exception when reading zip-File. " + ioe.getMessage(), this);
    } finally {
      TextResource.closeQuietly(stream);
    }

  }
}
