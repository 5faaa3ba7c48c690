package org.garnomex.j.movit;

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
 * ImgSelSelectPanel configures and lists the buttons for selectable image
 * selections on the image that links to this panel.
 */
public class ImgSelSelectPanel implements CfgItem {

  /**
   * The panel index is parsed from the cfg name; only index 0 is primary.
   */
  public static final int     IMG_SEL_PANEL_PRIMARY   = 0;
  public static final int     IMG_SEL_PANEL_SECONDARY = 1;

  private final PreviewPanel  pPanel;
  private final JPanel        panel;
  private Border              border;

  private final boolean       primary;
  // configuration
  private final CfgHandle     cfg;
  private final CfgHandle     borderTitleCfg;
  private String              borderTitleCfgValue;
  // image selections
  private final Vector<ImageSelection> imgSels = new Vector<ImageSelection>();

  private final JPanel                 imgSelsPane;

  private int                          activeImgSelPos = 0;

  /**
   * Only the primary panel (index 0) has a visible panel.
   */
  ImgSelSelectPanel(CfgHandle cfg) {
    // The cfg parent must be configured as a PreviewPanel, or this cast fails.
    this.pPanel = (PreviewPanel) cfg.getParent().getConfiguredItem();
    this.cfg = cfg;
    this.borderTitleCfg = cfg.configureChild("borderTitle", DataType.STRING, null);
    this.borderTitleCfgValue = borderTitleCfg.stringValue();

    final int index = CfgHandle.getIndex(cfg.getName());
    this.primary = index == IMG_SEL_PANEL_PRIMARY;

    if (primary) {
      imgSelsPane = new JPanel();

      panel = new JPanel();
    } else {
      // Non-primary panels have no Swing components, and getPanel() returns null for them.
      panel = null;
      imgSelsPane = null;
    }
    // build() calls initPanel(), so every new panel starts with one default image selection.
    build();
  }

  JPanel getPanel() {
    return panel;
  }

  PreviewPanel getPreviewForKeyEvent() {
    return pPanel;
  }

  Vector<ImageSelection> getImgSels() {
    return imgSels;
  }

  /**
   * Returns null when the active position is out of range.
   */
  ImageSelection getActiveImgSel() {
    if ((activeImgSelPos >= imgSels.size()) || (activeImgSelPos < 0))
      return null;
    else
      return imgSels.elementAt(activeImgSelPos);
  }

  @Override
  public String toString() {
    return "uGraphics.ImgSelSelectPanel: " + cfg.getPath();
  }

  ImageSelection getImgSel(String name){
    final CfgHandle record = cfg.getChild(name);
    if (record == null) return null;
    return (ImageSelection) record.getConfiguredItem();
  }

  /**
   * Set the border title of the miniatures overview panel.
   * 
   * @param borderTitle
   *          the border title
   */
  void setBorderTitle(String borderTitle) {
    borderTitleCfg.setValueByString(borderTitle);
    border = BorderFactory.createTitledBorder(borderTitleCfg.stringValue());
    panel.setBorder(border);
  }

  /**
   * Activate a new image selection. Using the parameter of the button's title,
   * the selection is taken from the list of imgSels
   */
  void setActiveImgSel(String name) {
    // The position among the cfg children is used as the index into imgSels, so both lists must
    // keep the same order. An unknown name gives a negative index and is ignored.
    int tmp = cfg.getChildren().indexOf(cfg.getChild(name));
    if (tmp < 0)
      return;
    else if (activeImgSelPos == tmp)
      return; // no change
    else
      activeImgSelPos = tmp;
    int i = 0;
    for (ImageSelection is : imgSels) {
      // Only the active selection's button stays enabled; all the others are disabled.
      is.setEnabled(i == activeImgSelPos);
      i++;
    }
    // Only the primary panel notifies the preview of the change.
    if (primary) pPanel.handleImgSelChange();
  }

  /**
   * Handle the update of the properties of an image selection.
   */
  void updateImgSelLabel() {
    if ((activeImgSelPos < 0) || (activeImgSelPos >= imgSels.size())) return;
    imgSels.elementAt(activeImgSelPos).updateImgSelLabel();
  }

  /**
   * Initialize the panel, setting the default row when starting a fresh image.
   */
  void initPanel() {
    imgSels.removeAllElements();
    // The cfg children are cleared together with imgSels so the two lists stay in step.
    cfg.removeChildren(false);
    if (primary) imgSelsPane.removeAll();
    activeImgSelPos = 0;

    // add the default first image selection so that an image selection is
    // definitely present when the first image is attached.
    final CfgHandle cfgImgSel = cfg.createChild(null, UGraphicsJItem.IMAGE_SELECTION
        .getDefaultDefinition(), null);
    // Guarantees that at least one selection exists when the first image is attached.
    imgSels.add((ImageSelection) cfgImgSel.getConfiguredItem());
    if (primary) panel.updateUI();
  }

  /**
   * Take the current imgSels to set the panel accordingly. This fixes of
   * updated names of the imgSels.
   * 
   */
  void refreshPanel() {
    if (primary) {
      imgSelsPane.removeAll();
      // removeAll() leaves an empty pane, so the single-column layout is set again before the rows
      // are re-added.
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

  /**
   * Collect the indices of the image selections of this panel, split off the
   * numeric part of each ImageSelection name. If no image selections are set,
   * an empty array is returned.
   */
  int[] getIndices() {
    // An empty selection list gives an empty array.
    final int[] ret = new int[imgSels.size()];
    int i = 0;
    for (ImageSelection is : imgSels) {
      ret[i] = CfgHandle.getIndex(is.getCfg().getName());
      i++;
    }
    return ret;
  }

  /**
   * Remove the given image selection from this panel and from the children set
   * of the cfg.
   * 
   * @param itemName
   *          name of the image selection
   */
  public void removeChild(String itemName) {
    if (cfg.getChild(itemName) == null) return;
    if (cfg.getChildren().indexOf(cfg.getChild(itemName)) < activeImgSelPos) activeImgSelPos--;
    // The item must be looked up through cfg before its cfg child is removed.
    imgSels.remove(cfg.getChild(itemName).getConfiguredItem());
    cfg.removeChildByName(itemName, false);
  }

  // ///////////////////////// permanent update //////////////////////////////

  /**
   * Build the panel, if primary, and reset the image selections.
   */
  private void build() {
    if (primary) {
      imgSelsPane.setLayout(new GridLayout(0, 1));
      final JPanel fitter = new JPanel(new BorderLayout());
      fitter.add(imgSelsPane, BorderLayout.NORTH);
      // get the titled border.
      border = BorderFactory.createTitledBorder(borderTitleCfgValue);
      panel.setBorder(border);
      panel.removeAll();
      panel.add(fitter);
    }
    initPanel();
    if (panel != null) panel.updateUI();
  }

  // ///////////////////////// CFGITEM //////////////////////////////////

  @Override
  public CfgHandle getCfg() {
    return cfg;
  }

  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    borderTitleCfgValue = borderTitleCfg.stringValue();
    // Only the border is renewed; the list is taken from the cfg children, so the configured
    // selections stay.
    if (primary) {
      border = BorderFactory.createTitledBorder(borderTitleCfgValue);
      panel.setBorder(border);
    }
    imgSels.removeAllElements();
    for (CfgHandle child : cfg.getChildren())
      if (child.getConfiguredItem() instanceof ImageSelection)
        imgSels.add((ImageSelection) child.getConfiguredItem());
    if (imgSels.isEmpty()) initPanel();
    if (activeImgSelPos >= imgSels.size()) activeImgSelPos = 0;
    refreshPanel();
    return true;
  }

}
