package org.garnomex.c.uBase;

import java.util.ListIterator;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A reference is an internal representation of a selection from a database.
 *
 */
class Reference {

	private final String fullRefS; // full reference as String for debugging
	private final String locatorS; // including column names, $something, and/or
									// [expression]
	private final String selectorS; // including row $IDs or Expression
	private final Table parentTable;
	private final Vector<Object> locations; // from locatorString
	private final Selector selector;
	private final Sorting sorting;
	private boolean hasBlobLocator; // Describes whether it is *only* a blob
									// that is selected (not a set of entries of
									// which *one* is a blob...) or UB, Groups or
									// Users
	private boolean hasRowLocator; // Describes whether it is *only* a row
									// struct that is selected (not a set of
									// entries of which one is a RowStruct...)
									// or UB, groups or users, which however
									// behave like row struct instances.
	private Vector<Boolean> isExpr; // list corresponding to location, denoting
									// which locator is an expression an which
									// is a column position

	private String compiledHTML; // to show the statement without configuration.
	private boolean isValid; // the reference is resolvable in terms of table
								// format.

	/**
	 * Construct an object containing the resolved references of a statement. The
	 * reference string is split at "::" into its parts: table name, locator,
	 * selector and sorting. Each part is only taken, if it is recognized as such,
	 * and then resolved against the table.
	 * 
	 * @param ubRoot
	 *            used to find the table and the configuration.
	 * @param fullRefString
	 *            as combination of table, locator, selector and sorting.
	 * @param varSet
	 *            as substitution variables for the selector condition
	 * @param socket
	 * @param warnInvalidColumn
	 *            show an info message for a locator column which does not exist
	 */
	Reference(UbRoot ubRoot, String fullRefString, VarHandler varSet, Socket socket, boolean warnInvalidColumn) {
		fullRefS = fullRefString;
		compiledHTML = "";
		isValid = true;
		int sqiElPos = 0; // position of current element to process

		// String.split drops trailing empty parts, so "T::a::" yields two elements. Parts are
		// tested in fixed order: table, locator, selector, sorting. A part that is not recognised
		// is not consumed; it is tested as the next kind instead, so "T::3" yields a selector and
		// no locator.
		String[] sqiElements = fullRefS.split("::");
		String sqiElement = "";
		int nr_sqiElements;

		// statement element and table
		String tableS;
		String statementEl = "";
		nr_sqiElements = sqiElements.length;
		if (sqiElPos < nr_sqiElements) {
			statementEl = sqiElements[sqiElPos];
			if (UFormatter.isIdentifier(statementEl) || UbRoot.isConfigTableName(statementEl)) {
				tableS = statementEl;
				sqiElPos++;
			} else {
				tableS = "";
			}
		} else {
			tableS = "";
		}
		parentTable = ubRoot.getTable(tableS);
		// An absent table name is not an error at this point. Only a named table that cannot be
		// found turns red and makes the reference invalid.
		if ((tableS.isEmpty()) || (parentTable != null)) {
			compiledHTML += statementEl;
		} else {
			compiledHTML += "<font color=\"#C00000\"><b>" + tableS + "</b></font>";
			isValid = false;
		}

		// Locator element
		if (sqiElPos < nr_sqiElements) {
			sqiElement = sqiElements[sqiElPos];
			if (Location.isLocator(sqiElement)) {
				locatorS = sqiElement;
				sqiElPos++;
			} else {
				locatorS = "";
			}
		} else {
			locatorS = "";
		}

		// Selector element
		if (sqiElPos < nr_sqiElements) {
			sqiElement = sqiElements[sqiElPos];
			if (isSelector(sqiElement)) {
				selectorS = sqiElement;
				sqiElPos++;
			} else {
				selectorS = "";
			}
		} else {
			selectorS = "";
		}

		// Sorting element
		String sortingS;
		if (sqiElPos < nr_sqiElements) {
			sqiElement = sqiElements[sqiElPos];
			if (isSorting(sqiElement)) {
				sortingS = sqiElement;
			} else {
				sortingS = "";
			}
		} else {
			sortingS = "";
		}

		// prepare the locators
		if ((parentTable == null) | (locatorS.isEmpty())) {
			// Without a table or a locator, locations stays null and isExpr stays unset.
			// hasNoLocator and getWidth rely on this.
			this.locations = null;
		} else {
			locations = new Vector<Object>();
			isExpr = new Vector<Boolean>();
			String[] locatorElements = Location.parseLocator(locatorS);
			compiledHTML += "::";
			Jack jack = ubRoot.getCfg().getJack();
			for (String elString : locatorElements) {
				if (elString.startsWith("[")) {
					// expression
					CfgHandle cfgRefExprn = jack.getCfgRootItem(UBaseItem.EXPRESSION).getCfg();
					// The enclosing brackets are stripped: "[a+b]" configures the expression
					// "a+b".
					cfgRefExprn.setValueByString(elString.substring(1, elString.length() - 1));

					// even if the expression is invalid, we create an object
					// for
					// simplicity and set the properties accordingly.
					Expression expr = (Expression) cfgRefExprn.getConfiguredItem();
					// Sources must be set before the update so the expression resolves its column
					// names against the parent table.
					expr.setSources(null, parentTable);
					cfgRefExprn.getJack().updater().update(cfgRefExprn);
					// An expression of undefined type is still added as a location. The message is
					// only informative, and validity comes from expr.isValid().
					if (expr.getDataType().dbt() == DataType.UNDEFINED) {
						jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Reference resolution error.",
								"Reference with invalid locator expression: " + elString + ". Reference: "
										+ fullRefS,
								expr);
					}
					locations.add(expr);
					compiledHTML += "[" + expr.getCompiledHtml() + "]:";
					isValid = isValid && expr.isValid();
					isExpr.add(true);
				} else {
					// "normal" location
					Location loc = new Location(parentTable, elString);

					// -2 is the position reported for a column that cannot be found. The info is
					// skipped when the selector starts with "0" and for $users, $groups, $row and
					// $blob references.
					if (warnInvalidColumn && (loc.getFirstColPosition() == -2)
							&& ((selectorS == null) || (selectorS.isEmpty()) || (!selectorS.startsWith("0")))
							&& !isStructureReference(fullRefS)) {
						jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "Reference resolution info.",
								"reference in statement '" + elString
										+ "' does not exist. Reference: " + fullRefS,
								parentTable);
					}
					locations.add(loc);
					compiledHTML += loc.getCompiledHtml() + ":";
					isValid = isValid && loc.isValid();
					if (loc.isBlob()) {
						hasBlobLocator = true;
					}
					if (loc.isRow()) {
						hasRowLocator = true;
					}
					isExpr.add(false);
				}
			}
			// Every locator element appended a trailing ":". Example: "::a:b:" becomes "::a:b".
			if (locatorElements.length > 0) {
				compiledHTML = compiledHTML.substring(0, compiledHTML.length() - 1);
			}
		}

		// prepare sorting
		if ((parentTable != null) && (!sortingS.isEmpty())) {
			// The sorting is built before the selector because the selector takes it as an
			// argument.
			sorting = new Sorting(parentTable, sortingS, socket);
		} else {
			sorting = null;
		}

		// prepare the selectors
		if (parentTable != null) {
			// This must follow the locator loop, because hasBlobLocator() is only known once all
			// locations are parsed. It switches the selector to ID mode.
			selector = new Selector(parentTable, varSet, selectorS, sorting, hasBlobLocator(), socket);
			assert selectorS != null;
			if (!selectorS.isEmpty()) {
				compiledHTML += "::" + selector.getCompiledHtml();
				boolean selectorIsValid = selector.isValid();
				isValid = isValid && selectorIsValid;
			}
			if (!sortingS.isEmpty()) {
				assert sorting != null;
				compiledHTML += "::" + sorting.getCompiledHtml();
				isValid = isValid && sorting.isValid();
			}
		} else {
			// Without a table, a selector or sorting part cannot be resolved. It is shown in red
			// and the reference becomes invalid.
			selector = null;
			if (!selectorS.isEmpty()) {
				compiledHTML += "::" + "<font color=\"#C00000\"><b>" + selectorS + "</b></font>";
				isValid = false;
			}
			if (!sortingS.isEmpty()) {
				compiledHTML += "::" + "<font color=\"#C00000\"><b>" + sortingS + "</b></font>";
				isValid = false;
			}
		}
	}

	/**
	 * Check, whether this potential sorter is is enclosed in <> and therefore could
	 * be recognized as a sorter.
	 * 
	 * @param checkThis
	 *            sqi element to check.
	 * @return true, if so.
	 */
	private static boolean isSorting(String checkThis) {
		// A recognised sorting is enclosed in angle brackets, for example "<startAt=2:stopAt=5>".
		return (!checkThis.isEmpty()) && (checkThis.charAt(0) == '<')
				&& (checkThis.charAt(checkThis.length() - 1) == '>');
	}

	/**
	 * Check, whether this potential selector is a integer value or an integer
	 * vector, which is per se recognizable as a selector. It may also be an
	 * expression in ().
	 * 
	 * @param checkThis
	 *            as potential selector.
	 * @return true, if it has selector format.
	 */
	private static boolean isSelector(String checkThis) {
		// The operator && binds tighter than ||, so the parentheses test applies as one
		// alternative: "(...)" as a whole.
		return (!checkThis.isEmpty())
				&& (UFormatter.isInteger(checkThis) || UFormatter.isIntVector(checkThis)
						|| (checkThis.charAt(0) == '(') && (checkThis.charAt(checkThis.length() - 1) == ')'));
	}

	/**
	 * Check, whether the String seems to indicate a valid reference address. It
	 * must contain "::", start with an identifier and continue with a locator or a
	 * selector.
	 * 
	 * @param checkThis
	 *            to be checked.
	 * @return true if seems to be a valid reference address.
	 */
	static boolean isReference(String checkThis) {
		if (!checkThis.contains("::")) {
			return false;
		} else {
			String[] elements = checkThis.split("::");
			// for the locator, we could test for locators with [...]
			// but that would formally to intensive an analysis.
			return (elements.length > 1) && UFormatter.isIdentifier(elements[0])
					&& (Location.isLocator(elements[1]) || isSelector(elements[1]));
		}
	}

	/**
	 * Check, whether the String seems to indicate a reference address to groups,
	 * users, a row or a blob. It must contain "::".
	 * 
	 * @param checkThis
	 *            to be checked.
	 * @return true if seems to be a structure reference address.
	 */
	private static boolean isStructureReference(String checkThis) {
		// $users and $groups match on the first part; $row and $blob match on the second part.
		if (!checkThis.contains("::")) {
			return false;
		} else {

			String[] elements = checkThis.split("::");
			String first = elements[0].toLowerCase();
			if (first.equalsIgnoreCase("$users")) {
				return true;
			}
			if (first.equalsIgnoreCase("$groups")) {
				return true;
			}
			String second = elements[1].toLowerCase();
			return second.equalsIgnoreCase("$row") || second.equalsIgnoreCase("$blob");
		}
	}

	/**
	 * Execute the reference on the document table level and process the result.
	 * selectorPosition and locationPosition are used by the {@code sqi}-looping
	 * functionality to get the next entry. For a single entry they both are zero.
	 * 
	 * @param locationPosition
	 *            [0..] within multiple locations in the statement.
	 * @param visitedIterationId
	 *            according to sqi processing.
	 * @param socket
	 *            as the controlling component, e.g. session
	 * @return the requested entry as a TypeDoublet.
	 */
	TypeDoublet getEntry(int locationPosition, int visitedIterationId, Socket socket) {
		// Without a selector, -1 is passed as the row position.
		int rowPosition = -1;
		if (selector != null) {
			rowPosition = selector.getRowPos(visitedIterationId);
		}
		if (isExpr.elementAt(locationPosition) == false) {
			// get field
			Location loc = (Location) locations.elementAt(locationPosition);
			return loc.getValue(rowPosition, socket);
		} else {
			// get expression
			Expression expr = (Expression) locations.elementAt(locationPosition);
			return expr.computeExprn(rowPosition, socket);
		}
	}

	/**
	 * Steer the getting of a numerical sort value.
	 * 
	 * @param locationPosition
	 *            [0..] within multiple locations in the statement.
	 * @return the FirstColumnPosition
	 */
	int getTableFirstColPosition(int locationPosition) {
		if (isExpr.elementAt(locationPosition) == false) {
			// get field
			Location loc = (Location) locations.elementAt(locationPosition);
			return loc.getFirstColPosition();
		}
		return -2; // an expression has no meaningful
					// position.
	}

	/**
	 * Steer the getting of a numerical sort value.
	 * 
	 * @param visitedIterationId
	 *            according to sqi processing.
	 * @return the table row position
	 */
	int getTableRowPosition(int visitedIterationId) {
		return selector.getRowPos(visitedIterationId);
	}

	/**
	 * Get all data types of this reference. For expressions, their evaluated result
	 * is used.
	 * 
	 * @return ";" concatenated type names.
	 */
	String getDataTypes() {
		if ((locations == null) || (locations.size() == 0)) {
			return "";
		} else {
			String ret = "";
			for (Object l : locations) {
				if (l instanceof Location) {
					ret += ((Location) l).getDataType().getTypeName() + ";";
				} else {
					ret += ((Expression) l).getDataType().getTypeName() + ";";
				}
			}
			// The list holds at least one entry here, so the last ";" can always be cut: "a;b;"
			// becomes "a;b".
			return ret.substring(0, ret.length() - 1);
		}
	}

	/**
	 * List the label texts as ;-concatenated string.
	 * 
	 * @return the list
	 */
	String getLabelTexts() {
		if ((locations == null) || (locations.size() == 0)) {
			return "";
		} else {
			String ret = "";
			for (Object l : locations) {
				if (l instanceof Location) {
					ret += UFormatter.format(((Location) l).getLabelText(), DataType.STRING, "lst") + ";";
				} else {
					ret += UFormatter.format("[" + ((Expression) l).getExpression() + "]", DataType.STRING, "lst")
							+ ";";
				}
			}
			return ret.substring(0, ret.length() - 1);
		}
	}

	/**
	 * List the hint texts as ;-concatenated string.
	 * 
	 * @return the list
	 */
	String getHintTexts() {
		if ((locations == null) || (locations.size() == 0)) {
			return "";
		} else {
			String ret = "";
			for (Object l : locations) {
				if (l instanceof Location) {
					ret += UFormatter.format(((Location) l).getHintText(), DataType.STRING, "lst") + ";";
				} else {
					ret += UFormatter.format("[" + ((Expression) l).getCfg() + "]", DataType.STRING, "lst") + ";";
				}
			}
			return ret.substring(0, ret.length() - 1);
		}
	}

	/**
	 * @return the whole reference used to create this object
	 */
	String getFullRefS() {
		return fullRefS;
	}

	/**
	 * @return the location part of the whole reference
	 */
	String getLocatorS() {
		return locatorS;
	}

	/**
	 * @return the number of columns used. 2 for "rowID, commit_by"
	 */
	int getWidth() {
		if (locations == null) {
			return 0;
		}
		return locations.size();
	}

	/**
	 * @return the number of rows used, 0 if the table is not defined, or -1 if no
	 *         row positions are selected.
	 */
	int getHeight() {
		// 0 means no table. -1 means the selector works on blob or row IDs and has no row
		// positions.
		if (selector == null) {
			return 0;
		}
		return selector.size();
	}

	/**
	 * @return the table on which the reference is resolved
	 */
	Table getParentTable() {
		return parentTable;
	}

	/**
	 * @return whether the table reference is resolvable in terms of the template.
	 */
	boolean isValid() {
		return isValid;
	}

	/**
	 * @return whether it is *only* a blob that is selected (not a set of entries of
	 *         which *one* is a blob...)
	 */
	boolean hasBlobLocator() {
		return hasBlobLocator;
	}

	/**
	 * @return whether it is *only* a <struct...> record that is selected (not a set
	 *         of entries of which one is a record...). So in fact this is a single
	 *         address like a field, a complete row or the blob of one row.
	 */
	boolean hasRowLocator() {
		return hasRowLocator;
	}

	/**
	 * Extract the selected IDs for blobs and rows.
	 * 
	 * @return the list of addressed rows as IDs.
	 */
	Vector<Long> getSelectedBlobOrRowIDs() {
		return selector.getBlobOrRowIDs();
	}

	/**
	 * Is true, if this address of an blob or row is not numbered by the index.
	 * 
	 * @return whether the blob is addressed via the ID and only this ID.
	 */
	boolean isUnnumberedBlob() {
		return locatorS.equalsIgnoreCase("$blob") && (selectorS.isEmpty());
	}

	/**
	 * A reference is configured by the user to display the history of an object
	 * identified by the row-index. This method allows to check, whether such a
	 * selector is used.
	 * 
	 * @return whether a table history of a row defined by the selector is addressed.
	 */
	boolean isForObjectWithHistory() {
		return ((locations != null) && (locations.size() == 1) && (locations.firstElement() instanceof Location)
				&& (((Location) locations.firstElement()).isForObjectWithHistory()));
	}

	/**
	 * @return whether this reference has no locators.
	 */
	boolean hasNoLocator() {
		return (locations == null);
	}

	/**
	 * @return whether the selector is empty or whether a selection situation is
	 *         provided.
	 */
	boolean hasNoSelector() {
		return selectorS.isEmpty();
	}

	/**
	 * @return a HTML written statement with the references to the configuration.
	 */
	String getCompiledHtml() {
		return compiledHTML;
	}

	/**
	 * Dispose the objects used to compute the reference and store results.
	 */
	void disposeCfg() {
		if (locations != null) {
			for (Object o : locations) {
				if (o instanceof Expression) {
					((Expression) o).getCfg().dispose();
				}
			}
		}
		if (selector != null) {
			selector.disposeCfg();
		}
		if (sorting != null) {
			sorting.disposeCfg();
		}
	}

	@Override
	public String toString() {
		return "org.garnomex.org.c.uBase.Reference: " + fullRefS;
	}

	/**
	 * Inner class to centralize the selection of a vector of rows.
	 * 
	 *
	 */
	private class Selector {

		private final String selectorS; // comma separated selectorString
		private final TypeDoublet selectorSet; // or maybe a vector of IDs
		private final boolean forBlobOrRow;
		private final Table parentTable; // maybe null
		private final Sorting sorting;
		private final DataType dataType;
		private final Expression condition;
		private String compiledHTML = "";

		private boolean isValid = true;

		private Vector<Integer> selectedRowPositions;
		private Vector<Long> selectedBlobOrRowIDs;

		/**
		 * Handle and process a selector. This may be an integer value for a single row,
		 * an integer vector for a vector of rows, or, for rows only, a condition
		 * expression. This is a private object to be used by the enclosing reference
		 * only.
		 * 
		 * @param parentTableSetter
		 *            is the table on that this selector is resolved
		 * @param varHandler
		 *            as substitution variables
		 * @param selectorStr
		 *            restricting the rows of the table
		 * @param sortingSetter
		 *            containing the sorting expression, applied to the selected
		 *            rows including its start and stop range
		 * @param forBlobOrRow
		 *            if true, blob or row IDs are selected instead of row
		 *            positions.
		 * @param socket
		 */
		private Selector(Table parentTableSetter, VarHandler varHandler, String selectorStr, Sorting sortingSetter,
				boolean forBlobOrRow, Socket socket) {
			parentTable = parentTableSetter;
			sorting = sortingSetter;
			selectorS = selectorStr;
			// Only a selector starting with "[" is parsed as an ID vector; any other selector
			// leaves selectorSet null.
			selectorSet = selectorStr.startsWith("[") ? UFormatter.parseTD(selectorS, DataType.INT_VECTOR) : null;
			this.forBlobOrRow = forBlobOrRow;
			compiledHTML = selectorS;
			// Numeric selectors need no condition. Their UNDEFINED data type keeps the condition
			// branch in selectRowPositions from being taken.
			if (UFormatter.isInteger(selectorS) || UFormatter.isIntVector(selectorS)) {
				condition = null;
				dataType = DataType.UNDEFINED;
				isValid = true;
			} else {
				condition = (Expression) parentTable.getCfg().getJack().getCfgRootItem(UBaseItem.EXPRESSION);
				// An empty selector still gets a condition of type BOOLEAN, so a given sorting can
				// run through the condition branch and select every row.
				if (selectorS.isEmpty()) {
					condition.setSources(varHandler, parentTableSetter);
					parentTable.getCfg().getJack().updater().update(condition.getCfg());
					dataType = DataType.BOOLEAN; // empty condition gives all
													// rows selected
				} else {
					condition.setSources(varHandler, parentTableSetter);
					// The enclosing parentheses are stripped: "(a>1)" configures "a>1".
					condition.getCfg().setValueByString(selectorS.substring(1, selectorS.length() - 1));
					// Only a BOOLEAN result lets selectRowPositions evaluate the condition per
					// row.
					dataType = condition.getDataType();
					compiledHTML = "(" + condition.getCompiledHtml() + ")";
					isValid = condition.isValid();
				}
			}
			// Exactly one of the two result lists is filled; the other is set to null.
			if (!forBlobOrRow) {
				selectRowPositions(socket);
			} else {
				selectBlobOrRowIDs();
			}
		}

		/**
		 * Calculate from encoded data, which is an integer, an integer csv, or a null
		 * pointer, a list of row positions.
		 */
		void selectRowPositions(Socket socket) {
			selectedRowPositions = new Vector<Integer>();
			selectedBlobOrRowIDs = null;
			// Bit 0 of the socket mode includes deleted rows. Rows with status 'x' count as
			// deleted.
			boolean withDeleted = (socket != null) && ((socket.getMode() & 1) > 0);
			// An explicit row number or ID vector is taken as is, deleted rows included.
			if (UFormatter.isInteger(selectorS)) {
				// single row
				selectedRowPositions.add(parentTable.rowPosition(selectorS));
			} else if (selectorSet != null) {
				// multiple row
				@SuppressWarnings("unchecked")
				Vector<Long> selectorSetL = (Vector<Long>) selectorSet.o();
				for (Long l : selectorSetL) {
					selectedRowPositions.add(parentTable.rowPosition(l));
				}
			} else if (selectorS.isEmpty() && (sorting == null)) {
				// no selector and no sorting => all positions (!!!)
				// still, for deleted rows were not listed.
				for (int i = 0; i < parentTable.getHeight(); i++) {
					// Applies only without selector and sorting; otherwise a given sorting is
					// handled by the condition branch.
					if (withDeleted || (parentTable.getRowStatus(i) != 'x')) {
						selectedRowPositions.add(i);
					}
				}
			} else if ((socket != null) && (dataType == DataType.BOOLEAN)) {
				// now a selector condition is defined that now should be
				// evaluated to true for all rows A->Z. The condition already
				// has been checked in the constructor

				// for all other conditions, the selector config item is
				// checked at each row.
				Vector<Integer> sortingRows = null; // unsorted
				// Reached only with a socket and a BOOLEAN condition type. Any other condition
				// type leaves the position list empty.
				int h = parentTable.getHeight();
				// A non-pivot sorting orders all rows before filtering, so the start/stop range
				// counts in sorted order. A pivot sorting is applied only after filtering, to the
				// filtered rows.
				boolean useSortingUpfront = ((sorting != null) && (sorting.isPivot() == false));
				if (useSortingUpfront) {
					sortingRows = sorting.getRowPoss(null, socket);
					// If the sorting yields no row list, h becomes -1 and the filter loop selects
					// nothing.
					h = (sortingRows == null) ? -1 : sortingRows.size();
				}
				// Without an upfront sorting the range is 0 to h, which keeps every matching row.
				int startAt = useSortingUpfront ? sorting.getStartAt() : 0;
				int stopAt = useSortingUpfront ? sorting.getStopAt() : h;
				int selected = 0;

				// Run the selector over all rows and write selected
				// row positions to filteredRows
				Vector<Integer> filteredRows = new Vector<Integer>();
				for (int i = 0; i < h; i++) {
					int rowP = sortingRows != null ? sortingRows.elementAt(i) : i;
					final char rowStatusChar = parentTable.getRowStatus(rowP);
					boolean selectThisRow = withDeleted || (rowStatusChar != 'x');
					if (!selectorS.isEmpty()) {
						// The operator & does not short-circuit, so the condition is computed for
						// every row, deleted or not. The expression result is a Long turned into a
						// boolean.
						selectThisRow = selectThisRow
								& UFormatter.integerToBoolean((Long) condition.computeExprn(rowP, socket).o());
					}
					if (selectThisRow) {
						selected++;
						// The counter is incremented before the check, so the range is 1-based
						// over matching rows. startAt=2 and stopAt=3 keep the second and third
						// matches; the default startAt 0 excludes nothing.
						if ((selected >= startAt) & (selected <= stopAt)) {
							filteredRows.add(rowP);
						}
					}
				}
				// Without any sorting, the filtered rows stay in table order.
				if (useSortingUpfront || (sorting == null)) {
					selectedRowPositions = filteredRows;
				} else {
					// re-sort for a pivot sorting.
					sortingRows = sorting.getRowPoss(filteredRows, socket);
					startAt = sorting.getStartAt();
					stopAt = sorting.getStopAt();
					selected = 0;
					h = sortingRows.size();
					for (int i = 0; i < h; i++) {
						int rowP = sortingRows.elementAt(i);
						selected++;
						if ((selected >= startAt) & (selected <= stopAt)) {
							selectedRowPositions.add(rowP);
						}
					}
				}
			}
		}

		void selectBlobOrRowIDs() {
			selectedRowPositions = null;
			if ((selectorS == null) || (selectorS.isEmpty())) {
				// With no selector, every blob ID of the table is addressed. Otherwise the ID list
				// or the single integer is used directly as IDs.
				selectedBlobOrRowIDs = parentTable.getBlobIDs();
			} else {
				if (selectorSet != null) {
					selectedBlobOrRowIDs = (Vector<Long>) selectorSet.o();
				} else {
					TypeDoublet idTd = UFormatter.parseTD(selectorS, DataType.INT);
					Long blobID = (Long) idTd.o();
					selectedBlobOrRowIDs = new Vector<Long>();
					selectedBlobOrRowIDs.add(blobID);
				}
			}
		}

		/**
		 * @return -1 if no rows are defined or the number of rows.
		 */
		int size() {
			if (selectedRowPositions == null) {
				return -1;
			}
			return selectedRowPositions.size();
		}

		/**
		 * When rows are counted by condition or sorting rules or into a [x:y] range,
		 * they must not be accessed by the AppIdx, but by the selector position, that
		 * should be provided by the selector here. It here maps then onto the AppIdx
		 * values
		 * 
		 * @param selectorPosition
		 *            The iteration step
		 * @return the row index in the target document or -1 if not existing.
		 */
		int getRowPos(int selectorPosition) {
			// In ID mode, or when nothing or an out-of-range position is asked for, -1 is
			// returned. Callers pass it on as "no row".
			if (forBlobOrRow) {
				return -1;
			}
			if (selectedRowPositions == null) {
				// no selection defined, perhaps a structure instance given
				return -1;
			}

			// normal (= none-blob) case
			if (selectedRowPositions.size() == 0) {
				return -1;
			}
			if ((selectorPosition < 0) | (selectorPosition >= selectedRowPositions.size())) {
				return -1;
			}
			return selectedRowPositions.elementAt(selectorPosition);
		}

		/**
		 * Extract the selected IDs for blobs and rows.
		 * 
		 * @return the list of addressed rows as IDs, or null if not selecting blobs or
		 *         rows.
		 */
		Vector<Long> getBlobOrRowIDs() {
			if (!forBlobOrRow) {
				return null;
			} else {
				return selectedBlobOrRowIDs;
			}
		}

		/**
		 * Make the string representation to insert into the main statement.
		 * 
		 * @return the HTMl string representation optionally marked with italics.
		 */
		String getCompiledHtml() {
			return (isValid == true) ? "<i>" + compiledHTML + "</i>" : compiledHTML;
		}

		/**
		 * If a condition is used, its configuration has been already evaluated and the
		 * result was positive.
		 * 
		 * @return validity.
		 */
		boolean isValid() {
			return isValid;
		}

		void disposeCfg() {
			if (condition != null) {
				condition.getCfg().dispose();
			}
			// dispose the sorting as well.
			if (sorting != null) {
				sorting.disposeCfg();
			}
		}
	}

	/**
	 * Inner class to centralize the sorting of a vector of rows.
	 * 
	 *
	 */
	private class Sorting {

		private final Table parentTable;
		private final Vector<Index> indices;
		private final Vector<Boolean> fwd;
		private final Vector<Boolean> pvt;
		private final int startAt;
		private final int stopAt;
		private final boolean isPivot;
		private final Index rowIDindex; // when no sorting rules are given, this
										// is the implicit default sorting.
		
		/**
		 * Counter to store the number of rows with identical pivot comparison value.
		 */
		private final Vector<Integer> pCount;
		/**
		 * Sum of the values of a numerical column across all rows with identical pivot
		 * comparison value.
		 */
		private final Vector<Double> pSum;
		/**
		 * Average of the values of a numerical column across all rows with identical
		 * pivot comparison value.
		 */
		private final Vector<Double> pAverage;
		private Vector<Integer> rowPos;
		private String compiledHTML;
		private boolean isValid;

		private Sorting(Table parentTableSetter, String sortingStr, Socket socket) {
			parentTable = parentTableSetter;
			indices = new Vector<Index>();
			fwd = new Vector<Boolean>();
			pvt = new Vector<Boolean>();
			rowPos = new Vector<Integer>();
			pCount = new Vector<Integer>();
			pSum = new Vector<Double>();
			pAverage = new Vector<Double>();
			compiledHTML = "&lt;";

			isValid = true;
			boolean isPivot = false;
			// strip the enclosing <>
			String rawSorting = "";
			if (sortingStr.length() > 0) {
				rawSorting = sortingStr.substring(1, sortingStr.length() - 1);
			}
			// The rules inside <> are separated by ":". For example "<down=name:startAt=2>" gives
			// "down=name" and "startAt=2".
			String[] sortingRules = rawSorting.split(":");
			int startAt = 0;
			// The default stop is the table height at construction time, so later row additions
			// are not included.
			int stopAt = parentTable.getHeight();

			for (String sortingRule : sortingRules) {
				String[] nvp = sortingRule.split("=");
				// An integer value sets startAt or stopAt. Any other name with an integer value is
				// echoed into the HTML but has no effect.
				if ((nvp.length > 1) && (UFormatter.isInteger(nvp[1]))) {
					if (nvp[0].equalsIgnoreCase("startAt")) {
						startAt = Integer.parseInt(nvp[1]);
					} else if (nvp[0].equalsIgnoreCase("stopAt")) {
						stopAt = Integer.parseInt(nvp[1]);
					}
					compiledHTML += sortingRule;
				} else if (nvp.length > 1) {
					// Here the value part names a column. The name part picks the direction: down,
					// pivotUp, pivotDown, or ascending for anything else.
					int colPos = parentTable.colPosition(nvp[1]);
					// Only column positions of 32768 or more become sort keys. Anything lower is
					// marked invalid, unless the column name is rowID.
					if (colPos >= 32768) {
						boolean forward = true;
						boolean pivot = false;
						if (nvp.length > 1) {
							if (nvp[0].equalsIgnoreCase("down")) {
								forward = false;
							} else if (nvp[0].equalsIgnoreCase("pivotUp")) {
								pivot = true;
								isPivot = true;
							} else if (nvp[0].equalsIgnoreCase("pivotDown")) {
								forward = false;
								pivot = true;
								isPivot = true;
							}
						}
						indices.add(parentTable.getIndex(colPos));
						fwd.add(forward);
						pvt.add(pivot);
						compiledHTML += sortingRule;
					} else {
						// rowID is accepted without adding an index. If it is the only rule, the
						// default row-ID index below takes over.
						if (!nvp[1].equalsIgnoreCase("rowID")) {
							compiledHTML += "<font color=\"#C00000\"><b>" + sortingRule + "</b></font>";
							isValid = false;
						}
					}
				}
			}
			compiledHTML += "&gt;";
			// With no usable column rule and no invalid one, a temporary ascending index on rowID
			// is configured. It is the only index this object disposes.
			if ((indices.size() == 0) & isValid) {
				// no valid sorting rules were found => a default sorter with
				// iRowId is configured.	
				final CfgHandle cfgTmpInd = parentTable.getCfg().configureChild(null, UBaseItem.INDEX, null);
				cfgTmpInd.setValueByString("iRowId");
				rowIDindex = (Index) cfgTmpInd.getConfiguredItem();
				rowIDindex.initOrUpdateExprn("rowID", socket);
				indices.add(rowIDindex);
				fwd.add(true);
				pvt.add(false);
			} else {
				rowIDindex = null;
			}
			this.isPivot = isPivot;
			this.startAt = startAt;
			this.stopAt = stopAt;
		}

		/**
		 * The table being worked on has not selected rows as well as not index by its
		 * own. This method steers the update when the table is applied for other rows,
		 * e.g. by sqi.
		 * 
		 * @param colPosition
		 *            for pivot table operation (SUM, COUNT); ignored for
		 *            selectedRow==null
		 * @param selectedRowPoss
		 *            The rows to be sorted, null means all rows are selected
		 * @param socket
		 */
		void updateRows(int colPosition, Vector<Integer> selectedRowPoss, Socket socket) {
			if (indices.size() == 0) {
				return;
			}
			// prepare index(es) for *the actual* document table.
			Vector<Index> useIndices = indices;
			Vector<Index> tmpIndex = null;
			Vector<Index> tmpSortings = new Vector<Index>();
			// With a given row subset, temporary indices are built over just those rows using the
			// same expressions. They are disposed after the walk; the configured indices stay
			// untouched.
			if (selectedRowPoss != null) {
				tmpIndex = new Vector<Index>();
				for (Index i : indices) {
					Index ti = new Index(selectedRowPoss, i.getExpressionStr(), parentTable, socket);
					tmpIndex.add(ti);
				}
				useIndices = tmpIndex;
			}
			rowPos = new Vector<Integer>();
			pCount.clear();
			pSum.clear();
			pAverage.clear();
			Object[] prpIteratorArray = new Object[useIndices.size()];
			// The index returns row positions grouped into sets that share one sort value. Each
			// set is either emitted or split further by the next index.
			Vector<Vector<Integer>> prpVector = useIndices.elementAt(0).getSortedRowPositions(parentTable);
			ListIterator<Vector<Integer>> prpIterator;
			if (fwd.elementAt(0) == true) {
				prpIterator = prpVector.listIterator();
			} else {
				// A descending level starts its iterator past the last set and walks with
				// previous(). The loop condition and the branch below must test the same fwd flag.
				prpIterator = prpVector.listIterator(prpVector.size());
			}
			prpIteratorArray[0] = prpIterator;

			// The nested sort is walked without recursion. Each level keeps its own list iterator
			// in prpIteratorArray, and levelSorting tells which one is active, so climbing back up
			// resumes the parent level where it stopped.
			int levelSorting = 0;
			while (((fwd.elementAt(levelSorting) == true) & (prpIterator.hasNext()))
					| ((fwd.elementAt(levelSorting) == false) & (prpIterator.hasPrevious()))) {
				// get next set of rows with identical sort value from the
				// iterator in depth of present recursion.
				Vector<Integer> prpSet;
				if (fwd.elementAt(levelSorting) == true) {
					prpSet = prpIterator.next();
				} else {
					prpSet = prpIterator.previous();
				}

				// level where set is at the last sort level
				if ((prpSet.size() == 1) | (levelSorting >= useIndices.size() - 1)) {
					// On a pivot level only the first row of each equal-value set is emitted, so
					// the result has one row per distinct pivot value.
					if (pvt.elementAt(levelSorting) == true) {
						rowPos.add(prpSet.elementAt(0));
					} else {
						for (int i = 0; i <= prpSet.size() - 1; i++) {
							rowPos.add(prpSet.elementAt(i));
						}
					}
					// compute pivot values only if statement has valid column position
					if ((colPosition > 0) & (colPosition < parentTable.getWidth())) {
						double sum = 0.0;
						// The socket is dereferenced without a null check, so a pivot computation
						// needs a socket.
						boolean withDeleted = (socket.getMode() & 1) > 0;
						DataType.Dst dataStoredAs =	parentTable.getColumnDataType(colPosition).dst(); // optimization
						if (dataStoredAs == DataType.Dst.LONG) {
							for (int i = 0; i <= prpSet.size() - 1; i++) {
								if (withDeleted || (parentTable.getRowStatus(prpSet.elementAt(i)) != 'x')) {
									sum += (Long) parentTable.getEntry(colPosition, prpSet.elementAt(i), socket, 0L).o();
								}
							}
						} else if (dataStoredAs == DataType.Dst.DOUBLE) {
							for (int i = 0; i <= prpSet.size() - 1; i++) {
								if (withDeleted || (parentTable.getRowStatus(prpSet.elementAt(i)) != 'x')) {
									sum += (Double) parentTable.getEntry(colPosition, prpSet.elementAt(i), socket, 0L).o();
								}
							}
						}
						// The count covers every row in the set, but deleted rows are left out of
						// the sum. Example: values 2, 3, 5 plus a deleted 7 give count 4, sum 10
						// and average 2.5.
						pCount.add(prpSet.size());
						pSum.add(sum);
						if (prpSet.size() > 0) {
							pAverage.add(sum / prpSet.size());
						} else {
							pAverage.add(0.0);
						}
					}
					// End of non-empty set. Go back to the option, that all
					// lists of row pos are worked through for the set that
					// led to levelSorting -1
					// for forward iterators, there are no more elements
					// below, or for backward iterators, there are no more
					// elements above... then undo the last level
					while ((levelSorting > 0) & (((fwd.elementAt(levelSorting) == true) & (!prpIterator.hasNext()))
							| ((fwd.elementAt(levelSorting) == false) & (!prpIterator.hasPrevious())))) {
						// While the current level is exhausted, the walk steps back one level to
						// its parent iterator. At level 0 the while condition then ends the walk.
						levelSorting--;
						prpIterator = (ListIterator<Vector<Integer>>) prpIteratorArray[levelSorting];
					}
				}
				// still there are more indices used to drill down, so recurse
				// into the next level.
				else {
					// Descend one level. A temporary index over just this set's rows orders them
					// by the next sort expression.
					levelSorting++;

					Index tmpSorting = new Index(prpSet, useIndices.elementAt(levelSorting).getExpressionStr(),
							parentTable, socket);
					tmpSortings.add(tmpSorting);
					prpVector = tmpSorting.getSortedRowPositions(parentTable);

					if (fwd.elementAt(levelSorting) == true) {
						prpIterator = prpVector.listIterator();
					} else {
						prpIterator = prpVector.listIterator(prpVector.size());
					}
					prpIteratorArray[levelSorting] = prpIterator;
				}
			} // end while (iterator has next)
				// remove the tmp-cfg - section from the sorting
			if (tmpIndex != null) {
				for (Index i : tmpIndex) {
					parentTable.getCfg().removeChildByName(i.getCfg().getName(), false);
				}
			}
			for (Index i : tmpSortings) {
				parentTable.getCfg().removeChildByName(i.getCfg().getName(), false);
			}
		}

		/**
		 * Sort a set of rows according to the rules used to create this object. If the
		 * selection is null, then all rows are used.
		 * 
		 * @param selectedRowPoss
		 * @param socket
		 * @return the sorted list, to be used as "the row positions"
		 */
		Vector<Integer> getRowPoss(Vector<Integer> selectedRowPoss, Socket socket) {
			if (indices.size() == 0) {
				return null;
			}
			updateRows(-1, selectedRowPoss, socket);
			return rowPos;
		}

		/**
		 * Return the pivot count. If not all parameters are given correctly, null is
		 * returned
		 * 
		 * @param colPosition
		 *            for pivot table operation (SUM, COUNT); ignored for
		 *            selectedRow==null
		 * @param selectedRowPoss
		 *            The rows to be sorted and counted in as subtable address, null
		 *            means all rows are selected
		 * @param socket
		 * @return pivot count list.
		 */
		Vector<Integer> getPCount(int colPosition, Vector<Integer> selectedRowPoss, Socket socket) {
			if (indices.size() == 0) {
				return null;
			}
			if (!((colPosition > 0) & (colPosition < parentTable.getWidth()))) {
				return null;
			}
			updateRows(colPosition, selectedRowPoss, socket);
			return pCount;
		}

		/**
		 * Return the pivot sum. If not all parameters are given correctly, null is
		 * returned
		 * 
		 * @param colPosition
		 *            for pivot table operation (SUM, COUNT); ignored for
		 *            selectedRow==null
		 * @param selectedRowPoss
		 *            The rows to be sorted and summed in as subtable address, null
		 *            means all rows are selected
		 * @param socket
		 * @return the sum list.
		 */
		Vector<Double> getPSum(int colPosition, Vector<Integer> selectedRowPoss, Socket socket) {
			if (indices.size() == 0) {
				return null;
			}
			if (!((colPosition > 0) & (colPosition < parentTable.getWidth()))) {
				return null;
			}
			updateRows(colPosition, selectedRowPoss, socket);
			return pSum;
		}

		/**
		 * Return the pivot average. If not all parameters are given correctly, null is
		 * returned.
		 * 
		 * @param colPosition
		 *            for pivot table operation (SUM, COUNT); ignored for
		 *            selectedRow==null
		 * @param selectedRowPoss
		 *            The rows to be sorted and summed in as subtable address, null
		 *            means all rows are selected.
		 * @param socket
		 * @return the average list
		 */
		Vector<Double> getPAverage(int colPosition, Vector<Integer> selectedRowPoss, Socket socket) {
			if (indices.size() == 0) {
				return null;
			}
			if (!((colPosition > 0) & (colPosition < parentTable.getWidth()))) {
				return null;
			}
			updateRows(colPosition, selectedRowPoss, socket);
			return pAverage;
		}

		/**
		 * A sorting may contain a pivot defining sub tables, so the selector position
		 * does not describe a complete table.
		 * 
		 * @return whether a pivot is used.
		 */
		boolean isPivot() {
			return isPivot;
		}

		/**
		 * A sorting may be restricted to a range within the number of rows.
		 * 
		 * @return the start row number. 0 if not given.
		 */
		int getStartAt() {
			return startAt;
		}

		/**
		 * A sorting may be restricted to a range within the number of rows.
		 * 
		 * @return the stop row number. Table height if not given.
		 */
		int getStopAt() {
			return stopAt;
		}

		/**
		 * @return a HTML String containing the discussed configuration of the reference
		 *         to sorting, or empty, if no sorting is given in statement.
		 */
		String getCompiledHtml() {
			return (isValid == true) ? "<i>" + compiledHTML + "</i>" : compiledHTML;
		}

		/**
		 * @return whether or not consistent references are applied
		 */
		boolean isValid() {
			return isValid;
		}

		void disposeCfg() {
			if (rowIDindex == null) {
				return;
			}
			parentTable.getCfg().removeChildByName(rowIDindex.getCfg().getName(), false);
		}
	}
}
