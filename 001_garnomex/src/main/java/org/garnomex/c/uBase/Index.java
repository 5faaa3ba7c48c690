package org.garnomex.c.uBase;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UCompare;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The implementation of the table base index. The tables, which can be used in
 * as many programming languages as possible, have been designed to reflect a
 * EXCEL table that is enhanced by typing, indexing, and scripting. An index
 * itself builds a list of values of its column. Each value can be returned by
 * position. Each value has a vector of row IDs, which has all table rows with
 * that value. Through this, a list of values published by the index is
 * established. <br/>
 * Indexes are essential to find the right column or rows in tables. An index
 * type "description" contains a computation between column values for
 * designating the index value for this row. For the key columns, the "index
 * type description" contains the reference to the column ID. A combined index
 * is computed from concatenated values of the columns or through other
 * computation.
 */
public class Index implements CfgItem, CfgItem.WithNativeSet {

	/**
	 * The constant order fixes each parameter's slot in nc, because c() reads nc by ordinal and nc
	 * is sized and filled from P.values().
	 */
	private enum P implements CfgHandle.CfgNativeParameter {
		labelText("labelText=$[DataType.string:0,labelText]"), expression("expression=$[UBaseItem.expression:1,\"<expression not set>\"]");

		final String definition;

		P(String definition) {
			this.definition = definition;
		}

		public String getDefinition() {
			return definition;
		}

		public CfgHandle c(CfgHandle[] nativeCinfiguration) {
			return nativeCinfiguration[ordinal()];
		}
	};

	private final CfgHandle cfg;
	/**
	 * the native configuration handle
	 */
	private final CfgHandle[] nc;
	/**
	 * the name of the index, copied from cfg handle or set in constructor. Used to
	 * prevent "null" errors in all exception messages in case the index could not
	 * be correctly created
	 */
	private final String name;
	/**
	 * the table, this index belongs to, set in the constructor
	 */
	private final Table parentTable;

	/******************************
	 * the index description
	 ******************************/

	/**
	 * the index expression, which is the real product of all configuration
	 * parameters
	 */
	private Expression indExprn;

	/**
	 * the columns this index is registered at
	 */
	private boolean[] colsRegistered;

	/**
	 * the data type used for displaying values in the web and base layer
	 */
	private DataType dataType = DataType.UNDEFINED;

	/**
	 * the HTML oriented compiled description line
	 */
	private String compiledHtml;

	/******************************
	 * indexes
	 ******************************/

	/**
	 * value vector. Contains the raw values, as they are in the table
	 */
	private Vector<Object> indexObj;

	/**
	 * lexical string vector, if data type is "string". Used for detecting
	 * strings with the same literal, but having diverse string formats and for
	 * case insensitive search
	 */
	private Vector<String> indexLex;

	/**
	 * vector of row vectors (type Long) matching the value position. If a
	 * string is found, is is mandatory to check, if the lexical values
	 * correspond. Only with this, it is assured that all found entries have
	 * identical lexical value.
	 */
	private Vector<Vector<Long>> indexRowP;

	/**
	 * reverse lookup vector ordered by the (Long) rowIDs
	 */
	private Vector<Long> revIndRowID;

	/**
	 * reverse lookup vectors with the objects, i.e. the latest value the index
	 * had after the table rowID was inserted or updated. The lexical
	 * representation can be computed, if required.
	 */
	private Vector<Object> revIndIndObj;

	/**
	 * the immediate size of the Index
	 */
	private int size = 0;

	// ///////////////////////////////////////////////////////////////////////
	// building, change handling etc. //
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Constructor for creating a new, empty index with a configurationHandle
	 * holding the parameter settings. The index is filled later, e.g. on
	 * reading the file into the Table.
	 * 
	 * @param cfg      the configuration Handle which identifies the parameter
	 *                 values
	 */
	Index(CfgHandle cfg) {
		this.cfg = cfg;
		nc = new CfgHandle[P.values().length];
		// The owning table is looked up one and two levels up the configuration tree. parentTable
		// stays null when neither ancestor is a Table, which is why most messages below check it
		// first.
		CfgItem cfgParent = cfg.getParent() == null ? null : cfg.getParent().getConfiguredItem();
		CfgItem cfgGrandParent = (cfgParent == null) || (cfg.getParent().getParent() == null) ? null : cfg
				.getParent().getParent().getConfiguredItem();
		// The grandparent is tested first, so it wins when both parent and grandparent are tables.
		parentTable = (cfgGrandParent instanceof Table) ? (Table) cfgGrandParent
				: (cfgParent instanceof Table) ? (Table) cfgParent : null;
		name = cfg.getName();
	}

	/**
	 * Constructor for index generation after appending rows to a table loaded
	 * from file during import.
	 * 
	 * @param rowPoss         vector of row positions in the table to add to the
	 *                        entry of the index
	 * @param indexExpression the index expression
	 * @param parentTable     the table which is the parent of this index
	 * @param socket          the socket which requested the creation (current user)
	 */
	Index(Vector<Integer> rowPoss, String indexExpression, Table parentTable, Socket socket) {
		cfg = parentTable.getCfg().configureChild(UBaseItem.INDEX.getTypeName(), UBaseItem.INDEX, null);
		nc = new CfgHandle[P.values().length];
		name = cfg.getName();
		this.parentTable = parentTable;
		// The native set must exist before the expression is set, since initOrUpdateExprn writes
		// through P.expression.c(nc).
		buildNativeSet();
		// create the new expression
		CfgHandle cfgIndExprn = cfg.createChild(name, UBaseItem.EXPRESSION.getDefaultDefinition(), null);
		indExprn = (Expression) cfgIndExprn.getConfiguredItem();
		// This already builds the index over every table row. The build(rowPoss) call after it
		// re-initialises all vectors, so only the listed rows remain indexed.
		initOrUpdateExprn(indexExpression, null);
		updateCompiledHtml();
		build(rowPoss, socket);
	}

	// ////////////////////////////////////////////////////////////////
	// some services //
	// ////////////////////////////////////////////////////////////////

	/**
	 * Finds the index where to insert a value into a vector of rows. This is
	 * also available for inserting a row if sorting should be done by the rowID
	 * key(!)
	 * 
	 * @param rowIDs the sorted rowIDs
	 * @param rowID  the comparedTo value to find a section containing it
	 * @return the position of the first rowID not smaller than rowID, or
	 *         rowIDs.size() if there is none or rowID is null.
	 */
	private static int rowIDinsertAt(Vector<Long> rowIDs, Long rowID) {
		// Binary search over rowIDs, which must be sorted ascending. Returns a value in 0..size,
		// never negative. Example: for [3, 7, 9], rowID 7 gives 1, 8 gives 2 and 10 gives 3.
		int size = rowIDs.size();
		if (rowID == null)
			return size;
		// Invariant: every element at or below trueBound is smaller than rowID, and every element
		// at or above falseBound is not. The loop ends when the two bounds are adjacent.
		int trueBound = -1, falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1) {
			// While the bounds differ by more than one, the midpoint lies in 0..size-1, so
			// elementAt never leaves the vector.
			int tryBound = (falseBound + trueBound) / 2;
			if (rowIDs.elementAt(tryBound) < rowID) {
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		return trueBound + 1;
	}

	/**
	 * recursive call to parent table change record
	 * 
	 * @param parentTable the table to record change for
	 */
	private void recordChange(Table parentTable) {
		parentTable.recordChange();
	}

	/**
	 * @return the expression for this index
	 */
	Expression getExpression() {
		return indExprn;
	}

	// ////////////////////////////////////////////////////////////////
	// expression maintenance //
	// ////////////////////////////////////////////////////////////////

	/**
	 * Initializes the translation of the index expression.
	 * 
	 * @param expressionStr the new expression string for the index
	 * @param socket        the current socket or null if this is not relevant
	 */
	void initOrUpdateExprn(String expressionStr, Socket socket) {
		// An empty string leaves the current expression, column registrations and index content
		// unchanged.
		if (expressionStr.isEmpty()) {
			return;
		}
		// the columns used before, as registered. The expression may have been compiled anew
		// already, when its parameter was set.
		boolean[] colsUsedOld = colsRegistered;
		indExprn.getCfg().stringValue();
		// convert to expression
		indExprn.setSources(null, parentTable);
		// The parameter is set back to its native default before the new string is set, so the new
		// value is never written on top of the previous expression.
		P.expression.c(nc).setValueByString(P.expression.c(nc).getNativeDefault());
		P.expression.c(nc).setValueByString(expressionStr);
		dataType = indExprn.getDataType();
		// A self-referencing expression is replaced by an error string literal, and the data type
		// is read again because the replacement has a type of its own.
		if (indExprn.indexUsed(this)) {
			indExprn.getCfg().setValueByString("\"Error: recursion not allowed. Index expression is referencing to itself\"");
			dataType = indExprn.getDataType();
		}
		// register or de-register the columns used
		boolean[] colsUsedNew = indExprn.getColumnsUsed();
		// Only differences are registered or de-registered. If there is no previous column list,
		// every column used now is registered.
		for (int i = 0; i < colsUsedNew.length; i++) {
			if ((colsUsedOld != null) && (i < colsUsedOld.length)) {
				if (colsUsedNew[i] & !colsUsedOld[i]) {
					parentTable.registerIndex(i, this);
				} else if (colsUsedOld[i] & !colsUsedNew[i]) {
					parentTable.deregisterIndex(i, this);
				}
			} else if (colsUsedNew[i]) {
				parentTable.registerIndex(i, this);
			}
		}
		colsRegistered = colsUsedNew.clone();
		// The data type may have changed, so the whole index is rebuilt over all rows of the
		// parent table.
		build(parentTable, socket);
	}

	/**
	 * Updates the HTML representation of the expression. Used for provisioning
	 * web instances.
	 */
	private void updateCompiledHtml() {
		compiledHtml = "<font color=\"#008080\">" + cfg.getName() + "</font>" + " [" + dataType + "]: Label \""
				+ P.labelText.c(nc).stringValue() + "\"" + ". Expression: " + indExprn.getCompiledHtml() + "<br>\n";
		if (!cfg.getComment(0).isEmpty()) {
			compiledHtml += cfg.getComment(2);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// build and rebuild //
	// ////////////////////////////////////////////////////////////////
	/**
	 * Initializes the ID vectors of the index.
	 */
	private void initVectors() {

		indexObj = new Vector<Object>();
		// indexLex exists only if dataType is STRING when the vectors are created. Code that reads
		// indexLex therefore relies on dataType being settled before this call.
		if (dataType == DataType.STRING)
			indexLex = new Vector<String>();
		indexRowP = new Vector<Vector<Long>>();
		revIndRowID = new Vector<Long>();
		revIndIndObj = new Vector<Object>();
	}

	/**
	 * Builds the full index for all rows of the parent table.
	 * 
	 * @param socket the socket for dynamic extension
	 */
	void build(Socket socket) {
		build(parentTable, socket);
	}

	/**
	 * Builds the index.
	 * 
	 * @param table  the table to work with
	 * @param socket the socket for dynamic extension
	 */
	private void build(Table table, Socket socket) {
		// The sources, the configuration update and the data type have to be settled before
		// initVectors, because the data type decides whether indexLex is created.
		indExprn.setSources(null, table);
		cfg.getJack().updater().update(indExprn.getCfg());
		dataType = indExprn.getDataType();
		initVectors();
		size = 0;
		// Rows are inserted as true inserts, so each rowID receives a new reverse lookup entry.
		for (int i = 0; i < table.getHeight(); i++) {
			insert(i, table, false, socket);
		}
	}

	/**
	 * Builds the index based on a list of row positions.
	 * 
	 * @param rowPoss the row positions in the parent table
	 * @param socket  the socket for dynamic extension
	 */
	private void build(Vector<Integer> rowPoss, Socket socket) {
		initVectors();
		size = 0;
		for (int i = 0; i < rowPoss.size(); i++) {
			insert(rowPoss.elementAt(i), parentTable, false, socket);
		}
	}

	/**
	 * Does the update of the reverse lookup index. In case the rowID is not
	 * there, this index ignores the request.
	 * 
	 * @param rowID  the row ID. Must be != null, but is not checked here.
	 * @param indObj the related value object
	 */
	private void updateReverseLookup(Long rowID, Object indObj) {
		// A result equal to size means the rowID is greater than every stored rowID.
		int rowIDupdateAt = rowIDinsertAt(revIndRowID, rowID);
		if (rowIDupdateAt == revIndRowID.size()) {
			String tmp = "'null'";
			if (rowID != null)
				tmp = Long.toString(rowID);
			if (parentTable != null) {
				Jack jack = parentTable.getCfg().getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"updateReverseLookup for " + name + ". - unmatched rowID: " + tmp, this);
			}
			return;
		}
		// Only the stored value changes. revIndRowID is untouched, so its sort order is kept.
		revIndIndObj.setElementAt(indObj, rowIDupdateAt);
	}

	/**
	 * Does the insert of the reverse lookup index. In case this rowID is
	 * already there, this index ignores the request.
	 * 
	 * @param rowID                a non-null row ID
	 * @param indObj               the related value object
	 * @param updateReverseLockkup if true, this is an "update", otherwise it is
	 *                             a "true insert"
	 */
	private void insertReverseLookup(Long rowID, Object indObj, boolean updateReverseLockkup) {
		// revIndRowID and revIndIndObj are parallel and sorted by rowID. Every insert and remove
		// touches both at the same position.
		int rowIDinsertAt = rowIDinsertAt(revIndRowID, rowID);
		if (updateReverseLockkup) {
			boolean wrongPositionAndInRangeForUpdate = ((rowIDinsertAt < 0) | (rowIDinsertAt >= revIndRowID.size()));
			if (wrongPositionAndInRangeForUpdate
					&& (rowID.longValue() == revIndRowID.elementAt(rowIDinsertAt).longValue())
					&& (parentTable != null)) {
				// unrecognized row ID to update
				Jack jack = parentTable.getCfg().getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"update reverse lookup for " + name + ". - unmatched rowID for update: "
								+ Long.toString(rowID) + ", rowIDinsertAt: " + Integer.toString(rowIDinsertAt)
								+ ", tableRowID@insertAt: " + Long.toString(revIndRowID.elementAt(rowIDinsertAt)),
						this);
				return;
			}
			revIndIndObj.setElementAt(indObj, rowIDinsertAt);
		} else {
			boolean wrongPositionAndInRangeForInsert = ((rowIDinsertAt >= 0) & (rowIDinsertAt < revIndRowID.size()));
			if (wrongPositionAndInRangeForInsert
					&& (rowID.longValue() == revIndRowID.elementAt(rowIDinsertAt).longValue())
					&& (parentTable != null)) {
				// duplicate rowID
				Jack jack = parentTable.getCfg().getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"insert reverse lookup for " + name + ". - duplicate rowID: " + Long.toString(rowID)
								+ ", rowIDinsertAt: " + Integer.toString(rowIDinsertAt) + ", tableRowID@insertAt: "
								+ Long.toString(revIndRowID.elementAt(rowIDinsertAt)),
						this);
				return;
			}
			// Inserting at the search position keeps revIndRowID ascending.
			revIndRowID.insertElementAt(rowID, rowIDinsertAt);
			// consider inserting null
			revIndIndObj.insertElementAt(indObj, rowIDinsertAt);
		}
	}

	/**
	 * Removes the reverse lookup entry of a row ID.
	 * 
	 * @param rowID the row ID to remove
	 */
	private void removeReverseLookup(Long rowID) {
		int rowIDremoveAt = rowIDinsertAt(revIndRowID, rowID);
		if (rowIDremoveAt < 0) {
			String tmp = "'null'";
			if (rowID != null)
				tmp = Long.toString(rowID);
			if (parentTable != null) {
				Jack jack = parentTable.getCfg().getJack();
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"removeReverseLookup for " + name + ". - unmatched rowID: " + tmp, this);
			}
			return;
		}
		// Both reverse lookup vectors shrink together to stay parallel.
		revIndRowID.remove(rowIDremoveAt);
		revIndIndObj.remove(rowIDremoveAt);
	}

	/**
	 * Several cases are treated: <br>
	 * - the vector of row IDs is empty => create index entry and append table
	 * row index <br>
	 * - low range or high range: the value is the same as an outer index entry
	 * (basically "smaller than" or "bigger than". => // insert before or after
	 * range element <br>
	 * - general/not found: there is not such an entry yet, so create a new
	 * index <br>
	 * - general/found: the value is in principle already there, so just append
	 * the table row ID <br>
	 * Note 1: NULL might be a legitimate key value, since ID keys or SOFT
	 * combined keys <br>
	 * Note 2: For all reverse lookup test, in case the requested index rowID
	 * value is not equal to the rowID value at the computed position, a new
	 * reverse lookup entry must be generated at that position, even at position
	 * == revIndRowID.size(). Otherwise, a reverse lookup entry (searched by
	 * rowID) would be returned wrong indObj or lex values.
	 * 
	 * @param table            the reference to the table
	 * @param tableRowPosition the position of the row in the table
	 * @param socket           the current socket or null
	 */
	void insert(Table table, int tableRowPosition, Socket socket) {
		if (this.indexObj == null) {
			Jack jack = table.getCfg().getJack();
			jack.showGuiMessage(
					Jack.GuiMessageType.UBASE_INFO,
					"Index information.",
					"Index " + name
							+ ": failed to insert. Maybe index wrongly defined in descriptor.(Table: "
							+ table.getName() + ", tableRowPosition: " + tableRowPosition + ")", this);
		}
		// The insert goes ahead even after the message is shown.
		insert(tableRowPosition, table, false, socket);
	}

	/**
	 * Method for both presenting an insert and an update. The insert of the new
	 * record must have been made before into the table.
	 *
	 * @param tableRowPosition    the position of the record in the table to
	 *                            insert
	 * @param table               the parent table
	 * @param updateReverseLookup will be set to true, if this is an update.
	 *                            Otherwise, this is a real, new insert
	 */
	private int insert(int tableRowPosition, Table table, boolean updateReverseLookup, Socket socket) {
		// An out-of-range position or a missing expression returns -1 and leaves size and all
		// vectors unchanged.
		if (((tableRowPosition < 0) | (tableRowPosition >= table.getHeight())) | (indExprn == null)) {
			return -1;
		}
		Long rowID = table.getRowID(tableRowPosition);
		// compute the index value - as object and in lexical form
		Object objToInsert = indExprn.computeExprn(tableRowPosition, socket).o();
		// String values are matched on their lexical form in lower case, so values that differ
		// only in format or case share one entry. The cast needs the expression to produce a
		// String whenever dataType is STRING.
		String lexToInsert = (dataType == DataType.STRING) ? UFormatter.toLexical((String) objToInsert).toLowerCase()
				: null;

		// compute index position and insert into the structure
		int indexRowPosition = insertAt(objToInsert, lexToInsert);
		Vector<Long> newRowIDs = new Vector<Long>();
		newRowIDs.add(rowID);
		if (indexRowPosition == indexObj.size()) {
			// insert behind the last element
			indexObj.add(objToInsert);
			if (indexLex != null) {
				indexLex.add(lexToInsert);
			}
			indexRowP.add(newRowIDs);

			insertReverseLookup(rowID, objToInsert, updateReverseLookup);
		} else {
			if (indexObj.elementAt(indexRowPosition) == null) {
				/*
				 * an insert of an index into a vector which contains leading
				 * null values. This can be either the value "null" or any other
				 * value.
				 */
				if (objToInsert != null) {
					// some other value instead of just nulls
					indexObj.insertElementAt(objToInsert, indexRowPosition);
					if (indexLex != null) {
						indexLex.insertElementAt(lexToInsert, indexRowPosition);
					}
					indexRowP.insertElementAt(newRowIDs, indexRowPosition);
					insertReverseLookup(rowID, objToInsert, updateReverseLookup);

				} else {
					// just another null value
					indexRowP.elementAt(indexRowPosition).add(rowID);
					insertReverseLookup(rowID, null, updateReverseLookup);
				}
			} else if (!indexObj.elementAt(indexRowPosition).equals(objToInsert)) {
				// insert a new ordered element (this cannot be null!)
				indexObj.insertElementAt(objToInsert, indexRowPosition);
				if (indexLex != null) {
					indexLex.insertElementAt(lexToInsert, indexRowPosition);
				}
				indexRowP.insertElementAt(newRowIDs, indexRowPosition);
				insertReverseLookup(rowID, objToInsert, updateReverseLookup);
			} else {
				// append to ordered element => normal case for table with ids
				indexRowP.elementAt(indexRowPosition).add(rowID);
				insertReverseLookup(rowID, objToInsert, updateReverseLookup);
			}

		}
		// size counts indexed rows, not distinct values. Example: rows with values a, a, b give
		// indexObj.size() 2 and size 3.
		size++;
		return indexRowPosition;
	}

	/**
	 * Remove the record from the index. Operates only on rowIDs, as the
	 * row[position] does not exist any longer in the table. The data base
	 * (Table) has the ID vector already modified.
	 * 
	 * @param table the table with the parent reference to get the row
	 * @param rowID the rowID to use as a reference for finding the table record.
	 */

	void remove(Table table, Long rowID) {
		remove(table, rowID, false);
	}

	/**
	 * Cf. remove(Long), but allows to keep the reverse lookup structure. This
	 * is required for update of table records.
	 * 
	 * @param table            the table with the parent reference to get the row
	 * @param rowID            the rowID to use as a reference for finding the
	 *                         table record.
	 * @param keepReverseIndex set true for updates
	 * @return the row position
	 */
	private int remove(Table table, Long rowID, boolean keepReverseIndex) {
		// using the reverse lookup to find the index value
		int removeAt = rowIDinsertAt(revIndRowID, rowID);
		Jack jack = table.getCfg().getJack();
		if (removeAt < 0) {
			if (parentTable != null) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"Failed to remove unmatched rowID: " + Long.toString(rowID), this);
			}
			return -1;
		}
		if (removeAt >= revIndRowID.size()) {
			if (parentTable != null) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"Failed to remove previously removed rowID: " + Long.toString(rowID), this);
			}
			return -1;
		}
		// The search returns the nearest position even when the rowID is absent, so an exact match
		// is required before anything is removed.
		if (revIndRowID.elementAt(removeAt).longValue() != rowID.longValue()) {
			if (parentTable != null) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Index information.",
						"Failed to remove unmatched rowID: " + Long.toString(rowID) + " closest match with: "
								+ Long.toString(revIndRowID.elementAt(removeAt)), this);
			}
			return -1;
		}

		// The row is no longer in the table, so the value is taken from the reverse lookup rather
		// than recomputed.
		Object objToRemove = revIndIndObj.elementAt(removeAt);
		String lexToRemove = (dataType == DataType.STRING) ? UFormatter.toLexical((String) objToRemove).toLowerCase()
				: null;
		// remove from index
		int indexRowPosition = insertAt(objToRemove, lexToRemove);
		// A null value can resolve to the position just after a trailing null entry. In that case
		// the position steps back onto the null entry.
		if ((objToRemove == null) && (indexRowPosition == indexObj.size())
				&& (indexObj.lastElement() == null)) {
			// stepping back in case of null values
			indexRowPosition--;
		}
		Vector<Long> irp = indexRowP.elementAt(indexRowPosition);
		for (int i = 0; i < irp.size(); i++) {
			if (irp.elementAt(i).longValue() == rowID.longValue()) {
				irp.remove(i);
				// When the last row of a value goes, the value is removed from all parallel
				// vectors at once.
				if (irp.size() == 0) {
					indexObj.remove(indexRowPosition);
					if (indexLex != null) {
						indexLex.remove(indexRowPosition);
					}
					indexRowP.remove(indexRowPosition);
				}
				// Updates keep the reverse entry, so the following insert with the update flag
				// overwrites its value instead of adding a second entry.
				if (!keepReverseIndex) {
					removeReverseLookup(rowID);
				}
				size--;
				return indexRowPosition;
			}
		}
		if (parentTable != null) {
			String tmp = "#ERROR: Error removing index rowID in " + name + ". Unmatched rowID: "
					+ Long.toString(rowID) + ". objToRemove: " + objToRemove + ". Identified indexRowPosition: "
					+ Integer.toString(indexRowPosition) + ". Vector of rowIDs at indexRowPosition: " + indexRowP;
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Index information.", tmp, this);
		}
		return -1;
	}

	/**
	 * Precondition: the actual table "row" has the correct value transmitted.
	 * 
	 * @param rowID:    the rowID of the record do update
	 * @param table:    the (parent) table
	 * @param socket:   the current socket or null
	 */
	void update(Long rowID, Table table, Socket socket) {

		// remove ordering in structure with complex entries as lists
		int indexRowPosition = remove(table, rowID, true);
		Jack jack = table.getCfg().getJack();
		if (indexRowPosition < 0) {
			// this should actually never happen!
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Index information.", "Failed updating index. "
					+ name + ". Unmatched rowID: " + Long.toString(rowID), this);
			return;
		}

		// re-insert into structure with the new values and update the reverse
		// lookup
		int tableRowPosition = table.rowPosition(rowID);
		indexRowPosition = insert(tableRowPosition, table, true, socket);
		if (indexRowPosition < 0) {
			// this should actually never happen from a logical point of view
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Index information.",
					"Failed updating index. " + name + ". Can't insert after remove. rowID: "
							+ Long.toString(rowID), this);
			return;
		}
		// supplement the reverse lookup with the object (non-lexical value!)
		updateReverseLookup(rowID, indexObj.elementAt(indexRowPosition));
	}

	/**
	 * Find the proper index at which a new value has to be inserted into the
	 * two-dimensional structure. If the value is already present, the index of
	 * the existing object is returned.
	 * 
	 * @param comparedTo          the object to compare to
	 * @param comparedToLex       if a string, the lexical representation of
	 *                            comparedTo
	 * @return the insert position
	 */

	private int insertAt(Object comparedTo, String comparedToLex) {
		// Same bound scheme as rowIDinsertAt. Elements passing the condition-3 comparison come
		// first, and the result is the first position where it fails, in 0..size. Found values
		// return their own position. indexObj must stay ordered by this same comparison.
		int size = indexObj.size();
		int trueBound = -1, falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1) {
			int tryBound = (falseBound + trueBound) / 2;
			if (dataType == DataType.STRING) {
				if (UCompare.compareStrings((String) indexObj.elementAt(tryBound),
						indexLex.elementAt(tryBound), 3, (String) comparedTo,
						comparedToLex)) {
					trueBound = tryBound;
				} else {
					falseBound = tryBound;
				}
			} else {
				if (UCompare.compare(indexObj.elementAt(tryBound), 3,
						comparedTo, dataType)) {
					trueBound = tryBound;
				} else {
					falseBound = tryBound;
				}
			}
		}
		return trueBound + 1;
	}

	/**
	 * Gets the count of entries with identical values for that ordered list.
	 * The startAt value must exist, in order to make this search work. I.e.
	 * startAt < indexLex.elementCount() must be true.
	 *
	 *        example: startAt = 1, comparedToLex = "B" a b B b return 1 =>
	 *        count comparedToLex == startAt
	 *
	 *        example: startAt = 1, comparedToLex = "b" a b B b return 2 => count
	 *        comparedToLex == startAt, startAt + 1
	 *
	 * @param comparedToLex: the value to be found in this match list
	 * @param startAt        the position to start 
	 * @return > 0: count of identical values; negative: for non-string types
	 */
	private int lexicalMatchCount(String comparedToLex, int startAt) {
		// Returns -1 for non-string types or an out-of-range startAt, and 0 if the entry at
		// startAt differs.
		if (dataType != DataType.STRING)
			return -1; // operation not allowed for non-string types
		if ((startAt < 0) | (startAt >= indexLex.size()))
			return -1; // not-existing startAt value
		int count = 0;
		while (startAt + count < indexLex.size()) {
			if (indexLex.elementAt(startAt + count).equals(comparedToLex)) {
				count++;
			} else {
				return count;
			}
		}
		return count;
	}

	/**
	 * Returns a list of objects according to the condition upon the condition
	 * value. The meaning of the return vector depends on the parameter
	 * "pivotOnly".
	 *
	 * @param comparedTo the reference value against which to compare all index
	 *                   values
	 * @param cond       the condition
	 * @param skipFirst  the start of the output
	 * @param maxCount   the maximum count of output entries. Without a sensible
	 *                   maxCount here, filtering of the data is not possible
	 *                   through templet processing. In that case, a
	 *                   discouraged/forbidden generic java is required.
	 * @param forward    true if the range has to be considered by ascending
	 *                   indices
	 * @param returnRowPos true: returned values are table rowPositions,
	 *                   otherwise they are index objects
	 * @param pivotOnly  the setting for Cond.COND_NE
	 *                   <ul>
	 *                   <li>pivotOnly == false: cond == Cond.COND_NE: return all
	 *                   except rowsID vector with the same size as the index. For
	 *                   general conditions (not COND_NE), although there always
	 *                   will be only one pivot available, the vector
	 *                   nethertheless lists the rows under all conditions.</li>
	 *                   <li>pivotOnly == true: cond == Cond.COND_NE: return all
	 *                   except rowsID vector with the same size as the pivot
	 *                   vector, so only one element (on Vector<Object>that is)</li>
	 *                   </ul>
	 * @return the output vector
	 */
	private Vector<Object> find(Object comparedTo, int cond, int skipFirst, int maxCount, boolean forward,
			boolean returnRowPos, boolean pivotOnly) {

		// error case
		if ((cond < 0) | (cond > 5)) {
			// further checks are not required, since cond is covered
			return null;
		}
		// error case
		if ((cond == 1) & (dataType != DataType.STRING)) {
			return null;
		}
		// error case
		if (((cond == 5) | (cond == 4))
				& (!((dataType == DataType.STRING) | dataType.isVector()))) {
			return null;
		}

		Vector<Object> set = new Vector<Object>();
		// size counts rows, so the check is against the number of rows, not values.
		if (skipFirst >= this.size)
			return set;

		// definition of the search anchor
		String comparedToLex = null;
		int equalCount = 0;
		int intervalStart;
		if (dataType == DataType.STRING) {
			comparedToLex = UFormatter.toLexical((String) comparedTo).toLowerCase();
			intervalStart = insertAt(comparedTo, comparedToLex);
			equalCount = lexicalMatchCount(comparedToLex, intervalStart);
		} else {
			intervalStart = insertAt(comparedTo, null);
			while ((intervalStart + equalCount < indexObj.size())
					&& indexObj.elementAt(intervalStart + equalCount).equals(comparedTo)) {
				equalCount++;
			}
		}

		// definition of the search range
		int size = indexObj.size();
		int lowerBound = 0, upperBound = 0;
		boolean selectAll = true; // the range is in general valid, except for
									// the conditions 1, 4 and 5
		if (cond == 0) {
			lowerBound = intervalStart;
			upperBound = intervalStart + equalCount;
		} else if (cond == 3) {
			lowerBound = 0;
			upperBound = intervalStart;
		} else if (cond == 2) {
			lowerBound = intervalStart + equalCount;
			upperBound = size;
		} else if (cond == 5) {
			lowerBound = intervalStart;
			upperBound = size;
			selectAll = false;
		} else if ((cond == 1) | (cond == 4)) {
			lowerBound = 0;
			upperBound = size;
			selectAll = false;
		}

		// the loop for filling the set
		int c = 0;
		int i = lowerBound;
		// Rows passed over by skipFirst are counted in c, so the limit is maxCount + skipFirst.
		while ((i < upperBound) & (c < maxCount + skipFirst)) {
			// Walks the same range backwards when forward is false. Example: lowerBound 2 and
			// upperBound 5 give k = 4, 3, 2.
			int k = forward ? i : upperBound - 1 - (i - lowerBound);
			Object compareIndValue;
			Object compareRefValue;
			// String indexes compare lower-case lexical forms, which makes the test case
			// insensitive.
			if (indexLex == null) {
				// compare to objects in data type representation
				compareIndValue = indexObj.elementAt(k);
				compareRefValue = comparedTo;
			} else {
				// compare to objects in lexical representation
				compareIndValue = indexLex.elementAt(k);
				compareRefValue = comparedToLex;
			}
			// during the whole lower bound to upper bound range, ACCEPT ALL
			if (selectAll || UCompare.compare(compareIndValue, dataType, cond, compareRefValue,
					dataType)) {
				// Without pivotOnly, a value counts once per row. Example: a value with three rows
				// yields three entries.
				int addForThisIndexElement = pivotOnly ? 1 : indexRowP.elementAt(k).size();
				// Caps the last group so c never exceeds maxCount + skipFirst. Example: maxCount
				// 5, skipFirst 2, c 5 and a group of 4 rows gives 2 more.
				if (c + addForThisIndexElement > maxCount + skipFirst) {
					addForThisIndexElement = (maxCount + skipFirst) - c;
				}
				for (int j = 0; j < addForThisIndexElement; j++) {
					if (returnRowPos && (c >= skipFirst)) {
						if (forward) {
							int tableRowPos = parentTable.rowPosition(indexRowP.elementAt(k)
									.elementAt(j));
							set.add(Integer.valueOf(tableRowPos));
						} else {
							// pick rows in reverse order
							int tableRowPos = parentTable.rowPosition(indexRowP.elementAt(k).elementAt(
									indexRowP.elementAt(k).size() - j - 1));
							set.add(Integer.valueOf(tableRowPos));
						}
					} else {
						set.add(indexObj.elementAt(k));
					}
					c++;
				}
			}
			i++;
		}
		return set;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// configuration //
	// /////////////////////////////////////////////////////////////////////////////////
	/**
	 * @return the dataType
	 */
	DataType getDataType() {
		return dataType;
	}

	/**
	 * @return the compiledHtml
	 */
	String getCompiledHtml() {
		return compiledHtml;
	}

	/**
	 * @return the name
	 */
	String getName() {
		return name;
	}

	/**
	 * @return the label text for the index
	 */
	String getLabelText() {
		// Falls back to the configuration name while the label is still at its native default.
		if (P.labelText.c(nc).isNativeDefault())
			return cfg.getName();
		return P.labelText.c(nc).stringValue();
	}

	String getExpressionStr() {
		return indExprn.getCfg().stringValue();
	}

	/**
	 * Returns the value of the Index expression at the tableRowPosition.
	 * 
	 * @param tableRowPosition the position of the row in the table
	 * @param socket           the socket, e.g. required for translation during
	 *                         import
	 * @return value of the index expression as an objects <br>
	 *         pre: index expression set and evaluated at compile time
	 */

	TypeDoublet getValue(int tableRowPosition, Socket socket) {
		return new TypeDoublet(dataType, indExprn.computeExprn(tableRowPosition, socket).o());
	}

	/**
	 * @param value         the value of the index
	 * @return the row position of the table, or -1 if the value is not found
	 */
	int getFirstTableRowPosition(Object value) {
		String lx = "";
		if (dataType == DataType.STRING)
			lx = UFormatter.toLexical((String) value).toLowerCase();
		// For non-string types the lexical argument is not used by insertAt.
		int insertAt = insertAt(value, lx);
		if (insertAt >= indexObj.size())
			return -1;

		int rowPos = parentTable.rowPosition(indexRowP.elementAt(insertAt).firstElement());
		// The search position may hold a different value, so condition 0 must hold before the
		// first row of that group is returned.
		if (UCompare.compare(value, 0, indexObj.elementAt(insertAt), getDataType()))
			return rowPos;
		else
			return -1;
	}

	/**
	 * Looks up the table row positions for all rowIDs of the index.
	 * 
	 * @param table the table to look the row positions up in
	 * @return the row positions, grouped and ordered like the index values
	 */
	Vector<Vector<Integer>> getSortedRowPositions(Table table) {
		Vector<Vector<Integer>> sortedRowP = new Vector<Vector<Integer>>();
		// Groups follow index value order, and each group lists its rows in the order they were
		// inserted.
		for (Vector<Long> anIndexRowP : indexRowP) {
			Vector<Integer> srp = new Vector<Integer>();
			sortedRowP.add(srp);
			for (Long rowID : anIndexRowP) {
				srp.add(table.rowPosition(rowID));
			}
		}
		return sortedRowP;
	}

	// //////////////////////////////////////////////////////////////
	//// interface CfgItem ////
	// //////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.Index: " + indExprn.getExpression();
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Only an expression change rebuilds the index. A label change does not, and the result is
		// always true.
		boolean success = true;
		if (updated.contains(P.expression.c(nc))) {
			initOrUpdateExprn(P.expression.c(nc).stringValue(), null);
			updateCompiledHtml();
			// the Index function was changed, record the change at the table
			recordChange(parentTable);
		}
		return success;
	}

	// /////////////////////////////////////////////////////////////////////
	// interface CfgItem.WithNativeSet //
	// /////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void buildNativeSet() {
		// indExprn can only be read after the native configuration exists.
		cfg.buildNativeConfiguration(nc, P.values());
		cfg.setValueByString(cfg.getNativeDefault());
		indExprn = (Expression) P.expression.c(nc).getConfiguredItem();
		// The vectors are created with the data type current at this point, so indexLex only
		// exists if that type is already STRING.
		initVectors();
	}

}
