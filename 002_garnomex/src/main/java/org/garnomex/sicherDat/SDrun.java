package org.garnomex.sicherDat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.j.uNet.Mail;
import org.garnomex.j.uNet.PwHider;

/**
 * <h1>The class for the copy strategie</h1> This class does the bulk of the
 * work: Scanning the source tree, scanning the target tree, move deleted
 * elements, delete elements that have no match, copy or overwrite missing or
 * newer times. To allow both, sequential file oriented copy of a backup as well
 * as full speed copying, there is a state engine built into this run. the
 * copying of single files is also state oriented due to the sliced copy method.
 * <p>
 * The constructor takes the backup root directory and the GUI as arguments.
 */
class SDrun implements Runnable {

	private static final int IDLE = 0;
	private static final int JOB_STARTING = 1;
	private static final int BROWSE_ORIG_REQ = 2;
	private static final int BROWSE_ORIG_DONE = 3;
	private static final int BROWSE_ORIG_COMPLETED = 4;
	private static final int BROWSE_BAK_REQ = 11;
	private static final int BROWSE_BAK_DONE = 12;
	private static final int BROWSE_BAK_COMPLETED = 13;

	private static final int BACKUP_REQ = 21;
	private static final int BACKUP_DONE = 22;
	private static final int BACKUP_COMPLETED = 23;
	private static final int DELETE_REQ = 31;
	private static final int DELETE_DONE = 32;
	private static final int DELETE_COMPLETED = 33;
	private static final int DELDIR_REQ = 41;
	private static final int DELDIR_DONE = 42;
	private static final int DELDIR_COMPLETED = 43;
	private static final int SOURCES_COMPLETED = 44;
	private static final int SEND_REQ = 51;
	private static final int JOB_COMPLETED = 52;
	private static final int START_NEW_JOB = 61;

	private static final int TUNING_STEPS = 100;
	private static final int SCAN_AT_ONCE = 50;
	private static final int COPY_SLICE_DEFAULT = 1048576; // 1 MByte per
															// buffer.
	private static final long AGE_TOLERANCE_DEFAULT = 7200000; //  2 h.
	private static final long SIZE_TOLERANCE_DEFAULT = 4;
	private static final long MSECS_PER_DAY = 24*60*60*1000;
	private static final long MSECS_PER_MINUTE = 60*1000;
	/**
	 * Appended to the target path to name the partial copy. It replaces the target only after the
	 * last slice.
	 */
	private static final String RANDOM_SUFFIX = ".c6U7aDno21lJc";
	private Translator t;
	private String languageID = "de";
	private int bmState = IDLE;
	private int oRootVectorIndex = 0;
	private int copyTuningSteps = 0;
	private boolean moveDeleted = true;
	private boolean moveModified = true;
	private boolean sendModified = false;
	private boolean sendNew = false;
	private boolean sendAll = false;
	private boolean sendLog = false;
	private boolean copyHidden = true;
	private boolean copyTemporary = true;
	private long sizeLimit = 0; // 0 = unlimited size
	private long ageLimit = 0; // 0 = unlimited age
	private long sizeTolerance = SIZE_TOLERANCE_DEFAULT; // 4 = +/-4byte size difference tolerated
														// as non-modification
	private long ageTolerance = AGE_TOLERANCE_DEFAULT; // time difference in ms tolerated
											// as non-modification
	private boolean fixNewerDestination = false;
	private long jobStartedMillis = 0;
	private Mail mail;
	private String smtpHost;
	private String smtpUserName;
	private String smtpPassword;
	private boolean useTls = true;
	private PwHider hider;
	private String smtpPasswordHidden;
	private String mailSenderAddress;
	private String mailRecipientAddresses;
	private String mailSubject;
	private int sendBytesMax;
	private int sendAllIntervalDays = 0;  // 0 = never
	private static final int SEND_BYTES_MAX_DEFAULT = 10485760; // 10MByte
	private final SDgui gui;
	private boolean keepGoing;
	private String dailyJobAt;
	private int dailyJobAtHour;
	private int dailyJobAtMinute;
	private int nextDeltaJobRunYear;
	private int nextDeltaJobRunMonth;
	private int nextDeltaJobRunDay;
	private int nextFullJobRunYear;
	private int nextFullJobRunMonth;
	private int nextFullJobRunDay;

	// root(s) of source(s) to backup. may be several.
	private Vector<String> oRootVector;

	// this is the initial part of the backup directory.
	// Then move on by log, delete, modify and backup
	private final String bRootBasic;
	private String oRoot;
	private String oRootDname;
	private String bRoot;
	private String lRoot;
	private String mRoot;
	private String dRoot;

	final private String msg[] = { "", "", "", "" };

	private final char sepChar = File.separatorChar;
	private final String sepStr = File.separator;

	private String dPath;

	private static final String PREFIX_BAK = "b";
	private static final String PREFIX_DEL = "d";
	private static final String PREFIX_LOG = "l";
	private static final String PREFIX_MOD = "m";

	private Vector<String> origList;
	private Vector<String> oTargetList;
	private Vector<String> oSkippedLinksList;
	private int oRootLen;
	private Vector<String> bakList;
	private Vector<String> bTargetList;
	private int bRootLen;
	private Vector<String> toBeSentList;
	private int oCurrentAt;
	private int bCurrentAt;
	private int tmpFilesFound;
	private int tmpFilesSkipped;
	private int browseFilesFound;
	private int ticksWaited;
	private int ticksToWait;
	private long lastTickStart;

	// statistics
	private static final int ID_HIDDEN = 0;
	private static final int ID_TEMPORARY = 1;
	private static final int ID_LINK = 2;
	private static final int ID_SIZE = 3;
	private static final int ID_AGE = 4;
	private static final int ID_UNCHANGED = 5;
	private static final int ID_ALL = 6;
	private final int skipped[] = { 0, 0, 0, 0, 0, 0, 0 };
	private long oTotalFilesInBranch = 0;
	private long oTotalBytesInBranch = 0;
	private long oTotalFilesCopied = 0;
	private long oTotalBytesCopied = 0;
	private long bTotalFilesDeleted = 0;
	private long bTotalBytesDeleted = 0;

	private long startBackup = 0;
	private long endBackup = 0;
	private String errorMessage = "";
	// fields for buffered copy
	private File source;
	private File destinationTmp;
	private File destinationFinal;
	private BufferedInputStream bufferedInputStream = null;
	private BufferedOutputStream bufferedOutputStream = null;
	private long bytesCopied;
	// tuning parameters
	private boolean fileCopyBusy;
	private int copySliceSize;
	private long timeForCopy;
	private long totalTimeForCopy;
	private double averageTimeForSlice;
	private int bytesCopiedTuning;

	/**
	 * Tell whether a filepath is a symbolic link. We use the difference between
	 * the absolute and the canonical path.
	 * 
	 * @param file The file to be checked
	 * @return true if the path is that of a symbolic link
	 */
	private static boolean isLink(File file) {
		if (file == null || !file.exists())
			return false;
		try {
			// Any difference counts. A path under a linked parent directory, or one with "." or
			// ".." segments, also reports true. A dangling link fails exists() and reports false.
			return !file.getCanonicalFile().equals((file.getAbsoluteFile()));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Tell whether a filepath denotes a temporary file. Those are files with a
	 * trailing '~'.
	 * 
	 * @param file The file to be checked
	 * @return true if the name ends with a Tilde '~' sign.
	 */
	private static boolean isTemporary(File file) {
		if (file == null || !file.exists())
			return false;
		return file.getAbsolutePath().endsWith("~");
	}

	/**
	 * Make a copy of a file. This reduction down to the only minimum is necessary to
	 * handle large files without much memory. Each call copies one slice and
	 * returns to the calling method, which calls again until the copy is finished.
	 * 
	 * @param takeTime in order to steer the copy speed, take the ticks for each 
	 * action.
	 * @return whether the copying was successful
	 */
	private boolean copyFile(boolean takeTime) {
		int dataLength = 0;
		boolean copyTerminated = true;
		boolean success = true;
		byte[] data = new byte[copySliceSize];
		long inTime = 0;
		long startTime = 0;
		errorMessage = "";
		try {
			// Streams are opened only on the first slice of a file. Later calls, made while
			// fileCopyBusy is true, keep reading from the same open streams.
			if (!fileCopyBusy) {
				// The source time is read only on the first slice. On later slices inTime stays 0
				// and no time is set here, which is why bakFile sets the time again on the final
				// file after the rename.
				inTime = source.lastModified();
				bytesCopied = 0;
				// open the reader and writer in input and output mode
				bufferedInputStream = new BufferedInputStream(new FileInputStream(source));
				bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationTmp));
			}
			if (takeTime) {
				startTime = System.currentTimeMillis();
			}
			dataLength = bufferedInputStream.read(data);
			if (dataLength > 0) {
				bytesCopied = bytesCopied + dataLength;
				bufferedOutputStream.write(data, 0, dataLength);
			}
			if (takeTime) {
				timeForCopy = System.currentTimeMillis() - startTime;
			}
			// A read shorter than the slice, or one that reaches the source length, is taken as
			// end of file. The streams stay
			// open between calls and are closed only once this is true. An IOException skips this
			// line and leaves the initial true, so a failed slice also closes both streams.
			copyTerminated = dataLength < copySliceSize | bytesCopied >= source.length();
		} catch (IOException ex) {
			errorMessage = ex.getMessage();
			success = false;
		} finally {
			try {
				if (copyTerminated) {
					if (bufferedInputStream != null) {
						bufferedInputStream.close();
					}
					if (bufferedOutputStream != null) {
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				}
			} catch (IOException ex) {
				errorMessage = ex.getMessage();
				success = false;
			}
		}
		if (copyTerminated) {
			if (inTime > 0)
				destinationTmp.setLastModified(inTime); // copying must preserve file times.
			oTotalFilesCopied++;
			oTotalBytesCopied = oTotalBytesCopied + destinationTmp.length();
		}
		return success;
	}

	/**
	 * Move a deleted or a modified file from the backup directory to the backup
	 * mirror of outdated files. We take the full path of the file and create an
	 * equivalent path below the new root. Missing directories are created.
	 * 
	 * @param toBeMoved Filepath to be moved away
	 * @param oldRoot Replace this start path
	 * @param newRoot Replace by this start path
	 * @return true if the move was successful
	 */
	private boolean moveFile(File toBeMoved, String oldRoot, String newRoot) {
		String pathToBeMoved = toBeMoved.getAbsolutePath();
		// Starting one character before the end of oldRoot keeps the leading separator of the
		// relative part. Example: oldRoot "/bk/b/0-docs/" and file "/bk/b/0-docs/a/x.txt" give
		// newRoot + "/a/x.txt". The absolute path must start with oldRoot.
		String movFilePath = newRoot + pathToBeMoved.substring(oldRoot.length() - 1);
		String movDirPath = movFilePath.substring(0, movFilePath.lastIndexOf(sepChar));
		File movDir = new File(movDirPath);
		File movFile = new File(movFilePath);
		boolean success = true;
		if (!movDir.exists()) {
			success = movDir.mkdirs();
		}
		if (success) {
			success = toBeMoved.renameTo(movFile);
		}
		return success;
	}

	/**
	 * Backup a file into the backup directory. This means: move the
	 * destination to the modified directory if it exists and differs in size or in
	 * time and copy the new one into the destination. The time differences may be limited to
	 * some tolerance.
	 * 
	 * @param timeDiffAllowed in order to steer the copy speed, take the ticks for each 
	 * action.
	 * @return the resulting message, or an empty String.
	 */
	private String bakFile(boolean timeDiffAllowed) {
		boolean copy = false;
		String msg = "";
		// The comparison and the send list are done only on the first call for a file. Later calls
		// only continue the copy in progress.
		if (!fileCopyBusy) {
			boolean destExists = destinationFinal.exists() & !destinationFinal.isDirectory();
			long srcTime = source.lastModified();
			long dstTime = destinationFinal.lastModified();
			long srcSize = source.length();
			long dstSize = destinationFinal.length();
			boolean timeDiff = Math.abs(srcTime - dstTime) > ageTolerance;
			boolean dstNewer = ((dstTime - srcTime) > ageTolerance);
			boolean sameSize = (dstSize == srcSize);
			// Only a destination newer by more than the tolerance with exactly equal size
			// qualifies. Such a file keeps its content and gets the source time instead of being
			// copied again.
			boolean chgTime = dstNewer & sameSize & fixNewerDestination;
			boolean differ = Math.abs(srcSize - dstSize) > sizeTolerance;
			// A change counts only when a destination file exists and time or size differ beyond
			// the tolerances. The timestamp-only case is excluded. Example: tolerances 2 h and 4
			// bytes, source 1000 bytes, destination 1003 bytes and 1 h older counts as unchanged
			// and is skipped.
			boolean modified = (destExists & (timeDiff | differ)) & !chgTime;
			if (modified & moveModified) {
				moveFile(destinationFinal, bRoot, mRoot);
			}
			if (!destExists | modified) {
				copy = true;
			} else if (chgTime) {
				// backup file was newer, but had identical size => just change the
				// timestamp.
				destinationFinal.setLastModified(source.lastModified());
				msg = t.m("Fixed time stamp for: ") + source.getAbsolutePath();
			} else {
				skipped[ID_UNCHANGED]++;
			}
			// remember the file to be transmitted, no matter whether temporary or final.
			if (destExists) {
				if (!destinationFinal.isDirectory()) {
					if ((modified & sendModified) | sendAll) {
						toBeSentList.add(source.getAbsolutePath());
					}
				}
			} else {
				if (sendNew | sendAll)
					toBeSentList.add(source.getAbsolutePath());
			}
		}
		if (copy | fileCopyBusy) {
			if (copyFile(fileCopyBusy & timeDiffAllowed)) {
				if (bytesCopied < source.length()) {
					double donePercent = Math.round(10000.0 * bytesCopied / source.length()) / 100.0;
					msg = " " + donePercent + "%";
					fileCopyBusy = true;
				} else {
					msg = t.m("Copied: " + source.getAbsolutePath());
					// Reached when moveModified is false, or the move failed. renameTo onto an
					// existing file may fail, so the old copy is removed first.
					if (destinationFinal.exists()) {
						// remove the outdated backup copy before the temporary copy
						// takes its place.
						destinationFinal.delete(); 
					}
					try {
						if (destinationTmp.renameTo(destinationFinal)) {
							destinationFinal.setLastModified(source.lastModified());
						} else {
							destinationTmp.delete();
							msg = t.m("# ERROR. Failed to copy: " + source.getAbsolutePath());
						}
					} catch (Exception ex) {
						msg = t.m(
								"# ERROR. Failed to copy: " + source.getAbsolutePath() + "\n   IOError message: " + ex.getMessage());
					}
					fileCopyBusy = false;
				}
			} else {
				msg = t.m("# ERROR. Failed to copy: " + source.getAbsolutePath() + "\n   IOError message: " + errorMessage);
				fileCopyBusy = false;
			}
		}
		return msg;
	}

	/**
	 * Delete a file, but only if the source file does not exist or if it is not
	 * visible and if this is denoted by the attribute settings. If the path string
	 * denotes a directory, do nothing, but return an empty String, because it is
	 * not the duty of the file deletion to clean up the directories.
	 * If moveDeleted is set, the files are not deleted, but moved to the deleted
	 * directory.
	 * 
	 * @param bakFilePath path of the file in the backup
	 * @param srcFilePath path of the matching file in the source
	 * @return the resulting message, or an empty String.
	 */
	private String delFile(String bakFilePath, String srcFilePath) {
		String msg = "";
		if (!bakFilePath.endsWith(sepStr)) {
			File src = new File(srcFilePath);
			// Names starting with '.' count as hidden on every platform, not only where isHidden()
			// says so.
			boolean hidden = src.isHidden() | (src.getName().charAt(0) == '.');
			// Directory entries end with a separator and are skipped; empty directories are
			// removed later in the DELDIR states.
			if (!src.exists() | (hidden & !copyHidden)) {
				File bak = new File(bakFilePath);
				boolean success;
				// The length must be taken before delete or move, since afterwards the path no
				// longer holds the file.
				bTotalBytesDeleted = bTotalBytesDeleted + bak.length();
				bTotalFilesDeleted++;
				if (!moveDeleted) {
					success = bak.delete();
				} else {
					success = moveFile(bak, bRoot, dRoot);
				}
				msg = success ? t.m("Deleted: " + bakFilePath) : t.m("# ERROR. Failed to delete: " + bakFilePath);
			}
		}
		return msg;
	}

	/**
	 * Delete a directory in the backup if it is empty. The deletion of a dir does
	 * not take place if the source dir still exists.
	 * 
	 * @param bakDirPath    directory path to the backup (back)
	 * @param targetDirPath directory path to the target (the original)
	 * @return the resulting message, or an empty String.
	 */
	private String delBakDir(String bakDirPath, String targetDirPath) {
		String msg = "";
		if (bakDirPath.endsWith(sepStr)) {
			String targetPathShort = "";
			if (!targetDirPath.isEmpty()) {
				targetPathShort = targetDirPath.substring(0, targetDirPath.length() - 1);
			}
			File target = new File(targetPathShort);
			if (!target.exists()) {
				String bakPathShort = "";
				if (!bakDirPath.isEmpty()) {
					bakPathShort = bakDirPath.substring(0, bakDirPath.length() - 1);
				}
				File bak = new File(bakPathShort);
				// File.delete fails on a directory that still has content, so only empty
				// directories go. A non-empty one is reported as failed.
				boolean success = bak.delete();
				msg = success ? t.m("Deleted: " + bakPathShort)
						: t.m("# ERROR. Failed to delete: " + bakPathShort);
			}
		}
		return msg;
	}

	/**
	 * Open the destination directory for file placement. Symbolic links are
	 * skipped, not existing directories are created.
	 */
	private String openDestDir() {
		String msg = "";
		// source and destinationTmp hold the directory pair here. A linked source directory is
		// reported and nothing is created.
		if (isLink(source)) {
			msg = t.m("Skipped symbolic link: " + source.getAbsolutePath());
		} else {
			if (!destinationTmp.exists()) {
				if (destinationTmp.mkdirs()) {
					msg = t.m("Creating directory: " + destinationTmp.getAbsolutePath());
				} else {
					msg = t.m("# Error. Failed to create directory: " + destinationTmp.getAbsolutePath());
				}
			}
		}
		return msg;
	}

	/**
	 * Extend the source and target lists by the content of the directory. If
	 * subdirectories are contained, append them by walking inside. Directories come
	 * first, then the files. The supplied start index denotes the directory to
	 * open. A list of skipped sym. links is done if skippedLinksList is given.
	 * 
	 * @param currentAt        index of the directory to open
	 * @param sourceFileList   the list where the source entries go to
	 * @param sourceRootLen    length of the source root path
	 * @param targetRoot       the root path of the target side
	 * @param targetFileList   the list where the target entries go to
	 * @param skippedLinksList the list for skipped symbolic links, may be null
	 * @param skipLinksOnly    true to apply the hidden, temporary, size and age filters
	 * 
	 * @return the index of the next directory to open, or the list size at the end.
	 */
	private int openDirForListing(int currentAt, Vector<String> sourceFileList, int sourceRootLen, String targetRoot, Vector<String> targetFileList, Vector<String> skippedLinksList, boolean skipLinksOnly) {

		boolean thisSkip = false;
		String dirPath = sourceFileList.elementAt(currentAt);
		String dirPathShort = dirPath.substring(0, dirPath.length() - 1);
		File dir = new File(dirPathShort);
		if (!dir.exists()) {
			return sourceFileList.size();
		}
		// An unreadable directory lists as null and is treated as empty.
		String[] currentDir = dir.list();
		if (currentDir == null) {
			tmpFilesFound = 0;
		} else {
			tmpFilesFound = currentDir.length;
		}
		tmpFilesSkipped = 0;
		Vector<String> useList = new Vector<String>();
		for (int i = 0; i < tmpFilesFound; i++) {
			File f = new File(dirPathShort, currentDir[i]);
			boolean thisDirectory = f.isDirectory();
			boolean thisLink = isLink(f);
			if (thisLink) {
				skipped[ID_LINK]++;
				String an = f.getAbsolutePath();
				String cn;
				try {
					cn = f.getCanonicalPath();
				} catch (IOException e) {
					cn = an;
				}
				if (skippedLinksList != null) {
					skippedLinksList.add("ln -s \"" + cn + "\" \"" + an + "\"");
				}
			}
			// The backup-side scan passes false and skips only links. The source scan passes true
			// and also applies the hidden, temporary, size and age filters.
			if (!skipLinksOnly) {
				thisSkip = thisLink;
			} else {
				if (thisDirectory) {
					boolean thisHidden = f.isHidden() | (f.getName().charAt(0) == '.');
					if (thisHidden) {
						skipped[ID_HIDDEN]++;
					}
					boolean thisTemporary = isTemporary(f);
					if (thisTemporary) {
						skipped[ID_TEMPORARY]++;
					}
					// Hidden and temporary counters grow even when copying them is allowed, so the
					// counts are not all skips.
					thisSkip = (!copyHidden & thisHidden) | (!copyTemporary & thisTemporary) | thisLink;
				} else { // thisDirectory == false
					boolean thisHidden = f.isHidden() | (f.getName().charAt(0) == '.');
					if (thisHidden) {
						skipped[ID_HIDDEN]++;
					}
					boolean thisTemporary = isTemporary(f);
					if (thisTemporary) {
						skipped[ID_TEMPORARY]++;
					}
					boolean thisTooLarge = f.length() > sizeLimit & sizeLimit > 0;
					if (thisTooLarge) {
						skipped[ID_SIZE]++;
					}
					boolean thisTooOld = ageLimit > 0
							& (jobStartedMillis - f.lastModified()) > ageLimit;
					if (thisTooOld) {
						skipped[ID_AGE]++;
					}
					thisSkip = (!copyHidden & thisHidden) | (!copyTemporary & thisTemporary)
							| thisTooLarge | thisTooOld | thisLink;
				}
			}
			if (!thisSkip) {
				if (f.isDirectory()) {
					useList.add(currentDir[i] + sepChar);
				} else {
					useList.add(currentDir[i]);
					oTotalFilesInBranch++;
					oTotalBytesInBranch = oTotalBytesInBranch + f.length();
				}
			} else {
				tmpFilesSkipped++;
				skipped[ID_ALL]++;
			}
		}
		currentDir = new String[useList.size()];
		useList.copyInto(currentDir);
		int currentDirLen = currentDir.length;
		// move the directories in front of the files.
		boolean swapped = true;
		// Entries ending in a separator are directories; bubble them in front of the files.
		while (swapped) {
			swapped = false;
			for (int i = 1; i < currentDirLen; i++) {
				if (currentDir[i].indexOf(sepChar) >= 0 & currentDir[i - 1].indexOf(sepChar) < 0) {
					String swap = currentDir[i];
					currentDir[i] = currentDir[i - 1];
					currentDir[i - 1] = swap;
					swapped = true;
				}
			}
		}
		// sort files and directories separately
		int dirs = 0;
		for (String aCurrentDir : currentDir) {
			if (aCurrentDir.indexOf(sepChar) >= 0) {
				dirs++;
			}
		}
		swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 1; i < dirs; i++) {
				if (UCompare.strAlowerB(currentDir[i], currentDir[i - 1])) {
					String swap = currentDir[i];
					currentDir[i] = currentDir[i - 1];
					currentDir[i - 1] = swap;
					swapped = true;
				}
			}
		}
		swapped = true;
		while (swapped) {
			swapped = false;
			// Starting at dirs + 1 compares from index dirs on, so only the file part [dirs,
			// length) is sorted.
			for (int i = dirs + 1; i < currentDirLen; i++) {
				if (UCompare.strAlowerB(currentDir[i], currentDir[i - 1])) {
					String swap = currentDir[i];
					currentDir[i] = currentDir[i - 1];
					currentDir[i - 1] = swap;
					swapped = true;
				}
			}
		}
		// append the directory content to the end of the lists.
		for (String aCurrentDir : currentDir) {
			String thisPath = dirPath + aCurrentDir;
			// The part after the source root is appended to the target root. Both roots end with a
			// separator. Example: source root "/home/u/docs/" (13 chars) and
			// "/home/u/docs/a/x.txt" gives target root + "a/x.txt".
			String targetPath = targetRoot + thisPath.substring(sourceRootLen);
			sourceFileList.add(thisPath);
			targetFileList.add(targetPath);
		}
		// return the index of the next directory to scan
		int newCurrentAt = currentAt + 1;
		if (newCurrentAt >= sourceFileList.size()) {
			return newCurrentAt;
		}
		// fast forward to the next directory.
		while (!sourceFileList.elementAt(newCurrentAt).endsWith(sepStr)
				& (newCurrentAt < sourceFileList.size() - 1)) {
			newCurrentAt++;
		}
		// At the last element, a directory is still returned for opening, while a file means the
		// scan is finished.
		if (newCurrentAt == sourceFileList.size() - 1) {
			if (sourceFileList.elementAt(newCurrentAt).endsWith(sepStr)) {
				return newCurrentAt;
			}
			return sourceFileList.size(); // end of list reached, finish.
		}
		return newCurrentAt;
	}

	/**
	 * Constructor for the back-end engine. This one gets the basic values form the
	 * GUI. Set values here to get rid of null value errors.
	 * 
	 * @param bRootNameSetter the setter for the backup root directory
	 * @param gui the GUI used for the counts reflaction
	 */
	SDrun(String bRootNameSetter, SDgui gui) {
		bRootBasic = bRootNameSetter;
		this.gui = gui;
		init();
	}

	/**
	 * The constructor cannot receive a valid reference as the translator is not
	 * yet initialized. Set this late when the regarding object is instantiated.
	 * 
	 * @param lSetter the logger instance
	 */
	void setLogger(Translator lSetter) {
		// Must be called before any start method or next(), which all use t.
		t = lSetter;
	}

	/**
	 * Create a backup root directory. This is constructed as follows: The basic
	 * backup root
	 * <ul>
	 * + 'b'||'d'||'m'                    path to the backup branch
	 * <ul>
	 * + orootVectorIndex[int] + '-' + source directory name
	 * <ul>
	 * + dateStr                        path to the date of the job
	 * 
	 * @param prefix the prefix of the backup: b for backup, m for modified, d for deleted
	 * @param dateStr the date string of the job to identify the run
	 * @return the path of the created root, without trailing separator
	 */
	private String createRoot(String prefix, String dateStr) {
		// bRootBasic is concatenated directly with the prefix, so it must end with a separator for
		// b, d, m and l to become subdirectories. With an empty dateStr the result ends with a
		// separator, which bRoot relies on.
		String xRoot = bRootBasic + prefix + sepChar + oRootVectorIndex + '-'
				+ oRootDname + sepChar + dateStr;
		// create this if it did not exist up to now.
		File r = new File(xRoot);
		if (!r.exists()) {
			r.mkdirs();
		}
		return xRoot;
	}

	/**
	 * Initialize the next backup job. The time stamp is taken here.
	 */
	private void initJob() {
		dPath = ConvertText.dateReverse(GregorianCalendar.getInstance());
		jobStartedMillis = System.currentTimeMillis();
		setLogRoot();

		// backup roots
		oRoot = oRootVector.elementAt(oRootVectorIndex);
		// The directory name is taken after the last separator, so source paths must be given
		// without a trailing separator.
		oRootDname = oRoot.substring(oRoot.lastIndexOf(sepStr) + 1);
		oRoot = oRoot + sepChar;
		oRootLen = oRoot.length();
		bRoot = createRoot(PREFIX_BAK, "");
		bRootLen = bRoot.length();
		// dRoot and mRoot are set only when their flag is on. They are used only under the same
		// flags in delFile and bakFile.
		if (moveDeleted) {
			dRoot = createRoot(PREFIX_DEL, dPath) + sepChar;
		}
		if (moveModified) {
			mRoot = createRoot(PREFIX_MOD, dPath) + sepChar;
		}

		// next dir to search from root on
		origList.clear();
		origList.add(oRoot);
		oTargetList.clear();
		oTargetList.add(bRoot);
		oSkippedLinksList.clear();
		oCurrentAt = 0;

		bakList.clear();
		bakList.add(bRoot);
		bTargetList.clear();
		bTargetList.add(oRoot);
		bCurrentAt = 0;

		// statistics
		if (oRootVectorIndex == 0) {
			// only when the first job is started in a list of jobs, then count
			oTotalFilesCopied = 0;
			oTotalBytesCopied = 0;
			bTotalFilesDeleted = 0;
			bTotalBytesDeleted = 0;
			startBackup = new Date().getTime();
			endBackup = 0;
			// the files to mail are collected over all sources of the job
			toBeSentList = new Vector<String>();
		}
		oTotalFilesInBranch = 0;
		oTotalBytesInBranch = 0;
		browseFilesFound = 0;

		// tuning
		fileCopyBusy = false;
		bytesCopiedTuning = 0;
		totalTimeForCopy = 0;
		averageTimeForSlice = 0.0;
		copySliceSize = COPY_SLICE_DEFAULT;
		copyTuningSteps = 0;

	}

	/**
	 * Start up the backup procedure for full speed.
	 * 
	 * @return start message
	 */
	String startFullSpeed() {
		oRootVectorIndex = 0;
		// run() sets this flag when its thread starts; it turns off slice tuning.
		this.gui.fullSpeedThreadRunning = false;
		keepGoing = true;
		if (oRootVector.size() > 0) {
			ticksToWait = 0;
			initJob();
			bmState = JOB_STARTING;
			return t.m("Initial speedy backup started.");
		} else {
			return t.m("No source selected, therefore no backup started.");
		}
	}

	/**
	 * Start up the backup procedure for a background mode.
	 * 
	 * @return start message
	 */
	String startBg() {
		oRootVectorIndex = 0;
		this.gui.fullSpeedThreadRunning = false;
		keepGoing = true;
		if (oRootVector.size() > 0) {
			// Background speed waits 5 extra calls in each DONE state before moving on.
			ticksToWait = 5;
			initJob();
			bmState = JOB_STARTING;
			return t.m("Slow background backup started.");
		} else {
			return t.m("No source selected, therefore no backup started.");
		}
	}

	/**
	 * Stop the running backup
	 * 
	 * @return stop message
	 */
	String stop() {
		bmState = IDLE;
		keepGoing = false;
		return t.m("Stopped on user request.");
	}

	/**
	 * After each step of work, give some time to the GUI
	 * 
	 * @param condToStay  true, if the step shall be repeated
	 * @param nextStepID  the id of the next step
	 * @param nextStateID the ID of the state when leaving
	 */
	private void moveOn(boolean condToStay, int nextStepID, int nextStateID) {
		// The state changes only after ticksToWait calls. Example: with ticksToWait 5 the sixth
		// call switches the state.
		if (ticksWaited < ticksToWait) {
			ticksWaited++;
		} else {
			if (condToStay) {
				bmState = nextStepID;
				ticksWaited = 0;
			} else {
				bmState = nextStateID;
				ticksWaited = 0;
			}
		}
	}

	/**
	 * The runner method for full speed operation. This can be
	 * stopped by setting keepGoing=false.
	 */
	@Override
	public void run() {
    	this.gui.fullSpeedThreadRunning = true;

		// The loop ends once a job returns to IDLE, so scheduled jobs are not checked by this
		// thread.
		while (keepGoing & bmState != IDLE) {
			String msgToShow[] = new String[] { "", "", "", "" };
			try {
				// An exception in one step is shown and the loop continues with the next step.
				this.gui.writeLog();
				msgToShow = this.next();
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				msgToShow[1] = msgToShow[1] + "Caught exception: " + sw;
				msgToShow[2] = msgToShow[2] + "Caught exception: " + sw;
			}
			this.gui.showMsg(msgToShow);
		}
    	this.gui.fullSpeedThreadRunning = false;
	}

	/**
	 * One step forward in the backup procedure.
	 * 
	 * @return the message array as shown in the output display on the Swing GUI.
	 */
	String[] next() {
		
		// msg[0] is the status line and keeps its last value. Entries 1 to 3 are cleared on every
		// step.
		msg[1] = "";
		msg[2] = "";
		msg[3] = "";
		
		// The time between two calls is the tick period that slice tuning compares against.
		long nowMillis = System.currentTimeMillis();
		long lastTickPeriod = nowMillis - lastTickStart;
		lastTickStart = nowMillis;

		double donePercent;
		int oCurrentStart;
		int bCurrentStart;

		switch (bmState) {

		case IDLE:
			// idle waiting: look if its about time for a new backup job, then start it.
			Calendar now = GregorianCalendar.getInstance();
			int nowMinute = now.get(Calendar.MINUTE);
			int nowHour = now.get(Calendar.HOUR_OF_DAY);
			int nowDay = now.get(Calendar.DAY_OF_MONTH);
			int nowMonth = now.get(Calendar.MONTH);
			int nowYear = now.get(Calendar.YEAR);
			// A full job needs sendAllIntervalDays > 0 and takes precedence. Only one job starts
			// per check, so a delta job pending on the same day starts on a later check.
			boolean fullJobPending = (nowYear == nextFullJobRunYear & nowMonth == nextFullJobRunMonth
					& nowDay == nextFullJobRunDay) & (sendAllIntervalDays > 0);
			boolean deltaJobPending = (nowYear == nextDeltaJobRunYear & nowMonth == nextDeltaJobRunMonth
                    & nowDay == nextDeltaJobRunDay);
			// The minute check is strict: "02:30" starts a job from 02:31 on. An hour of 25 never
			// passes, because HOUR_OF_DAY is at most 23.
			boolean jobTimeOfDayPassed = (nowHour > dailyJobAtHour | (nowHour == dailyJobAtHour & nowMinute > dailyJobAtMinute));
			if (fullJobPending & jobTimeOfDayPassed) {
				sendAll = true;
				msg[1] = "Starting full backup job at: " + (new Date()).toString();
				msg[2] = msg[1];
				// set the date for the next start here!
				Calendar nextFullJob = GregorianCalendar.getInstance();
				nextFullJob.add(Calendar.DAY_OF_MONTH, sendAllIntervalDays);
				nextFullJobRunDay = nextFullJob.get(Calendar.DAY_OF_MONTH);
				nextFullJobRunMonth = nextFullJob.get(Calendar.MONTH);
				nextFullJobRunYear = nextFullJob.get(Calendar.YEAR);
				keepGoing = true;
				bmState = START_NEW_JOB;
			} else if (deltaJobPending & jobTimeOfDayPassed) {
				sendAll = false;
				msg[1] = "Starting daily delta backup job at: " + (new Date()).toString();
				msg[2] = msg[1];
				// set the date for the next start here!
				Calendar nextDeltaJob = GregorianCalendar.getInstance();
				nextDeltaJob.add(Calendar.DAY_OF_MONTH, 1);
				nextDeltaJobRunDay = nextDeltaJob.get(Calendar.DAY_OF_MONTH);
				nextDeltaJobRunMonth = nextDeltaJob.get(Calendar.MONTH);
				nextDeltaJobRunYear = nextDeltaJob.get(Calendar.YEAR);
				// now start
				keepGoing = true;
				bmState = START_NEW_JOB;
			} else {
				msg[0] = (new Date()).toString();
			}
			break;
		case JOB_STARTING:
			bmState = BROWSE_ORIG_REQ;
			break;
		case BROWSE_ORIG_REQ:
			msg[0] = t.m("Scanning original path: " + oRoot + ". ") + browseFilesFound + t.m(" files.");
			msg[2] = t.m("Opening directory: ") + origList.elementAt(oCurrentAt);
			// Only the source scan applies the filters and collects link lines for the report.
			oCurrentAt = openDirForListing(oCurrentAt, origList, oRootLen, bRoot, oTargetList, oSkippedLinksList, true);
			browseFilesFound = browseFilesFound + tmpFilesFound;
			msg[2] = msg[2] + " - " + tmpFilesFound + t.m(" files.");
			if (tmpFilesSkipped > 0) {
				msg[2] = msg[2] + " (" + tmpFilesSkipped + t.m(" skipped.)");
			}
			bmState = BROWSE_ORIG_DONE;
			ticksWaited = 0;
			break;
		case BROWSE_ORIG_DONE:
			moveOn(oCurrentAt < origList.size(), BROWSE_ORIG_REQ, BROWSE_ORIG_COMPLETED);
			break;
		case BROWSE_ORIG_COMPLETED:
			msg[0] = t.m("Original file list built. ") + origList.size() + " files.";
			msg[1] = t.m("Original file list built. ") + oTotalFilesInBranch + t.m(" files with ")
					+ oTotalBytesInBranch / 1000000.0 + t.m(" MBytes.") + "\n"
					+ t.m(" Skipped were for the following reasons:") + "\n" + t.m(" hidden files:")
					+ skipped[ID_HIDDEN] + t.m(" temporary files:") + skipped[ID_TEMPORARY]
					+ t.m(" symbolic links:") + skipped[ID_LINK] + "\n" + t.m(" too large files:")
					+ skipped[ID_SIZE] + t.m(" too old files:") + skipped[ID_AGE] + "\n"
					+ t.m(" total skipped files:") + skipped[ID_ALL];
			msg[2] = msg[1];
			msg[3] = "";
			for (String skl : oSkippedLinksList) {
				msg[3] = msg[3] + "\n" + skl;
			}
			// next state
			oCurrentAt = 0;
			browseFilesFound = 0;
			bmState = BACKUP_REQ;
			copyTuningSteps = 0;
			break;
		case BROWSE_BAK_REQ:
			msg[0] = t.m("Scanning backup path. ") + browseFilesFound + t.m(" files.");
			msg[2] = t.m("Opening directory: " + bakList.elementAt(bCurrentAt));
			// The backup scan maps each backup path back to the source path that delFile checks
			// for existence.
			bCurrentAt = openDirForListing(bCurrentAt, bakList, bRootLen, oRoot, bTargetList, null, false);
			browseFilesFound = browseFilesFound + tmpFilesFound;
			msg[2] = msg[2] + t.m(". Found ") + tmpFilesFound + t.m(" files.");
			bmState = BROWSE_BAK_DONE;
			break;
		case BROWSE_BAK_DONE:
			moveOn(bCurrentAt < bakList.size(), BROWSE_BAK_REQ, BROWSE_BAK_COMPLETED);
			break;
		case BROWSE_BAK_COMPLETED:
			msg[0] = t.m("Backup file list built for backup side deletion. "
					+ bakList.size() + t.m(" files."));
			msg[1] = msg[0];
			msg[2] = msg[1];
			bCurrentAt = 0;
			bmState = DELETE_REQ;
			break;
		case BACKUP_REQ:
			// repeat this state until all items are checked, up to 50 items per step.
			oCurrentStart = oCurrentAt;
			donePercent = Math.round(10000.0 * oCurrentAt / origList.size()) / 100.0;
			msg[0] = t.m("Copying files. Source ") + (oRootVectorIndex + 1) + "/"
					+ oRootVector.size() + t.m(". Files completed: ") + donePercent + "%";
			// perform this check multiple times, until
			// a) 50 items were checked at once
			// b) there is a status message=error message (msg[1] is not empty)
			while (oCurrentAt < origList.size() & (oCurrentAt - oCurrentStart) < SCAN_AT_ONCE & msg[1].isEmpty()) {
				if (!fileCopyBusy) {
					if (origList.elementAt(oCurrentAt).endsWith(sepStr)) {
						String dName = origList.elementAt(oCurrentAt);
						dName = dName.substring(0, dName.length() - 1);
						source = new File(dName);
						dName = oTargetList.elementAt(oCurrentAt);
						dName = dName.substring(0, dName.length() - 1);
						destinationTmp = new File(dName);
						msg[1] = openDestDir();
						fileCopyBusy = false;
					} else {
						source = new File(origList.elementAt(oCurrentAt));
						destinationTmp = new File(oTargetList.elementAt(oCurrentAt) + RANDOM_SUFFIX);
						destinationFinal = new File(oTargetList.elementAt(oCurrentAt));
						msg[1] = bakFile(false);
					}
				} else {
					msg[1] = bakFile((copyTuningSteps < TUNING_STEPS));
					// Tuning runs for at most TUNING_STEPS slices per job, and only when not
					// driven by the full speed thread.
					if (copyTuningSteps < TUNING_STEPS & (!gui.fullSpeedThreadRunning)) {
						copyTuningSteps++;
						bytesCopiedTuning = bytesCopiedTuning + copySliceSize;
						totalTimeForCopy = totalTimeForCopy + timeForCopy;
						// averageTimeForSlice is in msec
						averageTimeForSlice = (1.0 * totalTimeForCopy / bytesCopiedTuning) * copySliceSize;
						if (averageTimeForSlice > 3 * lastTickPeriod) {
							copySliceSize = copySliceSize / 2;
						}
						if (averageTimeForSlice < lastTickPeriod) {
							copySliceSize = copySliceSize * 2;
						}
					}
					msg[0] = t.m("Copying files. Source ") + source.getName() + " - " + source.length() + " byte. " + copySliceSize + "Byte per " + lastTickPeriod + "ms.";
				}
				// While a file is still being copied the index stays put, and the next call
				// continues with the same file.
				if (!fileCopyBusy) {
					oCurrentAt++;
				}
			}
			// Progress messages start with a blank and are not passed to msg[2].
			if (msg[1].isEmpty()) {
				msg[2] = msg[1];
			} else if (msg[1].charAt(0) == ' ') {
				msg[2] = "";
			} else {
				msg[2] = msg[1];
			}
			// next state
			bmState = BACKUP_DONE;
			break;
		case BACKUP_DONE:
			moveOn(oCurrentAt < origList.size(), BACKUP_REQ, BACKUP_COMPLETED);
			break;
		case BACKUP_COMPLETED:
			endBackup = new Date().getTime();
			msg[0] = t.m("Backup file copying completed. ");
			msg[1] = t.m("Backup file copying completed. Copied ") + oTotalFilesCopied + t.m(" files with ")
					+ oTotalBytesCopied / 1000000.0 + t.m(" MBytes in ")
					+ (endBackup - startBackup) / 1000.0 + t.m(" seconds.");
			msg[2] = msg[1];
			// next state
			oCurrentAt = 0;
			// The backup tree is scanned only after copying, so it already holds this run's copies
			// when compared against the source.
			bmState = BROWSE_BAK_REQ;
			break;
		case DELETE_REQ:
			msg[0] = t.m("Deleting files at backup side. Files checked: ")
					+ Math.round(10000.0 * bCurrentAt / bakList.size()) / 100.0 + "%";
			bCurrentStart = bCurrentAt;
			while (bCurrentAt < bakList.size() & (bCurrentAt - bCurrentStart) < SCAN_AT_ONCE & msg[1].isEmpty()) {
				msg[1] = delFile(bakList.elementAt(bCurrentAt), bTargetList.elementAt(bCurrentAt));
				bCurrentAt++;
			}
			bmState = DELETE_DONE;
			msg[2] = msg[1];
			break;
		case DELETE_DONE:
			moveOn(bCurrentAt < bakList.size(), DELETE_REQ, DELETE_COMPLETED);
			break;
		case DELETE_COMPLETED:
			endBackup = new Date().getTime();
			msg[0] = t.m("Backup file cleansing completed. Deleted " + bTotalFilesDeleted + t.m(" files."));
			msg[1] = t.m("Backup file cleansing completed. Deleted " + bTotalFilesDeleted + t.m(" files with ")) + bTotalBytesDeleted / 1000000.0
					+ t.m(" MBytes.");
			msg[2] = msg[1];
			// next state
			bCurrentAt = bakList.size() - 1;
			bmState = DELDIR_REQ;
			break;
		case DELDIR_REQ:
			msg[0] = t.m("Removing empty directories at backup side.");
			bCurrentStart = bCurrentAt;
			// The loop stops above index 0, so the backup root itself is never removed. The list
			// is built breadth-first and every subdirectory comes after its parent. Walking
			// backwards therefore empties the children before their parent is tried.
			while (bCurrentAt > 0 & (bCurrentStart - bCurrentAt) < SCAN_AT_ONCE & msg[1].isEmpty()) {
				// need to process in reverse order to handle nested emtpy directories
                // to be deleted like mydir1\my dir2\empty
				if (bakList.elementAt(bCurrentAt).endsWith(sepStr)) {
					msg[1] = delBakDir(bakList.elementAt(bCurrentAt), bTargetList.elementAt(bCurrentAt));
				}
				bCurrentAt--;
			}
			msg[2] = msg[1];
			bmState = DELDIR_DONE;
			break;
		case DELDIR_DONE:
			moveOn(bCurrentAt > 0, DELDIR_REQ, DELDIR_COMPLETED);
			break;
		case DELDIR_COMPLETED:
			msg[0] = t.m("Backup completed for source path #" + oRootVectorIndex + ".");
			msg[1] = msg[0];
			msg[2] = msg[1];
			// Each further source gets a fresh job with new roots and lists, and skips
			// JOB_STARTING.
			if (oRootVectorIndex < oRootVector.size() - 1) {
				oRootVectorIndex++;
				initJob();
				bmState = BROWSE_ORIG_REQ;
			} else {
				bmState = SOURCES_COMPLETED;
			}
			break;
		case SOURCES_COMPLETED:
			// sendAll alone sends nothing; one of the three flags must be set.
			if (sendLog | sendModified | sendNew) {
				// send the log and modified files
				mail = new Mail(smtpHost, smtpUserName, smtpPassword, mailSenderAddress,
						mailRecipientAddresses, mailSubject);
				mail.addLine(t.m("Dear recipient,"));
				mail.addLine("");
				mail.addLine(t.m("please find a backup job report attached."));
				mail.addLine("");
				mail.addLine(t.m("Kind regards"));
				mail.addLine(t.m("sicherDat backup job"));
				mail.addLine("");
				String logFname = getLogRootPath() + "sicherDat.txt";
				// The log file is always attached, even when it alone is larger than sendBytesMax.
				long toBeSentBytes = new File(logFname).length() + 1024; // add at least 1 KByte, when the file length of the log is not reflected yet
				mail.addAttachment(logFname);
				int sendingsCutForSize = 0;
				for (int i = 0; i < toBeSentList.size(); i++) {
					toBeSentBytes = toBeSentBytes + new File(toBeSentList.elementAt(i)).length();
					// Attachments are added while the running total stays below sendBytesMax.
					// Example: limit 10485760, log 2000 + 1024 = 3024, files of 6000000 and
					// 5000000 bytes. The first fits, the second reaches 11003024, and it and all
					// after it are counted as not sent.
					if (toBeSentBytes < sendBytesMax) {
						mail.addAttachment(toBeSentList.elementAt(i)); // this has to be the string path!
					} else {
						sendingsCutForSize = toBeSentList.size() - i;
						// Setting i to the size ends the loop after the first file that did not
						// fit.
						i = toBeSentList.size();
					}
				}
				msg[0] = msg[0] + t.m(" Sending report. Size in Byte ~: ") + toBeSentBytes;
				if (sendingsCutForSize > 0) {
					msg[0] = msg[0] + "\n" + t.m(" Too large backup. Count of files not sent: ") + Long.toString(sendingsCutForSize);
				}
				msg[1] = msg[0];
				bmState = SEND_REQ;
			} else {
				bmState = JOB_COMPLETED;
			}
			break;
		case SEND_REQ:
			msg[1] = mail.sendMail(useTls);
			msg[2] = msg[1];
			bmState = JOB_COMPLETED;
			break;
		case JOB_COMPLETED:
			msg[0] = t.m("Backup completed.");
			msg[1] = msg[0];
			msg[2] = msg[1];
			bmState = IDLE;
			// Exit, if this is driven from script (hidden background mode).
			if (this.gui.runMode == SDgui.RUN_MODE_ID_BACKGROUND_HIDDEN) {
				// The hidden background mode ends the whole JVM once the job is completed.
				System.exit(0);
			}
			break;
		case START_NEW_JOB:
			// a scheduled job was triggered in the idle state. Start it in background speed.
			oRootVectorIndex = 0;
			if (oRootVector.size() > 0) {
				initJob();
				bmState = JOB_STARTING;
			}
			// A scheduled job always runs at background speed.
			ticksToWait = 5;
			break;
		default:
			break;
		}
		// A stop request wins over any state set during this call, including a state set from
		// another thread by stop().
		if (!keepGoing)
			bmState = IDLE;
		return msg;
	}

	boolean isIdle() {
		return bmState == IDLE;
	}

	boolean isStarting() {
		return bmState == JOB_STARTING;
	}

	boolean isAtDelDirCompleted() {
		return bmState == DELDIR_COMPLETED;
	}

	boolean isAtSourcesCompleted() {
		return bmState == SOURCES_COMPLETED;
	}

	boolean isAtJobCompleted() {
		return bmState == JOB_COMPLETED;
	}
	
	String getLanguageID() {
		return languageID;
	}

	String getLogRootPath() {
		if (lRoot == null)
			return "";
		else
			return lRoot;
	}

	String getBakRootPath() {
		if (bRootBasic == null)
			return "";
		else
			return bRootBasic;
	}

	boolean moreSourcesToSet() {
		return (oRootVector == null || oRootVector.size() <= 0);
	}

	private String bToS(boolean b) {
		return b ? "true" : "false";
	}

	private void clearParameters() {
		moveDeleted = false;
		moveModified = false;
		sendModified = false;
		copyHidden = false;
		copyTemporary = false;
		sizeLimit = 0;
		ageLimit = 0;
		dailyJobAt = "25:00";
		// Hour 25 never matches the time-of-day check, so no scheduled job runs until dailyJobAt
		// is set.
		dailyJobAtHour = 25;
		dailyJobAtMinute = 0;
		sendBytesMax = SEND_BYTES_MAX_DEFAULT;
		languageID = "en";
		sendLog = false;
		smtpHost = "smtpHost not set";
		smtpUserName = "user not set";
		smtpPassword = "password not set";
		useTls = true;
		mailSenderAddress = "sender address not set";
		mailRecipientAddresses = "recipient addresses not set";
		mailSubject = "subject not set";
	}

	void setParameter(String nameValuePair) {
		// All text after the first '=' becomes the value. An empty value leaves the setting
		// unchanged.
		String nvp[] = nameValuePair.split("=", 2);
		if (nvp.length < 2 || nvp[1].isEmpty())
			return;
		nvp[0] = nvp[0].trim();
		nvp[1] = nvp[1].trim();
		boolean bset = nvp[1].equalsIgnoreCase("true");
		long lset;
		try {
			lset = Long.parseLong(nvp[1]);
		} catch (Exception ex) {
			// Unparsable numbers give 0. For sizeLimit and the age limit that means unlimited.
			lset = 0;
		}
		if (nvp[0].equalsIgnoreCase("moveDeleted")) {
			moveDeleted = bset;
		} else if (nvp[0].equalsIgnoreCase("moveModified")) {
			moveModified = bset;
		} else if (nvp[0].equalsIgnoreCase("copyHidden")) {
			copyHidden = bset;
		} else if (nvp[0].equalsIgnoreCase("copyTemporary")) {
			copyTemporary = bset;
		} else if (nvp[0].equalsIgnoreCase("sizeLimit")) {
			sizeLimit = lset;
		} else if (nvp[0].equalsIgnoreCase("ageLimitDays")) {
			// Both keys are read in days.
			ageLimit = MSECS_PER_DAY * lset;
		} else if (nvp[0].equalsIgnoreCase("ageLimit")) {
			ageLimit = MSECS_PER_DAY * lset;
		} else if (nvp[0].equalsIgnoreCase("sizeTolerance")) {
			sizeTolerance = lset;
		} else if (nvp[0].equalsIgnoreCase("ageToleranceMimutes") || nvp[0].equalsIgnoreCase("ageToleranceMinutes")) {
			ageTolerance = lset*MSECS_PER_MINUTE;
		} else if (nvp[0].equalsIgnoreCase("fixNewerDestination")) {
			fixNewerDestination = bset;
		} else if (nvp[0].equalsIgnoreCase("dailyJobAt")) {
			dailyJobAt = nvp[1];
			dailyJobAtHour = 25;
			// "7" gives 07:00. Text that does not parse sets hour 25, which disables the daily
			// job.
			String tmp[] = dailyJobAt.split(":");
			try {
				if (tmp.length < 2) {
					dailyJobAtHour = Integer.parseInt(tmp[0]);
					dailyJobAtMinute = 0;
				} else {
					dailyJobAtHour = Integer.parseInt(tmp[0]);
					dailyJobAtMinute = Integer.parseInt(tmp[1]);
				}
			} catch (Exception e) {
				dailyJobAtHour = 25;
			}
		} else if (nvp[0].equalsIgnoreCase("languageID")) {
			languageID = nvp[1].toLowerCase();
		} else if (nvp[0].equalsIgnoreCase("source")) {
			oRootVector.add(nvp[1]);
		} else if (nvp[0].equalsIgnoreCase("sendModified")) {
			sendModified = bset;
		} else if (nvp[0].equalsIgnoreCase("sendNew")) {
			sendNew = bset;
		} else if (nvp[0].equalsIgnoreCase("sendLog")) {
			sendLog = bset;
		} else if (nvp[0].equalsIgnoreCase("sendBytesMax")) {
			sendBytesMax = (int) lset;
		} else if (nvp[0].equalsIgnoreCase("sendAllIntervalDays")) {
			sendAllIntervalDays = (int) lset;
		} else if (nvp[0].equalsIgnoreCase("smtpHost")) {
			smtpHost = nvp[1].toLowerCase();
		} else if (nvp[0].equalsIgnoreCase("smtpUserName")) {
			smtpUserName = nvp[1].toLowerCase();
		} else if (nvp[0].equalsIgnoreCase("smtpPassword")) {
			smtpPasswordHidden = nvp[1];
			// A value of exactly the hider length is taken as already hidden and unhidden.
			// Anything else is taken as plain and its hidden form is kept for getParameters.
			if (smtpPasswordHidden.length() == hider.getHiderLength()) {
				smtpPassword = hider.unHide(smtpPasswordHidden);
			} else {
				smtpPassword = smtpPasswordHidden;
				smtpPasswordHidden = hider.hide(smtpPassword);
			}
		} else if (nvp[0].equalsIgnoreCase("useTls")) {
			useTls = bset;
		} else if (nvp[0].equalsIgnoreCase("mailSenderAddress")) {
			mailSenderAddress = nvp[1].toLowerCase();
		} else if (nvp[0].equalsIgnoreCase("mailRecipientAddresses")) {
			mailRecipientAddresses = nvp[1].toLowerCase();
		} else if (nvp[0].equalsIgnoreCase("mailSubject")) {
			mailSubject = nvp[1].toLowerCase();
		}

	}

	String getParameters() {
		StringBuilder ret = new StringBuilder();
		ret.append("moveDeleted=").append(bToS(moveDeleted)).append("\n");
		ret.append("moveModified=").append(bToS(moveModified)).append("\n");
		ret.append("copyHidden=").append(bToS(copyHidden)).append("\n");
		ret.append("copyTemporary=").append(bToS(copyTemporary)).append("\n");
		ret.append("sizeLimit=").append(sizeLimit).append("\n");
		// Limits are written in days and minutes under the keys setParameter reads, so the output
		// can be read back. The tolerance is truncated to whole minutes, for example 90 s gives 1.
		long ageLimitParam = ageLimit/MSECS_PER_DAY;
		ret.append("ageLimitDays=").append(ageLimitParam).append("\n");
		ret.append("sizeTolerance=").append(sizeTolerance).append("\n");
		ageLimitParam = ageTolerance/MSECS_PER_MINUTE;
		ret.append("ageToleranceMinutes=").append(ageLimitParam).append("\n");
		ret.append("fixNewerDestination=").append(bToS(fixNewerDestination)).append("\n");
		ret.append("dailyJobAt=").append(dailyJobAt).append("\n");
		ret.append("languageID=").append(languageID).append("\n");
		for (int i = 0; i < oRootVector.size(); i++) {
			ret.append("source=").append(oRootVector.elementAt(i)).append("\n");
		}
		ret.append("sendModified=").append(bToS(sendModified)).append("\n");
		ret.append("sendNew=").append(bToS(sendNew)).append("\n");
		ret.append("sendLog=").append(bToS(sendLog)).append("\n");
		// Mail settings are written only when something is sent. The password is written in its
		// hidden form.
		if (sendLog | sendModified | sendNew) {
			ret.append("sendAllIntervalDays=").append(Long.toString(sendAllIntervalDays)).append("\n");
			ret.append("sendBytesMax=").append(Long.toString(sendBytesMax)).append("\n");
			ret.append("smtpHost=").append(smtpHost).append("\n");
			ret.append("smtpUserName=").append(smtpUserName).append("\n");
			ret.append("smtpPassword=").append(smtpPasswordHidden).append("\n");
			ret.append("useTls=").append(bToS(useTls)).append("\n");
			ret.append("mailSenderAddress=").append(mailSenderAddress).append("\n");
			ret.append("mailRecipientAddresses=").append(mailRecipientAddresses).append("\n");
			ret.append("mailSubject=").append(mailSubject).append("\n");
		}
		return ret.toString();
	}

	/**
	 * Create the path and the dir for the log. If already existing, just get the
	 * path.
	 */
	private void setLogRoot() {
		String lRootPathShort = bRootBasic + PREFIX_LOG + sepChar + dPath;
		File logDir = new File(lRootPathShort);
		if (!logDir.exists())
			logDir.mkdirs();
		// lRoot ends with a separator so a file name can be appended directly.
		lRoot = lRootPathShort + sepChar;
	}

	/**
	 * Initialize the File Runner.
	 */
	private void init() {
		clearParameters();
		hider = new PwHider(19);
		oRootVector = new Vector<String>();
		origList = new Vector<String>();
		oTargetList = new Vector<String>();
		oSkippedLinksList = new Vector<String>();
		bakList = new Vector<String>();
		bTargetList = new Vector<String>();
		dPath = ConvertText.dateReverse(GregorianCalendar.getInstance());
		// the full job is due today, the delta job tomorrow.
		Calendar now = GregorianCalendar.getInstance();
		// The full job is due on the start day, the delta job one day later.
		nextFullJobRunDay = now.get(Calendar.DAY_OF_MONTH);
		nextFullJobRunMonth = now.get(Calendar.MONTH);
		nextFullJobRunYear = now.get(Calendar.YEAR);
		now.add(Calendar.DAY_OF_MONTH, 1);
		nextDeltaJobRunDay = now.get(Calendar.DAY_OF_MONTH);
		nextDeltaJobRunMonth = now.get(Calendar.MONTH);
		nextDeltaJobRunYear = now.get(Calendar.YEAR);
		sendAll = false;
		setLogRoot();
	}
}
