package org.garnomex.j.uGraphics;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * A class to hold time slice settings of video creation. In update of static
 * configuration item, these settings are stored as a vector of long values to
 * be stored as a String.
 */
public class VideoLandMark implements CfgItem {

	// ==================== Private Properties ============================

	/**
	 * Link to the panel element holding it
	 */
	private final VlmSelectPanel parent;
	/**
	 * True only when the parent handle's configured item exists; if it exists it must be a
	 * VlmSelectPanel or the cast in the constructor throws. Without it, all controls stay null and
	 * GUI methods return early.
	 */
	private final boolean usePanel;
	/**
	 * A lot of constants to be documented and used
	 */
	public static final int PUT_TO_BOX = 0;
	/**
	 * These values are indices into PUT_TO_STRING and into the putTo combo box, so order and
	 * numbering must stay in step with that array.
	 */
	public static final int PUT_TO_CROP = PUT_TO_BOX + 1;
	public static final int PUT_TO_STRETCH = PUT_TO_CROP + 1;
	/**
	 * Put source image to selection description in configuration files
	 */
	public static final String[] PUT_TO_STRING = new String[] { "box", "crop", "stretch" };
	/**
	 * Put source image to selection ToolTip text
	 */
	public static final String PUT_TO_TOOLTIP = "<html>Choose the way to put to selection:"//
			+ "<br><b>box</b>. Fills the target selection in letterbox way with the input."//
			+ "<br><b>stretch</b>. Fills the target selection completely with the input</html>";
	public static final String SET_TIME_TOOLTIP = "<html>interval between this and next selection.<br>"//
			+ "Set to 0 (zero) in last, if last interval uses moves</html>";
	/**
	 * Cross fade alpha channel transition display and selection
	 */
	public static final String[] SET_TIME_STRING = new String[] { "0.0", "0.3", "0.5", "1.0", "2.0", "3.0", "4.0", "5.0", "7.0", "10.0" };
	/**
	 * Must stay parallel to SET_TIME_STRING, because a combo index picks the float here. It must
	 * also stay ascending, because refreshGUI searches it for the first value not below the stored
	 * time.
	 */
	public static final float[] SET_TIME_FLOAT = new float[] { 0.0f, 0.3f, 0.5f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 7.0f, 10.0f };
	/**
	 * Maximum of set time values in seconds.
	 */
	public static final float SET_TIME_MAX = SET_TIME_FLOAT[SET_TIME_FLOAT.length - 1];
	/**
	 * Index 5 selects 3.0 s. This matches the 3000 ms that the defaults derive from 1000 *
	 * TIME_SELECTION_ID, so changing either constant separates the two.
	 */
	public static final int TIME_DEFAULT_INDEX = 5;
	/**
	 * Type and coding of the source selection element
	 */
	public static final int SOURCE_SELECTION_ID = 0;
	/**
	 * These ids are positions in cfgInt and in the stored long vector, so their order is the
	 * serialized order.
	 */
	public static final int TARGET_SELECTION_ID = SOURCE_SELECTION_ID + 1;
	public static final int PUT_TO_SELECTION_ID = TARGET_SELECTION_ID + 1;
	public static final int TIME_SELECTION_ID = PUT_TO_SELECTION_ID + 1;
	/**
	 * The default setting to be used when generating an empty VLM.
	 */
	public static final String DEFAULT_VLM_SETTINGS = "[0, 0, " + VideoLandMark.PUT_TO_BOX + ", " + (1000 * TIME_SELECTION_ID) + "]";
	/**
	 * selection of this land mark in panel for setting the land marks.
	 */
	private final JPanel panel;
	private final JButton lsetImgSel;
	/**
	 * The selectable values for describing and setting the values
	 */
	private final JComboBox<String> putTo;
	private final JComboBox<String> setTime;
	/** Shadow helper for setting values by GUI operations.
	 * 0. position in source video, 1. Position in target video,
	 * 2. put to target metrix selection,
	 * 3. time between this and the next selection
	 * */
	private final int[] cfgInt = new int[] { 0, 0, PUT_TO_BOX, 1000 * TIME_SELECTION_ID };
	/**
	 * While the Comboboxes are updated by GUI settings, the events must be
	 * ignored
	 */
	private boolean suppressComboboxEvents = false;
	// ======================== constructor and initialization ==============

	/**
	 * Create the video land mark. If the parent configuration item is a
	 * VlmSelectPanel, the GUI settings panel is built as well.
	 * 
	 * @param cfg
	 *            The configuration handle of this land mark.
	 */
	protected VideoLandMark(CfgHandle cfg) {
		// A null configured item gives the configuration-only mode without a panel; any
		// non-VlmSelectPanel item throws ClassCastException.
		this.parent = (VlmSelectPanel) cfg.getParent().getConfiguredItem();
		usePanel = (parent != null);
		// Assigned before initLayout, which builds the GUI bound to this configuration.
		this.cfg = cfg;		
		if (usePanel) {
			panel = new JPanel();
			panel.setLayout(new GridLayout(1, 0));
			lsetImgSel = new JButton("#" + 0 + " => #" + 0);
			lsetImgSel.addMouseListener(new VlmPanel_button_mouseAdapter(this));
			lsetImgSel.addKeyListener(new VlmButton_keyListener(parent.getPreviewPanel()));
			putTo = new JComboBox<String>(PUT_TO_STRING);
			setTime = new JComboBox<String>(VideoLandMark.SET_TIME_STRING);
			initLayout();
		} else {
			panel = null;
			lsetImgSel = null;
			putTo = null;
			setTime = null;

		}
	}

	/**
	 * Manually set the land mark values via the configuration handle and
	 * rebuild the shadow values.
	 * @param setter the value String to set
	 */
	public void setVLM(String setter) {
		// build reads cfgValue, which only updateItem refreshes. So updateItem must have run at
		// least once, or the loop in build finds a null vector.
		cfg.setValueByString(setter);
		build();
	}

	// ======================= GUI functions in panels ======================

	/**
	 * Initialize the editor panel: link the combo box listeners, set tool tips
	 * and add the controls to the panel.
	 */
	private void initLayout() {
		if (usePanel == false) {
			return;
		}
		// link up the mechanisms for actualizing the reading values

		putTo.addItemListener(new VLM_ComboBox_ItemAdapter(this, 0));
		setTime.addItemListener(new VLM_ComboBox_ItemAdapter(this, 1));
		// Events are suppressed here, so the default selection leaves the stored configuration
		// untouched; it matches the 3000 ms default in cfgInt.
		suppressComboboxEvents = true;
		setTime.setSelectedIndex(TIME_DEFAULT_INDEX);
		suppressComboboxEvents = false;
		// build the "settings" panel
		lsetImgSel.setToolTipText("Click to switch to this land mark");
		putTo.setToolTipText(PUT_TO_TOOLTIP);
		setTime.setToolTipText(SET_TIME_TOOLTIP);
		panel.add(lsetImgSel);
		panel.add(putTo);
		panel.add(setTime);

	}

	/**
	 * Every setter writes this string back to the configuration, so it must list cfgInt in id
	 * order.
	 */
	public String toString() {
		Vector<Long> cfgIntV = new Vector<Long>();
		for (int i : cfgInt) {
			cfgIntV.add(new Long(i));
		}
		return UFormatter.format(cfgIntV, DataType.INT_VECTOR);
	}

	/**
	 * @return The GUI settings panel for that VideoLandMark.
	 */
	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Get the way to put the source to the target selection.
	 */
	protected int getPutTo() {
		return cfgInt[PUT_TO_SELECTION_ID];
			}

	/**
	 * Get the cross fade time of that VLM.
	 * 
	 * @return the time in seconds
	 */
	protected float getTime() {
		// Milliseconds to seconds, e.g. 3000 gives 3.0f.
		return ((float) cfgInt[TIME_SELECTION_ID]) / 1000.0f;
	}

	/**
	 * The source and/or target image selection index.
	 * 
	 * @param primary
	 *            if true Selects the source, else the target.
	 * @return Returns the image selection index, or -1 if none.
	 */
	protected int getImgSelIndex(boolean primary) {
		if (parent == null) {
			return -1;
		}
		return primary ? cfgInt[SOURCE_SELECTION_ID] : cfgInt[TARGET_SELECTION_ID];
	}

	/**
	 * The source or target image.
	 * 
	 * @param primary
	 *            if true Selects the source, else it selects the target.
	 * @return Gets the ImageSelection object when it exists, null otherwise or
	 *         when no panel exists.
	 */
	protected ImageSelection getImgSel(boolean primary) {
		if (parent == null) {
			return null;
		}
		return parent.getPreviewPanel().getImgSel(primary, imgSelName(getImgSelIndex(primary)));
	}

	/**
	 * Name of the image selection with the given index, as CfgHandle.createChild names them: the
	 * first is "image_selection" (index -1 or 0), the next "image_selection$1" and so on.
	 */
	protected static String imgSelName(int index) {
		return UGraphicsJItem.IMAGE_SELECTION.getTypeName() + (index > 0 ? "$" + index : "");
	}

	/**
	 * refresh address and time data
	 */
	protected void refreshGUI() {
		if (usePanel == false) {
			return;
		}
		lsetImgSel.setText("#" + cfgInt[SOURCE_SELECTION_ID] + " => #" + cfgInt[TARGET_SELECTION_ID]);
		// Programmatic selections below would otherwise trigger the handlers, which write the
		// configuration back and re-activate this VLM.
		suppressComboboxEvents = true;
		putTo.setSelectedIndex(cfgInt[PUT_TO_SELECTION_ID]);
		// find the first selectable time not below the stored time
		int ti = 0;
		// Rounding avoids float error, e.g. 0.3f * 1000 + 0.5f gives 300. A stored 2500 selects
		// 3.0 s. Stored times must not exceed SET_TIME_MAX to keep ti a valid combo index.
		while ((ti < SET_TIME_FLOAT.length) && (((int) (SET_TIME_FLOAT[ti] * 1000 + 0.5f)) < cfgInt[TIME_SELECTION_ID])) {
			ti++;
		}
		setTime.setSelectedIndex(ti);
		suppressComboboxEvents = false;
	}

	/**
	 * Set up VideoLandMark object with this information.
	 * 
	 * @param name
	 *            The name of the image selection, providing its index.
	 * @param primary
	 *            if true Selects the primary image selection, else the
	 *            secondary.
	 */
	protected void setImgSelIndex(String name, boolean primary) {
		// Without a panel the index is not stored at all.
		if (usePanel == false) {
			return;
		}
		int indexImgSel = CfgHandle.getIndex(name);
		if (primary) {
			cfgInt[SOURCE_SELECTION_ID] = indexImgSel;
		} else {
			cfgInt[TARGET_SELECTION_ID] = indexImgSel;
		}
		// Persist first, then update the button label and combo boxes from cfgInt.
		cfg.setValueByString(this.toString());
		refreshGUI();

	}

	/**
	 * Set the final fit-to-size mode of the VLM.
	 * 
	 * @param putTo
	 *            As defined.
	 */
	private void setPutTo(int putTo) {
		cfgInt[PUT_TO_SELECTION_ID] = putTo;
		cfg.setValueByString(this.toString());
	}

	/**
	 * @param active
	 *            enables or disables the button and combo boxes of this
	 *            panel.
	 */
	protected void setEnabled(boolean active) {
		// Only for panel mode; the controls are null otherwise.
		lsetImgSel.setEnabled(active);
		putTo.setEnabled(active);
		setTime.setEnabled(active);
	}

	/**
	 * Set the cross-fade time.
	 * 
	 * @param sec
	 *            In seconds.
	 */
	private void setTime(float sec) {
		// Math.round keeps 0.3f from truncating to 299 ms.
		int timeMillis = Math.round(sec * 1000f);
		cfgInt[TIME_SELECTION_ID] = timeMillis;
		cfg.setValueByString(toString());
	}

	// ======================== Action Handlers =============================

	/**
	 * Event handling for the combo boxes: 0 for put-to, 1 for the time.
	 * 
	 */
	protected void settingsComboBox_itemStateChanged(int indexComboBox) {
		// Set by refreshGUI while it moves the combo boxes itself.
		if (suppressComboboxEvents) {
			return;
		}
		switch (indexComboBox) {
		case 0:
			setPutTo(putTo.getSelectedIndex());
			break;
		case 1:
			// The combo index maps to the parallel float table.
			setTime(VideoLandMark.SET_TIME_FLOAT[setTime.getSelectedIndex()]);
			break;
		}
		// Forced so the preview refreshes even if this VLM is already active.
		parent.setActiveVlm(cfg.getName(), true);
		
	}

	protected void button_mouseClicked() {
		// Not forced: clicking the already active VLM does nothing.
		parent.setActiveVlm(this.cfg.getName(), false);
	}

	private void build() {
		int i=0;
		for (Long l : cfgValue) {
			// Values beyond four entries are ignored, and missing ones keep their previous value.
			// Each long is narrowed to int.
			if (i<cfgInt.length)  cfgInt[i] = (int) (long) l; 
			i++;
		}
		refreshGUI();
	}
	
	/**
	* Listener to change the combo box selection
	*
	*/
	protected class VLM_ComboBox_ItemAdapter implements ItemListener {
	private final VideoLandMark adaptee;
	private final int indexComboBox;
	VLM_ComboBox_ItemAdapter(VideoLandMark adaptee, int indexComboBox) {
	this.adaptee = adaptee;
	this.indexComboBox = indexComboBox;
	}

	public void itemStateChanged(ItemEvent e) {
	// A selection change also delivers a DESELECTED event for the old item; only SELECTED is
	// handled, so each change is processed once.
	if (e.getStateChange() == ItemEvent.SELECTED) {
	adaptee.settingsComboBox_itemStateChanged(indexComboBox);
	}
	}
	}

	/**
	* Listener forwarding key releases on the VLM button to the preview panel
	*
	*/
	class VlmButton_keyListener implements KeyListener {
	private final PreviewPanel adaptee;
	VlmButton_keyListener(PreviewPanel adaptee) {
	this.adaptee = adaptee;
	}

	public void keyPressed(KeyEvent e) {

	}

	public void keyReleased(KeyEvent e) {
	// Only key releases are forwarded; presses and typed keys are ignored.
	adaptee.keyReleased(e);
	}

	public void keyTyped(KeyEvent e) {
	}
	}

	/**
	* mouseAdapter for the button of that VLM, taking care of clicks.
     */
	protected class VlmPanel_button_mouseAdapter extends MouseAdapter {
	private final VideoLandMark adaptee;
	VlmPanel_button_mouseAdapter(VideoLandMark adaptee){
	this.adaptee = adaptee;
	}
	
	public void mouseClicked(MouseEvent e) {
	adaptee.button_mouseClicked();
	}
	}
	
	// ======================= CfgItem implementation =======================

	/**
	 * The configuration access element to the configuration file.
	 */
	private final CfgHandle cfg;
	/**
	 * The contents as read from the configuration handle in the last update
	 */
	protected Vector<Long> cfgValue; 
	
	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Reload the values from the configuration before rebuilding the shadow array and the GUI.
		// Items keep their value as a string, so the vector is parsed from it.
		this.cfgValue = (Vector<Long>) UFormatter.parse(cfg.stringValue(), DataType.INT_VECTOR);
		build();
		return true;
	}

}
