/*
 * Hands the frame's window-closing event to SDgui.this_windowClosing, which disposes the frame and
 * closes the log.
 */
package org.garnomex.sicherDat;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class GUI_windowAdapter extends WindowAdapter {
	private final SDgui adaptee;

	GUI_windowAdapter(SDgui adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing();
	}
}
