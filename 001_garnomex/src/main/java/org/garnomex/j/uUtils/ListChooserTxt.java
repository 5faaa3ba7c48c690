/*
 * Shows strings, wrapped as TextRenderer.TextItem entries, in a JList inside a titled scroll pane.
 * Up, add, remove and down buttons appear beneath it unless list editing is disabled. Button
 * events return through occured, which moves the selected entry on clicks and passes every event
 * on to eventParent. When a selection change settles, it reaches eventParent with this chooser as
 * sender and a null event. The list is built once, from the constructor's input.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.j.jack.UButton;

/**
 * Creates a JScrollPane with a JList included.
 * 
 */
public class ListChooserTxt extends JPanel implements ListSelectionListener, EventParent {

	private static final long serialVersionUID = 1L;
	 
	private static final int SENDER_NONE = -1;
	private static final int SENDER_UP = 0;
	private static final int SENDER_ADD = 1;
	private static final int SENDER_REMOVE = 2;
	private static final int SENDER_DOWN = 3;
	private static final int SENDER_LIST = 4;

	private final EventParent eventParent;

	private final int w;
	/**
	 * Fixed at construction; when true the button row is never added, although the buttons are
	 * still created.
	 */
	private final boolean disableListEdit;

	private final DefaultListModel<TextRenderer.TextItem> listModel = new DefaultListModel<TextRenderer.TextItem>();
	private final UButton upButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "up", "labelText", "up"), Jack.GuiItem.BUTTON);
	private final UButton addButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
	private final UButton removeButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "minus", "labelText", "remove"), Jack.GuiItem.BUTTON);
	private final UButton downButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "down", "labelText", "down"), Jack.GuiItem.BUTTON);
	private JList<TextRenderer.TextItem> list;
	private boolean disableListEvents = false;

	/**
	 * Creates a new List Chooser.
	 * 
	 * @param title
	 * @param input
	 * @param parent
	 * @param width
	 * @param disableListEdit true to hide the edit buttons
	 */
	public ListChooserTxt(String title, Vector<String> input, EventParent parent, int width, boolean disableListEdit) {

		super(new BorderLayout());
		w = width;

		// buttons
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new GridLayout(1, 0));
		buttonPane.add(upButton);
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		buttonPane.add(downButton);
		
		// the edit buttons are only shown if list edits are enabled
		this.disableListEdit = disableListEdit;
		// With edits disabled, the panel holds only the list.
		if (!this.disableListEdit) {
			add(buttonPane, BorderLayout.PAGE_END);	
		}
		
		// the list and also note its title
		setBorder(new LineBorder(Color.GRAY));
		eventParent = parent;
		// updateChoice accepts null and then leaves the list empty.
		updateChoice(input);
		setBorder(new TitledBorder(title));
	}

	/**
	 * Replace the choices in the current list by new choices. If null is passed,
	 * the list will be just empty.
	 * 
	 * @param input
	 */
	private void updateChoice(Vector<String> input) {

		// Keeps the initial selection of index 0 from firing to eventParent.
		disableListEvents = true;

		listModel.removeAllElements();
		if (input != null) {
			for (String in : input) {
				listModel.addElement(new TextRenderer.TextItem(in));
			}
		}
		list = new JList<TextRenderer.TextItem>(listModel);
		list.setCellRenderer(new TextRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// On an empty list this selects nothing.
		list.setSelectedIndex(0);
		list.addListSelectionListener(this);
		list.setVisibleRowCount(3);
		// Null on this call, since the constructor is the only caller.
		if (listScrollPane != null)
			remove(listScrollPane);
		listScrollPane = new JScrollPane(list);
		listScrollPane.setSize(new Dimension(w, 700));
		add(listScrollPane, BorderLayout.CENTER);

		disableListEvents = false;
	}
	
	/**
	 * Set the mode for multiple or single item selection.
	 * 
	 * @param enabled
	 *            true for multiple, false for single.
	 */
	public void setMultipleEnabled(boolean enabled) {
		if (enabled) {
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	/**
	 * With events off, valueChanged drops selection changes until they are enabled again, while
	 * button events still reach eventParent through occured.
	 */
	public void setEventsEnabled(boolean yes) {
		disableListEvents = !yes;
	}

	public TextRenderer.TextItem getSelectedItem() {
		return list.getSelectedValue();
	}

	/**
	 * @param sender
	 * @return the SENDER_... constant indicating the button, or the list, and where
	 *         sender == this.
	 */
	public int senderID(Object sender) {
		if (sender == upButton)
			return SENDER_UP;
		if (sender == addButton)
			return SENDER_ADD;
		else if (sender == removeButton)
			return SENDER_REMOVE;
		else if (sender == downButton)
			return SENDER_DOWN;
		else if (sender == this)
			return SENDER_LIST;
		else
			return SENDER_NONE;
	}

	@Override
	public void occured(Object sender, UEventIF event) {
		// Only a MouseEvent with ID 500, MouseEvent.MOUSE_CLICKED, from the up or down button
		// moves an entry; the event is forwarded to eventParent in every case.
		if ((event instanceof MouseEvent) && (((MouseEvent) event).getID() == 500)) {
			if (sender == upButton)
				button_mouseClicked(SENDER_UP);
			else if (sender == addButton)
				button_mouseClicked(SENDER_ADD);
			else if (sender == removeButton)
				button_mouseClicked(SENDER_REMOVE);
			else if (sender == downButton)
				button_mouseClicked(SENDER_DOWN);
		}
		eventParent.occured(sender, event);
	}

	private void button_mouseClicked(int iButton) {
		if (iButton == SENDER_ADD) {
			// nothing to do here
			return;
		}
		if (iButton == SENDER_REMOVE) {
			// nothing to do here
			return;
		}
		boolean up = iButton == SENDER_UP;
		if (list == null)
			return;
		// The list is left unchanged when nothing is selected, when down is pressed on the last
		// entry or when up is pressed on the first. Example: with [x, y], x at 0 and down pressed,
		// x is removed and reinserted at 1, giving [y, x] with x selected.
		if (list.getSelectedIndex() < 0)
			return;
		if (!up & list.getSelectedIndex() == listModel.getSize() - 1)
			return;
		if (up & list.getSelectedIndex() <= 0)
			return;
		TextRenderer.TextItem item;
		int index;
		item = list.getSelectedValue();
		index = list.getSelectedIndex();
		listModel.remove(index);
		if (up)
			index--;
		else
			index++;
		listModel.insertElementAt(item, index);
		list.setSelectedIndex(index);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (disableListEvents)
			return;
		updateUI();
		if (e.getValueIsAdjusting() == false) {
			// The parent gets a null event here, so its occured must cope with null;
			// senderID(this) gives SENDER_LIST to tell this case apart.
			eventParent.occured(this, null);
		}
	}

	private JScrollPane listScrollPane;

	public boolean isDisableListEdit() {
		return disableListEdit;
	}

}
