package org.garnomex.c.uUtils;

import java.io.File;
import java.util.Vector;

/**
 * A helper to collect lines of text
 *
 */
public class StringList {
	/**
	 * getLines hands out this vector itself. insert replaces it with a new one, so a reference
	 * obtained earlier no longer follows changes after an insert.
	 */
	private Vector<String> list = new Vector<String>();

	public StringList() {
	}

	public StringList(String createStr) {
		appendMultiple(createStr);
	}

	/**
	 * Provide a sorted stringlist of numbers. The strings are sorted as a
	 * <b>number</b>. Entries which cannot be parsed as <b>Integer</b> are sorted
	 * as -1.
	 * 
	 * @return sorted list of number strings
	 */
	public Vector<String> sortedNumbersOnly() {
		return sortedNumbersOnly(list.toArray(new String[0]));
	}

	/**
	 * Create a sorted stringlist of numbers. The strings are sorted as a
	 * <b>number</b>. Entries which cannot be parsed as <b>Integer</b> are sorted
	 * as -1.
	 * 
	 * @param list list of numbers as strings
	 * @return sorted list of number strings
	 */
	private static Vector<String> sortedNumbersOnly(String[] list) {
		Vector<Integer> isorted = new Vector<Integer>();
		Vector<String> sorted = new Vector<String>();
		// Insertion sort from the end: a new entry goes after every entry with an equal or smaller
		// value, so ties keep input order. Example: "10", "x", "2" become "x", "2", "10".
		// Unparsable entries, null included, are kept with the value -1.
		for (String u : list) {
			int ui;
			try {
				ui = Integer.parseInt(u);
			} catch (Exception e) {
				ui = -1;
			}
			int i;
			for (i = isorted.size(); i > 0; i--) {
				if (isorted.elementAt(i - 1) <= ui)
					break;
			}
			sorted.insertElementAt(u, i);
			isorted.insertElementAt(ui, i);
		}
		return sorted;
	}

	private void appendMultiple(String app) {
		// An empty input gives one empty line. split drops trailing empty pieces, and CRLF input
		// keeps a "\r" at the end of each line.
		String[] initStr = app.split("\n");
		for (String anInitStr : initStr) {
			if (anInitStr == null)
				continue;
			list.add(anInitStr);
		}
	}

	public void append(String app) {
		if (app == null)
			return;
		list.add(app);
	}

	public void append(StringList app) {
		// getLine returns null for la == size, so that pass and any null lines add nothing.
		for (int la = 0; la <= app.size(); la++) {
			if (app.getLine(la) == null)
				continue;
			list.add(app.getLine(la));
		}
	}

	/**
	 * Insert a given StringList at a given index
	 * 
	 * @param insertList     the StringList to insert
	 * @param indexToInsertAt a value between 0 and the size.
	 */
	public void insert(StringList insertList, int indexToInsertAt) {
		int countLinesToInsert;
		Vector<String> newList = new Vector<String>();
		int ll;
		countLinesToInsert = insertList.size();

		// indexToInsertAt must lie in 0..size, since elementAt throws outside that range. Null
		// lines of insertList are skipped.
		for (ll = 0; ll < indexToInsertAt; ll++)
			newList.add(list.elementAt(ll));
		for (ll = 0; ll < countLinesToInsert; ll++) {
			if (insertList.getLine(ll) == null)
				continue;
			newList.add(insertList.getLine(ll));
		}
		for (ll = indexToInsertAt; ll < list.size(); ll++) {
			newList.add(list.elementAt(ll));
		}
		list = newList;
	}

	public void setLine(int index, String lineSetter) {
		list.set(index, lineSetter);
	}

	public void clear() {
		list.clear();
	}

	private int size() {
		return list.size();
	}

	/**
	 * Out-of-range indices return null instead of throwing, unlike setLine.
	 */
	public String removeLine(int index) {
		if (index < 0)
			return null;
		if (index >= list.size())
			return null;
		String ret = list.elementAt(index);
		list.remove(index);
		return ret;
	}

	private String getLine(int index) {
		if (index < 0)
			return null;
		if (index >= list.size())
			return null;
		return list.elementAt(index);
	}

	public Vector<String> getLines() {
		return list;
	}

	/**
	 * Contract: the count of lines in the stringlist must not exceed
	 * int:MAX_VALUE.
	 * 
	 * @return the contents as a new fixed size <code>String[]</code>
	 */
	public String[] toStringArray() {		
		String a[] = new String[list.size()];
		list.toArray(a);
		return a;
	}

	public String toString() {
		return writeToString("\n");
	}

	private String writeToString(String separator) {
		String tmpStr = "";
		if (list == null)
			return tmpStr;
		// Every non-null line is followed by the separator, the last one included. An empty list
		// gives "".
		for (String l : list) {
			if (l == null)
				continue;
			tmpStr = tmpStr + l + separator;
		}
		return tmpStr;
	}

	public boolean writeToFile(String fileName, String charsetName, boolean append) {
		return TextResource.setLargeContents(new File(fileName), list, charsetName, append, "\n");
	}

	public void readFromFile(String fileName, String charsetName) {
		File inFile = new File(fileName);
		String inText = TextResource.getContents(inFile, charsetName);
		// The list is cleared before reading, so an unreadable file leaves it empty.
		list.clear();
		if (inText == null)
			return;
		appendMultiple(inText);
	}
}
