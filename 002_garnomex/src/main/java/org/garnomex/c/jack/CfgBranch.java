package org.garnomex.c.jack;

import java.util.ArrayList;

/**
 * The item of ItemType.BRANCH: structures the configuration and holds no data of its own.
 */
public class CfgBranch implements CfgItem, CfgItem.Extendable {

	private final CfgHandle cfg;
	private ItemFactory.Item[] addables = null;

	public CfgBranch(CfgHandle cfg) {
		this.cfg = cfg;
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// a branch has no data
		return true;
	}

	/**
	 * @param addables the item types that may be added to this branch, null for none.
	 */
	public void setAddables(ItemFactory.Item[] addables) {
		this.addables = addables;
	}

	@Override
	public ItemFactory.Item[] getAddables() {
		return addables;
	}

	@Override
	public void onItemConfigAdded(CfgHandle added) {
	}
}
