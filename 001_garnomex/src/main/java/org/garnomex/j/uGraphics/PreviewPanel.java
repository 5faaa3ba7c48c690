package org.garnomex.j.uGraphics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uBase.Blob;
import org.garnomex.c.uBase.UBaseItem;
import org.garnomex.c.uGraphics.AspectRatio;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.UImage;

public class PreviewPanel implements CfgItem {

	public final static String INVALID_FILE_NAME = "<blankImage>";
	/**
	 * A blank image is 320 by 240 pixels with an ARGB pixel type.
	 */
	public final static String BLANK_IMAGE_CFG = "[320,240," + BufferedImage.TYPE_INT_ARGB + "]";

	/**
	 * These event codes are passed to the clip editor together with this panel's configuration
	 * name.
	 */
	public final static int PANEL_EVENT_IMG_SELECTION_CHANGED = 0;
	public final static int PANEL_EVENT_VLM_CHANGED = 1;
	public final static int PANEL_EVENT_UNHANDLED_KEY_EVENT = 2;
	public final static int PANEL_EVENT_VISIBILITY_CHANGED = 3;

	private final ClipEditor pClipEditor;
	private final boolean isSource;

	// global overall panel
	private final JPanel panel = new JPanel();

	// configurable components, controlled by pClipEditor, if not null
	private final CfgHandle cfgVlmSelectPanel;
	private final VlmSelectPanel vlmSelectPanel;
	private final CfgHandle cfgImgSelSelectPanelP;
	private final ImgSelSelectPanel imgSelSelectPanelP;
	private final CfgHandle cfgImgSelSelectPanelS;
	private final ImgSelSelectPanel imgSelSelectPanelS;
	private final CfgHandle cfg;
	private final CfgHandle cfgAR;
	private final CfgHandle cfgBlobName;

	// helper GUI and graphic components
	private final JLabel label1 = new JLabel("...move mouse over image...");
	private final JLabel label2 = new JLabel("click onto image to select an area");
	private final JPanel labelPane = new JPanel(new GridLayout(0, 1));
	private final JPanel leftSide = new JPanel(new BorderLayout());
	private final JPanel rightSide = new JPanel(new GridLayout(0, 1));
	private final PreviewCanvas canvas;

	// image and image blob, plus related GUI elements.
	private AspectRatio aspectRatio = AspectRatio.L_UNDEFINED;
	private CfgHandle cfgImgBlob;
	private Blob imgBlob;
	private UImage uImage;
	private BufferedImage canvasImg;
	private int blobH;
	private int blobW;
	private double scaling = 1.0;
	// ... and other resources
	private KeyEvent keyEvent = null;
	private long lastEventMillis;
	private IIOMetadata md = null;
	private int orientation = -1;
	private Calendar captureDate;

	/**
	 * Create or load a preview panel representing a primary or secondary image.
	 * The parent configuration item is the ClipEditor. A panel which represents
	 * the source image also has video land mark points. These point to two
	 * image selections.
	 */
	protected PreviewPanel(CfgHandle cfg) {
		this.cfg = cfg;

		cfgAR = cfg.configureChild("aspectRatio", DataType.STRING, null);
		cfgAR.setValueByString(AspectRatio.L_UNDEFINED.toString());
		cfgBlobName = cfg.configureChild("blobName", DataType.STRING, null);
		cfgAR.setValueByString("<none>");
		// Under a clip, the editor is the clip's parent; under any other item there is none.
		CfgItem parentItem = cfg.getParent().getConfiguredItem();
		if (parentItem instanceof Clip)
			parentItem = cfg.getParent().getParent().getConfiguredItem();
		pClipEditor = (parentItem instanceof ClipEditor) ? (ClipEditor) parentItem : null;

		// check whether this panel represents the source image.
		int index = CfgHandle.getIndex(cfg.getName());
		// A panel with index 0 in its configuration name is the target; any other index marks a
		// source panel.
		isSource = (index != 0);

		// create an image resource blob
		cfgImgBlob = cfg.createChild(null, UBaseItem.BLOB.getDefaultDefinition(), null);
		imgBlob = (Blob) cfgImgBlob.getConfiguredItem();
		uImage = (UImage) imgBlob.readUImage();

		// set the blob name.
		if (isSource) {
			cfgBlobName.setValueByString(imgBlob.getCfg().getName());
		} else {
			// for the target, a placeholder name is stored in cfgBlobName.
			cfgBlobName.setValueByString("<target>");
		}
		cfgImgSelSelectPanelP = cfg.configureChild(UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 0,
				UGraphicsJItem.IMG_SEL_SELECT_PANEL, null);
		imgSelSelectPanelP = (ImgSelSelectPanel) cfgImgSelSelectPanelP.getConfiguredItem();

		// only the source has video land marks.
		if (isSource) {
			imgSelSelectPanelP.setBorderTitle("selections for source");
			cfgVlmSelectPanel = cfg.configureChild(UGraphicsJItem.VLM_SELECT_PANEL.getTypeName(),
					UGraphicsJItem.VLM_SELECT_PANEL, null);
			vlmSelectPanel = (VlmSelectPanel) cfgVlmSelectPanel.getConfiguredItem();
			rightSide.add(imgSelSelectPanelP.getPanel());
			rightSide.add(vlmSelectPanel.getPanel());
		} else {
			imgSelSelectPanelP.setBorderTitle("selections for target");
			cfgVlmSelectPanel = null;
			vlmSelectPanel = null;
		}
		// create the image selections on the secondary image, always.
		cfgImgSelSelectPanelS = cfg.configureChild(UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 1,
				UGraphicsJItem.IMG_SEL_SELECT_PANEL, null);
		imgSelSelectPanelS = (ImgSelSelectPanel) cfgImgSelSelectPanelS.getConfiguredItem();

		// Finalize building the overall panel area: Left and right.
		imgSelSelectPanelP.initPanel();
		imgSelSelectPanelS.initPanel();

		// Left and right sides: image canvas and controls
		canvas = new PreviewCanvas(this, canvasImg, scaling);
		label1.setHorizontalAlignment(SwingConstants.CENTER);
		label2.setHorizontalAlignment(SwingConstants.CENTER);
		Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
		label1.setBorder(border);
		labelPane.add(label1);
		labelPane.add(label2);
		leftSide.add(labelPane, BorderLayout.SOUTH);
		Border lborder = BorderFactory.createEtchedBorder();
		rightSide.setBorder(lborder);
		initConfigurationGUI();

		// combine to overall panel
		panel.setLayout(new GridLayout(1, 0)); // one row, columns varying
		panel.add(leftSide);
		if (pClipEditor != null) {
			panel.add(rightSide);
		}

		// Add key listeners to the parts which do not yet have one.
		PreviewPanel_keyListener keyListener = new PreviewPanel_keyListener(this);
		panel.addKeyListener(keyListener);
		PreviewPanel_keyListener ckeyListener = new PreviewPanel_keyListener(this);
		canvas.addKeyListener(ckeyListener);
	}

	/**
	 * remove all right side components and add them again, each with a key
	 * listener.
	 */
	private void initConfigurationGUI() {
		// add right side components
		rightSide.removeAll();
		rightSide.add(imgSelSelectPanelP.getPanel());
		PreviewPanel_keyListener ikeyListener = new PreviewPanel_keyListener(this);
		imgSelSelectPanelP.getPanel().addKeyListener(ikeyListener);
		if (isSource) {
			rightSide.add(vlmSelectPanel.getPanel());
			PreviewPanel_keyListener vkeyListener = new PreviewPanel_keyListener(this);
			vlmSelectPanel.getPanel().addKeyListener(vkeyListener);
		}
	}

	/**
	 * Reduce the area of the given imgSel to it's contents by rewriting the
	 * content of the image.
	 */
	public void shrinkIntoImage() {
		ImageSelection imgSel = imgSelSelectPanelP.getActiveImgSel();
		// Both edits need a visible active selection and a loaded canvas image; otherwise nothing
		// changes.
		if (!imgSel.isVisible())
			return;
		if (canvasImg == null)
			return;
		BufferedImage oldImage = (BufferedImage) uImage.getImage();
		// The new image has the size and pixel type of the old one; only the selection's content
		// is drawn into it.
		BufferedImage newImage = new BufferedImage(oldImage.getWidth(), oldImage.getHeight(), oldImage.getType());
		UImage.drawToTarget(oldImage, null, newImage, imgSel);
		uImage = new UImage(newImage);
		imgBlob.put(uImage);
		// update the preview.
		loadImage(false);
	}

	/**
	 * Crop the image to the active image selection by rewriting the content of
	 * the image.
	 */
	public void cropImage() {
		ImageSelection imgSel = imgSelSelectPanelP.getActiveImgSel();
		if (!imgSel.isVisible())
			return;
		if (canvasImg == null)
			return;
		BufferedImage oldImage = (BufferedImage) uImage.getImage();
		// Unlike shrinkIntoImage, the result has the size of the selection.
		BufferedImage newImage = UImage.cropSelectionBimg(oldImage, imgSel);
		uImage = new UImage(newImage);
		imgBlob.put(uImage);
		// update the preview.
		loadImage(false);
	}

	/**
	 * Store the image to a file with the target quality and target pixels,
	 * resize it if appropriate.
	 */
	public String saveImage(String outFname, float targetQuality, int targetPics, boolean fixDate, boolean copyMetadata,
			boolean shrinkOnly) {

		BufferedImage bi = (BufferedImage) imgBlob.readUImage().getImage();
		if (bi == null)
			return "#Error: could not read image, thus nothing saved.";

		// prepare the metadata
		if (fixDate && (captureDate == null) || (copyMetadata && (md == null))) {
			md = UImage.readImgMetadata(imgBlob.getSourceFilePath());
		}
		if (md != null) {
			if (copyMetadata) {
				// Orientation is restored only when metadata exists and is copied along with the
				// image.
				orientation = UImage.getOrientation(md);
				bi = UImage.restoreOrientationBimg(bi, orientation);
			}
		}

		if (targetPics > 0) {
			bi = UImage.getScaledInstance(bi, targetPics, shrinkOnly);
		}
		// Saving replaces the preview with the saved, possibly scaled image and resets all
		// selections, because keepSelections is false.
		canvasImg = bi;
		scaling = Math.sqrt((canvasImg.getWidth() * canvasImg.getHeight()) / (double) (blobW * blobH));
		newCanvasImg(false);
		// The file gets the capture date if a fixed date is requested and known; otherwise it gets
		// the current time.
		long timeStamp = (fixDate && (captureDate != null)) ? captureDate.getTimeInMillis() : System.currentTimeMillis();
		if (copyMetadata) {
			return UImage.writeBImage(outFname, bi, targetQuality, md, false, true, timeStamp);
		} else {
			return UImage.writeBImage(outFname, bi, targetQuality, null, false, true, timeStamp);
		}
	}

	/**
	 * A new working image has been set, the canvas image - so to speak the
	 * sibling of the canvas image blob - has changed. Update everything.
	 */
	private void newCanvasImg(boolean keepSelections) {
		// reset the canvas image and scaling.
		canvas.setCanvasImg(canvasImg, scaling);
		// set the blob dimensions from the canvas image and the scaling.
		blobW = (int) (canvasImg.getWidth() / scaling + 0.5);
		blobH = (int) (canvasImg.getHeight() / scaling + 0.5);

		// keep the selections, if requested.
		if (keepSelections) {
			return;
		}

		// selections no longer valid - reset them
		if (isSource) {
			// Clearing the land marks and creating one default land mark leaves the source with a
			// land mark after the reset.
			vlmSelectPanel.initPanel();
			vlmSelectPanel.getCfg().createChild(null, UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null);
		}
		imgSelSelectPanelP.initPanel();
		// Discard any key that was stored for getKeyEvent() before the image changed.
		getKeyEvent();
		if (isSource && (pClipEditor != null)) {
			pClipEditor.updateTarget(cfg.getName());
		}
	}

	/**
	 * Copy the given image selections into the primary or secondary image
	 * selections panel, replacing the existing ones.
	 */
	protected void updateImgSels(Vector<ImageSelection> imgSelsForCopy, boolean toPrimary) {
		// The target panel is cleared first, then each selection is recreated under its own name
		// with its configuration value copied as a string.
		ImgSelSelectPanel imgSelSelectPanel = (toPrimary) ? imgSelSelectPanelP : imgSelSelectPanelS;
		imgSelSelectPanel.initPanel();
		for (ImageSelection imgS : imgSelsForCopy) {
			String imgSname = imgS.getCfg().getName();
			imgSelSelectPanel.getCfg().configureChild(imgSname, UGraphicsJItem.IMAGE_SELECTION, null);
			CfgHandle imgSrcdNew = imgSelSelectPanel.getCfg().getChild(imgSname);
			imgSrcdNew.setValueByString(imgS.getCfg().stringValue());
		}
	}

	public void setAspectRatio(AspectRatio aspectRatio) {
		this.aspectRatio = aspectRatio;
		cfgAR.setValueByString(aspectRatio.toString());
	}

	protected AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	public long getCaptureDateMillis() {
		if (captureDate != null)
			return captureDate.getTimeInMillis();
		return 0;
	}

	protected void setLabel1Text(String label1Str) {
		label1.setText(label1Str);
	}

	/**
	 * The stored key is handed out once; a second call returns null until another unhandled key
	 * arrives.
	 */
	public KeyEvent getKeyEvent() {
		KeyEvent ret = keyEvent;
		keyEvent = null;
		return ret;
	}

	protected void setLabel2Text(String label1Str) {
		label2.setText(label1Str);
	}

	public BufferedImage getThumbnail() {
		return canvas.getThumb();
	}

	/**
	 * Coordinates of the canvas image are scaled by getScaling(); blob coordinates are not.
	 */
	protected BufferedImage getCanvasImg() {
		return canvasImg;
	}

	/**
	 * return the image selections for the primary or the secondary panel.
	 */
	protected Vector<ImageSelection> getImgSels(boolean primary) {
		if (primary) {
			return imgSelSelectPanelP.getImgSels();
		} else {
			return imgSelSelectPanelS.getImgSels();
		}
	}

	protected ImageSelection getImgSel(boolean primary, String name) {
		if (primary) {
			return imgSelSelectPanelP.getImgSel(name);
		} else {
			return imgSelSelectPanelS.getImgSel(name);
		}
	}

	protected boolean isSource() {
		return isSource;
	}

	/**
	 * Only valid on a source panel; vlmSelectPanel is null for the target.
	 */
	protected VideoLandMark getActiveVlm() {
		return vlmSelectPanel.getActiveVlm();
	}

	protected ImageSelection getActiveImgSel(boolean primary) {
		if (primary) {
			return imgSelSelectPanelP.getActiveImgSel();
		} else {
			return imgSelSelectPanelS.getActiveImgSel();
		}
	}

	/**
	 * set the given image selection to active in the correct image selections
	 * panel, primary or secondary. The name can be seen as an index.
	 */
	protected void setActiveImgSel(String name, boolean primary) {
		if (primary) {
			imgSelSelectPanelP.setActiveImgSel(name);
		} else {
			imgSelSelectPanelS.setActiveImgSel(name);
		}
		// for the source, set the index at the current vlm.
		if (isSource)
			vlmSelectPanel.getActiveVlm().setImgSelIndex(name, primary);
	}

	/**
	 * Any defined aspect ratio freezes it; only L_UNDEFINED leaves it free.
	 */
	protected boolean isFreezeAR() {
		return (aspectRatio != AspectRatio.L_UNDEFINED);
	}

	// ==================================================================================================
	// form methods

	public JPanel getPanel() {
		return panel;
	}

	@Override
	public String toString() {
		return "uGraphics.PreviewPanel " + cfg.getPath();
	}

	// ==================================================================================================
	// canvas methods
	public void drawCanvas() {
		canvas.draw();
	}

	protected void toForeground() {
		leftSide.add(canvas);
	}

	// ==================================================================================================
	// reading image and handling selection

	public String getImgBlobName() {
		return cfgBlobName.stringValue();
	}

	protected double getScaling() {
		return scaling;
	}

	public String getSrcFilePath() {
		if (imgBlob == null)
			return "$blank";
		return imgBlob.getSourceFilePath();
	}

	public int getImageWidth() {
		// Without a UImage, the dimensions of the canvas image are used instead.
		if (uImage == null)
			return canvasImg.getWidth();
		return uImage.getWidth();
	}

	public int getImageHeight() {
		if (uImage == null)
			return canvasImg.getHeight();
		return uImage.getHeight();
	}

	/**
	 * Set the blob and read it's content, create a scaled image for display,
	 * set dimensions according to the canvas image.
	 * 
	 */
	public void setImgBlob(Blob imgBlob, boolean keepSelections) {
		if (imgBlob == null)
			return;
		// The configuration of the previous blob is disposed before it is replaced; a null blob
		// leaves everything unchanged, and so does the blob set again (the clip editor's target).
		if (this.imgBlob != null && this.imgBlob != imgBlob) {
			this.imgBlob.getCfg().dispose();
		}
		this.imgBlob = imgBlob;
		uImage = (UImage) imgBlob.readUImage();
		cfgBlobName.setValueByString(imgBlob.getCfg().getName());
		loadImage(keepSelections);
	}

	public void removeImgBlob() {
		if (imgBlob != null) {
			imgBlob.getCfg().dispose();
		}
		imgBlob = null;
	}

	public long getLastEventMillis() {
		return lastEventMillis;
	}

	public void setLastEventMillis(long lastEventMillis) {
		this.lastEventMillis = lastEventMillis;
	}

	/**
	 * Load or reload the image. It is assumed that a new imgBlob has been
	 * assigned or existing blob has been modified. It results in the
	 * recognition of the new image. Read metadata and create the small image.
	 */
	protected void loadImage(boolean keepSelections) {

		if (imgBlob == null)
			return;
		if (uImage == null)
			return;

		// initialize the app centered blob dimensions.
		blobH = uImage.getHeight();
		blobW = uImage.getWidth();

		// read the existing EXIF or JPG metadata
		md = UImage.readImgMetadata(imgBlob.getSourceFilePath());
		captureDate = org.garnomex.j.jpgDownsizer.DsGUI.readJpegMetadataDate(imgBlob.getSourceFilePath());

		// get the small canvas image. The configuration updater thread may get here while the blob
		// is being refilled; the new image is then taken by the load that follows the refill.
		BufferedImage small = (BufferedImage) imgBlob.getSmall().getImage();
		if (small == null)
			return;
		canvasImg = small;
		// Scaling is the square root of the area ratio of the small canvas image to the full blob,
		// so it is one factor for both axes. Example: a 4000x3000 blob with a 400x300 small image
		// gives sqrt(120000 / 12000000) = 0.1.
		scaling = Math.sqrt((canvasImg.getWidth() * canvasImg.getHeight()) / (double) (blobW * blobH));

		// create the corresponding settings
		if (canvas != null)
			newCanvasImg(keepSelections);
	}

	// ==================================================================================================
	// GUI listeners

	/**
	 * The active image selection has changed. Synchronize the video land mark,
	 * redraw and notify the parent.
	 */
	protected void handleImgSelChange() {
		// for Video Land Mark, synchronize the selection indices to the
		// recently selected image selection.
		if (isSource) {
			String activeSrcImgSelName = getActiveImgSel(true).getCfg().getName();
			vlmSelectPanel.getActiveVlm().setImgSelIndex(activeSrcImgSelName, true);
		}
		imgSelSelectPanelP.updateImgSelLabel();
		drawCanvas();
		if (pClipEditor != null)
			pClipEditor.handleComponentEvent(PANEL_EVENT_IMG_SELECTION_CHANGED, cfg.getName());

	}

	protected void handleVlmChange() {
		if (isSource && (pClipEditor != null)) {
			// Make the primary selection that the active land mark points to the active one before
			// notifying the clip editor.
			setActiveImgSel(getActiveVlm().getImgSel(true).getCfg().getName(), true);
			pClipEditor.handleComponentEvent(PANEL_EVENT_VLM_CHANGED, cfg.getName());
		}
	}

	/**
	 * Add a new image selection of standard size.
	 */
	protected void addNewPrimaryImageSelection() {
		CfgHandle added = imgSelSelectPanelP.getCfg().createChild(null, UGraphicsJItem.IMAGE_SELECTION.getDefaultDefinition(), null);
		// The panel's list is taken again from the configuration, and the new selection made active.
		imgSelSelectPanelP.updateItem(null);
		imgSelSelectPanelP.setActiveImgSel(added.getName());
		ImageSelection tmpi = imgSelSelectPanelP.getActiveImgSel();
		tmpi.setWidthAndHeight(blobW, blobH, false);
		if (pClipEditor != null)
			pClipEditor.handleComponentEvent(PANEL_EVENT_IMG_SELECTION_CHANGED, cfg.getName());
	}

	/**
	 * Support function to reset the image selection indices of the video land
	 * mark. Returns the one of the indices with the least distance to the
	 * given index, or -1 if there are no indices.
	 */
	private int findClosest(int index, int[] indices) {
		// Ties keep the earlier index, since only a strictly smaller distance replaces it.
		// Example: index 5 with indices {3, 7} returns 3; an empty array returns -1.
		int d = Integer.MAX_VALUE;
		int ret = -1;
		for (int k : indices) {
			if (Math.abs(k - index) < d) {
				d = Math.abs(k - index);
				ret = k;
			}
		}
		return ret;
	}

	/**
	 * Reset the references of all video land marks whose indexed imgSel is null
	 * in the primary or secondary image selections.
	 */
	protected void fixVlmsReferences() {
		// Only valid on a source panel. Land marks whose selection no longer exists are pointed to
		// the nearest remaining index, or to -1 if none remain.
		for (VideoLandMark vlm : vlmSelectPanel.getVlms()) {
			if (vlm.getImgSel(true) == null) {
				int oldIndex = vlm.getImgSelIndex(true);
				vlm.setImgSelIndex(
						VideoLandMark.imgSelName(findClosest(oldIndex, imgSelSelectPanelP.getIndices())),
						true);
			}
			if (vlm.getImgSel(false) == null) {
				int oldIndex = vlm.getImgSelIndex(false);
				vlm.setImgSelIndex(
						VideoLandMark.imgSelName(findClosest(oldIndex, imgSelSelectPanelS.getIndices())),
						false);
			}
		}
	}

	protected void initImgSel() {
		ImageSelection cis = imgSelSelectPanelP.getActiveImgSel();
		// Corners are inclusive, so the full image spans 0 to width - 1 and 0 to height - 1.
		cis.setCorners(0, 0, blobW - 1, blobH - 1);
		refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
	}

	private void refreshPanel(int event) {
		// set selection ...
		canvas.draw(); // re-paint selection frame.
		// for Video Land Mark, synchronize the selection indices to the
		// recently selected image selection.
		if (event == PANEL_EVENT_IMG_SELECTION_CHANGED) {
			handleImgSelChange();
			imgSelSelectPanelP.refreshPanel();
		}
		if (isSource) {
			if (event == PANEL_EVENT_VLM_CHANGED)
				handleVlmChange();
			vlmSelectPanel.refreshPanel();
		}
	}

	/**
	 * A key has been released. Check which one it was and which area had the
	 * cursor.
	 */
	protected void keyReleased(KeyEvent e) {
		// All keys act on the active primary selection; the Ctrl variants of plus and minus act on
		// land marks only on a source panel.
		ImageSelection cis = imgSelSelectPanelP.getActiveImgSel();
		String panelName = cfg.getName();
		setLastEventMillis(System.currentTimeMillis());
		if ((e.getKeyCode() == KeyEvent.VK_R) || (e.getKeyCode() == KeyEvent.VK_L)) {
			// rotate image subject to key
			canvasImg = UImage.rotate90Bimg(canvasImg, (e.getKeyCode() == KeyEvent.VK_R));
			// Rotating keeps the selections, and the blob size is recomputed from the rotated
			// canvas image.
			newCanvasImg(true);

		} else if (e.getKeyCode() == KeyEvent.VK_PLUS) {
			// add selection...
			if (((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && isSource) {
				// ... to the vlm table.
				vlmSelectPanel.getCfg().createChild(null, UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null);
				refreshPanel(PANEL_EVENT_VLM_CHANGED);
			} else {
				// ... to the image selections
				addNewPrimaryImageSelection();
				refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
			}

		} else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
			// delete selection
			if (((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && isSource) {
				vlmSelectPanel.getCfg().removeChildByName(vlmSelectPanel.getActiveVlm().getCfg().getName(), false);
				refreshPanel(PANEL_EVENT_VLM_CHANGED);
			} else {
				String remove = cis.getCfg().getName();
				imgSelSelectPanelP.removeChild(remove);
				refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_F) {
			// full selection
			cis.setCorners(0, 0, blobW - 1, blobH - 1);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if (e.getKeyCode() == KeyEvent.VK_C) {
			// move selection to be centered
			cis.setX0((blobW - cis.getWidth()) / 2);
			cis.setY0((blobH - cis.getHeight()) / 2);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if ((e.getKeyCode() == KeyEvent.VK_W)) {
			// move selection to be horizontal full-screen.
			cis.setX0(0);
			cis.setWidthAndHeight(blobW, 0, (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if ((e.getKeyCode() == KeyEvent.VK_H)) {
			// move selection to be vertical full-screen.
			cis.setY0(0);
			cis.setWidthAndHeight(0, blobH, (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if ((e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
			// set selection to be full-screen.
			cis.setCorners(0, 0, blobW - 1, blobH - 1);
			cis.setSpin(0.0);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if ((e.getKeyChar() >= '0') & (e.getKeyChar() <= '9')) {
			// spin with large or small rotation angles
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
				// With Ctrl, '5' and '0' add no spin but still trigger a redraw.
				double spinD = 0.0;
				switch (e.getKeyChar()) {
				case '1': // full r
					spinD = 360.0;
					break;
				case '2': // large r
					spinD = 36.0;
					break;
				case '3': // medium r
					spinD = 3.6;
					break;
				case '4': // small r
					spinD = 0.36;
					break;
				case '6': // small l
					spinD = -0.36;
					break;
				case '7': // medium l
					spinD = -3.6;
					break;
				case '8': // large l
					spinD = -36.0;
					break;
				case '9': // full l
					spinD = -360.0;
				}
				cis.setSpin(cis.getSpin() + spinD);
				refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
			} else {
				// Without Ctrl, the digit sets an absolute spin in 45 degree steps. Example: '3'
				// gives 135 degrees.
				int spinInt = Integer.parseInt(String.valueOf(e.getKeyChar()));
				cis.setSpin(spinInt * 45.0);
				refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
				// Ctrl+Left toggles x0 between 0 and minus the selection width; plain arrow keys
				// move by 20 per release.
				if (cis.getX0() == 0) {
					cis.setX0(-cis.getWidth());
				} else
					cis.setX0(0);
			} else
				cis.setX0(cis.getX0() - 20);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
				cis.setX0(cis.getWidth());
			else
				cis.setX0(cis.getX0() + 20);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
				if (cis.getY0() == 0) {
					cis.setY0(-cis.getHeight());
				} else
					cis.setY0(0);
			} else
				cis.setY0(cis.getY0() - 20);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
				cis.setY0(blobH - cis.getHeight());
			else
				cis.setY0(cis.getY0() + 20);
			refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);

		} else if (pClipEditor != null) {
			pClipEditor.handleComponentEvent(PANEL_EVENT_UNHANDLED_KEY_EVENT, panelName);
		} else {
			// keep the key for retrieval by getKeyEvent().
			keyEvent = e;
		}
	}

	/**
	 * Only key releases are acted on, so each action fires once per release.
	 */
	class PreviewPanel_keyListener implements KeyListener {
		private final PreviewPanel adaptee;

		PreviewPanel_keyListener(PreviewPanel adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			adaptee.keyReleased(e);
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	/**
	 * A new configuration has been set, and this is the notifying callback.
	 * Reload the image, keeping the selections, and update the panel.
	 */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// A configuration update reloads the image but keeps the current selections.
		loadImage(true);
		panel.updateUI();
		return true;
	}
}
