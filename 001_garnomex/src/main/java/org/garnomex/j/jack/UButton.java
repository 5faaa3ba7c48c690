/*
 * Wraps a JButton as a neutral GUI button, built directly from an icon name and label or from a
 * CfgHandle whose string vector gives the icon, label, tooltip and click command; each action is
 * passed on as a synthetic mouse click.
 */
package org.garnomex.j.jack;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.UButtonIF;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.ResFactory;

/**
 * A button with a GUI icon that reports its clicks to its event parent as UEvent of type 1. Made
 * from a CfgHandle (forms), its value is "[iconName,label,tooltip,clickCommand]".
 */
public class UButton extends JButton implements UButtonIF, CfgItem {

	private static final long serialVersionUID = 1L;
	private static final int ICON_SIZE = 24;

	private EventParent eventParent;
	/**
	 * Stays null for buttons built directly; only updateItem sets it.
	 */
	private String clickCommand = null;
	private final CfgHandle cfg;

	public UButton(EventParent eventParent, String iconName, String labelText) {
		this.cfg = null;
		this.eventParent = eventParent;
		if (iconName != null)
			setIcon(ResFactory.getGuiIcon(iconName, ICON_SIZE, JackJ.jack));
		setLabelText(labelText);
		addActionListener(e -> clicked(e));
	}

	UButton(CfgHandle cfg) {
		this.cfg = cfg;
		addActionListener(e -> clicked(e));
		updateItem(null);
	}

	private void clicked(ActionEvent e) {
		if (eventParent != null)
			eventParent.occurred(this, new UEvent(new MouseEvent(this, MouseEvent.MOUSE_CLICKED, e.getWhen(), 0, 0,
					0, 1, false, MouseEvent.BUTTON1)));
	}

	public void setLabelText(String labelText) {
		setText(labelText);
	}

	public void setIcon(UImageIF icon) {
		// A null icon, or one without an image, keeps the current icon.
		if ((icon != null) && (icon.getImage() != null))
			setIcon(new ImageIcon((BufferedImage) icon.getImage()));
	}

	public void setEventParent(EventParent eventParent) {
		this.eventParent = eventParent;
	}

	@Override
	public String getClickCommand() {
		return clickCommand;
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Needs a cfg. E.g. [save,Save] sets the save icon and label Save, clears the tooltip and
		// the click command; an empty vector keeps the icon and labels the button with the cfg's
		// name.
		Vector<String> v = cfg.stringVector();
		if ((v != null) && (v.size() > 0))
			setIcon(ResFactory.getGuiIcon(v.elementAt(0), ICON_SIZE, JackJ.jack));
		setLabelText((v != null) && (v.size() > 1) ? v.elementAt(1) : cfg.getName());
		setToolTipText((v != null) && (v.size() > 2) ? v.elementAt(2) : null);
		clickCommand = (v != null) && (v.size() > 3) ? v.elementAt(3) : null;
		return true;
	}
}
