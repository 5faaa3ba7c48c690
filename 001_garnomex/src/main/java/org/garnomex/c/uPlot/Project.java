package org.garnomex.c.uPlot;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.jack.UImagePanelIF;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uUtils.FileArchive;
import org.garnomex.c.uUtils.TextResource;

/**
 * The project holds the settings, templates, sequences and renderer of a
 * configuration, manages its file archive and queues messages to the GUI.
 */
public class Project implements CfgItem, CfgItem.Extendable, CfgItem.WithNativeSet {

	// -----------------------------------------------------------------------

	private final CfgHandle m_cfg; // the uProject configuration itself
	/**
	 * ncM and ncT stay null until buildNativeSet has run.
	 */
	private final CfgHandle[] nc;
	private CfgHandle[] ncM;
	private CfgHandle[] ncT;

	// -----------------------------------------------------------------------

	private static enum P implements CfgHandle.CfgNativeParameter {
		settings("settings=$[ItemType.branch:0,metadata of project]"), //
		templates("templates=$[ItemType.branch:0,templates of project]"), //
		sequences("sequences=$[ItemType.branch:0,sequence definitions of project]"), //
		renderer("renderer=$[UPlotItem.renderer:3,renderer for project]"), //
		selection("selection=$[UGraphicsItem.image_Area:1,\"[0,0,0,0,1,0,1,1,0,1,0]\"]"), //

		;

		final String definition;

		/**
		 * Like P, the nested enums index their own arrays (ncM, ncT) by ordinal, so each array
		 * must be sized by its enum's values().
		 */
		private static enum Metadata implements CfgHandle.CfgNativeParameter {
			title("title=$[DataType.string:0,title of project]"), //
			version("version=$[DataType.string:0,\"version, e. g. v0.7\"]"), //
			description("description=$[DataType.string:0,[this is the place to provide some words describing this project.]]");

			final String definition;

			Metadata(String d) {
				definition = d;
			}

			@Override
			public String getDefinition() {
				return definition;
			}

			@Override
			public CfgHandle c(CfgHandle[] nc) {
				return nc[ordinal()];
			}
		}

		private static enum Templates implements CfgHandle.CfgNativeParameter {
			builds("builds=$[ItemType.branch:0,metadata of project]"), //
			palettes("palettes=$[ItemType.branch:0,metadata of project]"), //
			paints("paints=$[ItemType.branch:0,metadata of project]");

			final String definition;

			Templates(String d) {
				definition = d;
			}

			@Override
			public String getDefinition() {
				return definition;
			}

			@Override
			public CfgHandle c(CfgHandle[] nc) {
				return nc[ordinal()];
			}
		}

		P(String d) {
			definition = d;
		}

		/**
		 * This builds the native children of a branch, resets the branch to its native default and
		 * returns the handles in Metadata order.
		 */
		private CfgHandle[] buildMetadata(CfgHandle pc) {
			CfgHandle[] nc_pM = new CfgHandle[Metadata.values().length];
			pc.buildNativeConfiguration(nc_pM, Metadata.values());
			pc.setValueByString(pc.getNativeDefault());
			return nc_pM;
		}

		private CfgHandle[] buildTemplates(CfgHandle pc) {
			CfgHandle[] nc = new CfgHandle[Templates.values().length];
			pc.buildNativeConfiguration(nc, Templates.values());
			pc.setValueByString(pc.getNativeDefault());
			return nc;
		}

		@Override
		public String getDefinition() {
			return definition;
		}

		@Override
		public CfgHandle c(CfgHandle[] nc) {
			return nc[ordinal()];
		}
	}

	// this is a small queue for messages to the GUI and a procedure to
	// request a next message or null, if it is empty.
	private final Vector<Jack.GuiMessage> guiMessageQueue = new Vector<Jack.GuiMessage>();
	/**
	 * nextGuiMessageAt is the read position within guiMessageQueue. Reading the last element
	 * empties the queue and resets it to 0.
	 */
	private int nextGuiMessageAt = 0;
	/**
	 * IDs rise by one per message and are not reset when the queue is emptied.
	 */
	private int nextGuiMessageID = 12345;
	private Plot currentPlot = null;
	private boolean isFullScreen = false;
	private int fsWidth = 0;
	private int fsHeight = 0;
	private Sequence currentSequence = null;

	Project(CfgHandle pc) {
		UGraphicsItem item = UGraphicsItem.IMAGE_AREA;
		m_cfg = pc;
		this.nc = new CfgHandle[P.values().length];
	}

	// -----------------------------------------------------------------------
	// Project and plot configuration load and save operations.

	/**
	 * create a new file archive for an uProject. It will contain the current
	 * uProject configuration.
	 * 
	 * @param fileName
	 *            name for the configuration.
	 * @param jack
	 *            instance of this application
	 * @return a FileArchive, either new persisted or not-persisted.
	 */
	private FileArchive createProject(String fileName, Jack jack) {
		FileArchive fa = new FileArchive(fileName, jack);
		fa.setCharset("UTF-8");
		// The archive entry name "uplot.cfg" must match the one read in loadProject and written in
		// saveProject.
		fa.putContent(fa.getIndexFor("uplot.cfg"), m_cfg.getOrWriteConfiguration(null, "UTF-8", true, false));
		// A null file name leaves the archive in memory without storing it.
		if (fileName != null) fa.store(false);
		return fa;
	}

	private FileArchive fileArchive;

	/**
	 * read an existing file archive, if readable, or create a new one.
	 * 
	 * @param fileName
	 */
	private void initFileArchive(String fileName) {
		// A readable file is read as an archive. A null or unreadable name creates a new archive
		// holding the current configuration.
		if (fileName != null && new File(fileName).canRead()) {
			fileArchive = new FileArchive(fileName, m_cfg.getJack());
			fileArchive.setCharset("UTF-8");
			File configFile = new File(fileName);
			if (configFile.exists() && configFile.canRead()) {
				fileArchive.read();
			}
		} else {
			fileArchive = createProject(fileName, m_cfg.getJack());
		}
	}

	/**
	 * perform loading of the configuration and build it. If no current plot is
	 * set, the first Plot becomes the current plot.
	 * 
	 * @param fname
	 *            path to the file. If this carries a leading "@", the
	 *            configuration will be taken from the jar.
	 */
	public void loadProject(String fname) {
		String configuration;
		// A leading "@" reads the text resource below "txt/" and leaves fileArchive untouched.
		if (fname.startsWith("@")) {
			configuration = TextResource.getTextResource(this, "txt/" + fname.substring(1));
		} else {
			initFileArchive(fname);
			configuration = (String) fileArchive.getContent(fileArchive.getIndexFor("uplot.cfg"));
		}
		// The tree is built before any message is queued, so the GUI sees the loaded
		// configuration.
		m_cfg.buildConfiguration(configuration, true);
		addGuiMessageToQueue(Jack.GuiMessageType.UPLOT_CFG_LOADED, null, null);
		// If a plot is found, queue a message to set it into the viewer.
		for (CfgHandle child : m_cfg.getChildren()) {
			if (child.getConfiguredItem() != null && child.getConfiguredItem() instanceof Plot) {
				if (currentPlot == null)
					currentPlot = (Plot) child.getConfiguredItem();
				addGuiMessageToQueue(Jack.GuiMessageType.UPLOT_PLOT_CHANGED, null, child);
				return;
			}
		}

	}

	/**
	 * write the current plot image as png file next to the project file.
	 */
	public void saveCurrentPlotImage() {
		if (fileArchive == null || fileArchive.getFilePath() == null) {
			System.out.println("#Error: tried to write image, but configuration file path was not set.");
		} else {
			// The image name is the archive path followed by ".plot_", the current milliseconds
			// and ".png", so repeated saves do not overwrite each other.
			currentPlot.getPlotImage().writeImage(
					fileArchive.getFilePath() + ".plot_" + System.currentTimeMillis() + ".png", false, 1f);
		}
	}

	public boolean saveProject() {
		// The log goes into the archive before the configuration, so a single store writes both.
		// The store result is returned; without an archive (embedded resource) nothing is stored.
		if (fileArchive == null)
			return false;
		m_cfg.getJack().dumpLog(fileArchive);
		String configuration = m_cfg.getOrWriteConfiguration(null, "UTF-8", true, false);
		fileArchive.putContent(fileArchive.getIndexFor("uplot.cfg"), configuration);
		return fileArchive.store(false);
	}

	/**
	 * get the oldest yet un-queried message to the GUI.
	 * 
	 * @return the message, or null if there is none.
	 */
	public Jack.GuiMessage getNextGuiMessage() {
		// All read gives null. Reading the last element returns it and clears the queue, so the
		// queue does not grow between readers. Otherwise the index advances. With three queued
		// messages, calls return elements 0, 1 and 2, then null.
		if (nextGuiMessageAt == guiMessageQueue.size()) {
			return null;
		} else if (nextGuiMessageAt == guiMessageQueue.size() - 1) {
			Jack.GuiMessage toReturn = guiMessageQueue.lastElement();
			guiMessageQueue.removeAllElements();
			nextGuiMessageAt = 0;
			return toReturn;
		} else {
			Jack.GuiMessage toReturn = guiMessageQueue.elementAt(nextGuiMessageAt);
			nextGuiMessageAt++;
			return toReturn;
		}
	}

	/**
	 * store a new message in the GUI queue.
	 * 
	 * @param type
	 * @param text
	 * @param caller
	 */
	private void addGuiMessageToQueue(Jack.GuiMessageType type, String text, CfgHandle caller) {
		Jack.GuiMessage toAdd = new Jack.GuiMessage();
		toAdd.setGuiMessageID(nextGuiMessageID);
		nextGuiMessageID++;
		toAdd.setType(type);
		toAdd.setText(text);
		toAdd.setCaller(caller);
		guiMessageQueue.add(toAdd);
	}

	/**
	 * get the handle to the node where the selection is contained.
	 * 
	 * @return handle
	 */
	public CfgHandle getSelectionHandle() {
		return P.selection.c(nc);
	}

	/**
	 * set the full screen dimensions. A width of 0 ends the full screen mode.
	 * 
	 * @param FSwidth  full screen width (by caller decision)
	 * @param FSheight full screen height (by caller decision)
	 */
	public void setFullScreen(int FSwidth, int FSheight) {
		this.fsWidth = FSwidth;
		this.fsHeight = FSheight;
		// Any non-zero width turns full screen on; the height is not checked.
		isFullScreen = FSwidth != 0;
	}

	/**
	 * retrieve the current rWidth, either by (a) saved fullScreen values if set or
	 * (b) by current Renderer values.
	 * 
	 * @param cfgCaller optional, may be null.
	 * 
	 * @return rWidth desired, 0 if the caller is not part of the current plot.
	 */
	public int getRWidth(CfgHandle cfgCaller) {
		// Full screen values take precedence over the renderer.
		int rWidth = isFullScreen ? fsWidth : ((Renderer) P.renderer.c(nc).getConfiguredItem()).getWidth();
		// a caller which is neither the current plot nor below it gets no
		// resolution.
		if (currentPlot != null && cfgCaller != null && cfgCaller != currentPlot.getCfg()
				&& cfgCaller.findPathUpTo(currentPlot.getCfg()) == null)
			rWidth = 0;
		return rWidth;
	}

	/**
	 * retrieve the current rHeight, either by (a) saved fullScreen values if set or
	 * (b) by current Renderer values.
	 * 
	 * @return rHeight desired
	 */
	public int getRHeight() {
		return isFullScreen ? fsHeight : ((Renderer) P.renderer.c(nc).getConfiguredItem()).getHeight();
	}

	/**
	 * retrieve the current plot.
	 * 
	 * @return currentPlot
	 */
	public Plot getCurrentPlot() {
		return currentPlot;
	}

	/**
	 * retrieve the current sequence.
	 * 
	 * @return currentSequence
	 */
	public Sequence getCurrentSequence() {
		return currentSequence;
	}

	/**
	 * perform the basic steps for the mouse actions of the ImagePanelIF.
	 * 
	 * @param imagePanel
	 */
	public void handleImagePanelChange(UImagePanelIF imagePanel) {
		// One drag action is handled per call, with priority spin, then scale, then move. A move
		// alone is a scale by 1.
		if (imagePanel.getDraggedSpin() != 0)
			currentPlot.spin(imagePanel.getDraggedSpin());
		else if (imagePanel.getDraggedScale() != 1)
			currentPlot.scaleAndMove(imagePanel.getDraggedScale(), imagePanel.getDraggedCenter());
		else if (imagePanel.getDraggedCenter() != null)
			currentPlot.scaleAndMove(1, imagePanel.getDraggedCenter());
	}

	/**
	 * set a new plot as current plot. The currentSequence is not changed. For
	 * sequence selection, use setCurrentSequence().
	 * 
	 * @param plot
	 */
	public void setCurrentPlot(Plot plot) {
		// Setting the same plot again triggers no resolution update.
		if (currentPlot == plot)
			return;
		Plot previousPlot = currentPlot;
		// currentPlot is switched before the updates run, so getRWidth already answers for the new
		// plot when they do.
		currentPlot = plot;
		// update the resolution of the previous plot, if any, and of the new one.
		if (previousPlot != null)
			updateResolution(previousPlot.getCfg());
		updateResolution(currentPlot.getCfg());
	}

	/**
	 * set a new current sequence. The project does not check if the sequence is
	 * in the list of the project, this is done by the caller.
	 * 
	 * @param sequence
	 */
	public void setCurrentSequence(Sequence sequence) {
		currentSequence = sequence;
	}

	/**
	 * get the sequences branch of this project.
	 * 
	 * @return CfgHandle for sequences
	 */
	public CfgHandle getSequencesBranch() {
		return P.sequences.c(nc);
	}

	/**
	 * get the actual UImageIF of the current Plot. If its size differs from the
	 * current resolution, the resolution is updated and the method waits until
	 * the plot configuration has been modified.
	 */
	public UImageIF getUpdatedPlotImage() {
		// This requires a current plot that already holds an image.
		int pWidth = currentPlot.getPlotImage().getWidth();
		int pHeight = currentPlot.getPlotImage().getHeight();
		// The timestamp is taken before the update, so the wait ends at the first modification
		// after it.
		long plotLastModified = currentPlot.getCfg().getItemLastModified();
		if (pWidth != getRWidth(null) || pHeight != getRHeight()) {
			updateResolution(currentPlot.getCfg());
			// wait until this has been updated by the plot
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			} while (currentPlot.getCfg().getItemLastModified() == plotLastModified);
		}
		return currentPlot.getPlotImage();
	}

	/**
	 * recursive action to set the new resolutions for the builds below cfg.
	 * 
	 * @param cfg
	 */
	private void updateResolution(CfgHandle cfg) {
		// The walk is depth first over the whole subtree, including the children of a Build.
		if (cfg.getConfiguredItem() instanceof Build)
			((Build) cfg.getConfiguredItem()).updateResolution();
		for (CfgHandle child : cfg.getChildren())
			updateResolution(child);
	}

	// -----------------------------------------------------------------------
	// chapter CfgItem
	// -----------------------------------------------------------------------

	@Override
	public CfgHandle getCfg() {
		return m_cfg;
	}

	@Override
	public ItemFactory.Item[] getAddables() {
		return ((UPlotItem) m_cfg.getType()).getDefaultAddables();
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> touchedChildren) {
		for (CfgHandle childCfg : touchedChildren) {
			// if the renderer has been touched, the resolution of the build
			// needs to follow.
			if (childCfg == P.renderer.c(nc))
				updateResolution(m_cfg);
			// if a current plot has been touched, handle the change of the plot.
			// The configured item may be null.
			CfgItem childItem = childCfg.getConfiguredItem();
			// This is an identity comparison with the current plot; other plots queue nothing.
			if (childItem != null && childItem == currentPlot) {
				addGuiMessageToQueue(Jack.GuiMessageType.UPLOT_PLOT_CHANGED, null, childCfg);
			}
		}
		// This always reports an update, whatever was touched.
		return true;
	}

	@Override
	public void onItemConfigAdded(CfgHandle added) {
		// no implementation
	}

	@Override
	public void buildNativeSet() {
		// create the basic sub levels
		m_cfg.buildNativeConfiguration(nc, P.values());
		m_cfg.setValueByString(m_cfg.getNativeDefault());
		// configure the sequence list: it can take many sequences
		CfgBranch sequences = (CfgBranch) P.sequences.c(nc).getConfiguredItem();
		sequences.setAddables(new ItemFactory.Item[] { UPlotItem.SEQUENCE });
		// configure the settings branch.
		ncM = P.settings.buildMetadata(P.settings.c(nc));
		// configure the templates branch.
		ncT = P.templates.buildTemplates(P.templates.c(nc));
		// configure the builds branch.
		CfgBranch builds = (CfgBranch) P.Templates.builds.c(ncT).getConfiguredItem();
		builds.setAddables(new ItemFactory.Item[] { UPlotItem.BUILD_FX });
		// configure the paints branch.
		CfgBranch paints = (CfgBranch) P.Templates.paints.c(ncT).getConfiguredItem();
		paints.setAddables(new ItemFactory.Item[] { UPlotItem.PAINT });
		// configure the palettes branch.
		CfgBranch palettes = (CfgBranch) P.Templates.palettes.c(ncT).getConfiguredItem();
		palettes.setAddables(new ItemFactory.Item[] { UGraphicsItem.PALETTE });
	}
}
