package org.garnomex.c.uBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UFormIF;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.jack.UTreeIF;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.FileArchive;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * This is the root item of an individual uBase data base. It holds the tables,
 * forms, reports, the user and group configuration tables and the logs.
 */
public class UbRoot implements CfgItem, CfgItem.WithNativeSet {

	// +-+-+-+-+client socket constants +-+-+-+-+-+-+-+-+-+-+-+-+-+
	public static final String VERSION_STRING = "v2.5";

	/**
	 * Enumeration of the access commands. Identical with the keywords of the
	 * command as written in a script or in a statement in the text line of the
	 * main GUI of the uBase tool.
	 */
	public enum DBactType {
		/**
		 * isWriteAction makes processSocketRequest demand the write lock and write access.
		 * isSpecialPurpose routes the command to the special branch there. EXECUTE, LOAD, SAVE,
		 * IMPORT, EXPORT, OPEN, EXIT and RELOAD have both flags.
		 */
		ADD("add", true, false), PUT("put", true, false), DELETE("del", true, false), PURGE("purge", true, false), GET(
				"get", false, false), FIND("find", false, true), CALL("call", false, true), SHOW("show", false,
						true), COMPILE("compile", false, true), BUILD("build", false, true), REFRESH("refresh", false,
								true), EXECUTE("exec", true, true), LOAD("load", true, true), SAVE("save", true,
										true), IMPORT("import", true, true), EXPORT("export", true, true), OPEN("open",
												true, true), EXIT("exit", true, true), RELOAD("reload", true,
														true), INVALID("???", false, false);

		final String word;
		final boolean isWriteAction;
		final boolean isSpecialPurpose;

		DBactType(String word, boolean isWriteAction, boolean isSpecialPurpose) {
			// Stored in lower case because getAction compares against lower-cased input.
			this.word = word.toLowerCase();
			this.isWriteAction = isWriteAction;
			this.isSpecialPurpose = isSpecialPurpose;
		}

		/*
		 * Compare with the beginnings of the commands
		 */
		public static DBactType getAction(String word) {
			String wtlc = word.toLowerCase();
			for (DBactType a : DBactType.values()) {
				// Matching is by prefix in declaration order, and the first keyword that starts
				// the input wins. Both "delete" and "del" give DELETE. A new keyword that is a
				// prefix of a later one would hide that later one.
				if (wtlc.startsWith(a.getWord()))
					return a;
			}
			// Input starting with no keyword, including an empty string, gives INVALID.
			return INVALID;
		}

		String getWord() {
			return word;
		}

		boolean isInvalid() {
			return this == INVALID;
		}

		boolean isWriteAction() {
			return isWriteAction;
		}

		boolean isSpecialPurpose() {
			return isSpecialPurpose;
		}
	}

	/*
	 * HTML color tags
	 */
	final public static String HETO_KEYWORD_RUN = "<font color=\"#006060\"><b>";
	final public static String HETO_COMMENT = "<font color=\"#A000A0\"><i>";
	final public static String HETO_INVALID = "<font color=\"#C00000\"><b>";
	/**
	 * Closes both HETO_KEYWORD_RUN and HETO_KEYWORD_COMPILE.
	 */
	final public static String HETC_KEYWORD = "</b></font>";
	final public static String HETC_COMMENT = "</i></font>";
	final public static String HETC_INVALID = "</b></font>";

	// usually used strings
	final public static String DATA_BASE_FILE_EXTENSION = ".ubz";
	public static final String INFO_FNAME = "uBaseInfo.txt";
	public static final String REPORT_TEMPLATE_FILE_EXTENSION = ".rpt";
	public static final String FORM_TEMPLATE_FILE_EXTENSION = ".ufm";
	public static final String EDITOR_REPORT_PREFIX = "Report: ";
	public static final String EDITOR_FORM_PREFIX = "Form: ";
	public static final String EDITOR_TABLE_PREFIX = "Table: ";
	public static final String EDITOR_INFO_PREFIX = "Info: ";
	public static final String EDITOR_LOG_PREFIX = "log: ";

	/**
	 * Used in the P branch definitions, so branch paths end with the platform separator.
	 */
	private final static String sepStr = File.separator;

	/**
	 * Special final variables, which are referenced in northbound references and
	 * Jack configuration.
	 */
	final public static String LOCATOR_KEYWORD = "$locator";
	final public static String DATATYPE_KEYWORD = "$dataType";
	final public static String LABEL_KEYWORD = "$label";
	final public static String ROW_STATUS_KEYWORD = "$rowStatus";
	final public static String DATA_KEYWORD = "$data";
	final public static String HISTORY_KEYWORD = "$history";
	final public static String KEYWORD_LOCATOR_ROW = "$row";

	final public static Long ROW_ID_DELETED = (long) -10;
	public final static String COLUMN_NAME_ROW_ID = "rowID";

	enum FieldType {
		FORMAT, VARIABLE, LOCATION, LITERAL, REFERENCE, EXPRESSION;
	}

	static final String HCTO_LOCATION = "<font color=\"#008080\">";
	static final String HCTO_VARIABLE = "<font color=\"#0000A0\">";
	static final String HCTO_TEXT = "<font color=\"#B0B0B0\">";
	static final String HCTC = "</font>";
	static final String HDTO_EXPRESSION = "<i>";
	static final String HDTC = "</i>";

	static final String HETO_KEYWORD_COMPILE = "<font color=\"#A0A0A0\"><b>";

	/**
	 * Evaluate the field type of the input. This is used the detection of how a
	 * content of a cell in a data table and a "field:" clause in a report is to be
	 * interpreted
	 *
	 * @param checkThis
	 * @return detected type
	 */
	static FieldType detectFieldType(String checkThis) {
		// FormatCode
		if (UFormatter.isTypeCode(checkThis))
			return FieldType.FORMAT;
		// Variable Name
		if (UFormatter.isVariable(checkThis))
			return FieldType.VARIABLE;
		// The first matching test wins, so the order decides for text that fits several types.
		// Format codes and variables come before locations, and literals before references.
		// Anything unmatched is an expression.
		if (Location.isLocation(checkThis))
			return FieldType.LOCATION;
		// Literal
		if (UFormatter.isStringLiteral(checkThis))
			return FieldType.LITERAL;
		if (UFormatter.isNumber(checkThis))
			return FieldType.LITERAL;
		if (UFormatter.isDate(checkThis))
			return FieldType.LITERAL;
		if (UFormatter.isDateTime(checkThis))
			return FieldType.LITERAL;
		if (UFormatter.isVectorLiteral(checkThis))
			return FieldType.LITERAL;
		// Reference
		if (Reference.isReference(checkThis))
			return FieldType.REFERENCE;
		else
			return FieldType.EXPRESSION;
	}

	/**
	 * Get a database date string in format YYMMDDHHMMSS, i.e. for sorting purposes,
	 * from a Calendar directly given.
	 *
	 * @param dateTime
	 * @return YYMMDDHHMMSS
	 */
	static String reverseDateTimeString(Calendar dateTime) {
		// yyMMddHHmmss sorts as text in time order within one century; 15 March 2024, 14:05:09
		// gives "240315140509". A new formatter per call avoids sharing a SimpleDateFormat, which
		// is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		return f.format(dateTime.getTime());
	}

	/**
	 * Convert back, the inverse to reverseDateTimeString. Returns -1 in case the
	 * input is illegal.
	 * 
	 * @param reverseDateTimeString
	 * @return the time in millis
	 */
	static long timeInMillis(String reverseDateTimeString) {
		// Defaults give 1 January 2000, 00:00:01 local time. They are used as they stand for any
		// length other than 12, 6 or 1.
		int year = 2000;
		int month = 1;
		int date = 1;
		int hourOfDay = 0;
		int minute = 0;
		int second = 1;
		if (reverseDateTimeString.length() == 12) {
			try {
				// Two-digit years map to 2000..2099; "240315140509" gives 15 March 2024, 14:05:09.
				year = 2000 + Integer.parseInt(reverseDateTimeString.substring(0, 2));
				month = Integer.parseInt(reverseDateTimeString.substring(2, 4));
				date = Integer.parseInt(reverseDateTimeString.substring(4, 6));
				hourOfDay = Integer.parseInt(reverseDateTimeString.substring(6, 8));
				minute = Integer.parseInt(reverseDateTimeString.substring(8, 10));
				second = Integer.parseInt(reverseDateTimeString.substring(10));
			} catch (Exception e) {
				return -1;
			}
		} else if (reverseDateTimeString.length() == 6) {
			try {
				// Six characters give a date only, at 00:00:01; "240315" gives 15 March 2024.
				year = 2000 + Integer.parseInt(reverseDateTimeString.substring(0, 2));
				month = Integer.parseInt(reverseDateTimeString.substring(2, 4));
				date = Integer.parseInt(reverseDateTimeString.substring(4, 6));
			} catch (Exception e) {
				return -1;
			}
		} else if (reverseDateTimeString.length() == 1) {
			try {
				// A single character is returned as the number itself, not as a time: "5" gives 5,
				// and a non-digit gives -1.
				return Integer.parseInt(reverseDateTimeString);
			} catch (Exception e) {
				return -1;
			}
		}
		Calendar logTime = GregorianCalendar.getInstance();
		// Calendar months count from 0, hence month - 1.
		logTime.set(year, month - 1, date, hourOfDay, minute, second);
		return logTime.getTimeInMillis();
	}

	/**
	 * Create a new empty data base in a file archive. If the dataBaseFilePath is
	 * null, do not store the data base.
	 * 
	 * @param dataBaseFilePath
	 * @param dataBaseTitle
	 * @param jack              needed to get access to get the UBASE_ROOT.icon.
	 * @return new file archive structure
	 */
	public static FileArchive createEmptyDataBase(String dataBaseFilePath, String dataBaseTitle, Jack jack) {

		// tmpRoot is needed for the collected bundle of initialization actions.
		UbRoot tmpRoot = (UbRoot) jack.getCfgRootItem(UBaseItem.UB_ROOT);
		
		// create gui config
		FileArchive fa;
		// Without a path the archive lives only in memory and is hooked into the root item, so the
		// loading below reads from it. With a path, the root item creates the archive itself.
		if (dataBaseFilePath == null) {
			fa = new FileArchive(null, jack);
			// hook it in.
			tmpRoot.fileArchive = fa;
		} else {
			tmpRoot.initDataBaseFileArchive(dataBaseFilePath);
			fa = tmpRoot.getFiles();
		}
		fa.putContent(fa.getIndexFor(GUI_CFG_FNAME), "size=[900,600]");

		// create data base root config
		String charset = (File.separatorChar == '/') ? "UTF-8" : "ISO-8859-1";
		// The charset follows the platform: UTF-8 where the separator is '/', ISO-8859-1
		// otherwise. It is written into the root configuration and read back through getDbCharset.
		fa.putContent(fa.getIndexFor(ROOT_CFG_FNAME), "title=" + dataBaseTitle + "\ncharset=" + charset);

		// create icon and info text
		fa.putContent(fa.getIndexFor(ICON_FNAME), UBaseItem.UB_ROOT.getIcon(jack, 64, false));
		fa.putContent(fa.getIndexFor(INFO_FNAME),
				"<html><h2>Blank data base: " + dataBaseTitle + "</h2></html>");

		// store to file.
		if (dataBaseFilePath != null) fa.store(false);
		// Root configuration, users and groups are loaded from the archive just filled. The config
		// tables are then created through the bootstrap socket, so the files above must be in
		// place first.
		tmpRoot.initDataBaseLoading();
		tmpRoot.createConfigTables(tmpRoot.bootstrapSocket);
		String result = "";
		if (dataBaseFilePath != null) result =
				tmpRoot.storeDataBase(true, tmpRoot.bootstrapSocket, true, null, null);
		// Without a path nothing is stored and the result stays empty, so the archive is returned.
		// With a path, a failed store gives null.
		return (result.isEmpty()) ? fa : null;
	}

	/*
	 * backup utility function
	 */
	private static void copyFileUsingStream(File source, File dest) {
		// Any failure is swallowed, so a missing source just yields no copy and the caller learns
		// nothing. Bytes pass through a 1024-byte buffer until read returns -1.
		try (InputStream is = new FileInputStream(source);
				OutputStream os = new FileOutputStream(dest)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			is.close();
			os.close();
		} catch (Exception e) {}
	}

	/**
	 * Ease the construction of a db-string for undo an redo-log: time stamp,
	 * transaction ID, user ID and statement, separated by blanks.
	 *
	 * @param transactionID
	 * @param userID
	 * @param undoStr
	 * @return transactionLogString
	 */
	private static String logDoStr(int transactionID, int userID, String undoStr) {
		// The result looks like "240315140509 17 32 del Orders": time stamp, transaction ID, user
		// ID and statement. That is the shape logDo splits.
		String rdStr = reverseDateTimeString(GregorianCalendar.getInstance());
		return rdStr + " " + Integer.toString(transactionID) + " " + Integer.toString(userID) + " " + undoStr;
	}

	/**
	 * Query, if this is one of the two system tables
	 * 
	 * @param tableName
	 * @return
	 */
	static boolean isConfigTableName(String tableName) {
		return (tableName.equalsIgnoreCase(USERS_TABLE_NAME) || tableName.equalsIgnoreCase(GROUPS_TABLE_NAME));
	}

	/**
	 * Return the null blob for the deleted marker.
	 * 
	 * @return null blob object
	 */
	CfgItem getNullBlob() {
		return nullBlob;
	}

	// +-+-+-+-+ instance constants and variables +-+-+-+-+-+-+-+-+-+-+-+-+
	public final CfgHandle[] nc;
	private final CfgHandle cfg;
	private final UTreeIF tree;
	private final ULog redoLog;

	private final Jack.User bootstrapUser;
	private final Socket bootstrapSocket;

	private final ULog undoLog;
	private final ULog msgLog;

	private final Vector<Socket> sockets = new Vector<Socket>();
	private final Blob nullBlob;

	/**
	 * Enable the output of debug messages to the console.
	 */
	public boolean debug = false;

	// access flags for the reports and the blobs branch
	boolean accessToReportsBranchObtained = false;
	boolean accessToBlobsBranchObtained = false;

	/*
	 * GUI attached to this data base, if any.
	 */
	public static interface UBaseGUI {
		public void exit(String reason, String details);
	}

	private UBaseGUI gui;
	private String dbParentDirPath;
	private String dbBasePath;

	/**
	 * Milliseconds at the start of the configured yearOffset year, set in
	 * updateFileSystemConfiguration.
	 */
	private long logStampOffset;

	private Jack.User rootUser;

	private int currentTransactionID;

	private FileArchive fileArchive;
	/**
	 * Time of the last read or store of the archive; wasChangedOnFileSystem compares the file's
	 * modification time with it.
	 */
	private long faLastRead;
	private Socket lockedBy = null;
	private long lockedAt = 0;
	/**
	 * Starts read-only; only setWriteEnabled clears it, after the lock file check.
	 */
	private boolean readOnly = true;
	private UImageIF dbIcon;

	private boolean holdOn = false;

	/**
	 * static constants for file names etc.
	 */

	private static final String GUI_CFG_FNAME = "uBaseGui.cfg";
	private static final String ROOT_CFG_FNAME = "uBaseRoot.cfg";
	private static final String ICON_FNAME = "uBaseIcon.png";

	private static final String BACKUP_DIR_SUFFIX = "_backup";
	private static final String LOCK_FNAME_EXT = ".lock";

	private static final String BACKUP_SHORT_TERM_FNAME = "short.";
	private static final String BACKUP_LONG_TERM_FNAME = "long.";

	private static final String TABLE_COLUMN_WIDTHS_KEYWORD = "tableViewCWs";

	final static String REPORT_DIR_SUFFIX = "_reports";
	final static String BLOB_DIR_SUFFIX = "_blob";

	/**
	 * config directory
	 */
	final static String USERS_TABLE_NAME = "$users";
	final static String GROUPS_TABLE_NAME = "$groups";

	/**
	 * Columns in the groups table
	 */
	final private static String[] GROUPS_TABLE_COLUMNS =
			new String[] { "GroupName", "GroupGUIcontrols", "GroupDBprivilege", "DefaultUserCfg", "~" + USERS_TABLE_NAME };

	/**
	 * Parallel to GROUPS_TABLE_COLUMNS, with one data type per column in the same order. "~$users"
	 * is the link column to the users table.
	 */
	final private static String[] GROUPS_TABLE_COLUMN_DATATYPES =
			new String[] { "string", "string[]", "string", "string", "integer" };

	/*
	 * template extension to enhance readability
	 */
	final static String TABLE_TEMPLATE_FILE_EXTENSION = ".desc";
	final static String TABLE_TEMPLATE_HTML_FILE_EXTENSION = TABLE_TEMPLATE_FILE_EXTENSION + ".html";
	final static String TABLE_TEMPLATE_XML_FILE_EXTENSION = TABLE_TEMPLATE_FILE_EXTENSION + ".xml";
	final static private String TABLE_DATA_FILE_EXTENSION = ".data";
	final static String REPORT_HTML_FILE_EXTENSION = REPORT_TEMPLATE_FILE_EXTENSION + ".compiled.html";

	/*
	 * keywords
	 */

	final static String PRIMARY_KEY_KEYWORD = "$primaryKey";
	final static String HINT_KEYWORD = "$hint";

	final static String AUTOFORM_KEYWORD = "$autoform";

	final static String HISTORY_TIME_TAG_PREFIX = "$t_";

	/**
	 * Other keywords
	 */
	final static String KEYWORD_LOCATOR_BLOB = "$blob";

	final static int LOCK_REQUEST_TIMEOUT_MILLIS = 3000;

	/**
	 * Constructor. This is called the first time when the configuration is loaded.
	 * It is in a state, which does not allow interaction with it, in particular it
	 * has not been compiled.
	 *
	 * @param cfg
	 */
	protected UbRoot(CfgHandle cfg) {
		this.cfg = cfg;
		// One handle per P constant, addressed by ordinal through P.c. The array size follows
		// P.values().
		this.nc = new CfgHandle[P.values().length];

		// The null blob is a child of the root configuration; getNullBlob hands it out as the
		// deleted marker.
		nullBlob = (Blob) cfg.configureChild("nullBlob", UBaseItem.BLOB, null).getConfiguredItem();

		tree = (UTreeIF) ItemFactory.getInstance().getNewItem(Jack.bundle("rootNode", cfg.getNode()),
				Jack.GuiItem.TREE);
		tree.setEditable(false);

		// The bootstrap user and socket serve access before a real user is set, and getUser falls
		// back to this user. userID 16 is the smallest ID with the four flag bits clear.
		bootstrapUser = new Jack.User();
		bootstrapUser.put("username", "anonymous");
		bootstrapUser.put("userID", "16");
		bootstrapUser.put("userPosition", "-1");
		bootstrapUser.put("name", "uBase");
		bootstrapUser.put("firstname", "bootstrap");
		// The bootstrap socket is write-capable, so createConfigTables and user maintenance can
		// write through it.
		bootstrapSocket = new Socket(this, bootstrapUser, true, this, "bootstrapSocket");

		// Logs hold no buffer until initLog; add must not run before that.
		redoLog = new ULog();
		undoLog = new ULog();
		msgLog = new ULog();
	}

	private void fixOldCfgNames() {
		// just a patch for existing versions.
		P.iconFileName.c(nc).setTransient(true);
		P.iconFileName.c(nc).setEditMode(0);
		P.infoFileName.c(nc).setTransient(true);
		P.infoFileName.c(nc).setEditMode(0);
	}

	/**
	 *
	 * This routine refreshes the fields of all forms of the data base.
	 *
	 * @param forced if true, re-render forms even when not considered necessary.
	 */
	public void refreshAllForms(boolean forced) {
		for (CfgHandle f : P.forms.c(nc).getChildren())
			((UFormIF) f.getConfiguredItem()).refreshFields(forced);
	}

	/*
	 * run a backup if necessary
	 */
	private void runBackup() {
		// prepare backup directory
		String bakPath = dbBasePath + BACKUP_DIR_SUFFIX;
		// mkdirs returns true only when it created the directory. Only then is writability
		// checked, and a failure ends the backup. An existing directory is used as it is.
		File bakDir = new File(bakPath);
		if (bakDir.mkdirs()) if (!bakDir.canWrite()) return;
		bakPath += File.separator;

		// retrieve backup counters
		Vector<Long> bint = P.backupCounter.c(nc).longVector();
		// Counters are [l1c, l1n, l2c, l2n], meaning short-term slot and slot count, then
		// long-term slot and slot count. The default is [1,3,1,3]. With fewer than four entries no
		// backup runs at all.
		if (bint != null && bint.size() >= 4) {
			// run the backup of short term saves, if >0
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "Running backup.",
					"Running backup. Counters are: " + UFormatter.format(bint, DataType.INT_VECTOR), this);
			int l1c = bint.elementAt(0).intValue();
			int l1n = bint.elementAt(1).intValue();
			int l2c = bint.elementAt(2).intValue();
			int l2n = bint.elementAt(3).intValue();
			// l1s is the data base file itself and l1t the short-term slot to write. l2s is the
			// last short-term slot (l1n - 1) and l2t the long-term slot to write.
			String l1s = dbBasePath + DATA_BASE_FILE_EXTENSION;
			String l1t = bakPath + BACKUP_SHORT_TERM_FNAME + ConvertText.addLeading0s(l1c, 3);
			String l2s = bakPath + BACKUP_SHORT_TERM_FNAME + ConvertText.addLeading0s((l1n - 1), 3);
			String l2t = bakPath + BACKUP_LONG_TERM_FNAME + ConvertText.addLeading0s(l2c, 3);
			File src = new File(l2s);
			File trg = new File(l2t);
			// Level 2 runs before level 1, and only when level 1 is about to overwrite its last
			// slot (l1c == l1n - 1). The old copy in that slot is therefore moved to long-term
			// storage before it is replaced. Example with counters [2,3,1,3] and short-term copy 2
			// present: copy 2 goes to long-term slot 1 and l2c becomes 2. Then the data base file
			// goes to short-term slot 2 and l1c wraps to 0. A slot count of 0 switches a level
			// off.
			if ((l2n > 0) && src.canRead() && (l1c == (l1n - 1))) {
				String infoStr = "Level2 backup " + l2s.substring(l2s.lastIndexOf(File.separatorChar) + 1) + " to "
						+ l2t.substring(l2t.lastIndexOf(File.separatorChar) + 1);
				cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "Running backup.", infoStr,
						this);
				copyFileUsingStream(src, trg);
				// Slot counters wrap to 0 at the slot count, so each level forms a ring of l1n or
				// l2n copies.
				if (++l2c >= l2n) l2c = 0;
			}

			// run backup
			if (l1n > 0) {
				src = new File(l1s);
				trg = new File(l1t);
				String infoStr = "Level1 backup " + l1s.substring(l1s.lastIndexOf(File.separatorChar) + 1) + " to "
						+ l1t.substring(l1t.lastIndexOf(File.separatorChar) + 1);
				cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "Running backup.", infoStr,
						this);
				copyFileUsingStream(src, trg);
				if (++l1c >= l1n) l1c = 0;
			}

			// write back backup counters
			bint = new Vector<Long>();
			// Counters are written back and the update is announced, so the next run continues
			// both rings where this one stopped.
			bint.add((long) l1c);
			bint.add((long) l1n);
			bint.add((long) l2c);
			bint.add((long) l2n);
			P.backupCounter.c(nc).setValueByString(UFormatter.format(bint, DataType.INT_VECTOR));
			cfg.getJack().updater().update(cfg);
		}
	}

	/**
	 * Store the archived file again into the file archive. This is used from
	 * outside to an explicitly put file content
	 *
	 * @param filename
	 * @param content  the formatted file content
	 */
	public void setFileContent(String filename, String content) {
		// The content is replaced in the archive first. The matching table, form or report is then
		// only flagged as changed, not reloaded.
		int indexOfFile = fileArchive.getIndexFor(filename);
		fileArchive.putContent(indexOfFile, content);
		String filenameShort = filename.contains(File.separator)
				? filename.substring(filename.lastIndexOf(File.separatorChar) + 1)
				: filename;
		
		// The element name is the part before the first dot; "Orders.desc" gives "Orders".
		// "Orders.desc.html" ends with none of the checked extensions and flags nothing.
		String elementname = filenameShort.split("\\.")[0];
		if (filename.endsWith(TABLE_TEMPLATE_FILE_EXTENSION) && P.tables.c(nc).getChild(elementname) != null) {
			((Table) P.tables.c(nc).getChild(elementname).getConfiguredItem()).recordChange();
		}
		if (filename.endsWith(FORM_TEMPLATE_FILE_EXTENSION) && P.forms.c(nc).getChild(elementname) != null) {
			((UFormIF) P.forms.c(nc).getChild(elementname).getConfiguredItem()).setWasModified(true);
		}
		if (filename.endsWith(REPORT_TEMPLATE_FILE_EXTENSION) && P.reports.c(nc).getChild(elementname) != null) {
			((Report) P.reports.c(nc).getChild(elementname).getConfiguredItem()).setWasModified(true);
		}
	}

	/**
	 * Check, if the input is an absolute path name and if not, prefix it with the
	 * db Path, i.e. the parent path of the data base file it self.
	 *
	 * @param filePath
	 * @return expanded path
	 */
	String expandPath(String filePath) {
		String expandedPath = filePath;
		// On Windows a path counts as absolute when it contains ':', elsewhere when it starts with
		// the separator. Relative paths go under the data base's parent directory: "exp/a.txt"
		// next to /data/shop.ubz gives /data/exp/a.txt.
		if ((File.separatorChar == '\\') & !filePath.contains(":"))
			expandedPath = getDbParentDirPath() + File.separatorChar + expandedPath;
		else if ((File.separatorChar == '/') & !filePath.startsWith(File.separator))
			expandedPath = getDbParentDirPath() + File.separatorChar + expandedPath;
		return expandedPath;
	}

	/**
	 * Import a single file into the data base from the file system. This method
	 * contains a recursion: If the file name name contains an asterik, the first
	 * character or the last character, it is interpreted as a wildcard and the
	 * filenames of all files on the filesystem matching the wildcard are imported.
	 * The filePath must contain at least the filename, but may also have a
	 * directory path.
	 *
	 * @param filePath full path to exchange file
	 *
	 * @return success, if import was possible
	 */
	boolean importFile(String filePath) {
		// Without a separator, fileName is the whole path and fileBranch is empty.
		String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
		String fileBranch = filePath.substring(0, filePath.lastIndexOf(File.separatorChar) + 1);
		// check for recursion by a wildcard in the fileName.
		if (fileName.startsWith("*") || fileName.endsWith("*")) {
			// determine all matching files in file system
			String[] allinDir = new File(fileBranch).list();
			if (allinDir == null) return false;
			// Patterns are compared with lower-cased directory entries, so the pattern must be
			// lower case to match. "*.desc" matches by suffix, "ord*" by prefix and "*rd*" by the
			// pattern text between its first and last character as a substring.
			for (String match : allinDir) {
				if (!fileName.endsWith("*") && match.toLowerCase().endsWith(fileName.substring(1)))
					importFile(fileBranch + match);
				else
				if (!fileName.startsWith("*") && match.toLowerCase().startsWith(fileName.substring(0,fileName.length()-1)))
					importFile(fileBranch + match);
				else
				if (fileName.startsWith("*") && fileName.endsWith("*") && match.toLowerCase().contains(fileName.substring(0,fileName.length()-1).substring(1)))
					importFile(fileBranch + match);
			}
			// Wildcard imports report success once the directory is listed; failures of single files are not collected.
			return true;
		} else {
			// check, if the file name matches one from the data base.
			int indexOfFile = fileArchive.getIndexFor(fileName);
			if (fileArchive.isImageFile(fileName)) {
				// here the picture settings are set to defaults, like "is opaque". You may wish
				// to change this.
				UImageIF uImage = (UImageIF) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", filePath),
						Jack.GuiItem.IMAGE);
				// Images are stored as image items; all other files are stored as text in the data
				// base charset.
				uImage.loadImage(null);
				fileArchive.putContent(indexOfFile, uImage);
			} else {
				String content = TextResource.getContents(new File(filePath), getDbCharset());
				// An unreadable text file fails the import and puts nothing into the archive.
				if (content == null) return false;
				fileArchive.putContent(indexOfFile, content);
			}
			return true;
		}
	}

	/**
	 * Export a single file from the data base to the file system. The export will
	 * do the same as the import, when reading the generated files into a new data
	 * base. This export method uses recursion. sese the description at #importFile
	 *
	 * @param filePath
	 * @return success, if export was possible
	 */
	@SuppressWarnings("unchecked")
	boolean exportFile(String filePath) {
		String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
		String fileBranch = filePath.substring(0, filePath.lastIndexOf(File.separatorChar) + 1);
		// check for recursion by a wildcard in the fileName.
		if (fileName.startsWith("*") || fileName.endsWith("*")) {
			// determine all matching in data base
			Vector<String> allMatching = fileArchive.getFilenames(fileName);
			for (String match : allMatching) {
				exportFile(fileBranch + match);
			}
			// Always true for wildcards, whatever the single exports return.
			return true;
		} else {
			// check, if the file name matches one from the data base.
			int indexOfFile = fileArchive.getIndexFor(fileName);
			if (fileArchive.isImageFile(fileName)) {
				UImageIF uImage = (UImageIF) fileArchive.getContent(indexOfFile);
				return uImage.writeImage(filePath, false, 1.0F).isEmpty(); // Is an empty result, when everything is OK.
			} else {
				// Text is written in the data base charset, the same one importFile reads with.
				String content = (String) fileArchive.getContent(indexOfFile);
				return TextResource.setContents(new File(filePath), content, getDbCharset(), false);
			}
		}
	}

	/**
	 * Export the HTML documentation of all tables, forms and reports. The style
	 * sheet is written next to it, if not yet present.
	 *
	 * @param filePath
	 * @return success, if export was possible
	 */
	boolean exportDoc(String filePath) {
		// The style sheet goes into the document's directory, matching the relative link written
		// by getDoc.
		String cssFilePath = (filePath.contains(File.separator))
				? filePath.substring(0, filePath.lastIndexOf(File.separatorChar) + 1) + "ubase_doc.css"
				: "ubase_doc.css";
		String cssFileContent = TextResource.getTextResource(this, "txt/ubase_doc.css");
		// An existing, readable style sheet is kept, so local edits to it survive a new export.
		if (TextResource.getLines(cssFilePath, this.getDbCharset()) == null)
			TextResource.setContents(new File(cssFilePath), cssFileContent, getDbCharset(), false);
		return TextResource.setContents(new File(filePath), getDoc(), getDbCharset(), false);
	}

	/**
	 * Set or reset the write access for this data base. When enabling, the lock
	 * file and changes on the file system are checked, the lock file is written
	 * and a backup is run. When disabling, the data base is stored and the lock
	 * file is marked as unlocked.
	 *
	 * @param writeEnabled  requested write status
	 * @param socket        socket used to store the data base on release
	 * @return result message. Is empty in case of success.
	 */
	public String setWriteEnabled(boolean writeEnabled, Socket socket) {
		String result = "";
		// Nothing to do when already in the requested state, i.e. when writeEnabled == !readOnly.
		if (writeEnabled != readOnly) return result;
		String lockFilePath = dbBasePath + LOCK_FNAME_EXT;
		if (writeEnabled) {
			/*
			 * READ THE LOCK FILE and check if we can write
			 */
			boolean wasChanged = wasChangedOnFileSystem();
			String lockFileContent = TextResource.getContents(new File(lockFilePath), getDbCharset());
			// A missing lock file, or one of at most 12 characters, counts as free. The release
			// marker "unlocked" has 8 characters.
			if ((lockFileContent == null) || (lockFileContent.length() <= 12)) {
				if (wasChanged) {
					result =
							"\n\n#INFO: Data base was changed on file system. You have to exit and restart the application to request write access.\n";
					readOnly = true;
				} else {
					// write current settings to lock file.
					lockFileContent = "uBase " + VERSION_STRING + "\n  data base title: "
							+ P.title.c(nc).stringValue() + "\n  locked at: "
							+ UFormatter.format(GregorianCalendar.getInstance(), DataType.DATE_TIME)
							+ "\n  locked by: " + getUser().getValueString("name") + ", "
							+ getUser().getValueString("firstname") + "["
							+ getUser().getValueString("userID") + "]";
					if (dbBasePath != null)
						TextResource.setContents(new File(lockFilePath), lockFileContent, getDbCharset(), false);
					// Redo and undo logs restart with each write session.
					redoLog.initLog();
					undoLog.initLog();
					readOnly = false;
				}
			} else {
				result = "\n\n#INFO: Data base locked. Content of lock file: \n" + lockFileContent;
				readOnly = true;
			}
			// run a backup, if write access was obtained
			if (!readOnly & (dbBasePath != null)) runBackup();
		} else {
			// Releasing without a socket stores nothing and only warns. With a socket the data
			// base is stored and the message log restarts.
			if (socket == null)
				result =
						"\n\n#WARNING: Data base could not be stored. Please request write access, store data base manually and release write access later.\n";
			else {
				result = storeDataBase(false, socket, true, null, null);
				msgLog.initLog();
			}
			// The lock file is overwritten with "unlocked" rather than deleted. Read-only is set
			// even when storing failed.
			File f = new File(lockFilePath);
			if (f.exists()) TextResource.setContents(f, "unlocked", false);
			readOnly = true;
		}
		return result;
	}

	private void incTransactionID() {
		// The counter is mirrored into maxTransactionID of the root configuration, which
		// storeDataBase writes into the archive.
		currentTransactionID += 1;
		P.maxTransactionID.c(nc).setValueByString(Integer.toString(currentTransactionID));
		cfg.getJack().updater().update(cfg);
	}

	/**
	 * Register a socket for read or write access. This does not mean any access is
	 * obtained. It is merely the registration for future identification of the
	 * given socket
	 * 
	 * @param socket
	 */
	void registerSocket(Socket socket) {
		sockets.add(socket);
	}

	/**
	 * Find, which socket number this socket is, for id purposes.
	 * 
	 * @param socket
	 * @return internal socket number, or -1if the socket was not found.
	 */
	int getSocketNumber(Socket socket) {
		int i = 0;
		for (Socket s : sockets) {
			// Compares by identity, not equals. The number is the registration position; a socket
			// registered twice keeps its first number.
			if (socket == s) return i;
			i++;
		}
		return -1;
	}

	/**
	 * Get the write lock for this socket. It may be taken, if currently no socket
	 * has the write lock or if the current write lock is to old. The lock is kept
	 * for LOCK_KEEP_TIMEOUT_MILLIS.
	 * 
	 * @param requester
	 * @return true, if the lock has been set
	 */
	boolean obtainWriteLockForThisSocket(Socket requester) {
		// Re-entrant for the holder, but a repeated call does not renew lockedAt.
		if (lockedBy == requester) return true;
		// Another socket takes over once the lock is older than LOCK_KEEP_TIMEOUT_MILLIS (1000
		// ms), whether or not the holder released it. Example: a lock taken at t can go to a
		// second socket from t + 1001 ms on.
		if ((lockedBy == null) | ((System.currentTimeMillis() - lockedAt) > LOCK_KEEP_TIMEOUT_MILLIS)) {
			lockedBy = requester;
			lockedAt = System.currentTimeMillis();
			return true;
		} else
			return false;
	}

	private final static int LOCK_KEEP_TIMEOUT_MILLIS = 1000;

	/**
	 * Release the write lock for this socket.
	 * 
	 * @param requester
	 */
	void releaseWriteLockForThisSocket(Socket requester) {
		// Only the holder can release the lock; calls by other sockets change nothing.
		if (lockedBy == requester) lockedBy = null;
	}

	/*
	 * format a statement for the undo or redo log
	 */
	private String logDo(String fullStatement) {
		// Splits into at most four parts at the first three blanks and drops the time stamp in
		// parts[0]. "240315140509 17 32 del Orders" gives " > xaction: 17, user: 32, req: del
		// Orders". Shorter input is logged whole.
		String[] parts = fullStatement.split(" ", 4);
		String logMsg;
		if (parts.length < 4)
			logMsg = "xaction: " + fullStatement;
		else
			logMsg = " > xaction: " + parts[1] + ", user: " + parts[2] + ", req: " + parts[3];
		return logMsg;
	}

	/*
	 * format a message for the message log
	 */
	private String logMsg(String msg) {
		// Uses currentTransactionID, i.e. the last transaction issued.
		return " > xaction: " + Integer.toString(currentTransactionID) + ", Message: " + msg;
	}

	/**
	 * Complete a statement started within a request for log purposes. The reference
	 * is a tablName, possibly followed by a keyStatement
	 *
	 * @param transactionID
	 * @param socket
	 * @param action
	 * @param referenceStr
	 * @param data
	 * @return
	 */
	private String getFullStatement(int transactionID, Socket socket, DBactType action, String referenceStr,
			String data) {
		// Multi-line data is encoded into one line, so each statement is a single line in the redo
		// log.
		String statement = action.getWord() + " " + referenceStr + " "
				+ UFormatter.encodeMultiLineData(data.split("\n"), "\\r");
		String rdStr = reverseDateTimeString(GregorianCalendar.getInstance());
		return rdStr + " " + Integer.toString(transactionID) + " " + Integer.toString(socket.getUserID()) + " "
				+ statement;
	}

	/**
	 * A temporary stop to stabilize multi-threading.
	 * 
	 * @return
	 */
	boolean isHoldOn() {
		return holdOn;
	}

	/**
	 * A temporary stop to stabilize multi-threading.
	 * 
	 * @param holdOn
	 */
	public void setHoldOn(boolean holdOn) {
		this.holdOn = holdOn;
	}

	/**
	 * Return the current GUI object, if any
	 */
	UBaseGUI getGUI() {
		return gui;
	}

	/**
	 * Set the GUI attached to this data base.
	 *
	 * @param gui
	 */
	public void setGUI(UBaseGUI gui) {
		this.gui = gui;
	}

	/**
	 * Process a command of a socket. Special purpose commands, structure commands
	 * on tables, forms and reports, write accesses and get accesses are handled.
	 *
	 * @param socket       which processes the command, i.e. the user.
	 * @param action       command word
	 * @param referenceStr northbound reference address for the core of the data
	 *                     module
	 * @param varHandler
	 * @param reqData      write data
	 * @param resp         response object
	 */
	void processSocketRequest(Socket socket, DBactType action, String referenceStr, VarHandler varHandler, String reqData,
			AccessResponse resp) {
		// Write actions need both the write lock for this socket and write access. These checks
		// also cover the special-purpose commands flagged as write actions, such as EXECUTE and
		// SAVE.
		if (action.isWriteAction() && (socket != lockedBy)) {
			resp.putContents(-1, "", null, "",
					"#ERROR (root): Socket tries access but had not obtained the access lock. You have lock the data base to the socket first for "
							+ action);
			return;
		} else if (action.isWriteAction() && readOnly) {
			resp.putContents(-1, "", null, "",
					"#ERROR (root): Data base is read only. You have reqest write access for " + action);
			return;
		}
		String respStr = "";
		String undoStr = "";
		String msgStr = "";

		/*
		 * Handle special purpose commands. All other commands of this kind are
		 * ignored.
		 */
		if (action.isSpecialPurpose()) {
			// CALL, SHOW and EXECUTE all run the report through a generated line "call <name>
			// <data>".
			if ((action == DBactType.CALL) | (action == DBactType.SHOW) | (action == DBactType.EXECUTE)) {
				// get the report to call, if it does exist
				Report repToCall = getReport(referenceStr);
				if (repToCall == null) {
					msgStr = "(root): Invalid report name.";
					resp.putContents(-1, respStr, null, undoStr, msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				} else {
					// Generating a new code line to execute
					Report.RepCodeOrTextSnippet snip =
							repToCall.new RepCodeOrTextSnippet("call " + referenceStr + " " + reqData, true,
									repToCall, this, socket);
					// The report reads through a separate, non-writing socket of the same user.
					Socket reportSocket = new Socket(this, socket.getUser(), false, this,
							cfg.getPath() + ".reportSocket");
					Socket execSocket = null;
					if (action == DBactType.EXECUTE) {
						// EXECUTE gets an additional write enabled and flagged socket.
						execSocket = new Socket(this, socket.getUser(), true, this, cfg.getPath() + ".execSocket");
						// EXECUTE adds a write-capable socket with flag 8. Bit 8 is the one
						// formatObjectWithHistory shows as "workflow".
						execSocket.setFlag((short) 8);
					}
					snip.executeCode(reportSocket, execSocket, null);
					// Only SHOW returns the call's return value; CALL and EXECUTE answer with a
					// fixed text.
					respStr = (action == DBactType.SHOW) ? snip.getCallReturn().toString() : "Report done.";
					resp.putContents(-1, respStr, null, "", "");
				}
			} else if (action == DBactType.REFRESH) {
				// refresh all forms
				for (CfgHandle f : P.forms.c(nc).getChildren())
					((UFormIF) f.getConfiguredItem()).buildForm();
				resp.putContents(-1, "", null, "", "");
			} else if (action == DBactType.COMPILE) {
				// refresh the relevant report with syntax check
				Report repToCompile = getReport(referenceStr);
				if (repToCompile == null) {
					msgStr = "Invalid report name.";
					resp.putContents(-1, "", null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				} else {
					repToCompile.init(socket);
					repToCompile.storeHtml();
					if (repToCompile.isValid())
						respStr = "Compilation completed without errors.";
					else {
						respStr = "";
						msgStr = "Compilation completed with errors. See template editor for details.";
					}
					resp.putContents(-1, respStr, null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				}
			} else if (action == DBactType.BUILD) {
				// refresh the relevant table or form
				if (reqData.toLowerCase().contains(UBaseItem.TABLE.getTypeName())) {
					Table tableToBuild = getTable(referenceStr);
					if (tableToBuild == null)
						msgStr = "Invalid table name.";
					else
						tableToBuild.buildAllIndices(socket);
					resp.putContents(-1, "Form building completed.", null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				} else {
					UFormIF formToBuild = getForm(referenceStr);
					if (formToBuild == null)
						msgStr = "Invalid form name.";
					else
						msgStr = formToBuild.buildForm();
					resp.putContents(-1, "Form building completed.", null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				}
			} else if (action == DBactType.FIND) {
				// find all usages of a given key
				String tableNameForFind = referenceStr.split("::", 2)[0];
				String rowIDforFind = referenceStr.contains("::") ? referenceStr.split("::", 2)[1] : "";
				if (!UFormatter.isInteger(rowIDforFind))
					msgStr = "#ERROR: Find statement must have a single rowID as selector.\n"
							+ rowIDforFind + " is not a valid rowID.";
				else {
					String result = "";
					for (CfgHandle cfgt : P.tables.c(nc).getChildren()) {
						Table t = (Table) cfgt.getConfiguredItem();
						Vector<Integer> linkPositions = t.linkPositions(tableNameForFind);
						for (Integer li : linkPositions) {
							// generate the selector for drilling
							String conditionForFind =
									(t.getColumnDataType(li).isVector())
									? "(" + t.getColumnName(li) + "|" + rowIDforFind + ")"
									: "(" + t.getColumnName(li) + "=" + rowIDforFind + ")";
							Reference refForFind =
									new Reference(this, cfgt.getName() + "::" + COLUMN_NAME_ROW_ID + "::" + conditionForFind,
											null, socket, true);
							RawTable dataFound = (RawTable) t.get(socket, refForFind, "")[1];
							if (dataFound != null) {
								// Each hit adds a line such as "In Orders with (Customer=5):
								// 2times <rowIDs>".
								String dataStr = dataFound.getHeight() + "times " +
										UFormatter.format(dataFound.getColumn(0)) + "\n";
								result += "In " + cfgt.getName() + " with " + conditionForFind + ": " + dataStr;
							}
						}
					}
					if (result.isEmpty())
						respStr = "No usage found.";
					else
						respStr = result.substring(0, result.length() - 1); // remove trailing "\n".
				}
				resp.putContents(-1, respStr, null, respStr, msgStr);
				msgLog.add(logMsg(msgStr), false, true);
			} else if (action == DBactType.SAVE) {
				// store the data base, or the single element given
				if (!readOnly) {
					// parameter "reqData" delivers the element type and "referenceStr" the
					// name of the element to be saved.
					ItemFactory.Item itemToStore = ItemFactory.getInstance().getElement(reqData);
					msgStr = storeDataBase(true, socket, false, itemToStore, referenceStr);
				} else {
					msgStr = "Failed to store data base: data base is read only.";
				}
				if (!msgStr.isEmpty())
					msgLog.add(logMsg(msgStr), false, true);
				resp.putContents(-1, respStr, null, "", msgStr);
			}
			// Special-purpose commands end here. LOAD, IMPORT, EXPORT, OPEN, EXIT and RELOAD are
			// not handled in this method and leave resp untouched.
			return;
		} // eof special purpose handling.

		/*
		 * No write access to the file system for read-only databases
		 */
		if (readOnly & action.isWriteAction()) {
			msgStr = "#ERROR (root): Failed to write to data base: data base is read only.";
			resp.putContents(-1, respStr, null, undoStr, msgStr);
			msgLog.add(logMsg(msgStr), false, true);
			return;
		}

		/*
		 * Handle special structure commands like add, delete, put + statement
		 */
		if (reqData.startsWith("$") && !reqData.startsWith("$$")) {
			// A leading "$" marks a structure command such as "$table". "$$" escapes data that
			// really starts with "$"; it is handled as a normal write below.
			String reqDataShort = reqData.substring(1).toLowerCase();
			boolean isStructureID =
					                      reqDataShort.startsWith(UBaseItem.TABLE.getTypeName()) ||
					                      reqDataShort.startsWith(UBaseGuiItem.FORM.getTypeName()) ||
					                      reqDataShort.startsWith(UBaseItem.REPORT.getTypeName());
			// A reference without ':' names a whole table or form, as PUT of a parameter needs.
			boolean isIdentifierReference = !referenceStr.contains(":");
			if (isStructureID && (action == DBactType.ADD)) {
				/*
				 * Add an empty table, if the name is new and a valid identifier.
				 */
				if (reqDataShort.startsWith(UBaseItem.TABLE.getTypeName())) {
					// isTableName also sees $users and $groups, so they cannot be added again as
					// data tables.
					if (isTableName(referenceStr)) {
						msgStr = "Duplicate table name.";
						resp.putContents(-1, "", null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					} else if (!UFormatter.isIdentifier(referenceStr)) {
						msgStr = "Invalid table name.";
						resp.putContents(-1, "", null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					} else {
						// Only adding a table is logged, with a transaction ID and the undo entry
						// "del <name>". Adding forms and reports is not logged.
						incTransactionID();
						P.tables.c(nc).configureChild(referenceStr, UBaseItem.TABLE, null);
						tree.updateUI();
						String statement = getFullStatement(currentTransactionID, socket, action, referenceStr, reqData);
						redoLog.add(logDo(statement), false, true);
						resp.putContents(currentTransactionID, "Table added.", null, "", "");
						String logStr = "del " + referenceStr;
						undoLog.add(logDo(logDoStr(currentTransactionID, socket.getUserID(), logStr)), false, true);
						msgLog.add(logMsg(""), false, true);
					}
					return;
				}
				/*
				 * add a form, if there is no form with this name already, add it to the form
				 * collection and write a stub to the file archive.
				 */
				if (reqDataShort.startsWith(UBaseGuiItem.FORM.getTypeName())) {
					if (P.forms.c(nc).getChild(referenceStr) != null) {
						msgStr = "#ERROR (root): Duplicate form name. Not added.";
						respStr = "";
					} else {
						int newFormIndex = fileArchive.getIndexFor(referenceStr + FORM_TEMPLATE_FILE_EXTENSION);
						fileArchive.putContent(newFormIndex, "\nEMPTY FORM Autogenerated stub. Please fill in.\n");
						P.forms.c(nc).configureChild(referenceStr, UBaseGuiItem.FORM.getRuntimeElement(), null);
						msgStr = "";
						respStr = "Form added.";
					}
					resp.putContents(-1, respStr, null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
					// if a reference is given after "=", get its $autoform content and build
					// the form from it.
					if (reqDataShort.contains("=")) {
						// For "$form=<reference>" the reference is taken from the lower-cased
						// reqData. The first element returned by the $autoform get holds the
						// template text, not an error.
						Reference ref2 = new Reference(this, reqDataShort.split("=")[1], null, socket, true);
						Object[] getResp = ref2.getParentTable().get(socket, ref2, AUTOFORM_KEYWORD);
						msgStr = (String) getResp[0];
						if (!msgStr.isEmpty()) {
							msgLog.add(logMsg(msgStr), false, true);
							buildAutoForm(referenceStr, msgStr);
						}
					}
					return;
				}
				/*
				 * add a report, if there is no report with this name already, add it to the
				 * report collection and write a stub to the file archive.
				 */
				if (reqDataShort.startsWith(UBaseItem.REPORT.getTypeName())) {
					if (P.reports.c(nc).getChild(referenceStr) != null) {
						msgStr = "#ERROR (root): Duplicate report name. Not added.";
						respStr = "";
					} else {
						int newFormIndex = fileArchive.getIndexFor(referenceStr + REPORT_TEMPLATE_FILE_EXTENSION);
						fileArchive.putContent(newFormIndex,
								"{>\nDESCRIPTION new report. Autogenerated stub. Please fill in.\n<}");
						P.reports.c(nc).configureChild(referenceStr, UBaseItem.REPORT, null);
						respStr = "Report added.";
						msgStr = "";
					}
					resp.putContents(-1, respStr, null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
					return;
				}
			} else if (isStructureID && (action == DBactType.DELETE)) {
				// Deletion needs the exact type name, while ADD accepts any reqData starting with
				// it.
				if (reqDataShort.equalsIgnoreCase(UBaseItem.TABLE.getTypeName())) {
					if (isTableName(referenceStr)) {
						// Deletions take a transaction ID but write no redo or undo entries.
						incTransactionID();
						boolean success = P.tables.c(nc).removeChildByName(referenceStr, false);
						// Each delete call is the left operand of &&, so every part is removed
						// even after an earlier failure. success stays true only if all parts
						// succeed.
						success = fileArchive.delete(referenceStr + TABLE_DATA_FILE_EXTENSION) && success;
						success = fileArchive.delete(referenceStr + TABLE_TEMPLATE_FILE_EXTENSION) && success;
						if (!success)
							msgStr = "#ERROR (root): Error in table deletion.";
						else
							respStr = "Table deleted.";
						resp.putContents(-1, respStr, null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					} else {
						msgStr = "#ERROR (root): Cannot delete table. Invalid name.";
						resp.putContents(-1, "", null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					}
					return;
				}
				if (reqDataShort.equalsIgnoreCase(UBaseGuiItem.FORM.getTypeName())) {
					if (P.forms.c(nc).getChild(referenceStr) != null) {
						incTransactionID();
						boolean success = P.forms.c(nc).removeChildByName(referenceStr, false);
						success = fileArchive.delete(referenceStr + FORM_TEMPLATE_FILE_EXTENSION) && success;
						if (!success)
							msgStr = "#ERROR (root): Error in form deletion.";
						else
							respStr = "Form deleted.";
						resp.putContents(-1, respStr, null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					} else {
						msgStr = "#ERROR (root): Cannot delete form. Invalid name.";
						resp.putContents(-1, "", null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					}
					return;
				}
				if (reqDataShort.equalsIgnoreCase(UBaseItem.REPORT.getTypeName())) {
					if (P.reports.c(nc).getChild(referenceStr) != null) {
						incTransactionID();
						boolean success = P.reports.c(nc).removeChildByName(referenceStr, false);
						success = fileArchive.delete(referenceStr + REPORT_TEMPLATE_FILE_EXTENSION) && success;
						if (!success)
							msgStr = "#ERROR (root): Error in report deletion.";
						else
							respStr = "Report deleted.";
						resp.putContents(-1, respStr, null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					} else {
						msgStr = "#ERROR (root): Cannot delete report. Invalid name.";
						resp.putContents(-1, "", null, "", msgStr);
						msgLog.add(logMsg(msgStr), false, true);
					}
					return;
				}
			} else if (isIdentifierReference && (action == DBactType.PUT) && reqData.contains("=")) {
				// reqData has the form "$<param>=<value>". The value is all text after the first '='.
				String paramName = reqData.split("=")[0].substring(1);
				String paramValue = reqData.split("=", 2)[1];
				String result;
				if ((P.tables.c(nc).getChild(referenceStr) != null)
						&& (P.tables.c(nc).getChild(referenceStr).getChild(paramName) != null)) {
					CfgHandle cfgPut = P.tables.c(nc).getChild(referenceStr).getChild(paramName);
					result = cfgPut.setValueByString(paramValue);
					// A result starting with "#+" means the value changed. The table template in
					// the archive is then rewritten from the configuration.
					if (result.startsWith("#+")) setFileContent(referenceStr + TABLE_TEMPLATE_FILE_EXTENSION,
							P.tables.c(nc).getChild(referenceStr).getOrWriteConfiguration(null, getDbCharset(), true, false));
				} else if ((P.forms.c(nc).getChild(referenceStr) != null)
						&& (P.forms.c(nc).getChild(referenceStr).getChild(paramName) != null)) {
					CfgHandle cfgPut = P.forms.c(nc).getChild(referenceStr).getChild(paramName);
					result = cfgPut.setValueByString(paramValue);
					if (result.startsWith("#+")) setFileContent(referenceStr + FORM_TEMPLATE_FILE_EXTENSION,
							P.forms.c(nc).getChild(referenceStr).getOrWriteConfiguration(null, getDbCharset(), true, false));
				} else if (referenceStr.equalsIgnoreCase("$root") && (cfg.getHandle(paramName, true) != null)) {
					result = cfg.getHandle(paramName, true).setValueByString(paramValue);
				} else
					result = "Structure element and parameter not identified.";
				// "#+" means the value changed, "#:" is an informational answer, and anything else
				// is an error message.
				if (result.startsWith("#+"))
					resp.putContents(-1, "Parameter was put.", null, "", "");
				else if (result.startsWith("#:"))
					resp.putContents(-1, result, null, "", "");
				else
					resp.putContents(-1, "", null, "", result);
				// msgStr is still empty here, and ULog.add ignores empty messages.
				msgLog.add(logMsg(msgStr), false, true);
				return;
			}
		} // eof special uBase commands

		/*
		 * Handle normal read or write accesses
		 */
		if (action.isInvalid()) {
			msgStr = "#ERROR (root): Invalid command keyword.";
			resp.putContents(-1, "", null, "", msgStr);
			msgLog.add(logMsg(msgStr), false, true);
			return;
		}
		final Reference ref = new Reference(this, referenceStr, varHandler, socket, false);
		// An invalid reference is accepted only for ADD with "$" data. An example is "$column"
		// from createConfigTable, which names a column that does not exist yet.
		if (!ref.isValid() && !((action == DBactType.ADD) & reqData.startsWith("$"))) {
			msgStr = "Reference invalid: " + ref.getCompiledHtml();
			resp.putContents(-1, "", null, "", msgStr);
			ref.disposeCfg();
			msgLog.add(logMsg(msgStr), false, true);
			return;
		}

		/*
		 * Handle write accesses.
		 */
		if (action.isWriteAction()) {
			// ignore the escaping for deletion ($$) in write request.
			if (reqData.startsWith("$$")) reqData = reqData.substring(1);
			if (ref.getParentTable() == null) {
				msgStr = "Could not resolve parent table of reference: " + referenceStr;
				resp.putContents(-1, "", null, "", msgStr);
				msgLog.add(logMsg(msgStr), false, true);
			} else if (action != DBactType.PURGE) {
				// ret[1] is the undo statement. A ret[0] starting with "#-" sets neither response
				// nor message. An empty ret[0] takes the response from ret[2] when present.
				String[] ret = ref.getParentTable().write(socket, ref, action, reqData);
				tree.updateUI();
				undoStr = (ret.length < 2) ? "" : ret[1];
				if (ret.length > 0) if (!ret[0].startsWith("#-")) {
					if (!ret[0].isEmpty()) {
						respStr = ret[0];
					} else if (ret.length > 2) respStr = ret[2];
					else
						msgStr = ret[0];
				}
				// A non-empty undo string marks an actual change. Only then is a transaction ID
				// issued and redo and undo entries written; otherwise the response carries -1.
				if (!undoStr.isEmpty()) {
					incTransactionID();
					String statement = getFullStatement(currentTransactionID, socket, action, referenceStr, reqData);
					redoLog.add(logDo(statement), false, true);
					resp.putContents(currentTransactionID, respStr, null, undoStr, msgStr);
					msgLog.add(logMsg(msgStr), false, true);
					String[] undoLines = resp.getUndoFullStatements(socket.getUserID());
					for (String undoLine : undoLines)
						undoLog.add(logDo(undoLine), false, true);
				} else {
					resp.putContents(-1, respStr, null, undoStr, msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				}
			} else {
				/*
				 * Complete purge, i.e. delete of first table and all link entries in referencing
				 * tables.
				 */
				String linkName = "~" + ref.getParentTable().getName();
				// Link columns to a table are named "~" plus its name, as "~$users" in the groups
				// table. The row ID is the part after the first "::", so "Customer::5" purges row
				// 5 and every link to it. Without "::" the value -1 is used and rejected below.
				String rowIDstr = referenceStr.contains("::") ? referenceStr.split("::", 2)[1] : "-1";
				Long rowIDlong = (Long) UFormatter.parse(rowIDstr, DataType.INT);
				// A link name of one character means the parent table has an empty name.
				if ((linkName.length() == 1) || (rowIDlong == null) || (rowIDlong < 0)) {
					msgStr = "Could not resolve parent table of reference: " + referenceStr;
					resp.putContents(-1, "", null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
					ref.disposeCfg();
					return;
				}
				for (CfgHandle tcfg : P.tables.c(nc).getChildren()) {
					Table t = (Table) tcfg.getConfiguredItem();
					// The full locator lists column names separated by ':' in column order, so lc
					// is the column position used for the data type lookup.
					String[] locations = t.getFullLocator().split(":");
					int lc = 0;
					for (String loc : locations) {
						if (loc.equalsIgnoreCase(linkName)) {
							DataType ldt = t.getColumnDataType(lc);
							String operand = (ldt.isVector()) ? "|" : "=";
							String refToPurgeStr =
									t.getName() + "::" + linkName + "::(" + linkName + operand + rowIDstr + ")";
							Reference refToPurge = new Reference(this, refToPurgeStr, null, socket, false);
							// The link entries in every table are purged before the primary row is
							// deleted. The whole purge takes one transaction ID and writes no undo
							// entry.
							String tmpMsg = t.write(socket, refToPurge, DBactType.PURGE, "")[0];
							if (!tmpMsg.isEmpty()) msgStr += tmpMsg + "\n";
						}
						lc++;
					}
				}
				// finally delete the primary entry for which the purge was called.
				msgStr += ref.getParentTable().write(socket, ref, DBactType.DELETE, "")[0];
				incTransactionID();
				resp.putContents(currentTransactionID, "Purge completed.", null, "purge has no undo.", msgStr);
			}
			ref.disposeCfg();
			return;
		} // eof write accesses.

		/*
		 * Handle "get" responses.
		 */
		if (action == DBactType.GET) {
			if (ref.getParentTable() == null) {
				msgStr = "Get statement with invalid table name.";
				resp.putContents(-1, "", null, "", msgStr);
				msgLog.add(logMsg(msgStr), false, true);
			} else {
				Object[] getResp = ref.getParentTable().get(socket, ref, reqData);
				if (getResp == null) {
					msgStr = "Unspecified error in get statement.";
					resp.putContents(-1, "", null, "", msgStr);
					msgLog.add(logMsg(msgStr), false, true);
				} else {
					// for the locator, primary key, data type and label requests the result is
					// the response string and the message reflects the reference validity.
					if ((reqData.startsWith("$") &&
							(reqData.equalsIgnoreCase(LOCATOR_KEYWORD) ||
									reqData.equalsIgnoreCase(PRIMARY_KEY_KEYWORD) ||
									reqData.equalsIgnoreCase(DATATYPE_KEYWORD) ||
									reqData.equalsIgnoreCase(LABEL_KEYWORD)))) {
						// Locator, primary key, data type and label requests return their text as
						// the response. All other get requests return their text as the message.
						respStr = (String) getResp[0];
						msgStr = ref.isValid() ? "" : ref.getCompiledHtml();
					} else
						msgStr = (String) getResp[0];
					resp.putContents(-1, respStr, (RawTable) getResp[1], undoStr, msgStr);
					if (!msgStr.isEmpty()) {
						msgLog.add(logMsg(msgStr), false, true);
						// special handling of Autoform: get changes the content of the form template
						// bind to a given table
						if (reqData.toLowerCase().startsWith(AUTOFORM_KEYWORD)) if (reqData.contains("=")) {
							// For "$autoform=<FormName>" the returned template text replaces that
							// form's template and the form is rebuilt.
							String formTemplateName = reqData.split("=")[1];
							buildAutoForm(formTemplateName, msgStr);
						}
					}
				}
			}
		} // eof GET
		// Every path through the reference-based part disposes the reference before returning.
		ref.disposeCfg();
	}

	private void buildAutoForm(String formTemplateName, String formTemnplateContent) {
		String formTemplateFilename = formTemplateName + FORM_TEMPLATE_FILE_EXTENSION;
		// The template is stored before the form is looked up. A form that does not exist yet is
		// created afterwards and built from it.
		setFileContent(formTemplateFilename, formTemnplateContent);
		if (P.forms.c(nc).getChild(formTemplateName) == null)
			P.forms.c(nc).configureChild(formTemplateName, UBaseGuiItem.FORM.getRuntimeElement(), null);
		UFormIF form = (UFormIF) P.forms.c(nc).getChild(formTemplateName).getConfiguredItem();
		form.buildForm();
	}

	/**
	 * Check, if this directory can be written. Creates it, if not existing.
	 *
	 * @param dir directory
	 * @return true, if the directory is writable
	 */
	boolean checkAccessToFileSystem(String dir) {
		final String errStr = "Could not obtain write access file path for ";
		File fd = new File(dir);
		if (!fd.exists())
			try {
				fd.mkdirs();
			} catch (Exception e) {
				cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR,
						"File system error message.", errStr + dir, this);
				return false;
			}
		return fd.canWrite();
	}

	/**
	 * Update all file-system parts of the current configuration to the one of the
	 * data base file. This should be called initially and after a "save as".
	 *
	 * @return result message, "" (empty) in case of success
	 */
	public String updateFileSystemConfiguration() {
		final String dbFilePath = fileArchive.getFilePath();
		if (dbFilePath == null) {
			// this can happen when loading an empty database.
			dbParentDirPath = null;
			dbBasePath = null;
			cfg.setValueByString("::null");
			cfg.getJack().updater().update(cfg);
			return "";
		}
		if (!dbFilePath.endsWith(DATA_BASE_FILE_EXTENSION)) return "#ERROR: data base not loaded or initialized. Wrong file extension";
		// For example, /data/shop.ubz gives parent /data and base path /data/shop. Backups then go
		// to /data/shop_backup and the lock file is /data/shop.lock.
		dbParentDirPath = dbFilePath.substring(0, dbFilePath.lastIndexOf(File.separatorChar));
		dbBasePath = dbFilePath.substring(0, dbFilePath.lastIndexOf('.'));
		String bakDirPath = dbBasePath + BACKUP_DIR_SUFFIX;
		cfg.setValueByString(dbFilePath);
		String result;
		if (checkAccessToFileSystem(dbParentDirPath) && checkAccessToFileSystem(bakDirPath)) {
			result = "";
		} else
			result = "#ERROR: Could not access file system branch: " + dbParentDirPath + " and " + bakDirPath;
		// The configuration update is sent even when the file system check failed.
		cfg.getJack().updater().update(cfg);
		/*
		 * generate log stamp offset
		 */
		logStampOffset = P.yearOffset.c(nc).longValue();
		// yearOffset (default 2010) becomes the milliseconds of midnight, 1 January of that year.
		Calendar yoffset = new GregorianCalendar((int) logStampOffset, 0, 1);
		logStampOffset = yoffset.getTimeInMillis();
		return result;
	}

	/**
	 * Return true, if the database has been changed since this was read.
	 */
	private boolean wasChangedOnFileSystem() {
		if (dbBasePath == null) return false;
		File dbFile = new File(dbBasePath + DATA_BASE_FILE_EXTENSION);
		// faLastRead is 0 when reading failed, so any existing file counts as changed in that
		// case.
		return (dbFile.lastModified() > faLastRead);
	}

	/**
	 * Load the configuration of this data base root and read the icon.
	 */
	private void loadRootConfiguration() {
		String rootConfig = (String) fileArchive.getContent(fileArchive.getIndexFor(ROOT_CFG_FNAME));
		cfg.buildConfiguration(rootConfig, true);
		// The stored version is overwritten with the running one.
		P.version.c(nc).setValueByString(VERSION_STRING);
		cfg.getJack().updater().update(cfg);
		// The archive charset is set only after the root configuration that carries it has been
		// built.
		fileArchive.setCharset(getDbCharset());
		dbIcon = (UImageIF) fileArchive.getContent(fileArchive.getIndexFor(ICON_FNAME));
		msgLog.initLog();
	}

	/*
	 * create a config table with the given columns and data types and put its
	 * description into the file archive.
	 */
	private void createConfigTable(Socket socket, String tableName, String[] colNames, String[] colDataTypes) {
		CfgHandle cfgTable = P.config.c(nc).configureChild(tableName, UBaseItem.TABLE, null);
		// Write access on the root and the lock for this socket are needed because every ADD and
		// PUT below is a write action.
		setWriteEnabled(true, socket);
		obtainWriteLockForThisSocket(socket);
		// colNames and colDataTypes are parallel arrays; both are read at index i.
		for (int i = 0; i < colNames.length; i++) {
			// Each column is added with "$column" and then typed, e.g.
			// "$datatype=DataType.string[]".
			socket.processRequest(DBactType.ADD, tableName + "::" + colNames[i], "$column");
			socket.processRequest(DBactType.PUT, tableName + "::" + colNames[i],
					"$datatype=DataType." + colDataTypes[i]);
		}
		releaseWriteLockForThisSocket(socket);
		// The resulting description goes into the archive, so the table is stored and reloaded
		// like any other.
		int tableConfigIndex = fileArchive.getIndexFor(tableName + TABLE_TEMPLATE_FILE_EXTENSION);
		fileArchive.putContent(tableConfigIndex,
				cfgTable.getOrWriteConfiguration(null, getDbCharset(), true, false));
	}

	/*
	 * create the group and user table, respectively, if there is none already.
	 */
	private void createConfigTables(Socket socket) {
		// The socket's write flag is restored at the end.
		boolean socketIsWriteEnabled = socket.isWriteEnabled();
		socket.setWriteEnabled(true);
		// A config table counts as missing when it is absent or has no columns (an empty full
		// locator).
		if (P.config.c(nc).getChild(USERS_TABLE_NAME) == null
				|| ((Table) P.config.c(nc).getChild(USERS_TABLE_NAME).getConfiguredItem())
						.getFullLocator().isEmpty()) {
			createConfigTable(socket, USERS_TABLE_NAME, Jack.User.PARAMETERS, Jack.User.PARAMETER_DATATYPES);
		}
		if (P.config.c(nc).getChild(GROUPS_TABLE_NAME) == null
				|| ((Table) P.config.c(nc).getChild(GROUPS_TABLE_NAME).getConfiguredItem())
						.getFullLocator().isEmpty()) {
			createConfigTable(socket, GROUPS_TABLE_NAME, GROUPS_TABLE_COLUMNS, GROUPS_TABLE_COLUMN_DATATYPES);
		}
		socket.setWriteEnabled(socketIsWriteEnabled);
	}

	/**
	 * Retrieve user and group configuration, which are the most basic and important
	 * configuration items of a data base.
	 *
	 * @param socket to be used for loading the data
	 */
	private void loadUsersAndGroups(Socket socket) {
		String ret = "";
		// add Users to configuration to make this universal
		Vector<String> flwe = fileArchive.getNames(TABLE_TEMPLATE_FILE_EXTENSION);
		// Only $users and $groups are taken from the archive here; all other descriptions are
		// loaded by loadTablesFormsAndReports.
		P.config.c(nc).removeChildren(false);
		for (String tne : flwe) {
			String tableName = tne.substring(0, tne.lastIndexOf('.'));
			if (!(tableName.equalsIgnoreCase(USERS_TABLE_NAME) | tableName.equalsIgnoreCase(GROUPS_TABLE_NAME)))
				continue;
			// create new table and read its configuration
			CfgHandle cfgTable = P.config.c(nc).configureChild(tableName, UBaseItem.TABLE, null);
			Table table = (Table) cfgTable.getConfiguredItem();
			String tableConfiguration =
					(String) fileArchive.getContent(fileArchive.getIndexFor(tableName + TABLE_TEMPLATE_FILE_EXTENSION));
			table.loadCfg(tableConfiguration);
		}
		// check if necessary tables are available, if not (as in transient case) create
		// them
		createConfigTables(socket);
		/*
		 * load tables, step 2: load data
		 */
		System.out.print("$: Loading user configuration ");
		// Data is loaded after missing config tables were created, so both tables exist at this
		// point.
		for (CfgHandle cfgTable : P.config.c(nc).getChildren()) {
			Table table = (Table) cfgTable.getConfiguredItem();
			System.out.print(".");
			String tableData = (String) fileArchive
					.getContent(fileArchive.getIndexFor(table.getName() + TABLE_DATA_FILE_EXTENSION));
			String chk = table.loadData(socket, tableData);
			if (!chk.isEmpty()) ret += chk;
			chk = table.checkConfiguration();
			if (!chk.isEmpty()) ret += chk;
		}
		if (!ret.isEmpty())
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Root error message.", ret, this);
		System.out.println();
	}

	/**
	 * Import all Tables and their data as well as the forms and reports from the
	 * current data base file archive. This replaces any eventually existing ones.
	 *
	 * @param socket to be used for writing to the data base while loading
	 * @return ""= OK or string with error message
	 */
	@SuppressWarnings("unchecked")
	public String loadTablesFormsAndReports(Socket socket) {
		TypeDoublet fileList;
		String ret = "";
		/*
		 * load tables, step 1: load description files
		 */
		fileList = new TypeDoublet(DataType.STRING_VECTOR);
		Vector<String> flwe = fileArchive.getNames(TABLE_TEMPLATE_FILE_EXTENSION);
		// Names are sorted through a TypeDoublet, so tables, forms and reports are created in
		// sorted name order.
		fileList.o(flwe);
		UFormatter.sort(fileList);
		flwe = (Vector<String>) fileList.o();
		// Replaces all existing data tables. $users and $groups are skipped here because
		// loadUsersAndGroups loads them into the config branch.
		P.tables.c(nc).removeChildren(false);
		for (String tne : flwe) {
			String tableName = tne.substring(0, tne.lastIndexOf('.'));
			if (tableName.equalsIgnoreCase(USERS_TABLE_NAME) | tableName.equalsIgnoreCase(GROUPS_TABLE_NAME))
				continue;
			// create new table and read its configuration
			CfgHandle cfgTable = P.tables.c(nc).configureChild(tableName, UBaseItem.TABLE, null);
			Table table = (Table) cfgTable.getConfiguredItem();
			String tableConfiguration =
					(String) fileArchive.getContent(fileArchive.getIndexFor(tableName + TABLE_TEMPLATE_FILE_EXTENSION));
			ret += table.loadCfg(tableConfiguration);
		}
		/*
		 * load tables, step 2: load data
		 */
		System.out.print("$: Loading tables ");
		// Keep this order: all descriptions, then all data, then all indices. No index is built
		// before every table holds its data.
		for (CfgHandle cfgTable : P.tables.c(nc).getChildren()) {
			Table table = (Table) cfgTable.getConfiguredItem();
			System.out.print(".");
			String tableData = (String) fileArchive
					.getContent(fileArchive.getIndexFor(table.getName() + TABLE_DATA_FILE_EXTENSION));
			String chk = table.loadData(socket, tableData);
			if (!chk.isEmpty()) ret += chk;
			chk = table.checkConfiguration();
			if (!chk.isEmpty()) ret += chk;
		}
		for (CfgHandle cfgTable : P.tables.c(nc).getChildren()) {
			Table table = (Table) cfgTable.getConfiguredItem();
			table.buildAllIndices(socket);
		}
		/*
		 * Load forms
		 */
		System.out.print("\n$: Building forms ");
		P.forms.c(nc).removeChildren(false);
		flwe = fileArchive.getNames(FORM_TEMPLATE_FILE_EXTENSION);
		fileList.o(flwe);
		UFormatter.sort(fileList);
		flwe = (Vector<String>) fileList.o();
		for (String fne : flwe) {
			String formName = fne.substring(0, fne.lastIndexOf('.'));
			CfgHandle cfgForm = P.forms.c(nc).configureChild(formName, UBaseGuiItem.FORM.getRuntimeElement(), null);
			UFormIF form = (UFormIF) cfgForm.getConfiguredItem();
			System.out.print(".");
			form.buildForm();
			// Template errors only add a warning; the form stays loaded.
			if (!form.isValidTemplate()) ret += "\n#WARNING form: " + formName + " has compile errors.";
		}
		/*
		 * set addables for formBranch here!
		 */
		ItemFactory.Item form = ItemFactory.getInstance().getElement(UBaseGuiItem.FORM.getEnumId());
		((CfgBranch) P.forms.c(nc).getConfiguredItem()).setAddables(new ItemFactory.Item[] { form });
		/*
		 * Load reports and compile them.
		 */
		System.out.print("\n$: Compiling reports ");
		P.reports.c(nc).removeChildren(false);
		flwe = fileArchive.getNames(REPORT_TEMPLATE_FILE_EXTENSION);
		fileList.o(flwe);
		UFormatter.sort(fileList);
		flwe = (Vector<String>) fileList.o();
		for (String rne : flwe) {
			String reportName = rne.substring(0, rne.lastIndexOf('.'));
			// All reports are configured before any is compiled, so every report name exists
			// during compilation.
			P.reports.c(nc).configureChild(reportName, UBaseItem.REPORT, null);
		}
		for (CfgHandle reportCfg : P.reports.c(nc).getChildren()) {
			Report repToCompile = (Report) reportCfg.getConfiguredItem();
			repToCompile.init(socket);
			System.out.print(".");
			if (!repToCompile.isValid())
				ret += "\n#WARNING report: " + repToCompile.getCfg().getName() + " has compile errors.";
		}
		System.out.println("\nLoading completed.");
		return ret;
	}

	/**
	 * Read the data base from file. If the file path is null, a new empty data
	 * base is generated. The root configuration still has to be loaded from the
	 * DB afterwards.
	 *
	 * @param dbFilePath
	 */
	public void initDataBaseFileArchive(String dbFilePath) {
		// faLastRead is set before reading, so a file changed after this moment counts as changed
		// on the file system.
		faLastRead = System.currentTimeMillis();
		if (dbFilePath == null) {
			// With no path, an empty in-memory data base titled "uBase" is created.
			fileArchive = createEmptyDataBase(null, "uBase", cfg.getJack());
			return;
		}
		fileArchive = new FileArchive(dbFilePath, cfg.getJack());
		File dbFile = new File(dbFilePath);
		if (!dbFile.exists() || !dbFile.canRead()) {
			// A missing or unreadable file leaves an empty archive that still carries the path.
			// faLastRead 0 then makes any existing file count as changed.
			faLastRead = 0;
			System.out.print("$: Failed to read " + dbFilePath);
		} else {
			System.out.println("$: Reading file: " + dbFilePath);
			fileArchive.read();
		}

	}

	/**
	 * Initialize the data base root object. The tables and reports etc. have to be
	 * initialized by a separate activity.
	 *
	 * @return result message, "" (empty) in case of success
	 */
	public String initDataBaseLoading() {
		// Order: root configuration (charset, icon) first, then users and groups, then the file
		// system paths.
		loadRootConfiguration();
		Socket socket = new Socket(this, getUser(), true, this, cfg.getPath() + ".loadSocket");
		loadUsersAndGroups(socket);
		return updateFileSystemConfiguration();
	}

	/**
	 * @return handle see for gui settings configuration branch
	 */
	public CfgHandle getGuiSettings() {
		return P.guiSettings.c(nc);
	}

	/**
	 * @return the log stamp offset
	 */
	public long logStampOffset() {
		return logStampOffset;
	}

	/**
	 * Store the root configuration, the user configuration, the tables, forms and
	 * reports and, if requested, the logs into the file archive and write it to
	 * file.
	 *
	 * @param force       if true, store also unmodified forms and reports
	 * @param socket      socket which must have write access
	 * @param closeLogs   force close of all logs, if true.
	 * @param elementType if not null, only the element of this type with the given
	 *                    name is stored.
	 * @param elementName name of the element to store
	 * @return result message or "", in case of success
	 */
	public String storeDataBase(boolean force, Socket socket, boolean closeLogs, ItemFactory.Item elementType, String elementName) {
		// The socket must have write access; it is released again at the end of a successful
		// store.
		if (!socket.getWriteAccess()) {
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR,
					"Root error message.", "Could not get write access to data base for store.", this);
			return "Data base not stored due to errors.";
		}
		if ((dbBasePath == null) || dbBasePath.isEmpty()) {
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR,
					"Root error message.", "No data base root location set.", this);
			socket.releaseWriteAccess();
			return "Data base not stored due to errors.";
		}
		// 1st update user configuration
		String userCfg = cfg.getOrWriteConfiguration(null, getDbCharset(), true, true);
		putUserParameter(getUser(), "userCfg", userCfg);

		// now start regular saving, i.e. the rest of this method
		String result = "";

		/*
		 * Update configuration
		 */
		int indexOfCfgFile = fileArchive.getIndexFor(ROOT_CFG_FNAME);
		fileArchive.putContent(indexOfCfgFile, cfg.getOrWriteConfiguration(null, getDbCharset(), true, false));

		/*
		 * Store all tables and forms
		 */
		long readable = P.readable.c(nc).longValue();
		// With an element type, only the table of that type and name is stored. readable == 1 is
		// passed to every table store.
		for (CfgHandle tableCfg : P.tables.c(nc).getChildren()){
			if ((elementType != null) && ((elementType != UBaseItem.TABLE) || !(elementName.equals(tableCfg.getName())))) continue;
			((Table) tableCfg.getConfiguredItem()).store(force, socket, (readable == 1));
		}

		for (CfgHandle tableCfg : P.config.c(nc).getChildren()) {
			if ((elementType != null) && ((elementType != UBaseItem.TABLE) || !(elementName.equals(tableCfg.getName())))) continue;
			((Table) tableCfg.getConfiguredItem()).store(force, socket, (readable == 1));
		}

		for (CfgHandle formCfg : P.forms.c(nc).getChildren()) {
			UFormIF form = (UFormIF) formCfg.getConfiguredItem();
			// A form is saved when forced or modified, or when it is named as the single element.
			if (((elementType == null) && (force || form.wasModified())) || (elementType == UBaseGuiItem.FORM.getRuntimeElement() && elementName.equals(formCfg.getName()))) form.saveTemplate();
		}

		/*
		 * reports: reset the modification flag.
		 */
		for (CfgHandle reportCfg : P.reports.c(nc).getChildren()) {
			Report report = (Report) reportCfg.getConfiguredItem();
			// Reports write nothing here; only their modified flag is reset and a message is
			// shown.
			if (((elementType == null) && (force || report.wasModified())) || ((elementType == UBaseItem.REPORT) && elementName.equals(reportCfg.getName()))) {
				report.setWasModified(false);
				cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_INFO,
						"Root information message", "Saving template of report " + reportCfg.getName(), this);
			}
		}
		// result is always empty at this point, and empty messages are not logged.
		msgLog.add(result, false, true);

		/*
		 * close all logs and complete to files
		 */
		if (closeLogs) {
			msgLog.closeLog();
			fileArchive.putContent(fileArchive.getIndexFor("msg.log"), msgLog.getText());
			if (redoLog != null) {
				redoLog.closeLog();
				fileArchive.putContent(fileArchive.getIndexFor("redo.log"), redoLog.getText());
			}
			if (undoLog != null) {
				undoLog.closeLog();
				fileArchive.putContent(fileArchive.getIndexFor("undo.log"), undoLog.getText());
			}
		}

		/*
		 * finally: save file
		 */
		socket.releaseWriteAccess();
		cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_INFO,
				"Root information message", "Comnpressing data base.", this);
		// The archive is written to file after the socket's write access is released.
		fileArchive.store(true);
		// faLastRead moves past this store, so the store's own write does not count as an external
		// change.
		faLastRead = System.currentTimeMillis();
		return "";
	}

	/**
	 * Return the base path of the current data base, without the extension ".ubz"
	 * 
	 * @return
	 */
	String getDbBasePath() {
		return dbBasePath;
	}

	/**
	 * @return the directory, where the data base file itself is stored
	 */
	private String getDbParentDirPath() {
		return dbParentDirPath;
	}

	/**
	 * Check if that a table with this name exists. The names of the system tables
	 * $users and $groups are accepted as well.
	 *
	 * @param tableName
	 * @return
	 */
	public boolean isTableName(String tableName) {
		// Covers the config tables too, unlike most lookups here, which see only the tables
		// branch.
		return (P.tables.c(nc).getChild(tableName) != null) | (P.config.c(nc).getChild(tableName) != null);
	}

	/**
	 * Check if a data table with this name exists and has a history.
	 *
	 * @param tableName
	 * @return
	 */
	public boolean hasHistory(String tableName) {
		return (P.tables.c(nc).getChild(tableName) != null) && (getTable(tableName).hasHistory());
	}

	/**
	 * Get the name of the table at this position, counted from 0. Return null if
	 * the position is illegal
	 *
	 * @param tablePosition
	 * @return tableName
	 */
	public String getTableName(int tablePosition) {
		Vector<CfgHandle> tablesCfg = P.tables.c(nc).getChildren();
		// Positions follow the child order of the tables branch; config tables are not counted.
		if ((tablePosition < 0) | (tablePosition >= tablesCfg.size())) return null;
		return tablesCfg.elementAt(tablePosition).getName();
	}

	/**
	 * Get the position of the primary key in this table.
	 * 
	 * @param tableName
	 * @return >=0 : position of key, -1: no key defined, -2: table don't exist
	 */
	public int getPrimaryKeyColPosition(String tableName) {
		CfgHandle tableCfg = P.tables.c(nc).getChild(tableName);
		if (tableCfg == null) return -2;
		return ((Table) tableCfg.getConfiguredItem()).getPrimaryKeyColPosition();
	}

	/**
	 * Get the name of the primary key in this table
	 * 
	 * @param tableName
	 * @return name of the primary key, null if the table doesn't exist
	 */
	public String getPrimaryKey(String tableName) {
		CfgHandle tableCfg = P.tables.c(nc).getChild(tableName);
		if (tableCfg == null) return null;
		return ((Table) tableCfg.getConfiguredItem()).getPrimaryKey();
	}

	/**
	 * Get the data type of the primary key in this table
	 * 
	 * @param tableName
	 * @return data type of the primary key, null if the table doesn't exist
	 */
	public DataType getPrimaryKeyDataType(String tableName) {
		CfgHandle tableCfg = P.tables.c(nc).getChild(tableName);
		if (tableCfg == null) return null;
		return ((Table) tableCfg.getConfiguredItem()).getPrimaryKeyDataType();
	}

	/**
	 * Check, if any write pending in tables, forms or reports.
	 *
	 * @return
	 */
	public boolean getAllWritePending() {
		boolean writePending = false;
		for (CfgHandle c : P.tables.c(nc).getChildren()) {
			writePending = writePending || ((Table) c.getConfiguredItem()).writePending();
		}
		for (CfgHandle c : P.forms.c(nc).getChildren()) {
			writePending = writePending || ((UFormIF) c.getConfiguredItem()).wasModified();
		}
		for (CfgHandle c : P.reports.c(nc).getChildren()) {
			writePending = writePending || ((Report) c.getConfiguredItem()).wasModified();
		}
		return writePending;
	}
	
	/**
	 * Check, if write pending on that given table.
	 *
	 * @param tableName
	 * @return
	 */
	public boolean getTableWritePending(String tableName) {
		CfgHandle tablesCfg = P.tables.c(nc).getChild(tableName);
		return (tablesCfg != null) && ((Table) tablesCfg.getConfiguredItem()).writePending();
	}

	/**
	 * Get the configuration of the column widths of the table at this position.
	 *
	 * @param tablePosition
	 * @return column widths configuration, or null if the position is illegal
	 */
	public CfgHandle getTableCWs(int tablePosition) {
		Vector<CfgHandle> tablesCfg = P.tables.c(nc).getChildren();
		if ((tablePosition < 0) | (tablePosition >= tablesCfg.size())) return null;
		return tablesCfg.elementAt(tablePosition).getChild(TABLE_COLUMN_WIDTHS_KEYWORD);
	}

	/**
	 * Get the textual description of the table suitable for storage to file.
	 *
	 * @param tableName name of the table
	 */
	public String getTableDescriptor(String tableName) {
		Table table = getTable(tableName);
		return (table == null) ? "#ERROR: table " + tableName + "not found."
				: table.getCfg().getFullBranchConfiguration();
	}

	/**
	 * Get the textual description of the table suitable for Html.
	 *
	 * @param tableName name of the table
	 */
	public String getTableCompiledHtml(String tableName) {
		Table table = getTable(tableName);
		return (table == null) ? "<html><b>#ERROR: table " + tableName + "not found.</b></html>"
				: table.getCompiledHtml();
	}

	/**
	 * Get the table with this name, or null
	 *
	 * @param tableName
	 * @return
	 */
	Table getTable(String tableName) {
		// $users and $groups are looked up in the config branch, all other names in the tables
		// branch.
		CfgHandle tablesCfg = (isConfigTableName(tableName) ? P.config.c(nc).getChild(tableName)
				: P.tables.c(nc).getChild(tableName));
		if (tablesCfg == null) return null;
		return (Table) tablesCfg.getConfiguredItem();
	}

	/**
	 * Compile a referenceStr for display purposes on the frond-end to an
	 * readable version.
	 *
	 * @param refStr
	 * @param socket
	 * @return compiled HTML version
	 */
	public String getCompiledReference(String refStr, Socket socket) {
		Reference ref = new Reference(this, refStr, null, socket, false);
		return ref.getCompiledHtml();
	}

	/**
	 * Get a specific report object in a read only way
	 *
	 * @param reportName name of the requested report
	 */
	public Report getReport(String reportName) {
		CfgHandle reportsCfg = P.reports.c(nc).getChild(reportName);
		if (reportsCfg == null) return null;
		return (Report) reportsCfg.getConfiguredItem();
	}

	/**
	 * Get a specific forms object in a read only way
	 *
	 * @param formName name of the requested form
	 */
	public UFormIF getForm(String formName) {
		CfgHandle formsCfg = P.forms.c(nc).getChild(formName);
		if (formsCfg == null) return null;
		return (UFormIF) formsCfg.getConfiguredItem();
	}

	/**
	 * Return a textual list of the valid locations of all tables.
	 *
	 * @return textual list of the valid locations, table by table.
	 */
	public String getValidLocations() {
		Vector<String> locs = new Vector<String>();
		Vector<CfgHandle> tablesCfg = P.tables.c(nc).getChildren();
		for (CfgHandle tableCfg : tablesCfg) {
			Table table = (Table) tableCfg.getConfiguredItem();
			locs.add("\nTable: " + tableCfg.getName());
			locs.addAll(table.getValidLocations());
		}
		String ret = "";
		for (String l : locs)
			ret += l + "\n";
		return ret;
	}

	/**
	 * @return array of the names of all tables of the data base
	 */
	public String[] getTableNames() {
		String[] ret = new String[P.tables.c(nc).getChildren().size()];
		Vector<CfgHandle> tablesCfg = P.tables.c(nc).getChildren();
		int i = 0;
		for (CfgHandle tableCfg : tablesCfg) {
			ret[i] = tableCfg.getName();
			i++;
		}
		return ret;
	}

	/**
	 * @return array of the editor names of all reports, forms and tables, the info
	 *         text and the logs
	 */
	public String[] getTemplateNames() {
		// The four extra entries are the info text and the message, undo and redo logs, placed in
		// that order after reports, forms and tables.
		String[] ret = new String[P.reports.c(nc).getChildren().size() + P.forms.c(nc).getChildren().size()
				+ P.tables.c(nc).getChildren().size() + 4];
		int i = 0;
		for (CfgHandle reportCfg : P.reports.c(nc).getChildren()) {
			ret[i] = EDITOR_REPORT_PREFIX + reportCfg.getName();
			i++;
		}
		for (CfgHandle formCfg : P.forms.c(nc).getChildren()) {
			ret[i] = EDITOR_FORM_PREFIX + formCfg.getName();
			i++;
		}
		for (CfgHandle tableCfg : P.tables.c(nc).getChildren()) {
			ret[i] = EDITOR_TABLE_PREFIX + tableCfg.getName();
			i++;
		}
		ret[i] = EDITOR_INFO_PREFIX + INFO_FNAME;
		i++;
		ret[i] = EDITOR_LOG_PREFIX + "Messages";
		i++;
		ret[i] = EDITOR_LOG_PREFIX + "Undo";
		i++;
		ret[i] = EDITOR_LOG_PREFIX + "Redo";
		return ret;
	}

	/**
	 * @return array of the names of all reports which are GUI reports
	 */
	public String[] getGuiReportNames() {
		Vector<String> guiReportNames = new Vector<String>();
		for (CfgHandle rcfg : P.reports.c(nc).getChildren())
			if (((Report) rcfg.getConfiguredItem()).isGui()) guiReportNames.add(rcfg.getName());
		String[] ret = new String[guiReportNames.size()];
		int i = 0;
		for (String s : guiReportNames) {
			ret[i] = s;
			i++;
		}
		return ret;
	}

	/**
	 * @return all forms from the configuration tree
	 */
	public Vector<UFormIF> getForms() {
		Vector<UFormIF> forms = new Vector<UFormIF>();
		Vector<CfgHandle> formsCfg = P.forms.c(nc).getChildren();
		for (CfgHandle formCfg : formsCfg) {
			forms.add((UFormIF) formCfg.getConfiguredItem());
		}
		return forms;
	}

	/**
	 * @return database charset
	 */
	public String getDbCharset() {
		return P.charset.c(nc).stringValue();
	}

	/**
	 * @return database icon
	 */
	public UImageIF getDbIcon() {
		return dbIcon;
	}

	/**
	 * Basically used for documentation only. For a table, return links to all
	 * tables linking to it and all forms based on it. For a report, return links
	 * to all reports calling it.
	 *
	 * @param cfgItem
	 * @return HTML links, each followed by a line break
	 */
	private String getUsedByLinks(CfgItem cfgItem) {
		String ret = "";
		if (cfgItem instanceof Table) {
			/**
			 * check the references in all other tables
			 */
			for (CfgHandle ch : P.tables.c(nc).getChildren()) {
				Table t = (Table) ch.getConfiguredItem();
				// Link targets match the anchors written by getDoc, e.g. "#Table_Orders".
				if (t.hasLinkTo(cfgItem.getCfg().getName()))
					ret += "Table <a href=\"#Table_" + ch.getName() + "\">"
							+ ch.getName() + "</a>" + "<br>\n";
			}
			/**
			 * check, if any of the forms has a parent table of this table
			 */
			for (CfgHandle ch : P.forms.c(nc).getChildren()) {
				UFormIF f = (UFormIF) ch.getConfiguredItem();
				if (f.getParentTableName().equalsIgnoreCase(cfgItem.getCfg().getName()))
					ret += "Form <a href=\"#Form_" + ch.getName() + "\">"
							+ ch.getName() + "</a>" + "<br>\n";
			}
		} else if (cfgItem instanceof Report) {
			Report calledReport = (Report) cfgItem;
			String calledReportName = calledReport.getCfg().getName();
			/**
			 * check the references in all other reports
			 */
			for (CfgHandle ch : P.reports.c(nc).getChildren()) {
				Report r = (Report) ch.getConfiguredItem();
				if (r.isCalling(calledReportName))
					ret += "Report <a href=\"#Report_" + ch.getName() + "\">"
							+ ch.getName() + "</a>" + "<br>\n";
			}
		}
		return ret;
	}

	/**
	 * Assembbly of full HTML document which documents all tables, forms and report
	 * code. The texts are compiled
	 *
	 * @return HTML text
	 */
	private String getDoc() {
		String titleForDoc = P.title.c(nc).stringValue();
		// The style sheet link is relative and matches the file exportDoc writes next to the
		// document.
		String doc = "<!DOCTYPE html>\n" + "<html dir=\"ltr\" lang=\"en-EN\">\n" + "<head>\n"
				+ "<meta charset=\"" + getDbCharset() + "\" />\n"
				+ "<link rel=\"stylesheet\" href=\"ubase_doc.css\"><link rel=\"stylesheet\" type=\"text/css\">" + "<title>" + titleForDoc + "</title>\n"
				+ "</head>\n<body>" + "<h1>" + titleForDoc + "</h1>\n";
		doc += "<h2>Tables</h2>\n";
		for (CfgHandle ch : P.tables.c(nc).getChildren()) {
			doc += "<h3>Table <a name=\"Table_" + ch.getName() + "\">"
					+ ch.getName() + "</a></h3>\n" + ((Table) ch.getConfiguredItem()).getCompiledHtml();
			// getUsedByLinks runs again for the output; this first call only decides whether the
			// heading appears.
			String gub = getUsedByLinks(ch.getConfiguredItem());
			if (!gub.isEmpty()) doc += "<h4>Table is referenced by</h4>\n<p>"
					+ getUsedByLinks(ch.getConfiguredItem()) + "</p>\n";
		}
		doc += "<h2>Forms</h2>\n";
		for (CfgHandle ch : P.forms.c(nc).getChildren()) {
			doc += "<h3>Form <a name=\"Form_" + ch.getName() + "\">"
					+ ch.getName() + "</a></h3>\n" + ((UFormIF) ch.getConfiguredItem()).getHtml();
		}
		doc += "<h2>Reports</h2>\n";
		for (CfgHandle ch : P.reports.c(nc).getChildren()) {
			doc += "<h3>Report <a name=\"Report_" + ch.getName() + "\">"
					+ ch.getName() + "</a></h3>\n" + ((Report) ch.getConfiguredItem()).getDocHtml();
			String gub = getUsedByLinks(ch.getConfiguredItem());
			if (!gub.isEmpty()) doc += "<h4>Report is called by</h4>\n<p>"
					+ getUsedByLinks(ch.getConfiguredItem()) + "</p>\n";
		}
		doc +=
				"\n" + "</body>\n" + "</html>";
		return doc;
	}

	/**
	 * Return documentation html text
	 *
	 * @return documentation html text or error message
	 */
	public String getDbInfo() {
		if (fileArchive == null) return "No data base loaded.";
		return (String) fileArchive.getContent(fileArchive.getIndexFor(INFO_FNAME));
	}

	/**
	 * Return the text of the log called "selected"
	 *
	 * @param selected
	 * @return log text or error message
	 */
	public String getDbLog(String selected) {
		if (selected.equalsIgnoreCase("messages"))
			return msgLog.getText();
		else if (selected.equalsIgnoreCase("undo"))
			return undoLog.getText();
		else if (selected.equalsIgnoreCase("redo"))
			return redoLog.getText();
		else
			return "Invalid log name.";
	}

	/**
	 * The file archive of the data base.
	 * 
	 * @return file archive
	 */
	public FileArchive getFiles() {
		return fileArchive;
	}

	/**
	 * @return just a helper: return, if the data base is currently to be handled as
	 *         read-only.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Format an object with history as a textual display. Converts the time to an
	 * easier to read date and user ID to the name of the user. This is generally
	 * done for the history display of table elements.
	 *
	 * @param owh
	 * @param dataType
	 * @param lineFeed separator between the history entries
	 * @return formatted history or "" if there is none
	 */
	public String formatObjectWithHistory(TypeDoublet.ObjectWithHistory owh, DataType dataType, String lineFeed) {
		if (owh == null) return "";
		String historyStr = "";
		Calendar gc = GregorianCalendar.getInstance();
		for (int i = 0; i < owh.getSize(); i++) {
			// Rounds to whole seconds, e.g. 1234567 ms gives 1235000 ms.
			gc.setTimeInMillis(Math.round(owh.getChangedAt(i) / 1000.0) * 1000L);
			String gcStr = UFormatter.format(gc, DataType.DATE_TIME, "dd.MM.yyyy HH:mm");
			// User IDs are multiples of 16, and the low four bits carry flags: 4 marks a bulk
			// load, 8 a workflow. getUserName masks these bits off.
			String userStr = getUserName(owh.getChangedBy(i));
			// flag bits of the changing user ID
			if ((owh.getChangedBy(i) & 4) > 0) userStr += " - bulk load";
			if ((owh.getChangedBy(i) & 8) > 0) userStr += " - workflow";
			String value = UFormatter.format(owh.getValue(i), dataType);
			value = value.replace("\n", " \\_ ");
			// Long values are cut to 93 characters plus "...", 96 characters in all.
			if (value.length() > 96) value = value.substring(0, 93) + "...";
			historyStr += userStr + " [@" + gcStr + "]: " + value.replace("\n", "<br>") + lineFeed;
		}
		// The trailing separator is removed, so n entries are joined by n - 1 separators.
		if (historyStr.length() > 0) historyStr = historyStr.substring(0, historyStr.length() - lineFeed.length());
		return historyStr;
	}

	/**
	 * Get current user. If no root user is set, the boot strap user is returned.
	 *
	 * @return current user object
	 */
	public Jack.User getUser() {
		return (rootUser == null) ? bootstrapUser : rootUser;
	}

	/**
	 * Set the rootUser, which is used in getUser
	 *
	 * @param rootUser
	 */
	public void setUser(Jack.User rootUser) {
		this.rootUser = rootUser;
		// load the configuration of this user, if it does exist.
		String userCfg = rootUser.getValueString("userCfg");
		// A stored user configuration is built into the root configuration; without one the
		// current settings remain.
		if (userCfg != null) cfg.buildConfiguration(userCfg, true);

	}

	/**
	 * Get the user name from the user table, using the bootstrap socket. In case
	 * of an error, "<user not found>" is returned.
	 *
	 * @param userID
	 * @return textual name of the user
	 */
	private String getUserName(short userID) {
		// Clears the flag bits, so user ID 0x0038 (56) is looked up as user 0x0030 (48).
		short toCompare = (short) (userID & 0xfff0);
		AccessResponse resp = bootstrapSocket.processRequest(DBactType.GET,
				USERS_TABLE_NAME + "::UserName::(UserID=" + toCompare + ")", "");
		// The first column of the first row is used, if there is one.
		if (resp.getMessageStr().isEmpty() && (resp.getData().getEntry(0, 0) != null)) return (String) resp.getData().getEntry(0, 0);
		else
			return "<user not found>";
	}

	/**
	 * Return the first name and the name of the user
	 */
	public String getUserFirstNameAndName() {
		Jack.User user = getUser();
		return user.getValueString("firstname") + " " + user.getValueString("name");
	}

	/**
	 * Return the user ID
	 */
	public short getUserID() {
		Jack.User user = getUser();
		try {
			// A missing or non-numeric userID gives 0.
			return Short.parseShort(user.getValueString("userID"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Retrieve current user from user table in data base. If there is no
	 * information, return null. If there are multiple such users, an error is
	 * shown and the first one is used.
	 */
	public Jack.User getCurrentUserWithKnownParameters() {
		Jack.User user = new Jack.User();
		// The locator is the ':'-separated list of column names of the users table. Its order
		// matches the columns of the row fetched next.
		AccessResponse resp = bootstrapSocket.processRequest(DBactType.GET, USERS_TABLE_NAME, LOCATOR_KEYWORD);
		String locator = resp.getRespStr();
		resp = bootstrapSocket.processRequest(DBactType.GET, USERS_TABLE_NAME + "::" + locator + "::(UserName=\""
				+ user.getValueString("username") + "\")", "");
		if (!resp.getMessageStr().isEmpty() || (resp.getData().getHeight() == 0)) return null;
		// Duplicate user names only raise a message; the first row is used.
		if (resp.getData().getHeight() > 1) {
			String rootErrMsg = "Duplicate user name: " + user.getValueString("username")
					+ " using now user with ID " + user.getValueString("userID");
			cfg.getJack().showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Root error message.", rootErrMsg, this);
			System.out.println(rootErrMsg);
		}
		int i = 0;
		for (String location : locator.split(":")) {
			// Each column value is stored in the user under its column name.
			user.put(location, resp.getData().getEntryAsString(i, 0));
			i++;
		}
		return user;
	}

	/**
	 * Add the current user to the user table of the data base. The userID and
	 * userPosition are set in the returned user.
	 *
	 * @param usersName
	 * @param usersFirstname
	 * @return the new user, or null if the user has already an ID or could not be
	 *         added
	 */
	public Jack.User addUserToUserTable(String usersName, String usersFirstname) {
		Jack.User user = new Jack.User();
		// A new User that already carries a non-zero userID is not added.
		if (((Long) user.getValue("userID").o()).intValue() != 0) return null;
		// IDs step by 16 so the low four bits stay free for flags. maxUserID is raised and
		// announced before the row is added; for example, 48 becomes 64.
		int userID = (int) P.maxUserID.c(nc).longValue() + 16;
		P.maxUserID.c(nc).setValueByString(Integer.toString(userID));
		cfg.getJack().updater().update(cfg);
		user.put("userID", Integer.toString(userID));
		user.put("name", usersName);
		user.put("firstname", usersFirstname);

		setWriteEnabled(true, bootstrapSocket);
		obtainWriteLockForThisSocket(bootstrapSocket);
		AccessResponse resp = bootstrapSocket.processRequest(DBactType.ADD, USERS_TABLE_NAME + "::" + KEYWORD_LOCATOR_ROW, "");
		if (!resp.getMessageStr().isEmpty()) {
			System.out.println("$ ERROR root: Could not add user: " + user);
			return null;
		}
		// ADD of "$row" answers with the new row ID. It becomes userPosition and addresses the row
		// for the PUTs below.
		Long rowID = Long.parseLong(resp.getRespStr());
		user.put("userPosition", rowID.toString());
		releaseWriteLockForThisSocket(bootstrapSocket);
		// store updated user
		putUserParameter(user, "userName", user.getValueString("userName"));
		putUserParameter(user, "userHome", user.getValueString("userHome"));
		putUserParameter(user, "userDir", user.getValueString("userDir"));
		putUserParameter(user, "userID", Integer.toString(userID));
		putUserParameter(user, "name", usersName);
		putUserParameter(user, "firstname", usersFirstname);
		putUserParameter(user, "userPosition", rowID.toString());
		return user;
	}

	/*
	 * put one property file parameter of given user into the table
	 */
	private void putUserParameter(Jack.User user, String key, String value) {
		// The lock is taken and released around each single PUT, because this method also runs
		// from storeDataBase outside addUserToUserTable.
		obtainWriteLockForThisSocket(bootstrapSocket);
		// Addresses the cell by column name and the user's row position, e.g. "$users::name::3".
		bootstrapSocket.processRequest(DBactType.PUT, USERS_TABLE_NAME + "::" + key + "::"
				+ user.getValueString("userPosition"), UFormatter.format(value, DataType.STRING, "lst"));
		releaseWriteLockForThisSocket(bootstrapSocket);
	}

	/**
	 * Return the title (from the configuration) with the suffix " (read)" or
	 * " (write)", depending on the write access.
	 */
	public String getTitle() {
		return readOnly ? P.title.c(nc).stringValue() + " (read)" : P.title.c(nc).stringValue() + " (write)";
	}

	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.UbRoot: " + P.title.c(nc).stringValue();
	}

	// ##########################################################################################
	// ###############################
	// ## Interface CfgItem
	// ##########################################################################################
	// ###############################

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	/**
	 * To be called when the update attempt has been made. The root forwards the
	 * update to the gui settings branch.
	 *
	 * @param updated the updated configuration items
	 */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Root updates are passed on to the GUI settings branch.
		cfg.getJack().updater().update(P.guiSettings.c(nc));
		return true;
	}

	// ###############################
	// ## Interface WithNativeSet
	// ###############################

	/**
	 * Enum constants with their definitions
	 *
	 */
	public enum P implements CfgHandle.CfgNativeParameter {
		// parameters
		appType("appType=$[DataType.string:0,uBase]"), //
		yearOffset("yearOffset=$[DataType.integer:0,2010]"), //
		title("title=$[DataType.string:0,uBase]"), //
		version("version=$[DataType.string:0,dummy]"), //
		charset("charset=$[DataType.string:0, UTF-8]"), //
		/**
		 * incTransactionID writes the current transaction ID here.
		 */
		maxTransactionID("maxTransactionID=$[DataType.integer:0, 0, 0, 2000000]"), //
		/**
		 * The limit 0xfff0 keeps the four flag bits clear, matching the mask in getUserName.
		 */
		maxUserID("maxUserID=$[DataType.integer:0, 0x10, 0x10, 0xfff0]"), //
		/**
		 * The order is [l1c, l1n, l2c, l2n], as read by runBackup.
		 */
		backupCounter("backupCounter=$[DataType.integer[]:0,\"[1,3,1,3]\"]"), //
		autoSaveMinutes("autoSaveMinutes=$[DataType.integer:0,10,1,120]"), //
		/**
		 * storeDataBase passes readable == 1 to every table store.
		 */
		readable("readable=$[DataType.boolean:0,0]"), //
		/**
		 * Not used as file names; see fixOldCfgNames.
		 */
		iconFileName("iconFileName=$[DataType.string:0, icon.png]"), //
		infoFileName("infoFileName=$[DataType.string:0, info.txt]"), //
		// branches
		tables("tables=$[ItemType.branch:0, tables" + sepStr + "]"), //
		forms("forms=$[ItemType.branch:0, forms" + sepStr + "]"), //
		reports("reports=$[ItemType.branch:0, reports" + sepStr + "]"), //
		config("config=$[ItemType.branch:0, config" + sepStr + "]"), //
		guiSettings("guiSettings=$[ItemType.branch:1, guiSettings" + sepStr + "]"), //
		logs("logs=$[ItemType.branch:0, logs" + sepStr + "]"), //
		;

		final String definition;

		private P(String definition) {
			this.definition = definition;
		}

		public String getDefinition() {
			return definition;
		}

		/**
		 * The handle array is indexed by ordinal and built from P.values() in buildNativeSet, so
		 * the order of the constants defines the array positions.
		 */
		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			return nativeCinfiguration[ordinal()];
		}
	}

	/**
	 * GUI settings branch in the root configuration. These contain the GUI specific
	 * parameters.
	 *
	 */
	private enum Pgui implements CfgHandle.CfgNativeParameter {
		// parameters
		guiControls("guiControls=$[DataType.string[]:0,[all]]"), //
		formSequence("formSequence=$[DataType.string[]:0,[]]"), //
		frameSize("frameSize=$[DataType.integer[]:0,\"[900,600]\"]"), //
		;

		final String definition;

		private Pgui(String definition) {
			this.definition = definition;
		}

		public String getDefinition() {
			return definition;
		}

		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			return nativeCinfiguration[ordinal()];
		}
	}

	@Override
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nc, P.values());
		// start from the native default value
		cfg.setValueByString(cfg.getNativeDefault());
		P.version.c(nc).setValueByString(VERSION_STRING);
		fixOldCfgNames();
		/*
		 * The branches for tables, forms, reports, config and logs are transient.
		 */
		P.tables.c(nc).setTransient(true);
		((CfgBranch) P.tables.c(nc).getConfiguredItem()).setAddables(new ItemFactory.Item[] { UBaseItem.TABLE });
		// Like tables, the forms, reports, config and logs branches are marked transient. Their
		// children are filled from the archive files by the load methods.
		P.forms.c(nc).setTransient(true);
		((CfgBranch) P.forms.c(nc).getConfiguredItem())
				.setAddables(new ItemFactory.Item[] { (UBaseGuiItem.FORM.getRuntimeElement()) });
		P.reports.c(nc).setTransient(true);
		((CfgBranch) P.reports.c(nc).getConfiguredItem()).setAddables(new ItemFactory.Item[] { (UBaseItem.REPORT) });
		P.config.c(nc).setTransient(true);
		((CfgBranch) P.config.c(nc).getConfiguredItem()).setAddables(null);
		P.logs.c(nc).setTransient(true); // no addables
		((CfgBranch) P.logs.c(nc).getConfiguredItem()).setAddables(null);
		
		/*
		 * The gui settings have no addables and are built from their native set.
		 */
		((CfgBranch) P.guiSettings.c(nc).getConfiguredItem()).setAddables(null);
		// The GUI settings branch gets its own native set from Pgui.
		P.guiSettings.c(nc).buildNativeConfiguration(new CfgHandle[Pgui.values().length], Pgui.values());
	}

	/**
	 * Processing log. Holds a StringBuilder with the log text
	 */
	private class ULog {

		StringBuilder log;

		/**
		 * Final close at end of Store or on demand. This does not stop any further
		 * appending of messages, but formally closes the log.
		 */
		private void closeLog() {
			log.append("###\n### log closing: ").append(new Date().toString()).append(".\n###\n");
		}

		/**
		 * Return log text
		 * 
		 * @return
		 */
		public String getText() {
			// Before initLog the text is a fixed notice; add and closeLog need initLog first.
			if (log == null) return "Log not initialized.";
			else
				return log.toString();
		}

		/**
		 * Append a message to the log. Empty messages are not appended. The date
		 * stamp is only prepended when required.
		 *
		 * @param msg
		 * @param timeStamp indicate, if a time stamp is set
		 * @param newLine   indicate, if a new line is to be appended
		 */
		public void add(String msg, boolean timeStamp, boolean newLine) {
			String dateStr = (timeStamp) ? new Date().toString() + " > " : "";
			String nlStr = (newLine) ? "\n" : "";
			// An empty message appends nothing, not even the line feed.
			String toFile = (msg.isEmpty()) ? "" : dateStr + msg + nlStr;
			log.append(toFile);
		}

		/**
		 * Initialize the log resetting its content
		 */
		void initLog() {
			// Replaces the whole log and discards earlier entries.
			log = new StringBuilder("###\n### log starting: " + new Date().toString() + ".\n###\n");
		}
	}
}
