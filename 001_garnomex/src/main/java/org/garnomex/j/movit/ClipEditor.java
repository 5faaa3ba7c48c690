package org.garnomex.j.movit;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;
import java.util.stream.Collectors;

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
 * The x-coord of the tab stripe component is the position index in the tab
 * stripe, i.e. the index in the tabbedPane.
 * 
 *
 */
@SuppressWarnings("serial")
public class ClipEditor implements CfgItem, EventParent {

	/**
	 * Clip chooser button IDs are shifted by this offset in senderID, so clip button 4 reports 14
	 * and can be told apart from blob chooser IDs.
	 */
	public static final int SENDER_ID_OFFSET_CLIP = 10;

	private final Vector<Clip> clips = new Vector<Clip>();

	private final Vector<Blob> blobs = new Vector<Blob>();

	private final JTabbedPane srcTabbedPane = new JTabbedPane();
	private final JPanel targetPanel = new JPanel();

	private final Composer composer = new Composer();

	private final JPanel panel = new JPanel();
	private JTree projectTree;
	private long lastEventMillis;

	/**
	 * The clip which is being edited. It is identified by its position in the
	 * clips vector.
	 */
	private int activeClipPos = -1;

	private final int maxClipIndex = -1;
	private boolean isVisible = true;

	private final int maxBlobIndex = 0;

	/**
	 * The event parent is the editor that contains the clip editor. This
	 * event-management is layered for generality.
	 */
	private EventParent eventParent;

	private final CfgHandle cfg;

	private final CfgHandle targetImgBlobCfg;

	/**
	 * hold the target image for all clips, but fill only with the clip which is
	 * actually worked at
	 */
	private final Blob targetImgBlob;

	/**
	 * The chooser display all clips
	 */
	private final ListChooser clipChooser = new ListChooser("choose clip:", null, this, 100);

	/**
	 * The chooser displays all blobs, which are decoded and converted and
	 * stored.
	 */
	private final ListChooser blobChooser = new ListChooser("choose media:", null, this, 100);

	/**
	 * Worker for converting new blobs and refreshing the clip choosers thumb
	 * images
	 */
	private volatile BlobLoader blobLoader;

	/**
	 * Switch to ignore component events, i.e. when generating or configuring
	 * the UI components
	 */
	private boolean disableComponentEvents = false;

	ClipEditor(CfgHandle cfg) {
		this.cfg = cfg;
		this.targetImgBlobCfg = cfg.configureChild("cfgTargetImgBlob", UBaseItem.BLOB, null);
		this.targetImgBlob = (Blob) targetImgBlobCfg.getConfiguredItem();

		targetPanel.setLayout(new BorderLayout());

		// One column with as many rows as needed: the source tabs sit above the target panel, and
		// each gets equal height.
		panel.setLayout(new GridLayout(0, 1));
		panel.add(srcTabbedPane);
		panel.add(targetPanel);
		// Every tab change, including those caused by removeAll and addTab, reaches
		// tabbedPane_Changed unless disableComponentEvents is set.
		srcTabbedPane.addChangeListener(new ClipEditor_ChangeListener(this));

		// create a default clip
		clips.add((Clip) cfg.createChild(null, UGraphicsJItem.CLIP.getDefaultDefinition(), null).getConfiguredItem());
	}

	public void setEventParent(EventParent eventParent) {
		this.eventParent = eventParent;
	}

	/**
	 * Throws while no clip is active, because the position is then -1.
	 */
	public Clip getActiveClip() {
		return clips.elementAt(activeClipPos);
	}

	public ListChooser getClipChooser() {
		return clipChooser;
	}

	public ListChooser getBlobChooser() {
		return blobChooser;
	}

	/**
	 * Throws NoSuchElementException if the clips vector is still empty.
	 */
	public void init() {
		// this is (currently) required since the target panel and target blob
		// re-used for recycling. Therefore a current one is required.
		setActiveClip(clips.firstElement().getCfg().getName(), true);
	}

	private void addSrcTab(PreviewPanel pp) {
		String name = pp.getCfg().getName();
		srcTabbedPane.addTab(name, pp.getPanel());
		// setup the tab component AFTER the tab was added.
		int index = srcTabbedPane.indexOfTab(name);
		srcTabbedPane.setTabComponentAt(index, new TabComponent(name, this));
	}

	private void setActiveClip(String clipName, boolean forceUpdate) {
		activeClipPos = -1;
		for (int i = 0; i < clips.size(); i++)
			if (clips.elementAt(i).getCfg().getName().equals(clipName))
				activeClipPos = i;
		// Chooser and tab events stay off while tabs and composer sources are torn down and
		// rebuilt, and are re-enabled only at the end.
		disableComponentEvents = true;
		clipChooser.setEventsEnabled(false);
		srcTabbedPane.removeAll();
		composer.removeAll();
		targetPanel.removeAll();
		Clip activeClip = clips.elementAt(activeClipPos);

		// set 1 is the first set of sources, set 0 is the target panel.
		for (int i = 1; i < activeClip.getPreviewPanelsCount(); i++) {
			PreviewPanel pp = activeClip.getPreviewPanel(i);
			if (pp != null) {
				// set the tab
				addSrcTab(pp);
				pp.loadImage(true);
				// set the composer
				composer.addSource(pp.getCanvasImg(), pp.getActiveImgSel(true), pp.getActiveImgSel(false), pp.getScaling());
				// and place a copied source image in the target panel
				updateTarget(pp.getCfg().getName());
			}
		}

		// set the target panel and update this panel from the
		// composer as well.
		PreviewPanel trgPanel = activeClip.getPreviewPanel(0);
		// A blank 320x240 ARGB image goes into the shared target blob before composing, so the
		// shared target blob is overwritten before anything is composed into it.
		BufferedImage bi = new BufferedImage(Clip.DEFAULT_TARGET_WIDTH, Clip.DEFAULT_TARGET_HEIGHT,
				BufferedImage.TYPE_INT_ARGB);
		UImage img = new UImage(bi);
		targetImgBlob.put(img);
		trgPanel.setImgBlob(targetImgBlob, true);
		updateTarget();
		targetPanel.add(trgPanel.getPanel(), BorderLayout.CENTER);
		// setEventParent must have been called before this point, because there is no null check
		// here, unlike in occured.
		eventParent.occured(this, null);
		clipChooser.setEventsEnabled(true);
		disableComponentEvents = false;
	}

	/**
	 * set the active source which is worked with and also display it in the
	 * tabbed pane.
	 * 
	 * @param activeSrcPos
	 *            the position of the source panel to activate
	 */
	private void setActiveSource(int activeSrcPos) {
		// With no tabs there is nothing to select.
		if (srcTabbedPane.getTabCount() <= 0)
			return;
		clips.elementAt(activeClipPos).setActivePreviewPanel(activeSrcPos);
		int pos = clips.elementAt(activeClipPos).getActivePreviewPanelPosition();
		if (pos > 0) {
			// The tab index is the panel position minus 1, because tab 0 shows source panel 1.
			srcTabbedPane.setSelectedIndex(pos - 1);
		}
	}

	/**
	 * Get the name of the active preview panel.
	 * 
	 * @return the name, or null if there is no active preview panel.
	 */
	public String getActivePreviewPanelName() {
		// Null when the active clip holds only the target panel.
		if (clips.elementAt(activeClipPos).getActivePreviewPanel() == null)
			return null;
		else
			return clips.elementAt(activeClipPos).getActivePreviewPanel().getCfg().getName();
	}

	public int getMaxClipIndex() {
		return -1;
	}

	public int getMaxBlobIndex() {
		return 0;
	}

	protected void updateClipChooser() {
		// Keeps events from the chooser refresh out of the component event handlers.
		disableComponentEvents = true;
		// Built from the editor's configuration children rather than the clips vector. Children
		// that are not clips, such as blobs, are filtered out.
		Vector<ThumbItem> choice = getCfg().getChildren().stream()
				.filter(c -> c.getConfiguredItem() instanceof Clip)
				.map(c -> ((Clip) c.getConfiguredItem()).getThumbItem())
				.collect(Collectors.toCollection(Vector::new));
		clipChooser.updateChoice(choice);
		disableComponentEvents = false;
	}

	/**
	 * Add a new blob for a source video at the clip store. This blob needs to
	 * be worked at to generate a source preview panel.
	 * 
	 * @param fileName
	 *            the file to use as a source
	 * @return the new blob
	 */
	public Blob addSourceBlob(String fileName) {
		CfgHandle newBlobCfg = cfg.createChild(null, UBaseItem.BLOB.getDefaultDefinition(), null);
		Blob newblob = (Blob) newBlobCfg.getConfiguredItem();
		newblob.put(fileName);
		return newblob;
	}

	/**
	 * Add a new source blob for the file and a source panel showing it.
	 * 
	 */
	public void addSourceBlobAndPanel(String fileName) {
		addSourcePanel(addSourceBlob(fileName));
	}

	/**
	 * Add a source panel for a new source video. The panel will be given the
	 * preview panel type name followed by the current panel count.
	 * 
	 */
	private void addSourcePanel(Blob source) {
		// The suffix is the panel count including the target: a clip with a target and two sources
		// names its new panel with suffix 3.
		String srcName = UGraphicsJItem.PREVIEW_PANEL.getTypeName()
				+ clips.elementAt(activeClipPos).getPreviewPanelsCount();
		// add to the project tree
		Clip ac = clips.elementAt(activeClipPos);
		CfgHandle newBlobCfg = ac.getCfg().configureChild(srcName, UGraphicsJItem.PREVIEW_PANEL, null);
		PreviewPanel srcp = (PreviewPanel) newBlobCfg.getConfiguredItem();
		srcp.setImgBlob(source, true);
		srcp.loadImage(false);
		addSrcTab(srcp);
		composer.addSource(srcp.getCanvasImg(), srcp.getActiveImgSel(true), srcp.getActiveImgSel(false),
				srcp.getScaling());
		// After the add, the tab count equals the new panel's position, so the new panel becomes
		// the active one.
		setActiveSource(srcTabbedPane.getTabCount());
	}

	private void removeSourcePanel(String srcName) {
		Clip ac = clips.elementAt(activeClipPos);
		// The tab index doubles as the composer source index, so composer sources must stay in tab
		// order.
		int srcpIndex = srcTabbedPane.indexOfTab(srcName);
		srcTabbedPane.remove(srcpIndex);
		composer.removeSource(srcpIndex);

		// remove the panel item from the clip's configuration
		ac.getCfg().removeChildByName(srcName, false);

		// After a removal, the last remaining source becomes active.
		setActiveSource(srcTabbedPane.getTabCount());
	}

	public void updateTarget(String panelName) {
		Clip ac = clips.elementAt(activeClipPos);
		System.out.println("ClipEditor.updateTarget: Code must be updated, no more valid. See TODO");
		int panelPos = -1;
		if (panelPos < 1 || panelPos > srcTabbedPane.getComponentCount()) {
			// +1 for the target panel
			return;
		}
		PreviewPanel srcPanel = ac.getPreviewPanel(panelPos);
		PreviewPanel trgPanel = ac.getPreviewPanel(0);
		ImageSelection srci = srcPanel.getActiveImgSel(true);
		if (srci == null)
			return;
		srci = srci.getCopy();
		ImageSelection desti = srcPanel.getActiveImgSel(false);
		if (desti == null)
			return;
		desti = desti.getCopy();
		trgPanel.setActiveImgSel(desti.getCfg().getName(), true);
		VideoLandMark vlm = srcPanel.getActiveVlm();
		if (vlm == null)
			return;
		// based on the active vlm, fit either the source selection to the
		// destination selection or the other way round.
		int putTo = vlm.getPutTo();
		if (putTo == 1) {
			srci.cropFitToTargetSelection(desti);
		} else if (putTo == 0) {
			desti.cropFitToTargetSelection(srci);
		}
		int srcPos = panelPos - Clip.SOURCE_PANEL_OFFSET;
		composer.updateSource(srcPos, srcPanel.getCanvasImg(), srci, desti, srcPanel.getScaling());
		BufferedImage bi = composer.compose(4);
		UImage img = new UImage(bi);
		targetImgBlob.put(img);
		trgPanel.setImgBlob(targetImgBlob, true);
		trgPanel.loadImage(true);
		ac.updateThumbItem();
	}

	/**
	 * The thumb item is updated last, because it reads its thumbnail from the target panel after
	 * the new composite has been loaded there.
	 */
	private void updateTarget() {
		Clip ac = clips.elementAt(activeClipPos);
		// put the composite image into the target blob and to the trgPanel
		PreviewPanel trgPanel = ac.getPreviewPanel(0);
		BufferedImage bi = composer.compose(4);
		UImage img = new UImage(bi);
		targetImgBlob.put(img);
		trgPanel.setImgBlob(targetImgBlob, true);
		trgPanel.loadImage(true);
		ac.updateThumbItem();
	}

	/**
	 * @return The editor panel which contains the preview.
	 */
	public JPanel getPanel() {
		return panel;
	}

	public long getLastEventMillis() {
		return lastEventMillis;
	}

	/**
	 * Interface for a UButton to communicate to the video editor and indicate
	 * that something updated it
	 * 
	 * @param componentEventID
	 *            the kind of change which occurred.
	 * @param panelName
	 *            The name of the panel / tab where the change occurred.
	 */
	public void handleComponentEvent(int componentEventID, String panelName) {
		// Events raised while the UI is being rebuilt are dropped.
		if (disableComponentEvents)
			return;
		Clip ac = clips.elementAt(activeClipPos);

		// find out which kind of button handled
		int panelPos = ac.getCfg().getChildren().indexOf(ac.getCfg().getChild(panelName));
		lastEventMillis = System.currentTimeMillis();

		// Position 0 is the target and -1 means not found. Both are handled as target-side events,
		// using the active source panel.
		boolean fromSrc = (panelPos > 0);
		PreviewPanel srcPanel = fromSrc ? ac.getPreviewPanel(panelPos) : ac.getActivePreviewPanel();
		PreviewPanel trgPanel = ac.getPreviewPanel(0);

		// Only IDs 0, 1 and 3 act. Any other ID only refreshes the project tree.
		switch (componentEventID) {

		// images were changed in some preview panel
		case 0:
			if (fromSrc) {
				updateTarget(panelName);
				srcPanel.fixVlmsReferences();
			} else {
				// this is supposed to be and update of t target panel from the
				// outside, get the state of the selections scaling to the
				// source - preview panel.
				if (srcPanel != null) {
					srcPanel.updateImgSels(trgPanel.getImgSels(true), false);
					srcPanel.setActiveImgSel(trgPanel.getActiveImgSel(true).getCfg().getName(), false);
					updateTarget(srcPanel.getCfg().getName());
					srcPanel.fixVlmsReferences();
				} else {
					updateTarget();
				}
			}
			break;

		// display another vlm from the active panel
		case 1:
			// If the target already shows this landmark's destination selection, the target is
			// recomposed. Otherwise the target only switches its active selection.
			ImageSelection trgImgSel = srcPanel.getActiveVlm().getImgSel(false);
			if (trgPanel.getActiveImgSel(true).getCfg().getName()
					.equalsIgnoreCase(trgImgSel.getCfg().getName())) {
				updateTarget(srcPanel.getCfg().getName());
			} else {
				trgPanel.setActiveImgSel(trgImgSel.getCfg().getName(), true);
			}
			break;

		// update from the target - event. Generated by the preview panels
		// reflection to the active image selections change to another vlm from
		// the source
		case 3:
			updateTarget(panelName);
			refreshUI();
			break;

		}
		// setProjectTree must have been called before the first component event, because there is
		// no null check here.
		projectTree.updateUI();
	}

	public void setProjectTree(JTree projectTree) {
		this.projectTree = projectTree;
	}

	public void setLastEventMillisNow() {
		lastEventMillis = System.currentTimeMillis();
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	private void refreshUI() {
		Clip ac = clips.elementAt(activeClipPos);
		setActiveClip(ac.getCfg().getName(), true);
		// setActiveClip has already re-enabled events, so they are switched off again here.
		// Otherwise selecting the tab would re-enter tabbedPane_Changed, which calls refreshUI
		// again.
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

	/**
	 * Event handler for changes of the selected tab, which is the source panel.
	 */
	@SuppressWarnings("synthetic-access")
	private void tabbedPane_Changed() {
		if (disableComponentEvents)
			return;
		int selected = srcTabbedPane.getSelectedIndex();
		Clip ac = clips.elementAt(activeClipPos);
		// Tab index plus 1 gives the panel position. With no tab selected, -1 becomes 0 and is
		// clamped to 1.
		ac.setActivePreviewPanel(selected + 1);
		PreviewPanel srcPanel = ac.getActivePreviewPanel();
		PreviewPanel trgPanel = ac.getPreviewPanel(0);
		if (srcPanel != null) {
			// The target takes over the active source's destination selections.
			trgPanel.updateImgSels(srcPanel.getImgSels(false), true);
		}
		refreshUI();
	}

	/**
	 * Get the sender ID of a button managed by one of the choosers.
	 * 
	 * @param sender
	 *            is a UButton which is managed to this clip editor.
	 * @return the choosers SenderID offset by 10 for the clipChooser. A
	 *         negative return value indicates that the button does not belong
	 *         to either chooser.
	 */
	public int senderID(Object sender) {
		// The blob chooser is asked first, and its IDs are returned unshifted.
		if (blobChooser.senderID(sender) != -1) {
			return blobChooser.senderID(sender);
		} else if (clipChooser.senderID(sender) != -1) {
			return clipChooser.senderID(sender) + SENDER_ID_OFFSET_CLIP;
		} else {
			return -1;
		}
	}

	/**
	 * Find the source tab whose add or remove button is the sender.
	 * 
	 * @param sender
	 *            the button which was pressed
	 * @return the position (index+1) of the panel which has the add button, its
	 *         negative value for the remove button, or 0 else.
	 */
	protected int getUButtonPanelIndex(Object sender) {
		// Returns the 1-based tab position, positive for the add button and negative for the
		// remove button: remove on the second tab gives -2. Every tab must carry a TabComponent
		// from addSrcTab, or the cast fails.
		int panels = srcTabbedPane.getTabCount();
		for (int indexP = 1; indexP <= panels; indexP++) {
			TabComponent tc = (TabComponent) srcTabbedPane.getTabComponentAt(indexP - 1);
			if (sender == tc.getAddButton())
				return indexP;
			if (sender == tc.getRemoveButton())
				return -indexP;
		}
		return 0;
	}

	/**
	 * Manage the events which occurred on the clip and blob choosers and pass
	 * them on to the event parent.
	 * 
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void occured(Object sender, UEventIF event) {

		if (clipChooser.senderID(sender) != -1) {
			int buttonID = clipChooser.senderID(sender);
			ThumbItem ti = clipChooser.getSelectedItem();
			if (buttonID == 4 && ti != null) {
				setActiveClip(ti.getName(), true);
				refreshUI();
			}

		} else if (blobChooser.senderID(sender) != -1) {
			int buttonID = blobChooser.senderID(sender);
			ThumbItem ti = blobChooser.getSelectedItem();
			PreviewPanel srcPanel = null;
			Blob blob = null;
			// Without a selected item the blob stays null, and none of the button actions run.
			if (ti != null) {
				srcPanel = getActiveClip().getActivePreviewPanel();
				blob = (Blob) cfg.getChild(ti.getName()).getConfiguredItem();
			}
			if (buttonID != -1 && blob != null) {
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
			String activeName = getActivePreviewPanelName();
			if (activeName != null)
				updateTarget(activeName);
		}

		// Every event is forwarded, whether or not either chooser handled it.
		if (eventParent != null)
			eventParent.occured(sender, event);

	}

	/**
	 * @return the textual status of the editor, case during loading of blobs.
	 */
	public String editorStatus() {
		BlobLoader loader = blobLoader;
		if (loader != null) {
			// The progress value is a fraction from 0 to 1: 3 of 12 items loaded shows 25.0%.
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

	private double getBlobsLoaderProgress() {
		return blobLoader.getLoaderProgress();
	}

	public void stopLoadBlobs() {
		// Throws if no loader is running.
		blobLoader.abort();
	}

	/**
	 * Is called by the BlobLoader, when the loading has ended.
	 */
	private void loadingEnded() {
		SwingUtilities.invokeLater(() -> {
			blobLoader = null;
			refreshUI();
		});
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(@SuppressWarnings("unused") ArrayList<CfgHandle> updated) {
		// do not handle updates
		return true;
	}

	class BlobLoader implements Runnable {

		private volatile int loaded = 0;
		private volatile boolean enabled = true;

		private BlobLoader() {
			super();
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			// After abort the remaining items are skipped but still counted, so progress still
			// reaches 1 and loadingEnded still runs.
			for (Blob b : blobs) {
				if (enabled) {
					b.getCfg().getJack().updater().update(b.getCfg());
				}
				loaded++;
			}
			for (Clip c : clips) {
				if (enabled) {
					c.loadImages();
					c.updateThumbItem();
				}
				loaded++;
			}
			loadingEnded();
		}

		double getLoaderProgress() {
			// Counts blobs and clips together. With both empty this is 0/0, which gives NaN.
			return (loaded / (double) (blobs.size() + clips.size()));
		}

		void abort() {
			enabled = false;
		}
	}

	/**
	 * Component for the title of a tab, which looks like a standard one and
	 * handles the events properly. It carries the add and remove buttons of
	 * the tab.
	 * 
	 */
	class TabComponent extends JPanel {
		private static final long serialVersionUID = 1L;
		private final JLabel title = new JLabel();
		private final JPanel bPanel = new JPanel(new GridLayout(1, 0));
		private final UButton buttonAdd;
		private final UButton buttonRemove;

		/**
		 * Constructor for the tab title component with its add and remove
		 * buttons.
		 * 
		 * @param title
		 *            the tab title
		 * @param clipEditor
		 *            the owning clip editor
		 */
		TabComponent(String title, ClipEditor clipEditor) {
			this.title.setText(title);
			this.title.setOpaque(false);

			this.buttonAdd = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", clipEditor, "iconName", "plus", "labelText", "add"),
					Jack.GuiItem.BUTTON);

			this.buttonRemove = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", clipEditor, "iconName", "minus", "labelText", "remove"),
					Jack.GuiItem.BUTTON);

			setLayout(new BorderLayout());
			this.title.setBorder(new EmptyBorder(0, 5, 0, 5));
			add(this.title, BorderLayout.CENTER);
			// The remove button is added first, so the add button ends up rightmost.
			bPanel.add(buttonRemove);
			bPanel.add(buttonAdd);
			add(bPanel, BorderLayout.EAST);
		}

		UButton getAddButton() {
			return buttonAdd;
		}

		UButton getRemoveButton() {
			return buttonRemove;
		}
	}

	/**
	 * Forwards every tab selection change to tabbedPane_Changed.
	 */
	private class ClipEditor_ChangeListener implements ChangeListener {
		private final ClipEditor adaptee;

		ClipEditor_ChangeListener(ClipEditor adaptee) {
			this.adaptee = adaptee;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void stateChanged(@SuppressWarnings("unused") ChangeEvent e) {
			adaptee.tabbedPane_Changed();
		}
	}

}
