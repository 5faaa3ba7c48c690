/*
 * Loads a text file of semicolon-separated cells into a database table through a Socket, mapping
 * each file column to a table location by a colon-separated normalizer. loadTable first resets the
 * option fields, lets initOptions override them, and splits the file into rows with
 * csvDataToRowStrings. It then checks the normalizer against the table's locations and builds
 * per-location column maps before opening an express request sequence. Each row then becomes
 * either a lookup-or-add through lookupSetAndPutNew or a plain ADD, with linked-table cells
 * resolved by lookupSetAndPutNew or lookUpEntry. Afterwards, previously existing rows that were
 * not loaded can be deleted using sorted and sortedContains.
 */
package org.garnomex.c.uBase;

import java.io.File;
import java.util.Vector;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Loads a CSV file into a table. Columns are mapped to table locations by a
 * normalizer. Linked locations are resolved by looking up the referenced rows
 * in the linked table and adding them, if not found. For tables with a primary
 * key, rows are looked up by their primary key value, which therefore must be
 * part of the loaded data.
 */
class Loader {

	private final Socket socket;
	private final Jack jack;
	private final String dbCharset;
	private final UbRoot root;
	/**
	 * Incremented by lookupSetAndPutNew for each row it adds, and reset by loadTable before the
	 * row loop; lookUpEntry additions are not counted.
	 */
	private int loaderAddCount;
	/**
	 * Incremented by lookupSetAndPutNew when a row found with flag 1 set is no longer returned
	 * once that flag is cleared.
	 */
	private int loaderRestoreCount;
	/**
	 * 1-based number of the first file row to load; every file row counts, including empty ones.
	 */
	private int start;
	/**
	 * Number of rows to load from start; 0 means up to the last row.
	 */
	private int count;
	/**
	 * When true, each row is first looked up (by primary key or by its loaded values) and reused,
	 * otherwise it is always added.
	 */
	private boolean skipDoublets;
	private boolean purgeRemainder;
	/**
	 * Primary key values whose rows survive purgeRemainder; set only by initOptions.
	 */
	private Vector<String> keep;
	private String charSet;
	/**
	 * Only its first character is used to split vector cells; an empty value disables splitting.
	 */
	private String vectorDelimiter;
	/**
	 * Millisecond value handed to socket.setChangedAt; 0 unless the changedAt option parses.
	 */
	private long changedAt;
	private boolean trimStrings;

	public Loader(Socket socket, String dbCharset) {
		this.socket = socket;
		this.root = socket.getDbRoot();
		this.jack = root.getCfg().getJack();
		this.dbCharset = dbCharset;
	}

	/**
	 * Returns a new ascending copy by insertion: nulls go to the front and count as smaller than
	 * any number. For example, [5, null, 2] gives [5], then [null, 5], then [null, 2, 5]. The
	 * input vector is not changed.
	 */
	private static Vector<Long> sorted(Vector<Long> unsorted) {
		Vector<Long> sorted = new Vector<Long>();
		for (int i = 0; i < unsorted.size(); i++) {
			if (unsorted.elementAt(i) != null) {
				int k = 0;
				long u = (unsorted.elementAt(i)).longValue();
				// Advance past nulls and smaller values, so equal values are inserted before
				// existing equal ones.
				for (; (k < sorted.size()) && (sorted.elementAt(k) == null || (sorted.elementAt(k)).longValue() < u); k++)
					;
				sorted.add(k, Long.valueOf(u));
			} else {
				sorted.add(0, null);
			}
		}
		return sorted;
	}

	/**
	 * Splits file text into rows at '\n' characters outside quoted cells. Inside quotes a newline
	 * becomes the two characters backslash-n, and a doubled quote becomes backslash-quote; the
	 * outer quotes stay. For example, a;"x""y" followed by a newline and then b yields the rows
	 * a;"x\"y" and b. A quote outside a cell only opens a cell when the previous character is not
	 * a quote. Only '\n' ends a row, so a '\r' before it stays in the row.
	 */
	private static Vector<String> csvDataToRowStrings(String inStr) {
		String ret = "";
		Vector<String> rows = new Vector<String>();
		int fragmentStart = 0; // points after the last newly added fragment, or to the one to be added
		int len = inStr.length();
		int lenM = len - 1;
		boolean inStringElement = false;
		char d = ' ';
		char e;
		char c;
		for (int i = 0; i < len; i++) {
			// c keeps the previous character, used to avoid reopening a cell on the second of two
			// quotes.
			c = d;
			d = inStr.charAt(i);
			e = ((i < lenM) ? inStr.charAt(i + 1) : ' ');
			if (inStringElement) {
				if (d == '\n') {
					// break line here, inside string element
					ret = ret + inStr.substring(fragmentStart, i) + "\\n";
					fragmentStart = i + 1;
				} else if (d == '\"' && e == '\"') {
					ret = ret + inStr.substring(fragmentStart, i) + "\\\"";
					// Skip the second quote of the doubled pair.
					i++;
					fragmentStart = i + 1;
				} else if (d == '\"') {
					ret = ret + inStr.substring(fragmentStart, i) + "\"";
					fragmentStart = i + 1;
					inStringElement = false;
				}
			} else {
				if (d == '\"' && c != '\"') {
					ret = ret + inStr.substring(fragmentStart, i) + "\"";
					fragmentStart = i + 1;
					inStringElement = true;
				} else if (d == '\n') {
					// break line here
					ret = ret + inStr.substring(fragmentStart, i);
					rows.add(ret);
					ret = "";
					fragmentStart = i + 1;
				}
			}
		}
		// Text after the last newline becomes a final row; text ending in '\n' adds no empty row,
		// because ret is reset and fragmentStart reaches len.
		if (fragmentStart < len || !ret.isEmpty()) {
			ret = ret + inStr.substring(fragmentStart);
			rows.add(ret);
		}
		return rows;
	}

	/**
	 * A quoted cell of the file stands for its text without the quotes.
	 */
	private static String unquote(String cell) {
		// A lone quote (length 1) is left as is, and escapes inside the quotes are kept.
		return (cell.length() > 1 && cell.startsWith("\"") && cell.endsWith("\"")) ? cell.substring(1, cell.length() - 1) : cell;
	}

	/**
	 * Binary search in a vector ordered by sorted, treating null as smaller than any value;
	 * returns the index of value, or -1. Elements up to trueBound are null or smaller, and those
	 * from falseBound on are not smaller. For example, [null, 2, 5] with value 5: try 1 gives
	 * trueBound 1, try 2 gives falseBound 2, then index 2 holds 5 and is returned.
	 */
	private int sortedContains(long value, Vector<Long> sorted) {
		int size = sorted.size();
		int falseBound = size;
		int trueBound = -1;
		while ((falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			if (sorted.elementAt(tryBound) == null || sorted.elementAt(tryBound).longValue() < value) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		// We need only look one element further.
		trueBound++;
		// value is larger than every element.
		if (trueBound >= size) {
			return -1;
		} else if (sorted.elementAt(trueBound).longValue() == value) {
			return trueBound;
		} else {
			return -1;
		}
	}

	/**
	 * Resolves one vector element to a row ID of linkedTable, matching on lookUpColumn; an empty
	 * entry gives null and is skipped by the caller. The first matching row is used. Otherwise a
	 * row is added, the entry is put into lookUpColumn, and "rowID:message" is returned for the
	 * caller to split at the first ':'.
	 */
	private String lookUpEntry(String linkedTable, String lookUpColumn, String entry) {
		if (entry.isEmpty()) {
			return null;
		}
		String lookUp;
		String entryToCompare = UFormatter.format(entry, DataType.STRING, "lit");
		String locationToLookAt = linkedTable + "::rowID::(" + lookUpColumn + "=" + entryToCompare + ")";
		AccessResponse resp = socket.processExpressRequest(UbRoot.DBactType.GET, locationToLookAt, "");
		RawTable data = resp.getData();
		// Only the first found row ID is taken when several rows match.
		if (data != null && data.getHeight() > 0 && data.getEntry(0, 0) != null) {
			lookUp = (data.getEntry(0, 0)).toString();
		} else {
			// The new row ID comes back as the response string of the ADD.
			resp = socket.processExpressRequest(UbRoot.DBactType.ADD, linkedTable + "::$row", "");
			lookUp = resp.getRespStr();
			String entryToPut = UFormatter.format(entry, DataType.STRING, "lst");
			socket.processExpressRequest(UbRoot.DBactType.PUT, linkedTable + "::" + lookUpColumn + "::" + lookUp,
					entryToPut);
			lookUp = lookUp + ":Added new reference with rowID " + lookUp + " to table: " + linkedTable + ". Value: "
					+ entryToPut;
		}
		return lookUp;
	}

	/**
	 * @param primaryKeyLocStr
	 *            is null or empty if not used.
	 */
	private String lookupSetAndPutNew(String lookupTable, String lookupLocator, String set, String primaryKeyLocStr,
			String primaryKeyValue) {
		if (set.isEmpty()) {
			return null;
		}
		String lookUpReference;
		String lookUpValue;
		String lookUp = "";
		short mode = socket.getMode();
		socket.setFlag((short) 1);

		boolean hasPrimaryKey = (primaryKeyLocStr != null) && !primaryKeyLocStr.isEmpty();
		// With a primary key but no value given, take it from set when lookupLocator names the key
		// location; the surrounding colons make only whole names match. For example, locator
		// name:id with set Bob;42 gives 42.
		if (hasPrimaryKey && ((primaryKeyValue == null) || (primaryKeyValue.isEmpty()))
				&& ((":" + lookupLocator.toLowerCase() + ":").contains(":" + primaryKeyLocStr.toLowerCase() + ":"))) {
			String[] lookupLocations = lookupLocator.toLowerCase().split(":");
			String[] lookupValues = UFormatter.splitSet(set, ';');
			int l = 0;
			for (String lloc : lookupLocations) {
				if (lloc.equalsIgnoreCase(primaryKeyLocStr.toLowerCase())) {
					primaryKeyValue = lookupValues[l];
				}
				l++;
			}
		}
		boolean lookupSuccessful;
		// With a key value the row is selected by key alone; otherwise the locator is queried with
		// set as the request value.
		if (hasPrimaryKey && (primaryKeyValue != null) && (!primaryKeyValue.isEmpty())) {
			String prKeyValueLiteral = UFormatter.format(primaryKeyValue, DataType.STRING, "lit");
			lookUpReference = lookupTable + "::rowID::(" + primaryKeyLocStr + "=" + prKeyValueLiteral + ")";
			lookUpValue = "";
		} else {
			lookUpReference = lookupTable + "::" + lookupLocator;
			lookUpValue = set;
		}
		AccessResponse resp = socket.processExpressRequest(UbRoot.DBactType.GET, lookUpReference, lookUpValue);
		RawTable data = resp.getData();
		if (data != null && data.getHeight() > 0 && data.getEntry(0, 0) != null) {
			lookupSuccessful = true;
			lookUp = (data.getEntry(0, 0)).toString();
		} else {
			lookupSuccessful = false;
			if (!resp.getMessageStr().isEmpty()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Loader error.",
						"(Loader): Lookup of or primary key returned an error. Table: " + lookupTable + ", Set: " + set
								+ "\nError:" + resp.getMessageStr(),
						root);
			}
		}
		// A row found by key is read again with flag 1 cleared; if it is then missing, it counts
		// as restored. The mode is restored and flag 1 set again so the remaining requests run as
		// before.
		if (lookupSuccessful && hasPrimaryKey) {
			// read again with the flag cleared
			socket.clearFlag((short) 1);
			resp = socket.processExpressRequest(UbRoot.DBactType.GET, lookUpReference, lookUpValue);
			if ((resp.getData() == null) || (resp.getData().getHeight() == 0)) {
				// count the row as restored
				loaderRestoreCount++;
			}
			socket.setMode(mode);
			socket.setFlag((short) 1);
		}		
		if (!lookupSuccessful) {
			// A keyed table cannot get a row whose key is not among the loaded locations; the
			// empty lookUp also triggers the error below.
			if (hasPrimaryKey && !(":" + lookupLocator.toLowerCase() + ":").contains(":" + primaryKeyLocStr.toLowerCase() + ":")) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Loader error.",
						"(Loader): Cannot add row to a table with a primary key, if the provided data do not contain a primary key value.",
						root);
				lookUp = "";
			} else if (!hasPrimaryKey) {
				resp = socket.processExpressRequest(UbRoot.DBactType.ADD, lookupTable + "::$row", "");
				lookUp = resp.getRespStr();
			} else {
				// Re-build the locator to primaryKey/value pair set.
				assert(primaryKeyValue != null);
				if (!primaryKeyValue.isEmpty()) {
					// Builds a row with every location empty except the key. For example,
					// locations name:id:age with key 42 give ";42;". A key containing ';' is
					// quoted so it stays one cell.
					resp = socket.processExpressRequest(UbRoot.DBactType.GET, lookupTable, "$locator");
					String[] lookupTableAllLocations = resp.getRespStr().split(":");
					String dataToWrite = "";
					for (String lloc : lookupTableAllLocations) {
						if (lloc.equalsIgnoreCase(primaryKeyLocStr)) {
							dataToWrite += (primaryKeyValue.contains(";") ? "\"" + primaryKeyValue + "\"" : primaryKeyValue) + ";";
						} else {
							dataToWrite += ";";
						}
					}
					if (!dataToWrite.isEmpty()) {
						// remove last ";" character
						dataToWrite = dataToWrite.substring(0, dataToWrite.length() - 1);
					}
					resp = socket.processExpressRequest(UbRoot.DBactType.ADD, lookupTable + "::$row", dataToWrite);
					lookUp = resp.getRespStr();					
				} else {
					lookUp = "";
				}
			}
			if ((lookUp == null) || lookUp.isEmpty()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Loader error.",
						"(Loader): Adding of row returned an error. Table: " + lookupTable + ", Set: '" + set
								+ "'. Locator: '" + lookupLocator + "'. May be missing primary key.",
						root);
			} else {
				loaderAddCount++;
			}
		}
		// Existing and new rows alike get the loaded values written, so found rows are updated
		// too.
		if (lookUp != null && !lookUp.isEmpty()) {
			socket.processExpressRequest(UbRoot.DBactType.PUT, lookupTable + "::" + lookupLocator + "::" + lookUp, set);
		}
		// An empty row ID becomes an info string starting with ':', so the caller's split yields
		// an empty ID.
		if ((lookUp != null) && lookUp.isEmpty()) {
			lookUp = ":Failed to add row to table. Missing primary key or data base is read only.";
		} else if (!lookupSuccessful) {
			lookUp = lookUp + ":Added new row with rowID " + lookUp + " to table: " + lookupTable
					+ " to create a reference for new " + lookupLocator;
		}
		socket.setMode(mode);
		return lookUp;
	}

	/**
	 * Get the locations of a table within the data base
	 */
	private String[] getLocations(String tableName) {
		// The table's location names come from its $locator response, split at ':'.
		AccessResponse resp = socket.processExpressRequest(UbRoot.DBactType.GET, tableName, "$locator");
		if (resp != null) {
			return (resp.getRespStr()).split(":");
		}
		return new String[0]; // if the table could not be accessed.
	}

	/**
	 * Get the data types from a table within the data base
	 */
	private DataType[] getDataTypes(String tableName) {
		// All data types are fetched in one request over the table's full locator, so they follow
		// the $locator order used by getLocations. Returns null if any type name is unknown to
		// DataType.getType.
		AccessResponse resp = socket.processExpressRequest(UbRoot.DBactType.GET, tableName, "$locator");
		resp = socket.processExpressRequest(UbRoot.DBactType.GET, tableName + "::" + resp.getRespStr(), "$dataType");
		String[] dataTypeStrs = UFormatter.splitSet(resp.getRespStr(), ';');
		DataType[] dataTypes = new DataType[dataTypeStrs.length];
		for (int i = 0; i < dataTypes.length; i++) {
			dataTypes[i] = DataType.getType(dataTypeStrs[i]);
			if (dataTypes[i] == null) {
				return null;
			}
		}
		return dataTypes;
	}

	/**
	 * Parses "name=value" entries split at ';' into the option fields; names are case-insensitive,
	 * and entries without '=' are ignored. It returns a report of each entry. The first exception
	 * stops parsing, and options already set keep their values.
	 */
	private String initOptions(String options) {
		String[] optionsStr = UFormatter.splitSet(options, ';');
		String recognizedOptions = "";
		for (String o : optionsStr) {
			String[] nvp = o.split("=");
			if (nvp.length > 1) {
				try {
					if (nvp[0].equalsIgnoreCase("start")) {
						start = Integer.parseInt(nvp[1].trim());
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("count")) {
						count = Integer.parseInt(nvp[1].trim());
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("charSet")) {
						charSet = (nvp[1].trim());
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("vectorDelimiter")) {
						vectorDelimiter = (nvp[1].trim());
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("changedAt")) {
						String reversDateStr = nvp[1].trim();
						// A negative result is reported as a format error and is not passed to the
						// socket.
						changedAt = UbRoot.timeInMillis(reversDateStr) + 100;
						if (changedAt < 0) {
							recognizedOptions += "Wrongly formatted changedAt. Shall be YYMMDDHHMMSS.\n";
						} else {
							recognizedOptions += o + "\n";
							socket.setChangedAt(changedAt);
						}
					} else if (nvp[0].equalsIgnoreCase("skipDoublets")) {
						// Boolean options are parsed as a Long and converted with
						// UFormatter.integerToBoolean.
						Long sdl = (Long) UFormatter.parse(nvp[1].trim(), DataType.BOOLEAN);
						skipDoublets = UFormatter.integerToBoolean(sdl);
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("purgeRemainder")) {
						Long ict = (Long) UFormatter.parse(nvp[1].trim(), DataType.BOOLEAN);
						purgeRemainder = UFormatter.integerToBoolean(ict);
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("keep")) {
						keep = (Vector<String>) UFormatter.parse(nvp[1].trim(), DataType.STRING_VECTOR);
						recognizedOptions += o + "\n";
					} else if (nvp[0].equalsIgnoreCase("trimStrings")) {
						Long trs = (Long) UFormatter.parse(nvp[1].trim(), DataType.BOOLEAN);
						trimStrings = UFormatter.integerToBoolean(trs);
						recognizedOptions += o + "\n";
					} else {
						recognizedOptions += "not recognized: " + o + "\n";
					}
				} catch (Exception e) {
					return recognizedOptions + "Caught exception when parsing further loader options.";
				}
			}
		}
		// Drop the newline after the last reported option.
		return (recognizedOptions.isEmpty() ? "No options recognized."
				: "Recognized loader options:\n" + recognizedOptions.substring(0, recognizedOptions.length() - 1));
	}

	/**
	 * Load the file into table tableName. For normalizing the file, the normalize
	 * string needs to contain :s between each cell. Each column goes either to its
	 * dedicated location, or the location identifier can be blank so this column
	 * is ignored. If the locator has the form 'link.linkedTableLocation', the
	 * column is used for a lookup by 'linkedTableLocation' in the linked table.
	 * 
	 * @param normalize A string like ":Loc1:::Loc4:::Loc7"
	 * @param options   Further loader options to be submitted here. E.g.
	 * 
	 *                  "charSet=UTF-8;vectorDelimiter=,;changedAt=231110001127;"
	 */
	String loadTable(String tableName, String filePath, String normalize, String options) {
		// Checked before any other work, so a read-only database leaves no changes.
		if (!socket.isWriteEnabled()) {
			return "No loading possible. Data base is read only.";
		}
		// An empty or null primary key means rows are matched by their values, not by key.
		String primaryKeyStr = socket.getDbRoot().getTable(tableName).getPrimaryKey();
		final boolean hasPrimaryKey = (primaryKeyStr != null && !primaryKeyStr.isEmpty());
		boolean foundPrimaryKey = false;
		// prepare progress display
		Jack.GuiMessage progressMessage = jack.getGuiMessage(Jack.GuiMessageType.PROGRESS_FINITE);
		String userInfo = "(loader - " + tableName + ")$: ";
		Vector<Long> previousRowIds = new Vector<Long>();
		Vector<Long> loadedRowIds = new Vector<Long>();

		// these are the default values, if not changed by options
		start = 1;
		count = 0;
		skipDoublets = true;
		purgeRemainder = false;
		trimStrings = false;
		charSet = dbCharset;
		vectorDelimiter = "";
		changedAt = 0;
		if (options != null && !options.isEmpty()) {
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Loader information.", userInfo + initOptions(options),
					root);
		}

		// read the file
		String tableStr = TextResource.getContents(new File(filePath), charSet);
		if (tableStr == null) {
			return "\n > #ERROR. Failed to load: " + filePath + ". File access error.";
		}

		// no header row
		Vector<String> rows = csvDataToRowStrings(tableStr);

		// get the rows and some basics from the sample row.
		if (rows.size() == 0) {
			return "\n > #ERROR. Failed to load: " + filePath + ". No data found.";
		}
		int loadWidth = UFormatter.splitSet(rows.elementAt(0), ';').length;
		jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Loader information.",
				userInfo + "File read. " + rows.size() + " rows with " + loadWidth
						+ " columns. Starting load, see progress information at bottom.",
				root);

		// get all previously existing row ids - if prompted by the loader options
		if (purgeRemainder) {
			String locationToLookAt = tableName + "::rowID";
			AccessResponse resp = socket.processExpressRequest(UbRoot.DBactType.GET, locationToLookAt, "");
			RawTable data = resp.getData();
			if (data != null && data.getHeight() > 0) {
				previousRowIds = (Vector<Long>) data.getColumn(0).o();
			}
		}

		// prepare normalizer as vector and extend with empty cells at start/end if required
		if (normalize.startsWith(":")) {
			normalize = " " + normalize;
		}
		if (normalize.endsWith(":")) {
			normalize = normalize + " ";
		}
		// add a space character to start or end so they are included. 
		String[] norms = normalize.split(":");
		if (norms[0].equalsIgnoreCase(" ")) {
			norms[0]="";
		}
		if (norms[norms.length-1].equalsIgnoreCase(" ")) {
			norms[norms.length-1]="";
		}
		
		String[] locations = getLocations(tableName);
		// For each file column, this holds the table's own spelling of its location, or the link
		// part of a lookup; it stays null for ignored columns.
		String[] matchedlocations = new String[norms.length];

		// build lookup lists
		if (norms.length != loadWidth) {
			return "\n > #ERROR. Failed to load: " + filePath + ". Normalizer width (" + norms.length
					+ ") does not match table width (" + loadWidth + ").";
		}
		int n = 0;
		for (String norm : norms) {
			if (!norm.isEmpty()) {
				// A plain column must name a table location, ignoring case; the primary key is
				// seen when any such column matches it.
				if (norm.indexOf('.') < 0) {
					boolean found = false;
					for (String location : locations) {
						if (norm.equalsIgnoreCase(location)) {
							found = true;
							matchedlocations[n] = location;
							// Stays false for tables without a primary key.
							foundPrimaryKey = (hasPrimaryKey 
									&& (foundPrimaryKey || location.equalsIgnoreCase(primaryKeyStr)));
						}
					}
					if (!found) {
						return "\n > #ERROR. Failed to load: " + filePath + ". Invalid normalizer location: " + norm;
					}
				} else {
					// A lookup column has the form link.location: the first part must be a link,
					// and only one '.' is allowed.
					if (!Table.isLink(norm.split("\\.")[0])) {
						return "\n > #ERROR. Lookup contains an invalid cascadation.  Does not start with link: "
								+ norm;
					}
					String[] normParts = norm.split("\\.");
					final String linkedTableName = Table.linkedTableName(normParts[0]);
					if (!UFormatter.isIdentifier(linkedTableName)) {
						return "\n > #ERROR. Link with invalid table name: " + norm;
					}
					if (normParts.length > 2) {
						return "\n > #ERROR. Lookup locator has cascaded links, or at least more than one ''.': "
								+ norm;
					}
					String[] linkedLocations = getLocations(linkedTableName);
					if (linkedLocations == null) {
						return "\n > #ERROR. Lookup locator points to a table which does not exist: " + norm;
					}
					// A lookup records its link location, so several lookups through one link
					// share that location.
					matchedlocations[n] = normParts[0];
				}
			}
			n++;
		}
		if (hasPrimaryKey && (!foundPrimaryKey)) {
			return "\n > #ERROR. When loading a table with a primary key, its location must be contained. Primary key "
					+  primaryKeyStr + " not found in normalizer." ;
		}
		String matchingLocator = "";
		// match the location to be created with the sorted final locations of the target table.
		for (String location : locations) {
			for (String matchedlocation : matchedlocations) {
				if ((matchedlocation != null) && !matchedlocation.isEmpty() && matchedlocation.equalsIgnoreCase(location)
						&& !(":" + matchingLocator.toLowerCase()).contains(":" + matchedlocation.toLowerCase() + ":")) {
					matchingLocator += matchedlocation + ":";
				}
			}
		}
		matchingLocator = matchingLocator.substring(0, matchingLocator.length() - 1);
		String locationToLookAt = tableName + "::" + matchingLocator;
		// A GET on the built locator checks it; any message means a location is invalid.
		AccessResponse resp = socket.processRequest(UbRoot.DBactType.GET, locationToLookAt, "");
		if (!resp.getMessageStr().isEmpty()) {
			return "\n > #ERROR. Lookup location not valid: " + resp.getMessageStr();
		}
		DataType[] dataTypes = getDataTypes(tableName);
		// For each table location, these arrays hold the file column indices feeding it (-1 where
		// unused), their target types, and the locator in the linked table. An empty locator marks
		// a location that is not loaded.
		int[][] lookUpLoadColPos = new int[locations.length][loadWidth];
		String[] linkedTables = new String[locations.length];
		String[] linkedTablesPrimaryKeys = new String[locations.length];
		String[] lookUpLinkedTableLocator = new String[locations.length];
		DataType[][] lookUpLinkedTableDataTypes = new DataType[locations.length][loadWidth];
		// preset the skipFields
		for (int k = 0; k < locations.length; k++) {
			linkedTables[k] = "";
			linkedTablesPrimaryKeys[k] = "";
			lookUpLinkedTableLocator[k] = "";
			for (int l = 0; l < loadWidth; l++) {
				lookUpLoadColPos[k][l] = -1;
				lookUpLinkedTableDataTypes[k][l] = null;
			}
		}
		// loop through the internal table locations.
		for (int i = 0; i < locations.length; i++) {
			linkedTables[i] = "";
			String[] linkedTableLocations = null;
			DataType[] linkedTableDatyTypes = null;
			// lookups and link lookups look into the linked table
			if (Table.isLink(locations[i])) {
				// if we have a lookup or linked location, i.e. linked tables get
				// written to, we must prepare the write loop
				linkedTables[i] = Table.linkedTableName(locations[i]);
				// The linked table's key decides how lookupSetAndPutNew matches rows there.
				resp = socket.processRequest(UbRoot.DBactType.GET, linkedTables[i], "$primaryKey");
				linkedTablesPrimaryKeys[i] = resp.getRespStr();
				linkedTableLocations = getLocations(linkedTables[i]);
				linkedTableDatyTypes = getDataTypes(linkedTables[i]);
			}
			n = 0;
			// Find internal locations within norm table locations.
			for (String norm : norms) {
				if (!norm.isEmpty()) {
					// A column naming the link location itself loads the raw value, so
					// linkedTables[i] is cleared and slot 0 is used.
					if (norm.equalsIgnoreCase(locations[i])) {
						// no link, no lookup, just data
						linkedTables[i] = "";
						lookUpLinkedTableDataTypes[i][0] = dataTypes[i];
						lookUpLinkedTableLocator[i] = locations[i] + ":";
						lookUpLoadColPos[i][0] = n;
					} else if (norm.contains(".") && (norm.split("\\.")[0]).equalsIgnoreCase(locations[i])) {
						String lookUpLinkedTableLocation = norm.split("\\.")[1];
						int q = -1;
						// Position of the linked location, used to pick its data type; if names
						// repeat, the last match wins.
						for (int p = 0; p < linkedTableLocations.length; p++) {
							if (linkedTableLocations[p].equalsIgnoreCase(lookUpLinkedTableLocation)) {
								q = p;
							}
						}
						if (q == -1) {
							return "\n > #ERROR. Lookup location not found: " + norm;
						}
						int l = 0;
						// Lookup columns through one link fill consecutive slots in normalizer
						// order.
						while (lookUpLoadColPos[i][l] != -1) {
							// locate last entry
							l++;
						}
						lookUpLoadColPos[i][l] = n;
						lookUpLinkedTableDataTypes[i][l] = linkedTableDatyTypes[q];
						lookUpLinkedTableLocator[i] += lookUpLinkedTableLocation + ":";
					}
				}
				n++;
			}
			if (!lookUpLinkedTableLocator[i].isEmpty()) {
				// remove last ":"
				lookUpLinkedTableLocator[i] = lookUpLinkedTableLocator[i]
						.substring(0, lookUpLinkedTableLocator[i].length() - 1);
			}
		}
		// From here on, every exit restores the mode and ends the sequence, including the catch
		// below.
		if (!socket.startExpressRequestSequence()) {
			return "No loading possible. Could not get exclusive write access to data base.";
		}
		// set the loader mode flag
		short mode = socket.getMode();
		try {
		// Flag 4 is set for the whole load; changedAt is 0 unless the option was given.
		socket.setFlag((short) 4);
		socket.setChangedAt(changedAt);
		int loaderRowCount;
		// load all rows
		String ret = "";
		loaderRowCount = 1;
		loaderAddCount = 0;
		loaderRestoreCount = 0;
		// For example, start 3 and count 2 give rows 3 to 4; count 0 runs to the last row.
		int end = (count > 0 ? start + count - 1 : rows.size());
		progressMessage.max = end;
		progressMessage.current = 0;
		progressMessage.setTitle("Loader progress report.");
		progressMessage.setVisible(true);

		for (String row : rows) {
			// row loop start
			String primaryKeyValue = null;
			// Rows outside start..end, and empty rows, are counted but not loaded.
			if (loaderRowCount >= start && loaderRowCount <= end && !row.isEmpty()) {
				String[] entries = UFormatter.splitSet(row, ';');
				if (entries.length != loadWidth) {
					socket.setMode(mode);
					socket.endExpressRequestSequence();
					return "\n > #ERROR. Count of entries in row #" + loaderRowCount
							+ " does not match count of entries in first row.";
				}
				String updatedRow = "";
				String matchingRow = "";
				// updatedRow gets a cell for every table location (empty if not loaded) for a
				// plain ADD, while matchingRow gets only the loaded cells, in the order of
				// matchingLocator.
				for (int i = 0; i < locations.length; i++) {
					if (lookUpLinkedTableLocator[i].isEmpty()) {
						// this location is not loaded
						updatedRow += ";";
					} else if (linkedTables[i].isEmpty()) {
						// it is not a lookup
						int loadColPos = lookUpLoadColPos[i][0];
						DataType targetDt = lookUpLinkedTableDataTypes[i][0];
						// The key value is taken before the cell is parsed to the target type and
						// reformatted.
						String entryToLoad = (trimStrings ? unquote(entries[loadColPos]).trim() : unquote(entries[loadColPos]));
						if (locations[i].equalsIgnoreCase(primaryKeyStr)) {
							primaryKeyValue = entryToLoad;
						}
						entryToLoad = UFormatter.format(UFormatter.parseTD(entryToLoad, targetDt), "lst");
						updatedRow += entryToLoad + ";";
						matchingRow += entryToLoad + ";";
					} else if (dataTypes[i].isSingle()) {
						// an atomic lookup
						String set = "";
						n = 0;
						while (n < loadWidth && lookUpLoadColPos[i][n] != -1) {
							int loadColPos = lookUpLoadColPos[i][n];
							DataType targetDt = lookUpLinkedTableDataTypes[i][n];
							String entryToLoad = (trimStrings ? unquote(entries[loadColPos]).trim() : unquote(entries[loadColPos]));
							entryToLoad = UFormatter.format(UFormatter.parseTD(entryToLoad, targetDt), "lst");
							set += entryToLoad + ";";
							n++;
						}
						set = set.substring(0, set.length() - 1);
						String lookUp = (set.isEmpty() ? "" : lookupSetAndPutNew(linkedTables[i], lookUpLinkedTableLocator[i],
								set, linkedTablesPrimaryKeys[i], null));
						// An added row returns "rowID:info"; the info goes to the report and the
						// ID into the cell.
						if (lookUp.indexOf(':') >= 0) {
							// a lookup which has created a new row hands over an info in the
							// response string for a "Added new row..." message.
							ret += "\n" + lookUp.split(":", 2)[1];
							lookUp = lookUp.split(":", 2)[0];
						}
						updatedRow += lookUp + ";";
						matchingRow += lookUp + ";";
					} else {
						// a vector based look-up. If a vector delimiter is set in the load options,
						// an unquoted entry containing it is split into its elements.
						int loadColPos = lookUpLoadColPos[i][0];
						String entry = entries[loadColPos];
						// A quoted cell is not split, so it can contain the delimiter.
						if (!vectorDelimiter.isEmpty() && entry.contains(vectorDelimiter)
								&& !(entry.startsWith("\"") && entry.endsWith("\""))) {
							// split to an array of strings
							String[] splitEntry = UFormatter.splitSet(entry, vectorDelimiter.charAt(0));
							entry = "";
							for (String se : splitEntry) {
								String setrim = trimStrings ? se.trim() : se;
								entry += UFormatter.format(setrim, DataType.STRING, "vec") + ",";
							}
							if (splitEntry.length > 0) {
								// remove last ","
								entry = entry.substring(0, entry.length() - 1);
							}
						}
						// Cells already in brackets are parsed as written.
						if (!entry.startsWith("[")) {
							// enclose the entry in brackets for vector parsing
							entry = "[" + entry + "]"; 
						}
						DataType targetDt = lookUpLinkedTableDataTypes[i][0];
						// Only one linked location can serve a vector link, since each element
						// resolves through a single column.
						if (targetDt.isVector()) {
							// this case is not supported, we may only look one entry up.
							socket.setMode(mode);
							socket.endExpressRequestSequence();
							return "\n > #ERROR. Can not look up multiple vectors in one field.";
						}
						Vector<Object> entryElements = (Vector<Object>) UFormatter.parse(entry,
								(targetDt.dvt()));
						if (entryElements.size() > 0) {
							updatedRow += "[";
							matchingRow += "[";
						}
						// Empty elements return null from lookUpEntry and are left out. For
						// example, elements a and b resolve to a cell like [12,15].
						for (Object entryElement : entryElements) {
							String toLookUp = UFormatter.format(entryElement, lookUpLinkedTableDataTypes[i][0]);
							String lookUp = lookUpEntry(linkedTables[i], lookUpLinkedTableLocator[i], toLookUp);
							if (lookUp != null) {
								if (lookUp.indexOf(':') >= 0) {
									// a lookup which has created a new row hands over an info in the
									// response string for a "Added new row..." message.
									ret += "\n" + lookUp.split(":", 2)[1];
									lookUp = lookUp.split(":", 2)[0];
								}
								updatedRow += lookUp + ",";
								matchingRow += lookUp + ",";
							}
						}
						if (entryElements.size() > 0) {
							updatedRow = updatedRow.substring(0, updatedRow.length() - 1) + "];";
							matchingRow = matchingRow.substring(0, matchingRow.length() - 1) + "];";
						} else {
							updatedRow += ";";
							matchingRow += ";";
						}
					}

				}
				// cut off the final delimiter
				updatedRow = updatedRow.substring(0, updatedRow.length() - 1);
				matchingRow = matchingRow.substring(0, matchingRow.length() - 1);

				String rowIDstr;
				// With skipDoublets the row is looked up by key, or by its loaded values, and
				// updated or added; otherwise a new row is always added.
				if (skipDoublets) {
					rowIDstr = lookupSetAndPutNew(tableName, matchingLocator, matchingRow, primaryKeyStr, primaryKeyValue);
					if (rowIDstr == null) {
						jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Loader error.",
								userInfo + "Failed to lookup \"" + matchingRow + ".\n", root);
					}
				} else {
					resp = socket.processExpressRequest(UbRoot.DBactType.ADD,
							tableName + "::" + "$row" + " ", updatedRow);
					rowIDstr = resp.getRespStr();
				}

				// Only the part before ':' is the row ID; an empty part means adding failed.
				if (rowIDstr != null) {
					String toParse = rowIDstr.split(":")[0];
					if (toParse.isEmpty()) {
						jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Loader error.",
								userInfo + "Failed to add \"" + matchingRow + ". Error: " + rowIDstr + "\n", root);
					} else {
						loadedRowIds.add(Long.parseLong(rowIDstr.split(":")[0]));
					}
				} else {
					// A null is recorded; sorted and sortedContains accept nulls.
					loadedRowIds.add(null);
				}
				// note a null may come in, if data creation was skipped due to an issue
				loaderRowCount++;
				// Integer division makes this true for every multiple of 25, so progress updates
				// every 25th row.
				if (loaderRowCount / 25 * 25 == loaderRowCount) {
					progressMessage.setText(userInfo + "Imported " + (loaderRowCount) + " rows of " + rows.size() + ".\r");
					progressMessage.current = loaderRowCount;
				}
			} else {
				loaderRowCount++;
			}
		}
		progressMessage.setVisible(false);

		Vector<Long> remainder = null;
		// Previous rows absent from the loaded IDs form the remainder; both lists are sorted first
		// so sortedContains can binary-search them.
		if (purgeRemainder && hasPrimaryKey) {
			loadedRowIds = sorted(loadedRowIds);
			previousRowIds = sorted(previousRowIds);
			remainder = new Vector<Long>();
			// remove all loaded rows from previous rows. This gives the remainder to be
			// deleted.
			for (Long r : previousRowIds) {
				if (sortedContains(r, loadedRowIds) == -1) {
					remainder.add(r);
				}
			}
			// but retain those records, which should be kept:
			Vector<Long> keepRowIDs = new Vector<Long>();
			// keep holds key values, which are turned into row IDs through the primary key.
			if (keep != null) {
				for (String id : keep) {
					String selector = "(" + primaryKeyStr + "="
							+ UFormatter.format(id, DataType.STRING, "lit") + ")";
					resp = socket.processExpressRequest(UbRoot.DBactType.GET, tableName + "::" + "rowID" + "::" + selector, "");
					if (resp.getData() != null && resp.getData().getHeight() > 0) {
						keepRowIDs.add((Long) resp.getData().getEntry(0, 0));
					}
				}
			}
			for (Long k : keepRowIDs) {
				long kl = k.longValue();
				for (int i = 0; i < remainder.size(); i++) {
					if (remainder.elementAt(i).longValue() == kl) {
						remainder.remove(i);
						// Ends the inner loop after the first match, as a row ID occurs once in
						// the remainder.
						i=remainder.size();
					}
				}
			}
			for (Long r : remainder) {
				resp = socket.processExpressRequest(UbRoot.DBactType.DELETE, tableName + "::" + r, "");
				ret += "\nDeleted row " + r;
				// The first undo statement is added to the report, cut to 200 characters.
				String undoStr = resp.getUndoShortStatements()[0];
				if (undoStr.length() > 200) {
					undoStr = undoStr.substring(0, 200 ) + " ... ";
				}
				ret += ". Undo: " + undoStr;
			}
			socket.processExpressRequest(UbRoot.DBactType.BUILD, tableName, "$table");
		}

		socket.setMode(mode);
		socket.endExpressRequestSequence();
		// Each message began with "\n", so only the first one is removed.
		if (!ret.isEmpty()) {
			ret = ret.substring(1) + "\n";
		}
		// loaderRowCount - 1 is the number of file rows passed, including skipped and empty ones.
		ret += "Loading completed. " + (loaderRowCount - 1) + " rows loaded. " + loaderAddCount + " rows added, "
				+ loaderRestoreCount + " rows restored ";
		ret += (remainder == null ? "\n" : " and " + remainder.size() + " rows deleted.\n");
		return ret;
		} catch (RuntimeException e) {
			socket.setMode(mode);
			socket.endExpressRequestSequence();
			throw e;
		}
	}

}
