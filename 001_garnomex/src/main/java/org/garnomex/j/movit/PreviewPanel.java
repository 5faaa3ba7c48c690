package org.garnomex.j.movit;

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

/**
 * Panel for the Preview tab of the clip editor. It consists of a canvas panel
 * for the preview drawing (at the left side when looking at the panel) and of
 * the configuration area at the right side.
 * 
 */
public class PreviewPanel implements CfgItem {

  /**
   * A (hopefully) unique name for an invalid data file name.
   */
  public final static String INVALID_FILE_NAME = "<blankImage>";

  public static final String BLANK_IMAGE_CFG = "[320,240," + Integer.toString(
      2) + "]";

  /**
   * Event codes passed to the clip editor together with the panel name. refreshPanel also compares
   * against the first two.
   */
  public final static int PANEL_EVENT_IMG_SELECTION_CHANGED = 0;
  public final static int PANEL_EVENT_VLM_CHANGED = 1;
  public final static int PANEL_EVENT_UNHANDLED_KEY_EVENT = 2;
  public final static int PANEL_EVENT_VISIBILITY_CHANGED = 3;
  /**
   * The parent clip editor, if any.
   */
  final private ClipEditor pClipEditor;

  /**
   * True for every panel whose configuration index is not 0. Only then do vlmSelectPanel and
   * cfgVlmSelectPanel exist; they stay null otherwise, so every use of them must be guarded by
   * isSource.
   */
  final private boolean isSource;

  /**
   * The panels
   */
  final private JPanel panel = new JPanel();

  final private CfgHandle cfgVlmSelectPanel;
  private final VlmSelectPanel vlmSelectPanel;

  final private CfgHandle cfgImgSelSelectPanelP;
  final private ImgSelSelectPanel imgSelSelectPanelP;

  final private CfgHandle cfgImgSelSelectPanelS;
  final private ImgSelSelectPanel imgSelSelectPanelS;

  final private CfgHandle cfg;
  final private CfgHandle cfgAR;
  final private CfgHandle cfgBlobName;

  final private JLabel label1 = new JLabel("...move mouse over image...");
  final private JLabel label2 = new JLabel(
      "click onto image to select an area");
  final private JPanel labelPane = new JPanel(new GridLayout(0, 1));

  final private JPanel leftSide = new JPanel(new BorderLayout());
  final private JPanel rightSide = new JPanel(new GridLayout(0, 1));

  /**
   * The main drawing area.
   */
  final private PreviewCanvas canvas;

  /**
   * The aspect ratio that must not be changed anymore anywhere for the current
   * images
   */
  private AspectRatio aspectRatio = AspectRatio.L_UNDEFINED;

  final private CfgHandle cfgImgBlob;

  private Blob imgBlob;

  /**
   * UImage stored locally.
   */
  private UImage uImage;

  /**
   * A buffered image for drawing. As smaller the simple image selections in the
   * canvas are much faster to paint than the native one
   */
  private BufferedImage canvasImg;

  /**
   * The height of the image blob without scaling
   */
  private int blobH;

  /**
   * The width of the image blob without scaling
   */
  private int blobW;

  /**
   * The scaling from actual size to the canvas size.
   */
  private double scaling = 1.0;

  /**
   * The Key event.
   */
  private KeyEvent keyEvent = null;

  /**
   * Set on every key release before it is dispatched, including keys that are not handled.
   */
  private long lastEventMillis;

  private IIOMetadata md = null;

  private int or = -1;

  private Calendar captureDate;

  /**
   * Constructor for the preview panel
   * 
   * @param cfg
   *          the configuration handle of this panel
   */
  PreviewPanel(CfgHandle cfg) {
    this.cfg = cfg;
    // configure blob name and aspect ration
    cfgAR = cfg.configureChild("aspectRatio", DataType.STRING, null);
    cfgAR.setValueByString(AspectRatio.L_UNDEFINED.toString());
    cfgBlobName = cfg.configureChild("blobName", DataType.STRING, null);
    cfgAR.setValueByString("<none>");

    // configure source for graphical content, [clip editor | play out panel]
    pClipEditor = (ClipEditor) cfg.getParent().getConfiguredItem();
    // The index comes from the configuration name; index 0 is the target panel, any other index a
    // source.
    int index = CfgHandle.getIndex(cfg.getName());
    isSource = (index != 0);

    // configure the canvas and its content (image and image selection)
    cfgImgBlob = cfg.createChild(null, UBaseItem.BLOB.getDefaultDefinition(),
        null);
    imgBlob = (Blob) cfgImgBlob.getConfiguredItem();
    uImage = (UImage) imgBlob.readUImage();
    // Source panels show the blob's name; the target panel shows "<target>".
    if (isSource)
      cfgBlobName.setValueByString(imgBlob.getCfg().getName());
    else
      cfgBlobName.setValueByString("<target>");
    // The primary selection panel uses suffix $0, the secondary one suffix $1.
    cfgImgSelSelectPanelP = cfg.configureChild(
        UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 0,
        UGraphicsJItem.IMG_SEL_SELECT_PANEL, null);
    imgSelSelectPanelP = (ImgSelSelectPanel) cfgImgSelSelectPanelP
        .getConfiguredItem();
    if (isSource) {
      imgSelSelectPanelP.setBorderTitle("selections for source");
      // The configurable vlmSelectPanel
      cfgVlmSelectPanel = cfg.configureChild(
          UGraphicsJItem.VLM_SELECT_PANEL.getTypeName(),
          UGraphicsJItem.VLM_SELECT_PANEL, null);
      vlmSelectPanel = (VlmSelectPanel) cfgVlmSelectPanel.getConfiguredItem();
      // put both into the right side
      rightSide.add(imgSelSelectPanelP.getPanel());
      rightSide.add(vlmSelectPanel.getPanel());
    } else {
      imgSelSelectPanelP.setBorderTitle("selections for target");
      cfgVlmSelectPanel = null;
      vlmSelectPanel = null;
    }

    // configure a possible secondary image selection panel
    cfgImgSelSelectPanelS = cfg.configureChild(
        UGraphicsJItem.IMG_SEL_SELECT_PANEL + "$" + 1,
        UGraphicsJItem.IMG_SEL_SELECT_PANEL, null);
    imgSelSelectPanelS = (ImgSelSelectPanel) cfgImgSelSelectPanelS
        .getConfiguredItem();
    imgSelSelectPanelP.initPanel();
    imgSelSelectPanelS.initPanel();

    // compose the preview panel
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

    // assemble the panel
    panel.setLayout(new GridLayout(1, 0)); // set to show columns
    panel.add(leftSide);
    // The configuration side is shown only when a clip editor is the parent.
    if (pClipEditor != null)
      panel.add(rightSide);

    // add key listeners
    PanelKeyListener keyListener = new PanelKeyListener(this);
    panel.addKeyListener(keyListener);
    PanelKeyListener ckeyListener = new PanelKeyListener(this);
    canvas.addKeyListener(ckeyListener);
  }

  /**
   * Handle key events from the panel and its sub panels.
   *
   */
  class PanelKeyListener implements KeyListener {
    private final PreviewPanel adaptee;

    PanelKeyListener(PreviewPanel adaptee) {
      this.adaptee = adaptee;
    }

    @Override
    public void keyPressed(KeyEvent arg0) {
      // do nothing on press events.
    }

    @Override
    public void keyReleased(KeyEvent arg0) {
      adaptee.keyReleased(arg0);
    }

    @Override
    public void keyTyped(KeyEvent arg0) {
      // do nothing, not applicable
    }
  }

  private void initConfigurationGUI() {
    // Clearing first keeps repeated calls from adding the panels twice. The single column puts the
    // selection panel above the VLM panel.
    rightSide.removeAll();
    rightSide.add(imgSelSelectPanelP.getPanel());
    PanelKeyListener ikeyListener = new PanelKeyListener(this);
    imgSelSelectPanelP.getPanel().addKeyListener(ikeyListener);
    if (isSource) {
      rightSide.add(vlmSelectPanel.getPanel());
      PanelKeyListener vkeyListener = new PanelKeyListener(this);
      vlmSelectPanel.getPanel().addKeyListener(vkeyListener);
    }
  }

  public void shrinkIntoImage() {
    ImageSelection imgSel = imgSelSelectPanelP.getActiveImgSel();
    // Requires a visible active selection and a loaded canvas image. The old image is drawn
    // through the selection into a new image of the same size and type, then reloaded with
    // selections reset.
    if (!imgSel.isVisible())
      return;
    if (canvasImg == null)
      return;
    BufferedImage oldImage = (BufferedImage) uImage.getImage();
    BufferedImage newImage = new BufferedImage(oldImage.getWidth(),
        oldImage.getHeight(), oldImage.getType());
    UImage.drawToTarget(oldImage, null, newImage, imgSel);
    uImage = new UImage(newImage);
    imgBlob.put(uImage);
    loadImage(false);
  }

  public void cropImage() {
    ImageSelection imgSel = imgSelSelectPanelP.getActiveImgSel();
    if (!imgSel.isVisible())
      return;
    if (canvasImg == null)
      return;
    BufferedImage oldImage = (BufferedImage) uImage.getImage();
    // The new image takes the size of the selection.
    BufferedImage newImage = UImage.cropSelectionBimg(oldImage, imgSel);
    uImage = new UImage(newImage);
    imgBlob.put(uImage);
    loadImage(false);
  }

  public String saveImage(String outFname, float targetQuality, int targetPics,
      boolean fixDate, boolean copyMetadata, boolean shrinkOnly) {

    BufferedImage bi = (BufferedImage) imgBlob.readUImage().getImage();
    if (bi == null)
      return "#Error: could not read image, thus nothing saved.";

    // read the metadata and capture date, if needed
    if ((fixDate && (captureDate == null)) || (copyMetadata && (md == null))) {
      md = UImage.readImgMetadata(imgBlob.getSourceFilePath());
    }
    if ((md != null) && copyMetadata) {
      /*
       * if orientation has to be fixed: imgBlob.readUImage() delievers always
       * the full image, not a shrunk representation
       */
      or = UImage.getOrientation(md);
      bi = UImage.restoreOrientationBimg(bi, or);
    }
    // A non-positive targetPics keeps the image size.
    if (targetPics > 0) {
      bi = UImage.getScaledInstance(bi, targetPics, shrinkOnly);
    }
    // crucial: the transformed canvasImg must be updated, too.
    canvasImg = bi;
    scaling = Math.sqrt((double) (canvasImg.getWidth() * canvasImg.getHeight())
        / (blobW * blobH));
    newCanvasImg(false);
    // The capture time is used only when fixDate is set and a capture date is held; otherwise the
    // file gets the current time.
    long timeStamp = (fixDate && (captureDate != null))
        ? captureDate.getTimeInMillis()
        : System.currentTimeMillis();
    if (copyMetadata)
      return UImage.writeBImage(outFname, bi, targetQuality, md, false, true,
          timeStamp);
    else
      return UImage.writeBImage(outFname, bi, targetQuality, null, false, true,
          timeStamp);

  }

  private void newCanvasImg(boolean keepSelections) {
    canvas.setCanvasImg(canvasImg, scaling);
    // Blob size is derived back from the canvas image, rounded to the nearest pixel; e.g. 800x600
    // at scaling 0.25 gives 3200x2400. After a rotation this swaps width and height.
    blobW = (int) (canvasImg.getWidth() / scaling + 0.5);
    blobH = (int) (canvasImg.getHeight() / scaling + 0.5);
    // Rotations keep the selections. Every other reload resets the VLM panel, adds a fresh VLM and
    // clears the primary selections.
    if (keepSelections)
      return;
    if (isSource) {
      vlmSelectPanel.initPanel();
      vlmSelectPanel.getCfg().createChild(null,
          UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null);
    }
    imgSelSelectPanelP.initPanel();
    // empty the key event
    getKeyEvent();
    // update the target selection
    if (isSource && (pClipEditor != null))
      pClipEditor.updateTarget(cfg.getName());
  }

  /**
   * Called from updateTarget, if the source selection of the target has
   * changed. This calls takes the new configuration of the source image
   * selections and transforms them into the target settings.
   * <p>
   * In order to avoid structural data manipulation in the model we do this
   * delete the configured imgSels and generate them new in the panel. During
   * the closure of the panel a new reading into the model will be done.
   * 
   * @param imgSelsForCopy
   *          the source selections to distribute into the target panel. NOTE:
   *          These source selections MUST NOT be part of the source panel's
   *          image selection panel. Otherwise all is hell broke in deleting
   *          children. The caling routine musst ensure this.
   * @param toPrimary
   */
  void updateImgSels(Vector<ImageSelection> imgSelsForCopy, boolean toPrimary) {
    ImgSelSelectPanel imgSelSelectPanel = toPrimary ? imgSelSelectPanelP
        : imgSelSelectPanelS;
    // cleanup the old stuff in this target panel
    imgSelSelectPanel.initPanel();
    // fill in the new stuff
    for (ImageSelection imgS : imgSelsForCopy) {
      String imgSname = imgS.getCfg().getName();
      // Each copy keeps the source selection's name and takes its full configuration string.
      imgSelSelectPanel.getCfg().configureChild(imgSname,
          UGraphicsJItem.IMAGE_SELECTION, null);
      CfgHandle imgSrcdNew = imgSelSelectPanel.getCfg().getChild(imgSname);
      imgSrcdNew.setValueByString(imgS.getCfg().stringValue());
    }
  }

  /**
   * Define a specific aspect ratio of the image selections of this canvas. This
   * does NOT min* and max* values of the image selections.
   * 
   * @param aspectRatio
   *          the configured aspect ratio
   */
  public void setAspectRatio(AspectRatio aspectRatio) {
    this.aspectRatio = aspectRatio;
    cfgAR.setValueByString(aspectRatio.toString());
  }

  /**
   * The aspect ratio of the image selections of this canvas. This does NOT take
   * into considaeration min* and max* values of the image selections.
   * 
   * @return the aspect ratio, L_UNDEFINED if it can be changed by this panel.
   */
  protected AspectRatio getAspectRatio() {
    return aspectRatio;
  }

  /**
   * Returns 0 when no capture date is held.
   */
  public long getCaptureDateMillis() {
    if (captureDate != null)
      return captureDate.getTimeInMillis();
    else
      return 0;
  }

  void setLabel1Text(String label1Str) {
    label1.setText(label1Str);
  }

  public KeyEvent getKeyEvent() {
    // Hands out the pending event once and clears it; returns null if none is pending.
    // newCanvasImg calls this to drop a stale event.
    KeyEvent ret = keyEvent;
    keyEvent = null;
    return ret;
  }

  void setLabel2Text(String label1Str) {
    label2.setText(label1Str);
  }

  public BufferedImage getThumbnail() {
    return canvas.getThumb();
  }

  BufferedImage getCanvasImg() {
    return canvasImg;
  }

  Vector<ImageSelection> getImgSels(boolean primary) {
    if (primary)
      return imgSelSelectPanelP.getImgSels();
    else
      return imgSelSelectPanelS.getImgSels();
  }

  ImageSelection getImgSel(boolean primary, String name) {
    if (primary)
      return imgSelSelectPanelP.getImgSel(name);
    else
      return imgSelSelectPanelS.getImgSel(name);
  }

  boolean isSource() {
    return isSource;
  }

  VideoLandMark getActiveVlm() {
    return vlmSelectPanel.getActiveVlm();
  }

  ImageSelection getActiveImgSel(boolean primary) {
    if (primary)
      return imgSelSelectPanelP.getActiveImgSel();
    else
      return imgSelSelectPanelS.getActiveImgSel();
  }

  void setActiveImgSel(String name, boolean primary) {
    if (primary)
      imgSelSelectPanelP.setActiveImgSel(name);
    else
      imgSelSelectPanelS.setActiveImgSel(name);
    if (isSource) {
      // On a source panel, the active VLM follows the newly chosen selection in the same panel.
      vlmSelectPanel.getActiveVlm().setImgSelIndex(name, primary);
    }
  }

  protected boolean isFreezeAR() {
    // Frozen whenever any ratio other than L_UNDEFINED has been set.
    return (aspectRatio != AspectRatio.L_UNDEFINED);
  }

  public JPanel getPanel() {
    return panel;
  }

  @Override
  public String toString() {
    return "uGraphics.PreviewPanel " + cfg.getPath();
  }

  private void drawCanvas() {
    canvas.draw();
  }

  void toForeground() {
    leftSide.add(canvas);
  }

  public String getImgBlobName() {
    return cfgBlobName.stringValue();
  }

  double getScaling() {
    return scaling;
  }

  public String getSrcFilePath() {
    if (imgBlob == null)
      return "$blank";
    return imgBlob.getSourceFilePath();
  }

  public int getImageWidth() {
    // Without a UImage the size falls back to the canvas image.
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
   * Set the image blob to be shown and handled by this panel.
   * 
   * @param imgBlob
   *          the imgBlob to set
   */
  public void setImgBlob(Blob imgBlob, boolean keepSelections) {
    // A null blob is ignored, and the current one stays.
    if (imgBlob == null)
      return;
    if (this.imgBlob != null && this.imgBlob != imgBlob) {
      // The previous blob's configuration is disposed before it is replaced; the blob set again
      // (the clip editor's target) keeps it.
      this.imgBlob.getCfg().dispose();
    }
    this.imgBlob = imgBlob;
    uImage = (UImage) imgBlob.readUImage();
    cfgBlobName.setValueByString(imgBlob.getCfg().getName());
    loadImage(keepSelections);
  }

  /**
   * Remove the image blob from the representation of this panel and scratch it.
   * After this step an empty panel remains.
   */
  public void removeImgBlob() {
    if (imgBlob != null) {
      imgBlob.getCfg().dispose();
    }
    // After this, getSrcFilePath returns "$blank".
    imgBlob = null;
  }

  /**
   * Return the time in milliseconds since 1970 of the last editing key in this
   * panel
   * 
   * @return the lastEventMillis
   */
  public long getLastEventMillis() {
    return lastEventMillis;
  }

  /**
   * Set the time in milliseconds since 1970 of the last editing key in this
   * panel. Set to zero to clear.
   * 
   * @param lastEventMillis
   *          the lastEventMillis to set
   */
  public void setLastEventMillis(long lastEventMillis) {
    this.lastEventMillis = lastEventMillis;
  }

  /**
   * Do the whole internal loading of a picture for this panel. The image blob
   * reference and its associated configuration item (blob or reader) have to be
   * created already.
   * 
   * @param keepSelections
   *          if the selections for the images shall be retained or initialized
   */
  void loadImage(boolean keepSelections) {
    // Without a blob or an image, loading stops silently and the canvas keeps its previous
    // content.
    if (imgBlob == null)
      return;
    if (uImage == null)
      return;
    blobH = uImage.getHeight();
    blobW = uImage.getWidth();
    // Metadata is reread on every load so that md always belongs to the current source file.
    md = UImage.readImgMetadata(imgBlob.getSourceFilePath());
    captureDate = org.garnomex.j.jpgDownsizer.DsGUI
        .readJpegMetadataDate(imgBlob.getSourceFilePath());
    canvasImg = (BufferedImage) imgBlob.getSmall().getImage();
    // Scaling is the square root of the area ratio, so one factor serves both axes; e.g. a small
    // image of 800x600 for a blob of 3200x2400 gives sqrt(480000/7680000) = 0.25.
    scaling = Math.sqrt((double) (canvasImg.getWidth() * canvasImg.getHeight())
        / (blobW * blobH));
    if (canvas != null) {
      newCanvasImg(keepSelections);
    }
  }

  /**
   * An image selection was changed or selected. Now, the consequences are being
   * executed
   */
  void handleImgSelChange() {
    if (isSource) {
      // On a source panel, the active VLM is kept pointing at the active primary selection.
      String activeSrcImgSelName = getActiveImgSel(true).getCfg().getName();
      vlmSelectPanel.getActiveVlm().setImgSelIndex(activeSrcImgSelName, true);
    }
    imgSelSelectPanelP.updateImgSelLabel();
    drawCanvas();
    if (pClipEditor != null)
      pClipEditor.handleComponentEvent(PANEL_EVENT_IMG_SELECTION_CHANGED,
          cfg.getName());

  }

  /**
   * A VLM was changed or selected. Now, the consequences are being executed.
   */
  void handleVlmChange() {
    // VLM changes matter only on a source panel within a clip editor.
    if (isSource && (pClipEditor != null)) {
      setActiveImgSel(getActiveVlm().getImgSel(true).getCfg().getName(), true);
      pClipEditor.handleComponentEvent(PANEL_EVENT_VLM_CHANGED, cfg.getName());
    }
  }

  private void addNewPrimaryImageSelection() {
    CfgHandle added = imgSelSelectPanelP.getCfg().createChild(null,
        UGraphicsJItem.IMAGE_SELECTION.getDefaultDefinition(), null);
    // The panel's list is taken again from the configuration, and the new selection, sized
    // here, made active.
    imgSelSelectPanelP.updateItem(null);
    imgSelSelectPanelP.setActiveImgSel(added.getName());
    ImageSelection tmpi = imgSelSelectPanelP.getActiveImgSel();
    tmpi.setWidthAndHeight(blobW, blobH, false);
    if (pClipEditor != null)
      pClipEditor.handleComponentEvent(PANEL_EVENT_IMG_SELECTION_CHANGED,
          cfg.getName());
  }

  /**
   * Returns the value in indices nearest to index. Ties keep the first one found because the test
   * is strict; e.g. index 5 with {3,7} gives 3, with {2,7,8} gives 7. An empty array gives -1.
   */
  private int findClosest(int index, int[] indices) {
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
   * Fix the VLM references to existing image selections.
   */
  void fixVlmsReferences() {
    // Needs a source panel, as vlmSelectPanel is null otherwise. A VLM whose selection was removed
    // is pointed at the nearest remaining index; with no selections left, -1 goes into the name.
    for (VideoLandMark vlm : vlmSelectPanel.getVlms()) {
      if (vlm.getImgSel(true) == null) {
        // removed from primary panel
        int oldIndex = vlm.getImgSelIndex(true);
        vlm.setImgSelIndex(
            UGraphicsJItem.VIDEO_LAND_MARK.getTypeName() + findClosest(oldIndex,
                imgSelSelectPanelP.getIndices()),
            true);
      }
      if (vlm.getImgSel(false) == null) {
        // removed from secondary panel
        int oldIndex = vlm.getImgSelIndex(false);
        vlm.setImgSelIndex(
            UGraphicsJItem.VIDEO_LAND_MARK.getTypeName() + findClosest(oldIndex,
                imgSelSelectPanelS.getIndices()),
            false);
      }
    }
  }

  protected void initImgSel() {
    ImageSelection cis = imgSelSelectPanelP.getActiveImgSel();
    // Corners are inclusive pixel positions; e.g. a 3200x2400 blob gives (0,0) to (3199,2399).
    cis.setCorners(0, 0, blobW - 1, blobH - 1);
    refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
  }

  private void refreshPanel(int event) {
    // Update preview and (if present) text field.
    canvas.draw();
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

  void keyReleased(KeyEvent e) {
    ImageSelection cis = imgSelSelectPanelP.getActiveImgSel();
    String panelName = cfg.getName();
    setLastEventMillis(System.currentTimeMillis());
    if ((e.getKeyCode() == KeyEvent.VK_R) || (e.getKeyCode() == KeyEvent.VK_L)) {
      // rotate canvas
      canvasImg = UImage.rotate90Bimg(canvasImg, (e.getKeyCode() == KeyEvent.VK_R));
      newCanvasImg(true);
    } else if (e.getKeyCode() == KeyEvent.VK_PLUS) {
      // CTRL+plus adds a VLM only on a source panel. On a target, CTRL+plus falls through and adds
      // an image selection like plain plus.
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && isSource) {
        // CTRL is pressed, add VLM
        vlmSelectPanel.getCfg().createChild(null,
            UGraphicsJItem.VIDEO_LAND_MARK.getDefaultDefinition(), null);
        refreshPanel(PANEL_EVENT_VLM_CHANGED);
      } else {
        addNewPrimaryImageSelection();
        refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
      }
    } else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && isSource) {
        vlmSelectPanel.getCfg().removeChildByName(
            vlmSelectPanel.getActiveVlm().getCfg().getName(), false);
        refreshPanel(PANEL_EVENT_VLM_CHANGED);
      } else {
        // delete current selection
        String remove = cis.getCfg().getName();
        imgSelSelectPanelP.removeChild(remove);
        refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
      }
    } else if (e.getKeyCode() == KeyEvent.VK_F) {
      // F: extend current selection to the full panel
      cis.setCorners(0, 0, blobW - 1, blobH - 1);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_C) {
      // C: keep size, but center
      cis.setX0((blobW - cis.getWidth()) / 2);
      cis.setY0((blobH - cis.getHeight()) / 2);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_W) {
      // w: as wide as possible
      cis.setX0(0);
      cis.setWidthAndHeight(blobW, 0,
          (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_H) {
      // h: as high as possible
      cis.setY0(0);
      cis.setWidthAndHeight(0, blobH,
          (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      // ESC: full rectangle, 0-rotation
      cis.setCorners(0, 0, blobW - 1, blobH - 1);
      cis.setSpin(0.0);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if ((e.getKeyChar() >= '0') & (e.getKeyChar() <= '9')) {
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
        // numerical pad adjust spin for accelerated rotation
        double spinD = 0.0;
        // With CTRL, 1 to 4 add 360, 36, 3.6 and 0.36 degrees, and 9 to 6 subtract the same. 0 and
        // 5 add nothing but still refresh.
        switch (e.getKeyChar()) {
        case '1':
          spinD = 360.0;
          break;
        case '2':
          spinD = 36.0;
          break;
        case '3':
          spinD = 3.6;
          break;
        case '4':
          spinD = 0.36;
          break;
        case '6':
          spinD = -0.36;
          break;
        case '7':
          spinD = -3.6;
          break;
        case '8':
          spinD = -36.0;
          break;
        case '9':
          spinD = -360.0;
          break;
        default:
          break;
        }
        cis.setSpin(cis.getSpin() + spinD);
        refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
      } else {
        // adjust spin to zero or multiples of 45 degrees
        int spinInt = Integer.parseInt(String.valueOf(e.getKeyChar()));
        cis.setSpin(spinInt * 45.0);
        refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
      }
    } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
      // cursor left: move left or CTRL-move to left border
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
        // At the left border, CTRL moves the selection fully out to the left (x0 = -width);
        // anywhere else it moves it to the border.
        if (cis.getX0() == 0)
          cis.setX0(-cis.getWidth());
        else
          cis.setX0(0);
      } else
        cis.setX0(cis.getX0() - 20);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
      // cursor right: move right or CTRL-move by the selection width
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
        cis.setX0(cis.getWidth());
      } else
        cis.setX0(cis.getX0() + 20);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
      // cursor up: move up or CTRL-move to upper border
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
        if (cis.getY0() == 0)
          cis.setY0(-cis.getHeight());
        else
          cis.setY0(0);
      } else
        cis.setY0(cis.getY0() - 20);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
      // cursor down: move down or CTRL-move to lower border
      if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
        cis.setY0(blobH - cis.getHeight());
      } else
        cis.setY0(cis.getY0() + 20);
      refreshPanel(PANEL_EVENT_IMG_SELECTION_CHANGED);
    } else if (pClipEditor != null) {
      pClipEditor.handleComponentEvent(PANEL_EVENT_UNHANDLED_KEY_EVENT, panelName);
    } else {
      keyEvent = e;
    }
  }

  @Override
  public CfgHandle getCfg() {
    return cfg;
  }

  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    // Reloads while keeping the selections and always reports success.
    loadImage(true);
    // the original image may have change its size, thus update the gui fully
    panel.updateUI();
    return true;
  }

}
