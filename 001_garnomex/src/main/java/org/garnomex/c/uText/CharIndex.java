/*
 * Collects distinct characters sorted by their code via binary insertion, then writes them to a
 * file as a tab-separated character and code table.
 */
package org.garnomex.c.uText;

import java.io.File;
import java.util.ArrayList;

import org.garnomex.c.uUtils.TextResource;

/**
 * Helper routines for lexicographic Tfyh texst format implementation.
 * 
 */
class CharIndex {

	private final ArrayList<Integer> chars = new ArrayList<Integer>();

	void insert(char c) {
		int cI = (int) c;
		int curFalse = chars.size();
		int curTrue = -1;
		// Entries up to curTrue are below cI, entries from curFalse on are not; for [65,67] and
		// 'B' (66) the loop ends with curTrue 0.
		while (curFalse - curTrue > 1) {
			int curTry = (curFalse + curTrue) / 2;
			if (chars.get(curTry).intValue() < cI)
				curTrue = curTry;
			else
				curFalse = curTry;
		}
		// Inserts only when the neighbour differs, so duplicates are dropped.
		if ((curTrue + 1 >= chars.size()) || (chars.get(curTrue + 1).intValue() != cI))
			chars.add(curTrue + 1, cI);
	}

	void writeChars(File file) {
		String report = "";
		for (Integer c : chars) {
			report += ((char) c.intValue()) + "\t" + c.intValue() + "\t\n";
		}
		TextResource.setContents(file, report, false);
	}

}
