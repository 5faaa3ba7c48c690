package org.garnomex.c.jack;

import java.util.Vector;

/**
 * A text field that offers the entries of a lookup set to complete the typed text.
 */
public interface UAutoTextCompleteIF {

	public void setAutoCompleteSet(Vector<String> autoCompleteSet);

	public int getSelectedIndex();

	public void showSelected(int index);

	public int lookupSetSize();

	public String getText();

	public void setEditable(boolean editable);
}
