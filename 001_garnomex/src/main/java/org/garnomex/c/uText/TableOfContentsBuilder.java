package org.garnomex.c.uText;

import java.io.File;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;

/**
 * This class is a helper to build the table of contents of a translation from
 * the headlines of its html tag tree and store it as a text file.
 */
class TableOfContentsBuilder {

	/**
	 * Continue the TOC with the given tag and all its children
	 * 
	 * @param lastParentHh
	 * @param tag
	 * @param lastTn
	 * @param lastHhl
	 * @param lastHhId
	 */
	private static void addHeadlineToTOC(HtmlHeadline lastParentHh, HtmlTag tag, TextNumber lastTn,
			HtmlHeadline lastHhl, TypeDoublet lastHhId) {
		// This is a local copy, so shifting the parent up or down here only affects this tag and
		// its children, not the caller's siblings.
		HtmlHeadline thisParentHh = lastParentHh;
		// remember the last text number of a non-headline tag. A headline gets
		// the text number of the text before it.
		if ((tag.getTextNumber() != null) && (!tag.isHeadlineTag()))
			lastTn.setTextNumberByStr(tag.getTextNumber().getTextNumberStr());
		// Headlines with this text are treated like ordinary tags and get no TOC entry.
		if (tag.isHeadlineTag() && !tag.getTextFollowingOpenTag().equalsIgnoreCase("Bible Gateway Recommendations")) {
			int level = tag.getHeadlineLevel();
			if (level == thisParentHh.getLevel() + 1) {
				thisParentHh.getChild(null);
				// lastHhId is a shared mutable counter across all recursion levels, so IDs run in
				// document order. Example: last ID 5 gives the new headline 6.
				int nextId = ((Long) lastHhId.o()).intValue() + 1;
				((HtmlHeadline) thisParentHh.getLastChild()).setId(nextId);
				lastHhId.o((long) nextId);
			} else if (level < thisParentHh.getLevel() + 1) {
				// level is higher, shift parent up
				while (level <= thisParentHh.getLevel())
					thisParentHh = (HtmlHeadline) thisParentHh.getParent();
				thisParentHh.getChild(null);
				int nextId = ((Long) lastHhId.o()).intValue() + 1;
				((HtmlHeadline) thisParentHh.getLastChild()).setId(nextId);
				lastHhId.o((long) nextId);
			} else {
				// level is lower: step down, adding intermediate headlines where
				// a parent has no children yet.
				while (level > thisParentHh.getLevel() + 1) {
					// An intermediate headline is only created where a level is skipped and the
					// parent has no child yet. Otherwise the walk descends into the existing last
					// child.
					if (!thisParentHh.hasChildren()) {
						thisParentHh.getChild(null);
						int nextId = ((Long) lastHhId.o()).intValue() + 1;
						((HtmlHeadline) thisParentHh.getLastChild()).setId(nextId);
						if (lastTn != null) {
							((HtmlHeadline) thisParentHh.getLastChild()).setTextnumber(lastTn.getCopy());
						}
						lastHhId.o((long) nextId);
					}
					thisParentHh = (HtmlHeadline) thisParentHh.getLastChild();
				}
				thisParentHh.getChild(null);
				int nextId = ((Long) lastHhId.o()).intValue() + 1;
				((HtmlHeadline) thisParentHh.getLastChild()).setId(nextId);
				lastHhId.o((long) nextId);
			}
			HtmlHeadline newHh = ((HtmlHeadline) thisParentHh.getLastChild());
			newHh.setHeadlineByTag(tag);
			if (lastTn != null) {
				newHh.setTextnumber(lastTn.getCopy());
			}
			tag.setHtmlHeadline(newHh);
			// Reassigning this parameter reaches only this tag's children. lastTn and lastHhId, by
			// contrast, are mutated objects, so their changes carry on to all later tags.
			lastHhl = newHh;
		} else {
			tag.setHtmlHeadline(lastHhl);
		}
		if (tag.hasChildren()) {
			for (Pedigree childTag : tag.getChildren()) {
				addHeadlineToTOC(thisParentHh, (HtmlTag) childTag, lastTn, lastHhl, lastHhId);
			}
		}
	}

	private static void addHeadlineToList(Vector<String> hlist, HtmlHeadline hhl) {
		hlist.add(hhl.getIndexString(' '));
		Vector<Pedigree> children = hhl.getChildren();
		if (children != null) {
			for (Pedigree child : children) {
				addHeadlineToList(hlist, (HtmlHeadline) child);
			}
		}
	}

	/**
	 * Collect all headlines of the tag tree into a complete table of contents.
	 * The TOC will be written to the translation directory as a text file.
	 * 
	 * @param rootTag
	 * @param translationIndex
	 * @param volumeRootDir
	 */
	public static void buildTableOfContents(HtmlTag rootTag, int translationIndex, String volumeRootDir) {
		// A root at level 0 makes level-1 headlines its direct children.
		HtmlHeadline rootHeadline = new HtmlHeadline(null, 0);
		// The counter starts at 0, so the first headline gets ID 1.
		TypeDoublet lastHhId = new TypeDoublet(DataType.INT, 0L);
		TextNumber lastTn = new TextNumber();
		// Headlines before any numbered text get book 1, chapter 1, verse 0 of this translation.
		lastTn.setTranslationIndex(translationIndex);
		lastTn.setBookIndex(1);
		lastTn.setChapterIndex(1);
		lastTn.setVerseIndex(0);
		addHeadlineToTOC(rootHeadline, rootTag, lastTn, rootHeadline, lastHhId);

		String tocPath = volumeRootDir + "text/" + TableOfContents.getRelTocFilePath(translationIndex);
		Vector<String> hlist = new Vector<String>();
		// Depth-first order writes each parent before its children, which the reader relies on.
		addHeadlineToList(hlist, rootHeadline);
		TextResource.setContents(new File(tocPath), hlist, false);
	}

}
