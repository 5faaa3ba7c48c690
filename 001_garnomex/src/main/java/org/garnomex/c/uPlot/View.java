package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

/**
 * The View item.
 * 
 *
 */
public class View implements CfgItem {

	private final CfgHandle cfg;
	/**
	 * This field is volatile, so a write from one thread is seen by a thread reading the flag.
	 */
	private volatile boolean keepGoing = true;

	/**
	 * @param cfg as CfgHandle with possible configuration
	 */
	View(CfgHandle cfg) {
		this.cfg = cfg;
	}

	public void run() {
		keepGoing = true;

	}

	/**
	 * @return the full, valid configuration node of the Item.
	 */
	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	/** initiates the update */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// notify listeners of the changed item
		cfg.triggerItemChangedEvent();
		// Always reports an update after firing the change event.
		return true;
	}

}
