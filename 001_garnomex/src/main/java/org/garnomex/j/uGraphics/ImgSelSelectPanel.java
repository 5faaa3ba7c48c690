package org.garnomex.j.uGraphics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uUtils.DataType;

/**
 * The control element for one or more nested ImageSelection elements. The
 * primary panel (index 0) provides the GUI element for the parent item. It
 * hosts the links for the input events to be forwarded to the PreviewPanel.
 */
public class ImgSelSelectPanel implements CfgItem {

	// =======================================================================================
	// FIELDS

	/**
	 * Index constants for the primary and secondary panel instance.
	 */
	public static final int IMG_SEL_PANEL_PRIMARY = 0;
	public static final int IMG_SEL_PANEL_SECONDARY = 1;

	/**
	 * The PreviewPanel this panel belongs to.
	 */
	private PreviewPanel pPanel;
	private final JPanel panel;
	private Border border;

	private final boolean primary;

	private final CfgHandle cfg;
	private final CfgHandle borderTitleCfg;
	private String borderTitleCfgValue;

	/**
	 * Eine separate Liste von ImageSelection-Objekten, die Abbild der
	 * cfg-records ist.
	 */
	private final Vector<ImageSelection> imgSels = new Vector<ImageSelection>();

	/**
	 * Der Container in der primären Instanz, der die Bilder sels hält.
	 */
	private final JPanel imgSelsPane;
	
	/**
	 * The image selection for editing. Disabled on all others. May be set by
	 * mouse or from outside. Initialized with the first one of the list.
	 */
	private int activeImgSelPos = 0;

	// =======================================================================================
	// CONSTRUCTION

	/**
	 * Constructor. In the primary instance, the panel is built.
	 * 
	 * @param cfg
	 *            the configuration handle, its parent holds the PreviewPanel.
	 */
	protected ImgSelSelectPanel(final CfgHandle cfg) {
		// The configuration parent's item must be a PreviewPanel.
		this.pPanel = (PreviewPanel) cfg.getParent().getConfiguredItem();
		this.cfg = cfg;

		// prepare configuration access
		borderTitleCfg = cfg.configureChild("borderTitle", DataType.STRING,
				null);

		// Is this instance panel the primary or secondary?
		int index = CfgHandle.getIndex(cfg.getName());
		// The index is taken from the configuration name. Only index 0 gets GUI panels, and the
		// other instances keep them null.
		primary = (index == IMG_SEL_PANEL_PRIMARY);
		// Only the primary instance has a panel.
		if (primary) {
			imgSelsPane = new JPanel();
			panel = new JPanel();
		} else {
			panel = null;
			imgSelsPane = null;
		}

		// prepare the GUI panel, including container for ImageSelection-JPanels, 
		build();
	}

	/**
	 * Only the primary instance has a panel, since the nested elements are
	 * internal for configuration only.
	 * 
	 * @return the GUI panel
	 */
	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Get the PreviewPanel element referenced by this ImgSelSelectPanel instance,
	 * which receives the key events of the image selection buttons.
	 * @return the panel
	 */
	protected PreviewPanel getPreviewForKeyEvent() {
		// Made inside the PreviewPanel's constructor, before that item is set, so it is looked up
		// again once it exists.
		if (pPanel == null)
			pPanel = (PreviewPanel) cfg.getParent().getConfiguredItem();
		return pPanel;
	}

	protected Vector<ImageSelection> getImgSels() {
		return imgSels;
	}

	/**
	 * Get the image element of the currently selected one.
	 * 
	 * @return the active ImageSelection
	 */
	protected ImageSelection getActiveImgSel() {
		// An out-of-range position yields null instead of an index error.
		if ((activeImgSelPos < imgSels.size()) && (activeImgSelPos >= 0))
			return imgSels.elementAt(activeImgSelPos);
		else
			return null;
	}

	/**
	 * A toString yielding the configuration path.
	 */
	@Override
	public String toString() {
		return "uGraphics.ImgSelSelectPanel: " + cfg.getPath();
	}

	/**
	 * Get the image element from the configuration children. If it is not found,
	 * null is returned.
	 * 
	 * @param name
	 *            the image selection name to be used
	 * @return the selected or null.
	 */
	protected ImageSelection getImgSel(String name) {
		CfgHandle record = cfg.getChild(name);
		if (record == null)
			return null;
		return (ImageSelection) record.getConfiguredItem();
	}

	/**
	 * Update the border title from outside.
	 * 
	 * @param borderTitle
	 *            the new border title
	 */
	protected void setBorderTitle(final String borderTitle) {
		// Call only on the primary instance, since secondary instances have no panel.
		borderTitleCfg.setValueByString(borderTitle);
		border = BorderFactory.createTitledBorder(borderTitleCfg.stringValue());
		panel.setBorder(border);
	}

	/**
	 * Select another image area by name. Only the selected one is enabled.
	 * 
	 * @param name
	 *            the name to activate
	 */
	protected void setActiveImgSel(final String name) {
		// The position among the configuration children is used as an index into imgSels, so both
		// lists must keep the same order.
		int tmp = cfg.getChildren().indexOf(cfg.getChild(name));
		if (tmp < 0)
			return;
		// Reselecting the active one changes no buttons and sends no notification.
		if (activeImgSelPos == tmp)
			return;
		activeImgSelPos = tmp;
		int i = 0;
		for (ImageSelection is : imgSels) {
			is.setEnabled(i == activeImgSelPos);
			i++;
		}
		if (primary) {
			// notify the preview panel of the changed selection.
			getPreviewForKeyEvent().handleImgSelChange();
		}
	}

	/**
	 * Update the label of the active image selection's button.
	 */
	protected void updateImgSelLabel() {
		if (!((activeImgSelPos < imgSels.size()) && (activeImgSelPos >= 0)))
			return;
		imgSels.elementAt(activeImgSelPos).updateImgSelLabel();
	}

	/**
	 * Reset the image selections to a single default ImageSelection.
	 */
	protected void initPanel() {
		// Clears the local list and the configuration children, then creates exactly one default
		// selection.
		imgSels.removeAllElements();
		cfg.removeChildren(false);
		if (primary)
			imgSelsPane.removeAll();
		activeImgSelPos = 0;
		// prepare the ImageAreas for the image selection.
		CfgHandle cfgImgSel = cfg.createChild(null,
				UGraphicsJItem.IMAGE_SELECTION.getDefaultDefinition(), null);
		// The new child's configured item must be an ImageSelection.
		imgSels.add((ImageSelection)cfgImgSel.getConfiguredItem());
		if (primary)
			panel.updateUI();
	}

	/**
	 * Update the selector and the panel from outside to reflect a potential
	 * configuration change (add 'ImageSelection' or delete them).
	 */
	protected void refreshPanel() {
		// Secondary instances have no GUI, so nothing is refreshed.
		if (primary) {
			imgSelsPane.removeAll();
			imgSelsPane.setLayout(new GridLayout(0, 1));
			int i = 0;
			for (ImageSelection is : imgSels) {
				is.updateImgSelLabel();
				is.setEnabled(i == activeImgSelPos);
				imgSelsPane.add(is.getPanel());
				i++;
			}
			panel.updateUI();
		}
	}

	// BASIC JOBS FOR THE CONFIGURATION

	protected int[] getIndices() {
		// Returns the indices parsed from the children's names, in list order.
		int[] ret = new int[imgSels.size()];
		int i = 0;
		for (ImageSelection is : imgSels) {
			ret[i] = CfgHandle.getIndex(is.getCfg().getName());
			i++;
		}
		return ret;
	}

	public boolean removeChild(String itemName) {
		if (cfg.getChild(itemName) == null)
			return false;
		// The local entry is removed first, while cfg.getChild can still resolve the item.
		imgSels.remove(cfg.getChild(itemName).getConfiguredItem());
		return cfg.removeChildByName(itemName, false);
	}

	/**
	 * Build the GUI panel in the primary instance.
	 */
	private void build() {

		JPanel fitter;

		if (primary) {
			imgSelsPane.setLayout(new GridLayout(0, 1));

			fitter = new JPanel(new BorderLayout());
			fitter.add(imgSelsPane, BorderLayout.NORTH);

			// borderTitleCfgValue stays null until updateItem runs, so the first build passes a
			// null title.
			border = BorderFactory.createTitledBorder(borderTitleCfgValue);
			panel.setBorder(border);

			panel.add(fitter);
		}

		// The default selection is made by updateItem or initPanel, once this item is set, so
		// that its button is made too.
		if (panel != null)
			panel.updateUI();
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// The title is read so the border uses the stored value.
		borderTitleCfgValue = borderTitleCfg.stringValue();
		if (primary) {
			border = BorderFactory.createTitledBorder(borderTitleCfgValue);
			panel.setBorder(border);
		}
		// Rebuild the local list from the stored configuration children.
		imgSels.removeAllElements();
		for (CfgHandle child : cfg.getChildren())
			if (child.getConfiguredItem() instanceof ImageSelection)
				imgSels.add((ImageSelection) child.getConfiguredItem());
		if (imgSels.isEmpty())
			initPanel();
		if (activeImgSelPos >= imgSels.size())
			activeImgSelPos = 0;
		refreshPanel();
		return true;
	}
}
