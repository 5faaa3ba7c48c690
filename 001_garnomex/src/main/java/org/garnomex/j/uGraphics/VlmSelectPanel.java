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

/**
 * Class that handles the video land mark panel for one picture settings page.
 */
public class VlmSelectPanel implements CfgItem {

	// ==================== Private fields ===============================
	/**
	 * The link to the panel for this picture page
	 */
	private PreviewPanel pPanel;
	/**
	 * The panel holding the VLM info */
	private final JPanel panel ;

	// ==================== Construction =================================

	/**
	 * Construct and update a panel to edit and show properties for video
	 * creation. In that case, many objects of VideoLandMark are shown in the
	 * panel, analog a VLM Timeline.
	 */
	
	protected VlmSelectPanel(CfgHandle cfg) {
		this.cfg = cfg;
		this.pPanel = (PreviewPanel) cfg.getParent().getConfiguredItem();
		
		// Field initializers run before the constructor body, so panelsPane already exists here
		// despite being declared further down.
		panelsPane.setLayout(new GridLayout(0, 1));
		JPanel fitter = new JPanel(new BorderLayout());
		// Placing the rows in NORTH keeps them at their preferred height at the top instead of
		// stretching them.
		fitter.add(panelsPane, BorderLayout.NORTH);
		Border border = BorderFactory.createTitledBorder("Set video land marks (<Ctrl>-+ to add)");
		this.panel = new JPanel();
		panel.setBorder(border);
		panel.add(fitter, BorderLayout.NORTH);
		initPanel();
	}

	/**
	 * Get a link back to the preview panel holding this panel.
	 */
	protected PreviewPanel getPreviewPanel() {
		// Made inside the PreviewPanel's constructor, before that item is set, so it is looked up
		// again once it exists.
		if (pPanel == null)
			pPanel = (PreviewPanel) cfg.getParent().getConfiguredItem();
		return pPanel;
	}

	/**
	 * Get the maximum index of the present VLMs while setting the insertion
	 * point of a new VLM.
	 * 
	 * @return The latest index on the list or -1 when no list exists.
	 */
	protected int getMaxVlmIndex() {
		return maxVlmIndex;
	}

	// ===================== function ==================================

	private int activeVlmPos = 0;

	/**
	 * Each VideoCreationPanel may manage several VideoLandMarks. If multiple
	 * land marks are present, only one may be set active to actualize the
	 * displays and the menu. This function returns the active land mark.
	 * 
	 * @return a VideoLandMark object, or null if no such exists.
	 */
	protected VideoLandMark getActiveVlm() {
		// activeVlmPos can exceed the list, e.g. after the list was reset, so null is returned
		// then.
		if (activeVlmPos < vlms.size()) {
			return vlms.elementAt(activeVlmPos); // and implicit
			// sanity check
		}
		return null;
	}

	// ===================== communication with the VideoCreationPanel
	// ========
	/**
	 * Set that VLM row to being the active VLM for editing. Only the active
	 * VLM's controls are enabled, then the preview panel is notified.
	 * 
	 * @param name
	 *            The name of the VLM configuration child.
	 * @param forceUpdate
	 *            Forces an update even if the VLM is already active
	 */
	protected void setActiveVlm(String name, boolean forceUpdate) {
		// The position among the configuration children is used as a position in vlms, so both
		// must be kept in the same order.
		int tmp = cfg.getChildren().indexOf(cfg.getChild(name));
		if (tmp < 0) {
			return;
		}
		// A name that is not a child is ignored, and so is reselecting the active VLM unless
		// forceUpdate is set.
		if ((activeVlmPos == tmp) & (!forceUpdate)) {
			return;
		}
		activeVlmPos = tmp;
		int i=0;
		for (VideoLandMark v : vlms) {
			v.setEnabled(i == activeVlmPos);
			i++;
		}
		getPreviewPanel().handleVlmChange();
	}

	/**
	 * Returns then entire VLM list.
	 * 
	 * @return The VLM vector associated to that video.
	 */
	protected Vector<VideoLandMark> getVlms() {
		return vlms;
	}

	// ============ GUI updates =====================================

	@Override
	public String toString() {
		return "uGraphics.VlmSelectPanel: " + cfg.getPath();
	}

	/**
	 * @return The panel to insert into a GUI surface or a tabbed pane.
	 */
	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Create the initial panel with only one VLM at index=0.
	 */
	protected void initPanel() {
		// Clears the list, the configuration children and the displayed rows together, so none of
		// them keeps stale entries.
		vlms.removeAllElements();
		cfg.removeChildren(false);
		panelsPane.removeAll();
		activeVlmPos = 0;
		// -1 means no VLM index has been assigned yet.
		maxVlmIndex = -1;

		// create an empty VLM in the panel
		CfgHandle cfgVlm = cfg.createChild(null, UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null);
		vlms.add(
				(VideoLandMark)cfgVlm.getConfiguredItem());
		maxVlmIndex = vlms.size() - 1;
		panel.updateUI();
	}

	/**
	 * Redisplays the panel: adds the panels of all VLMs in list order and
	 * enables only the active one.
	 */
	protected void refreshPanel() {
		// Rebuilt from scratch so the row order always equals the vlms order.
		panelsPane.removeAll();
		int i=0;
		for (VideoLandMark v : vlms) {
			// A land mark made while this panel's item was not yet set has no panel.
			if (v.getPanel() != null) {
				panelsPane.add(v.getPanel());
				v.setEnabled(i == activeVlmPos);
			}
			i++;
		}
		panel.updateUI();
	}

	/**
	 * each panel is a child that is identified by the name of the element.
     */
	private final Vector<VideoLandMark> vlms = new Vector<VideoLandMark>();
	private final JPanel panelsPane = new JPanel();
	private int maxVlmIndex = -1;

	// ======================= CfgItem implementation =======================

	/**
	 * The configuration access element to the configuration file.
	 */
	private final CfgHandle cfg;

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		refreshPanel();
		return true;
	}

}
