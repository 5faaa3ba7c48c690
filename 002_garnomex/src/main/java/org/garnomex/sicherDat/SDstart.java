package org.garnomex.sicherDat;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Start of sicherDat: opens the SDgui window with the command-line arguments
 * (cfg=&lt;path of sicherDat.cfg&gt;, mode=bg|bh|sp) and the splash image as icon.
 */
public class SDstart {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(
				() -> new SDgui(new ImageIcon(SDstart.class.getResource("img/splash.png")), args).setVisible(true));
	}
}
