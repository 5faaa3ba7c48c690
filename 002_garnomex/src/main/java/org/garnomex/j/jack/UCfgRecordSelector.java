/*
 * Shows a config record and its ancestors as a row of buttons, led by three control buttons that
 * step through five remembered records ("tabs") or undo the last change. The panel is the event
 * parent of every button it makes, so clicks come back through occurred. occurred runs a control
 * action or jumps to a clicked ancestor, notifies the selection parent and rebuilds the row with
 * updateCfg. Each rebuild also recomputes pathEditMode and stores the shown record in the current
 * tab, so tabs follow navigation.
 */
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

public class UCfgRecordSelector extends JPanel implements UCfgRecordSelectorIF, EventParent {

	private static final long serialVersionUID = 1L;
	final static int ICON_SIZE = 24;

	private CfgHandle cfg;
	private final CfgHandle tabs[];
	private int tabI;
	/**
	 * Lowest editMode along the path from the shown record to the root, seeded with 3 so it never
	 * exceeds 3; modes 2, 3, 1 along the path give 1.
	 */
	private int pathEditMode;

	private final UCfgRecordEditList selectionEventParent;
	private final Vector<CfgHandle> pathRecords = new Vector<CfgHandle>();
	private final Vector<UButton> pathButtons = new Vector<UButton>();

	/**
	 * The index order here sets the action chosen in ctrlButtonOnClick and the hint given in the
	 * constructor.
	 */
	private final String ctrlResources[] = { "plus", "minus", "undo" };
	private final int CTRL_BUTTON_COUNT = ctrlResources.length;
	private final UButton ctrlButtons[] = new UButton[CTRL_BUTTON_COUNT];

	private void updateCfgButton(UButton cfgbtn, CfgHandle bcfg) {
		cfgbtn.setLabelText(bcfg == null ? " " : bcfg.getName());
		// A null record gets the NOTHING icon at 16 pixels instead of ICON_SIZE; a type that
		// yields no icon falls back to the UNDEFINED data type icon.
		UImageIF bIcon = bcfg == null ? ItemType.NOTHING.getIcon(JackJ.jack, 16, false)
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

	private void changeTab(boolean fwd) {
		if (fwd == true) {
			if (tabI + 1 < tabs.length) {
				tabI++;
			}
		}
		if (fwd == false) {
			if (tabI > 0) {
				tabI--;
			}
		}
		// At either end tabI stays where it is, so the same record is shown again.
		setCfgRecord(tabs[tabI]);
	}

	public void setCfgRecord(CfgHandle cfgRecord) {
		cfg = cfgRecord;
		updateCfg();
	}

	private void updateCfg() {
		this.removeAll();
		pathRecords.removeAllElements();
		pathButtons.removeAllElements();
		CfgHandle btnCfg = cfg;
		pathEditMode = 3;
		int pathBtnCnt = 0;
		while (btnCfg != null) {
			UButton cfgBtn = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", this, "iconName", "minus", "labelText", ""), Jack.GuiItem.BUTTON);
			updateCfgButton(cfgBtn, btnCfg);
			// Only the record, its parent and its grandparent get visible buttons, each inserted
			// at position 0 so ancestors sit to the left; every ancestor still goes into
			// pathRecords and pathButtons.
			if (pathBtnCnt < 3) {
				this.add(cfgBtn, 0);
			}
			pathBtnCnt++;
			pathRecords.add(btnCfg);
			pathEditMode = btnCfg.editMode() < pathEditMode ? btnCfg.editMode() : pathEditMode;
			pathButtons.add(cfgBtn);
			btnCfg = btnCfg.getParent();
		}
		// Also inserted at 0, giving the final order undo, minus, plus, grandparent, parent,
		// record.
		for (UButton cb : ctrlButtons) {
			this.add(cb, 0);
		}
		// The first rebuild fills every empty slot with the shown record, so stepping to a tab not
		// yet visited shows that record.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == null) {
				tabs[i] = cfg;
			}
		}
		tabs[tabI] = cfg;
	}

	public UCfgRecordSelector(CfgHandle cfg, EventParent selectionEventParent) {
		this.selectionEventParent = (UCfgRecordEditList) selectionEventParent;
		this.cfg = cfg;
		tabs = new CfgHandle[5];
		tabI = 0;
		this.setLayout(new FlowLayout());
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		for (int i = 0; i < CTRL_BUTTON_COUNT; i++) {
			final String ctrlLabels[] = { "", "", "" };
			ctrlButtons[i] = (UButton) ItemFactory.getInstance().getNewItem(Jack.bundle("eventParent", this, "iconName",
					ctrlResources[i], "labelText", ctrlLabels[i]), Jack.GuiItem.BUTTON);
			final String ctrlHints[] = { "To next tab - or add tab", "Back to previous tab",
					"Undo last configuration change" };
			ctrlButtons[i].setToolTipText(ctrlHints[i]);
		}
		if (cfg != null) {
			updateCfg();
		}
	}

	CfgHandle getCfgHandle() {
		return cfg;
	}

	int getPathEditMode() {
		return pathEditMode;
	}

	private void ctrlButtonOnClick(int index) {
		if (index == 0) {
			// next tab
			changeTab(true);
		} else if (index == 1) {
			// previous tab
			changeTab(false);
		} else if (index == 2) {
			// undo last change
			String undoRes = cfg.getRoot().undoLastChange();
			// Results starting with "#+" are not printed; any other result goes to standard
			// output.
			if (!undoRes.startsWith("#+")) {
				System.out.println("UCfgRecordSelector message: " + undoRes);
			}
		}
	}

	@Override
	public UCfgRecordSelectorIF getInstance(CfgHandle cfgRecord, EventParent selectionEventParent) {
		return new UCfgRecordSelector(cfgRecord, selectionEventParent);
	}

	@Override
	public void occurred(Object sender, UEventIF event) {
		for (int i = 0; i < ctrlButtons.length; i++) {
			if (sender == ctrlButtons[i]) {
				ctrlButtonOnClick(i);
			}
		}
		for (int i = 0; i < pathButtons.size(); i++) {
			if (sender == pathButtons.elementAt(i)) {
				cfg = pathRecords.elementAt(i);
			}
		}
		// Every click notifies the parent with no event object, then the row is rebuilt for the
		// possibly changed record.
		selectionEventParent.occurred(this, null);
		updateCfg();
	}
}
