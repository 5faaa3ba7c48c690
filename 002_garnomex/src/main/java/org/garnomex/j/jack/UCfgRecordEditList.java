package org.garnomex.j.jack;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem.Extendable;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemFactory.Item;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.Palette;
import org.garnomex.c.uGraphics.Palette.HsvChannel;
import org.garnomex.c.uGraphics.UColor;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The edit panel for a single cfg record which allows to modify the values. It
 * consists of the subcomponents,
 * <ul>
 * <li>A record selector with the path.</li>
 * <li>The editable list of properties of the current node. The name can not be
 * edited, the value depending on the type. If elements can be added, the list
 * ends with a panel for adding a new element.</li>
 * <li>A bottom bar for cutNpasting a cfgRecord.</li>
 * </ul>
 *
 */
public class UCfgRecordEditList extends JPanel implements EventParent, ListSelectionListener {

	private static final long serialVersionUID = 1L;
	private static final int DATA_ENTRY_WIDTH = 192;
	private CfgHandle cfg;
	private final UCfgRecordSelector uCfgRecordSelector;
	private final UCfgCutNPasteBar uCfgCutNPasteBar;
	private final EventParent eventParent;
	private final JPanel listPaneList = new JPanel();
	private final JComboBox<IconAndText> addableComboBox;
	private final JPanel addPanel = new JPanel();
	private boolean disableAdding = true;

	private class IconAndText {
		Icon icon;
		public String text;
		public Item item;
	};

	private class ComboBoxRenderer extends JLabel implements ListCellRenderer<IconAndText> {
		private static final long serialVersionUID = 1L;

		ComboBoxRenderer() {
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		/*
		 * This method finds the image and text corresponding to the selected value and
		 * returns the label, set up to display the text and image.
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends IconAndText> list, IconAndText value, int index,
				boolean isSelected, boolean cellHasFocus) {

			// One label is reused for every cell, so its colors must be reset on every call.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Set the icon and text.
			setIcon(value.icon);
			setText(value.text);

			return this;
		}
	}

	/**
	 * Rebuild the content of the addable combo box for a new selection.
	 * 
	 * @return true, if there is anything to add.
	 */
	private boolean updateAddableComboBox() {
		// Adding and removing combo box entries fires item events, and CfgRE_ItemAdapter would
		// treat a selection as a user request to add. The flag stays true until the rebuild is
		// done, so the rebuild itself never triggers addAddable.
		disableAdding = true;
		Item[] addables = null;
		if (cfg.getConfiguredItem() != null && cfg.getConfiguredItem() instanceof Extendable) {
			addables = ((Extendable) cfg.getConfiguredItem()).getAddables();
		}
		// A null addables array counts as nothing to add.
		int al = (addables == null ? 0 : addables.length);
		addableComboBox.removeAllItems();
		if (al > 0) {
			for (int i = 0; i < al; i++) {
				IconAndText cfgl = new IconAndText();
				cfgl.text = "add " + ItemFactory.getTypeName(addables[i].getEnumId());
				UImageIF bIcon = addables[i].getIcon(JackJ.jack, 24, false);
				cfgl.icon = new ImageIcon((BufferedImage) bIcon.getImage());
				cfgl.item = addables[i];
				addableComboBox.addItem(cfgl);
			}
			addableComboBox.setEnabled(true);
		} else {
			// A placeholder entry with a null item is shown, and the combo box is disabled so it
			// cannot be chosen.
			IconAndText cfgl = new IconAndText();
			cfgl.text = "nothing to add";
			UImageIF bIcon = DataType.UNDEFINED.getIcon(JackJ.jack, 24, false);
			cfgl.icon = new ImageIcon((BufferedImage) bIcon.getImage());
			cfgl.item = null;
			addableComboBox.addItem(cfgl);
			addableComboBox.setEnabled(false);
		}
		repaint();
		disableAdding = false;
		return (al != 0);
	}

	private class ButtonAndComponent extends JPanel implements EventParent {
		private static final long serialVersionUID = 1L;

		final UButton button;
		final Component component;
		final CfgHandle cfgHandle;
		DataType dt;
		final int colorChannel;
		final UCfgRecordEditList cfgRecordEditor;

		void setValue(String valueString) {
			cfgHandle.setValueByString(valueString);
			// After Enter, moving focus away fires focusLost on this text field, which calls
			// setValue again with the same text.
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			if (component.isFocusOwner()) {
				manager.focusNextComponent();
				manager.focusNextComponent();
			}
		}

		void updateValue() {
			switch (dt) {
			case INT:
			case REAL:
			case RANGE:
			case COMPLEX:
			case DATE:
			case TIME:
			case DATE_TIME:
			case DATE_PARTIAL:
			case BLOB_ID:
				((JTextField) component).setText(cfgHandle.stringValue());
				break;
			case COLOR:
				if (component instanceof JTextField) {
					((JTextField) component).setText(cfgHandle.stringValue());
				} else if (component instanceof UImagePanel) {
					String channel = button.getText();
					int cint = UColor.uColorInt(cfgHandle.longValue());
					int type = 0;
					UImageIF rangePalette = null;
					// type becomes the index of the entry in UColor.channel that matches the
					// button text. That index is passed to buildRangePalette as the channel.
					for (String cs : UColor.channel) {
						if (cs.equalsIgnoreCase(channel)) {
							rangePalette = Palette.buildRangePalette(DATA_ENTRY_WIDTH, 24, true, cint, type,
									JackJ.jack);
						}
						type++;
					}
					if (rangePalette != null) {
						((UImagePanel) component).setImage(rangePalette);
						((UImagePanel) component).refreshImage();
					}
				}
				break;
			case BOOLEAN:
				((JCheckBox) component).setSelected(cfgHandle.longValue() == 1);
				break;
			case ITEM:
				((JLabel) component).setIcon(new ImageIcon((BufferedImage) cfgHandle.getConfiguredItem().getCfg()
						.getType().getIcon(JackJ.jack, 24, cfgHandle.isLink()).getImage()));
				break;
			case STRING:
				if (cfgHandle.getType() == UGraphicsItem.PALETTE) {
					UImagePanel ip = (UImagePanel) component;
					ip.setImage(
							((Palette) cfgHandle.getConfiguredItem()).getPaletteImage(DATA_ENTRY_WIDTH, 24, true));
				} else {
					((JTextField) component).setText(cfgHandle.stringValue());
				}
				break;
			default:
				break;
			}
		}

		ButtonAndComponent(CfgHandle cfgHandle, UCfgRecordEditList eventParent, int colorChannel) {
			this.cfgHandle = cfgHandle;
			this.cfgRecordEditor = eventParent;
			this.colorChannel = colorChannel;
			// A handle that has an item is shown as a string. A type that is not a DataType falls
			// back to UNDEFINED.
			dt = cfgHandle.hasItem() ? DataType.STRING
					: (cfgHandle.getType() instanceof DataType ? (DataType) cfgHandle.getType()
							: DataType.UNDEFINED);
			String buttonStr = (dt.isVector() ? " [vector]" : "");
			buttonStr = cfgHandle.getName() + buttonStr;
			Item iconItem;
			// Channels 0 to 3 select hue, saturation, value and alpha; case 0 uses the defaults
			// set just above. Negative channels keep the handle's own name and type icon.
			if ((dt == DataType.COLOR) && (colorChannel >= 0)) {
				iconItem = HsvChannel.HUE;
				buttonStr = "Hue for " + cfgHandle.getName();
				switch (colorChannel) {
				case 1:
					iconItem = HsvChannel.SATURATION;
					buttonStr = "Saturation for " + cfgHandle.getName();
					break;
				case 2:
					iconItem = HsvChannel.VALUE;
					buttonStr = "Value for " + cfgHandle.getName();
					break;
				case 3:
					iconItem = HsvChannel.ALPHA;
					buttonStr = "Alpha for " + cfgHandle.getName();
					break;
				default:
					break;
				}
			} else {
				iconItem = cfgHandle.getType();
			}
			button = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", this, "iconName", "question", "labelText", buttonStr),
					Jack.GuiItem.BUTTON);
			// The label and icon item are fixed above, before dt is switched for links. The
			// component below is chosen by the switched type.
			if (cfgHandle.isLink()) {
				dt = dt.dbt();
			}
			button.setIcon(new ImageIcon(
					(BufferedImage) iconItem.getIcon(JackJ.jack, 24, cfgHandle.isLink()).getImage()));
			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.setToolTipText(cfgHandle.toString());
			switch (dt) {
			case INT:
			case REAL:
			case RANGE:
			case COMPLEX:
			case DATE:
			case TIME:
			case DATE_TIME:
			case DATE_PARTIAL:
			case BLOB_ID:
				component = new JTextField(cfgHandle.stringValue());
				component.addKeyListener(new BAC_KeyAdapter(this));
				component.addFocusListener(new BAC_FocusAdapter(this));
				break;
			case COLOR:
				// -2 is the node itself, showing the full color value
				if (colorChannel == -2) {
					component = new JTextField(cfgHandle.stringValue());
					component.addKeyListener(new BAC_KeyAdapter(this));
					component.addFocusListener(new BAC_FocusAdapter(this));
				} else {
					UImagePanel ip = new UImagePanel(this, 0, null);
					ip.setImage(Palette.buildRangePalette(DATA_ENTRY_WIDTH, 24, true,
							UColor.uColorInt(cfgHandle.longValue()), colorChannel, cfgHandle.getJack()));
					component = ip;
				}
				break;
			case BOOLEAN:
				component = new JCheckBox();
				((JCheckBox) component).setSelected(cfgHandle.longValue() == 1);
				((JCheckBox) component).addItemListener(new BAC_ItemAdapter(this));
				break;
			case ENUM:
				Vector<String> enumList = new Vector<String>();
				Item itemCfg = ItemFactory.getInstance().getElement(cfgHandle.stringValue());
				int i = 0;
				int j = 0;
				// j records the position of the current value among its kin, so the combo box
				// opens on it. If the value is not found, the first entry is selected.
				for (Item item : itemCfg.getKinValues()) {
					enumList.add(ItemFactory.getTypeName(item.getEnumId()));
					if (item == itemCfg) {
						j = i;
					}
					i++;
				}
				component = new JComboBox<String>(enumList);
				@SuppressWarnings("unchecked")
				JComboBox<String> c = (JComboBox<String>) component;
				c.setSelectedIndex(j);
				c.addItemListener(new BAC_ItemAdapter(this));
				break;
			case ITEM:
				component = new JLabel(cfgHandle.getType().toString());
				Item type = cfgHandle.getType();
				((JLabel) component)
						.setIcon(new ImageIcon((BufferedImage) type.getIcon(JackJ.jack, 24, false).getImage()));
				break;
			case STRING:
				if (cfgHandle.getType() == UGraphicsItem.PALETTE) {
					UImagePanel ip = new UImagePanel(this, 0, null);
					ip.setImage(
							((Palette) cfgHandle.getConfiguredItem()).getPaletteImage(DATA_ENTRY_WIDTH, 24, true));
					component = ip;
				} else {
					component = new JTextField(cfgHandle.stringValue());
					component.addKeyListener(new BAC_KeyAdapter(this));
					component.addFocusListener(new BAC_FocusAdapter(this));
				}
				break;
			default:
				if (dt.isVector()) {
					component = new JTextField(cfgHandle.stringValue());
					component.addKeyListener(new BAC_KeyAdapter(this));
					component.addFocusListener(new BAC_FocusAdapter(this));
				} else {
					component = new JLabel(cfgHandle.stringValue());
				}
				break;
			}
			// The button and its editor share the row width equally.
			setLayout(new GridLayout(1, 2));
			add(button);
			add(component);
		}

		void setButtonEnabled(boolean enabled) {
			button.setEnabled(enabled);
		}

		void setComponentEnabled(boolean enabled) {
			component.setEnabled(enabled);
		}

		@Override
		public void occurred(Object sender, UEventIF event) {
			if (sender instanceof UButton) {
				cfgRecordEditor.occurred(this, null); // cfg changes when button is pressed
			} else if ((sender instanceof UImagePanel) && (colorChannel >= 0)) {
				// Maps the click position to 0..1 across the palette width. For example, x = 96
				// gives 0.5, so the hue is 179.75 and the alpha is 127.
				float portion = (float) event.getX() / (float) DATA_ENTRY_WIDTH;
				float[] hsv = new float[3];
				int rgb = UColor.uColorInt(cfgHandle.longValue());
				int alpha = UColor.alpha(rgb);
				UColor.colorToHSV(rgb, hsv);
				if (colorChannel == 0) { // hue
					// 359.5 keeps a click at the right edge below a full turn of 360 degrees.
					hsv[0] = portion * 359.5F;
				} else if ((colorChannel == 1) || (colorChannel == 2)) { // saturation, value
					hsv[colorChannel] = portion;
				} else if (colorChannel == 3) { // alpha
					// 255.99 lets portion 1.0 reach 255 after truncation.
					alpha = (int) (255.99F * portion);
				}
				rgb = UColor.HSVToColor(alpha, hsv);
				cfgHandle.setValueByString(UFormatter.format(UColor.uColorLong(rgb), DataType.COLOR));
				cfgRecordEditor.updateValue(cfgHandle);
			} else if (cfgHandle.getType() instanceof DataType) {
				switch ((DataType) cfgHandle.getType()) {
				case INT:
				case REAL:
				case RANGE:
				case COMPLEX:
				case DATE:
				case TIME:
				case DATE_TIME:
				case DATE_PARTIAL:
				case BLOB_ID:
				case STRING:
					cfgHandle.setValueByString(((JTextField) component).getText());
					break;
				case COLOR:
					if (sender instanceof JTextField) {
						cfgHandle.setValueByString(((JTextField) component).getText());
					} else if (sender instanceof UImagePanel) {
						String channel = button.getText();
						// find the value depending on the channel in the palette.
						UImagePanel p = (UImagePanel) component;
						int value = p.getMouseOnImage().x();
						// update the cfg with a copy of the current color, with
						// the chosen channel changed.
						int cint = UColor.uColorInt(cfgHandle.longValue());
						// Scales the pixel column to a channel value with integer division. For
						// example, x = 96 gives 96 * 256 / 192 = 128, and x = 191 gives 254.
						cint = UColor.setChannel(cint, channel, value * 256 / DATA_ENTRY_WIDTH);
						String valueStr = UFormatter.format(UColor.uColorLong(cint), DataType.COLOR);
						cfgHandle.setValueByString(valueStr);
					}
					break;
				case BOOLEAN:
					// Booleans are stored as "1" or "0". They are read back with longValue() == 1.
					cfgHandle.setValueByString(Long.toString(((JCheckBox) component).isSelected() ? 1 : 0));
					break;
				case ENUM:
					@SuppressWarnings("unchecked")
					JComboBox<String> c = (JComboBox<String>) component;
					Item itemCfg = ItemFactory.getInstance().getElement(cfgHandle.stringValue());
					// An enum value is stored as the set name, a dot, then the chosen type name.
					cfgHandle.setValueByString(itemCfg.getSet().getName() + "." + c.getSelectedItem());
					break;
				default:
					break;
				}
				cfgRecordEditor.updateValue(cfgHandle);
			}
		}
	}

	private class BAC_ItemAdapter implements ItemListener {
		private final ButtonAndComponent adaptee;

		BAC_ItemAdapter(ButtonAndComponent adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// This listener is also attached to check boxes, which store "1" or "0".
			if (adaptee.component instanceof JCheckBox) {
				adaptee.setValue(((JCheckBox) adaptee.component).isSelected() ? "1" : "0");
				return;
			}
			if ((e.getStateChange() == ItemEvent.SELECTED) && (adaptee.cfgHandle.getType() == DataType.ENUM)) {
				String setName = ItemFactory.getSetName(adaptee.cfgHandle.stringValue());
				@SuppressWarnings("unchecked")
				String setter = ((JComboBox<String>) adaptee.component).getSelectedItem().toString();
				adaptee.setValue(setName + "." + setter);
			}
		}
	}

	private class BAC_KeyAdapter implements KeyListener {
		private final ButtonAndComponent adaptee;

		BAC_KeyAdapter(ButtonAndComponent adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void keyReleased(KeyEvent keyEvent) {
			if (!(adaptee.component instanceof JTextField))
				return;
			// Key code 10 is KeyEvent.VK_ENTER. Only Enter commits the text; other keys just edit
			// the field.
			if (keyEvent.getKeyCode() == 10) {
				adaptee.setValue(((JTextField) adaptee.component).getText());
			}
		}

		@Override
		public void keyPressed(KeyEvent keyEvent) {
		}

		@Override
		public void keyTyped(KeyEvent keyEvent) {
		}
	}

	private class BAC_FocusAdapter implements FocusListener {
		private final ButtonAndComponent adaptee;

		BAC_FocusAdapter(ButtonAndComponent adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void focusGained(FocusEvent event) {
		}

		@Override
		public void focusLost(FocusEvent event) {
			adaptee.setValue(((JTextField) adaptee.component).getText());
		}
	}

	@SuppressWarnings("unused")
	private class BAC_SliderListener implements ChangeListener {
		final ButtonAndComponent adaptee;

		BAC_SliderListener(ButtonAndComponent adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			if (!(adaptee.component instanceof JSlider))
				return;
			JSlider source = (JSlider) e.getSource();
			// Commits only once the drag ends, so a slider drag sets a single value.
			if (!source.getValueIsAdjusting()) {
				adaptee.setValue(Integer.toString(source.getValue()));
			}
		}
	}

	/**
	 * Rebuild the list from scratch.
	 * 
	 */
	private synchronized void updateConfiguration() {
		// update children
		uCfgRecordSelector.setCfgRecord(cfg);
		uCfgCutNPasteBar.setCfgHandle(cfg);

		// unregister the children of this panel
		Component[] cs = listPaneList.getComponents();
		// Handles are unregistered before their rows are dropped. Otherwise the removed rows'
		// handles would keep sending change events to this panel.
		for (Component c : cs) {
			if (c instanceof ButtonAndComponent)
				((ButtonAndComponent) c).cfgHandle.unregisterParent(this);
		}
		listPaneList.removeAll();

		// the node itself
		ButtonAndComponent bac = new ButtonAndComponent(cfg, this, -2);
		// After registering, changes to the handle arrive in occurred with the handle as sender,
		// which leads to updateValue.
		cfg.registerParent(this);
		bac.setButtonEnabled(false);
		// A value is editable only when both the path edit mode and the record's own edit mode are
		// at least 2.
		bac.setComponentEnabled((uCfgRecordSelector.getPathEditMode() >= 2) && (cfg.editMode() >= 2));
		listPaneList.add(bac);

		// configure displaying the child values.
		if (cfg.hasChildren()) {
			for (CfgHandle ccfg : cfg.getChildren()) {
				if (!ccfg.isHidden()) {
					bac = new ButtonAndComponent(ccfg, this, -1);
					ccfg.registerParent(this);

					bac.setButtonEnabled(true);
					bac.setComponentEnabled((uCfgRecordSelector.getPathEditMode() >= 2) && (ccfg.editMode() >= 2));
					listPaneList.add(bac);
				}
			}
		} else if (cfg.getType() == DataType.COLOR) {
			// Adds row -1 and then the four channel rows 0 to 3, all bound to the same color
			// handle.
			for (int i = -1; i < 4; i++) {
				bac = new ButtonAndComponent(cfg, this, i);
				bac.setButtonEnabled(true);
				bac.setComponentEnabled((uCfgRecordSelector.getPathEditMode() >= 2) && (cfg.editMode() >= 2));
				listPaneList.add(bac);
			}
		}
		// updateAddableComboBox runs first in this condition, so the combo box is rebuilt for
		// every record, even when edit rights hide the add panel. Adding needs a path edit mode of
		// at least 2 and a record edit mode of at least 3.
		if (updateAddableComboBox() && (uCfgRecordSelector.getPathEditMode() >= 2) && (cfg.editMode() >= 3)) {
			listPaneList.add(addPanel);
		}
		updateUI();
	}

	/**
	 * Update the displayed value of a given cfg in its buttonAndComponent. The top
	 * of the list is always updated. If the top of the list is a color, the whole
	 * list is rebuilt.
	 * 
	 * @param cfgToUpdate the cfg for which the value (string) has changed.
	 */
	private void updateValue(CfgHandle cfgToUpdate) {
		// loop over all elements update of the display of the cfg itself.
		int n = listPaneList.getComponentCount();
		// The first row is the node itself. It is refreshed on every change, because a child's new
		// value can alter the node's own string.
		boolean topOfList = true;
		for (int i = 0; i < n; i++) {
			if (listPaneList.getComponent(i) instanceof ButtonAndComponent) {
				ButtonAndComponent bac = (ButtonAndComponent) listPaneList.getComponent(i);
				if (topOfList || (bac.cfgHandle == cfgToUpdate)) {
					// When the node at index 0 is a color, its channel palettes all depend on the
					// full value, so the whole list is rebuilt. Setting i to n ends the loop,
					// because the components it was walking have been replaced.
					if ((cfgToUpdate.getType() == DataType.COLOR) && (i == 0)) {
						updateConfiguration();
						i = n;
					} else {
						bac.updateValue();
					}
				}
				topOfList = false;
			}
		}
	}

	/**
	 * Constructor of a panel with the editor list for a single cfg record.
	 * 
	 * @param cfg         The cfg record to edit. If the cfg is null, a minimal
	 *                    panel without {@link UCfgRecordSelector} is built.
	 * @param eventParent The class that is notified when the active cfg changes.
	 */
	public UCfgRecordEditList(CfgHandle cfg, EventParent eventParent) {
		this.cfg = cfg;
		this.eventParent = eventParent;
		// The final fields must still be assigned before the early return. A null cfg builds no
		// selector, no cut and paste bar and no list content.
		if (cfg == null) {
			addableComboBox = null;
			uCfgRecordSelector = null;
			uCfgCutNPasteBar = null;
			return;
		}

		addableComboBox = new JComboBox<IconAndText>();
		ComboBoxRenderer renderer = new ComboBoxRenderer();
		renderer.setPreferredSize(new Dimension(200, 30));
		addableComboBox.setRenderer(renderer);
		addableComboBox.addItemListener(new CfgRE_ItemAdapter(this));
		UButton addButton = (UButton) ItemFactory.getInstance().getNewItem(
				Jack.bundle("eventParent", this, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		addPanel.setLayout(new GridLayout(1, 2));
		addPanel.add(addButton);
		addPanel.add(addableComboBox);

		// part 1: The top bar with the path selector
		this.setLayout(new BorderLayout());
		uCfgRecordSelector = (UCfgRecordSelector) ItemFactory.getInstance().getNewItem(Jack.bundle("eventParent", this),
				Jack.GuiItem.CFG_RECORD_SELECTOR);
		this.setAlignmentX(0.0f);
		add(uCfgRecordSelector, BorderLayout.NORTH);

		// part 2: The list of values. Construct here only the elements. They are filled
		// by updateConfiguration().
		// For fixed elements, add padding to the panel to avoid over-stretching.
		// However, for longer names, the vertical padding of BorderLayout is still
		// needed.
		JPanel listPane = new JPanel();
		listPane.setLayout(new BorderLayout());
		// One column with any number of rows, all of equal height.
		listPaneList.setLayout(new GridLayout(0, 1));
		listPane.add(listPaneList, BorderLayout.NORTH);
		JPanel listPanePadding = new JPanel();
		listPane.add(listPanePadding, BorderLayout.CENTER);
		this.add(listPane, BorderLayout.CENTER);

		// part 3: The cut, copy and paste controller.
		uCfgCutNPasteBar = new UCfgCutNPasteBar(this);
		this.add(uCfgCutNPasteBar, BorderLayout.SOUTH);

		// surroundings complete, now fill the content.
		updateConfiguration();
	}

	/**
	 * Add a new configuration item or link as child of the active cfg. The user is
	 * asked for the name of the new element.
	 * 
	 * @param cfgToAdd the cfg to add or link to, null to add a new item of the
	 *                 given type
	 * @param item     the type of the item to add, used if cfgToAdd is null
	 * @param forceNew true to create a new child, false to configure an existing
	 *                 one
	 * @param asLink   true to add a link to cfgToAdd
	 * @return false if the user cancelled and nothing was added
	 */
	boolean addAddable(CfgHandle cfgToAdd, Item item, boolean forceNew, boolean asLink) {
		Item newType = ((cfgToAdd == null) ? item : cfgToAdd.getType());
		String newDefaultName = cfg.uniqueName(ItemFactory.getTypeName(newType.getEnumId()));;
		String question = (asLink ? "please enter identifier for new link '"
				: "please identifier name for new element '") + newType.getEnumId() + "' (Press ok for: "
						+ newDefaultName + "):";
		boolean cancelled = false;
		String newName;
		boolean invalid;
		do {
			newName = JOptionPane.showInputDialog(null, question, "Add new element", JOptionPane.QUESTION_MESSAGE);
			cancelled = (newName == null);
			// A null answer cancels. An empty answer is not treated as invalid and falls back to
			// the default name below.
			invalid = ((newName != null) && (!newName.isEmpty())) && !UFormatter.isIdentifier(newName);
			if (invalid) {
				int option = JOptionPane.showConfirmDialog(null,
						"<html><b>" + newName
								+ "</b> is not a valid identifier.<br>Must start with a letter and only contain letters, digits or '_'.</html>",
						"No valid identifier. Please retry.", JOptionPane.OK_CANCEL_OPTION);
				// Cancel in the retry dialog also ends the loop without adding anything.
				cancelled = (option == JOptionPane.CANCEL_OPTION);
			}
			if ((newName == null) || (newName.isEmpty())) {
				newName = newDefaultName;
			}
		} while (invalid && !cancelled);
		if ((newName != null) && (!newName.isEmpty()) && (!cancelled)) {
			if (cfg != null) {
				// A link is defined by the LINK type id plus the target path. Anything else gets
				// the type's default definition.
				String definition = (asLink
						? "$[" + ItemFactory.FrameworkItem.LINK.getEnumId() + "," + cfgToAdd.getPath() + "]"
						: newType.getDefaultDefinition());
				CfgHandle newCfg = (forceNew ? cfg.createChild(newName, definition, null)
						: cfg.configureChild(newName, definition, null));
				if (!asLink && !newCfg.isLink() && (cfgToAdd != null)) {
					// Copy the complete content of the type cfg, its value included.
					newCfg.setValueByString(cfgToAdd.stringValue());
					newCfg.buildConfiguration(cfgToAdd.getOrWriteConfiguration(null, null, true, false), true);
				}
				updateConfiguration();
				return true;
			}
		}
		return false;
	}

	/**
	 * Set a new cfg record for edit instead of the one that is currently
	 * displayed and rebuild the list.
	 * 
	 * @param cfg the cfg record to edit
	 */
	public void changeSelectedCfgRecord(CfgHandle cfg) {
		this.cfg = cfg;
		updateConfiguration();
	}

	/**
	 * The edit rights for the path as provided by the record selector.
	 * 
	 * @return the edit mode of the path
	 */
	public int getPathEditMode() {
		return uCfgRecordSelector.getPathEditMode();
	}

	/**
	 * Give access the active Cfg to the calling resp. building tree.
	 * 
	 * @return the currently active cfg
	 */
	public CfgHandle getActiveCfg() {
		return cfg;
	}

	@Override
	public void occurred(Object sender, UEventIF event) {
		CfgHandle previousCfg = cfg;
		if (sender == uCfgRecordSelector) {
			cfg = uCfgRecordSelector.getCfgHandle();
		} else if (sender instanceof CfgHandle) {
			updateValue((CfgHandle) sender);
		} else if (sender instanceof ButtonAndComponent) {
			cfg = ((ButtonAndComponent) sender).cfgHandle;
		} else if (sender instanceof UButton) {
			if (addableComboBox != null) {
				IconAndText cfgl = (IconAndText) addableComboBox.getSelectedItem();
				addAddable(null, cfgl.item, true, false);
			}
		} else if (sender instanceof UCfgCutNPasteBar) {
			cfg = ((UCfgCutNPasteBar) sender).getHandle();
		}
		// The parent is told only when the active handle is a different object. The test compares
		// references, not values.
		if (cfg != previousCfg) {
			eventParent.occurred(this, null); // notify the parent of the changed active cfg
		}
		// Value change notifications from handles only refresh the shown values. Every other
		// sender rebuilds the list, since the active record or its children may have changed.
		if (!(sender instanceof CfgHandle)) {
			updateConfiguration();
		}
	}

	private class CfgRE_ItemAdapter implements ItemListener {
		private final UCfgRecordEditList adaptee;

		CfgRE_ItemAdapter(UCfgRecordEditList adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// if still loading or cleaning, do not add anything
			if (disableAdding)
				return;
			if (e.getStateChange() == ItemEvent.SELECTED) {
				assert (adaptee.addableComboBox != null);
				IconAndText cfgl = (IconAndText) adaptee.addableComboBox.getSelectedItem();
				adaptee.addAddable(null, cfgl.item, true, false);
			}
		}
	}

	/**
	 * Unused listener.
	 */
	@Override
	public void valueChanged(ListSelectionEvent arg0) {
	}
}
