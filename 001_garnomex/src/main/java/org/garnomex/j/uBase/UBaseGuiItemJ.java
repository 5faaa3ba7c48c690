/*
 * Registers the single uBase GUI item, a form, with ItemFactory as the enum initializes, and
 * builds a UForm from a CfgHandle on request.
 */
package org.garnomex.j.uBase;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;

/**
 * The Swing side implementations of the uBase GUI item names (c.uBase.UBaseGuiItem), registered
 * as the item set "UBaseGuiItem" when this enum loads.
 */
public enum UBaseGuiItemJ implements ItemFactory.Item, Jack.ItemCreator {
	FORM;

	private final ItemFactory.EFSet set;
	private final ItemFactory.EFAttributes attr;
	private final String name = name().toLowerCase();

	private UBaseGuiItemJ() {
		set = ItemFactory.getInstance().registerSet(this, "UBaseGuiItem", true);
		// Comes after set is assigned, because getEnumId reads it.
		attr = ItemFactory.getInstance().new EFAttributes(this, "$[" + getEnumId() + ":0,title]");
	}

	@Override
	public Object getNewItem(Object configuration) {
		// The configuration is cast to a CfgHandle whatever is passed; any other type fails the
		// cast.
		return new UForm((CfgHandle) configuration);
	}

	@Override
	public String getEnumId() {
		return set.getName() + "." + name;
	}

	@Override
	public ItemFactory.EFSet getSet() {
		return set;
	}

	@Override
	public ItemFactory.Item[] getKinValues() {
		// Returns an array holding only FORM.
		return getDeclaringClass().getEnumConstants();
	}

	@Override
	public String getDefaultDefinition() {
		return attr.getDefaultDefinition();
	}

	@Override
	public UImageIF getIcon(Jack jack, int width, boolean isLink) {
		return attr.getIcon(jack, width, isLink);
	}

	@Override
	public String toString() {
		return name;
	}
}
