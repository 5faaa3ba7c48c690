package org.garnomex.c.uBase;

import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A Location is a tool for database access. It is a serial of column names divided
 * by ".", starting at a given table. Each link column is followed into the table it
 * refers to, where the next column name is looked up. Special locations are "$blob"
 * and "$row". A trailing element starting with "$t_" selects the state of the value
 * at the given time.
 * 
 * Several locations and "[]" terms can be combined to a locator, divided by ":".
 */
class Location {

	private final Vector<Integer> colRefs = new Vector<Integer>();
	private final Vector<Table> tableRefs = new Vector<Table>();

	private final String locationString;
	private final DataType dataType;
	private boolean isBlob;
	private boolean isRow;
	private boolean isValid;
	private long ofTime; // time of the requested state: 0 for the latest, 1 for all
							// records of the history

	/**
	 * Check whether the character is fulfilling the location subfield rule.
	 * 
	 * @param c
	 * @return true, if it is possible to start a location substring with this sign.
	 */
	private static boolean isFirstLocationChar(char c) {
		// '~' is accepted as a first character besides identifier characters; '$' is not, so
		// "$blob" and "$row" need their own checks in isLocation.
		return UFormatter.isFirstIdentifierChar(c) | (c == '~');
	}

	/**
	 * Check whether the character is fulfilling the location subfield rule.
	 * 
	 * @param c
	 * @return true, if it is possible to be part of a location substring.
	 */
	static boolean isConsecLocationChar(char c) {
		// Digits, '.' and '$' may follow but not start an element string, so "a.$t_x" passes while
		// "$t_x" on its own fails.
		return isFirstLocationChar(c) | (c >= '0' & c <= '9') | ((c == '.') | (c == '$'));
	}

	/**
	 * Check ,whether a string can parsed as location, i.e. a serial of
	 * elements divided by ".".
	 * 
	 * @param checkThis
	 *            string to check
	 * @return true, if all characters fit the location rules
	 */
	static boolean isLocation(String checkThis) {
		if (checkThis.isEmpty())
			return false;
		if (checkThis.equalsIgnoreCase("$blob"))
			return true;
		if (checkThis.equalsIgnoreCase("$row"))
			return true;
		if (!isFirstLocationChar(checkThis.charAt(0)))
			return false;
		for (int i = 1; i < checkThis.length(); i++) {
			if (!isConsecLocationChar(checkThis.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Check, whether the string contains only valid location elements. Each element
	 * must be valid location substring or a "[]" term.
	 * 
	 * @param checkThis
	 *            string to check
	 * @return true, if all parts can become a location or a derived version
	 */
	static boolean isLocator(String checkThis) {
		if (checkThis.isEmpty())
			return false;
		if (checkThis.equalsIgnoreCase("$blob"))
			return true;
		if (checkThis.equalsIgnoreCase("$row"))
			return true;
		String[] locs = parseLocator(checkThis);
		for (String l : locs) {
			// Bracketed terms pass without checking their content; an empty element, as from
			// "a::b", fails isLocation.
			if ( !isLocation(l) && !(l.startsWith("[") && l.endsWith("]")))
				return false;
		}
		return true;
	}

	/**
	 * Split a locator into its locations at the ":" sign. The ":" sign however also
	 * occurs within the location brackets. So this must be ignored. Hence the ":"
	 * sign splitting is not as unique as expected. 
	 * 
	 * @param ls
	 *            locator string
	 * @return array of locations
	 */
	static String[] parseLocator(String ls) {
		if (ls == null )
			return null;
		if (ls.equalsIgnoreCase("$blob")) 
			return new String[] { "$blob" };
		if (ls.equalsIgnoreCase("$row"))
			return new String[] { "$row" };
		// simple case without location iterators ? Simple split works.
		if (!ls.contains("[")) {
			return ls.split(":");
		}
		// oops. No, do a string crack.
		Vector<String> vls = new Vector<String>();
		char[] lsc = ls.toCharArray();
		boolean inExpr = false;
		String location = "";
		for (char c : lsc) {
			// inExpr turns on at '[' and off at ']', so a ':' between them stays in the element:
			// "a.b:[x:y]:c" gives "a.b", "[x:y]" and "c". Brackets do not nest; the first ']' ends
			// the term.
			inExpr = (inExpr | (c == '[')) & (c != ']');
			if (c == ':' & !inExpr) {
				vls.add(location);
				location = "";
			} else {
				location += c;
			}
		}
		// A trailing ':' adds no empty last element, but two adjacent ':' outside brackets still
		// yield an empty one.
		if (!location.isEmpty())
			vls.add(location);
		// done. Return it as array of locations.
		String[] ret = new String[vls.size()];
		int i = 0;
		for (String s : vls) {
			ret[i] = s;
			i++;
		}
		return ret;
	}

	/**
	 * Creates a Location from a String. Link columns are followed into the tables
	 * they refer to.
	 * 
	 * @param tableSetter
	 *            the root table of the data access
	 * @param locationStringSetter
	 *            the location string, column names divided by "."
	 */
	Location(Table tableSetter, String locationStringSetter) {
		locationString = locationStringSetter;

		String[] columnsS = locationString.split("\\.");
		Table currentTable = tableSetter;
		int i = 0;
		for (String cols : columnsS) {
			// find the column
			int currentColPos = currentTable.colPosition(cols);
			if (currentColPos == -1) {
				colRefs.add(currentColPos);
				tableRefs.add(currentTable);
				isValid = true;
				isBlob = false;
				isRow = false;
			} else if (currentColPos >= 0) {
				colRefs.add(currentColPos);
				tableRefs.add(currentTable);
				isValid = true;
				isBlob = false;
				isRow = false;
			} else if (i == 0 && columnsS.length == 1 && cols.equalsIgnoreCase("$blob")) {
				isValid = true;
				isBlob = true;
				isRow = false;
			} else if (i == 0 && columnsS.length == 1 && cols.equalsIgnoreCase("$row")) {
				isValid = true;
				isBlob = false;
				isRow = true;
			} else if (!cols.startsWith("$")) {
				isValid = false;
				isBlob = false;
				isRow = false;
			}
			// i counts the non-'$' elements walked, so after the loop columnsS[i] is the element
			// following the last resolved column.
			if (!cols.startsWith("$"))
				i += 1;
			// The walk goes on only through a link column whose target table exists. For
			// "owner.name.$t_x", owner links on, name ends the walk with i = 2, and "$t_x" is read
			// below.
			if (currentColPos >= 0 && currentTable.colIsLink(currentColPos)
					&& currentTable.tableReferencedByLink(currentColPos) != null)
				currentTable = currentTable.tableReferencedByLink(currentColPos);
			else
				break;
		}

		ofTime = 0;
		// With no resolved column, as for "$blob", "$row" or an unknown first name, the type is
		// UNDEFINED.
		if (tableRefs.size() == 0)
			dataType = DataType.UNDEFINED;
		else
			dataType = tableRefs.lastElement().getColumnDataType(colRefs.lastElement());
		// Only a '$' element right after the last resolved column is taken as a time selector;
		// "$t_" is cut off and the rest goes to UbRoot.timeInMillis.
		if (i < columnsS.length && columnsS[i].startsWith("$") && !isBlob && !isRow) {
			if (columnsS[i].startsWith("$t_")) {
				ofTime = UbRoot.timeInMillis(columnsS[i].substring(3));
				isBlob = false;
				isRow = false;
			}
		}

	}

	/**
	 * Retrieve the value from the Location. If the socket is set, the current mode
	 * is read and the "with history" flag looked up. If set and the Location is
	 * pointing at an OWH the value of all elements of the history are returned. The
	 * history values are returned with the proper time instead of the standard call
	 * for all times.
	 * 
	 * @param rowPosition
	 * @param socket
	 * @return null, if the Location cannot be followed to a value.
	 */
	TypeDoublet getValue(int rowPosition, Socket socket) {
		// Blob, row and invalid locations yield no value.
		if (isBlob | isRow | !isValid)
			return null;
		// check the mode for the "with history" flag, but only if there is no
		// allTimes flag here.
		boolean withHistory = (ofTime == 1L) || (ofTime == 0 && socket != null && (socket.getMode() & 2) > 0);
		// Only linked paths whose root table keeps history take this branch; each change of the
		// first link column is resolved separately.
		if (withHistory && colRefs.size() > 1 && tableRefs.elementAt(0).hasHistory()) {
			TypeDoublet td = tableRefs.elementAt(0).getEntry(colRefs.elementAt(0), rowPosition, socket, 0L);
			TypeDoublet.ObjectWithHistory owh = td.owh();
			TypeDoublet.ObjectWithHistory owhRet = new TypeDoublet.ObjectWithHistory(tableRefs.elementAt(0).getHistoryCapacity());
			DataType dt = DataType.UNDEFINED; 
			long ofTimeSaved = ofTime;
			for (int i = owh.getSize() - 1; i >= 0; i--) {
				// ofTime is set to each change time so the recursive call follows the link as it
				// stood then; that call re-enters this branch only if a change time is 0 or 1.
				ofTime = owh.getChangedAt(i);
				TypeDoublet tdOfTime = getValue( rowPosition, socket);
				// dt ends as the type of the last resolved state; an empty history leaves it
				// UNDEFINED.
				dt = tdOfTime.t();
				owhRet.put(tdOfTime.o(), dt, owh.getChangedBy(i),
					     owh.getChangedAt(i));
			} 
			// The field is restored to its previous time selector after the loop.
			ofTime = ofTimeSaved;
			return new TypeDoublet(dt, owhRet);
		}
		// first follow any link to another table
		boolean rrpIsVector = false;
		// could also be a vector. There may be several links to the requested
		// target table. Hence vector.
		Vector<Long> resolvedRowPositionV = new Vector<Long>();
		// One start row; link columns holding vectors of row IDs fan this out into several rows of
		// the next table.
		resolvedRowPositionV.add(Long.valueOf(rowPosition));
		for (int i = 0; i < colRefs.size() - 1; i++) {
			int colPos = colRefs.elementAt(i);
			Vector<Long> rowIDsOfLinkV = new Vector<Long>();
			Long rowIDofLinkL;
			for (Long rrp : resolvedRowPositionV) {
				TypeDoublet td = tableRefs.elementAt(i).getEntry(colPos, rrp.intValue(),
						socket, ofTime);
				// An INT entry is one row ID; any other type is taken as a Vector<Long> of row
				// IDs, and a null vector adds none.
				if (td.t() == DataType.INT) {
					rowIDofLinkL = (Long) td.o();
					rowIDsOfLinkV.add(rowIDofLinkL);
				} else {
					rrpIsVector = true;
					@SuppressWarnings({ "unchecked" })
					Vector<Long> v = (Vector<Long>) td.o();
					if (v != null)
						rowIDsOfLinkV.addAll(v);
				}
			}
			resolvedRowPositionV = new Vector<Long>();
			for (Long rid : rowIDsOfLinkV) {
				// Row IDs become row positions in the next table for the next step or the final
				// read.
				resolvedRowPositionV.add(Long.valueOf(tableRefs.elementAt(i + 1).rowPosition(rid)));
			}
		}
		// and get the last value.
		DataType dt = dataType;
		// With only single links the path ends in exactly one row, whose entry is returned
		// unchanged.
		if (!rrpIsVector) {
			return tableRefs.lastElement().getEntry(colRefs.lastElement(),
				resolvedRowPositionV.firstElement().intValue(), socket, ofTime);
		} else if (!dt.isVector()) {
			dt = dt.dvt();
			Vector<Object> retO = new Vector<Object>();
			for (Long rrp : resolvedRowPositionV) {
				Table t  = tableRefs.lastElement();
				int c = colRefs.lastElement();
				if (!isBlob) {
					retO.add(t.getEntry(c, rrp.intValue(), socket, ofTime).o());
				} else {
					dt = DataType.ITEM_VECTOR;
					Long blobID = (Long) t.getEntry(c, rrp.intValue(), socket, ofTime).o();
					retO.add(t.getBlob(blobID));
				}
			}
			return new TypeDoublet(dt, retO);
		} else {
			Vector<Object> retO = new Vector<Object>();
			for (Long rrp : resolvedRowPositionV) {
				Table t  = tableRefs.lastElement();
				int c = colRefs.lastElement();
				@SuppressWarnings("unchecked")
				Vector<Object> ev = (Vector<Object>) t.getEntry(c, rrp.intValue(), socket, ofTime).o();
				retO.addAll(ev);
			}
			return new TypeDoublet(dt, retO, 0);
		}
	}

	/**
	 * @return the Index object or null, if the last element did not address an
	 *         index.
	 */
	Index getIndexReferredTo() {
		// the index is in the last column
		if (isBlob | isRow | !isValid)
			return null;
		// Column references of 32768 and more address indices of the table.
		if (colRefs.lastElement() >= 32768) {
			return tableRefs.lastElement().getIndex(colRefs.lastElement());
		} else {
			return null;
		}
	}

	/**
	 * @return the DataType of the field. The dataType is found by simply reading it
	 *         from the stored elements. This, however, must be done on a real
	 *         access.
	 */
	DataType getDataType() {
		if (isBlob | isRow | !isValid)
			return null;
		// The type comes from a read with row -1 and no socket, not from the stored dataType.
		return getValue(-1, null).t();
	}
	
	/**
	 * Get the first column position of this location.
	 * 
	 * @return the first column position within the location, or -2 for a blob, row
	 *         or invalid location
	 */
	int getFirstColPosition() {
		// -2 is used because -1 is a valid reference to the row ID.
		if (isBlob | isRow | !isValid)
			return -2;
		return colRefs.firstElement();
	}	

	// ----------------------------------------------------------------------------

	/**
	 * Get the label text of the last element of the location.
	 * 
	 * @return a short identifying text. Short for the links, full for an index.
	 */
	String getLabelText() {
		if (isBlob | isRow | !isValid)
			return "";
		String label = "";
		// Each pass overwrites label, so the last element of the path supplies the text.
		for (int i = 0; i < colRefs.size(); i++) {
			if (colRefs.elementAt(i) == -1) {
				label = "rowID";
			} else if (colRefs.elementAt(i) >= 32768) {
				Index ic = tableRefs.elementAt(i).getIndex(colRefs.elementAt(i));
				label = ic.getLabelText();
			} else {
				label = tableRefs.elementAt(i).getColumnLabelText(colRefs.elementAt(i));
			}
		}
		return UFormatter.format(label, DataType.STRING, "lst");
	}

	// ----------------------------------------------------------------------------
	/**
	 * Get the hint text of the last element of the location.
	 * 
	 * @return a descriptive hint text for the column or index.
	 */
	String getHintText() {
		if (isBlob | isRow | !isValid)
			return "";
		String hint = "";
		// As in getLabelText, the last element decides the hint.
		for (int i = 0; i < colRefs.size(); i++) {
			if (colRefs.elementAt(i) == -1) {
				hint = "unique row identifier";
			} else if (colRefs.elementAt(i) >= 32768) {
				Index ic = tableRefs.elementAt(i).getIndex(colRefs.elementAt(i));
				hint = "Index with expression '" + ic.getExpressionStr() + "'";
			} else {
				hint = tableRefs.elementAt(i).getColumnHintText(colRefs.elementAt(i));
			}
		}
		return UFormatter.format(hint, DataType.STRING, "lst");
	}
	
	// ----------------------------------------------------------------------------

	/**
	 * Retrieve the simple requested location string.
	 * 
	 * @return the string built from the field column for convenience.
	 */
	String getLocationString() {
		return locationString;
	}

	// ----------------------------------------------------------------------------

	/**
	 * Get the string for a web page
	 * 
	 * @return HTML string with location string
	 */
	String getCompiledHtml() {
		if (isValid) 
			return "<font color=\"#008080\">" + locationString + "</font>";
		else 
			return "<font color=\"#C00000\"><b>" + locationString + "</b></font>";
	}

	// ----------------------------------------------------------------------------

	/**
	 * @return true, if this location refers to a object with history
	 */
	boolean isForObjectWithHistory() {
		// ofTime 1 stands for "all records of the history".
		return ofTime == 1L;
	}
	
	/**
	 * @return true, if this location refers to a value
	 */
	boolean isValid() {
		return isValid;
	}
	
	/**
	 * @return true, if this is a "$blob" location
	 */
	boolean isBlob() {
		return isBlob;
	}


	/**
	 * @return true, if this is a "$row" location
	 */
	boolean isRow() {
		return isRow;
	}

	
	/**
	 * 
	 * @return the name for logging
	 */
	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.Location: " + locationString;
	}
}
