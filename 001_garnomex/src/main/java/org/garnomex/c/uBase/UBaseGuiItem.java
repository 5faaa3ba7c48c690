/*
 * Gives the single GUI item kind FORM a lowercase type name and an id made of the enum's simple
 * class name plus that name, which getRuntimeElement looks up in the item factory.
 */
package org.garnomex.c.uBase;

import org.garnomex.c.jack.ItemFactory;

public enum UBaseGuiItem implements ItemFactory.AbstractItem {

    FORM;

    private String name = name().toLowerCase();

    @Override
    public String getEnumId() {
	name = name().toLowerCase();
	return this.getClass().getSimpleName() + "." + name().toLowerCase();
    }

    public ItemFactory.Item getRuntimeElement() {
	return ItemFactory.getInstance().getElement(getEnumId());
    }

    public String getTypeName() {
	return name;
    }

    @Override
    public String toString() {
	return name;
    }
}
