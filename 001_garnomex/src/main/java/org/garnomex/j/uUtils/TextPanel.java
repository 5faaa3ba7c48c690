package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editable area holding a list of Strings, one blank line between each, with a hint label below
 * it.
 */
public class TextPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final BorderLayout borderLayoutContentPane = new BorderLayout();
	private final JLabel statusLabel = new JLabel();
	private final JPanel centerPane = new JPanel();
	private final BorderLayout borderLayoutCenterPane = new BorderLayout();
	private final JScrollPane centerScrollPane = new JScrollPane();
	private final JTextArea textAreaEntry = new JTextArea();

	public TextPanel(Vector<String> text) {
		setPreferredSize(new Dimension(700, 250));
		setSize(new Dimension(700, 250));
		setLayout(borderLayoutContentPane);
		statusLabel
				.setText("Text contains multiple Strings. Single line feed contiunues String, Double line feed will create new String.");
		add(statusLabel, java.awt.BorderLayout.SOUTH);
		textAreaEntry.setEditable(true);
		textAreaEntry.setWrapStyleWord(true);
		textAreaEntry.setLineWrap(true);
		textAreaEntry.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN,
				12));
		// Each item ends in a blank line so that getText splits the text back into the same items,
		// as long as no item holds a blank line itself.
		for (String line : text) {
			textAreaEntry.append(line + "\n\n");
		}
		centerScrollPane.setViewportView(textAreaEntry);
		centerScrollPane
				.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		centerScrollPane
				.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		centerPane.setLayout(borderLayoutCenterPane);
		centerPane.add(centerScrollPane);
		add(centerPane, java.awt.BorderLayout.CENTER);
	}

	/**
	 * The expected return value is a String seperated wit \n
	 * 
	 * @return the full text of the entry area
	 */
	public String getString() {
		return textAreaEntry.getText();
	}

	/**
	 * The expected return value is a Vector of Strings. To create a
	 * single String item, insert a blank line between the Strings, otherwise
	 * the text will be taken as long String up to the next blank line.
	 * 
	 * @return the Strings of the entry area
	 */
	public Vector<String> getText() {
		// split drops trailing empty pieces, so blank lines at the end add no empty item.
		String[] text = textAreaEntry.getText().split("\n");
		Vector<String> ret = new Vector<String>();
		String lines = "";
		for (String line : text) {
			// A blank line closes the current String. A blank line straight after another is kept
			// as a leading line feed of the next String.
			if (line.isEmpty() && !lines.isEmpty()) {
				// Cut the line feed added after the last line, e.g. "a\nb\n" gives "a\nb".
				ret.add(lines.substring(0, lines.length() - 1));
				lines = "";
			} else
				lines += line + "\n";
		}
		if (!lines.isEmpty())
			ret.add(lines.substring(0, lines.length() - 1));
		return ret;
	}
}
