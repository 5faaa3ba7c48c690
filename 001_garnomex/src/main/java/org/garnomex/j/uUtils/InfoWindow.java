/*
 * Shows information in a fixed 640x480 frame whose content is an uneditable HTML editor pane
 * inside a scroll pane. Each constructor first builds the components in initWindowComponents and
 * only then fills the pane, because putContent writes to the editor pane that method creates. Text
 * can be shown as given or under a title line, or a page can be loaded from a URL. A toolbar for
 * buttons is attached at the bottom only once the first button is added.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.garnomex.c.uUtils.ResFactory;
import org.garnomex.j.jack.UButton;

/**
 * Info Window shows text that can have a title and text as line breaks. Or show
 * a web page (Dialog) with an URL.
 * 
 */
public class InfoWindow extends JFrame {

	/**
	 * Modes for the text constructor: ADD_TITLE puts the title, a version suffix and a rule above
	 * the text, and any other value shows the text alone.
	 */
	public static final int PLAIN = 0;
	public static final int ADD_TITLE = 1;
	private static final int INFO_W = 640;
	private static final int INFO_H = 480;
	private static final long serialVersionUID = 4922896387552L;
	private final JToolBar jToolBar = new JToolBar();
	private boolean hasButtons = false;

	private void initWindowComponents() {

		getContentPane().setLayout(new BorderLayout());
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// The clamping above keeps both offsets from going negative; with a frame not yet sized
		// (0x0) on a 1920x1080 screen, the window lands at (480, 216).
		setLocation((screenSize.width - frameSize.width) / 4, (screenSize.height - frameSize.height) / 5);

		/*
		 * The info panel is a scroll plane that holds the editor pane showing the
		 * information.
		 */
		JScrollPane jScrollPaneInfoPanel = new JScrollPane();
		setSize(INFO_W, INFO_H);
		setMinimumSize(new Dimension(INFO_W, INFO_H));
		setPreferredSize(new Dimension(INFO_W, INFO_H));
		// The text/html content type makes every later setText be parsed as HTML, the plain mode
		// included.
		textAreaInfo = new JEditorPane("text/html", "textAreaInfo initialized");
		textAreaInfo.setEditable(false);
		jScrollPaneInfoPanel.getViewport().add(textAreaInfo);
		getContentPane().add(jScrollPaneInfoPanel, BorderLayout.CENTER);

	}

	private JEditorPane textAreaInfo;

	public InfoWindow(Image icon, String title, String text, int mode) {

		setIconImage(icon);
		initWindowComponents();
		putContent(title, text, mode);

	}

	public InfoWindow(Image icon, String title, URL url) {

		setIconImage(icon);
		initWindowComponents();
		putContent(title, url);

	}

	public void addButton(UButton uButton) {
		// The toolbar joins the south edge only with the first button; hasButtons keeps it from
		// being added a second time.
		if (!hasButtons) {
			getContentPane().add(jToolBar, BorderLayout.SOUTH);
			hasButtons = true;
		}
		jToolBar.add(uButton);
	}

	private void putContent(String title, String text, int mode) {
		setTitle(title);

		if ((mode == ADD_TITLE)) {
			String htmlText = "<html>" + title + ResFactory.versionDateSuffix() + "<hr>";
			if (text != null) {
				// Outer html tags are stripped so that the text nests inside the single html
				// document built here.
				text = text.replace("<html>", "");
				text = text.replace("<HTML>", "");
				text = text.replace("</html>", "");
				text = text.replace("</HTML>", "");
				htmlText += text + " ";
			} else {
				htmlText += " ";
			}
			htmlText += "</html>";
			textAreaInfo.setText(htmlText);
		} else {
			// plain text: line breaks become spaces.
			String plain = text != null ? text.replace("\n", " ") : " ";
			textAreaInfo.setText(plain);
		}
		// Moves the caret to the start so that the pane opens scrolled to the top rather than at
		// the end of the inserted text.
		textAreaInfo.setCaretPosition(0);
	}

	private void putContent(String title, URL url) {
		setTitle(title);
		// On a read failure the error message replaces the content, while a null URL only logs and
		// leaves the pane's initial text in place.
		if (url != null) {
			try {
				textAreaInfo.setPage(url);
			} catch (IOException e) {
				System.err.println("Attempted to read a bad URL: " + url);
				textAreaInfo.setText("Attempted to read a bad URL: " + url);
			}
		} else {
			System.err.println("Couldn't find file: TextSampleDemoHelp.html");
		}
		textAreaInfo.setCaretPosition(0);
	}
}
