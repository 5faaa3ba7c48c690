package org.garnomex.c.jack;

import java.util.ArrayList;

/**
 * An item that is configured by a CfgHandle. The item creator of a configuration item type returns
 * it, and the CfgUpdater tells it about changes of its children.
 */
public interface CfgItem {

	/**
	 * @return the handle that configures this item.
	 */
	public CfgHandle getCfg();

	/**
	 * Called by the CfgUpdater after the cached values of the children have changed.
	 * 
	 * @param updated the children that changed
	 * @return true if the item took the change, false to roll the caches back
	 */
	public boolean updateItem(ArrayList<CfgHandle> updated);

	/**
	 * An item with native parameters, built when its record is set.
	 */
	public interface WithNativeSet {
		public void buildNativeSet();
	}

	/**
	 * An item to which children of the offered item types can be added.
	 */
	public interface Extendable {
		public ItemFactory.Item[] getAddables();

		public void onItemConfigAdded(CfgHandle added);
	}
}
