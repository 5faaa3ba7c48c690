package org.garnomex.c.uUtils;

import java.util.Locale;
import java.util.Vector;

/**
 * static methods to manage pedigree<T> entities and element names
 * 
 * 
 */

public class PedUtils {

	/**
	 * path of names from the top ancestor down to this entity
	 * 
	 * @return the dot-separated names of all ancestors and the entity itself.
	 */
	public static String getPath(Pedigree ped) {
		// Names are joined from the top ancestor down, e.g. "a", "b", "c" give "a.b.c".
		String ret = ped.getName();
		Pedigree next = ped.getParent();
		while (next != null) {
			ret = next.getName() + "." + ret;
			next = next.getParent();
		}
		return ret;
	}

	/**
	 * Returns the array index of an attribute name. Separated by a '$'
	 * character, if Integer attachment.
	 * 
	 * @param name
	 * @return the Array index or -1
	 */
	private static int getIndex(String name) {
		if (name.indexOf('$') < 0) {
			return -1;
		}
		// The text after the first '$' is the index: "t$12" gives 12, "t$x" and names without '$'
		// give -1.
		String is = name.substring(name.indexOf('$') + 1);
		int ret;
		try {
			ret = Integer.parseInt(is);
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Returns the item name of an attribute name, up to and including the '$'
	 * character, if any.
	 * 
	 * @param name
	 * @return the item name
	 */
	private static String getItemName(String name) {
		if (name.indexOf('$') < 0) {
			return name;
		}
		// The '$' is kept, so "t$" and "t" are different item names.
		return name.substring(0, name.indexOf('$') + 1);
	}

	/**
	 * 
	 * @param nameA
	 * @param nameB
	 * @return true, if nameA shall appear above nameB in a list. True, when
	 *         * $3 appears above *$4
	 */
	private static boolean nameAltNameB(String nameA, String nameB) {
		String itemNameA = getItemName(nameA);
		String itemNameB = getItemName(nameB);
		// Item names decide first; only for equal item names (ignoring case) does the numeric
		// index decide, so "t$4" comes before "t$12" though it sorts after it as text.
		if (UCompare.strAlowerB(itemNameA, itemNameB)) {
			return true;
		}
		if (!itemNameA.equalsIgnoreCase(itemNameB)) {
			return false;
		}
		// same item names, order by index
		int indA = getIndex(nameA);
		int indB = getIndex(nameB);
		return indA < indB;
	}

	/**
	 * Returns the index of a given name of a pedigree entity.
	 * 
	 * @param children
	 * @param name
	 * @param onlyIfExists
	 *            if TRUE the match must be exact, if FALSE, the "would-be"
	 *            position is to be returned
	 * @return the index, or -1 if nothing fits.
	 */
	public static int positionOf(Vector<Pedigree> children, String name,
			boolean onlyIfExists) {
		// Null or empty names give -1 even when only the would-be position is asked for.
		if (children == null)
			return -1;
		if (name == null || name.isEmpty())
			return -1;
		// no children: insert at the start
		if (children.size() == 0)
			return (onlyIfExists) ? (-1) : 0;

		int size = children.size();
		int upperBound = size;
		// Invariant: children up to lowerBound sort before the name, those from upperBound on do
		// not; this needs children ordered by the same rule.
		int lowerBound = -1;

		// binary search, lowercase ignorant.
		final String nameTL = name.toLowerCase();
		// E.g. children t$1, t$2, t$10 and name t$5 end with lowerBound 1, would-be position 2.
		while (upperBound - lowerBound > 1) {
			// get the median interval
			int tryBound = (upperBound + lowerBound) / 2;
			if (nameAltNameB(children.elementAt(tryBound).getName()
					.toLowerCase(Locale.US), nameTL))
				lowerBound = tryBound;
			else
				upperBound = tryBound;
		}
		// the "would-be" position is requested
		if (!onlyIfExists)
			return lowerBound + 1;
		// beyond the last child
		if (lowerBound == (size - 1))
			return -1;
		// if found: lowerBound+1 is where to match
		if (children.elementAt(lowerBound + 1).getName()
				.equalsIgnoreCase(nameTL))
			return lowerBound + 1;
		return -1;
	}

}
