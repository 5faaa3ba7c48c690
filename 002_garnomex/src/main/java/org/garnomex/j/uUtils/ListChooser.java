/*
 * Panel listing ThumbItems drawn by ThumbRenderer, with up, add, remove and down buttons
 * underneath. The panel is the event parent of the four buttons: occurred moves the selected item
 * for up and down, leaves add and remove to the parent, and forwards every event to eventParent.
 * Selection changes reach the parent as a UEvent with this panel as sender, which senderID maps to
 * SENDER_LIST. updateChoice builds a fresh JList each time, so list stays null and the getters
 * return empty results until the first call.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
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
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.jack.UEvent;

public class ListChooser extends JPanel implements ListSelectionListener, EventParent {

	public static final int SENDER_NONE = -1;
	private static final int SENDER_UP = 0;

	public static final int SENDER_ADD = 1;
	public static final int SENDER_REMOVE = 2;
	private static final int SENDER_DOWN = 3;
	public static final int SENDER_LIST = 4;

	private final EventParent eventParent;

	private final int w;

	private static final long serialVersionUID = 1L;
	private JList<ThumbItem> list;
	private final DefaultListModel<ThumbItem> listModel = new DefaultListModel<ThumbItem>();
	/**
	 * While true, valueChanged sends nothing; updateChoice sets it around the rebuild and clears
	 * it at the end, which also undoes an earlier setEventsEnabled(false).
	 */
	private boolean disableListEvents = false;

	private final UButton upButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "up", "labelText", "up"), Jack.GuiItem.BUTTON);
	private final UButton addButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
	private final UButton removeButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "minus", "labelText", "remove"), Jack.GuiItem.BUTTON);
	private final UButton downButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "down", "labelText", "down"), Jack.GuiItem.BUTTON);
	private JScrollPane listScrollPane;

	/**
	 * Simple Constructor
	 * 
	 * @param title  the label for this item
	 * @param input  the initial choice. Can be null for later update.
	 * @param parent the event receiver
	 * @param width  the width for the output.
	 */

	public ListChooser(String title, Vector<ThumbItem> input, EventParent parent, int width) {
		super(new BorderLayout());
		this.w = width;

		// Create and populate a panel for the buttons.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new GridLayout(1, 0));
		buttonPane.add(upButton);
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		buttonPane.add(downButton);
		add(buttonPane, BorderLayout.PAGE_END);

		setBorder(new LineBorder(Color.GRAY));
		eventParent = parent;
		if (input != null) {
			updateChoice(input);
		}
		setBorder(new TitledBorder(title));
		// Multiple selection applies only to the list built here; every later updateChoice returns
		// to single selection, so setMultipleEnabled must be called again after it.
		if (list != null) {
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
	}

	/**
	 * Enable or disable the multiple selection.
	 * 
	 * @param enabled multiple selection allowed if true, single if not.
	 */
	public void setMultipleEnabled(boolean enabled) {
		if (list == null) {
			return;
		}
		if (enabled) {
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	public void updateChoice(Vector<ThumbItem> input) {
		disableListEvents = true;
		// The old list loses its listener and gets an empty model, so it no longer shares
		// listModel with the new list.
		if (listScrollPane != null) {
			this.remove(listScrollPane);
			list.removeListSelectionListener(this);
			list.setModel(new DefaultListModel<ThumbItem>());
		}
		listModel.removeAllElements();
		input.forEach(listModel::addElement);
		list = new JList<ThumbItem>(listModel);
		list.setCellRenderer(new ThumbRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		list.addListSelectionListener(this);
		list.setVisibleRowCount(3);
		listScrollPane = new JScrollPane(list);
		listScrollPane.setSize(new Dimension(w, 700));
		add(listScrollPane, BorderLayout.CENTER);
		revalidate();
		disableListEvents = false;
	}

	/**
	 * Enable or disable the reaction on list events e.g. for outprogramming.
	 * Standard is yes, events are enabled.
	 * 
	 * @param enabled
	 */
	public void setEventsEnabled(boolean enabled) {
		disableListEvents = !enabled;
	}

	public void enableSequenceChange(boolean enableSequenceChange) {
		upButton.setEnabled(enableSequenceChange);
		downButton.setEnabled(enableSequenceChange);
	}

	public ThumbItem getSelectedItem() {
		return (list == null) ? null : list.getSelectedValue();
	}

	public void setSelectedIndices(Vector<Integer> indices) {
		if (list == null) {
			return;
		}
		list.clearSelection();
		// Each index becomes a one-row interval, so rows that are not adjacent can be chosen
		// together; an empty vector just leaves the selection cleared.
		for (int i : indices) {
			list.addSelectionInterval(i, i);
		}
		if (indices.size() > 0) {
			list.ensureIndexIsVisible(indices.elementAt(0));
		}
	}

	public void setSelectedIndices(int[] indices) {
		if (list == null) {
			return;
		}
		list.clearSelection();
		for (int i : indices) {
			list.addSelectionInterval(i, i);
		}
		if (indices.length > 0) {
			list.ensureIndexIsVisible(indices[0]);
		}
	}

	public void setSelectedIndex(int index) {
		if (list == null) {
			return;
		}
		// -1 clears the selection; otherwise the list scrolls to the row actually selected.
		if (index == -1) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(list.getSelectedIndex());
		}
	}

	public int[] getSelectedIndices() {
		return (list == null) ? new int[0] : list.getSelectedIndices();
	}

	public int getSelectedIndex() {
		return (list == null) ? -1 : list.getSelectedIndex();
	}

	/**
	 * Lets the parent turn the sender passed to its own occurred into one of the SENDER constants;
	 * any other object gives SENDER_NONE.
	 */
	public int senderID(Object sender) {
		if (sender == upButton) {
			return SENDER_UP;
		} else if (sender == addButton) {
			return SENDER_ADD;
		} else if (sender == removeButton) {
			return SENDER_REMOVE;
		} else if (sender == downButton) {
			return SENDER_DOWN;
		} else if (sender == this) {
			return SENDER_LIST;
		} else {
			return SENDER_NONE;
		}
	}

	public void occurred(Object sender, UEventIF event) {
		// Type 1 is treated as a button click; the event is passed on to eventParent afterwards
		// whatever its type or sender.
		if (event.getType() == 1) {
			if (sender == upButton) {
				button_mouseClicked(SENDER_UP);
			} else if (sender == addButton) {
				button_mouseClicked(SENDER_ADD);
			} else if (sender == removeButton) {
				button_mouseClicked(SENDER_REMOVE);
			} else if (sender == downButton) {
				button_mouseClicked(SENDER_DOWN);
			}
		}
		eventParent.occurred(sender, event);

	}

	private void button_mouseClicked(int iButton) {
		// Add and remove change nothing here; the parent acts on them through the forwarded event.
		if (iButton == SENDER_ADD || iButton == SENDER_REMOVE) {
			return;
		}
		boolean up = (iButton == SENDER_UP);

		if (list == null) {
			return;
		}

		// nothing selected, nothing to move
		if (list.getSelectedIndex() < 0) {
			return;
		}

		// Down on the last row and up on the first row do nothing.
		if (!up & list.getSelectedIndex() == listModel.getSize() - 1) {
			return;
		}

		if (up & list.getSelectedIndex() <= 0) {
			return;
		}

		// Only the lowest selected row moves. With [A, B, C] and B selected, down removes B to
		// give [A, C], then inserts it at index 2 to give [A, C, B] and selects it there.
		ThumbItem item = list.getSelectedValue();
		int index = list.getSelectedIndex();

		// Remove from current position
		listModel.remove(index);

		// Add at new position
		if (up) {
			index--;
		} else {
			index++;
		}
		listModel.insertElementAt(item, index);

		// Select
		list.setSelectedIndex(index);
	}

	public void valueChanged(ListSelectionEvent e) {
		if (disableListEvents) {
			return;
		}
		updateUI();
		// Events are sent only once the selection stops adjusting, so a drag across rows produces
		// one event; the ListSelectionEvent travels inside the UEvent under "eventObject".
		if (e.getValueIsAdjusting() == false) {
			UEvent ue = (UEvent) ItemFactory.getInstance().getNewItem(Jack.bundle("eventObject", e), Jack.GuiItem.EVENT);
			eventParent.occurred(this, ue);
		}
	}
}
