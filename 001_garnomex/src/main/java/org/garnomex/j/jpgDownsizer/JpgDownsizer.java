package org.garnomex.j.jpgDownsizer;

import javax.swing.SwingUtilities;

/**
 * Start of jpgDownsizer: creates the DsGUI window and shows it on the Swing thread.
 */
public class JpgDownsizer {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new DsGUI().setVisible(true));
	}
}
