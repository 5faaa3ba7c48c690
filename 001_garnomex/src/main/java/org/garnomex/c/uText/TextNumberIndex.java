/*
 * Maps text numbers to array positions through two parallel vectors kept sorted ascending by text
 * number, so that lookups can use binary search. insert places each new number at its sorted spot
 * and refuses duplicates, arrayPosOf finds a stored position, and storeToFileSystem writes the
 * sorted text numbers as strings to the translation's index directory.
 */
package org.garnomex.c.uText;

import java.io.File;
import java.util.Vector;

import org.garnomex.c.uUtils.ConvertText;
import org.garnomex.c.uUtils.TextResource;

class TextNumberIndex{

	private static final String TEXT_NUMBER_INDEX_FILE_NAME = "textNumbers.idx";

	/**
	 * Lower-bound search: entries up to trueBound are below textNum and those from falseBound on
	 * are not, so the result is the first index holding a value >= textNum, or size if there is
	 * none. Example: searching 20 in [10,20,30] narrows to trueBound 0 and falseBound 1 and
	 * returns 1.
	 */
	private static int textNumInsertAt (final Vector<Long> textNums, final Long textNum){
		// binary search for the first entry which is not smaller than textNum
		final int size = textNums.size();
		if ( textNum == null) return size;
		int trueBound = -1;
		int falseBound = size;
		while (Math.abs(falseBound - trueBound) > 1){
			int tryBound = (falseBound + trueBound) / 2;
			if ( textNums.elementAt(tryBound).longValue() < textNum.longValue()){
				trueBound = tryBound;
			} else {
				falseBound = tryBound;
			}
		}
		return trueBound + 1;
	}
	

	private final Vector<Long> indexTextNums = new Vector<Long>();
	private final Vector<Integer> indexArrayPos = new Vector<Integer>();
	
	public TextNumberIndex(){
	}
	
	/**
	 * Returns the sorted index where the number was stored, not arrayPos. For a number already
	 * present nothing is added, and the negated array position of the existing entry is returned
	 * instead.
	 */
	public int insert (final Long textNum, final int arrayPos){
		int indexTextNumPosition = textNumInsertAt(indexTextNums, textNum);
		if ( indexTextNumPosition == indexTextNums.size()){
			// append at the end
			indexTextNums.add(textNum);
			indexArrayPos.add(arrayPos);
		} else {
			// in between
			if (indexTextNums.elementAt(indexTextNumPosition).longValue() == textNum.longValue()){
				// duplicate, return the negative array position of the existing entry
				indexTextNumPosition = -indexArrayPos.elementAt(indexTextNumPosition);				
			} else {
				indexTextNums.insertElementAt(textNum, indexTextNumPosition);
				indexArrayPos.insertElementAt(arrayPos, indexTextNumPosition);
			}
		}
		return indexTextNumPosition;
	}
	
	public int arrayPosOf(final Long textNum){
		int indexTextNumPosition = textNumInsertAt(indexTextNums, textNum);
		if ( indexTextNumPosition == indexTextNums.size()){
			// not found
			return -1;
		} else {
			// in between
			if (indexTextNums.elementAt(indexTextNumPosition).longValue() == textNum.longValue()){
				// found
				return indexArrayPos.elementAt(indexTextNumPosition);				
			} else {
				return -1;
			}
		}
	}

	/**
	 * Only the text numbers are written, one formatted string per entry in ascending order; the
	 * array positions are not stored.
	 */
	public void storeToFileSystem( final String volumeRootDir, final int translationIndex) {
		String tnlPath = volumeRootDir + "text/" + ConvertText.addLeading0s(translationIndex, 
				4) + File.separator + "index/" + TEXT_NUMBER_INDEX_FILE_NAME;
		Vector<String> tnlist = new Vector<String>();
		for ( Long tn: indexTextNums){
			tnlist.add(TextNumber.formatTextNumberStr( tn.longValue()));
		}
		TextResource.setContents(new File(tnlPath), tnlist, false);
	}
}
