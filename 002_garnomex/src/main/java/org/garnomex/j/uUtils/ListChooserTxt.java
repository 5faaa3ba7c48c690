/*
 * Shows a titled Swing panel listing strings as TextRenderer items, with up, add, remove and down
 * buttons along the bottom unless list editing is disabled. A click (event type 1) from up or down
 * moves the selected item one place in the model and keeps it selected. Add and remove are not
 * acted on here. Every event that occurred receives, and every settled selection change, is passed
 * on to the constructor's parent. A selection change is sent with this panel as sender and a null
 * event. updateChoice rebuilds the list and its scroll pane and mutes selection events while doing
 * so.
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
import org.garnomex.j.jack.UButton;

public class ListChooserTxt extends JPanel implements ListSelectionListener, EventParent {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the IDs senderID returns; SENDER_LIST matches this panel, which is the sender
	 * valueChanged uses.
	 */
	private static final int SENDER_NONE = -1;
	private static final int SENDER_UP = 0;
	private static final int SENDER_ADD = 1;
	private static final int SENDER_REMOVE = 2;
	private static final int SENDER_DOWN = 3;
	private static final int SENDER_LIST = 4;

	// initialized by constructor
	private final EventParent eventParent;
	private final int w;
	private final boolean disableListEdit;

	private DefaultListModel<TextRenderer.TextItem> listModel;

	/**
	 * Each button is built with this panel as its event parent, so its events arrive at occurred.
	 */
	private final UButton upButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "up", "labelText", "up"), Jack.GuiItem.BUTTON);
	private final UButton addButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
	private final UButton removeButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "minus", "labelText", "remove"),
			Jack.GuiItem.BUTTON);
	private final UButton downButton = (UButton) ItemFactory.getInstance().getNewItem(
			Jack.bundle("eventParent", this, "iconName", "down", "labelText", "down"), Jack.GuiItem.BUTTON);

	private JList<TextRenderer.TextItem> list;
	/**
	 * While true, valueChanged returns early and selection changes reach neither updateUI nor the
	 * parent.
	 */
	private boolean disableListEvents = false;
	private JScrollPane listScrollPane;

	public ListChooserTxt(String title, Vector<String> input, EventParent parent, int width, boolean disableListEdit) {
		super(new BorderLayout());
		w = width;
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new GridLayout(1, 0));
		buttonPane.add(upButton);
		buttonPane.add(addButton);
		buttonPane.add(removeButton);
		buttonPane.add(downButton);
		this.disableListEdit = disableListEdit;
		// The buttons exist either way; with editing disabled they are just never placed on the
		// panel.
		if (!this.disableListEdit)
			add(buttonPane, BorderLayout.PAGE_END);
		setBorder(new LineBorder(Color.GRAY));
		this.eventParent = parent;
		// Called after w is set, because updateChoice sizes the scroll pane with it.
		updateChoice(input);
		setBorder(new TitledBorder(title));
	}

	public void updateChoice(Vector<String> input) {
		this.disableListEvents = true;
		// Create a list that allows only single selection.
		if (input != null) {
			DefaultListModel<TextRenderer.TextItem> listModel = new DefaultListModel<TextRenderer.TextItem>();
			for (String in : input)
				listModel.addElement(new TextRenderer.TextItem(in));
			list = new JList<TextRenderer.TextItem>(listModel);
			this.listModel = listModel;
			// Set the list to render text.
			list.setCellRenderer(new TextRenderer());
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The first row is selected before the listener is attached, so this initial selection
			// is not reported.
			list.setSelectedIndex(0);
			list.addListSelectionListener(this);
			list.setVisibleRowCount(3);
		}
		// Dropping the old scroll pane keeps CENTER holding only the new one.
		if (listScrollPane != null)
			remove(listScrollPane);
		listScrollPane = new JScrollPane(list);
		listScrollPane.setSize(new Dimension(w, 700));
		add(listScrollPane, BorderLayout.CENTER);
		revalidate();
		// This also undoes any earlier setEventsEnabled(false).
		this.disableListEvents = false;
	}

	public void setMultipleEnabled(boolean enabled) {
		if (enabled)
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		else
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public void setEventsEnabled(boolean enabled) {
		disableListEvents = !enabled;
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	public TextRenderer.TextItem getSelectedItem() {
		return list.getSelectedValue();
	}

	public int senderID(Object sender) {
		if (sender == upButton)
			return SENDER_UP;
		else if (sender == addButton)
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

	/**
	 * Handles the button clicks internally and forwards every event to the
	 * event parent.
	 * 
	 * @param sender the item which sent the event
	 * @param event  the event
	 */
	@Override
	public void occurred(Object sender, UEventIF event) {
		if (event != null) {
			if (event.getType() == 1) {
				// Only clicks move items.
				if (sender == upButton)
					button_mouseClicked(SENDER_UP);
				else if (sender == addButton)
					button_mouseClicked(SENDER_ADD);
				else if (sender == removeButton)
					button_mouseClicked(SENDER_REMOVE);
				else if (sender == downButton)
					button_mouseClicked(SENDER_DOWN);
			}
		}
		// Forwarding happens whatever the sender or event, even for a null event.
		eventParent.occurred(sender, event);
	}

	/**
	 * Button mouse clicked triggered action. Moves the selected item up or down;
	 * add and remove do nothing here.
	 * 
	 * @param iButton index of the clicked button
	 */
	private void button_mouseClicked(int iButton) {
		if ( (iButton == SENDER_ADD) || (iButton == SENDER_REMOVE))
			return;
		boolean up = (iButton == SENDER_UP);
		if (list == null)
			return;
		if (list.getSelectedIndex() < 0)
			return;
		// With 4 items and index 3 selected, down returns here; index 0 with up returns on the
		// next check.
		if (( !up) & (list.getSelectedIndex() == listModel.getSize() - 1))
			return;
		if (up & (list.getSelectedIndex()<=0))
			return;

		TextRenderer.TextItem item = list.getSelectedValue();
		int index = list.getSelectedIndex();
		// The item is moved by removing it and reinserting it. For example, index 2 moving up is
		// reinserted at 1 and 1 is selected. The new selection goes through valueChanged and so
		// reaches the parent unless events are muted.
		listModel.remove(index);
		if (up)
			--index;
		else
			++index;
		listModel.insertElementAt(item, index);
		list.setSelectedIndex(index);
		return;
	}

	/**
	 * Called whenever the value of the selection changes.
	 * 
	 * @param e the event that characterizes the change.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (disableListEvents)
			return;
		this.updateUI();
		// Only the final change is forwarded, so one drag across rows reports once.
		if (!e.getValueIsAdjusting())
			eventParent.occurred(this, null);
	}

	public boolean isDisableListEdit() {
		return disableListEdit;
	}
}
