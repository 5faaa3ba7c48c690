package org.garnomex.c.uBase;

import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A plain matrix of objects. A header row with DataType values defines the width of
 * the matrix and the type of each column. Entries are only stored, if they match
 * the type of their column.
 */

public class RawTable {
	
	private final DataType[] header;
	
	private final int width;
	private final int height;
	private final Object[][] data;
		
	/**
	 * Create an empty table.
	 */
	RawTable(DataType[] headerRowDataTypes, int height) {
	    this.header = headerRowDataTypes;
		this.width = header.length;
		this.height = height;
		// All cells start as null.
		this.data = new Object[height][width];
	}

	/**
	 * Special data assignment in case of an object with history.
	 * @param o
	 * @param row
	 * @param col
	 */
	void putElement(Object o, int row, int col) {
		// A value with history is stored when it is empty or its first value matches the column
		// type; only element 0 is checked.
		if (o instanceof TypeDoublet.ObjectWithHistory) {
			// if o is an OWH and the type of its elements matches the DataType
			// of the target column, then o can be stored.
			TypeDoublet.ObjectWithHistory owh = (TypeDoublet.ObjectWithHistory) o; 
			if (isValidColPos(col) && (owh.getSize() == 0 || header[col].classMatchesType(owh.getValue(0)))) {
				data[row][col] = o;
			}
		}
		// in all cases, if the column type matches o itself, store it.
		if (isValidColPos( col) && header[col].classMatchesType(o)) {
			data[row][col] = o;
		}
	}
	
	// ===========================================================================

	/**
	 * Get one column as TypeDoublet.
	 * 
	 * @param colPos
	 *            the position of the column in the table (0 = first)
	 * @return the column as TypeDoublet with the vector type of the column, or null
	 *         for an invalid position.
	 */
	public TypeDoublet getColumn(int colPos) {
		TypeDoublet ret = null;
		Vector<Object> col = new Vector<Object>();
		if (isValidColPos(colPos)) {
			// The result is typed with dvt() of the column type and holds a new vector on each
			// call.
			ret = new TypeDoublet(this.header[colPos].dvt());
			for (int k = 0; k < height; k++) {
				// A vector cell gives only its first element, and an empty or null one gives null,
				// so every row keeps exactly one entry.
				if (this.header[colPos].isVector()) {
					// take the first element of the vector if it exists and else
					// set it to null.
					@SuppressWarnings("unchecked")
					Vector<Object> tmp = (Vector<Object>) data[k][colPos];
					if (tmp != null && tmp.size() > 0) {
						col.add(tmp.elementAt(0));
					} else {
						col.add(null);
					}
				} else {
					col.add(data[k][colPos]);
				}
			}
			ret.o(col);
		} 
		return ret;
	}
		
	// ===========================================================================

	/**
	 * @return a one string representation of the table.
	 */
	String getTableString(UbRoot root) {
		String ret = "";
		// Cells are joined by ";" and rows by "\n" without trailing separators: 2 rows of 3 give
		// "a;b;c\nd;e;f".
		for (int k = 0; k < height; k++) {
			for (int i = 0; i < width; i++) {
				// A history cell is first rendered by the root with "\n" between states, then
				// formatted as a string.
				if (data[k][i] instanceof TypeDoublet.ObjectWithHistory) {
					TypeDoublet.ObjectWithHistory owh = (TypeDoublet.ObjectWithHistory) data[k][i];
                    String historyStr = root.formatObjectWithHistory(owh, header[i], "\n");
	                ret += UFormatter.format(historyStr, DataType.STRING, "lst");
				} else {
					ret += UFormatter.format(data[k][i], header[i], "lst");
				}
				if (i < width - 1)
					ret += ";";
			}
			if (k < height - 1)
				ret += "\n";
		}
		return ret;
	}

	// ===========================================================================

	/**
	 * @return the width, i.e. number of columns, of the table element.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height, i.e. number of rows, of the table element.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Get a single elements from inside the table.
	 * 
	 * @param col
	 *            number of the column.
	 * @param row
	 *            number of the row.
	 * @return the element or null if coordinates are outside of table.
	 */
	public Object getEntry(int col, int row) {
		// Out-of-range coordinates give null instead of an exception.
		if (row < 0 || row >= height || col < 0 || col >= width)
			return null;
		return this.data[row][col];
	}

	// ---------------------------------------------------------------------------
	/**
	 * Convenience function: Get a single elements from inside the table, return it
	 * formatted as String.
	 * 
	 * @param col
	 *            number of the column.
	 * @param row
	 *            number of the row.
	 * @return the element or null if coordinates are outside of table.
	 */
	String getEntryAsString(int col, int row) {
		if (row < 0 || row >= height || col < 0 || col >= width)
			return null;
		return UFormatter.format(this.data[row][col], header[col]);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Return true, if the given column position is in range.
	 * @param colPos
	 * @return true, if within range
	 */
	private boolean isValidColPos(int colPos) {
		return colPos >= 0 & colPos < width;
	}
	
	// ---------------------------------------------------------------------------
	/**
	 * Return the DataType of the given column position, if it is in range.
	 * @param colPos
	 * @return the DataType or DataType.UNDEFINED
	 */
	public DataType getColDt(int colPos) {
		if (isValidColPos(colPos)) {
			return header[colPos];
		} else {
			return DataType.UNDEFINED;
		}
	}
	
}
