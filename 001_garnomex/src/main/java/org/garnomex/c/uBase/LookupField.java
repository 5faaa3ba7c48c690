package org.garnomex.c.uBase;

import java.util.Vector;

import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UAutoTextCompleteIF;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Helper object to display an auto-complete text field and its
 * correlated Long row IDs of a matching lookup "pairs" table. The rowIDs are
 * nested here to support a connect to a parent Form.
 * 
 */
public class LookupField implements EventParent {

	/**
	 * Longer items are cut to 98 characters plus " ...", so a 150-character text shows as 102
	 * characters.
	 */
	private final static int MAX_ITEM_LENGTH = 100; 
			
	private final EventParent parentForm;
	private Vector<String> lookupSet;
	private Vector<Long> rowIDs;
	private final UAutoTextCompleteIF autoTextComplete;

	public LookupField(RawTable lookupTable, Object parentForm) {
		// The parent must implement EventParent; matched selections are forwarded to it in
		// occured.
		this.parentForm = (EventParent) parentForm;
		// This object is the event parent of the widget, so widget events reach occured first.
		autoTextComplete = (UAutoTextCompleteIF) ItemFactory.getInstance().getNewItem(
				Jack.bundle("eventParent", this), Jack.GuiItem.AUTO_TEXT_COMPLETE);
		// Without a table, rowIDs and lookupSet stay null until a refresh method runs.
		if (lookupTable != null) {
			refresh(lookupTable);
		}
	}

	/**
	 * Shortens lookupSet in place; null entries stay null and indices stay aligned with rowIDs.
	 */
	private void shortenLookupSet() {
		// strings can be too long for an acceptable GUI element. Shorten them.
		for (int i=0; i<lookupSet.size(); i++) {
			String s = lookupSet.elementAt(i);
			if (s != null && s.length() > MAX_ITEM_LENGTH)
				s = s.substring(0, MAX_ITEM_LENGTH - 2) + " ...";
			lookupSet.setElementAt(s, i);
		}
	}
	
	// ----------------------------------------------------------------------------
	/**
	 * Fill the internal element sets with current contents of a lookup table.
	 */
	@SuppressWarnings("unchecked")
	public void refresh(RawTable lookupTable) {
		if (lookupTable == null)
			return;
		// getColumn builds a new vector, so the appends below leave the table untouched. Column 0
		// holds the row IDs and column 1 the texts, index by index.
		rowIDs = (Vector<Long>) lookupTable.getColumn(0).o();
		lookupSet = (Vector<String>) UFormatter.convertDataType(
				lookupTable.getColumn(1), DataType.STRING_VECTOR);
		shortenLookupSet();
		// Two slots always close the list: size-2 is the empty entry with a null ID, size-1 is
		// "[deleted]" with ROW_ID_DELETED. showSelectedByRowID relies on this order.
		rowIDs.add(null); // empty entry
		lookupSet.add("");
		rowIDs.add(UbRoot.ROW_ID_DELETED); // delete entry
		lookupSet.add("[deleted]");
		autoTextComplete.setAutoCompleteSet(lookupSet);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Only if the pairs vector is a priori known, it can be given here.
	 * 
	 * @param rowIDs
	 * @param lookupSet
	 */
	public void refresh(Vector<Long> rowIDs, Vector<String> lookupSet) {
		// The caller's vectors are kept by reference and changed in place by later edits. No empty
		// or "[deleted]" slots are appended here.
		this.rowIDs = rowIDs;
		this.lookupSet = lookupSet;
		shortenLookupSet();
		autoTextComplete.setAutoCompleteSet(lookupSet);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Remove the currently highlighted entry. Update the autoTextComplete.
	 */
	public void removeSelected() {
		int index = autoTextComplete.getSelectedIndex();
		if (index < 0)
			return;
		// Both vectors lose the same index, so they stay aligned.
		rowIDs.remove(index);
		lookupSet.remove(index);
		autoTextComplete.setAutoCompleteSet(lookupSet);
		autoTextComplete.showSelected(index);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Remove all entries. Update the autoTextComplete.
	 */
	public void removeAllPairs() {
		rowIDs.removeAllElements();
		lookupSet.removeAllElements();
		autoTextComplete.setAutoCompleteSet(lookupSet);
		autoTextComplete.showSelected(0);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Insert a new entry. Update the autoTextComplete, and show the item.
	 */
	private void insertBefore(int index) {
		rowIDs.insertElementAt(null, index);
		lookupSet.insertElementAt("", index);
		autoTextComplete.setAutoCompleteSet(lookupSet);
		autoTextComplete.showSelected(index);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Insert a new entry. Update the autoTextComplete, and show the item.
	 */
	public void insertBeforeSelected() {
		int index = autoTextComplete.getSelectedIndex();
		// With no selection the new entry goes to the top.
		if (index == -1)
			index = 0;
		insertBefore(index);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Add an new entry at end. Update the autoTextComplete, and show the item.
	 */
	public void addElement() {
		// Appends at the widget's set size, which is the end as long as the widget holds this
		// lookupSet.
		insertBefore(autoTextComplete.lookupSetSize());
	}

	// ----------------------------------------------------------------------------
	/**
	 * @return the currently selected row ID.
	 */
	public Long getSelectedRowID() {
		int selIndex = autoTextComplete.getSelectedIndex();
		if (selIndex < 0 || selIndex >= rowIDs.size())
			return null;
		return rowIDs.elementAt(selIndex);
	}

	// ----------------------------------------------------------------------------
	/**
	 * @return the currently selected item string.
	 */
	public String getSelectedItem() {
		int selIndex = autoTextComplete.getSelectedIndex();
		if (selIndex < 0 || selIndex >= lookupSet.size())
			return null;
		return lookupSet.elementAt(selIndex);
	}

	// ----------------------------------------------------------------------------
	/**
	 * @return expose the getText function of the uAutoTextComplete
	 */
	public String getText() {
		return autoTextComplete.getText();
	}
	
	// ----------------------------------------------------------------------------
	/**
	 * @return the encapsulated auto text compete object
	 */
	public UAutoTextCompleteIF getAutoTextComplete() {
		return autoTextComplete;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Show and highlight the pair with the given row id, if it is found. Otherwise
	 * show the last (removal) entry.
	 * 
	 * @param rowID
	 *            id of row to be shown.
	 */
	public void showSelectedByRowID(Long rowID) {
		if (rowIDs == null || rowIDs.size() == 0)
			return;
		if (rowID == null) {
			// A null ID selects the empty slot.
			autoTextComplete.showSelected(rowIDs.size() - 2);
			return;
		}
		// rowID was given.
		int s = rowIDs.size() - 2; // the last two entries are the empty and the removal slot
		boolean found = false;
		Long thisRowID;
		int i = 0;
		while (!found && i < s) {
			thisRowID = rowIDs.elementAt(i);
			// Compared by value, since Long objects must not be compared with ==.
			if (thisRowID != null && thisRowID.longValue() == rowID.longValue()) {
				found = true;
			} else {
				i++;
			}
		}
		if (!found) {
			autoTextComplete.showSelected(rowIDs.size() - 1);
		} else {
			autoTextComplete.showSelected(i);
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Set whether the text of the field can be edited.
	 * 
	 * @param allowEdit
	 *            true, if text entry is allowed. false, only selection is allowed.
	 */
	public void setEditable(boolean allowEdit) {
		autoTextComplete.setEditable(allowEdit);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Set the selected element to the given pair of row ID and item text.
	 * 
	 * @param rowID
	 *            value for the row ID
	 * @param value
	 *            the text item to set
	 */
	public void setSelected(Long rowID, String value) {
		int index = autoTextComplete.getSelectedIndex();
		if (index < 0 || index >= rowIDs.size())
			return;
		rowIDs.setElementAt(rowID, index);
		lookupSet.setElementAt(value, index);
		autoTextComplete.setAutoCompleteSet(lookupSet);
		autoTextComplete.showSelected(index);
	}
	
	// ----------------------------------------------------------------------------
	/**
	 * @return the rowIDs
	 */
	public Vector<Long> getRowIDs() {
		if (lookupSet == null || lookupSet.size() == 0)
			return rowIDs;
		// Trailing empty texts and their IDs are left out: texts "a", "b", "", "" return the first
		// two IDs. After refresh(RawTable) the last text is "[deleted]", so the internal vector
		// itself is returned.
		if (lookupSet.lastElement() == null || lookupSet.lastElement().isEmpty()) {
			// there are empty elements at the end. Leave their row IDs out.
			Vector<Long> rowIDsTmp = new Vector<Long>();
			int n = lookupSet.size() - 1;;
			while (n >= 0 && (lookupSet.elementAt(n) == null || lookupSet.elementAt(n).isEmpty())) n--;
			for (int i = 0; i <= n; i++) {
				rowIDsTmp.add(rowIDs.elementAt(i));
			}
			return rowIDsTmp;
		} else {
			return rowIDs;
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Listen to explicit value selection, but only pass it on if the text was
	 * found in the list
	 */
	@Override
	public void occurred(Object sender, UEventIF event) {
		// Type 2 is handled as an explicit selection; other events are dropped.
		if (event.getType() == 2) {
			// find the text
			int at = -1;
			String textEntered = (String) event.getSelected();
			for (int i = 0; i < lookupSet.size() && at < 0; i++) {
				// The match ignores case.
				if (lookupSet.elementAt(i) != null && lookupSet.elementAt(i).equalsIgnoreCase(textEntered))
					at = i;
			}
			if (at >= 0) {
				// if found, pass on the event.
				parentForm.occurred(this, event);
			}
		}
	}

}
