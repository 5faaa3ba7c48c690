package org.garnomex.j.jack;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UCfgRecordSelectorIF;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;

/**
 * Selector panel for a {@link CfgHandle}, showing its parent path as buttons
 * plus tab and undo controls.
 */
public class UCfgRecordSelector extends JPanel implements UCfgRecordSelectorIF, EventParent {

	private static final long serialVersionUID = 1L;
	static final int ICON_SIZE = 24;

	/**
	 * The configuration record currently selected.
	 */
	private CfgHandle cfg;

	/**
	 * The lowest edit mode found along the path from the selected record up to the
	 * root, updated whenever the selection changes.
	 */
	private int pathEditMode;

	/**
	 * List of records along the parent path
	 */
	private final Vector<CfgHandle> pathRecords = new Vector<CfgHandle>();

	/**
	 * List of buttons along the parent path
	 */
	private final Vector<UButton> pathButtons = new Vector<UButton>();

	/**
	 * Order matters: the index of each entry is the action index in ctrlButtonOnClick, where 0 is
	 * next tab, 1 is previous tab and 2 is undo.
	 */
	private final String[] ctrlResources = { "plus", "minus", "undo" };

	private final int CTRL_BUTTON_COUNT = ctrlResources.length;

	/**
	 * Control buttons: next tab, previous tab, undo
	 */
	private final UButton[] ctrlButtons = new UButton[CTRL_BUTTON_COUNT];

	/**
	 * Fixed at five tab slots. Empty slots are filled with the current record on every update.
	 */
	private final CfgHandle[] tabs;

	private int tabI;

	/**
	 * A null record gets a blank label and the NOTHING icon at size 16. If a type yields no icon,
	 * the UNDEFINED icon is used instead.
	 */
	private void updateCfgButton(UButton cfgbtn, CfgHandle bcfg) {
		cfgbtn.setLabelText((bcfg == null) ? " " : bcfg.getName());
		UImageIF bIcon = (bcfg == null) ? ItemType.NOTHING.getIcon(JackJ.jack, 16, false)
				: bcfg.getType().getIcon(JackJ.jack, ICON_SIZE, bcfg.isLink());
		if (bIcon != null) {
			cfgbtn.setIcon(bIcon);
		} else {
			cfgbtn.setIcon(DataType.UNDEFINED.getIcon(JackJ.jack, ICON_SIZE, false));
		}
		if (bcfg != null) {
			cfgbtn.setToolTipText(bcfg.getDefinition());
		}
		cfgbtn.setHorizontalAlignment(SwingConstants.LEFT);
	}

	/**
	 * Parent to be notified about a changed selection. The event object for the
	 * occured(...) method will be null and the sender will be this instance.
	 */
	private final UCfgRecordEditList selectionEventParent;

	public void setCfgRecord(CfgHandle cfgRecord) {
		cfg = cfgRecord;
		updateCfg();
	}

	/**
	 * Rebuilds the whole panel. pathRecords and pathButtons stay index-aligned, with index 0 being
	 * the selected record and each next index its parent. With a null cfg the loop is skipped and
	 * pathEditMode stays 3.
	 */
	private void updateCfg() {
		removeAll();
		pathRecords.removeAllElements();
		pathButtons.removeAllElements();
		CfgHandle btnCfg = cfg;
		// start with the highest edit mode and reduce it along the path
		pathEditMode = 3;
		int pathBtnCnt = 0;
		while (btnCfg != null) {
			// only the lowest three path levels are shown
			UButton cfgBtn = (UButton) ItemFactory.getInstance().getNewItem(Jack.bundle("eventParent", this,
					"iconName", "minus", "labelText", ""), Jack.GuiItem.BUTTON);
			updateCfgButton(cfgBtn, btnCfg);
			// Every level gets a button and list entries, but only the first three are placed on
			// the panel.
			if (pathBtnCnt < 3) {
				// Inserting at 0 puts each parent to the left of its child, so the row reads
				// grandparent, parent, selected.
				add(cfgBtn, 0);
			}
			pathBtnCnt++;
			pathRecords.add(btnCfg);
			pathEditMode = (btnCfg.editMode() < pathEditMode) ? btnCfg.editMode() : pathEditMode;
			pathButtons.add(cfgBtn);
			btnCfg = btnCfg.getParent();
		}

		// Added after the path buttons and also at index 0, so they end up left of the path in
		// reverse order: undo, minus, plus.
		for (UButton cb : ctrlButtons) {
			add(cb, 0);
		}
		// Unused slots take the current record, so moving to a new tab shows the same record until
		// something else is selected.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == null)
				tabs[i] = cfg;
		}
		// The active slot always holds the selection.
		tabs[tabI] = cfg;
	}

	/**
	 * Constructor
	 * 
	 * @param cfg                  The record to be presented, may be null
	 * @param selectionEventParent The parent to be informed for any change upwards.
	 *                             Has to be an {@link UCfgRecordEditList}.
	 */
	public UCfgRecordSelector(CfgHandle cfg, EventParent selectionEventParent) {
		// Throws ClassCastException unless the parent is a UCfgRecordEditList.
		this.selectionEventParent = (UCfgRecordEditList) selectionEventParent;
		this.cfg = cfg;
		this.tabs = new CfgHandle[5];
		this.tabI = 0;

		setLayout(new FlowLayout());
		setAlignmentX(Component.LEFT_ALIGNMENT);

		for (int i = 0; i < CTRL_BUTTON_COUNT; i++) {
			// Labels are empty, so the control buttons show icons only.
			String[] ctrlLabels = new String[] { "", "", "" };
			ctrlButtons[i] = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", this, "iconName", ctrlResources[i], "labelText", ctrlLabels[i]),
					Jack.GuiItem.BUTTON);
			String[] ctrlHints = new String[] { "To next tab - or add tab", "Back to previous tab",
					"Undo last configuration change" };
			ctrlButtons[i].setToolTipText(ctrlHints[i]);
		}

		// With a null cfg the panel and all tabs stay empty until setCfgRecord is called.
		if (cfg != null) {
			updateCfg();
		}
	}

	/**
	 * Get the reference to the configuration record.
	 * 
	 * @return the currently selected configuration record
	 */
	CfgHandle getCfgHandle() {
		return cfg;
	}

	/**
	 * 
	 * @return the lowest edit mode along the path from the selected record up to
	 *         the root.
	 */
	int getPathEditMode() {
		return pathEditMode;
	}

	/**
	 * Implementation of the {@link UButton} handling.
	 * 
	 * @param index The index of the button to be processed.
	 */
	private void ctrlButtonOnClick(int index) {
		if (index == 0)
			changeTab(true);
		else if (index == 1)
			changeTab(false);
		else if (index == 2) {
			// Needs a non-null cfg. Results not starting with "#+" are printed to standard output.
			String undoRes = cfg.getRoot().undoLastChange();
			if (!undoRes.startsWith("#+"))
				System.out.println("UCfgRecordSelector message: " + undoRes);
		}
	}

	private void changeTab(boolean fwd) {
		// The index stays within 0 to 4. At either end the click just reloads the current tab.
		if (fwd && tabI + 1 < tabs.length)
			tabI += 1;
		if (!fwd && tabI > 0)
			tabI -= 1;
		setCfgRecord(tabs[tabI]);
	}

	@Override
	public UCfgRecordSelectorIF getInstance(CfgHandle cfgRecord, EventParent selectionEventParent) {
		return new UCfgRecordSelector(cfgRecord, selectionEventParent);
	}

	/**
	 * Call back method, called if a button is clicked.
	 * 
	 * @param sender The sending button.
	 * @param event  Unused event parameter.
	 */
	@Override
	public void occured(Object sender, UEventIF event) {
		// The sender is matched by reference identity.
		for (int i = 0; i < ctrlButtons.length; i++) {
			if (sender == ctrlButtons[i]) {
				ctrlButtonOnClick(i);
			}
		}
		// any of the path buttons was clicked.
		for (int i = 0; i < pathButtons.size(); i++) {
			if (sender == pathButtons.elementAt(i)) {
				cfg = pathRecords.elementAt(i);
			}
		}
		// inform own parent about the change
		selectionEventParent.occured(this, null);
		// Runs after the parent is notified. After a path button click, the parent therefore sees
		// the new record while getPathEditMode still holds the old path's value.
		updateCfg();
	}

}
