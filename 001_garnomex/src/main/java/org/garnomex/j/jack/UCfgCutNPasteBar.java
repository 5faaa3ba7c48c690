package org.garnomex.j.jack;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;

/**
 * A bottom bar for cutNpasting a cfgRecord: cut or copy the current record, then paste it, or a
 * link to it, into another record. Tells its parent the record to show next.
 */
public class UCfgCutNPasteBar extends JPanel implements EventParent {

	private static final long serialVersionUID = 1L;
	private final String[] icons = { "cut", "copy", "paste", "link" };

	private final UCfgRecordEditList parent;
	private final UButton[] buttons = new UButton[icons.length];
	private CfgHandle cfg = null;
	private CfgHandle clipboard = null;
	private boolean cutPending = false;

	public UCfgCutNPasteBar(UCfgRecordEditList parent) {
		this.parent = parent;
		setLayout(new FlowLayout(FlowLayout.LEFT));
		for (int i = 0; i < icons.length; i++) {
			buttons[i] = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", this, "iconName", icons[i], "labelText", icons[i]), Jack.GuiItem.BUTTON);
			add(buttons[i]);
		}
	}

	public void setCfgHandle(CfgHandle cfg) {
		this.cfg = cfg;
		buttons[2].setEnabled(clipboard != null);
		buttons[3].setEnabled(clipboard != null);
	}

	/**
	 * @return the record to show after the last action.
	 */
	public CfgHandle getHandle() {
		return cfg;
	}

	@Override
	public void occurred(Object sender, UEventIF event) {
		if ((cfg == null) || !(sender instanceof UButton))
			return;
		if (sender == buttons[0] || sender == buttons[1]) {
			clipboard = cfg;
			cutPending = (sender == buttons[0]);
		} else if (clipboard != null) {
			boolean asLink = (sender == buttons[3]);
			CfgHandle target = cfg;
			boolean added = parent.addAddable(clipboard, null, true, asLink);
			if (added && cutPending && !asLink && (clipboard.getParent() != null)) {
				clipboard.getParent().removeChildByName(clipboard.getName(), true);
				clipboard = null;
				cutPending = false;
			}
			cfg = target;
		}
		setCfgHandle(cfg);
		parent.occurred(this, null);
	}
}
