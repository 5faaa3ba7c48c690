package org.garnomex.c.uText;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;
import org.garnomex.c.uUtils.Zipper;

/**
 * A law text (g) stored in a local directory, with its configuration, headlines
 * and norms.
 * 
 */
public class Gesetz {

	final public static String GIMS_ROOT_URL = "http://www.lawshelf.example/GimS";
	final public static String GIMS_GESETZE_URL = "http://www.lawshelf.example/GimS/gesetze";
	final public static String GIMS_GESETZE_CFG_FNAME = GIMS_ROOT_URL + "/gesetze.cfg";
	static final String CONFIGURATION_FNAME_GIMS_V1 = "config.dat";
	static final String CONFIGURATION_FNAME = "config.cfg";
	private static final String STATISTICS_FNAME = "statistics.txt";
	final static String INDEX_FNAME = "index.txt";
	final static String INHALT_FNAME = "inhalt.txt";
	final static String NORMEN_FNAME = "-normen.txt";
	final static String FUSSNOTEN_FNAME = "-fn.txt";
	/**
	 * Default only. The per-g value is read from config.cfg as normsPerFile.
	 */
	final static int NORMS_PER_FILE = 50;
	final static String NORM_SEPARATOR = "<###>\n";
	/**
	 * The directory name of the g within the local and the web path, including its
	 * final separator character.
	 */
	final private String gDirName;

	/**
	 * Some relevant parameters of the text. It is loaded from the configuration
	 * file config.cfg from the local directory.
	 */
	final private CfgHandle cfg;
	final static public String CFG_GDIRNAME = "gDirName";
	final static public String CFG_SHELF = "shelf";
	final static public String CFG_PARSED_AT = "parsedAt";
	final static public String CFG_BUILD_DATE = "buildDate";
	final static public String CFG_NORM_COUNT = "normCount";
	final static public String CFG_FILE_COUNT = "fileCount";
	final static public String CFG_BYTE_COUNT = "byteCount";
	final static public String CFG_META_FOOTNOTES = "metaFootNotes";
	private static final String CFG_NORMS_PER_FILE = "normsPerFile";
	private static final String CFG_NORM_SEPARATOR = "normSeparator";

	/**
	 * The default values, used when no configuration can be loaded.
	 */
	private static final String VAL_GDIRNAME = "gDirName";
	private static final Long VAL_SHELF = 1L;
	private static final String VAL_PARSED_AT = "2000-01-01 00:00:00";
	private static final String VAL_BUILD_DATE = "2000-01-01 00:00:00";
	private static final String VAL_NORM_COUNT = "0";
	private static final String VAL_FILE_COUNT = "5";
	private static final String VAL_BYTE_COUNT = "1024";
	private static final String VAL_META_FOOTNOTES = "";
	private static final String VAL_NORMS_PER_FILE = "50";
	private static final String VAL_NORM_SEPARATOR = NORM_SEPARATOR;

	/**
	 * The entries of the g-list describe a g with some of it's data.
	 */
	public static class GListEntry {
		/**
		 * The list of herausgeber.
		 */
		public static final String[] HERAUSGEBER = { "bund", "slwh", "mp", "hh", "hb", "nieds", "sanh", "brandb",
				"berlin", "nrw", "thr", "sachs", "saar", "rlp", "hessen", "bw", "bayern" };
		/**
		 * The list of rechtsgebiete.
		 */
		public static final String[] RECHTSGEBIET = { "Privatrecht", "Öffentliches Recht", "Strafrecht",
				"nicht zugeordnet" };

		/**
		 * Transform a date string into an order-able number: 20.12.2021 -> 2021-12-20
		 * -> 2021 * 10000 + 12 * 100 + 20 -> 2021 *10^4 + 12 *10^2 + 20 ->
		 * dateStr[0..3] *10^4 + dateStr[5..6] *10^2 + dateStr[8..9]
		 * 
		 * @param dateStr a xsd:date (JJJJ-MM-DD)
		 * @return the integer representation, -1 if parsing fails
		 */
		public static int dateInt(String dateStr) {
			try {
				// Catching Exception also covers a null or too short string and non-digit
				// characters, which all yield -1. For example, "2021-12-20" gives 20211220.
				return Integer.parseInt(dateStr.substring(0, 4)) * 10000
						+ Integer.parseInt(dateStr.substring(5, 7)) * 100
						+ Integer.parseInt(dateStr.substring(8, 10));
			} catch (Exception e) {
				return -1;
			}
		}

		/**
		 * Transform a date integer into an xsd:data (JJJJ-MM-DD)
		 * 
		 * @param dateInt
		 * @return the String representation
		 */
		public static String dateStr(int dateInt) {
			// For example, 20211220 gives 2021, (20211220 - 20210000) / 100 = 12, and 20211220 -
			// 20211200 = 20, i.e. "2021-12-20".
			return (dateInt / 10000) + "-" + ConvertText.addLeading0s((dateInt - (10000 * (dateInt / 10000))) / 100, 2)
					+ "-" + ConvertText.addLeading0s((dateInt - (100 * (dateInt / 100))), 2);
		}

		/**
		 * Form the lexical, lower case representation of a jurabk.
		 * 
		 * @param jurabk
		 * @return the lexical representation
		 */
		public static String toLex(String jurabk) {
			return UFormatter.toLexical(jurabk.toLowerCase(Locale.GERMAN));
		}

		/**
		 * Find the index in the list at which the jurabk(lex) has to be inserted. The
		 * insert has to take place BEFORE the returned index. If the jurabkLex aready
		 * exists, then the existing entries index is retured.
		 * 
		 * @param jurabkLex
		 * @param gList
		 * @return
		 */
		public static int insertAt(String jurabkLex, ArrayList<GListEntry> gList) {
			int size = gList.size();
			int trueBound = -1;
			int falseBound = size;
			// Invariant: entries up to trueBound are lower than jurabkLex, entries from falseBound
			// on are not. The list must be sorted by lowerThan. An empty list returns 0. For [a,
			// c, e] and "c" the result is 1.
			while (Math.abs(falseBound - trueBound) > 1) {
				int tryBound = (falseBound + trueBound) / 2;
				if (gList.get(tryBound).lowerThan(jurabkLex)) {
					trueBound = tryBound;
				} else {
					falseBound = tryBound;
				}
			}
			return trueBound + 1;
		}

		/**
		 * Find an entry for the given jurabkLex in the given list. Return null if no
		 * entry is found.
		 * 
		 * @param jurabkLex
		 * @param gList
		 * @return
		 */
		public static GListEntry find(String jurabkLex, ArrayList<GListEntry> gList) {
			if (gList == null || gList.isEmpty())
				return null;
			int insertAt = insertAt(jurabkLex, gList);
			// insertAt returns the first entry that is not lower, so an equal entry can only sit
			// there. Equality here ignores case.
			if (insertAt < gList.size() && gList.get(insertAt).jurabkLex.equalsIgnoreCase(jurabkLex))
				return gList.get(insertAt);
			else
				return null;
		}

		private int herausgeber;
		private int rechtsgebiet;
		private int builDDate;
		private int parsedAt;
		private String jurabk;
		private String jurabkLex;
		private String gDir;
		private String ueberschrift;

		public GListEntry(String listStr) {
			try {
				// The limit of 7 keeps any ';' inside the ueberschrift, the last field, in
				// elements[6]. Field order:
				// herausgeber;gDir;rechtsgebiet;buildDate;parsedAt;jurabk;ueberschrift.
				String[] elements = listStr.split(";", 7);
				herausgeber = Integer.parseInt(elements[0]);
				gDir = elements[1];
				// dateInt returns -1 instead of throwing, so a malformed date does not trigger the
				// fallback values below.
				builDDate = GListEntry.dateInt(elements[3]);
				parsedAt = GListEntry.dateInt(elements[4]);
				rechtsgebiet = Integer.parseInt(elements[2]);
				jurabk = elements[5];
				jurabkLex = GListEntry.toLex(jurabk);
				String ueberschriftRaw = (String) UFormatter.parseElement(elements[6], DataType.STRING, ";");
				ueberschrift = (ueberschriftRaw.length() > 100) ? ueberschriftRaw.substring(0, 98) + " ..." : ueberschriftRaw;
			} catch (Exception e) {
				herausgeber = 0;
				gDir = "parsingError";
				builDDate = 0;
				parsedAt = 0;
				rechtsgebiet = 0;
				jurabk = "zzzParsingError";
				jurabkLex = "zzzparsingerror";
				ueberschrift = "parsingError in " + listStr;
			}
			// Every path here appends file names directly to gDir, so it always ends with "/",
			// also after a parsing error.
			if (!gDir.endsWith("/"))
				gDir = gDir + "/";
		}

		/**
		 * Comparison function to be used for sorting and searching.
		 * 
		 * @param otherJurabkLex
		 * @return true if my JurabkLex is lower than the provided other.
		 */
		private boolean lowerThan(String otherJurabkLex) {
			return UCompare.strAlowerB(jurabkLex, otherJurabkLex);
		}

		public int getHerausgeber() {
			return herausgeber;
		}

		public int getRechtsgebiet() {
			return rechtsgebiet;
		}

		/**
		 * Setter for the rechtsgebiet.
		 * 
		 * @param rechtsgebiet
		 */
		public void setRechtsgebiet(int rechtsgebiet) {
			this.rechtsgebiet = rechtsgebiet;
		}

		public int getBuildDate() {
			return builDDate;
		}

		public int getParsedAt() {
			return parsedAt;
		}

		public void setParsedAt(String parsedAt) {
			this.parsedAt = GListEntry.dateInt(parsedAt);
		}

		public String getJurabk() {
			return jurabk;
		}

		public String getJurabkLex() {
			return jurabkLex;
		}

		public String getGDirName() {
			return gDir;
		}

		public String getUeberschrift() {
			return ueberschrift;
		}

		public String getListStr() {
			// Writes the fields in the same order the constructor reads them, so a list line
			// survives a round trip.
			return herausgeber + ";" + gDir + ";" + rechtsgebiet + ";" + dateStr(builDDate) + ";" + dateStr(parsedAt)
					+ ";" + jurabk + ";" + UFormatter.format(ueberschrift, DataType.STRING, "lst");
		}
	}

	static int normFileIndex(int iNorm, int normsPerFile) {
		// Integer division rounds down to the file's first norm index. For example, iNorm 123 and
		// normsPerFile 50 give 2 * 50 = 100. A normsPerFile of 0 throws ArithmeticException.
		int nFile = iNorm / normsPerFile;
		return normsPerFile * nFile;
	}

	/**
	 * Create the default configuration, used as long as no config.cfg is loaded.
	 * 
	 * @param jack
	 * @return
	 */
	static CfgHandle getDefaultCfg(Jack jack) {
		// Each default is stored as a typed value string built from the matching VAL_ constant.
		// The loaded config.cfg later replaces these values.
		CfgHandle cfg = jack.getCfgRootHandle("JackDefaultCfgRoot", ItemType.BRANCH);
		cfg.createChild(CFG_GDIRNAME, "$[DataType.string:0," + UFormatter.format(VAL_GDIRNAME, DataType.STRING, "vec")
				+ "]", null);
		cfg.createChild(CFG_SHELF, "$[DataType.integer:0," + UFormatter.format(VAL_SHELF, DataType.INT, "vec") + "]",
				null);
		cfg.createChild(CFG_PARSED_AT, "$[DataType.dateTime:0,"
				+ UFormatter.format(VAL_PARSED_AT, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_BUILD_DATE, "$[DataType.dateTime:0,"
				+ UFormatter.format(VAL_BUILD_DATE, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_NORM_COUNT, "$[DataType.integer:0,"
				+ UFormatter.format(VAL_NORM_COUNT, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_FILE_COUNT, "$[DataType.integer:0,"
				+ UFormatter.format(VAL_FILE_COUNT, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_BYTE_COUNT, "$[DataType.integer:0,"
				+ UFormatter.format(VAL_BYTE_COUNT, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_META_FOOTNOTES, "$[DataType.string:0,"
				+ UFormatter.format(VAL_META_FOOTNOTES, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_NORMS_PER_FILE, "$[DataType.integer:0,"
				+ UFormatter.format(VAL_NORMS_PER_FILE, DataType.STRING, "vec") + "]", null);
		cfg.createChild(CFG_NORM_SEPARATOR, "$[DataType.string:0,"
				+ UFormatter.format(VAL_NORM_SEPARATOR, DataType.STRING, "vec") + "]", null);
		return cfg;
	}

	/**
	 * Constructor for a g-dir. The jurabk is crept from the configuration. The
	 * index and inhalt can be loaded separately to memory (loadIndexAndInhalt).
	 * When created, a default-config is set.
	 * 
	 * @param gDirName The name of the g directory, e.g. "asylvfg/", can be
	 *                 identical to the jurabk if the jurabk is lexographical only.
	 * @param jack
	 */
	public Gesetz(String localPath, String webPath, String gDirName, Jack jack) {
		this.gDirName = gDirName;
		this.shelfInConfigDat = -1;
		this.localPath = localPath;
		this.webPath = webPath;
		this.loadedToMemory = false;
		this.loadingToMemory = false;
		// fill in the default config with code constants
		this.cfg = getDefaultCfg(jack);
	}

	/**
	 * Constructor for a g-dir. The jurabk is crept from the configuration. The
	 * index and inhalt can be loaded separately to memory (loadIndexAndInhalt).
	 * 
	 * @param gZipDirName The name of the g directory, e.g. "asylvfg/", can be
	 *                    identical to the jurabk if the jurabk is lexographical
	 *                    only.
	 * @param shelf       the index from gesetze.cfg of the shelf the zip file was
	 *                    downloaded from.
	 * @param jack
	 */
	public Gesetz(String localPath, String webPath, String gZipDirName, int shelf, Jack jack) {
		this.gDirName = gZipDirName;
		this.shelfInConfigDat = shelf;
		this.localPath = localPath;
		this.webPath = webPath;
		this.loadedToMemory = false;
		this.loadingToMemory = false;
		// fill in the default config with code constants
		this.cfg = getDefaultCfg(jack);
	}

	/**
	 * Load the config from its file, do not parse any content. The whole structure,
	 * which will be read later on after load to memory, remains empty. The metadata
	 * are filled.
	 * 
	 */
	public void loadCfgFromFileSystem() {
		File cfgF = new File(localPath + gDirName + CONFIGURATION_FNAME);
		// The contents are read only to test whether config.cfg exists and is readable. The
		// parsing is done by loadConfiguration.
		String configuration = TextResource.getContents(cfgF, "UTF-8");
		if (configuration != null) {
			cfg.loadConfiguration(cfgF.getPath(), "UTF-8", true);
			// Only the constructor with a shelf sets a value of 0 or more. In that case the shelf
			// is written into the config and the file is saved back. The other constructor uses -1
			// and never writes.
			if (shelfInConfigDat >= 0) {
				cfg.getChild(CFG_SHELF).setValueByString(Integer.toString(shelfInConfigDat));
				cfg.getOrWriteConfiguration(cfgF.getPath(), "UTF-8", true, false);
			}
			// load the content of the node below the root node
			this.jurabk = cfg.getChild("metadaten").getChild("jurabk").stringValue();
			// normsPerFile comes from the loaded config and overrides the NORMS_PER_FILE default.
			// It must match the layout of the norm files on disk.
			this.normsPerFile = (int) cfg.getChild(CFG_NORMS_PER_FILE).longValue();
			if (cfg.getChild("metadaten").getChild("langue") != null)
				this.langue = cfg.getChild("metadaten").getChild("langue").stringValue();
			if (cfg.getChild("metadaten").getChild("kurzue") != null)
				this.kurzue = cfg.getChild("metadaten").getChild("kurzue").stringValue();
			if (cfg.getChild("buildDate") != null)
				this.buildDate = cfg.getChild("buildDate").stringValue();
			if (cfg.getChild("parsedAt") != null)
				this.parsedAt = cfg.getChild("parsedAt").stringValue();
			this.loadedToLocalFileSystem = true;
		} else {
			// fill in the default config with code constants for the access methods
			this.normsPerFile = NORMS_PER_FILE;
			this.jurabk = "Fehlt";
			this.loadedToLocalFileSystem = false;
		}
	}

	// from here: g content

	private class Headline {

		private final Gesetz gesetz;
		private final int gliederungsEbene;
		private final String gliederungsBez;
		private final String gliederungsTitel;
		private final int parentIndex;
		private final int index;

		/**
		 * Constructor for a headline from inhalt.txt
		 * 
		 * @param parentGesetz The parent Gesetz
		 * @param tocString    The string from the inhalt.txt with index;parentIndex;gliederungsBezeichnung;gliederungsTitel
		 */
		private Headline(Gesetz parentGesetz, String tocString) {
			this.gesetz = parentGesetz;
			String[] elements = UFormatter.splitSet(tocString, ';');
			// index
			if (elements.length > 0)
				this.index = ((Long) UFormatter.parse(elements[0], DataType.INT)).intValue();
			else
				this.index = -1;
			// parentIndex
			if (elements.length > 1)
				this.parentIndex = ((Long) UFormatter.parse(elements[1], DataType.INT)).intValue();
			else
				this.parentIndex = -1;
			// gliederungsBez
			if (elements.length > 2)
				this.gliederungsBez = elements[2];
			else
				this.gliederungsBez = "-";
			// gliederungsTitel
			if (elements.length > 3)
				this.gliederungsTitel = elements[3];
			else
				this.gliederungsTitel = "";
			// gliederungsEbene
			this.gliederungsEbene = (parentGesetz.getHeadline(parentIndex) != null)
					? parentGesetz.getHeadline(parentIndex).getGliederungsebene() + 1
					: 0;
		}

		private int getGliederungsebene() {
			return gliederungsEbene;
		}

		private String getHierarchy() {
			String ret = gliederungsBez + " - " + gliederungsTitel;
			int pIndex = parentIndex;
			// Walks up through parent headlines, prepending each gliederungsBez on its own line,
			// until a parent index of 0 or below is reached.
			while (pIndex > 0) {
				Headline pHl = gesetz.getHeadline(pIndex);
				ret = pHl.gliederungsBez + "\n" + ret;
				pIndex = pHl.parentIndex;
			}
			return ret;
		}
	}

	private class Norm {

		final private int MaxTextLengthNorm = 10000;

		private final int index;
		private final Gesetz parentGesetz;
		private final int headlineIndex;
		private final String enbez;
		private final String numericIDs;
		/**
		 * A String array of numeric IDs in string format without their brackets,
		 * decoded from numericIDs, which is in JSON format.
		 */
		private final String[] searchIDs;
		private final String title;

		private Norm(Gesetz gesetz, String titleStr) {
			this.parentGesetz = gesetz;
			// The limit of 5 keeps any ';' inside the title, the last field.
			String[] elements = titleStr.split(";", 5);
			// index
			if (elements.length > 0)
				this.index = ((Long) UFormatter.parse(elements[0], DataType.INT)).intValue();
			else
				this.index = -1;
			// headlineIndex
			if (elements.length > 1)
				this.headlineIndex = ((Long) UFormatter.parse(elements[1], DataType.INT)).intValue();
			else
				this.headlineIndex = -1;
			// enbez
			if (elements.length > 2)
				this.enbez = elements[2];
			else
				this.enbez = "-";
			// numericIDs
			if (elements.length > 3)
				this.numericIDs = elements[3];
			else
				this.numericIDs = "[0]";
			// title
			if (elements.length > 4)
				this.title = elements[4];
			else
				this.title = "";
			// numericIDs are coded as a JSON array. More have to be split. A single one
			// is taken without its "[" and "]".
			if (numericIDs.contains(",")) {
				@SuppressWarnings("unchecked")
				Vector<String> ids = (Vector<String>) UFormatter.parse(numericIDs, DataType.STRING_VECTOR);
				this.searchIDs = new String[ids.size()];
				for (int s = 0; s < this.searchIDs.length; s++)
					this.searchIDs[s] = ids.elementAt(s);
			} else
				this.searchIDs = new String[] { numericIDs.substring(1, numericIDs.length() - 1) };
		}

		private String getHierarchy() {
			// Resolves the norm's headline by position in the headline vector.
			Headline hl = parentGesetz.getHeadline(headlineIndex);
			return (hl != null) ? hl.getHierarchy() : "";
		}

		private String getTitel() {
			return enbez + " " + title;
		}

		private String getSearchResult(boolean withHierarchy) {
			if (withHierarchy)
				return Integer.toString(index) + "\n" + getHierarchy()
						+ "<br><b>" + enbez + "</b>&nbsp;" + title;
			else
				return Integer.toString(index) + "\n<b>" + enbez + "</b>&nbsp;" + title;
		}

		private boolean matches(String searchStr) {
			for (String m : searchIDs) {
				// Prefix match: search string "1" also matches ids "12" and "100".
				if (m.startsWith(searchStr))
					return true;
			}
			return false;
		}

		/**
		 * Load the text and the footnotes of this norm from the norm files.
		 * 
		 * @return String[] { text, footnotes, normFileName, index }, or an error
		 *         message and an empty String
		 */
		private String[] loadTextFormatted() {

			// The norm's file is named after its first norm index with four digits. For example,
			// norm 123 with 50 norms per file gives file "0100-normen.txt".
			int normFileIndex = Gesetz.normFileIndex(index, parentGesetz.normsPerFile);
			String fNum = ConvertText.addLeading0s(normFileIndex, 4);
			// read the norm file into an array
			String inFname = parentGesetz.localPath + parentGesetz.gDirName + fNum + NORMEN_FNAME;
			File inF = new File(inFname);
			// String.split treats NORM_SEPARATOR as a regular expression. The current value holds
			// no metacharacters, but a new separator containing any would split differently.
			String[] content = TextResource.getContents(inF, "UTF-8").split(Gesetz.NORM_SEPARATOR);
			// read the footnotes file into an array
			inF = new File(parentGesetz.localPath + parentGesetz.gDirName + fNum + FUSSNOTEN_FNAME);
			String[] footnotes = TextResource.getContents(inF, "UTF-8").split(Gesetz.NORM_SEPARATOR);

			// The entry within the file is the norm index minus the file's first index. For
			// example, norm 123 is entry 23 of file 0100.
			if (content.length > index - normFileIndex) {
				String contentFound = content[index - normFileIndex];
				// The cut to MaxTextLengthNorm happens before the leading field up to the first
				// ';' is dropped, so the 10000 characters include that field.
				if (contentFound.length() > MaxTextLengthNorm)
					contentFound = contentFound.substring(0, MaxTextLengthNorm) + "  .... \"";
				// Each entry is "prefix;text". Only the part after the first ';' is kept, trimmed.
				// An entry without ';' yields an empty text.
				if (contentFound.split(";", 2).length > 1)
					contentFound = contentFound.split(";", 2)[1].trim();
				else
					contentFound = "";
				// The footnote file is read with the same entry position as the norm file. The two
				// files must therefore hold parallel entries, one per norm, in the same order.
				String footnoteFound = footnotes[index - normFileIndex];
				if (footnoteFound.length() > MaxTextLengthNorm)
					footnoteFound = footnoteFound.substring(0, MaxTextLengthNorm) + "  .... \"";
				if (footnoteFound.split(";", 2).length > 1)
					footnoteFound = footnoteFound.split(";", 2)[1].trim();
				else
					footnoteFound = "";
				// On success four elements are returned; on failure below, only two. Callers must
				// check the length before reading the file name or index.
				return new String[] { contentFound, footnoteFound, inFname, Integer.toString(this.index) };
			} else
				return new String[] { "norm text loading failed.", "" };
		}
	}

	/**
	 * The load state, the headlines and norms and the metadata of the g.
	 */
	private boolean loadedToMemory;
	private boolean loadingToMemory;
	private Vector<Headline> headlines;
	private Vector<Norm> norms;
	private int normsPerFile;
	private String jurabk;
	private final int shelfInConfigDat;
	private String langue;
	private String kurzue;
	private String buildDate;
	private String parsedAt;
	private final String localPath;
	private final String webPath;
	private boolean loadedToLocalFileSystem;

	/**
	 * Read index.txt and inhalt.txt from the local g directory and create the
	 * headlines and norms from them. Timing statistics are written to
	 * statistics.txt.
	 * 
	 * @return true if loaded, false if loading is in progress or failed
	 */
	public boolean loadIndexAndInhalt() {
		// The two flags make repeated calls cheap. While a load is underway, further calls return
		// false instead of starting a second load.
		if (loadedToMemory)
			return true;
		if (loadingToMemory)
			return false;
		loadingToMemory = true;
		String statistics = "Loading '" + jurabk + "': " + System.currentTimeMillis() + "\n";
		File indexF = new File(localPath + gDirName + INDEX_FNAME);
		String index = TextResource.getContents(indexF, "UTF-8");
		statistics += "Index read: " + System.currentTimeMillis() + "\n";
		File inhaltF = new File(localPath + gDirName + INHALT_FNAME);
		String inhalt = TextResource.getContents(inhaltF, "UTF-8");
		statistics += "Inhalt read: " + System.currentTimeMillis() + "\n";
		// Both files are required. If either is missing, the state is reset so a later call can
		// try again.
		if (inhalt == null || index == null) {
			loadingToMemory = false;
			loadedToMemory = false;
			return false;
		} else {
			this.headlines = new Vector<Headline>();
			String[] inhaltLines = inhalt.split("\n");
			// Headlines are looked up by position in the vector, not by their parsed index field.
			// A skipped line shifts the positions of all later headlines.
			for (String line : inhaltLines)
				try {
					// lines which can not be parsed are skipped
					this.headlines.add(new Headline(this, line));
				} catch (Exception e) {
				}
			statistics += "Headlines done: " + System.currentTimeMillis() + "\n";
			this.norms = new Vector<Norm>();
			String[] indexLines = index.split("\n");
			statistics += "Norms split: " + System.currentTimeMillis() + "\n";
			// Norms are addressed by position as normID, so the order of index.txt lines defines
			// the normIDs. Empty lines are skipped without taking a position.
			for (String line : indexLines)
				if (!line.isEmpty()) {
					Norm n;
					try {
						n = new Norm(this, line);
					} catch (Exception e) {
						loadingToMemory = false;
						return false;
					}
					this.norms.add(n);
				}
			statistics += "Norms done: " + System.currentTimeMillis() + "\n";
			TextResource.setContents(new File(localPath + gDirName + STATISTICS_FNAME), statistics, "UTF-8", true);
			loadingToMemory = false;
			loadedToMemory = true;
			return true;
		}
	}

	public void removeAllFiles() {
		Zipper.removeAllFiles(localPath + gDirName);
	}

	/**
	 * @return The path to this g's zip-file on the web.
	 */
	public String getWebZipFilePath() {
		// gDirName ends with a separator, which is dropped. For example, "asylvfg/" gives
		// "asylvfg.zip".
		return webPath + gDirName.substring(0, gDirName.length() - 1) + ".zip";
	}

	public String getLocalZipFilePath() {
		return localPath + gDirName.substring(0, gDirName.length() - 1) + ".zip";
	}

	/**
	 * Mark this g as not available in the local file system.
	 */
	public void clearLoadedToLocalFileSystem() {
		loadedToLocalFileSystem = false;
	}

	/**
	 * Mark this g as not loaded to memory.
	 */
	public void clearLoadedToMemory() {
		loadedToMemory = false;
	}

	/**
	 * Get the headline for the given index. If not loaded, return null.
	 * 
	 * @param headlineIndex
	 * @return the value or null
	 */
	private Headline getHeadline(int headlineIndex) {
		if (!loadedToMemory)
			return null;
		if ((headlineIndex < 0) || (headlineIndex >= headlines.size()))
			return null;
		return headlines.elementAt(headlineIndex);
	}

	/**
	 * Get the configuration of this g as html.
	 * 
	 * @param listFormatted
	 * @return
	 */
	public String getDetailsHtml(boolean listFormatted) {
		return cfg.getConfigurationHtml(listFormatted);
	}

	/**
	 * Get the list of search matches. Each entry starts with the normID, followed
	 * by a line break and the displayable result text, which means the hierarchy
	 * (optional) and the titel. Only if the content is already loaded, search
	 * works, otherwise an error message starting with 0 is returned. After more
	 * than 26 matches the search stops and a hint starting with 0 is appended.
	 * 
	 * @param searchStr
	 * @param withHierarchy
	 * @return Vector<String>, nicely formatted with normID, result text
	 */
	public Vector<String> getNorms(String searchStr, boolean withHierarchy) {
		Vector<String> ret = new Vector<String>();
		if (!loadedToMemory) {
			ret.add("0\nGesetz lädt noch in den Arbeitsspeicher. Bitte erneut versuchen.");
		} else {
			for (Norm n : norms) {
				if (n.matches(searchStr))
					ret.add(n.getSearchResult(withHierarchy));
				// The loop stops at 27 results. The hint added below makes 28 entries, and that
				// hint, like the error entry, starts with "0\n" so it splits like a result.
				if (ret.size() > 26)
					break;
			}
		}
		// limit the returned results
		if (ret.size() > 26) {
			String helpStr = (withHierarchy) ? "0\nHinweis<br><b>§ ...</b>&nbsp;Liste nach 26 Einträgen abgebrochen"
					: "0\n<b>§ ...</b>&nbsp;Liste nach 26 Einträgen abgebrochen";
			ret.add(helpStr);
		}
		return ret;
	}

	/**
	 * Get the titel of the given norm. If the g is not yet loaded into memory,
	 * because Norm objects are missing, return an error string.
	 * 
	 */
	public String getTitel(int normID) {
		if (!loadedToMemory)
			return ("Gesetz lädt noch in den Arbeitsspeicher. Bitte erneut versuchen.");
		if ((normID < 0) || (normID >= norms.size()))
			return ("Invalid normID: " + Integer.toString(normID));
		return norms.elementAt(normID).getTitel();
	}

	/**
	 * Get the hierarchy string of the given norm. If the g is not loaded or the
	 * normID is invalid, return an error string.
	 * 
	 * @return the hierarchy string. The lines are separated by "\n".
	 */
	public String getHierarchy(int normID) {
		if (!loadedToMemory)
			return ("Gesetz lädt noch in den Arbeitsspeicher. Bitte erneut versuchen.");
		if ((normID < 0) || (normID >= norms.size()))
			return ("Invalid normID: " + Integer.toString(normID));
		return norms.elementAt(normID).getHierarchy();
	}

	/**
	 * Load the actual text of a norm into a structure for pdf-rendering. If the g
	 * is not loaded or the normID is invalid, return an error string array.
	 * 
	 * @param normID
	 * @return
	 */
	public String[] getNorm(int normID) {
		if (!loadedToMemory)
			return new String[] { "Gesetz lädt noch in den Arbeitsspeicher. Bitte erneut versuchen." };
		if ((normID < 0) || (normID >= norms.size()))
			return new String[] { "Invalid normID: " + Integer.toString(normID), "" };
		return norms.elementAt(normID).loadTextFormatted();
	}

	public int getNormCount() {
		return norms.size();
	}

	/**
	 * @return true if loaded, i.e. the configuration is available on disk.
	 */
	public boolean isLoadedToLocalFileSystem() {
		return loadedToLocalFileSystem;
	}

	/**
	 * @return the loaded flag
	 */
	public boolean isLoadedToMemory() {
		return loadedToMemory;
	}

	public String getJurabk() {
		return jurabk;
	}

	public int getBuildDate() {
		return GListEntry.dateInt(buildDate);
	}

	public int getParsedAt() {
		return GListEntry.dateInt(parsedAt);
	}

	public String getUeberschrift() {
		// The short title is preferred. The long title is used when kurzue is null or empty.
		return ((kurzue != null) && !kurzue.isEmpty()) ? kurzue : langue;
	}

	public String getGDirName() {
		return gDirName;
	}

	private final static String DASHES = "--------------------------------------------------";

	/**
	 * @return a string for the button. If not present in the file system, a string
	 *         of - with the respective length. If present and not loaded, the
	 *         jurabk in lower case, else the jurabk.
	 */
	public String getButtonString() {
		if (!loadedToLocalFileSystem) {
			// One dash per character of the jurabk, up to the 50 in DASHES.
			return DASHES.substring(0, jurabk.length());
		}
		if (!loadedToMemory)
			return jurabk.toLowerCase(Locale.GERMAN);
		else
			return jurabk;
	}

	public int getShelfID() {
		return (int) cfg.getChild(Gesetz.CFG_SHELF).longValue();
	}

	public String getLocalPath() {
		return localPath;
	}

}
