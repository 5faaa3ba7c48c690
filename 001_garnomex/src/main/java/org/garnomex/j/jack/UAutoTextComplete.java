package org.garnomex.j.jack;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTextField;

import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.UAutoTextCompleteIF;

/**
 * A text field that completes the typed text from its set and reports each key release to its event
 * parent as UEvent of type 2, with the text as selected.
 */
public class UAutoTextComplete extends JTextField implements UAutoTextCompleteIF {

	private static final long serialVersionUID = 1L;

	private Vector<String> autoCompleteSet = new Vector<String>();
	private int selectedIndex = -1;

	UAutoTextComplete(final EventParent eventParent) {
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (Character.isLetterOrDigit(e.getKeyChar()))
					complete();
				if (eventParent != null)
					eventParent.occurred(UAutoTextComplete.this, new UEvent(e));
			}
		});
	}

	/**
	 * Completes the typed text with the first entry of the set that starts with it and selects the
	 * completed part.
	 */
	private void complete() {
		String typed = getText().substring(0, Math.min(getCaretPosition(), getText().length()));
		selectedIndex = -1;
		for (int i = 0; i < autoCompleteSet.size() && !typed.isEmpty(); i++) {
			String entry = autoCompleteSet.elementAt(i);
			if ((entry != null) && entry.toLowerCase().startsWith(typed.toLowerCase())) {
				selectedIndex = i;
				setText(typed + entry.substring(typed.length()));
				select(typed.length(), entry.length());
				return;
			}
		}
	}

	@Override
	public void setAutoCompleteSet(Vector<String> autoCompleteSet) {
		this.autoCompleteSet = (autoCompleteSet == null) ? new Vector<String>() : autoCompleteSet;
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void showSelected(int index) {
		selectedIndex = (index >= 0 && index < autoCompleteSet.size()) ? index : -1;
		setText(selectedIndex >= 0 ? autoCompleteSet.elementAt(selectedIndex) : "");
	}

	@Override
	public int lookupSetSize() {
		return autoCompleteSet.size();
	}
}
