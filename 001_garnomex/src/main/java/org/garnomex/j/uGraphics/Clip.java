package org.garnomex.j.uGraphics;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uBase.Blob;
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.j.jack.UImage;

/**
 * A clip keeps its preview panels in one vector: position 0 is always the target panel, positions
 * 1 onward are the source panels.
 */
public class Clip implements CfgItem {

	/**
	 * Constant for the position of the target panel in the list of panels.
	 * DO NOT CHANGE (yet)
	 */
	public static final int TARGET_PANEL_INDEX = 0;

	/**
	 * Source panels start one after the target, so subtracting this offset gives the composer's
	 * source index; panel position 3 is composer source 2.
	 */
	public static final int SOURCE_PANEL_OFFSET = 1;
	public static final int DEFAULT_TARGET_WIDTH = 320;
	public static final int DEFAULT_TARGET_HEIGHT = 240;

	/**
	 * The owning clip editor
	 */
	private final ClipEditor clipParent;

	/**
	 * Vector of the panels. Their images are referenced by blob names.
	 */
	private final Vector<PreviewPanel> panels = new Vector<PreviewPanel>();

	/**
	 * The clip's display item in the chooser and its image.
	 */
	private final ThumbItem thumbItem;

	/**
	 * The position of the panel which is handled by user interaction within the
	 * tabbed panes. The 0 is reserved for the target panel. Thus, once set, it
	 * is at least 1. It references within the #panels field.
	 */
	private int activePanelPos = -1;

	private final CfgHandle cfg;

	/**
	 * The parent configuration's item must be a ClipEditor, or the cast throws. The thumb item
	 * takes the clip's configuration name.
	 */
	Clip(CfgHandle cfg) {
		this.cfg = cfg;
		this.clipParent = (ClipEditor) cfg.getParent().getConfiguredItem();
		this.thumbItem = new ThumbItem(cfg.getName());
	}

	/**
	 * Set the tab with the index, note that tab 0 IS NOT allowed. It will be
	 * reset to tab 1.
	 * 
	 * @param activePanelPos
	 *            the position of the panel to activate
	 */
	void setActivePreviewPanel(int activePanelPos) {
		// Clamps to the source range 1 to size-1, so the target is never made active. With three
		// panels, 0 becomes 1 and 5 becomes 2.
		if (activePanelPos < 1) {
			this.activePanelPos = 1;
		} else if (activePanelPos >= panels.size()) {
			this.activePanelPos = panels.size() - 1;
		} else {
			this.activePanelPos = activePanelPos;
		}
	}

	/**
	 * Update the clip item's image when composer has updated the target panel
	 * image
	 */
	public void updateThumbItem() {
		// update the clip item
		BufferedImage iconImg = getPreviewPanel(0).getThumbnail();
		thumbItem.setImage(new UImage(UImage.deepCopy(iconImg)));
		thumbItem.setFooter("clip contains " + panels.size() + " panels.");
	}

	public ThumbItem getThumbItem() {
		return thumbItem;
	}

	/**
	 * Store the loaded images in the preview panels after initialization
	 * 
	 */
	void loadImages() {
		// Without an owning editor no blob name can be resolved, so no panel gets an image.
		if (clipParent == null)
			return;
		for (PreviewPanel p : panels) {
			String blobName = p.getImgBlobName();
			CfgHandle blobCfg = clipParent.getCfg().getChild(blobName);
			// Panels whose blob name has no matching child in the editor's configuration are
			// skipped and keep their current image.
			if (blobCfg != null) {
				Blob imgBlob = (Blob) blobCfg.getConfiguredItem();
				p.setImgBlob(imgBlob, true);
				p.loadImage(true);
			}
		}
	}

	/**
	 * Get the active panel. The active panel is a panel which displays ONE blob
	 * file with graphical references. The source relates always to the active
	 * tab of the tab pane which displays the video blob. In contrast, the
	 * target needs to be displayed on the whole area and is referenced by the
	 * target panel.
	 * 
	 * @return the active panel, or null if there is no source panel
	 */
	PreviewPanel getActivePreviewPanel() {
		// With only the target panel this returns null. Otherwise setActivePreviewPanel must have
		// run first, because elementAt(-1) throws.
		return panels.size() <= 1 ? null : panels.elementAt(activePanelPos);
	}

	/**
	 * Adds a panel at the end; the first panel added is the target.
	 */
	void addPreviewPanel(PreviewPanel panel) {
		panels.add(panel);
	}

	void removePreviewPanel(PreviewPanel panel) {
		panels.remove(panel);
	}

	PreviewPanel getPreviewPanel(int pos) {
		// Out-of-range positions give null instead of throwing.
		return pos < 0 ? null : pos >= panels.size() ? null : panels.elementAt(pos);
	}

	int getActivePreviewPanelPosition() {
		return activePanelPos;
	}

	int getPreviewPanelsCount() {
		return panels.size();
	}

	/**
	 * Updates are accepted without being applied.
	 */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// do not handle updates
		return true;
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

}
