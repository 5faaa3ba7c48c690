/*
 * Calls the DsGUI handler only when a combo box item becomes selected, so a change of selection
 * runs it once and not a second time for the deselected item.
 */
package org.garnomex.j.jpgDownsizer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Mainframe listener class for combobox
 */
class GUI_settingsComboBox_ItemAdapter implements ItemListener {
    private final DsGUI adaptee;

    GUI_settingsComboBox_ItemAdapter(DsGUI adaptee) {
        this.adaptee = adaptee;
    }

    @Override
	public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            adaptee.settingsComboBox_itemStateChanged();
        }
    }
}
