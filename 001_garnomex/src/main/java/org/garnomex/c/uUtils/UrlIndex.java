package org.garnomex.c.uUtils;

import java.util.Vector;

/**
 * Keeps every URL seen so far, in sorted order.
 */
public class UrlIndex {

	/**
	 * True only when b sorts strictly after a by char code; a proper prefix sorts first, so "ab"
	 * precedes "abc".
	 */
	private static boolean strAlowerB(String a, String b) {
		int i = 0;
		for (char c : a.toCharArray()) {
			if (i >= b.length()) 
				// b is equal to a, but shorter, therefore lower
				return false;
			if (c > b.charAt(i))
				// c is higher, therefore b is lower
				return false;
			if (c < b.charAt(i))
				// b is higher, therefore b is higher 
				return true;
			i++;
		}
		// Either b is equal (while longer, then true) or higher in the end (also true) 
		return (b.length() > a.length());
	}

	/** Find the first index in the vector, by which the previous compares lower
	 * to toInsert and the at the index and beyond compare greater then toInsert.
	 * Bisection search between -1 and the list size, limited to 1000 steps.
	 */
	private int insertAt(String toInsert) {
		// Assumes urlList is sorted; it returns the number of entries lower than toInsert.
		int size = urlList.size();
		int trueBound = -1;
		int falseBound = size;
		int stop = 0;
		while ((Math.abs(falseBound - trueBound) > 1) & (stop < 1000)) {
			stop++;
			int tryBound = (falseBound + trueBound) / 2;
			if (strAlowerB(urlList.elementAt(tryBound), toInsert))
				trueBound = tryBound;
			else
				falseBound = tryBound;
		}
		return trueBound + 1;
	}

	private final Vector<String> urlList = new Vector<>();

	/**
	 * Null or empty is never new. A new URL is inserted at its sorted place, and true means it was
	 * added.
	 */
	public boolean isNew(String urlStr) {
		if (urlStr == null)
			return false;
		if (urlStr.isEmpty())
			return false;
		int insertAt = insertAt(urlStr); 
		if (insertAt == urlList.size())
			{urlList.add(urlStr); return true;}
		else if (!urlList.elementAt(insertAt).equals(urlStr)) {
			urlList.insertElementAt(urlStr, insertAt(urlStr));
			return true;
		} else 
			return false;
	}

}
