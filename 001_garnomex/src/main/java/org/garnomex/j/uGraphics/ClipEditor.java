package org.garnomex.j.uGraphics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uBase.Blob;
import org.garnomex.c.uBase.UBaseItem;
import org.garnomex.c.uUtils.ThumbItem;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.jack.UImage;
import org.garnomex.j.uUtils.ListChooser;

/**
 * The Clip editor is a dialog to create a video Clip as a composition of
 * several images.
 */
public class ClipEditor implements CfgItem, EventParent {

  /**
   * Added to clip chooser sender IDs in senderID so they cannot collide with blob chooser IDs; for
   * example, clip chooser ID 4 is reported as 14.
   */
  public final static int SENDER_ID_OFFSET_CLIP = 10;

  private final Vector<Clip> clips = new Vector<Clip>();
  private final Vector<Blob> blobs = new Vector<Blob>();
  private final JTabbedPane srcTabbedPane = new JTabbedPane();
  private final JPanel targetPanel = new JPanel();
  private final Composer composer = new Composer();
  private final JPanel panel = new JPanel();
  private JTree projectTree;
  private long lastEventMillis;
  private int activeClipPos = -1;
  // position of the active clip in "clips".

  private int maxClipIndex = -1;
  // the maximum index of all clips.
  private boolean isVisible = true;

  private int maxBlobIndex = 0;

  private EventParent eventParent;
  private final CfgHandle cfg;
  private final CfgHandle targetImgBlobCfg;
  private final Blob targetImgBlob;

  /**
   * Both choosers report to this editor, so their button events arrive in occured and are told
   * apart via senderID.
   */
  private final ListChooser clipChooser = new ListChooser("choose clip:", null, this, 100);
  private final ListChooser blobChooser = new ListChooser("choose media:", null, this, 100);
  private volatile BlobLoader blobLoader;

  // disable handling of component events to avoid recursive events for the
  // same component if this component, e.g. a tree or a list of the order
  // scroll panel change properties of the components, thus producing
  // new events for the same component while processing the prior events
  // for this very component.
  // This is a defensive programming measure
  private boolean disableComponentEvents = false;

  /**
   * Create the editor. The source tabs are placed in the upper half of the
   * panel, the target in the lower half.
   * 
   * @param cfg
   *          configuration of the editor.
   */
  protected ClipEditor(CfgHandle cfg) {
    this.cfg = cfg;
    // One blob holds the composed target image; every recomposition overwrites it, and the target
    // panel is reattached to it.
    this.targetImgBlobCfg = cfg.configureChild("cfgTargetImgBlob", UBaseItem.BLOB, null);
    this.targetImgBlob = (Blob) targetImgBlobCfg.getConfiguredItem();
    targetPanel.setLayout(new BorderLayout());
    // One column with equal row heights, so the source tabs take the upper half and the target the
    // lower half.
    panel.setLayout(new GridLayout(0, 1));
    panel.add(srcTabbedPane);
    panel.add(targetPanel);
    // Tab selection changes are forwarded to tabbedPane_Changed, which ignores them while
    // disableComponentEvents is set.
    srcTabbedPane.addChangeListener(new TabbedPaneChangeListener(this));
    clips.add((Clip) cfg.createChild(null, UGraphicsJItem.CLIP.getDefaultDefinition(), null).getConfiguredItem());

  }

  public void setEventParent(EventParent eventParent) {
    this.eventParent = eventParent;
  }

  public Clip getActiveClip() {
    return clips.elementAt(activeClipPos);
  }

  public ListChooser getClipChooser() {
    return clipChooser;
  }

  public ListChooser getBlobChooser() {
    return blobChooser;
  }

  public void init() {
    // Requires at least one clip; firstElement throws NoSuchElementException on an empty vector.
    setActiveClip(clips.firstElement().getCfg().getName(), true);
    updateClipChooser();
    refreshUI();
  }

  private void addSrcTab(PreviewPanel pp) {
    String name = pp.getCfg().getName();
    srcTabbedPane.addTab(name, pp.getPanel());
    // Tabs are looked up by title, so source names must be unique; with duplicates the tab
    // component would land on the first matching tab.
    int index = srcTabbedPane.indexOfTab(name);
    srcTabbedPane.setTabComponentAt(index, new TabComponent(name, this));
  }

  /**
   * Activate a clip by name and rebuild the source tabs and the target.
   * 
   * @param clipName
   *          name of the clip to activate
   * @param forceUpdate
   *          force the update
   */
  public void setActiveClip(String clipName, boolean forceUpdate) {
    activeClipPos = clips.indexOf(cfg.getChild(clipName).getConfiguredItem());
    // Set before removeAll, because removing tabs changes the selection and fires the change
    // listener, which would re-enter refreshUI and setActiveClip.
    disableComponentEvents = true;
    clipChooser.setEventsEnabled(false);
    srcTabbedPane.removeAll();
    composer.removeAll();
    targetPanel.removeAll();
    Clip activeClip = clips.elementAt(activeClipPos);
    // (0) a new clip gets its target panel first, named with index 0 to be no source.
    boolean newTarget = (activeClip.getPreviewPanelsCount() == 0);
    if (newTarget) {
      activeClip.addPreviewPanel((PreviewPanel) activeClip.getCfg().configureChild(
          UGraphicsJItem.PREVIEW_PANEL.getTypeName() + "$" + Clip.TARGET_PANEL_INDEX, UGraphicsJItem.PREVIEW_PANEL, null)
          .getConfiguredItem());
    }
    // (1) add all source preview panels, position 0 is the target
    for (int i = 1; i < activeClip.getPreviewPanelsCount(); i++) {
      PreviewPanel pp = activeClip.getPreviewPanel(i);
      if (pp != null) {
        // add each image in a TabComponent, there is one for each PreviewPanel
        addSrcTab(pp);
        pp.loadImage(true);
        // Composer sources are added in tab order, so tab index i and composer source i refer to
        // the same panel; removeSourcePanel relies on this.
        composer.addSource(pp.getCanvasImg(), pp.getActiveImgSel(true), pp.getActiveImgSel(false), pp.getScaling());
        updateTarget(pp.getCfg().getName());
      }
    }
    // (2) set up the target panel
    PreviewPanel trgPanel = activeClip.getPreviewPanel(0);
    // A blank 320x240 image fills the target blob before updateTarget composes the real one.
    BufferedImage bi = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
    UImage img = new UImage(bi);
    targetImgBlob.put(img);
    trgPanel.setImgBlob(targetImgBlob, true);
    // A new target is selected in full; its selections are the target areas of new sources.
    if (newTarget)
      trgPanel.initImgSel();
    updateTarget();
    targetPanel.add(trgPanel.getPanel(), BorderLayout.CENTER);
    eventParent.occurred(this, null);
    // reenable editing components
    clipChooser.setEventsEnabled(true);
    disableComponentEvents = false;

  }

  /**
   * activeSrcPos counts clip panel positions, where 0 is the target, so tab index is position - 1;
   * position 3 selects tab 2. With no tabs there is nothing to select.
   */
  protected void setActiveSource(int activeSrcPos) {

    if (srcTabbedPane.getTabCount() <= 0)
      return;
    clips.elementAt(activeClipPos).setActivePreviewPanel(activeSrcPos);
    // Read back from the clip rather than reusing activeSrcPos.
    int pos = clips.elementAt(activeClipPos).getActivePreviewPanelPosition();
    // Position 0 is the target, which has no source tab.
    if (pos > 0) {
      srcTabbedPane.setSelectedIndex(pos - 1);
    }

  }

  public String getActivePreviewPanelName() {
    if (clips.elementAt(activeClipPos).getActivePreviewPanel() == null) {
      return null;
    } else {
      return clips.elementAt(activeClipPos).getActivePreviewPanel().getCfg().getName();
    }
  }

  public int getMaxClipIndex() {
    return maxClipIndex;
  }

  public int getMaxBlobIndex() {
    return maxBlobIndex;
  }

  protected void updateClipChooser() {
    disableComponentEvents = true;
    Vector<ThumbItem> choice = new Vector<ThumbItem>();
    // Only children whose configured item is a Clip are listed, in configuration child order.
    for (CfgHandle c : getCfg().getChildren()) {
      if (c.getConfiguredItem() instanceof Clip) {
        choice.add(((Clip) (c.getConfiguredItem())).getThumbItem());
      }
    }
    clipChooser.updateChoice(choice);
    disableComponentEvents = false;
  }

  /**
   * Add a new blob holding the given file.
   * 
   * @param fileName
   *          file to put into the blob
   * @return the new blob
   */
  public Blob addSourceBlob(String fileName) {
    // The blob becomes a child of the editor configuration, which is where occured later finds it
    // by name via cfg.getChild.
    CfgHandle newBlobCfg = cfg.createChild(null, UBaseItem.BLOB.getDefaultDefinition(), null);
    Blob newblob = (Blob) newBlobCfg.getConfiguredItem();
    newblob.put(fileName);
    // the media chooser lists all blobs by their names.
    blobs.add(newblob);
    Vector<ThumbItem> choice = new Vector<ThumbItem>();
    for (Blob b : blobs)
      choice.add(b.getThumbItem());
    blobChooser.updateChoice(choice);
    return newblob;
  }

  /**
   * Add a new blob and a new source panel displaying it.
   * 
   * @param fileName
   *          file to put into the blob
   */
  public void addSourceBlobAndPanel(String fileName) {
    addSourcePanel(addSourceBlob(fileName));
  }

  /**
   * Add a new source PreviewPanel to the clip editor.
   */
  public void addSourcePanel(Blob source) {
    // The suffix is the current panel count including the target, which equals the new panel's
    // position; with the target and two sources the suffix is 3. After a removal that name may
    // still stand, then uniqueName appends the next free "$" index.
    Clip ac = clips.elementAt(activeClipPos);
    String srcName = ac.getCfg().uniqueName(UGraphicsJItem.PREVIEW_PANEL.getTypeName() + ac.getPreviewPanelsCount());
    CfgHandle newBlobCfg = ac.getCfg().configureChild(srcName, UGraphicsJItem.PREVIEW_PANEL, null);
    PreviewPanel srcp = (PreviewPanel) newBlobCfg.getConfiguredItem();
    ac.addPreviewPanel(srcp);
    srcp.setImgBlob(source, true);
    srcp.loadImage(false);
    // The new source takes the whole image into the target's selections.
    srcp.updateImgSels(ac.getPreviewPanel(0).getImgSels(true), false);
    disableComponentEvents = true;
    srcp.initImgSel();
    addSrcTab(srcp);
    composer.addSource(srcp.getCanvasImg(), srcp.getActiveImgSel(true), srcp.getActiveImgSel(false), srcp.getScaling());
    disableComponentEvents = false;
    // The tab count equals the new panel's position, so this selects the tab just added.
    setActiveSource(srcTabbedPane.getTabCount());
    // rebuild the tabs and the composed target with the new source in front.
    refreshUI();
  }

  /**
   * Remove the indicated source from the source panel.
   * 
   * @param srcName
   *          name of the source panel to remove
   */
  public void removeSourcePanel(String srcName) {
    Clip ac = clips.elementAt(activeClipPos);
    // srcName must be a tab title; indexOfTab returns -1 otherwise and remove(-1) throws
    // IndexOutOfBoundsException. The same index is used for the composer because both keep tab
    // order.
    int srcpIndex = srcTabbedPane.indexOfTab(srcName);
    disableComponentEvents = true;
    srcTabbedPane.remove(srcpIndex);
    composer.removeSource(srcpIndex);
    ac.removePreviewPanel((PreviewPanel) ac.getCfg().getChild(srcName).getConfiguredItem());
    ac.getCfg().removeChildByName(srcName, false);
    disableComponentEvents = false;
    // Selects the last remaining tab; with none left, setActiveSource returns early.
    setActiveSource(srcTabbedPane.getTabCount());
    // rebuild the tabs and the composed target from the remaining sources.
    refreshUI();
  }

  /**
   * Update the target panel and compose the images.
   * 
   * @param panelName
   *          name of the updated panel.
   */
  public void updateTarget(String panelName) {
    Clip ac = clips.elementAt(activeClipPos);
    // The clip's children are its panels, the target first.
    int panelPos = ac.getCfg().getChildren().indexOf(ac.getCfg().getChild(panelName));
    if ((panelPos < 1) || (panelPos > srcTabbedPane.getComponentCount()))
      return;
    PreviewPanel srcPanel = ac.getPreviewPanel(panelPos);
    PreviewPanel trgPanel = ac.getPreviewPanel(0);
    // need the target and source image selection pairs.
    ImageSelection srci = srcPanel.getActiveImgSel(true);
    if (srci == null) {
      return;
    }
    srci = srci.getCopy();
    ImageSelection desti = srcPanel.getActiveImgSel(false);
    if (desti == null) {
      return;
    }
    desti = desti.getCopy();
    trgPanel.setActiveImgSel(desti.getCfg().getName(), true);
    // for VLM driven putTo, enforce the case eventually
    VideoLandMark vlm = srcPanel.getActiveVlm();
    if (vlm == null) {
      return;
    }
    int putTo = vlm.getPutTo();
    if (putTo == 1) {
      srci.cropFitToTargetSelection(desti);
    } else if (putTo == 0) {
      desti.cropFitToTargetSelection(srci);
    }
    // pos = 0 is the destination pane, but it has no ImgSel
    int srcPos = panelPos - 1;
    composer.updateSource(srcPos, srcPanel.getCanvasImg(), srci, desti, srcPanel.getScaling());
    BufferedImage bi = composer.compose(4);
    UImage img = new UImage(bi);
    targetImgBlob.put(img);
    trgPanel.setImgBlob(targetImgBlob, true);
    trgPanel.loadImage(true);
    ac.updateThumbItem();
  }

  /**
   * Update the target panel at the beginning or when changing the content of a
   * media element.
   */
  public void updateTarget() {
    // Recomposes from all composer sources and refreshes the clip thumbnail so the clip chooser
    // shows the new result.
    Clip ac = clips.elementAt(activeClipPos);
    PreviewPanel trgPanel = ac.getPreviewPanel(0);
    BufferedImage bi = composer.compose(4);
    UImage img = new UImage(bi);
    targetImgBlob.put(img);
    trgPanel.setImgBlob(targetImgBlob, true);
    trgPanel.loadImage(true);
    ac.updateThumbItem();
  }

  public JPanel getPanel() {
    return panel;
  }

  public long getLastEventMillis() {
    return lastEventMillis;
  }

  public void handleComponentEvent(int componentEventID, String panelName) {
    // Events raised while the editor rebuilds its own components are dropped to avoid recursion.
    if (disableComponentEvents)
      return;
    Clip ac = clips.elementAt(activeClipPos);
    int panelPos = ac.getCfg().getChildren().indexOf(ac.getCfg().getChild(panelName));
    lastEventMillis = System.currentTimeMillis();
    // Position 0 (the target) and -1 (not found) both count as coming from the target, and then
    // the active source panel is used.
    boolean fromSrc = (panelPos > 0);
    PreviewPanel srcPanel = (fromSrc) ? ac.getPreviewPanel(panelPos) : ac.getActivePreviewPanel();
    PreviewPanel trgPanel = ac.getPreviewPanel(0);
    // Only IDs 0, 1 and 3 are handled. The project tree is refreshed for every ID.
    switch (componentEventID) {
    case 0:
      if (fromSrc) {
        updateTarget(panelName);
        srcPanel.fixVlmsReferences();
      } else {
        if (srcPanel != null) {
          // source = last target, e.g. from a overlay source.
          srcPanel.updateImgSels(trgPanel.getImgSels(true), false);
          srcPanel.setActiveImgSel(trgPanel.getActiveImgSel(true).getCfg().getName(), false);
          updateTarget(srcPanel.getCfg().getName());
          srcPanel.fixVlmsReferences();
        } else {
          // No source have been added for this image.
          updateTarget();
        }
      }

      break;
    case 1:
      // select corresponding target from VLM
      ImageSelection trgImgSel = srcPanel.getActiveVlm().getImgSel(false);
      // If the VLM's target selection is already active on the target, only recompose; otherwise
      // switching the selection is enough.
      if (trgPanel.getActiveImgSel(true).getCfg().getName().equalsIgnoreCase(trgImgSel.getCfg().getName())) {
        updateTarget(srcPanel.getCfg().getName());
      } else {
        trgPanel.setActiveImgSel(trgImgSel.getCfg().getName(), true);
      }
      break;
    case 3:
      updateTarget(panelName);
      refreshUI();
      break;
    default:
      // ignore unknown event id's ...
    }
    // setProjectTree must have been called before any component event arrives.
    projectTree.updateUI();
  }

  public void setProjectTree(JTree projectTree) {
    this.projectTree = projectTree;
  }

  public void setLastEventMillisNow() {
    lastEventMillis = System.currentTimeMillis();
  }

  /**
   * @return true, if the clip is visible (in an active tab).
   */
  public boolean isVisible() {
    return isVisible;
  }

  /**
   * @param isVisible
   *          - true, if the clip is visible (in an active tab).
   */
  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }

  /**
   * Set the correct active dialogs visible.
   */
  private void refreshUI() {
    Clip ac = clips.elementAt(activeClipPos);
    // Rebuilds everything first, then blocks events again because setSelectedIndex below fires the
    // change listener, which would call refreshUI once more.
    setActiveClip(ac.getCfg().getName(), true);
    disableComponentEvents = true;
    PreviewPanel trgPanel = ac.getPreviewPanel(0);
    if (isVisible) {
      trgPanel.toForeground();
      PreviewPanel srcPanel = ac.getActivePreviewPanel();
      if (srcPanel != null) {
        srcPanel.toForeground();
        int activePanelIndex = srcTabbedPane.indexOfTab(srcPanel.getCfg().getName());
        srcTabbedPane.setSelectedIndex(activePanelIndex);
      }
    }
    disableComponentEvents = false;
  }

  protected void tabbedPane_Changed() {
    if (disableComponentEvents)
      return;
    int selected = srcTabbedPane.getSelectedIndex();
    Clip ac = clips.elementAt(activeClipPos);
    // Tab index + 1 gives the panel position: tab 0 is position 1. With no selection (-1) this is
    // position 0, the target.
    ac.setActivePreviewPanel(selected + 1);
    PreviewPanel srcPanel = ac.getActivePreviewPanel();
    PreviewPanel trgPanel = ac.getPreviewPanel(0);
    if (srcPanel != null) {
      // take over the target selections of the newly selected source.
      trgPanel.updateImgSels(srcPanel.getImgSels(false), true);
    }
    refreshUI();
  }

  public int senderID(Object sender) {
    // The blob chooser is checked first, and its IDs are returned unshifted; -1 means neither
    // chooser sent the event.
    if (blobChooser.senderID(sender) != -1) {
      return blobChooser.senderID(sender);
    } else if (clipChooser.senderID(sender) != -1) {
      return clipChooser.senderID(sender) + SENDER_ID_OFFSET_CLIP;
    } else {
      return -1;
    }
  }

  /**
   * Retrieve the index of the tab in the srcTabbedPane, whose add/remove button
   * has been pressed. If another button has been pressed, return 0.
   * 
   * @param sender
   *          button pressed
   * @return tab number 1,... for add, negative for remove
   */
  protected int getUButtonPanelIndex(Object sender) {
    // Indices are 1-based so that 0 can mean "no match" and the sign can tell add from remove; the
    // second tab's remove button gives -2.
    int panels = srcTabbedPane.getTabCount();
    for (int indexP = 1; indexP <= panels; indexP++) {
      // Requires every tab to carry a TabComponent, as addSrcTab ensures.
      TabComponent tc = (TabComponent) srcTabbedPane.getTabComponentAt(indexP - 1);
      if (sender == tc.getAddButton()) {
        return indexP;
      }
      if (sender == tc.getRemoveButton()) {
        return (-indexP);
      }
    }
    return 0;
  }

  @Override
  public void occurred(Object sender, UEventIF event) {
    if (clipChooser.senderID(sender) != -1) {
      int buttonID = clipChooser.senderID(sender);
      ThumbItem ti = clipChooser.getSelectedItem();
      // Clip chooser button 1 adds a clip, 4 activates the selected clip.
      if (buttonID == 1) {
        clips.add((Clip) cfg.createChild(null, UGraphicsJItem.CLIP.getDefaultDefinition(), null).getConfiguredItem());
        updateClipChooser();
      }
      if (buttonID == 4) {
        if (ti != null) {
          setActiveClip(ti.getName(), true);
          refreshUI();
        }
      }
    } else if (blobChooser.senderID(sender) != -1) {
      int buttonID = blobChooser.senderID(sender);
      ThumbItem ti = blobChooser.getSelectedItem();
      // get active media element from blob choosers ThumbItem
      PreviewPanel srcPanel = null;
      Blob blob = null;
      if (ti != null) {
        srcPanel = getActiveClip().getActivePreviewPanel();
        blob = (Blob) cfg.getChild(ti.getName()).getConfiguredItem();
      }
      // Blob buttons: 1 adds a source showing the blob, 2 removes the active source, 4 shows the
      // blob in the active source. All of them need a selected blob.
      if ((buttonID != -1) && (blob != null)) {
        if (buttonID == 1) {
          addSourcePanel(blob);
        } else if (buttonID == 2) {
          if (srcPanel != null)
            removeSourcePanel(srcPanel.getCfg().getName());
        } else if (buttonID == 4) {
          if (srcPanel != null)
            srcPanel.setImgBlob(blob, true);
        }
      }
      if (srcPanel != null) {
        updateTarget(srcPanel.getCfg().getName());
      }
    } else if (getUButtonPanelIndex(sender) != 0) {
      int index = getUButtonPanelIndex(sender);
      ThumbItem ti = blobChooser.getSelectedItem();
      // A tab's remove button removes the source of its tab, its add button adds a source showing
      // the chosen media, as the media chooser's add does.
      if (index < 0) {
        removeSourcePanel(srcTabbedPane.getTitleAt(-index - 1));
      } else if (ti != null) {
        addSourcePanel((Blob) cfg.getChild(ti.getName()).getConfiguredItem());
      }
    }
    // in any case, forward event to parent
    if (eventParent != null) {
      eventParent.occurred(sender, event);
    }
  }

  public String editorStatus() {
    BlobLoader loader = blobLoader;
    if (loader != null) {
      // The progress is a fraction, so 3 of 12 items loaded shows 25.0%. blobLoader is non-null
      // only while a load is running.
      return "Loading Blobs. " + (loader.getLoaderProgress() * 100) + "% completed.";
    } else {
      return "";
    }
  }

  public void startLoadBlobs() {
    blobLoader = new BlobLoader();
    Thread loaderThread = new Thread(blobLoader);
    loaderThread.start();
  }

  public Vector<Blob> getBlobs() {
    return blobs;
  }

  public double getBlobsLoaderProgress() {
    // Only valid while loading; blobLoader is null before start and after loadingEnded.
    return blobLoader.getLoaderProgress();
  }

  public void stopLoadBlobs() {
    blobLoader.abort();
  }

  protected void loadingEnded() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        blobLoader = null;
        refreshUI();
      }
    });
  }

  @Override
  public CfgHandle getCfg() {
    return cfg;
  }

  @Override
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    return true;
  }

  class BlobLoader implements Runnable {

    private volatile int loaded = 0;
    private volatile boolean enabled = true;

    private BlobLoader() {
    }

    @Override
    public void run() {
      // load all Blobs.
      for (Blob b : new ArrayList<Blob>(blobs)) {
        if (enabled) {
          b.getCfg().getJack().updater().update(b.getCfg());
        }
        // Counted even when aborted, so progress still reaches 1.0 and loadingEnded still runs.
        loaded++;
      }
      // load all Clips.
      for (Clip c : new ArrayList<Clip>(clips)) {
        if (enabled) {
          c.loadImages();
          c.updateThumbItem();
        }
        loaded++;
      }
      loadingEnded();
    }

    protected double getLoaderProgress() {
      // With no blobs and no clips this is 0.0/0.0, which is NaN.
      return (double) loaded / (double) (blobs.size() + clips.size());
    }

    protected void abort() {
      this.enabled = false;
    }
  }

  // ==== miscellaneous internal classes ====

  class TabComponent extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JLabel title = new JLabel();
    private final JPanel bPanel = new JPanel(new GridLayout(1, 0));
    private final UButton buttonAdd;
    private final UButton buttonRemove;

    protected TabComponent(String title, ClipEditor clipEditor) {
      this.title.setText(title);
      this.title.setOpaque(false);
      // The buttons are matched by identity in getUButtonPanelIndex.
      this.buttonAdd = (UButton) ItemFactory.getInstance().getNewItem(
          Jack.bundle("eventParent", clipEditor, "iconName", "plus", "labelText", "add"), Jack.GuiItem.BUTTON);
      this.buttonRemove = (UButton) ItemFactory.getInstance().getNewItem(
          Jack.bundle("eventParent", clipEditor, "iconName", "minus", "labelText", "remove"), Jack.GuiItem.BUTTON);
      setLayout(new BorderLayout());
      this.title.setBorder(new EmptyBorder(0, 5, 0, 5));
      add(this.title, BorderLayout.CENTER);
      bPanel.add(buttonRemove);
      bPanel.add(buttonAdd);
      add(bPanel, BorderLayout.EAST);
    }

    protected UButton getAddButton() {
      return buttonAdd;
    }

    protected UButton getRemoveButton() {
      return buttonRemove;
    }

  }

  private class TabbedPaneChangeListener implements ChangeListener {

    private ClipEditor editor;

    TabbedPaneChangeListener(ClipEditor editor) {
      this.editor = editor;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      editor.tabbedPane_Changed();
    }

  }

}
