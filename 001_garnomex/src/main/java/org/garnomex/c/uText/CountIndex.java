package org.garnomex.c.uText;

import java.util.Vector;

class CountIndex {

	private final Vector<Integer> counts = new Vector<Integer>();
	/**
	 * Parallel to counts: entry i holds every row pointer whose count equals counts[i].
	 */
	private final Vector<Vector<Integer>> indexRowPs = new Vector<Vector<Integer>>();

	/**
	 * find the index position to a certain count by bisection.
	 * 
	 * @param cI
	 *            the count to look up
	 * @return the index position at which the count is or would be inserted
	 */
	private int insertCountAt(int cI) {
		int s = counts.size();
		int curTrue = -1;
		int curFalse = s;
		// Invariant: counts up to curTrue are below cI, and counts from curFalse on are not below
		// cI.
		while (Math.abs(curFalse - curTrue) > 1) {
			int curTry = (curFalse + curTrue) / 2;
			if (counts.elementAt(curTry).intValue() < cI)
				curTrue = curTry;
			else
				curFalse = curTry;
		}
		// Example: counts [2, 5, 9] give 1 for cI 5, 2 for cI 6 and 3 for cI 10.
		return curTrue + 1;
	}

	/**
	 * insert a row pointer of a new element that has the count "count"
	 * 
	 * @param count
	 * @param rowP
	 */
	void insert(int count, int rowP) {
		// get the index position the count needs to be
		int iE = insertCountAt(count);
		if (iE == counts.size()) {
			// count is larger than any one before, so
			// there is no such entry so far. Simple add.
			counts.add(count);
			Vector<Integer> rowPs = new Vector<Integer>();
			rowPs.add(rowP);
			indexRowPs.add(rowPs);
		} else if (counts.elementAt(iE).intValue() != count) {
			// count does not exist yet, but needs to be
			// inserted before the element at position iE
			counts.insertElementAt(count, iE);
			Vector<Integer> rowPs = new Vector<Integer>();
			rowPs.add(rowP);
			indexRowPs.insertElementAt(rowPs, iE);
		} else {
			// implicit: counts.elementAt(iE) == count
			// The correct counts entry already exists.
			// Add pointer to indices.
			indexRowPs.elementAt(iE).add(rowP);
		}
	}

	/**
	 * Returns the smallest stored count above count, or -1 if there is none.
	 */
	int getNextLargerCountEntry(int count) {
		// index of the next larger elements to the count, has not to exist
		int index = insertCountAt(count);
		if (index == counts.size())
			return -1;
		int nextCount;
		if (counts.elementAt(index).intValue() == count) {
			// return the following element
			if (index == counts.size() - 1)
				return -1;
			else
				nextCount = counts.elementAt(index + 1).intValue();
		} else {
			// return this element
			nextCount = counts.elementAt(index).intValue();
		}
		return nextCount;
	}

	/**
	 * Returns null when count has no entry; otherwise returns the stored vector itself, so changes
	 * to it alter the index.
	 */
	Vector<Integer> getRowPs(int count) {
		int index = insertCountAt(count);
		if (index == counts.size())
			return null;
		if (counts.elementAt(index).intValue() == count) {
			return indexRowPs.elementAt(index);
		} else
			return null;
	}

}
