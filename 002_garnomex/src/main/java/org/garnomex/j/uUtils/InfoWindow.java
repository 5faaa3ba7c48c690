/*
 * Frame that shows either a string or a page loaded from a URL in a read-only HTML editor pane
 * inside a scroll pane. Both constructors set the icon, build the components with
 * initWindowComponents and then call a putContent overload, which relies on textAreaInfo already
 * existing. A toolbar of buttons appears along the bottom once addButton is first called.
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

public class InfoWindow extends JFrame {

	public final static int PLAIN = 0;
	public final static int ADD_TITLE = 1;
	
	private final static int INFO_W = 640;
	private final static int INFO_H = 480;

	private static final long serialVersionUID = 4922896387552L;
	private final JToolBar jToolBar = new JToolBar();
	private boolean hasButtons = false;
	private JEditorPane textAreaInfo;

	private void initWindowComponents() {

		this.getContentPane().setLayout(new BorderLayout());

		// store the width and height to get frame on to visible screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// setSize comes later, so this clamp sees the size before 640x480 is applied; for a 0x0
		// frame on a 1920x1080 screen the location works out to (480, 216).
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation((screenSize.width - frameSize.width) / 4, (screenSize.height - frameSize.height) / 5);
		JScrollPane jScrollPaneInfoPanel = new JScrollPane();
		this.setSize(INFO_W, INFO_H);
		this.setMinimumSize(new Dimension(INFO_W, INFO_H));
		this.setPreferredSize(new Dimension(INFO_W, INFO_H));
		textAreaInfo = new JEditorPane("text/html", "textAreaInfo initialized");
		textAreaInfo.setEditable(false);
		jScrollPaneInfoPanel.getViewport().add(textAreaInfo);
		this.getContentPane().add(jScrollPaneInfoPanel, BorderLayout.CENTER);
	}

	/**
	 * Constructor for the display of the JFrame with a string
	 */
	public InfoWindow(Image icon, String title, String text, int mode) {
		super();
		this.setIconImage(icon);
		initWindowComponents();
		putContent(title, text, mode);
	}

	/**
	 * Constructor for the display of the JFrame with a URL
	 */
	public InfoWindow(Image icon, String title, URL url) {
		super();
		this.setIconImage(icon);
		initWindowComponents();
		putContent(title, url);
	}

	public void addButton(UButton uButton) {
		// The flag keeps the toolbar from being added to the content pane more than once.
		if (!hasButtons) {
			getContentPane().add(jToolBar, BorderLayout.SOUTH);
			hasButtons = true;
		}
		jToolBar.add(uButton);
	}

	public void putContent(String title, String text, int mode) {
		this.setTitle(title);
		// Title "About" with text "<html>Hi</html>" gives "<html>About", the version suffix, then
		// "<hr>Hi </html>"; only these four exact tag spellings are stripped, so the text nests
		// inside one html document.
		if (mode == ADD_TITLE) {
			String htmlText = "<html>" + title + ResFactory.versionDateSuffix() + "<hr>";
			if (text != null) {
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
			// Any mode other than ADD_TITLE lands here; line breaks become spaces and null shows a
			// single space.
			textAreaInfo.setText(text != null ? text.replace("\n", " ") : " ");
		}
		// Moves the caret to the start so the view opens at the top.
		textAreaInfo.setCaretPosition(0);
	}

	private void putContent(String title, URL url) {
		this.setTitle(title);
		if (url != null) {
			try {
				textAreaInfo.setPage(url);
			} catch (IOException e) {
				System.err.println("Attempted to read a bad URL: " + url);
				textAreaInfo.setText("Attempted to read a bad URL: " + url);
			}
		} else {
			// With a null URL only the error is printed, and the pane keeps the text it had
			// before.
			System.err.println("Couldn't find file: TextSampleDemoHelp.html");
		}
		textAreaInfo.setCaretPosition(0);
	}
}
