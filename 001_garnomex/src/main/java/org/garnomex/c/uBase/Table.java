package org.garnomex.c.uBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgHandle.CfgNativeParameter;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack.GuiMessageType;
import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.TypeDoublet.ObjectWithHistory;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A uBase table. It has a number of columns holding the row data and a number of
 * indices, which are evaluated from expressions and not stored with the rows.
 * Binary large objects (blobs) are registered in the blobs branch and stored as
 * files in the blob directory of the table. If a history capacity is set, each
 * row entry carries its history.
 */
public class Table implements CfgItem, CfgItem.Extendable, CfgItem.WithNativeSet {

	/**
	 * Reserved name of the implicit row identifier, addressed by COL_POSITION_ROW_ID.
	 */
	final static String COLUMN_NAME_ROW_ID = "rowID";
	/**
	 * Positions at and above this value address indices instead of columns. Index i of the index
	 * branch has position 32768 + i, e.g. the third index is 32770. Column and index counts are
	 * therefore each limited below this value.
	 */
	final static int COL_POSITION_OFFSET_INDEX = 32768;

	// column positions with special meaning in uBase
	final static int COL_POSITION_ROW_ID = -1;
	final static int COL_POSITION_INVALID = -2;
	final static int ROW_POSITION_INVALID = -1;
	/**
	 * Column names starting with this character are links to another table.
	 */
	final static char FIRST_LINK_CHAR = '~';
	/**
	 * Deleted rows of a table with history keep their place and carry this status character.
	 */
	final static char ROW_STATUS_DELETED = 'x';
	
	// position of an invalid blob
	private static final int BLOB_POS_INVALID = -1;

	// row status characters used in serialization
	private static final char ROW_STATUS_DEFAULT = '_';
	private static final char ROW_STATUS_RESTORED = 'r';

	private final CfgHandle cfg;
	private final CfgHandle[] nc;

	// the base directory to store blobs (if defined)
	private final String blobDirPath;
	private boolean accessToBlobDirectoryObtained = false;

	private final UbRoot root;

	private final Vector<Row> rows;

	private boolean hasEfaValidityDefinition;
	
	private CfgHandle colHeaderBranch;
	private CfgHandle indexBranch;
	private CfgHandle blobBranch;


	private long lastModifiedMillis;
	private int historyCapacity;

	private boolean hasPrimaryKey;
	private Index primaryKey;
	private int primaryKeyColPosition = COL_POSITION_INVALID;

	// whether there is at least one write command after the last store
	private boolean writePending = false;

	private String errStr = "#ERROR (table: ";
	private String wrnStr = "#WARNING (table: ";

	/**
	 * Ctor building a table from the configuration. The blob directory is derived
	 * from the data base root, if the grand parent of the configuration is one.
	 * 
	 * @param cfg
	 */
	Table(CfgHandle cfg) {

		this.cfg = cfg;
		// nc holds one handle per P constant and is indexed by ordinal (see P.c()). The order of
		// the P constants must therefore match the native configuration built in buildNativeSet().
		this.nc = new CfgHandle[P.values().length];

		// try to find the blob directory.
		CfgItem cfgGrandParent = cfg.getParent().getParent().getConfiguredItem();
		// Blob files go to the root's base path plus "_blob" and the table name, e.g. base
		// "/data/db" gives "/data/db_blob/boats". Without a root the path stays relative.
		this.root = (cfgGrandParent instanceof UbRoot) ? (UbRoot) cfgGrandParent : null;
		if (root != null)
			this.blobDirPath = root.getDbBasePath() + "_blob" + File.separator + cfg.getName();
		else
			this.blobDirPath = "_blob" + File.separator + cfg.getName();

		// Messages carry the table name, e.g. "#ERROR (table: boats): ".
		errStr = errStr + this.cfg.getName() + "): ";
		wrnStr = wrnStr + this.cfg.getName() + "): ";

		// clean up rows
		this.rows = new Vector<Row>();
		// A new table has no saved state yet, so it counts as pending until loadCfg() or
		// loadData() reset the flag.
		writePending = true;

	}

	/**
	 * Method to check whether a string is a link, i.e. a string starting with a
	 * FIRST_LINK_CHAR followed only by identifier characters or "$".
	 * 
	 * @param checkThis
	 * @return whether name is valid
	 */
	static boolean isLink(String checkThis) {
		// "~" alone counts as a link, because the loop has no characters to check.
		if (checkThis.isEmpty())
			return false;
		if (checkThis.charAt(0) != FIRST_LINK_CHAR)
			return false;
		for (int i = 1; i < checkThis.length(); i++) {
			char c = checkThis.charAt(i);
			if (UFormatter.isConsecIdentifierChar(c) || (c == '$'))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * the name of the target table the link refers to. It has to be preceded by the
	 * FIRST_LINK_CHAR. Returns an empty String, if no valid target name results.
	 * 
	 * @param linkName
	 * @return target tables name
	 */
	static String linkedTableName(final String linkName) {
		String ln = linkName;
		if (ln.startsWith(FIRST_LINK_CHAR + "$users"))
			ln = "~$users";
		if (ln.isEmpty())
			return "";
		// A name without the leading link character yields "". A "name$number" target is cut to
		// its name: "~boats$2" gives "boats", while "~boats$x" gives "".
		String tmpStr = (ln.charAt(0) == FIRST_LINK_CHAR) ? ln.substring(1) : "";
		if (UFormatter.isIdentifier(tmpStr))
			return tmpStr;
		// $users and $groups are allowed target names. Also a name$index may occur
		if (tmpStr.equalsIgnoreCase("$users") || tmpStr.equalsIgnoreCase("$groups"))
			return tmpStr;
		else if (tmpStr.split("\\$").length == 2) {
			if (UFormatter.isInteger(tmpStr.split("\\$")[1]))
				return tmpStr.split("\\$")[0];
			else
				return "";
		} else
			return "";
	}
	
	/**
	 * Only a leaf configuration two levels below a Table becomes a column. The Column is created
	 * as an inner instance bound to that table.
	 */
	static CfgItem getColumnInstance(final CfgHandle cfg) {
		// is the parent a column definition?
		if (cfg.hasChildren()) return null;
		if ((cfg.getType() != null) && (cfg.getType() != UBaseItem.COLUMN))
			return null;
		CfgHandle tableCfg = cfg.getParent();
		if (tableCfg == null)
			return null;
		// is its parent the table?
		tableCfg = tableCfg.getParent();
		if ((tableCfg != null) && (tableCfg.getConfiguredItem() instanceof Table)) {
			Table parentTable = (Table) tableCfg.getConfiguredItem();
			return parentTable.new Column(cfg);
		} else 
			return null;
	}

	/**
	 * Update the table modification time stamp to match now!
	 */
	void recordChange() {
		lastModifiedMillis = System.currentTimeMillis();
		writePending = true;
	}

	/**
	 * Get the raw data typed object content of all requested entries. For a
	 * reference without locations all columns of the table are read for the
	 * selected rows.
	 * 
	 * @param socket
	 *            with mode and time of calling reading
	 * @param reference
	 *            to access the location. Must be valid
	 * @return an array with a message and the raw table of the content
	 */
	private Object[] getData(Socket socket, Reference reference) {
		if (reference == null || !reference.isValid()) {
			return new Object[] { "Could not resolve reference in getData() method.", null };
		}

		int height = reference.getHeight();
		int width = reference.getWidth();
		// Socket mode bit 2 requests entries with history. Bit 1 (see $rowStatus in get())
		// includes deleted rows.
		boolean withHistory = (socket.getMode() & 2) > 0;

		// read data elementwise
		RawTable data;
		int dataRow = 0;
		int trp;
		
		// A reference without locations reads all columns of the table, with the data types taken
		// from the column headers in column order.
		if (width == 0) {
			width = getWidth();
			DataType dt[] = new DataType[width];
			for (int lw = 0; lw < width; lw++) {
				CfgHandle colHeaderCfg = colHeaderBranch.getChildren().elementAt(lw);
				dt[lw] = ((Column) colHeaderCfg.getConfiguredItem()).getDataType();
			}
			data = new RawTable(dt, height);
			// write all table data
			for (int lh = 0; lh < height; lh++) {
				trp = reference.getTableRowPosition(lh);
				for (int lw = 0; lw < getWidth(); lw++) {
					// Each entry is taken from the selected row's data, with its history if the
					// socket asked for it.
					data.putElement(rows.elementAt(trp).getEntry(lw, withHistory), dataRow, lw);
				}
				dataRow++;
			}
		} else {
			DataType dt[] = new DataType[width];
			for (int lw = 0; lw < width; lw++) {
				// The data type of each location is taken from the entry of the first selected
				// row.
				TypeDoublet tmp = reference.getEntry(lw, 0, socket);
				dt[lw] = tmp.t();
			}
			data = new RawTable(dt, height);
			// write all table data
			TypeDoublet tmp;
			for (int lh = 0; lh < height; lh++) {
				for (int lw = 0; lw < width; lw++) {
					tmp = reference.getEntry(lw, lh, socket);
					data.putElement(withHistory ? tmp.owh() : tmp.o(), dataRow, lw);
				}
				dataRow++;
			}

		}

		return new Object[] { "", data };
	}

	/**
	 * Find the first row, starting at the row with the rowID spareLowerAndEqual (or
	 * at the beginning), whose entries at the locations of the reference match the
	 * ';'-separated dataToMatch. The reference must not have a selector.
	 * 
	 * @return null, if a location is no column; otherwise a message and a raw table
	 *         with the rowID of the matching row, or null as data, if no row
	 *         matches.
	 */
	private Object[] findData(Socket socket, Reference reference, Long spareLowerAndEqual, String dataToMatch) {
		if (reference == null)
			return new Object[] { errStr + "findData call with null reference.", null };
		if (!reference.hasNoSelector())
			return new Object[] { errStr + "findData call with reference including a selector.", null };

		// decode the locations
		String[] locations = reference.getLocatorS().split(":");
		// The fields of dataToMatch are paired by position with the locations, so both counts must
		// be equal.
		String[] strToMatch = UFormatter.splitSet(dataToMatch, ';');

		if (locations.length != strToMatch.length)
			return new Object[] { errStr + "findData call with different locator and data with.", null };
		if ((spareLowerAndEqual != null) && (spareLowerAndEqual > getMaxRowID()))
			return new Object[] { errStr + "findData call with spareLowerAndEqual larger than maxRowID.", null };
		// convert them to a number and a TypeDoublet. Get out if it fails.
		int[] colPosToMatch = new int[locations.length];
		TypeDoublet[] toMatch = new TypeDoublet[locations.length];
		for (int i = 0; i < locations.length; i++) {
			colPosToMatch[i] = colPosition(locations[i]);
			Column c = getColumn(colPosToMatch[i]);
			// A location that is not a column (rowID, an index or an unknown name) ends the search
			// with null instead of a message.
			if (c == null)
				return null;
			// An empty field matches against an empty value of the column's data type.
			if (strToMatch[i].isEmpty())
				toMatch[i] = new TypeDoublet(c.getDataType());
			else
				toMatch[i] = UFormatter.parseTD(strToMatch[i], c.getDataType());
		}

		// now go through the rows from the start row position (if any, else 0)
		int rowPosition;
		// The search starts at the row with rowID spareLowerAndEqual, that row included. If no row
		// has this rowID, the search starts at the first row.
		Long rowIDmatched = (spareLowerAndEqual == null) ? 0 : spareLowerAndEqual;
		rowPosition = rowPosition(rowIDmatched);
		if (rowPosition == ROW_POSITION_INVALID)
			rowPosition = 0;
		for (; rowPosition < rows.size(); rowPosition++) {
			boolean matched = true;
			for (int i = 0; i < locations.length; i++) {
				// An empty string in a STRING column is set to null below, so it matches an empty
				// field in dataToMatch.
				TypeDoublet td1 = getEntry(colPosToMatch[i], rowPosition, socket, 0);
				// null-String is treated as null
				if ((td1.t() == DataType.STRING) && (td1.o() != null) && ((String) td1.o()).isEmpty())
					td1.o(null);
				// If both sides are null, the pair is not compared and counts as matching. Only
				// pairs with at least one value go to UCompare.
				TypeDoublet td2 = toMatch[i];
				// null-null pairs are not compared
				if ((td1.o() != null) || (td2.o() != null))
					matched = matched && UCompare.compare(td1, 0, toMatch[i]);
			}
			// Only the first matching row is returned, as a one-cell INT table holding its rowID.
			if (matched) {
				DataType[] dts = new DataType[1];
				dts[0] = DataType.INT;
				RawTable ret = new RawTable(dts, 1);
				ret.putElement(this.getRowID(rowPosition), 0, 0);
				return new Object[] { "", ret };
			}
		}

		return new Object[] { "", null };
	}

	/**
	 * provide the specified data from the table. The data description may be
	 * 
	 * <ul>
	 * <li>$autoform to get an autoform presentation parameter string.</li>
	 * <li>$locator to show the full table locator.</li>
	 * <li>$primaryKey to show the column name of the table's primary key.</li>
	 * <li>$rowStatus to show the status of the rows</li>
	 * <li>$data to get the cell data row by row.</li>
	 * <li>$history to get the cell data including history.</li>
	 * <li>$label to show the label texts.</li>
	 * <li>$hint to show the hint texts.</li>
	 * <li>$dataType to show the data types.</li>
	 * <li>otherwise the data to find in the referenced locations.</li>
	 * </ul>
	 * 
	 * @param socket
	 * @param ref
	 * @param data
	 * @return
	 */
	Object[] get(Socket socket, Reference ref, String data) {
		// $autoform, $locator, $primaryKey and $rowStatus are answered without a valid reference.
		if (!data.isEmpty() && (data.charAt(0) == '$')) {
			// $autoform and $locator do never reference rows.
			if (data.toLowerCase().startsWith("$autoform"))
				return new String[] { getAutoform(), null };
			else if (data.equalsIgnoreCase("$locator"))
				return new String[] { getFullLocator(), null };
			else if (data.equalsIgnoreCase("$primaryKey"))
				return new String[] { getPrimaryKey(), null };
			else if (data.equalsIgnoreCase("$rowStatus")) {
				Vector<String> statusCharStrs = new Vector<String>();
				// Deleted rows are listed only if socket mode bit 1 is set.
				boolean useDeleted = (socket.getMode() & 1) > 0;
				for (Row r : rows) {
					if ((r.statusChar != 'x') || useDeleted)
						statusCharStrs.add("" + r.getStatus());
				}
				RawTable result = new RawTable(new DataType[] { DataType.STRING_VECTOR }, 1);
				result.putElement(statusCharStrs, 0, 0);
				return new Object[] { "", result };
			}
		}
		// for the following cases, the reference must be valid
		if ((ref == null) || !ref.isValid()) {
			String refStr = (ref == null) ? "null" : ref.getCompiledHtml();
			return new Object[] { errStr + "Could not resolve reference on 'get' request: " + refStr, null };
		}
		// all requests for a description of the referenced locations or to find data
		if (!data.isEmpty() && !data.equalsIgnoreCase("$data") && !data.equalsIgnoreCase("$history")) {
			// Any non-empty description other than $data and $history is either one of these three
			// or data to find.
			if (data.equalsIgnoreCase("$dataType"))
				return new Object[] { ref.getDataTypes(), null };
			else if (data.equalsIgnoreCase("$label"))
				return new Object[] { ref.getLabelTexts(), null };
			else if (data.equalsIgnoreCase("$hint"))
				return new Object[] { ref.getHintTexts(), null };
			else
				return findData(socket, ref, null, data);
		}
		// from now on we only have:
		// get request, where the content is the data itself
		
		// get the blob data: the content is stored in a file
		if (ref.hasBlobLocator()) {
			// the get a blob request provides the blob(s) as raw table
			Vector<Long> blobIDs = ref.getSelectedBlobOrRowIDs();
			// One blob per selected ID. Unknown IDs resolve to the root's null blob (see
			// getBlob(Long)).
			DataType[] rth = new DataType[1];
			rth[0] = DataType.ITEM;
			RawTable rt = new RawTable(rth, blobIDs.size());
			for (int l = 0; l < blobIDs.size(); l++) {
				rt.putElement(getBlob(blobIDs.elementAt(l)), l, 0);
			}
			return new Object[] { "", rt };
		} 
		else if (ref.hasRowLocator()) {
			// reading via the row locator is not supported.
			return new Object[] { errStr + "Get request on $row locator not supported: " + ref.getFullRefS(), null };
		}
		else {
			// for all other cases get the data, providing the history, if it is
			// requested or the reference is for an object with history.
			short mode = socket.getMode();
			if (data.equalsIgnoreCase("$history") || ref.isForObjectWithHistory()) 
				socket.setFlag((short) 2);
			Object[] tmp = getData(socket, ref);
			// The history flag is set only for this read. Restoring the previous mode leaves the
			// socket unchanged for the caller.
			socket.setMode(mode);
			return tmp;
		}
	}

	/**
	 * Perform a write action (add, delete, put or purge) on the referenced
	 * structure, rows, entries or blobs of the table.
	 * 
	 * @param socket
	 * @param ref
	 *            the reference to write to
	 * @param actionCode
	 *            the action to perform
	 * @param data
	 *            the data to write, lines separated by "\n", fields by ";".
	 * 
	 * @return message and undo statement, blank lines removed. For added rows or
	 *         blobs the new identifier is added as third element.
	 */
	String[] write(Socket socket, Reference ref, UbRoot.DBactType actionCode, String data) {
		String[] ret = { "", "", "" };
		String[] retTmp = { "", "", "" };

		// Every write marks the table as pending. Each branch that rejects the request resets the
		// flag, so a refused request does not cause a store.
		writePending = true;

		// A reference needs a locator or a selector to define what is written.
		if (ref.hasNoSelector() && ref.hasNoLocator()) {
			ret = new String[] {
					errStr + "Failed table write. The reference has neither a locator, nor a selector: " + ref.getCompiledHtml(),
					"" };
			writePending = false;
			return ConvertText.remBlankLines(ret);
		}

		if (ref.hasNoSelector()) {
			// without row selector = table only
			if (actionCode == UbRoot.DBactType.ADD) {
				if (ref.hasRowLocator())
					// add row to table
					ret = addRow(data, socket);
				else if (ref.hasBlobLocator()) {
					// add blob file to table.
					ret = addBlob(data, ref, socket);
				} else if (data.startsWith("$")) {
					// structure definition
					UBaseItem item = UBaseItem.getType(data.substring(1).split("=")[0]);

					if (item != null) {
						if (item == UBaseItem.COLUMN) {
							// add column to table
							ret = addLinkOrColumn(ref.getLocatorS(), data, socket);
						} else if (item == UBaseItem.INDEX) {
							// add index to table
							ret = addIndex(ref.getLocatorS(), data, socket, false);
						} else {
							// add any other item is not allowed
							writePending = false;
							ret[0] = errStr + "Failed to add item " + data.split(" ")[0]
									+ " to table. Only Colummn and Index allowed.";
						}
					} else {
						// add any other item is not allowed
						writePending = false;
						ret[0] = errStr + "Failed to add structure " + data.split(" ")[0]
								+ " to table. Invalid structure identifier.";
					}
				}
				return ConvertText.remBlankLines(ret);
			} else if (actionCode == UbRoot.DBactType.DELETE) {
				if (ref.getWidth() == 0) {
					// we cannot delete a row from table, only columns. So
					// the width of the reference needs to be > 0
					writePending = false;
					ret[0] = errStr + "No delete structure possible to reference without columns or indices.";
					return ConvertText.remBlankLines(ret);
				}
				for (int lw = 0; lw < ref.getWidth(); lw++) {
					int colPos = ref.getTableFirstColPosition(lw);
					// Positions at or above the offset are indices, below it columns.
					if (colPos >= COL_POSITION_OFFSET_INDEX) {
						// delete indices
						retTmp = deleteInd(colPos, socket);
					} else {
						// delete column
						retTmp = deleteCol(colPos, socket);
					}
					ret[0] = ret[0] + retTmp[0] + "\n";
					ret[1] = ret[1] + retTmp[1] + "\n";
				}
				return ConvertText.remBlankLines(ret);
			} else if ((actionCode == UbRoot.DBactType.PUT) && data.startsWith("$")) {
				// put a parameter of a column or an index
				String parameterPath = data.substring(1).split("=", 2)[0];
				String parameterValue = data.substring(1).split("=", 2)[1];			
				CfgHandle cfgParameter;

				// the position of the first location, >= COL_POSITION_OFFSET_INDEX
				// for indices.
				int colPos = ref.getTableFirstColPosition(0);

				CfgHandle cfgColumnOrIndex;
				boolean isColumn = (colPos < COL_POSITION_OFFSET_INDEX);
				if (isColumn) {
					cfgColumnOrIndex = colHeaderBranch.getChildren().elementAt(colPos);
					// the data type is the value of the column configuration itself
					if (parameterPath.equalsIgnoreCase("datatype"))
							cfgParameter = cfgColumnOrIndex;
					else
						cfgParameter = cfgColumnOrIndex.getChild(parameterPath);
						
				} else {
					cfgColumnOrIndex = indexBranch.getChildren().elementAt(colPos - COL_POSITION_OFFSET_INDEX);
					cfgParameter = cfgColumnOrIndex.getChild(parameterPath);
				}
			
				if (cfgParameter == null) {
					// Oops. No such parameter.
					writePending = false;
					ret[0] = errStr + "Failed table write. Invalid parameter: " + parameterPath;
					return ConvertText.remBlankLines(ret);
				}
				// The undo statement is built from the parameter value before that value is
				// overwritten.
				ret[1] = ret[1] + "put " + ref.getFullRefS() + " $" + parameterPath + "=" + cfgParameter.stringValue();
				if (isColumn) {  
					// change parameter of the column and convert data on a data type change
					DataType oldDataType = ((Column) (cfgColumnOrIndex.getConfiguredItem())).dataType;
					ret[0] = ret[0] + cfgParameter.setValueByString(parameterValue);
					DataType newDataType = ((Column) cfgColumnOrIndex.getConfiguredItem()).dataType;
					// A data type change converts the stored entries of all rows. Only the
					// parameter put goes into the undo, not the conversion.
					if (newDataType != oldDataType) {
						int colPosition = ref.getTableFirstColPosition(0);
						for (Row row : rows) {
							// the data conversion is not written to undo
							row.changeDataTypeWithoutIndexUpdate(colPosition, oldDataType, newDataType, socket);
						}
					}
				} else {
					// change parameter of the index
					ret[0] = ret[0] + cfgParameter.setValueByString(parameterValue);
					// immediately check the index value type in order to 
					// report failure on compilation.
					Index i = (Index) cfgColumnOrIndex.getConfiguredItem();
					// The new expression is checked for a known result data type before build().
					// An expression that does not compile is reported instead of built.
					if (i.getDataType().dbt() == DataType.UNDEFINED)
						ret[0] = errStr + "Index expression error, undefined data type detected. Undo needed to restore.";
					else
						i.build(socket);
				}
				return ConvertText.remBlankLines(ret);
			} else if (actionCode == UbRoot.DBactType.PUT) {
				// put data to whole columns.
				if (ref.getWidth() == 0) {
					// we cannot put a row to table, only modify columns.
					// So the width of the reference needs to be > 0.
					writePending = false;
					ret[0] = errStr + "No put possible to reference without columns.";
					return ConvertText.remBlankLines(ret);
				}
				for (int lw = 0; lw < ref.getWidth(); lw++) {
					int colPos = ref.getTableFirstColPosition(lw);
					// index data cannot be put directly
					if (colPos < COL_POSITION_OFFSET_INDEX) {
						// put (modified) column
						retTmp = writeCol(colPos, data, socket);
					}
					ret[0] = ret[0] + retTmp[0] + "\n";
					ret[1] = ret[1] + retTmp[1] + "\n";
				}
				// Drops the newlines appended for each location.
				ret[0] = ret[0].trim();
				ret[1] = ret[1].trim();
				return ConvertText.remBlankLines(ret);
			}
			// all other actions are not allowed
			else {
				writePending = false;
				ret[0] = errStr
						+ "Could not perform requested write action on a reference without a row selector. Check syntax.";
				return ConvertText.remBlankLines(ret);
			}
		}

		// reference with a row selector but without a locator: whole rows
		if (ref.hasNoLocator()) {
			// row requested
			String dataSplit[] = data.split("\n");
			if (actionCode == UbRoot.DBactType.PUT) {
				for (int lh = 0; lh < ref.getHeight(); lh++) {
					// If there are fewer data lines than selected rows, an empty line is written
					// to the remaining rows.
					String line = (lh < dataSplit.length) ? dataSplit[lh] : "";
					retTmp = writeRow(ref.getTableRowPosition(lh), line, socket);
					ret[0] = ret[0] + retTmp[0] + "\n";
					ret[1] = ret[1] + retTmp[1] + "\n";
				}
				return ConvertText.remBlankLines(ret);
			} else if (actionCode == UbRoot.DBactType.DELETE) {
				// Rows are removed by rowID, as the positions shift while rows are removed.
				Vector<Long> rowIDs = new Vector<Long>();
				for (int lh = 0; lh < ref.getHeight(); lh++)
					rowIDs.add((ref.getTableRowPosition(lh) < 0) ? null : rows.elementAt(ref.getTableRowPosition(lh)).rowID());
				for (Long rowID : rowIDs) {
					retTmp = deleteRow(rowPosition(rowID), socket);
					ret[0] = ret[0] + retTmp[0] + "\n";
					ret[1] = ret[1] + retTmp[1] + "\n";
				}
				return ConvertText.remBlankLines(ret);
			} else {
				writePending = false;
				ret[0] = errStr
						+ "Could not perform requested write action on a reference without a locator. Check syntax.";
				return ConvertText.remBlankLines(ret);
			}
		} else if (actionCode == UbRoot.DBactType.ADD) {
			// with locator and selector: add elements to vector data
			if (ref.getWidth() > 1) {
				// not allowed!
				writePending = false;
				ret[0] = errStr + "Not allowed to add vector elements for locator with multiple locations.";
				return ConvertText.remBlankLines(ret);
			}
			// Adding to vector data is only allowed for a single location. The parsed data are
			// merged into the current entry of each selected row.
			DataType refDt = (DataType) ItemFactory.getInstance().getElement(ref.getDataTypes());
			if ((refDt != null) && refDt.isVector()) {
				int rColPos = ref.getTableFirstColPosition(0);
				CfgHandle colCfg = colHeaderBranch.getChildren().elementAt(rColPos);
				Vector<Index> vi = ((Column) colCfg.getConfiguredItem()).registeredIndices;
				TypeDoublet addO, oldEntry, newEntry;
				int rRowPos;
				for (int lh = 0; lh < ref.getHeight(); lh++) {
					addO = UFormatter.parseTD(data, refDt);
					oldEntry = ref.getEntry(0, lh, socket);
					rRowPos = ref.getTableRowPosition(lh);
					newEntry = oldEntry.mergeWith(addO);
					// do the logging / history
					rows.elementAt(rRowPos).writeEntry(rColPos, newEntry.o(), rRowPos, vi, socket);
				}
			} else {
				// not possible
				ret[0] = errStr + "Not possible to add vector elements for single data type fields.";
			}
			return ConvertText.remBlankLines(ret);
		} else if (actionCode == UbRoot.DBactType.DELETE) {

			// delete BLOBs
			if (ref.hasBlobLocator()) {
				ret = deleteBlobs(ref.getSelectedBlobOrRowIDs(), socket);
				return ConvertText.remBlankLines(ret);
			}

			if (ref.getWidth() > 1) {
				// not allowed!
				writePending = false;
				ret[0] = errStr + "Not allowed to remove vector elements for locator with multiple locations.";
				return ConvertText.remBlankLines(ret);
			}
			DataType refDt = (DataType) ItemFactory.getInstance().getElement(ref.getDataTypes());
			if ((refDt != null) && refDt.isVector()) {
				int rColPos = ref.getTableFirstColPosition(0);
				CfgHandle colCfg = colHeaderBranch.getChildren().elementAt(rColPos);
				Vector<Index> vi = ((Column) colCfg.getConfiguredItem()).registeredIndices;

				TypeDoublet remTD, oldEntry, newEntry;
				int rRowPos;
				for (int lh = 0; lh < ref.getHeight(); lh++) {
					remTD = UFormatter.parseTD(data, refDt);
					oldEntry = ref.getEntry(0, lh, socket);
					rRowPos = ref.getTableRowPosition(lh);
					newEntry = oldEntry.removeCollection(remTD);
					// do the logging / history
					rows.elementAt(rRowPos).writeEntry(rColPos, newEntry.o(), rRowPos, vi, socket);
				}
				return ConvertText.remBlankLines(ret);
			} else {
				// not possible
				writePending = false;
				ret[0] = errStr + "Not possible to delete elements from single data type fields.";
				return ConvertText.remBlankLines(ret);
			}
		} else if (actionCode == UbRoot.DBactType.PUT) {
			if (ref.hasBlobLocator()) {
				// put blobs
				ret = writeBlobs(ref.getSelectedBlobOrRowIDs(), data, socket);
			} else {
				// one data line per selected row
				String dataSplit[] = data.split("\n");
				for (int lh = 0; lh < ref.getHeight(); lh++) {
					String line = (lh < dataSplit.length) ? dataSplit[lh] : "";
					retTmp = writeEntriesToRow(ref, lh, line, socket);
					ret[0] = ret[0] + retTmp[0] + "\n";
					ret[1] = ret[1] + retTmp[1] + "\n";
				}
			}
			return ConvertText.remBlankLines(ret);
		} else if (actionCode == UbRoot.DBactType.PURGE) {
			// test for linkage
			int purgeColPos = ref.getTableFirstColPosition(0);
			Column purgeCol = getColumn(purgeColPos);
			assert purgeCol != null;
			DataType purgeDt = purgeCol.getDataType();
			// dbt() gives the base data type, so both integer and integer vector link columns pass
			// this check.
			if (purgeDt.dbt() != DataType.INT) {
				writePending = false;
				ret[0] = errStr + "Link column must have data type 'integer' or 'integer[]'for purge. The column "
						+ purgeCol.cfg.getName() + "has data type " + purgeDt;
				return ConvertText.remBlankLines(ret);
			}
			// extract the purge value from the condition of the reference:
			// "|" for vector links, "=" for single links.
			char preceding = purgeDt.isVector() ? '|' : '=';
			if (ref.getFullRefS().indexOf(preceding) < 0) {
				// we cannot take the identifier from the condition!
				writePending = false;
				ret[0] = errStr
						+ "Reference must contain the condition (Link=purgeValue) or (Link|purgeValue) for purge. Currently: "
						+ ref.getFullRefS();
				return ConvertText.remBlankLines(ret);
			}
			// The purge value is the text of the reference after the last '|' or '=', with the
			// closing character cut off: "...(Link=17)" gives "17)", which becomes 17.
			String purgeValueStr = ref.getFullRefS().substring(ref.getFullRefS().lastIndexOf(preceding) + 1);
			long purgeValue;
			try {

				// cut off the closing character of the condition
				purgeValue = Long.parseLong(purgeValueStr.substring(0, purgeValueStr.length() - 1));
			} catch (Exception e) {
				// oops.
				writePending = false;
				ret[0] = errStr
						+ "Reference must contain the condition (Link=purgeValue) or (Link|purgeValue) with purgeValue being an integer for purge. Current purgeValue: "
						+ purgeValueStr;
				return ConvertText.remBlankLines(ret);
			}
			TypeDoublet purgeValTd = new TypeDoublet(DataType.INT, purgeValue);
			// If the target is a vector type column containing the purge value,
			// it is removed from the list. If the target is an integer type
			// column, the link is cleared, or the row deleted, if it is the
			// primary key. Backwards, as deleted rows shift the positions after them.
			for (int lh = ref.getHeight() - 1; lh >= 0; lh--) {
				TypeDoublet current = getEntry(purgeColPos, ref.getTableRowPosition(lh), socket, 0);
				// Vector links have every occurrence of the purge value removed from the list.
				// Single links have the entry cleared, or the whole row deleted if the link column
				// is the primary key.
				if (purgeDt.isVector() && UCompare.compare(current, 4, purgeValTd)) {
					// did it have a reference?
					@SuppressWarnings("unchecked")
					Vector<Long> oldEntry = (Vector<Long>) current.o();
					Vector<Long> newEntry = new Vector<Long>();
					for (Long l : oldEntry) {
						if (l != purgeValue)
							newEntry.add(l);
					}
					retTmp = writeEntriesToRow(ref, lh, UFormatter.format(newEntry, DataType.INT_VECTOR), socket);
				} else if (UCompare.compare(current, 0, purgeValTd)) {
					// was it the primary key?
					if (primaryKeyColPosition == purgeColPos) {
						retTmp = deleteRow(ref.getTableRowPosition(lh), socket);
						retTmp[0] = retTmp[0] + "Deleted row in Table " + getName()
								+ ". Element is primary key in this table.";
					} else
						retTmp = writeEntriesToRow(ref, lh, null, socket);
				}
				ret[0] = ret[0] + retTmp[0] + "\n";
				ret[1] = ret[1] + retTmp[1] + "\n";
			}
			return ConvertText.remBlankLines(ret);
		} else {
			writePending = false;
			ret[0] = errStr
					+ "Could not perform requested write action on a reference with a locator and selector. Check syntax.";
			return ConvertText.remBlankLines(ret);
		}
	}

	// ==========================================================================
	// table convenience sub functions
	// ==========================================================================

	private boolean isDuplicateIdentifier(String chk) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		for (int i = 0; i < colHeadersCfg.size(); i++)
			if (colHeadersCfg.elementAt(i).getName().equalsIgnoreCase(chk))
				return true;
		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		for (int i = 0; i < indicesCfg.size(); i++)
			if (indicesCfg.elementAt(i).getName().equalsIgnoreCase(chk))
				return true;
		return false;
	}

	private void updateAllIndices(int rowPosition, Socket socket) {
		if ((rowPosition < 0) || (rowPosition >= rows.size()))
			return;
		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		for (int i = 0; i < indicesCfg.size(); i++)
			((Index) indicesCfg.elementAt(i).getConfiguredItem()).update(getRowID(rowPosition), this, socket);
	}

	private void insertToAllIndices(int rowPosition, Socket socket) {
		if ((rowPosition < 0) || (rowPosition >= rows.size()))
			return;

		Index i;
		for (CfgHandle cfg : indexBranch.getChildren()) {
			i = (Index) cfg.getConfiguredItem();
			i.insert(this, rowPosition, socket);
		}
	}

	private void removeFromAllIndices(int rowPosition) {
		if ((rowPosition < 0) || (rowPosition >= rows.size()))
			return;

		Index i;
		for (CfgHandle cfg : indexBranch.getChildren()) {
			i = (Index) cfg.getConfiguredItem();
			i.remove(this, getRowID(rowPosition));
		}
	}

	// ===========================================================================================
	// table column/row/blob related operation routines
	// ===========================================================================================

	/**
	 * Get the undo statements to restore the configuration of a column or index.
	 * 
	 * @param position
	 *            to create the add statement. If not positive then no position is
	 *            generated, because the column will be added in the end position
	 * @param includeAdd
	 *            whether to include the add statement
	 * @return the description
	 */
	private String getUndoDescriptor(CfgHandle cfg, int position, boolean includeAdd) {
		String prefix = getName() + "::" + cfg.getName();
		String thisDefinition = cfg.getDefinition();

		// For column "name" of table "boats" at position 3 this gives "add boats::name@3
		// <definition>", followed by one "put boats::name.$child value" per child. Only positive
		// positions are written.
		String addPart = "add " + prefix;
		if (position > 0)
			addPart = addPart + "@" + position;
		addPart = addPart + " " + thisDefinition;
		addPart = addPart + "\n";

		String undoDesc = includeAdd ? addPart : "";
		// one put statement per child
		for (CfgHandle childDef : cfg.getChildren()) {
			// put .$child
			undoDesc = undoDesc + "put " + prefix + ".$" + childDef.getName()
					+ " " + UFormatter.format(childDef.stringValue(), DataType.STRING, "arg") + "\n";
		}

		return undoDesc;
	}

	/**
	 * add a column or a link to the table. Empty entries are added to all rows.
	 * 
	 * @param linkOrColName
	 *            the name of the column to add. An "@" in the name separates the
	 *            name of the successor column.
	 * @param definition
	 *            the definition in the form "type=value", the value being a list
	 *            with the data type and the label text.
	 * @param socket
	 *            under which the response has to be returned
	 * @return null, if the socket is not busy, otherwise message and undo
	 *         statement.
	 */
	private String[] addLinkOrColumn(final String linkOrColName, String definition, Socket socket) {
		String successor;
		if (!socket.isBusy())
			return null;

		// get successor and colname.
		String[] tmp = linkOrColName.split("@");
		String newName = tmp[0];
		String[] nvp = definition.split("=", 2);
		// rowID is the implicit column at position -1, so no real column can take that name.
		if (newName.equalsIgnoreCase(COLUMN_NAME_ROW_ID)) {
			return new String[] { errStr + "\"" + COLUMN_NAME_ROW_ID + "\" is a reserved keyword. Not usable for a column." };
		}
		// A link name must resolve to an existing table. A plain column name must be an
		// identifier.
		if (isLink(newName)) {
			if (!root.isTableName(linkedTableName(newName)))
				return new String[] { errStr + "Link does not point to a valid table name: " + newName, "" };
		} else if (!UFormatter.isIdentifier(newName))
			return new String[] { errStr + "Invalid identifier for column: " + newName, "" };
		if (isDuplicateIdentifier(newName)) {
			return new String[] { errStr + "Duplicate identifier for link or column: " + newName, "" };
		}
		successor = (tmp.length == 1) ? null : tmp[1];

		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		// This limit keeps every column position below COL_POSITION_OFFSET_INDEX, so column
		// positions and index positions never overlap.
		if (colHeadersCfg.size() >= COL_POSITION_OFFSET_INDEX - 1)
			return new String[] { errStr + "Maximum number of columns exceeded (addLinkOrColumn): "
					+ Integer.toString(COL_POSITION_OFFSET_INDEX), "" };

		// build the new entry and append it to the colHeaderBranch. add
		// respective (empty/null) entries in all rows, too.
		CfgHandle cfgColHeader = colHeaderBranch.configureChild(newName, nvp[0], successor);

		// parse the value list, if given
		if (nvp.length > 1) {
			@SuppressWarnings("unchecked")
			Vector<String> vals = (Vector<String>) UFormatter.parse(nvp[1], DataType.STRING_VECTOR);
			if (vals != null) {
				if (vals.size() > 0)
					cfgColHeader.setValueByString(vals.elementAt(0));
				if (vals.size() > 1)
					cfgColHeader.getChild("label").setValueByString(vals.elementAt(1));
			}
		}

		// The new column may have been placed before a successor column. Every row gets a null
		// entry at the same position, so row data stay aligned with the column headers. A negative
		// position appends the entry.
		int colPos = colPosition(cfgColHeader.getName());
		for (int i = 0; i < rows.size(); i++) {
			if (colPos >= 0)
				rows.elementAt(i).insertEntry(null, colPos);
			else
				rows.elementAt(i).addEntry(null);
		}

		// The new column may complete the id, validFrom, invalidFrom prefix.
		hasEfaValidityDefinition = hasEfaValidityDefinition();

		return new String[] { "", "del " + getName() + "::" + cfgColHeader.getName() };
	}

	/**
	 * add (append) an index in the indexBranch
	 * 
	 * @param indexName
	 *            the index name of the index to append.
	 * @param definition
	 *            the definition in the form "type=value", the value being a list
	 *            with the expression and the label text.
	 * @param socket
	 *            under which the response has to be returned
	 * @param isPrimary
	 *            if the index represents a primary key its configuration will be
	 *            set to transient and no undo statement is returned.
	 * @return the response if the action could be achieved.
	 */
	private String[] addIndex(final String indexName, String definition, Socket socket, boolean isPrimary) {
		// The primary key index is created during loading and skips the write access check. It is
		// made transient below and gets no undo statement.
		if (!socket.isWriteEnabled() && !isPrimary)
			return new String[] { "Action aborted, no write access.", "" };

		if (!UFormatter.isIdentifier(indexName))
			return new String[] { errStr + "Invalid identifier for index: " + indexName, "" };
		if (isDuplicateIdentifier(indexName))
			return new String[] { errStr + "Duplicate identifier for index: " + indexName, "" };

		String[] nvp = definition.split("=", 2);

		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		if (indicesCfg.size() >= COL_POSITION_OFFSET_INDEX - 1)
			return new String[] {
					errStr + "Maximum number of indices exceeded: " + Integer.toString(COL_POSITION_OFFSET_INDEX),
					"" };

		CfgHandle cfgIndex = indexBranch.configureChild(indexName, nvp[0], null);

		if (nvp.length > 1) {
			@SuppressWarnings("unchecked")
			Vector<String> vals = (Vector<String>) UFormatter.parse(nvp[1], DataType.STRING_VECTOR);
			if (vals != null) {
				if (vals.size() > 0)
					cfgIndex.getChild("expression").setValueByString(vals.elementAt(0));
				if (vals.size() > 1)
					cfgIndex.getChild("labelText").setValueByString(vals.elementAt(1));
			}
		}

		String undoStr = "";
		if (isPrimary)
			cfgIndex.setTransient(true);
		else {
			undoStr = "del " + getName() + "::" + cfgIndex.getName();
			// compile the expression, register it at its columns and index the rows already there.
			Index index = (Index) cfgIndex.getConfiguredItem();
			index.initOrUpdateExprn(index.getExpression().getCfg().stringValue(), socket);
		}

		return new String[] { "", undoStr };
	}

	/**
	 * Add a row to the table. If the table has a primary key and a row with the
	 * key exists, that row is written instead. If the rowID exists, the row is
	 * marked as restored for tables with history, otherwise rejected.
	 * 
	 * @param rowStr
	 *            the row descriptor, "\\d" and the data elements separated by
	 *            semicola.
	 * @param socket
	 *            under which the response has to be returned
	 * @return message, undo statement and the rowID added ("-1" on failure).
	 */
	private String[] addRow(String rowStr, Socket socket) {
		if (!socket.isWriteEnabled())
			return new String[] { errStr + "Row will not be added. Socket withput write asccess.", "", "-1" };
		// check for valid primary key
		Row tmpRow = new Row(this, rowStr, socket);
		// With a primary key, a row whose key already exists is written onto that existing row
		// instead of being added as a duplicate.
		if (hasPrimaryKey) {
			// A primary key put while the data base is open gets its index here.
			if (primaryKey == null)
				buildPrimaryKeyIndex(socket);
			int rowPos = primaryKey.getFirstTableRowPosition(tmpRow.getEntry(primaryKeyColPosition, false));
			// if it exists, we now write to the row, according to the request
			if (rowPos != ROW_POSITION_INVALID) {
				return writeRow(rowPos, rowStr, socket);
			}
		}
		if (rowPosition(tmpRow.rowID()) >= 0) {
			// if the rowID exists, the row has to be restored:
			if (!hasHistory()) {
				return new String[] { errStr + "Row will not be added. Duplicate rowID: " + rowStr, "", "-1" };
			} else {
				int restoredPos = rowPosition(tmpRow.rowID());
				rows.elementAt(restoredPos).setStatus(ROW_STATUS_RESTORED);
				insertToAllIndices(restoredPos, socket);
				String restoredIDstr = Long.toString(tmpRow.rowID().longValue());
				return new String[] { "", "del " + getName() + "::" + restoredIDstr, restoredIDstr };
			}
		}
		long maxRowID = P.maxRowID.c(nc).longValue();
		long tmpRowID = tmpRow.rowID().longValue();

		if ((tmpRowID < 0) || (tmpRowID > maxRowID))
			return new String[] { errStr + "Row will not be added. rowID out of range: " + rowStr, "", "-1" };

		// The Row ctor has already raised maxRowID to the rowID of the new row via setMaxRowID().
		// A row with the highest rowID so far therefore arrives here with tmpRowID equal to
		// maxRowID and is appended. Only lower rowIDs need the search for their insert position.
		if (tmpRowID >= maxRowID) {
			// highest row identifier: append
			rows.add(tmpRow);
			P.maxRowID.c(nc).setValueByString(tmpRow.rowID().toString());
			insertToAllIndices(rows.size() - 1, socket);
		} else {
			// Binary Search algorithm assumes "vector entries are sorted by
			// rowID"

			// get the position to insert in the bounds. The condition is met by
			// rows.size
			int falseBound = rows.size();
			// and not met one row before 0
			int tryBound;
			int trueBound = -1;
			// Binary search invariant: the row at trueBound has a smaller rowID than tmpRowID, the
			// row at falseBound does not; -1 and rows.size() serve as bounds outside the vector.
			// For rowIDs 2, 5, 9 and a new rowID 7 the loop ends with trueBound 1, so the row is
			// inserted at position 2. This keeps rows sorted by rowID, which rowPosition() depends
			// on.
			while ((falseBound) - (trueBound) > 1) {
				tryBound = (falseBound + trueBound) / 2;
				if (rows.elementAt(tryBound).rowID() < tmpRowID) {
					// in the upper part
					trueBound = tryBound;
				} else {
					// tryBound could be the boundary, we
					// cannot discard it from the range!
					falseBound = tryBound;
				}
			}

			// insert it after the last smaller rowID
			rows.insertElementAt(tmpRow, trueBound + 1);
			// update the indices
			try {
				insertToAllIndices(trueBound + 1, socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String rowIDstr = Long.toString(tmpRowID);
		// The undo deletes the new row by its rowID. The third element is that rowID as text.
		return new String[] { "", "del " + getName() + "::" + rowIDstr, rowIDstr };
	}

	/**
	 * Add a binary large object. The new BLOB is referenced by a source file path.
	 * 
	 * @param filePath
	 *            the path to read the blob from. May be null.
	 * @param ref
	 *            the reference with the blob ID, if numbered
	 * @param socket under which the response has to be returned
	 * @return message, undo statement and blob ID.
	 */
	private String[] addBlob(String filePath, Reference ref, Socket socket) {

		if (!socket.isWriteEnabled())
			return new String[] { "Action aborted, no write access.", "" };

		checkAccessToBlobDirectory();

		// update maxBlobID. If no blobID is given, the ID of
		// the blob is set to the new maxBlobID
		P.maxBlobID.c(nc).setValueByString(Long.toString(P.maxBlobID.c(nc).longValue() + 1));
		long blobID;
		// maxBlobID has already been raised above, also when an explicit blob ID is given. An
		// unnumbered blob takes the new maximum as its ID.
		Vector<Long> blobIDs = ref.getSelectedBlobOrRowIDs();
		if ((blobIDs == null) || blobIDs.size() == 0 || ref.isUnnumberedBlob())
			blobID = this.getMaxBlobID();
		else {
			if (blobIDs.size() > 1)
				return new String[] { "Error: Cannot add multiple blobs at a time.", "", "-1" };
			blobID = blobIDs.elementAt(0);
		}

		// Blob IDs must be unique within the blob branch.
		if (blobPosition(blobID) != BLOB_POS_INVALID)
			return new String[] { "Error: Blob adding failed, blob ID does already exist.", "", "-1" };

		// build the new entry and append it to the blobBranch.

		CfgHandle newBlobCfg = blobBranch.createChild(UBaseItem.BLOB.getTypeName() + "$"
				+ UFormatter.format(blobID, DataType.BLOB_ID), UBaseItem.BLOB.getDefaultDefinition(), null);
		String bids = UFormatter.format(blobID, DataType.BLOB_ID);
		newBlobCfg.setValueByString(bids);

		if (filePath != null) {
			Blob newBlob = (Blob) newBlobCfg.getConfiguredItem();
			newBlob.put(filePath);
		}

		// The third element is the new blob ID, formatted as in the blob configuration.
		return new String[] { "",
				"del " + getName() + "::" + "$blob" + "::" + bids, bids };
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Write a column. A single data line is taken as the new data type, with
	 * conversion of all entries. Otherwise the lines following the first are
	 * written to the rows.
	 * 
	 * @param colPosition
	 * @param data
	 * @param socket
	 * @return message and undo statement
	 */
	private String[] writeCol(int colPosition, String data, Socket socket) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if ((colPosition < 0) | (colPosition >= colHeadersCfg.size()))
			return new String[] { errStr + "Invalid column position for write: " + Integer.toString(colPosition), "" };
		String[] dataSplit = data.split("\n");
		// Layout of data: a single line is a data type descriptor. With more lines, line i + 1
		// holds the entry for row i.
		if (dataSplit[0].isEmpty() && (dataSplit.length < 2)) {
			return new String[] { errStr + "Writing column without descriptor or data.\n", "" };
		}

		// ----------- header processing
		// extract and decode data type from the descriptor
		ItemFactory.Item item = (dataSplit.length == 1) ? ItemFactory.getInstance().getElement(data) : null;
		DataType dtNew;
		if ((item == null) || !(item instanceof DataType))
			dtNew = null;
		else
			dtNew = (DataType) item;

		CfgHandle colHeaderCfg = colHeadersCfg.elementAt(colPosition);
		// The undo descriptor is taken before the column's data type is changed.
		String undoDesc = getUndoDescriptor(colHeaderCfg, -1, false);
		Column cToWrite = (Column) colHeaderCfg.getConfiguredItem();
		DataType dtOld = cToWrite.getDataType();
		if (dtNew != null) {
			cToWrite.cfg.setValueByString(dtNew.getEnumId());
		}

		// ----------- data processing
		String undoData = "";
		if ((dtOld != dtNew) || (dataSplit.length > 1)) {
			int dataLen = dataSplit.length;
			for (int i = 0; i < rows.size(); i++) {
				Object entryObj = rows.elementAt(i).getEntry(colPosition, false);
				String oldEntry = UFormatter.format(entryObj, dtOld, "lst");
				undoData = undoData + oldEntry + "\n";
				if ((dtNew != null) && (dtOld != dtNew))
					// convert
					rows.elementAt(i).writeEntry(colPosition,
							UFormatter.convertDataType(oldEntry, dtOld, dtNew), i,
							cToWrite.getRegisteredIndices(), socket);
				else if ((i + 1 < dataLen) && (dataSplit[i + 1] != null))
					// otherwise parse the entry
					rows.elementAt(i).writeEntry(colPosition, UFormatter.parse(dataSplit[i + 1], null),
							i, cToWrite.getRegisteredIndices(), socket);
			}
		}

		// Old entries are collected one per line. The trailing newline is dropped and the lines
		// are encoded into a single string for the undo put.
		if (!undoData.isEmpty()) undoData = undoData.substring(0, undoData.length() - 1);
		undoData = UFormatter.encodeMultiLineData(undoData.split("\n"), "\\r");
		String undo = undoDesc + "put " + getName() + "::" + colHeaderCfg.getName() + " " + "\\d" + undoData;
		return new String[] { "", undo };
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Write a complete row at the given position. If the table has a primary key
	 * and the key of the new data differs from the existing one, the row is added
	 * instead.
	 * 
	 * @param rowPos
	 *            the position of the row to write
	 * @param rowStr
	 * @param socket
	 * @return the response code.
	 */
	@SuppressWarnings("unchecked")
	private String[] writeRow(int rowPos, String rowStr, Socket socket) {

		if ((rowPos >= rows.size()) | (rowPos < 0))
			return new String[] { errStr + "Invalid row position for write: " + Integer.toString(rowPos), "" };

		if (rowStr == null)
			return new String[] { errStr + "Writing row without descriptor or data.\n", "" };
		else if (rowStr.isEmpty())
			return new String[] { errStr + "Writing row without descriptor or data.\n", "" };

		// a different primary key means a new row
		if (hasPrimaryKey) {
			Row tmpRow = new Row(this, rowStr, socket);
			DataType dt = getColumnDataType(primaryKeyColPosition);
			Object oldKey = rows.elementAt(rowPos).getEntry(primaryKeyColPosition, false);
			Object newKey = tmpRow.getEntry(primaryKeyColPosition, false);
			// A different primary key value means the data describe another record. They are added
			// (or written to the row holding that key) instead of overwriting this row's key.
			if ((dt == DataType.STRING) ? ((oldKey != null) && !((String) oldKey).equalsIgnoreCase((String) newKey))
					: !UCompare.compare(oldKey, 0, newKey, dt))
				return addRow(rowStr, socket);
		}
		// The previous row string, descriptor and data, is captured before putRow() so the undo
		// can restore it.
		String undo = rows.elementAt(rowPos).getRowStr();

		boolean changed = rows.elementAt(rowPos).putRow(rowStr, socket);

		if (changed) {
			// update indices for this row only.
			if (indexBranch.getChildren().size() > 0)
				updateAllIndices(rowPos, socket);
			// E.g. "put boats::17 <old row string>".
			undo = "put " + getName() + "::" + Long.toString(rows.elementAt(rowPos).rowID().longValue()) + " " + undo;
			return new String[] { "", ConvertText.remBlankLines(undo) };
		} else
			return new String[] { wrnStr + "Nothing changed by writing to row: " + rowStr, "" };
	}

	/**
	 * Write entries to the locations of the reference in the selected row. A
	 * different value for an existing primary key is rejected. If the row does
	 * not exist and the table has a primary key, a row with the new key is added.
	 * 
	 * @param ref
	 *            the reference
	 * @param selectorPosition
	 * @param dataStr
	 *            with semicola separating the fields
	 * @param socket
	 * @return the response code.
	 */
	private String[] writeEntriesToRow(Reference ref, int selectorPosition, String dataStr, Socket socket) {
		int rowPos = ref.getTableRowPosition(selectorPosition);
		String[] entries = UFormatter.splitSet(dataStr, ';');
		if ((rowPos >= rows.size()) | (rowPos < 0)) {
			if (!hasPrimaryKey)
				return new String[] { errStr + "Invalid row position for write: " + Integer.toString(rowPos), "" };
			// With a primary key and no matching row, a new row holding only the key is added. For
			// 4 columns with the key at position 1 the row string is ";key;;".
			if (rowPos == ROW_POSITION_INVALID) {
				// create new row with the primary key
				String rowStr = "";
				String newKey = "";
				for (int lc = 0; lc < ref.getWidth(); lc++) {
					if (ref.getTableFirstColPosition(lc) == primaryKeyColPosition)
						newKey = entries[lc];
				}
				if (newKey.isEmpty())
					return new String[] { errStr + "Invalid new primary key for write: " + newKey, "" };
				for (int lc = 0; lc < getWidth(); lc++) {
					rowStr = (lc == primaryKeyColPosition) ? (rowStr + UFormatter.format(newKey, DataType.STRING, "lst") + ";") : (rowStr + ";");
				}
				rowStr = rowStr.substring(0, rowStr.length() - 1);
				String[] added = addRow(rowStr, socket);
				rowPos = (added.length > 2) ? rowPosition(added[2]) : ROW_POSITION_INVALID;
				if (rowPos == ROW_POSITION_INVALID)
					return added;
			}
		}
		// -------------------- handling of forbidden write action to the
		// primary key field
		if (hasPrimaryKey) {

			for (int lc = 0; lc < ref.getWidth(); lc++) {
				if (ref.getTableFirstColPosition(lc) == primaryKeyColPosition) {
					DataType dt = getColumnDataType(primaryKeyColPosition);
					Object oldKey = rows.elementAt(rowPos).getEntry(primaryKeyColPosition, false);
					Object newKey = UFormatter.parse(entries[lc], getColumnDataType(primaryKeyColPosition));
					assert newKey != null;
					// an empty string key is no write to the key
					boolean noWriteToPrimaryKey = (dt == DataType.STRING)
							? ((oldKey != null) && !((String) oldKey).equalsIgnoreCase((String) newKey)
									&& (!((String) newKey).isEmpty()))
							: ((oldKey != null) && !UCompare.compare(oldKey, 0, newKey, dt));
							// An empty string key counts as no value and is not taken as a write
							// to the key. A different non-empty key, or a different value for
							// other key types, is rejected.
							if (noWriteToPrimaryKey) {
								String errMsgStr = errStr + "Forbidden to write a value to the primary key: "
										+ P.primaryKey.c(nc).stringValue();
								cfg.getJack().showGuiMessage(GuiMessageType.UBASE_ERROR, "Table error message.", errMsgStr, this);
								return new String[] { errMsgStr, "" };
							}
				}
			}
		}

		// ---------- processing data
		String undoLocation = getName() + "::";
		String undoData = "";

		// Efa special: set the socket time and the row validity according
		// to validFrom and invalidFrom
		boolean isEfaLoad = hasEfaValidityDefinition && (entries.length > 2);
		long socketChangedAt = isEfaLoad ? rows.elementAt(rowPos).efaAdjustSocketTimeAndRowValidity(dataStr, socket)
				: socket.getChangedAt();

		// Indices of all written columns are collected without duplicates. An index spanning
		// several written columns is then updated only once for the row.
		Vector<Index> regIndices = new Vector<Index>();
		for (int lc = 0; lc < ref.getWidth(); lc++) {
			// as there is a rowPosition, get column position
			int colPos = ref.getTableFirstColPosition(lc);
			if (colPos >= 0) {
				CfgHandle colHeaderCfg = colHeaderBranch.getChildren().elementAt(colPos);
				DataType dtCache = ((Column) colHeaderCfg.getConfiguredItem()).getDataType();
				String locationName = colHeaderCfg.getName();
				String oldEntryStr = UFormatter.format(rows.elementAt(rowPos).getEntry(colPos, false), dtCache, "lst");
				Object entryObj = (entries == null) ? null
						: ((lc < entries.length) ? UFormatter.parse(entries[lc], getColumnDataType(colPos)) : null);
				if (rows.elementAt(rowPos).writeEntryWithoutIndexUpdate(colPos, entryObj, socket)) {
					Column colHead = ((Column) colHeaderCfg.getConfiguredItem());
					for (Index i : colHead.getRegisteredIndices()) {
						if (!regIndices.contains(i))
							regIndices.add(i);
					}
					// collect the undo description
					undoLocation = undoLocation + locationName + ":";
					undoData = undoData + oldEntryStr + ";";
				}
			}	
			// keep the earlier of socket and row change time
			if (socket.getChangedAt() < rows.elementAt(rowPos).changedAt) {
				rows.elementAt(rowPos).changedAt = socket.getChangedAt();
			}
			// a changed row is restored
			if (getRowStatus(rowPos) == ROW_STATUS_DELETED)
				setRowStatus(rowPos, ROW_STATUS_RESTORED);
		}

		// restore time of socket just in case
		socket.setChangedAt(socketChangedAt);

		// perform implicit index update of all referenced and thus registered
		// indices in one go.
		for (Index i : regIndices) {
			i.update(getRowID(rowPos), this, socket);
		}

		// If nothing was written there is no undo, only a warning.
		if (undoData.isEmpty())
			return new String[] { wrnStr + "No data changed, nor deleted: ", "" };
		// E.g. table "T", columns a and b, row 17: "put T::a:b::17 oldA;oldB;".
		String undo = "put " + undoLocation + ":" + Long.toString(rows.elementAt(rowPos).rowID().longValue()) + " " + undoData;
		return new String[] { "", ConvertText.remBlankLines(undo) };
	}

	// ---------------------------------------------------------------------------------------

	private String[] writeBlobs(Vector<Long> blobIDs, String sourcePaths, Socket socket) {
		if (!socket.isWriteEnabled())
			return new String[] { "Action aborted, no write access.", "" };

		String msg = "";
		String undo = "";

		Blob blob;
		String undoStatement, undoPath;
		CfgHandle blobCfg;
		int blobPos;

		String[] sourcePath = UFormatter.splitSet(sourcePaths, ';');

		// Blob IDs and source paths are paired by position, so their counts must be equal.
		if (sourcePath.length != blobIDs.size()) {
			msg = msg + errStr + "Count of BlobIDs does not match count of sourcepaths provided. "
					+ sourcePath.length + "\n";
			undo = "";
		} else {
			int i = 0;
			for (Long blobID : blobIDs) {
				blobPos = blobPosition(blobID);
				if (blobPos < 0) {
					msg = msg + errStr + "Invalid blobID to put data: " + sourcePath[i] + "\n";
					undo = "";
				} else {
					blobCfg = blobBranch.getChildren().elementAt(blobPos);
					blob = (Blob) blobCfg.getConfiguredItem();
					// The previous source path is kept for the undo statement.
					undoPath = blob.getSourceFilePath();
					if (blob.put(sourcePath[i])) {
						undoStatement = "put " + getName() + "::" + blobCfg.stringValue() + " " + undoPath;
						undoStatement = UFormatter.format(undoStatement, DataType.STRING, "lst");
						undo = undo + "put " + undoStatement + "\n";
					} else
						msg = msg + errStr + "Unable to put BLOB from: " + sourcePath[i] + "\n";
				}
				i++;
			}
		}

		// Cuts the newline after the last message; the undo below is treated the same way.
		if (msg.length() > 0)
			msg = msg.substring(0, msg.length() - 1);
		if (undo.length() > 0)
			undo = undo.substring(0, undo.length() - 1);

		return new String[] { msg, undo };
	}

	// ===========================================================================================
	// table delete row/column service call related operation routines
	// ===========================================================================================

	/**
	 * Delete the column at its position, including the indices registered to it.
	 * 
	 * @param colPosition
	 * @param socket
	 *            under which the response has to be returned
	 * @return
	 */
	private String[] deleteCol(int colPosition, Socket socket) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if ((colPosition < 0) | (colPosition >= colHeadersCfg.size()))
			return new String[] { errStr + "Invalid column position for delete: " + Integer.toString(colPosition), "" };

		// ----------- header processing
		CfgHandle colHeaderCfg = colHeadersCfg.elementAt(colPosition);
		// For the last column no position is given, so the undo add appends it. Any other column
		// is re-added at its position.
		int posOfColumnForAdd = (colPosition == colHeadersCfg.size() - 1) ? -1 : colPosition;
		String undoDesc = getUndoDescriptor(colHeaderCfg, posOfColumnForAdd, true);

		Column cToDelete = (Column) colHeaderCfg.getConfiguredItem();
		DataType dtOld = cToDelete.getDataType();
		String colName = colHeaderCfg.getName();

		// ----------- data processing
		String undoData = "";
		// Old entries are read before removeEntry(), since each removal shifts the later entries
		// of the row.
		for (int i = 0; i < rows.size(); i++) {
			undoData = undoData + UFormatter.format(rows.elementAt(i).getEntry(colPosition, false), dtOld, "lst")
					+ "\n";
			rows.elementAt(i).removeEntry(colPosition);
		}

		// delete all indices registered to this column, too - including their
		// configurations.

		String undoIndicesDelete = "";
		String msgIndicesDelete = "";
		Vector<Index> colIndices = cToDelete.getRegisteredIndices();
		String[] delResponse;
		// For an index name colPosition() returns its position including the 32768 offset, which
		// deleteInd() expects.
		for (int li = 0; li < colIndices.size(); li++) {
			delResponse = deleteInd(colPosition(colIndices.elementAt(li).getName()), socket);
			msgIndicesDelete = msgIndicesDelete + delResponse[0] + "\n";
			undoIndicesDelete = undoIndicesDelete + delResponse[1] + "\n";
		}

		colHeaderBranch.removeChildByName(colHeaderCfg.getName(), false);

		// the efa validity columns may have been removed.
		hasEfaValidityDefinition = hasEfaValidityDefinition();

		if (undoData.length() > 0)
			undoData = undoData.substring(0, undoData.length() - 1);	
		String undoDataStr = UFormatter.encodeMultiLineData(undoData.split("\n"), "\\r");
		// Undo order: re-add the column, put its data back, then re-add the removed indices.
		String undo = undoDesc + "\n" + "put " + getName() + "::" + colName + " " + undoDataStr + "\n" +
		// append the undo for the indices removal
				undoIndicesDelete;

		return new String[] { msgIndicesDelete, undo };
	}

	/**
	 * Delete the index with the colPosition value at and above 32768.
	 * 
	 * @param colPosition
	 * @param socket
	 *            under which the response has to be returned
	 * @return
	 */
	private String[] deleteInd(int colPosition, Socket socket) {
		if (!socket.isWriteEnabled())
			return new String[] { "Action aborted, no write access.", "" };

		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		int indPosition = colPosition - COL_POSITION_OFFSET_INDEX;
		if ((indPosition < 0) | (indPosition >= indicesCfg.size()))
			return new String[] {
					errStr + "Invalid column position of index for delete: " + Integer.toString(colPosition), "" };

		// this one
		CfgHandle indexCfg = indicesCfg.elementAt(indPosition);
		Index index = (Index) indexCfg.getConfiguredItem();

		// The index may be registered to any column, so deregistration is tried on all of them.
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		for (int lh = 0; lh < colHeadersCfg.size(); lh++)
			deregisterIndex(lh, index);

		String undoDesc = getUndoDescriptor(indexCfg, -1, true);
		indexBranch.removeChildByName(indexCfg.getName(), false);

		return new String[] { "", undoDesc };

	}

	// ---------------------------------------------------------------------------------------

	/**
	 * removes one row at position rowPosition from the table. Sets the status to
	 * "deleted", if history is enabled.
	 * 
	 * @param rowPosition
	 * @param socket
	 *            under which the response has to be returned
	 * @return
	 */
	private String[] deleteRow(int rowPosition, Socket socket) {
		if (!socket.isWriteEnabled())
			return new String[] { "Action aborted, no write access.", "" };

		if ((rowPosition < 0) | (rowPosition >= rows.size()))
			return new String[] { errStr + "Invalid row position for delete: " + Integer.toString(rowPosition), "" };
		// Indices are cleared first. removeFromAllIndices() looks up the rowID by position, which
		// would no longer hold once the row is removed.
		if (indexBranch.getChildren().size() > 0)
			removeFromAllIndices(rowPosition);
		// The undo data are taken before removal. Without history the row is physically removed;
		// with history it stays in place with the deleted status.
		String undoData = rows.elementAt(rowPosition).getRowStr();
		// If there is no history, do remove the row physically 
		if (!hasHistory()) 
			rows.remove(rowPosition);
		else 
			rows.elementAt(rowPosition).setStatus(ROW_STATUS_DELETED);

		// The undo re-adds the full row string including its rowID, so the row returns with the
		// same rowID.
		String undo = "add " + getName() + "::$row " + undoData;
		return new String[] { "", undo };
	}

	/**
	 * Delete the blob registrations of the blobIDs.
	 * 
	 * @param blobIDs
	 *            the blob IDs to delete. Invalid IDs are reported.
	 * @param socket
	 *            under which the response has to be returned
	 * @return
	 */
	private String[] deleteBlobs(Vector<Long> blobIDs, Socket socket) {
		if (!socket.isWriteEnabled())
			return new String[] { "Action aborted, no write access.", "" };

		String msg = "";
		String undo = "";
		String undoStatement;
		int blobPos;
		CfgHandle blobCfg;

		Blob blob;
		String undoPath;
		for (Long blobID : blobIDs) {
			blobPos = blobPosition(blobID);
			if (blobPos < 0) {
				msg = msg + errStr + "Invalid blobID to delete: " + blobIDs + "\n";
			} else {
				blobCfg = blobBranch.getChildren().elementAt(blobPos);
				blob = (Blob) blobCfg.getConfiguredItem();
				undoPath = blob.getSourceFilePath();
				// The undo statement is built while the blob configuration still exists.
				undoStatement = "add " + getName() + "::" + "$blob" + "::" + blobCfg.stringValue() + " " + undoPath;
				undoStatement = UFormatter.format(undoStatement, DataType.STRING, "lst");
				if (blobBranch.removeChildByName(blobCfg.getName(), false))
					undo = undo + undoStatement + "\n";
				else
					msg = msg + errStr + "Invalid blobID to delete: " + blobIDs + "\n";
			}

		}

		if (msg.length() > 0)
			msg = msg.substring(0, msg.length() - 1);
		if (undo.length() > 0)
			undo = undo.substring(0, undo.length() - 1);

		return new String[] { msg, undo };
	}

	// ===========================================================================================
	// table viewing and reading method access routines
	// ===========================================================================================

	/**
	 * return the label of the column or "rowID" if the table row position is
	 * selected
	 * 
	 * @param colPosition
	 * @return
	 */
	String getColumnLabelText(int colPosition) {
		if (colPosition == COL_POSITION_ROW_ID)
			return COLUMN_NAME_ROW_ID;
		Column c = getColumn(colPosition);
		if (c == null)
			return "<invalid colPosition>";
		return c.getLabelText();
	}

	String getColumnHintText(int colPosition) {
		if (colPosition == COL_POSITION_ROW_ID)
			return "automatically generated row identifier.";
		Column c = getColumn(colPosition);
		if (c == null)
			return "<invalid colPosition>";
		return c.getHintText();
	}

	DataType getColumnDataType(int colPosition) {
		if (colPosition == COL_POSITION_ROW_ID)
			return DataType.INT;
		// Positions at or above the offset refer to indices.
		int indexPos = colPosition - COL_POSITION_OFFSET_INDEX;
		if (indexPos >= 0) {
			Index i = getIndex(colPosition);
			if (i == null)
				return DataType.UNDEFINED;
			return i.getDataType();
		}
		Column c = getColumn(colPosition);
		if (c == null)
			return DataType.UNDEFINED;
		return c.getDataType();
	}

	TypeDoublet getEntry(int colPosition, int rowPosition, Socket socket, long ofTime) {
		int indPosition = colPosition - COL_POSITION_OFFSET_INDEX;
		// History is returned only for the current value (ofTime 0) and only if socket mode bit 2
		// is set.
		boolean withHistory = (socket != null) && (ofTime == 0) && ((socket.getMode() & 2) > 0);

		if (indPosition >= 0) {
			Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
			if (indPosition >= indicesCfg.size())
				return new TypeDoublet();
			Index index = (Index) indicesCfg.elementAt(indPosition).getConfiguredItem();
			if ((rowPosition < 0) || (rowPosition >= rows.size()))
				return index.getValue(-1, socket);
			return index.getValue(rowPosition, socket);
		}
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		// COL_POSITION_ROW_ID (-1) is the lowest accepted column position.
		if ((colPosition < COL_POSITION_ROW_ID) | (colPosition >= colHeadersCfg.size()))
			return new TypeDoublet();
		// For an invalid row position an empty entry of the column's data type is returned. If
		// history is requested, it is sized to the history capacity.
		if ((rowPosition < 0) || (rowPosition >= rows.size())) {
			if (colPosition == COL_POSITION_ROW_ID)
				return new TypeDoublet(DataType.INT);
			Column colH = ((Column) colHeadersCfg.elementAt(colPosition).getConfiguredItem());
			if (withHistory)
				return new TypeDoublet(colH.getDataType(), historyCapacity);
			else
				return new TypeDoublet(colH.getDataType());
		}
		if (colPosition == COL_POSITION_ROW_ID)
			return new TypeDoublet(DataType.INT, rows.elementAt(rowPosition).rowID());
		Column colH = ((Column) (colHeadersCfg.elementAt(colPosition).getConfiguredItem()));
		DataType dt = colH.getDataType();
		if (withHistory)
			return new TypeDoublet(dt, rows.elementAt(rowPosition).getEntry(colPosition, true));
		else
			return new TypeDoublet(dt, rows.elementAt(rowPosition).getEntry(colPosition, ofTime));

	}

	// ---------------------------------------------------------------------------------------

	void registerIndex(int colPosition, Index rIndex) {
		// Positions outside the columns are ignored.
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if ((colPosition < 0) | (colPosition >= colHeadersCfg.size()))
			return;
		((Column) (colHeadersCfg.elementAt(colPosition).getConfiguredItem())).registerIndex(rIndex);
	}

	void deregisterIndex(int colPosition, Index rIndex) {
		if (colPosition < 0)
			return;
		if (colPosition >= colHeaderBranch.getChildren().size())
			return;
		CfgHandle colHeaderCfg = colHeaderBranch.getChildren().elementAt(colPosition);
		((Column) colHeaderCfg.getConfiguredItem()).deregisterIndex(rIndex);
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * build all indices, it there are some.
	 * 
	 * @param socket
	 *            under which the response has to be returned
	 */
	void buildAllIndices(Socket socket) {
		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		for (CfgHandle indexCfg : indicesCfg) {
			((Index) indexCfg.getConfiguredItem()).build(socket);
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Check all links, whether they are correctly defined and warn of
	 * database mal-configurations
	 * 
	 * @return
	 */
	String checkConfiguration() {
		String ret = "";
		Column col;
		for (CfgHandle ch : colHeaderBranch.getChildren()) {
			col = ((Column) ch.getConfiguredItem());
			// Link columns must hold integers, as a single value or a vector.
			if (col.colIsLink() && (col.getDataType().dbt() != DataType.INT)) {
				ret = ret + "\n" + wrnStr + "link " + ch.getName() + " has DataType " + col.getDataType()
						+ ". Must be integer or integer [].";
			}
			// check whether the columns link a table that does not exist!
			if (col.colIsLink() && !root.isTableName(linkedTableName(ch.getName()))) {
				ret = ret + "\n" + wrnStr + "link " + ch.getName() + " does not point to a valid table.";
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------

	private void checkAccessToBlobDirectory() {
		// Access to the blob directory is checked once per table and kept in its flag. A
		// failed check only shows a message.
		if (!accessToBlobDirectoryObtained)
			accessToBlobDirectoryObtained = root.checkAccessToFileSystem(blobDirPath);
		if (!accessToBlobDirectoryObtained)
			cfg.getJack().showGuiMessage(GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
					errStr + "CALL / EXECUTE could not get access to: " + blobDirPath + " .", this);
	}

	// ===========================================================================================
	// table loading and storing method access routines
	// ===========================================================================================

	/**
	 * generate the branches for the columns, indices and blobs, if not already
	 * existing when updating from an older version.
	 */
	private void fixOldVersionConfig() {
		cfg.configureChild("columns", ItemType.BRANCH, null);
		cfg.configureChild("indices", ItemType.BRANCH, null);
		cfg.configureChild("blobs", ItemType.BRANCH, null);	
	}
	
	/**
	 * load the configuration of the table.
	 * 
	 * @return messages or empty string.
	 */
	String loadCfg(String configuration) {
		String ret = cfg.buildConfiguration(configuration, true);
		fixOldVersionConfig();
		hasEfaValidityDefinition = hasEfaValidityDefinition();
		
		// check blob access rights in the file system.
		if (cfg.getChild("blobs").getChildCount() > 0)
			checkAccessToBlobDirectory();

		// configuration loaded from save file => no changes pending
		writePending = false;
		return ret;
	}

	/**
	 * Create the index of the primary key column, do its configuration and build it over the
	 * rows already there.
	 * 
	 * @param socket
	 *            under which the response has to be returned
	 */
	private void buildPrimaryKeyIndex(Socket socket) {
		String primaryKeyString = P.primaryKey.c(nc).stringValue();
		// The primary key index is created before the rows are inserted, so addRow() can
		// already find existing keys.
		String res[] = addIndex("_primaryIndex_" + primaryKeyString,
				"$[UBaseItem.index,_primaryIndex_]", socket, true);
		// if it works, take the configuration element to the primary key field.
		primaryKeyColPosition = colPosition(primaryKeyString);
		primaryKey = null;
		// The key must be a real column, not rowID or an index position.
		if (res[0].isEmpty() && (primaryKeyColPosition >= 0) && (primaryKeyColPosition < Table.COL_POSITION_OFFSET_INDEX)) {
			primaryKey = (Index) indexBranch.getChild("_primaryIndex_" + primaryKeyString).getConfiguredItem();
		}
		hasPrimaryKey = (primaryKey != null);
		if (!hasPrimaryKey) {
			// report if the primary key definition fails.
			cfg.getJack().showGuiMessage(GuiMessageType.UBASE_ERROR, "Table error message.",
					"Failed to create primary key index: _primaryIndex_" + primaryKeyString, this);
		} else {
			// The index expression is the key column's name. The updater then applies this
			// configuration change to the index.
			primaryKey.getExpression().getCfg().setValueByString(primaryKeyString);
			cfg.getJack().updater().update(primaryKey.getCfg());
			primaryKey.build(socket);
		}
	}

	/**
	 * load the data into the table.
	 * 
	 * @param data
	 *            string read from the data file, one row per line
	 * @return errStr or empty string
	 */
	String loadData(Socket socket, String data) {
		// take the last modification instant from the configuration, as
		// adding the rows will record changes.
		this.lastModifiedMillis = P.lastModified.c(nc).longValue();
		String ret = "";
		String tmpStr="";

		// 1. Create an index for the primary key column and do its configuration.
		if (hasPrimaryKey) {
			buildPrimaryKeyIndex(socket);
		} else {
			primaryKeyColPosition = COL_POSITION_INVALID;
		}

		// The indices take their data types from their expressions before the rows are inserted.
		for (CfgHandle indexCfg : indexBranch.getChildren()) {
			Index index = (Index) indexCfg.getConfiguredItem();
			index.initOrUpdateExprn(index.getExpression().getCfg().stringValue(), socket);
		}

		// 2. Now insert the rows.
		for (String line : data.split("\n")) {
			if (!line.isEmpty())
				tmpStr = addRow(line, socket)[0];
			if (!tmpStr.isEmpty()) {
				ret = ret + tmpStr + "\n";
			}
		}

		// restore the last modification time in the configuration
		Calendar lmc = GregorianCalendar.getInstance();
		lmc.setTimeInMillis(lastModifiedMillis);
		P.lastModified.c(nc).setValueByString(UFormatter.format(lmc, DataType.DATE_TIME));
		
		// deleteRow() needs write access, so access is granted only while the expired efa rows are
		// removed.
		if (hasEfaValidityDefinition()) {
			socket.setWriteEnabled(true);
			efaLoadingCompleted(socket);
			socket.setWriteEnabled(false);
		}

		// configuration and data loaded from save file => no changes pending
		writePending = false;
		return ret;
	}

	/**
	 * All rows have been read. Delete all rows whose invalidFrom is in the past.
	 */
	void efaLoadingCompleted(Socket socket) {
		// delete all rows invalid, backwards as rows may be removed
		long now = System.currentTimeMillis();
		// Iterates backwards because without history deleteRow() removes the row and shifts the
		// later rows down. Long.MIN_VALUE means that no invalidFrom was set.
		for (int i = rows.size() - 1; i >= 0; i--) {
			Row row = rows.elementAt(i);
			if ((row.invalidFrom > Long.MIN_VALUE) && (row.invalidFrom < now)) {
				deleteRow(i, socket);
			}
		}
	}

	/**
	 * store configuration and data of the table, if a write is pending or forced.
	 * 
	 * @param installOrSync
	 *            whether to always save. If not, only saved if a pending change
	 *            needs to be written.
	 * @param socket
	 *            under which the response has to be returned
	 * @param readable
	 *            whether the configuration shall be saved in a readable form in the
	 *            html and xml descriptions, too.
	 */
	void store(boolean installOrSync, Socket socket, boolean readable) {

		// Without a pending write, files are written only for a forced store (installOrSync).
		if (!writePending && !installOrSync) {
			return;
		}

		// update last change time stamp in configuration
		Calendar lmc = GregorianCalendar.getInstance();
		lmc.setTimeInMillis(lastModifiedMillis);
		P.lastModified.c(nc).setValueByString(UFormatter.format(lmc, DataType.DATE_TIME));
		
		// ---------------------------
		// save configuration, as it contains e.g. the maximum rowID.
		// ---------------------------
		root.setFileContent(cfg.getName() + ".desc", 
			cfg.getOrWriteConfiguration(null, root.getDbCharset(), true, false));
		
		// The html and xml copies are wrapped in minimal surrounding tags.
		if (readable) {
			String html = cfg.getConfigurationHtml(true);
			// surrounding decoration tags.
			html = "<Doctype html>\n<meta charset=UTF-8>\n<html>\n" + html + "</html>";
			root.setFileContent(cfg.getName() + ".desc.html", html);
			
			String xml = cfg.getConfigurationHtml(false);
			// surrounding decoration tags.
			xml = "<xml>" + xml + "</xml>";
			root.setFileContent(cfg.getName() + ".desc.xml", xml);
		}
		
		// Unreferenced blobs are removed before the data are written.
		if (blobBranch.getChildCount() > 0)
			// cleanse old blobs that are not referenced in this table any more
			cleanseBlobs(socket);
		
		// ---------------------------
		// write row data, one row per line
		// ---------------------------
		Row row;
		String rowStr;
		StringBuilder dataList = new StringBuilder();
		// One line per row, in the format loadData() reads back.
		for (int i = 0; i < rows.size(); i++) {
			row = rows.elementAt(i);
			rowStr = row.getRowStr();
			dataList.append(rowStr);
			dataList.append("\n");
		}
		root.setFileContent(cfg.getName() + ".data", dataList.toString());

		cfg.getJack().showGuiMessage(GuiMessageType.UBASE_INFO, "Table progress message.", "saving "
				+ rows.size() + " rows.", this);

		writePending = false;
	}

	// ===========================================================================================
	// access to global table parameters
	// ===========================================================================================

	/**
	 * Get the maximum row identifier ever used in the table.
	 * 
	 * @return max ever existing rowID
	 */
	private long getMaxRowID() {
		return P.maxRowID.c(nc).longValue();
	}

	private void setMaxRowID(long maxRowID) {
		// maxRowID is only ever raised here, so loading a lower rowID does not reduce it.
		if (P.maxRowID.c(nc).longValue() < maxRowID)
			P.maxRowID.c(nc).setValueByString(Long.toString(maxRowID));
	}
	
	private long getMaxBlobID() {
		return P.maxBlobID.c(nc).longValue();
	}

	// ---------------------------------------------------------------------------------------

	String getName() {
		return cfg.getName();
	}

	String getPrimaryKey() {
		// The native default counts as no primary key.
		if (P.primaryKey.c(nc).isNativeDefault())
			return "";
		else
			return P.primaryKey.c(nc).stringValue();
	}

	int getPrimaryKeyColPosition() {
		return primaryKeyColPosition;
	}

	DataType getPrimaryKeyDataType() {
		return (hasPrimaryKey)
				? ((Column) colHeaderBranch.getChild(P.primaryKey.c(nc).stringValue()).getConfiguredItem()).dataType
				: DataType.UNDEFINED;
	}

	String getBlobDirPath() {
		return blobDirPath + File.separator;
	}

	/**
	 * get the relative path of the blobs of this table
	 * 
	 * @return
	 */
	String getBlobDirPathRelative() {
		// Keeps the last two path elements. "/data/db_blob/boats" gives "db_blob/boats/", and
		// "_blob/boats" gives "_blob/boats/".
		int oneBeforeLast = blobDirPath.lastIndexOf(File.separatorChar);
		oneBeforeLast = blobDirPath.substring(0, oneBeforeLast).lastIndexOf(File.separatorChar);
		return blobDirPath.substring(oneBeforeLast + 1) + File.separator;
	}
	
	int getWidth() {
		return colHeaderBranch.getChildCount();
	}

	int getHeight() {
		return rows.size();
	}

	boolean hasHistory() {
		return (historyCapacity > 0);
	}

	// ---------------------------------------------------------------------------------------

	boolean hasLinkTo(String tableName) {
		for (CfgHandle c: colHeaderBranch.getChildren()) {
			if (Table.linkedTableName(c.getName()).equalsIgnoreCase(tableName))
				return true;
		}
		return false;
	}	
	
	// ---------------------------------------------------------------------------------------

	char getRowStatus(int rowPosition) {
		if ((rowPosition < 0) || (rowPosition >= rows.size()))
			return ROW_STATUS_DEFAULT;
		else
			return rows.elementAt(rowPosition).statusChar;
	}

	/**
	 * Returns the first position in the ascending vector whose value is not smaller than
	 * longToInsert, or the vector size if all values are smaller. For [3, 8, 12] and 8 it returns
	 * 1; for 13 it returns 3. A null value returns the size.
	 */
	private int insertAt(Long longToInsert, Vector<Long> sortedVector) {
		// binary search for the insert position in the sorted vector.
		int trueBound = -1;
		int falseBound = sortedVector.size();
		int tryBound;
		if (longToInsert != null) {
			while (Math.abs(falseBound - trueBound) > 1) {
				tryBound = (falseBound + trueBound) / 2;
				if (sortedVector.elementAt(tryBound) < longToInsert) {
					// in the upper part
					trueBound = tryBound;
				} else {
					// we cannot discard the bound!
					falseBound = tryBound;
				}
			}
			return trueBound + 1;
		} else
			return falseBound;
	}
	
	// ---------------------------------------------------------------------------------------

	/**
	 * Delete all files in the blob directory and all blob configurations whose
	 * blob IDs are not referenced in a blob ID column of this table.
	 * @param socket 
	 */
	private void cleanseBlobs(Socket socket) {
		String blobDirPathPlus = blobDirPath + File.separator;
		
		// collect the referenced blob IDs via a reference
		Vector<Long> blobIds = new Vector<Long>();
		String blobLocs = "";
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		for (CfgHandle colHeaderCfg: colHeadersCfg) {
			Column colHead = ((Column) colHeaderCfg.getConfiguredItem());
			if (colHead.getDataType().dbt() == DataType.BLOB_ID)
				blobLocs = blobLocs + colHeaderCfg.getName() + ":";
		} 
		if (blobLocs.isEmpty())
			return;

		// For blob columns "photo" and "scan" in table "boats" the reference becomes
		// "boats::photo:scan".
		blobLocs = getName() + "::" + blobLocs.substring(0,blobLocs.length()-1);
		Reference ref = new Reference(root, blobLocs, null, socket, true);
		
		// A get with an empty data description returns the raw entries of all locations, here all
		// blob ID columns for all rows.
		RawTable data =(RawTable) get(socket, ref, "")[1];
		ref.disposeCfg();
		
		// now sort the blobIDs.
		int h = data.getHeight();
		int w = data.getWidth();
		DataType dt;
		for (int x = 0; x < w; x++){
			dt = data.getColDt(x);
			for (int y = 0; y < h; y++){
				if (dt.isVector())
					blobIds.addAll( (Vector<Long>) data.getEntry(x,y));
				else
					blobIds.add( (Long) data.getEntry(x,y));
			}
		}
		Vector<Long> sortedBids = new Vector<Long>();
		int insertPos;
		// Builds an ascending list of the referenced blob IDs without nulls and without
		// duplicates. This lets insertAt() test membership below: if the element at the returned
		// position differs from the ID, or there is none, the ID is not referenced.
		for (Long bID : blobIds) {
			if (bID != null) {
				insertPos = insertAt(bID, sortedBids);
				if (insertPos >= 0) {
					if (insertPos == sortedBids.size())
						sortedBids.add(bID);
					else if (sortedBids.elementAt(insertPos).longValue() != bID) 
						sortedBids.insertElementAt(bID, insertPos);
				} 
			}
		}

		// execute the clean-up, i.e. delete all files that are not referenced
		String fileName;
		Long bID;
		File f = new File(blobDirPath);
		// Without the blob directory the method returns here, before the blob configurations are
		// checked.
		if (!f.exists()) return; // nothing to do as the directory does not exist.
		if (!f.isDirectory()) return;
		String[] fileNames = f.list();
		for (int i = 0; i < fileNames.length; i++) {
			fileName = fileNames[i];
			// The part of a blob file name before the first dot is read as its blob ID, e.g.
			// "17.pdf" is blob 17. A file name without a dot is deleted unconditionally.
			if (fileName.indexOf('.') < 0) {
				new File(blobDirPathPlus + fileName).delete();
			} else if (UFormatter.isInteger(fileName.substring(0, fileName.indexOf('.')))) {
				bID = Long.parseLong(fileName.substring(0, fileName.indexOf('.')));
				insertPos = insertAt(bID, sortedBids);
				if ((insertPos == sortedBids.size()) || sortedBids.elementAt(insertPos).longValue() != bID.longValue())
					new File(blobDirPathPlus + fileName).delete();
			}
		}

		// also delete all blob configurations that are not referenced.
		Vector<String> toRemove = new Vector<String>();
		for (CfgHandle cfgB : blobBranch.getChildren()) {
			// The value of a blob configuration is its blob ID.
			bID = Long.parseLong(cfgB.stringValue());
			insertPos = insertAt(bID, sortedBids);
			if ((insertPos == sortedBids.size()) || sortedBids.elementAt(insertPos).longValue() != bID.longValue()) 
				toRemove.add(cfgB.getName());		
		}
		for (String r: toRemove) {
			blobBranch.removeChildByName(r, false);
		}
		
	}

	private void setRowStatus(int rowPosition, char statusChar) {
		if ((rowPosition < 0) || (rowPosition >= rows.size()))
			return;
		rows.elementAt(rowPosition).statusChar = statusChar;
	}

	private void incMaxRowID() {
		P.maxRowID.c(nc).setValueByString(Long.toString(P.maxRowID.c(nc).longValue() + 1));
	}

	// ===========================================================================================
	// specific table initialization / presentation method with parameters
	// ===========================================================================================

	/**
	 * Get the complete HTML documentation of the table, its columns, indices and
	 * blobs.
	 * 
	 * @return
	 */
	String getCompiledHtml() {
		String doc = "";
		if (!P.tableDescription.c(nc).stringValue().isEmpty())
			doc = doc + "<h4>Description</h4>\n" + "<p>" + P.tableDescription.c(nc).stringValue() + "</p>\n";

		// expose the table parameters individually
		doc = doc + "<h4>Parameters</h4>\n" + "<p>";
		doc = doc + P.lastModified.c(nc).getComment(2)
				+ "  lastModified: " + P.lastModified.c(nc).stringValue() + "<br>\n";
		doc = doc + "  maxRowID: " + P.maxRowID.c(nc).stringValue() + "<br>\n";
		doc = doc + "  maxBlobID: " + P.maxBlobID.c(nc).stringValue() + "<br>\n";
		doc = doc + P.historyCapacity.c(nc).getComment(2) + "  historyCapacity: "
				+ P.historyCapacity.c(nc).stringValue() + "<br>\n";

		doc = doc + P.primaryKey.c(nc).getComment(2) + "  primaryKey: "
				+ P.primaryKey.c(nc).stringValue() + "<br>\n";
		doc = doc + P.defaultLookup.c(nc).getComment(2) + "  defaultLookup: "
				+ P.defaultLookup.c(nc).stringValue() + "</p>\n";

		// expose all columns.
		if (colHeaderBranch.getChildCount() > 0) {
			doc = doc + "<h4>Columns</h4>\n" + "<p>";
			for (CfgHandle ch : colHeaderBranch.getChildren()) {
				Column c = (Column) ch.getConfiguredItem();
				doc = doc + c.getCompiledHtml();
			}
			// The last 5 characters, the "<br>\n" length, are replaced by the paragraph end. The
			// same applies to indices and blobs.
			doc = doc.substring(0, doc.length() - "<br>\n".length()) + "</p>\n";
		}
		// expose all indices.
		if (indexBranch.getChildCount() > 0) {
			doc = doc + "<h4>Indices</h4>\n" + "<p>";
			for (CfgHandle ci : indexBranch.getChildren()) {
				Index i = (Index) ci.getConfiguredItem();
				doc = doc + i.getCompiledHtml();
			}
			doc = doc.substring(0, doc.length() - "<br>\n".length()) + "</p>\n";
		}

		// expose all blobs - up to a hundred only.
		if (blobBranch.getChildCount() > 0) {
			doc = doc + "<h4>Blobs</h4>\n" + "<p>";
			// At most 100 blobs are listed. The note is added after the hundredth.
			for (int i = 0; (i < 100) && (i < blobBranch.getChildCount()); i++) {
				CfgHandle cb = blobBranch.getChildren().elementAt(i);
				Blob b = (Blob) cb.getConfiguredItem();
				doc = doc + b.getCompiledHtml();
				if (i == 99)
					doc = doc
							+ "<b>... Blob listing stopped after a hundred. For more details use data base GUI.</b>"
							+ "<br>\n";
			}
			doc = doc.substring(0, doc.length() - "<br>\n".length()) + "</p>\n";
		}

		return doc;
	}

	// ---------------------------------------------------------------------------------------

	private String getAutoform() {
		// table header
		String autoForm = "parentTableName=" + getName() + "\n";

		// full locator
		String[] locations = getFullLocator().split(":");

		String locator = "";
		String dl;
		for (String l : locations) {
			if (isLink(l)) {
				dl = root.getTable(linkedTableName(l)).getCfg().getChild(P.defaultLookup.name()).stringValue();
				// The linked table's default lookup is appended to the link name after a dot.
				locator = locator + ":" + l + ((dl.isEmpty()) ? "" : "." + dl);
			} else
				locator = locator + ":" + l;
		}
		autoForm = autoForm + "tableViewLocator=rowID" + locator + "\n";
		// One count per ten columns plus one: 25 columns give 1 + 2 = 3.
		int ncols = 1 + colHeaderBranch.getChildren().size() / 10;
		autoForm = autoForm + "tableViewCWs=[100]\n" 
			+ "noColInColAndLinks=" + ncols
			+ "\nfieldsNode=branch\n";
		// fields for rowID, columns and links.
		int i = 1;
		CfgHandle ccol;
		// Field 0 is always the read-only rowID.
		autoForm = autoForm + " .field$0=$[UBaseItem.field,\"[rowID,row ID,-ro]\"]\n";
		for (CfgHandle ch : colHeaderBranch.getChildren()) {
			ccol = ch;
			if (isLink(ccol.getName())) {
				dl = root.getTable(linkedTableName(ccol.getName())).getCfg().getChild(P.defaultLookup.name())
						.stringValue();
				autoForm = autoForm + " .field$" + i + "=$[UBaseItem.field,\"["
						+ ccol.getName() + ((dl.isEmpty()) ? "" : "." + dl) + ","
						+ ((Column) ccol.getConfiguredItem()).getLabelText() + ",-rw]\"]\n";
			} else
				autoForm = autoForm + " .field$" + i + "=$[UBaseItem.field,\"["
						+ ccol.getName() + "," + ((Column) ccol.getConfiguredItem()).getLabelText()
						+ ",-rw]\"]\n";
			i++;
		}

		// sortings for: rowID, all indices
		autoForm = autoForm + "sortingsNode=branch\n";
		// Sorting 0 is by rowID; the indices follow from 1.
		autoForm = autoForm
				+ " .sorting$0=$[DataType.string[],\"[<up=rowID>,(+) rowID]\"]\n";
		i = 1;
		for (CfgHandle ccol2 : indexBranch.getChildren()) {
			autoForm = autoForm + " .sorting$" + i + "=$[DataType.string[],\"[<up="
					+ ccol2.getName() + ">,(+) " + ccol2.getName() + "]\"]\n";
			i++;
		}

		// filters for all String-type columns
		autoForm = autoForm + "filtersNode=branch\n";
		i = 1;
		for (CfgHandle col : colHeaderBranch.getChildren()) {
			if (((Column) col.getConfiguredItem()).getDataType() == DataType.STRING) {
				autoForm = autoForm + " .filter$" + i + "=$[DataType.string[],\"[\\\"(lower("
						+ col.getName() + ")#lower(\\\\\\\"$$\\\\\\\"))\\\","
						+ ((Column) col.getConfiguredItem()).getLabelText() + " value filter,-wb]\"]\n";
			}
			// The filter number advances for every column, not only string columns, so filter
			// numbers follow column order with gaps.
			i++;
		}
		// filters for all String-type indices
		for (CfgHandle ind : indexBranch.getChildren()) {
			if (((Index) ind.getConfiguredItem()).getDataType() == DataType.STRING) {
				autoForm = autoForm + " .filter$" + i + "=$[DataType.string[],\"[\\\"(lower("
						+ ind.getName() + ")#lower(\\\\\\\"$$\\\\\\\"))\\\","
						+ ((Index) ind.getConfiguredItem()).getLabelText() + " index filter,-wb]\"]\n";
			}
			i++;
		}

		// session buttons
		autoForm = autoForm + "buttonsNode=branch\n";
		autoForm = autoForm + " .button$0=$[GuiItem.button,\"[plus,add,add data set,add]\"]\n";
		autoForm = autoForm + " .button$1=$[GuiItem.button,\"[confirm,put,take data set,put]\"]\n";
		autoForm = autoForm + " .button$2=$[GuiItem.button,\"[cancel_gray,del,delete set,del]\"]\n";
		autoForm = autoForm + " .button$3=$[GuiItem.button,\"[save,save,save data base,save]\"]\n";
		autoForm = autoForm + " .button$4=$[GuiItem.button,\"[log,log,display history of current row,history]\"]\n";

		return autoForm;
	}

	String getFullLocator() {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if (colHeadersCfg.size() == 0)
			return "";
		String ret = "";
		// Columns a, b, c give "a:b:c". A table without columns gives "".
		for (int i = 0; i < colHeadersCfg.size(); i++) {
			ret = ret + (colHeadersCfg.elementAt(i)).getName() + ":";
		}
		return ret.substring(0, ret.length() - 1);
	}

	// ===========================================================================================
	// public row, column, index etc. identifier conversion routines
	// ===========================================================================================

	/**
	 * Read the rowID from table position.
	 * 
	 * @param rowPosition
	 * @return the row identifier, or null, if row position is invalid
	 */
	Long getRowID(int rowPosition) {
		// null for any position outside the rows.
		if ((rowPosition < 0) | (rowPosition >= rows.size()))
			return null;
		return rows.elementAt(rowPosition).rowID();
	}

	/**
	 * get the position of the column header in the table
	 * 
	 * @param colName
	 * @return position of name in table 0-based, exposing 32768 offset for indices
	 */
	int colPosition(String colName) {
		// Names are compared ignoring case: first rowID, then columns, then indices.
		if (colName.equalsIgnoreCase(COLUMN_NAME_ROW_ID))
			return COL_POSITION_ROW_ID;
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		for (int i = 0; i < colHeadersCfg.size(); i++) {
			if (colName.equalsIgnoreCase(colHeadersCfg.elementAt(i).getName()))
				return i;
		}
		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		for (int i = 0; i < indicesCfg.size(); i++) {
			if (colName.equalsIgnoreCase(indicesCfg.elementAt(i).getName()))
				return i + COL_POSITION_OFFSET_INDEX;
		}
		return COL_POSITION_INVALID;
	}

	Vector<Integer> linkPositions(String linkedTableName) {
		Vector<Integer> ret = new Vector<Integer>();
		Column ci;
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		for (int i = 0; i < colHeadersCfg.size(); i++) {
			ci = ((Column) colHeadersCfg.elementAt(i).getConfiguredItem());
			// The linked table name is the column name without the leading link character and
			// without any "$" suffix: "~boats$2" gives "boats".
			if (ci.colIsLink()
					&& colHeadersCfg.elementAt(i).getName().substring(1).split("\\$")[0]
							.equalsIgnoreCase(linkedTableName)) {
				ret.add(i);
			}
		}
		return ret;
	}

	/**
	 * get the position of desired row identifier in the table
	 * 
	 * @param rowID
	 * @return position of name in table 0-based or -1
	 */
	int rowPosition(Long rowID) {
		// A null rowID is never found.
		if (rowID == null)
			return ROW_POSITION_INVALID;
		int falseBound = rows.size();
		int tryBound;
		int trueBound = -1;
		// Same bound invariant as in addRow(). After the loop, trueBound + 1 is the first position
		// whose rowID is not smaller than the one searched for. The scan below checks that
		// position for equality and skips rows without a rowID.
		while ((falseBound) - (trueBound) > 1) {
			tryBound = (falseBound + trueBound) / 2;
			if (rows.elementAt(tryBound).rowID() < rowID) {
				// in the upper part
				trueBound = tryBound;
			} else {
				// tryBound could be the boundary!
				falseBound = tryBound;
			}
		}

		for (int i = trueBound + 1; i < rows.size(); i++) {
			if (rows.elementAt(i).rowID() == null)
				// skip rows without rowID
				continue;
			if (rows.elementAt(i).rowID().longValue() == rowID.longValue())
				return i;
			if (rows.elementAt(i).rowID() > rowID) {
				// we went too far, did not find a rowID.
				return ROW_POSITION_INVALID;
			}
		}
		return ROW_POSITION_INVALID;
	}

	/**
	 * get the position of desired row identifier in the table with rowID given as
	 * String
	 * 
	 * @param rowID
	 * @return position of name in table 0-based or -1
	 */
	int rowPosition(String rowID) {
		Long rowIDint;
		try {
			// A rowID text that is not a number gives ROW_POSITION_INVALID.
			rowIDint = Long.parseLong(rowID);
		} catch (Exception e) {
			return ROW_POSITION_INVALID;
		}
		return rowPosition(rowIDint);
	}

	private int blobPosition(Long blobID) {
		if (blobID == null)
			return BLOB_POS_INVALID;

		String bidStr;
		long bid;
		Vector<CfgHandle> blobsCfg = blobBranch.getChildren();
		for (int i = 0; i < blobsCfg.size(); i++) {
			bidStr = blobsCfg.elementAt(i).stringValue();
			// An empty blob configuration value is read as blob ID 0.
			bid = bidStr.isEmpty() ? 0 : Long.parseLong(bidStr);
			if (blobID == bid) {
				return i;
			}
		}
		return BLOB_POS_INVALID;
	}

	/**
	 * get the table referenced by the link in the column at colPosition.
	 * 
	 * @param colPosition
	 * @return the table or null
	 */
	Table tableReferencedByLink(int colPosition) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if ((colPosition < 0) | (colPosition >= colHeadersCfg.size())) {
			return null;
		}
		return root.getTable(linkedTableName(colHeadersCfg.elementAt(colPosition).getName()));
	}

	/**
	 * Test whether colPosition is a valid column position for links.
	 * 
	 * @param colPosition
	 * @return
	 */
	boolean colIsLink(int colPosition) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		return (colPosition >= 0) && (colPosition < colHeadersCfg.size())
				&& ((Column) (colHeadersCfg.elementAt(colPosition).getConfiguredItem())).colIsLink();
	}

	/**
	 * get the configured index of the table at colPosition
	 * 
	 * @param colPosition
	 *            position including index offset of table
	 * @return null on out-of-bound, otherwise the index configuration item
	 */
	Index getIndex(int colPosition) {
		int indexPosition = colPosition - COL_POSITION_OFFSET_INDEX;
		Vector<CfgHandle> indicesCfg = indexBranch.getChildren();
		if ((indexPosition < 0) | (indexPosition >= indicesCfg.size()))
			return null;
		return (Index) (indicesCfg.elementAt(indexPosition).getConfiguredItem());
	}

	int getHistoryCapacity() {
		return historyCapacity;
	}

	/**
	 * list all columns with their labels and all indices with their expressions.
	 * 
	 * @return the valid locations of the table
	 */
	Vector<String> getValidLocations() {
		Vector<String> ret = new Vector<String>();
		// append all columns and labels
		for (CfgHandle ciCfg : colHeaderBranch.getChildren()) {
			ret.add(" . " + ciCfg.getName() + "    - label: " + ciCfg.getChild("label").stringValue());
		}

		// append all indices and expressions
		for (CfgHandle ciCfg : indexBranch.getChildren()) {
			ret.add(" . " + ciCfg.getName() + "    - expression: "
					+ ciCfg.getChild("expression").stringValue());
		}

		return ret;
	}

	/**
	 * getter for the column at colPosition, null if invalid.
	 * 
	 * @param colPosition
	 */
	private Column getColumn(int colPosition) {
		Vector<CfgHandle> colHeadersCfg = colHeaderBranch.getChildren();
		if ((colPosition < 0) | (colPosition >= colHeadersCfg.size()))
			return null;
		return (Column) colHeadersCfg.elementAt(colPosition).getConfiguredItem();
	}

	String getColumnName(int colPosition) {
		Column c = getColumn(colPosition);
		return (c == null) ? "" : c.cfg.getName();
	}

	Vector<Long> getBlobIDs() {
		Vector<Long> ret = new Vector<Long>();
		for (CfgHandle cfgB : blobBranch.getChildren()) {
			String bidStr = cfgB.stringValue();
			ret.add(Long.parseLong(bidStr));
		}
		return ret;
	}

	/**
	 * getter for the blob with this blob id. If there is none, the null blob of
	 * the root is returned.
	 * 
	 * @param blobID
	 * 
	 * @return the resolved blob 
	 */
	Blob getBlob(Long blobID) {
		// An unknown blob ID resolves to the root's null blob instead of the null from the
		// position lookup.
		Blob b = this.getBlob(blobPosition(blobID));
		if (b == null) 
			b = (Blob) root.getNullBlob();
		return b;
	}

	/**
	 * getter for the blob at the blob position, null if invalid.
	 * 
	 * @param blobPosition
	 */
	private Blob getBlob(int blobPosition) {
		Vector<CfgHandle> blobsCfg = blobBranch.getChildren();
		if ((blobPosition < 0) | (blobPosition >= blobsCfg.size()))
			return null;
		return (Blob) blobsCfg.elementAt(blobPosition).getConfiguredItem();
	}

	
	/**
	 * getter method for pending state.
	 * 
	 * @return
	 */
	boolean writePending() {
		return writePending;
	}

	UbRoot getRoot() {
		return root;
	}

	/**
	 * Test whether the application type is efa and the table has the first three
	 * columns namely "id", "validFrom", "invalidFrom".
	 * 
	 * @return true, if so
	 */
	private boolean hasEfaValidityDefinition() {
		// Efa validity handling needs the application type "efa" and the first three columns named
		// id, validFrom and invalidFrom in this order, ignoring case.
		return UbRoot.P.appType.c(root.nc).stringValue().equalsIgnoreCase("efa")
				&& (P.columns.c(nc).getChildCount() > 2)
				&& ((CfgHandle) (P.columns.c(nc).getChildren().elementAt(0))).getName().equalsIgnoreCase("id")
				&& ((CfgHandle) (P.columns.c(nc).getChildren().elementAt(1))).getName().equalsIgnoreCase("validFrom")
				&& ((CfgHandle) (P.columns.c(nc).getChildren().elementAt(2))).getName()
						.equalsIgnoreCase("invalidFrom");
	}

	/**
	 * get the String that identifies the table
	 * 
	 */
	public String toString() {
		return "org.garnomex.org.c.uBase.Table: " + cfg.getName();
	}

	// =====================================================================================
	// Implementing CfgItem
	// =====================================================================================

	/**
	 * Get the items which can be added to this item.
	 */
	public ItemFactory.Item[] getAddables() {
		return ((UBaseItem) cfg.getType()).getDefaultAddables();
	}

	/**
	 * Get the configuration of this table.
	 * 
	 * @return the configuration handle
	 */
	public CfgHandle getCfg() {
		return cfg;
	}

	/**
	 * Update derived fields after the configuration has been updated.
	 * 
	 * @return true, changes are always accepted.
	 * @param updated
	 *            the parameters that have been updated.
	 */
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// check for valid primary key first. It has to be one of the columns and
		// the column has to be one of the types integer or string.
		if (updated.contains(P.primaryKey.c(nc))) {
			String primaryKeyString = P.primaryKey.c(nc).stringValue();
			// The branch is read by its name, as this update may run before buildNativeSet sets colHeaderBranch.
			CfgHandle primaryKeyColCfg = P.columns.c(nc).getChild(primaryKeyString);
			// An empty primary key string, or one naming no column, means there is no primary key.
			hasPrimaryKey = !primaryKeyString.isEmpty() && (primaryKeyColCfg != null);
			if (hasPrimaryKey) {
				Column pkCol = (Column) primaryKeyColCfg.getConfiguredItem();
				DataType pkColDt = (pkCol == null) ? DataType.UNDEFINED : pkCol.getDataType();
				// Only STRING and INT columns can be primary keys. Otherwise hasPrimaryKey is
				// false while the configuration value stays.
				boolean pkErr = ((pkColDt != DataType.STRING) && (pkColDt != DataType.INT));
				if (pkErr) {
					cfg.getJack().showGuiMessage(GuiMessageType.UBASE_ERROR, "Table error message.",
							"Error in Table configuration. Primary key must be of data type string or integer. Key ignored.", this);
					hasPrimaryKey = false;
				}
			}
		}
		// only change history capacity on empty tables!
		if (updated.contains(P.historyCapacity.c(nc))) {
			// Existing entries are wrapped for the old capacity, or not wrapped at all without
			// history, so the capacity can only change while the table has no rows. The first
			// update of a new table lists it unchanged.
			if (!rows.isEmpty() && (historyCapacity != (int) P.historyCapacity.c(nc).longValue())) {
				cfg.getJack().showGuiMessage(GuiMessageType.UBASE_ERROR, "Table error message.",
						"Error in Table configuration. You are not allowed to change the history capacity on a non-empty table.", this);
			} else {
				historyCapacity = (int) P.historyCapacity.c(nc).longValue();
			}
		}
		return true;
	}

	/**
	 * notification of an item which has been added.
	 * 
	 * @param added
	 */
	public void onItemConfigAdded(CfgHandle added) {
		// nothing to do
	}

	// =====================================================================================
	// Implementing WithNativeSet
	// =====================================================================================
	/**
	 * build the native set of parameters.
	 */
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nc, P.values());
		cfg.setValueByString(cfg.getNativeDefault());
		P.tableViewCWs.c(nc).setUser(true);
		
		// link all important branches to their P-names
		colHeaderBranch = P.columns.c(nc);
		indexBranch = P.indices.c(nc);
		blobBranch = P.blobs.c(nc);
		colHeaderBranch.setValueByString(P.columns.name());
		indexBranch.setValueByString(P.indices.name());
		blobBranch.setValueByString(P.blobs.name());
		
		// set what can be added to each branch.
		((CfgBranch) colHeaderBranch.getConfiguredItem()).setAddables(new ItemFactory.Item[] {UBaseItem.COLUMN});
		((CfgBranch) indexBranch.getConfiguredItem()).setAddables(new ItemFactory.Item[] {UBaseItem.INDEX});
		((CfgBranch) blobBranch.getConfiguredItem()).setAddables(new ItemFactory.Item[] {UBaseItem.BLOB});
		
	}
	
	// =====================================================================================
	// Parameter handling
	// =====================================================================================
	/**
	 * The configuration parameter of a Table.
	 */
	private enum P implements CfgNativeParameter {

		// def-value
		lastModified("lastModified=$[DataType.dateTime:0,last time of modification of this table,2010-01-01 00:00:00]"),
		maxRowID("maxRowID=$[DataType.integer:0,maximum ID of all rows of this table,0,0,2000000]"),
		maxBlobID("maxBlobID=$[DataType.integer:0,maximum ID of all blobs of this table,0,0,2000000]"),
		historyCapacity("historyCapacity=$[DataType.integer:1,number of history entries (0 to use no history),0,0,100]"),
		primaryKey("primaryKey=$[DataType.string:1,primary key of table use name of culomn with key]"),
		defaultLookup("defaultLookup=$[DataType.string:0,rowID]"),
		tableDescription("tableDescription=$[DataType.string:0,an arbitrary descripion for documentation.]"),
		tableViewCWs("tableViewCWs=$[DataType.integer[]:0,width of columns of this table when displayed in table view,[]]"),
		columns("columns=$[ItemType.branch:1,columns]"),
		indices("indices=$[ItemType.branch:1,indices]"),
		blobs("blobs=$[ItemType.branch:1,blobs]");
		
		final String definition;

		/**
		 * The default constructor.
		 * 
		 * @param definition
		 *            of the parameter including the simple parameter dataType.
		 */
		P(String definition) {
			this.definition = definition;
		}

		/**
		 * The parameter definition.
		 */
		public String getDefinition() {
			return definition;
		}

		/**
		 * Get the handle to the configuration item of the parameter from the
		 * native configuration, by the ordinal of the parameter.
		 * 
		 * @param nativeCinfiguration
		 */
		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			// Lookup by ordinal: reordering, inserting or removing a constant changes which handle
			// every later parameter gets.
			return nativeCinfiguration[this.ordinal()];
		}
	}

	/**
	 * The column parameter of a Table.
	 */
	private enum Pcol implements CfgNativeParameter {

		// def-value
		label("label,labelText=$[DataType.string:0,label]"),
		hintText("hintText=$[DataType.string:0,hintText]"),
		accessRules("accessRules=$[DataType.integer[]:0,[]]"),
		modified("modified,lastLogStamp=$[DataType.integer:0,0]");
		
		final String definition;

		/**
		 * The default constructor.
		 * 
		 * @param definition
		 *            of the parameter including the simple parameter dataType.
		 */
		Pcol(String definition) {
			this.definition = definition;
		}

		/**
		 * The parameter definition.
		 */
		public String getDefinition() {
			return definition;
		}

		/**
		 * Get the handle to the configuration item of the parameter from the
		 * native configuration, by the ordinal of the parameter.
		 * 
		 * @param nativeCinfiguration
		 */
		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			return nativeCinfiguration[this.ordinal()];
		}
	}
	// --------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------

	/**
	 * A column of the table. Its configuration value is the data type. It keeps
	 * track of the indices registered to it.
	 */
	private class Column implements CfgItem, CfgItem.WithNativeSet {

		// the configuration of the column.
		final CfgHandle cfg;
		// the native set of the column.
		final CfgHandle[] nc;

		// the indices registered to this column.
		final Vector<Index> registeredIndices;
		/**
		 * implementing a counter for index registration.
		 */
		final Vector<Integer> registeredIndicesCount;

		/**
		 * the data type of the column, updated from its configuration value.
		 */
		DataType dataType = null;

		/**
		 * create caches, nullifies other variables
		 */
		Column(CfgHandle cfg) {
			this.cfg = cfg;
			nc = new CfgHandle[Pcol.values().length];
			registeredIndices = new Vector<Index>();
			registeredIndicesCount = new Vector<Integer>();
		}

		/**
		 * Update the table modification time stamp to match now!
		 */
		void recordChange() {
			// Column configuration, then the columns branch, then the table configuration.
			CfgItem cfgGrandParent = cfg.getParent().getParent().getConfiguredItem();
			Table parentTable = (cfgGrandParent instanceof Table) ? (Table) cfgGrandParent : null;
			if (parentTable != null)
				parentTable.recordChange();

		}

		/**
		 * Make former column configuration options transient.
		 */
		void fixFormerConfigOptions() {
			cfg.getChild("labelText").setTransient(true);
			cfg.getChild("modified").setTransient(true);
			cfg.getChild("lastLogStamp").setTransient(true);
			Pcol.hintText.c(nc).setTransient(true);
		}
		
		/**
		 * register / increase count of a given index.
		 * 
		 * @param rIndex
		 */
		void registerIndex(Index rIndex) {
			// An index can use a column several times. It is listed once, with a count:
			// registering it twice gives count 2, and it is removed only after two
			// deregistrations.
			for (int i = 0; i < registeredIndices.size(); i++) {
				if (registeredIndices.elementAt(i).equals(rIndex)) {
					registeredIndicesCount.set(i,1 + registeredIndicesCount.elementAt(i).intValue());
					return;
				}
			}
			registeredIndices.add(rIndex);
			registeredIndicesCount.add(1);
		}

		/**
		 * deregister / decrease count of a given index.
		 * 
		 * @param rIndex
		 */
		void deregisterIndex(Index rIndex) {
			for (int i = 0; i < registeredIndices.size(); i++) {
				if (rIndex.equals(registeredIndices.elementAt(i))) {
					if (registeredIndicesCount.elementAt(i) <= 1) {
						registeredIndices.remove(i);
						registeredIndicesCount.remove(i);
					} else {
						registeredIndicesCount.set(i, registeredIndicesCount.elementAt(i).intValue() - 1);
					}
					return;
				}
			}
		}

		DataType getDataType() {
			return dataType;
		}

		Vector<Index> getRegisteredIndices() {
			return registeredIndices;
		}

		/**
		 * The label defaults to the column name.
		 */
		String getLabelText() {
			if (Pcol.label.c(nc).isNativeDefault())
				return cfg.getName();
			else
				return Pcol.label.c(nc).stringValue();
		}

		String getHintText() {
			return "data base table '" + Table.this.getName() + "'";
		}

		String getCompiledHtml() {
			// get the column name and, if it is a link, also link to the
			// according table
			String colCompiledHtml;
			// A link to a missing table is shown in bold red. A valid link points to the anchor
			// "#Table_<name>".
			if (colIsLink() && !root.isTableName(linkedTableName(cfg.getName())))
				// error: link doesn't point to a valid table
				colCompiledHtml = "<font color=\"#C00000\"><b>" + cfg.getName() + "</b></font>";
			else if (colIsLink()) {
				String tableName = linkedTableName(cfg.getName());
				colCompiledHtml = "<a href=\"#Table_" + tableName + "\">" + cfg.getName() + "</a>";
			} else
				colCompiledHtml = "<font color=\"#008080\">" + cfg.getName() + "</font>";
			colCompiledHtml = colCompiledHtml + " [" + dataType + "]: Label \""
					+ Pcol.label.c(nc).stringValue() + "\"." + "<br>\n";
			// any description?
			if (!cfg.getComment(0).isEmpty())
				colCompiledHtml = colCompiledHtml + cfg.getComment(2);
			return colCompiledHtml;
		}

		/**
		 * test for a link from column name.
		 * 
		 * @return
		 */
		boolean colIsLink() {
			return isLink(cfg.getName());
		}

		// =====================================================================================
		// Implementing CfgItem
		// =====================================================================================

		/**
		 * Get the configuration of this column.
		 * 
		 * @return the configuration handle
		 */
		public CfgHandle getCfg() {
			return cfg;
		}

		/**
		 * Update the data type after the configuration has been updated.
		 * 
		 * @return true, changes are always accepted.
		 * @param updated
		 *            the parameters that have been updated.
		 */
		public boolean updateItem(ArrayList<CfgHandle> updated) {
			if (updated.contains(cfg)) {
				// The column value names a data type. An unknown name sets UNDEFINED, and every
				// change of the value is recorded as a table change.
				ItemFactory.Item type = ItemFactory.getInstance().getElement(cfg.stringValue());
				if ((type != null) && (type instanceof DataType))
					dataType = (DataType) type;
				else
					dataType = DataType.UNDEFINED;
				// inform the parent table about a change
				recordChange();
			}
			return true;
		}

		// =====================================================================================
		// Implementing WithNativeSet
		// =====================================================================================
		/**
		 * build the native set of parameters.
		 */
		public void buildNativeSet() {
			cfg.buildNativeConfiguration(nc, Pcol.values());
			cfg.setValueByString(cfg.getNativeDefault());
			
			fixFormerConfigOptions();
		}
	}

	// --------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------

	private class Row {

		final Table parentTable;
		final Vector<Object> data;
		final Long rowIDlong;
		// status: ROW_STATUS_DEFAULT, ROW_STATUS_RESTORED or ROW_STATUS_DELETED
		char statusChar;

		// user and time of the last change of the row
		short changedBy;
		long changedAt;
		// the validity range is only used for EFA, when the Table has Columns
		// named id | validFrom | invalidFrom at beginning.
		long invalidFrom;

		Vector<Integer> accessRules;
		
		/**
		 * row ctor.
		 * 
		 * @param parentTable
		 *            the table containing this row
		 * @param rowStr
		 *            the data of the row as single String
		 * @param socket
		 *            with the current user and time of change
		 */
		Row(Table parentTable, String rowStr, Socket socket) {
			this.parentTable = parentTable;
			this.statusChar = ROW_STATUS_DEFAULT;
			this.data = new Vector<Object>();
			// Row data start as one null per column, so setObjectToRow() can use set() at any
			// column position.
			for (int i = 0; i < this.parentTable.getWidth(); i++)
				this.data.add(null);

			this.changedAt = socket.getChangedAt();
			this.changedBy = socket.getUserID();
			this.invalidFrom = Long.MIN_VALUE;
			this.accessRules = new Vector<Integer>();
			if ((rowStr != null) && (!rowStr.isEmpty())) {
				String[] tmpStr;
				tmpStr = splitDescriptor(rowStr);
				// With a descriptor, the rowID is read from it. Otherwise the next rowID is
				// maxRowID + 1, e.g. maxRowID 41 gives rowID 42.
				if (!tmpStr[0].isEmpty()) {
					rowIDlong = loadDesc(tmpStr[0]);
				} else {
					parentTable.incMaxRowID();
					rowIDlong = parentTable.getMaxRowID();
				}
				parentTable.setMaxRowID(rowIDlong);
				this.loadData(tmpStr[1], socket);
			} else {
				parentTable.incMaxRowID();
				rowIDlong = parentTable.getMaxRowID();
			}
			// mark the table as changed
			this.parentTable.recordChange();
		}

		/**
		 * Split a row string into descriptor and data at the "\\d" separator.
		 * 
		 * @param rowStr
		 * @return
		 */
		String[] splitDescriptor(String rowStr) {
			// The separator is the two characters backslash and 'd'. "17;tag;[]\da;b" splits into
			// "17;tag;[]" and "a;b". A string without the separator is all data.
			int dPos = rowStr.indexOf("\\d");
			if (dPos < 0) {
				return new String[] { "", rowStr };
			} else {
				return new String[] { rowStr.substring(0, dPos),
						rowStr.substring(dPos + 2) };
			}
		}

		/**
		 * Handle time stamps of older formats: a plain value above 1100000000 is
		 * used as change time, smaller ones are replaced by the log stamp offset.
		 * 
		 * @param timestamp
		 */
		private void fixPreviousTimeStampFormats(String timestamp) {
			try {
				long tsl = Long.parseLong(timestamp);
				if (tsl > 1100000000L) {
					changedAt = tsl;
				} else {
					changedAt = root.logStampOffset();
				}
				changedBy = 0;
			} catch (Exception e) {
			}
		}

		/**
		 * For efa validity row management: set the invalid from field, if it's newer
		 * than any other previous one.
		 * 
		 * @param invalidForm
		 */
		private void setInvalidFrom(long invalidForm) {
			// invalidFrom only ever moves to a later instant.
			if (invalidForm > this.invalidFrom) {
				this.invalidFrom = invalidForm;
			}
		}

		// =======================================================================================================================
		// ======================== row management ===========================================
		// =======================================================================================================================
		/**
		 * read the row descriptor: the rowID with an optional status character,
		 * the history tag of the last change and the access rules, separated by
		 * ';'.
		 * 
		 * @param desc
		 *            the row descriptor
		 * @return the row identifier read.
		 */
		Long loadDesc(String desc) {
			assert (desc != null);
			// Descriptor fields, separated by ';': the rowID with an optional status character,
			// the change stamp, then the access rules.
			String[] elements = UFormatter.splitSet(desc, ';');

			statusChar = ROW_STATUS_DEFAULT;
			// the first element is the row identifier
			String rowIDstr = elements[0];
			assert rowIDstr.length() > 0;
			Long rowIDloaded;
			// A rowID with a trailing status character, e.g. "17x", gives rowID 17 with status
			// deleted.
			if (UFormatter.isInteger(rowIDstr))
				rowIDloaded = UFormatter.toInteger(rowIDstr);
			else {
				// the rowID is followed by a status character
				rowIDloaded = UFormatter.toInteger(rowIDstr.substring(0, rowIDstr.length() - 1));
				statusChar = rowIDstr.charAt(rowIDstr.length() - 1);
			}
			// the second element - if it exists - is the change time stamp
			// of the row.
			if (elements.length > 1) {
				String timestamp = elements[1];
				// A changedAt of 0 marks a stamp in an older format.
				changedAt = ObjectWithHistory.getChangedAt(timestamp, root.logStampOffset());
				changedBy = ObjectWithHistory.getChangedBy(timestamp);
				// 0 means outdated format
				if (changedAt == 0)
					fixPreviousTimeStampFormats(timestamp);
			} else {
				// no stamp, take the current instant.
				changedAt = System.currentTimeMillis();
				changedBy = 0;
			}
			// access rules 
			if (elements.length > 2)
				accessRules = (Vector<Integer>) UFormatter.parse(elements[2], DataType.INT_VECTOR);
			else
				accessRules = new Vector<Integer>();
			
			return rowIDloaded;
		}

		/**
		 * Test whether the row entry contains a history.
		 **/
		boolean hasHistory(String entry) {
			// An entry with history starts with the DEL character (0x7F) followed by 'h'.
			return entry.startsWith("\u007fh");
		}

		/**
		 * Delete all rows whose end of validity is in the past.
		 */
		void efaDeleteInvalidRows(Socket socket) {
			if (!hasEfaValidityDefinition) return;
			long now = System.currentTimeMillis();
			int rowPos = 0;
			for (Row r : rows) {
				if ((r.statusChar != ROW_STATUS_DELETED) && (r.invalidFrom < now)) {
					deleteRow(rowPos, socket);
				}
			}
		}
		
		// ====================================================================================================
		// ==================== data access ========================================
		// ====================================================================================================

		/**
		 * Set the socket change time to the validFrom value and the invalidFrom of
		 * the row from the efa row data, if both are given.
		 * 
		 * @param rowData
		 * @param socket
		 * @return the change time of the socket before the adjustment.
		 */
		private long efaAdjustSocketTimeAndRowValidity(String rowData, Socket socket) {
			long socketChangedAt = socket.getChangedAt();
			String[] entries = UFormatter.splitSet(rowData, ';');
			if ((entries == null) || (entries.length < 3) || (entries[1] == null) || (entries[2] == null) 
					|| entries[1].isEmpty() || entries[2].isEmpty() ) {
				// no validity data, nothing to adjust.
				return socketChangedAt;
			}
			Object entry;
			long validity;
			int hc;
			// parse the validFrom and invalidFrom entries. If they have a
			// history, the current value is used.
			for (int j = 1; j < 3; j++) {
				// Columns 1 and 2 hold validFrom and invalidFrom (see hasEfaValidityDefinition()).
				// An entry with history contributes its current value.
				DataType dt = this.parentTable.getColumnDataType(j);
				hc = parentTable.historyCapacity;
				entry = hasHistory(entries[j]) 
					? ObjectWithHistory.parseWithHistory(entries[j], dt, hc, root.logStampOffset()) 
					: UFormatter.parse(entries[j],
						this.parentTable.getColumnDataType(j));
				validity = (entry instanceof ObjectWithHistory) 
					? (long) ((ObjectWithHistory) entry).getValue(0) : 
					(long) entry;
				if (j == 1)
					// use the validFrom data as next time for the socket.
					socket.setChangedAt(validity);
				else  
					// mark the invalidFrom for the row  
					setInvalidFrom(validity);
			}
			return socketChangedAt;
		}

		/**
		 * Read the row data from the data String.
		 * 
		 * @param rowData
		 *            the data String to read
		 * @param socket
		 *            under which the response has to be returned
		 * @return the number of entries in the input String, if anything was
		 *         written, else 0.
		 */
		int loadData(String rowData, Socket socket) {
			Object entry;
			int w = this.parentTable.getWidth();
			String[] entries = UFormatter.splitSet(rowData, ';');
			if (entries == null)
				return 0;
			// if there is not enough data given, accept this
			if (entries.length < w)
				w = entries.length;
			
			boolean changed = false;
			for (int j = 0; j < w; j++) {
				DataType dt = this.parentTable.getColumnDataType(j); 
				int hc = parentTable.historyCapacity;
				entry = hasHistory(entries[j]) 
					? ObjectWithHistory.parseWithHistory(entries[j], dt, hc, root.logStampOffset()) 
					: UFormatter.parse(entries[j],
							this.parentTable.getColumnDataType(j));
				boolean emptyString = ((dt == DataType.STRING) && (entry != null) 
						&& !hasHistory(entries[j]) && (entry instanceof String) && ((String) entry).isEmpty());

				// with history, each entry is wrapped into an object with history
				if (parentTable.hasHistory()) {
					// In a table with history every written entry becomes an ObjectWithHistory. A
					// null or empty string entry is stored as a history entry with a null value,
					// stamped with the row's change user and time.
					boolean noEntryValue = (entry == null) || emptyString; 
					if (noEntryValue) {
						ObjectWithHistory entryWh = new ObjectWithHistory(hc);
						entryWh.put(null, dt, changedBy, changedAt);
						entry = entryWh;
					} else if (! (entry instanceof ObjectWithHistory)) {
						ObjectWithHistory entryWh = new ObjectWithHistory(hc);
						entryWh.put(entry, dt, changedBy, changedAt);
						entry = entryWh;
					}
				}
				// A null entry is not written, so it leaves the existing value in place.
				if (entry != null)
					changed = writeEntryWithoutIndexUpdate(j, entry, socket) || changed;
			}

			// Returns the count of input entries if anything was written, else 0.
			if (changed)
				return entries.length;
			else
				return 0;
		}

		/**
		 * put a row string, with or without descriptor, to the row.
		 * 
		 * @param rowStr
		 *            with semicola separating the fields
		 * @param socket
		 * @return whether anything changed
		 */
		boolean putRow(String rowStr, Socket socket) {
			boolean ret;
			if (rowStr != null) {
				String[] tmpStr;
				tmpStr = splitDescriptor(rowStr);
				// With a descriptor, status, change stamp and access rules are reloaded from it
				// too.
				if (!tmpStr[0].isEmpty() && (tmpStr.length > 0)) {
					loadDesc(tmpStr[0]);
					ret = loadData(tmpStr[1], socket) > 0;
				} else 
					ret = loadData(tmpStr[1], socket) > 0;
			} else 
				ret =  false;
			// A change is recorded only if something was written.
			if (ret)
				parentTable.recordChange();
			return ret;
		}
		
		/**
		 * Get the row identifier from a row.
		 * 
		 * @return the row identifier as Long
		 */
		Long rowID() {
			return rowIDlong;
		}

		/**
		 * get the status of the row as text
		 * 
		 * @return a String containing "ok", "restored" or "deleted" based on statusChar.
		 */
		String getStatus() {
			switch (statusChar) {
			case ROW_STATUS_RESTORED:
				return "restored";
			case ROW_STATUS_DELETED:
				return "deleted";
			default:
				return "ok";
			}
		}

		/**
		 * set the status to one of ROW_STATUS_RESTORED or ROW_STATUS_DELETED, or
		 * ROW_STATUS_DEFAULT.
		 * 
		 * @param statusChar
		 */
		void setStatus(char statusChar) {
			this.statusChar = statusChar;
		}

		/**
		 * get the descriptor String of the row consisting of the rowID with the
		 * status character (if not default), the history tag of the last change
		 * and the access rules, separated by semicola.
		 * 
		 * @return as single String
		 */
		String getRowDescStr() {
			String ars = UFormatter.format(accessRules, DataType.INT_VECTOR);
			// The default status is not written. A normal row descriptor starts with the plain
			// rowID, e.g. "17;...", a deleted one with "17x;...".
			String statusStr = (statusChar == ROW_STATUS_DEFAULT) ? "" : ("" + statusChar);
			return rowIDlong + statusStr + ";" + ObjectWithHistory.getHistoryTag(changedAt, changedBy, root.logStampOffset())
					+ ";" + ars;
		}

		/**
		 * get the data String of the row, with entries delimited by semicola
		 * 
		 * @return as single String
		 */
		String getRowDataStr() {
			int w = parentTable.getWidth();
			String rowDataStr = "";

			for (int j = 0; j < w; j++) {
				DataType tmpDT = parentTable.getColumnDataType(j);
				Object tmpObj = data.elementAt(j);
				// A single value whose stamp is within 500 ms of the row's change time and from
				// the same user is written as a plain value. E.g. row changedAt 10000 and value at
				// 10300 gives a plain value; at 10600 the history is written. loadData() wraps a
				// plain value again with the row stamp.
				boolean formatWithHistory = (tmpObj instanceof ObjectWithHistory);
				if (formatWithHistory) {
					ObjectWithHistory owh = (ObjectWithHistory) tmpObj;
					// if the owh object has only one value matching the
					// row timestamp and user, it is written as plain value.
					formatWithHistory = (owh.getSize() != 1) || (Math.abs(owh.getChangedAt(0) - changedAt) > 500)
							|| (owh.getChangedBy(0) != changedBy);
				}
				if (!formatWithHistory) {
					// plain object
					rowDataStr += UFormatter.format(tmpObj, tmpDT, "lst") + ";";
				} else {
					ObjectWithHistory owh = (ObjectWithHistory) tmpObj;
					// object with history
					rowDataStr += owh.getHistoryString(tmpDT, root.logStampOffset()) + ";";
				}
			}
			if (rowDataStr.isEmpty())
				return "";
			return rowDataStr.substring(0, rowDataStr.length() - ";".length());
		}

		/**
		 * get both identifier and data String of the row.
		 * 
		 * @return
		 */
		String getRowStr() {
			// Inverse of splitDescriptor(): descriptor, "\d", data.
			return getRowDescStr() + "\\d" + getRowDataStr();
		}

		/**
		 * appends an entry to the row data.
		 * 
		 * @param inObj
		 */
		void addEntry(Object inObj) {
			data.add(inObj);
		}

		/**
		 * insert an entry to the row data just before colPosition, or append it,
		 * if the position is out of range.
		 * 
		 * @param inObj
		 * @param colPosition
		 */
		void insertEntry(Object inObj, int colPosition) {
			// Out-of-range positions append the entry, which keeps the row width.
			if ((colPosition >= data.size()) | (colPosition < 0))
				data.add(inObj);
			else
				data.insertElementAt(inObj, colPosition);
		}

		/**
		 * Sets an object into the row, adding it to the history, if the table has
		 * one.
		 * 
		 * @param inObj
		 */
		@SuppressWarnings("unchecked")
		void setObjectToRow(int colPosition, Object inObj, Socket socket) {
			Object existingEntry = data.get(colPosition);
			ObjectWithHistory newEntry;
			if (parentTable.hasHistory()) {
				DataType dt = parentTable.getColumnDataType(colPosition);
				// An existing plain value is first wrapped into a history, stamped with user 0 and
				// the current time, before the new value is added.
				if (existingEntry != null) {
					if (existingEntry instanceof ObjectWithHistory)
						newEntry = (ObjectWithHistory) existingEntry;
					else {
						newEntry = new ObjectWithHistory(parentTable.historyCapacity);
						newEntry.put(existingEntry, dt, (short) 0, System.currentTimeMillis());						
					}
					// An incoming ObjectWithHistory replaces the entry as a whole and is not added
					// to it.
					if (inObj instanceof ObjectWithHistory)
						newEntry = (ObjectWithHistory) inObj;
					else
						newEntry.put(inObj, dt, socket.getUserID(), socket.getChangedAt());					
				} else if (inObj instanceof ObjectWithHistory)
					newEntry = (ObjectWithHistory) inObj;
				else {
					newEntry = new ObjectWithHistory(parentTable.historyCapacity);
					newEntry.put(inObj, dt, socket.getUserID(), socket.getChangedAt());
				}
				data.set(colPosition, newEntry);

			} else {
				data.set(colPosition, inObj);
			}
		}
		
		/**
		 * Sets the data into the row and updates the given indices.
		 * 
		 * @param colPosition
		 * @param inObj
		 * @param rowPosition
		 * @param indicesRegistered
		 * @param socket
		 */
		void writeEntry(int colPosition, Object inObj, int rowPosition, Vector<Index> indicesRegistered,
				Socket socket) {
			if ((colPosition >= data.size()) | (colPosition < 0))
				return;
			setObjectToRow(colPosition, inObj, socket);
			// Indices are updated by the rowID at rowPosition, so rowPosition must be this row's
			// position.
			if ((indicesRegistered != null) && (indicesRegistered.size() > 0)) {
				for (int i = 0; i < indicesRegistered.size(); i++) {
					indicesRegistered.elementAt(i).update(parentTable.getRowID(rowPosition), parentTable, socket);
				}
			}
			parentTable.recordChange();
		}

		/**
		 * Sets the data into the row without index update. An existing primary key
		 * value is not overwritten.
		 * 
		 * @param colPosition
		 * @param inObj
		 * @return whether the entry was written
		 */
		@SuppressWarnings("unchecked")
		boolean writeEntryWithoutIndexUpdate(int colPosition, Object inObj, Socket socket) {
			// Once set, a primary key cell is never overwritten by this method.
			if (colPosition < data.size() && (colPosition >= 0)
					&& !(parentTable.hasPrimaryKey && (colPosition == parentTable.primaryKeyColPosition)
							&& (data.elementAt(colPosition) != null))) {
				setObjectToRow(colPosition, inObj, socket);
				parentTable.recordChange();
				return true;
			} else
				return false;
		}

		/**
		 * Converts the entry at colPosition to the new data type without index
		 * update. An existing primary key value is not converted.
		 * 
		 * @param colPosition
		 * @param oldDataType
		 * @param newDataType
		 */
		void changeDataTypeWithoutIndexUpdate(int colPosition, DataType oldDataType, DataType newDataType,
				Socket socket) {
			if (colPosition < data.size() && (colPosition >= 0)
					&& !(parentTable.hasPrimaryKey && (colPosition == parentTable.primaryKeyColPosition)
							&& (data.elementAt(colPosition) != null))) {
				// The raw stored entry is converted.
				setObjectToRow(colPosition,
						UFormatter.convertDataType(data.elementAt(colPosition), oldDataType, newDataType), socket);
				parentTable.recordChange();
			}
		}

		/**
		 * Removes the data from the row in a column, adjusting subsequent columns.
		 * 
		 * @param colPosition
		 */
		void removeEntry(int colPosition) {
			if ((colPosition >= data.size()) | (colPosition < 0))
				return;
			// Removing the entry shifts the later entries of the row one position down.
			data.remove(colPosition);
			parentTable.recordChange();
		}

		/**
		 * Gets the data from a column. If the table has a history and withHistory
		 * is false, only the current value is returned.
		 * 
		 * @param colPosition
		 * @return the raw data entry
		 */
		Object getEntry(int colPosition, boolean withHistory) {
			if ((colPosition < 0) | (colPosition >= data.size()))
				return null;
			if (data.elementAt(colPosition) == null)
				return null;
			// In a table with history every non-null entry is an ObjectWithHistory. Value 0 is the
			// current one.
			if (parentTable.hasHistory() && !withHistory) {
					return ((ObjectWithHistory) data.elementAt(colPosition)).getValue(0);
			} else
				return data.elementAt(colPosition);
		}

		/**
		 * Gets the data from a column at a given time. If the table has a history,
		 * the historic value of that time is returned.
		 * 
		 * @param colPosition
		 * @param ofTime
		 *            the time of the value, 0 for the current value.
		 * @return the raw data entry
		 */
		Object getEntry(int colPosition, long ofTime) {
			if ((colPosition < 0) | (colPosition >= data.size()))
				return null;
			// ofTime 0 means the current value.
			if (ofTime == 0)
				return getEntry(colPosition, false);
			if (!parentTable.hasHistory()) {
				// Without history the stored value is returned for any time.
				return data.elementAt(colPosition);
			} else
				return ((ObjectWithHistory) data.elementAt(colPosition)).historicValue(ofTime);
		}
	}
}
