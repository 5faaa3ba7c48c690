package org.garnomex.c.uText;

import java.util.Vector;

import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.XmlTag;

/**
 * One html tag of a parsed html tree. It is an XmlTag that also knows html's singleton tags,
 * scripts and headlines, writes the text following its close tag, and carries the exclusion state
 * of the formatter and the text number of a book. The text number is written as the attribute
 * "tn" and read back from it, so a written and re-parsed tree keeps its numbers.
 */
public class HtmlTag extends XmlTag {

	/** exclusion states of the formatter, see HtmlFormat.writeTag */
	public static final int EXCLUSION_START = 1;
	public static final int EXCLUSION_CONTINUED = 2;
	public static final int INCLUSION_START = 3;

	/** The known tag IDs. Others are reported as unknown by the parser. */
	public static final String[] TAG_ID_SET = { "!doctype", "a", "abbr", "address", "area", "article", "aside",
			"audio", "b", "base", "bdi", "bdo", "big", "blockquote", "body", "br", "button", "canvas", "caption",
			"center", "cite", "code", "col", "colgroup", "dd", "del", "details", "dfn", "div", "dl", "dt", "em",
			"embed", "fieldset", "figcaption", "figure", "font", "footer", "form", "frame", "frameset", "h1", "h2",
			"h3", "h4", "h5", "h6", "head", "header", "hr", "html", "i", "iframe", "img", "input", "ins", "kbd",
			"label", "legend", "li", "link", "main", "map", "mark", "meta", "nav", "noscript", "object", "ol",
			"optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script", "section", "select", "small",
			"source", "span", "strike", "strong", "style", "sub", "summary", "sup", "table", "tbody", "td",
			"textarea", "tfoot", "th", "thead", "time", "title", "tr", "track", "tt", "u", "ul", "var", "video",
			"wbr" };

	/** Tags that have no close tag in html. */
	private static final String[] SINGLETON_TAG_IDS = { "area", "base", "br", "col", "embed", "hr", "img", "input",
			"link", "meta", "param", "source", "track", "wbr" };

	/** The attribute that carries the text number in written html. */
	private static final String TEXT_NUMBER_ATTR = "tn";

	private int excluded = 0;
	private TextNumber textNumber = null;
	private HtmlHeadline htmlHeadline = null;

	/**
	 * The text may not contain line breaks or tabs: they become blanks, and runs of blanks become
	 * one. Blanks only there for the layout of the source (with a line break or tab) are dropped.
	 */
	public static String cleanseText(String text) {
		String ret = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
		if (ret.trim().isEmpty() && !ret.equals(text))
			return "";
		while (ret.contains("  "))
			ret = ret.replace("  ", " ");
		return ret;
	}

	/**
	 * True if a tag starts at checkAt, see XmlTag: tags listed in tagsToTakeForText are text.
	 */
	public static boolean isTagStart(String htmlStr, int checkAt, String[] tagsToTakeForText) {
		return XmlTag.isTagStart(htmlStr, checkAt, tagsToTakeForText);
	}

	/**
	 * Add this tag and all tags below it that have text, in the order of the text. With
	 * inheritTextNumber, a tag with text but without a text number gets a copy of the last number
	 * met before it.
	 */
	public static void addTagsWithTextToList(Vector<HtmlTag> list, HtmlTag tag, boolean inheritTextNumber) {
		addTagsWithTextToList(list, tag, inheritTextNumber ? new TextNumber[1] : null);
	}

	private static void addTagsWithTextToList(Vector<HtmlTag> list, HtmlTag tag, TextNumber[] lastTextNumber) {
		boolean withText = !tag.getTextFollowingOpenTag().trim().isEmpty()
				|| !tag.getTextFollowingCloseTag().trim().isEmpty();
		if (lastTextNumber != null) {
			if (tag.getTextNumber() != null)
				lastTextNumber[0] = tag.getTextNumber();
			else if (withText && lastTextNumber[0] != null)
				tag.setTextNumber(lastTextNumber[0].getCopy());
		}
		if (withText)
			list.add(tag);
		for (Pedigree child : tag.getChildren())
			addTagsWithTextToList(list, (HtmlTag) child, lastTextNumber);
	}

	/**
	 * The artificial root of a parsed tree: no tag ID, no text.
	 */
	public HtmlTag() {
		super(0);
		readTag("", 0, null);
	}

	/**
	 * A tag read from its string, e.g. a prototype "&lt;sup class=\"versenum\"&gt;".
	 */
	public HtmlTag(String tagStr) {
		super(0);
		readTag(tagStr, 0, null);
	}

	private HtmlTag(int index) {
		super(index);
	}

	@Override
	protected XmlTag newChildTag(int index) {
		return new HtmlTag(index);
	}

	@Override
	public HtmlTag getParent() {
		return (HtmlTag) super.getParent();
	}

	/**
	 * Reads the tag as XmlTag does and takes its text number from the "tn" attribute.
	 * 
	 * @return the position of the tag's '&gt;'
	 */
	@Override
	public int readTag(String htmlStr, int beginAt, String[] tagsToTakeForText) {
		int lc = super.readTag(htmlStr, beginAt, tagsToTakeForText);
		String tnStr = getValueFor(TEXT_NUMBER_ATTR);
		long tn = (tnStr == null) ? -1 : TextNumber.parseTextNumber(tnStr);
		textNumber = (tn < 0) ? null : new TextNumber(tn);
		return lc;
	}

	@Override
	public HtmlTag getCopy(int index) {
		HtmlTag copy = (HtmlTag) super.getCopy(index);
		copy.textNumber = (textNumber == null) ? null : textNumber.getCopy();
		return copy;
	}

	/**
	 * Singleton tags (br, img, ..., or closed by "/&gt;") are no open tags.
	 */
	@Override
	public boolean isOpenTag() {
		return super.isOpenTag() && !isSingletonTag();
	}

	@Override
	public boolean isCloseTag() {
		return super.isCloseTag();
	}

	public boolean isSingletonTag() {
		if (isComment() || isCloseTag())
			return false;
		if (isSelfClosing())
			return true;
		for (String s : SINGLETON_TAG_IDS)
			if (s.equalsIgnoreCase(tagID()))
				return true;
		return false;
	}

	public boolean isScriptTag() {
		return !isComment() && tagID().equalsIgnoreCase("script");
	}

	/**
	 * A declaration like &lt;!DOCTYPE html&gt; stays open to the end of the text, so it holds the
	 * whole page, but it has no close tag to write.
	 */
	private boolean isDeclaration() {
		return !isComment() && (tagID().startsWith("!") || tagID().startsWith("?"));
	}

	public boolean isHeadlineTag() {
		String id = tagID();
		return !isComment() && id.length() == 2 && (id.charAt(0) == 'h' || id.charAt(0) == 'H')
				&& id.charAt(1) >= '1' && id.charAt(1) <= '6';
	}

	/**
	 * All headlines sit below one top entry of the table of contents, whose numbering the
	 * TableOfContents drops: h1 is level 2, h2 level 3 and so on. Other tags give 0.
	 */
	public int getHeadlineLevel() {
		if (!isHeadlineTag())
			return 0;
		return tagID().charAt(1) - '0' + 1;
	}

	@Override
	public boolean contains(XmlTag compareTag, boolean onlyStart) {
		return super.contains(compareTag, onlyStart);
	}

	@Override
	public boolean isSelected(String[] selectedTagList) {
		return super.isSelected(selectedTagList);
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	/**
	 * False only for a tag that writes nothing: no tag ID and no text, like the artificial root.
	 */
	public boolean hasText() {
		return !tagID().isEmpty() || !getTextFollowingOpenTag().isEmpty() || !getTextFollowingCloseTag().isEmpty();
	}

	public String getTextFollowingOpenTag() {
		return getOpenTagText();
	}

	public String getTextFollowingCloseTag() {
		return getCloseTagText();
	}

	public void setTextFollowingOpenTag(String text) {
		setOpenTagText(text);
	}

	public void setTextFollowingCloseTag(String text) {
		setCloseTagText(text);
	}

	public int getExcluded() {
		return excluded;
	}

	public void setExcluded(int excluded) {
		this.excluded = excluded;
	}

	public TextNumber getTextNumber() {
		return textNumber;
	}

	public void setTextNumber(TextNumber textNumber) {
		this.textNumber = textNumber;
	}

	public void setHtmlHeadline(HtmlHeadline htmlHeadline) {
		this.htmlHeadline = htmlHeadline;
	}

	/**
	 * As XmlTag, plus: a tag without ID writes its text only, the text following a comment is
	 * kept, and the text number is written as attribute "tn".
	 */
	@Override
	public String getFormattedOpen(int indents, int textWidth, String[] tagsToSelect,
			Vector<? extends XmlTag> tagsToDrop, String htmlStr, boolean convertExtraChars, boolean noComments,
			boolean noTagID) {
		// an empty drop list writes the same as none, without XmlTag's debugging line per tag
		Vector<? extends XmlTag> drop = (tagsToDrop == null) ? new Vector<XmlTag>() : tagsToDrop;
		boolean noID = noTagID || tagID().isEmpty();
		String ret = super.getFormattedOpen(indents, textWidth, tagsToSelect, drop, htmlStr, convertExtraChars,
				noComments, noID);
		if (isComment()) {
			if (!getOpenTagText().isEmpty())
				ret = addTrailingText(ret.length() - ret.lastIndexOf('\n') - 1, textWidth, ret, padding(indents),
						getOpenTagText(), convertExtraChars);
		} else if (textNumber != null && !noID && isSelected(tagsToSelect) && !isSelected(drop)
				&& !containsAttr(TEXT_NUMBER_ATTR)) {
			int at = ret.indexOf("<" + tagID(), htmlStr.length()) + 1 + tagID().length();
			ret = ret.substring(0, at) + " " + TEXT_NUMBER_ATTR + "=\"" + textNumber.getTextNumberLong() + "\""
					+ ret.substring(at);
		}
		return ret;
	}

	/**
	 * As XmlTag, plus the text following the close tag, which is written even where the close
	 * tag itself is not.
	 */
	public String getFormattedClose(int indents, int textWidth, String[] tagsToSelect,
			Vector<? extends XmlTag> tagsToDrop, String htmlStr, boolean convertExtraChars, boolean noTagID) {
		if (!isOpenTag() || !isSelected(tagsToSelect))
			return htmlStr;
		Vector<? extends XmlTag> drop = (tagsToDrop == null) ? new Vector<XmlTag>() : tagsToDrop;
		String ret = super.getFormattedClose(indents, tagsToSelect, drop, htmlStr, convertExtraChars,
				noTagID || tagID().isEmpty() || isDeclaration());
		if (ret.length() == htmlStr.length() && getCloseTagText().isEmpty())
			return ret;
		return addTrailingText(ret.length() - ret.lastIndexOf('\n') - 1, textWidth, ret, padding(indents),
				getCloseTagText(), convertExtraChars);
	}

	private static String padding(int indents) {
		return " ".repeat(indents);
	}
}
