/*
 * Shows a titled panel with a list of ThumbItem entries, drawn by ThumbRenderer, and a row of up,
 * add, remove and down buttons beneath it. The buttons report back through occured, which moves
 * the selected entry for up and down and passes every event on to eventParent, which handles add
 * and remove. When a selection change settles, it reaches eventParent as a UEvent with this
 * chooser as sender. updateChoice rebuilds the JList and its scroll pane on each call, while all
 * lists share one model.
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

/**
 * Creates a JScrollPane with a JList included.
 * 
 */
public class ListChooser extends JPanel implements ListSelectionListener, EventParent {

	public static final int SENDER_NONE = -1;
	private static final int SENDER_UP = 0;
	public static final int SENDER_ADD = 1;
	public static final int SENDER_REMOVE = 2;
	private static final int SENDER_DOWN = 3;
	public static final int SENDER_LIST = 4;

	/**
	 * Receives every button event and each finished selection change; occured and valueChanged
	 * call it without a null check.
	 */
	private final EventParent eventParent;

	private final int w;
	private static final long serialVersionUID = 1L;
	private JList<ThumbItem> list;
	/**
	 * Shared by every JList that updateChoice creates; its contents are replaced, the model object
	 * never is.
	 */
	private final DefaultListModel<ThumbItem> listModel = new DefaultListModel<ThumbItem>();
	/**
	 * While true, valueChanged drops selection changes, so rebuilds and programmatic updates do
	 * not reach eventParent.
	 */
	private boolean disableListEvents = false;

	/**
	 * Each button gets this chooser as its event parent, during field initialization before the
	 * constructor body runs, so its events come back through occured.
	 */
	private final UButton upButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "up", "labelText", "up"), Jack.GuiItem.BUTTON);
	private final UButton addButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
	private final UButton removeButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "minus", "labelText", "remove"), Jack.GuiItem.BUTTON);
	private final UButton downButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "down", "labelText", "down"), Jack.GuiItem.BUTTON);

	/**
	 * Creates a new List Chooser.
	 * 
	 * @param title
	 * @param input
	 * @param parent
	 * @param width
	 */
	public ListChooser(String title, Vector<ThumbItem> input, EventParent parent, int width) {

		super(new BorderLayout());
		w = width;

		// buttons
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new GridLayout(1, 0));
		buttonPane.add(upButton);
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		buttonPane.add(downButton);
		add(buttonPane, BorderLayout.PAGE_END);

		// the list and also note its title
		setBorder(new LineBorder(Color.GRAY));
		eventParent = parent;
		// Null input becomes an empty list, since updateChoice iterates the vector without a null
		// check.
		updateChoice(input != null ? input : new Vector<ThumbItem>());
		setBorder(new TitledBorder(title));

		// allow multiple selection
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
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
	 * Replace the choices in the current list by new choices.
	 * 
	 * @param input
	 */
	public void updateChoice(Vector<ThumbItem> input) {

		// Set first so that clearing the model and selecting index 0 below fire nothing to
		// eventParent.
		disableListEvents = true;

		// Null only on the first call, from the constructor. The old list loses the listener and
		// gets an empty model so that it stops observing the shared listModel.
		if (listScrollPane != null) {
			remove(listScrollPane);
			list.removeListSelectionListener(this);
			list.setModel(new DefaultListModel<ThumbItem>());
		}

		listModel.removeAllElements();
		input.forEach(i -> listModel.addElement(i));

		// new list with single selection, the first item selected.
		list = new JList<ThumbItem>(listModel);
		list.setCellRenderer(new ThumbRenderer());
		// Each rebuild starts in single selection, so callers who want multiple selection after
		// updateChoice must call setMultipleEnabled again.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With empty input this selects nothing.
		list.setSelectedIndex(0);
		list.addListSelectionListener(this);
		list.setVisibleRowCount(3);
		listScrollPane = new JScrollPane(list);
		listScrollPane.setSize(new Dimension(w, 700));
		add(listScrollPane, BorderLayout.CENTER);
		// Needed because the scroll pane is swapped after the panel may already be on screen.
		revalidate();

		disableListEvents = false;
	}

	public void setEventsEnabled(boolean yes) {
		disableListEvents = !yes;
	}

	public void enableSequenceChange(boolean enableSequenceChange) {
		upButton.setEnabled(enableSequenceChange);
		downButton.setEnabled(enableSequenceChange);
	}

	public ThumbItem getSelectedItem() {
		return list.getSelectedValue();
	}

	/**
	 * Each index is added as its own interval; in single selection mode each add replaces the
	 * previous one, so only the last index stays selected. The view scrolls to the first index
	 * given.
	 */
	public void setSelectedIndices(Vector<Integer> indices) {
		list.clearSelection();
		for (int i : indices) {
			list.addSelectionInterval(i, i);
		}
		if (indices.size() > 0)
			list.ensureIndexIsVisible(indices.elementAt(0));
	}

	public void setSelectedIndices(int[] indices) {
		list.clearSelection();
		for (int i : indices) {
			list.addSelectionInterval(i, i);
		}
		if (indices.length > 0)
			list.ensureIndexIsVisible(indices[0]);
	}

	public void setSelectedIndex(int index) {
		// -1 clears the selection, matching the value getSelectedIndex returns when nothing is
		// selected.
		if (index == -1) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(list.getSelectedIndex());
		}
	}

	public int[] getSelectedIndices() {
		return list.getSelectedIndices();
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	/**
	 * @param sender
	 *            an object that can be one of the buttons or this list. If not,
	 *            the result will be SENDER_NONE.
	 * @return the SENDER_... constant indicating the button, or the list, and where
	 *         sender == this.
	 */
	public int senderID(Object sender) {
		// Compares by identity; SENDER_LIST is returned for the chooser itself, which is the
		// sender that valueChanged uses.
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
		// Only events of type 1 from the up and down buttons change the list here, and add and
		// remove have no local action. Every event, of any type and sender, is then forwarded.
		if (event.getType() == 1) {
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
		// item or when up is pressed on the first.
		if (list.getSelectedIndex() < 0 || (!up & list.getSelectedIndex() == listModel.getSize() - 1))
			return;
		if (up & list.getSelectedIndex() <= 0)
			return;
		ThumbItem item;
		int index;
		item = list.getSelectedValue();
		index = list.getSelectedIndex();
		// Example: with [A, B, C], B at 1 and down pressed, removal gives [A, C], the index
		// becomes 2 and insertion gives [A, C, B] with B selected. These model changes also fire
		// valueChanged.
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
		// updateUI runs on every change, adjusting ones included, but the parent hears only the
		// final, non-adjusting change, wrapped as a UEvent built from the Swing event.
		updateUI();
		if (e.getValueIsAdjusting() == false) {
			UEvent ue = (UEvent) ItemFactory.getInstance().getNewItem(Jack.bundle("eventObject", e),
					Jack.GuiItem.EVENT);
			eventParent.occured(this, ue);
		}
	}

	private JScrollPane listScrollPane;

}
