/*
 * Wraps an AWT or Swing EventObject as a UEventIF, working out its type, key, mouse button,
 * modifier mask, position and selection once, in the constructor. Any field that does not apply to
 * the event class is -1. The second constructor builds a synthetic event that wraps nothing. The
 * getters return the fixed values, while getSource and getActionCommand read through to the
 * wrapped event.
 */
package org.garnomex.j.jack;

import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

import org.garnomex.c.jack.UButtonIF;
import org.garnomex.c.jack.UEventIF;

public class UEvent implements UEventIF {

	/**
	 * The original from Java wrapped.
	 */
	private final EventObject e;

	/**
	 * The defaults matter because an EventObject of a class that no constructor branch handles
	 * keeps -1 in every field and null in selected.
	 */
	private int type = -1;
	private int key = -1;
	private int mButton = -1;
	private int mask = -1;
	private int x = -1;
	private int y = -1;
	private Object selected = null;

	/**
	 * Translate the wrapped Java event type to the UEvent type code.
	 * 
	 * @return the UEvent type code, -1 if unknown
	 */
	private int getWrappedType() {
		// Only KEY_RELEASED maps to 2, so key presses and typed keys fall through to -1.
		if ((e instanceof KeyEvent) && (((KeyEvent) e).getID() == KeyEvent.KEY_RELEASED))
			return 2;
		// Clicks whose source is a UButton get 1, which getActionCommand relies on to cast the
		// source; other clicks get 3.
		if ((e instanceof MouseEvent) && (((MouseEvent) e).getID() == MouseEvent.MOUSE_CLICKED)) {
			if (e.getSource() instanceof UButton)
				return 1;
			else
				return 3;
		}
		if ((e instanceof MouseEvent) && (((MouseEvent) e).getID() == MouseEvent.MOUSE_DRAGGED)) {
			return 5;
		}
		// Item selection and a settled list selection share code 7, and item deselection gives -1.
		if ((e instanceof ItemEvent) && (((ItemEvent) e).getStateChange() == ItemEvent.SELECTED)) {
			return 7;
		}
		// List selection events that are still adjusting, such as during a drag across rows, give
		// -1.
		if ((e instanceof ListSelectionEvent) && (!((ListSelectionEvent) e).getValueIsAdjusting())) {
			return 7;
		}
		return -1;
	}

	/**
	 * Translate the Java key code to the UEvent key code.
	 * 
	 * @param in the Java key code
	 * @return the UEvent key code, currently identical
	 */
	private int getWrappedKey(int in) {
		return in;
	}

	/**
	 * Builds a modifier mask with Alt as 4, Ctrl as 2 and Shift as 1, so Ctrl+Shift gives 3; 0
	 * means an input event with no modifiers, and -1 means no input event.
	 */
	private int getWrappedMask() {
		if (e instanceof InputEvent) {
			int im = ((InputEvent) e).getModifiersEx();
			int mask = 0;
			if ((im & InputEvent.ALT_DOWN_MASK) > 0)
				mask += 4;
			if ((im & InputEvent.CTRL_DOWN_MASK) > 0)
				mask += 2;
			if ((im & InputEvent.SHIFT_DOWN_MASK) > 0)
				mask += 1;
			return mask;
		}
		return -1;
	}

	private int getWrappedMButton() {
		if (e instanceof MouseEvent) {
			int im = ((MouseEvent) e).getButton();
			// Only mouse buttons 1 to 3 are mapped; any other value, such as NOBUTTON, gives -1.
			if (im == MouseEvent.BUTTON1)
				return 1;
			if (im == MouseEvent.BUTTON2)
				return 2;
			if (im == MouseEvent.BUTTON3)
				return 3;
			return -1;

		}
		return -1;
	}

	UEvent(EventObject e) {
		this.e = e;
		if (e instanceof KeyEvent) {
			KeyEvent k = (KeyEvent) e;
			type = getWrappedType();
			key = getWrappedKey(k.getKeyCode());
			mButton = -1;
			mask = getWrappedMask();
			x = -1;
			y = -1;
			// For a key event from a JTextField, selected carries the field's current text, so a
			// listener can read the input on key release.
			selected = (k.getSource() instanceof JTextField) ? ((JTextField) k.getSource()).getText() : null;
		} else if (e instanceof MouseEvent) {
			MouseEvent m = (MouseEvent) e;
			type = getWrappedType();
			key = -1;
			mButton = getWrappedMButton();
			mask = getWrappedMask();
			x = m.getX();
			y = m.getY();
			selected = null;
		} else if (e instanceof ItemEvent) {
			type = getWrappedType();
			key = -1;
			mButton = -1;
			mask = -1;
			x = -1;
			y = -1;
			// Item events carry the affected item, while list selection events below carry no
			// selection.
			selected = ((ItemEvent) e).getItem();
		} else if (e instanceof ListSelectionEvent) {
			type = getWrappedType();
			key = -1;
			mButton = -1;
			mask = -1;
			x = -1;
			y = -1;
			selected = null;
		}
	}

	/**
	 * Synthetic event with no wrapped event; its source is null.
	 */
	UEvent(int key, int type, int x, int y) {
		// With no wrapped event, getSource returns null, getActionCommand returns null even for
		// type 1, and selected is an empty string rather than null.
		this.e = null;
		this.type = type;
		this.key = key;
		this.mButton = -1;
		this.mask = -1;
		this.x = x;
		this.y = y;
		this.selected = "";
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getKey() {
		return key;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public Object getSelected() {
		return selected;
	}

	@Override
	public int getMask() {
		return mask;
	}

	@Override
	public Object getSource() {
		return (e == null) ? null : e.getSource();
	}

	@Override
	public UEventIF getInstance(Object eventToBeWrapped) {
		// The argument is cast, so anything that is not an EventObject throws ClassCastException.
		return new UEvent((EventObject) eventToBeWrapped);
	}

	@Override
	public String getActionCommand() {
		// Only a wrapped type 1 event guarantees a UButton source, which makes the cast valid.
		if (type == 1 && e != null) {
			return ((UButtonIF) e.getSource()).getClickCommand();
		} else {
			return null;
		}
	}

	@Override
	public UEventIF getInstance(int key, int type, int x, int y) {
		return new UEvent(key, type, x, y);
	}

	@Override
	public int getMouseButton() {
		return mButton;
	}
}
