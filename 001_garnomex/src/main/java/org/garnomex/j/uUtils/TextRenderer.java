/*
 * Renders list cells as a title label above an HTML pane holding the item's text. The same panel
 * instance is returned for every cell, so each render call clears and rebuilds its children and
 * sets its border and background from the selection state. TextItem holds a title and a text; its
 * one-string constructor splits at the first line feed, and getTitleAndText joins the two parts
 * back with a line feed.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class TextRenderer extends JPanel implements
		ListCellRenderer<TextRenderer.TextItem> {

	private static final long serialVersionUID = 1L;
	private static final int THUMB_SIZE_WH = 140;
	private static final Border selectedBorder = new LineBorder(Color.DARK_GRAY);
	private static final Border normalBorder = new LineBorder(Color.WHITE);
	private static final Color selectedColor = new Color(220, 220, 240);
	private static final Color normalColor = new Color(250, 250, 250);

	/**
	 * Constructor
	 */
	public TextRenderer() {
		// BorderLayout is needed because the render method places the title at NORTH and the text
		// at CENTER.
		super(new BorderLayout());
		setPreferredSize(new Dimension(THUMB_SIZE_WH, THUMB_SIZE_WH));
	}

	/**
	 * @param list
	 *            the list
	 * @param textToShow
	 *            the item to show.
	 * @param index
	 *            the index of the item
	 * @param isSelected
	 *            if the item is selected
	 * @param hasFocus
	 *            if the item has focus
	 */
	@Override
	public Component getListCellRendererComponent(
			JList<? extends TextItem> list, TextItem textToShow, int index,
			boolean isSelected, boolean hasFocus) {
		// The panel is reused for every cell, so without clearing it first, the components from
		// earlier cells would pile up.
		removeAll();
		JLabel nameLabel = new JLabel();
		String nameToShow = textToShow.getTitle();
		nameLabel.setText(nameToShow);

		String text = textToShow.getText();
		// A null or empty text is shown as "..." so the cell never renders a blank body.
		if (text == null || text.isEmpty())
			text = "...";
		// The "text/html" content type means the item text is parsed as HTML, not shown literally.
		JEditorPane textArea = new JEditorPane("text/html", text);
		if (isSelected) {
			this.setBorder(selectedBorder);
			this.setBackground(selectedColor);
		} else {
			this.setBorder(normalBorder);
			this.setBackground(normalColor);
		}
		this.add(nameLabel, BorderLayout.NORTH);
		this.add(textArea, BorderLayout.CENTER);
		return this;
	}

	public static class TextItem {

		private String title = null;
		private String text = null;

		public TextItem(String title, String text) {
			this.title = title;
			this.text = text;
		}

		public TextItem(String titleAndText) {
			// A split limit of 2 cuts only at the first line feed: "Title\nline1\nline2" gives
			// title "Title" and text "line1\nline2", and "Title\n" gives an empty text. With no
			// line feed there is one part, so the whole string becomes the title.
			if (titleAndText.split("\n", 2).length == 2) {
				this.title = titleAndText.split("\n", 2)[0];
				this.text = titleAndText.split("\n", 2)[1];
			} else {
				this.title = titleAndText;
				this.text = "text item not initialized";
			}
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		public String getTitleAndText() {
			return title + "\n" + text;
		}
	}
}
