/*
 * Provides a Swing window that downsizes the JPEG images of a chosen directory, or of its whole
 * tree, into a separate output directory, one file per timer tick. Open picks the directory, then
 * defineInPath, loadTree and defineOutPath fill the shared path fields and the files array. Start
 * checks the choice, reapplies the settings, creates the output directories and sets the status to
 * LOAD. A Swing Timer then runs a state machine that moves LOAD to RESIZE, back to LOAD for the
 * next entry, and finally to STOPPING, which logs a summary and returns to IDLE. The current entry
 * is always files[filesCounter], and inPath and outPath derive both file paths from it.
 */
package org.garnomex.j.jpgDownsizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uUtils.ResFactory;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.jack.UImage;
import org.garnomex.j.uUtils.InfoWindow;
import org.garnomex.j.uUtils.SplashWindow;

/**
 * Downsize a set of JPG-images in the selected directory
 */

public class DsGUI extends JFrame implements EventParent {

	private static final long serialVersionUID = 492289638799L;

	/**
	 * Main timer delay in milliseconds for the processing steps.
	 */
	private static final int MAIN_TIMER_DELAY = 10;

	// window components and design

	private String titleStr;

	private JToolBar jToolBar = new JToolBar();
	/**
	 * The four toolbar arrays run in parallel by index: 0 open, 1 abort, 2 info, 3 start.
	 * buttonToolbar_mouseClicked switches on that index, and the settings code takes button 3 as
	 * the start button.
	 */
	private String[] toolbarResources = { "open", "cancel_red", "info", "forward" };
	private String[] toolbarLabels = { "Open", "Abort", "Info", "Start" };
	private String[] toolbarHints = { "Select the directory in which the images are.", "Abort resizing run.",
			"Show information and help text.", "Start resizing all images in the selected directory." };
	/**
	 * Derived from toolbarResources, so an added button needs an entry in every parallel array.
	 */
	private final int BUTTON_COUNT = toolbarResources.length;
	private UButton[] uButtonToolbar = new UButton[BUTTON_COUNT];
	/**
	 * Order matters, since settingsComboBox_itemStateChanged switches on the selected index and
	 * keyReleased selects index 3 for Custom.
	 */
	private final String[] preDefSettings = new String[] { "Mail", "Screen", "Thumbs", "Custom" };
	private final JComboBox<String> settingsComboBox = new JComboBox<String>(preDefSettings);
	private final ImageIcon iconStartMail = new ImageIcon(
			(BufferedImage) ResFactory.getAppIcon(this, "img/mail", 20, JackJ.jack).getImage());
	private final ImageIcon iconStartScreen = new ImageIcon(
			(BufferedImage) ResFactory.getAppIcon(this, "img/screen", 20, JackJ.jack).getImage());
	private final ImageIcon iconStartThumbs = new ImageIcon(
			(BufferedImage) ResFactory.getAppIcon(this, "img/thumbs", 20, JackJ.jack).getImage());
	private final ImageIcon iconStartCustom = new ImageIcon(
			(BufferedImage) ResFactory.getAppIcon(this, "img/custom", 20, JackJ.jack).getImage());

	private final JLabel optionToolBarLabel = new JLabel(" custom options: ");
	private final JCheckBox treeModeCheckBox = new JCheckBox(" tree mode ");
	private final JCheckBox fixDateCheckBox = new JCheckBox(" fix date ");
	private final JCheckBox metaDataCheckBox = new JCheckBox(" copy metadata | ");
	private final JLabel resDirNameLabel = new JLabel(" resize dir: ");
	private final JTextField resDirNameField = new JTextField();
	private final JLabel qualityLabel = new JLabel(" quality (0.1 .. 0.999): ");
	private final JTextField qualityField = new JTextField(" 0.6 ");
	private final JLabel picsLabel = new JLabel(" pics (1000 .. 10M): ");
	/**
	 * Read only when Custom is selected, and rewritten with the clamped value after each settings
	 * change.
	 */
	private final JTextField picsField = new JTextField(" 1000000 ");

	private final BorderLayout borderLayoutContentPane = new BorderLayout();
	private final JPanel bottomPane = new JPanel();
	private final BorderLayout borderLayoutBottomPane = new BorderLayout();
	private final JToolBar optionsToolBar = new JToolBar();
	private final JPanel statusPane = new JPanel();
	private final JPanel centerPane = new JPanel();
	private final BorderLayout borderLayoutCenterPane = new BorderLayout();
	private final JScrollPane centerScrollPane = new JScrollPane();
	private final JTextArea textAreaLog = new JTextArea();
	private final JLabel statusLabel = new JLabel();

	/**
	 * Index of the current entry in files. It is advanced after each processed entry and compared
	 * with filesCount to end the run.
	 */
	private int filesCounter = 0;
	private int filesSkipped = 0;
	private int filesResized = 0;
	/**
	 * Number of entries in files, set by loadTree. STOPPING resets it to 0.
	 */
	private int filesCount = 0;
	private int targetPics = 0;
	private float targetQuality = 0;
	private boolean treeMode = false;
	/**
	 * Records whether files holds prefixed tree entries (true) or plain names (false), so Start
	 * can reload the list when the tree checkbox has changed since Open.
	 */
	private boolean filesIsFullTree;
	private boolean fixDate = false;
	private boolean removeMetadata = false;

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_LOAD = 1;
	private static final int STATUS_RESIZE = 3;
	private static final int STATUS_STOPPING = 4;

	/**
	 * State of the timer-driven machine. Only the timer listener acts on it, while the buttons and
	 * the step methods set it.
	 */
	private int status = STATUS_IDLE;
	/**
	 * The image is set in stepsForLoad, and md and captureDate are set in stepsForResize just
	 * before saveImage reads all three, so these steps must run in that order for each file.
	 */
	private UImage image;
	private javax.imageio.metadata.IIOMetadata md;
	private java.util.Calendar captureDate;

	/**
	 * Both prefixes are six characters long, so stripping TYPE_STRING_DIR.length() removes either
	 * one from a tree entry.
	 */
	private final static String TYPE_STRING_DIR = "dir::>";
	private final static String TYPE_STRING_FILE = "file:>";
	private final static String DIR_DEFAULT_MAIL = "00 - mail";
	private final static String DIR_DEFAULT_SCREEN = "00 - small";
	private final static String DIR_DEFAULT_THUMBS = "00 - thumbs";
	private File dirSelected;
	/**
	 * Outside tree mode this holds bare names from dirSelected.list(). In tree mode each entry is
	 * a type prefix plus a path relative to the selected directory that starts with a separator.
	 */
	private String[] files;
	private Vector<String> fileList;
	private boolean screeningForward = true;
	private String dirSelectedPath = "";
	private String dirSelectedPathPrefix = "";
	/**
	 * Name only, not a path. It is placed inside the selected directory in flat mode and beside it
	 * in tree mode.
	 */
	private String dirNameResizeDir = DIR_DEFAULT_MAIL;
	private String dirOutputPath = "";
	private String dirOutputParentPath = "";
	private String dirSelectedName = "";

	/**
	 * Searches the metadata text dump for the first line that contains both "exif" and
	 * "date/time", case-insensitively, and parses the last 19 characters of that line as the date.
	 * It returns null when no line matches or the text cannot be parsed.
	 */
	public static java.util.Calendar readJpegMetadataDate(String filePath) {
		String mdStr = readJpegMetadataString(filePath);
		String[] mds = mdStr.split("\n");
		for (String mdsl : mds) {
			String mdsll = mdsl.toLowerCase();
			if (mdsll.contains("exif") && mdsll.contains("date/time")) {
				// 19 characters is the width of a "yyyy:MM:dd HH:mm:ss" value at the end of the
				// tag line.
				String tmp = mdsll.substring(mdsll.length() - 19);
				return parseLiteralDateTime(tmp);
			}
		}
		return null;
	}

	/**
	 * Expects the date and the time separated by one space, each split on colons. Any missing part
	 * or non-numeric field ends in the catch and gives null.
	 */
	private static java.util.Calendar parseLiteralDateTime(String dateTimeStr) {
		if (dateTimeStr == null)
			return null;
		java.util.Calendar tmpc = java.util.Calendar.getInstance();
		String[] dat = dateTimeStr.split(" ");
		try {
			String[] tmj = dat[0].split(":");
			String[] hms = dat[1].split(":");
			// Calendar months start at zero, hence the minus one.
			tmpc.set(Integer.parseInt(tmj[0]), Integer.parseInt(tmj[1]) - 1, Integer.parseInt(tmj[2]),
					Integer.parseInt(hms[0]), Integer.parseInt(hms[1]), Integer.parseInt(hms[2]));
		} catch (Exception e) {
			return null;
		}
		// save as second accuracy
		long millis = tmpc.getTimeInMillis();
		// set() leaves the milliseconds of the current time in place, so they are cut off here:
		// for example 123456789 becomes 123456000.
		millis = Math.floorDiv(millis, 1000L) * 1000;
		tmpc.setTimeInMillis(millis);
		return tmpc;
	}

	/**
	 * Uses the metadata-extractor library to write every tag of every directory on its own line. A
	 * file that cannot be read gives an empty string, which readJpegMetadataDate then finds no
	 * date in.
	 */
	private static String readJpegMetadataString(String filePath) {
		String ret = "";
		com.drew.metadata.Metadata metadata;
		File jpegFile = new File(filePath);
		try {
			metadata = com.drew.imaging.jpeg.JpegMetadataReader.readMetadata(jpegFile);
		} catch (Exception ex) {
			return ret;
		}
		java.util.Iterator<com.drew.metadata.Directory> directories = metadata.getDirectories().iterator();
		if (directories != null) {
			while (directories.hasNext()) {
				com.drew.metadata.Directory directory = directories.next();
				for (com.drew.metadata.Tag tag : directory.getTags()) {
					ret += tag + "\n";
				}

			}
		}
		return ret;
	}

	// windows design and GUI management

	/**
	 * Construct and show the application, first the splash screen, then the GUI.
	 */
	DsGUI() {
		Image splashImage = (BufferedImage) org.garnomex.c.uUtils.ResFactory.getAppIcon(this, "img/splash", 128, JackJ.jack)
				.getImage();
		try {
			final String versionStr = "v1.5";
			titleStr = "jpgDownsizer " + versionStr;

			String splashText = "<html><h1>jpgDownsizer</h1>" + "<p>" + versionStr
					+ org.garnomex.c.uUtils.ResFactory.versionDateSuffix() + "<br>" + "&copy;Sample Works," + " 2013" + "</p>";
			// The splash runs on its own thread, so the window setup below continues while it is
			// shown.
			SplashWindow splash = new SplashWindow(splashImage, splashText, 3000);
			Thread thread = new Thread(splash);
			thread.start();

			this.setIconImage(splashImage);
			this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			// Any failure while building the window is only printed, and the constructor still
			// returns.
			init();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Component initialization
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		this.setTitle(titleStr);
		getContentPane().setLayout(borderLayoutContentPane);
		setSize(new Dimension(900, 560));

		// The buttons are built through ItemFactory with this frame as event parent, so their
		// clicks arrive in occurred.
		for (int i = 0; i < BUTTON_COUNT; i++) {
			uButtonToolbar[i] = (UButton) ItemFactory.getInstance().getNewItem(
					Jack.bundle("eventParent", this, "iconName", toolbarResources[i], "labelText", toolbarLabels[i]),
					Jack.GuiItem.BUTTON);
			uButtonToolbar[i].setToolTipText(toolbarHints[i]);
			uButtonToolbar[i].setEventParent(this);
			jToolBar.add(uButtonToolbar[i]);
		}

		settingsComboBox.setSelectedIndex(0);
		settingsComboBox.setToolTipText(
				"Select settings, either predefined use cases or choose custom to set settings yourself.");

		settingsComboBox.addItemListener(new GUI_settingsComboBox_ItemAdapter(this));
		jToolBar.add(settingsComboBox);
		jToolBar.add(treeModeCheckBox);
		jToolBar.add(fixDateCheckBox);
		treeModeCheckBox.setToolTipText(
				"Check this box to resize also images in subdiectories. Also affects target directory path.");
		// Reloads the list at once when tree mode is toggled after a directory is open.
		// defineInPath must run first because the trailing separator of dirSelectedPath depends on
		// treeMode.
		treeModeCheckBox.addItemListener(e -> {
			textAreaLog.append(" directory selected. \n");
			treeMode = treeModeCheckBox.isSelected();
			// nothing to reload before a directory has been opened
			if (dirSelected == null)
				return;
			defineInPath();
			loadTree();
			defineOutPath();
		});
		fixDateCheckBox
				.setToolTipText("Check this box to use the meta data creation date for original file and small copy.");

		optionToolBarLabel.setToolTipText("This toolbar allows to enter custom settungs");
		metaDataCheckBox.setToolTipText("Check this box to copy the metadata into the resized image");
		resDirNameLabel.setToolTipText("Target directory name at right. Just the name, not the path.");
		resDirNameField.setToolTipText("Target directory name. Just the name, not the path.");
		resDirNameField.addKeyListener(new GUI_keyListener(this));
		qualityLabel.setToolTipText(
				"Encoding quality must be between 0.1 and 0.999. If 0.0, use settting of original image.");
		qualityField.setToolTipText(
				"Encoding quality must be between 0.1 and 0.999. If 0.0, use settting of original image.");
		qualityField.addKeyListener(new GUI_keyListener(this));
		picsLabel.setToolTipText("Pixel size of target. Aspect ratio is kept.");
		picsField.setToolTipText("Pixel size of target. Aspect ratio is kept.");
		picsField.addKeyListener(new GUI_keyListener(this));

		bottomPane.setLayout(borderLayoutBottomPane);
		statusPane.add(statusLabel);
		statusLabel.setText(" idle.");
		optionsToolBar.add(optionToolBarLabel);
		optionsToolBar.add(metaDataCheckBox);
		optionsToolBar.add(resDirNameLabel);
		optionsToolBar.add(resDirNameField);
		resDirNameField.setText(" " + DIR_DEFAULT_MAIL + "     ");
		optionsToolBar.add(qualityLabel);
		optionsToolBar.add(qualityField);
		optionsToolBar.add(picsLabel);
		optionsToolBar.add(picsField);
		bottomPane.add(optionsToolBar, BorderLayout.CENTER);
		bottomPane.add(statusPane, BorderLayout.SOUTH);

		textAreaLog.setEditable(false);
		textAreaLog.setFont(new java.awt.Font("Dialog", 0, 12));
		textAreaLog.setText(" progress log:\n");
		centerScrollPane.setViewportView(textAreaLog);
		centerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		centerPane.setLayout(borderLayoutCenterPane);
		centerPane.add(centerScrollPane);

		getContentPane().add(jToolBar, BorderLayout.NORTH);
		getContentPane().add(centerPane, BorderLayout.CENTER);
		getContentPane().add(bottomPane, BorderLayout.SOUTH);

		// javax.swing.Timer fires on the event dispatch thread, so each tick does one small step
		// and the window stays responsive between files.
		ActionListener mainListener = (ActionEvent timeOutEvt) -> {
			switch (status) {
			case STATUS_IDLE:
				// do nothing
				statusLabel.setText(" idle.");
				break;
			case STATUS_LOAD:
				// A false result only comes from a failed step back at the first file, and the
				// direction is then set to forward.
				if (!stepsForLoad(screeningForward)) {
					textAreaLog.append("     > image skipping failed. Reloading current image.\n");
					screeningForward = true;
				}

				break;
			case STATUS_RESIZE:
				stepsForResize();
				break;
			case STATUS_STOPPING:
				stepsForStop();
				break;
			default:
				break;
			}
		};

		// The timer runs for the whole life of the window and does nothing but refresh the label
		// while IDLE.
		Timer mainTimer = new Timer(MAIN_TIMER_DELAY, mainListener);
		mainTimer.start();
		// Applies the Mail preset at start. It must follow the button loop because it sets the
		// icon of uButtonToolbar[3].
		settingsComboBox_itemStateChanged();

	}

	/**
	 * In the load step the internal files-list is searched for the next file path.
	 * If that is a new entry for resizing. If the file list has completely been
	 * gone through or the path entry is empty, nothing more will be loaded.
	 * 
	 * @param forward is this an increasing step?
	 * @return false, if stepping back failed.
	 */
	private boolean stepsForLoad(boolean forward) {

		// check if we are between files and increase the counter then
		// load the image
		if (treeMode && !outPath().isEmpty() && currentFileIsDirectory(outPath())) {
			// The non-empty outPath check keeps currentFileIsDirectory from indexing past the end
			// of files. A directory entry only creates its mirror output directory and advances.
			incrementFilesCounterAndUpdateStatus();
			return true;
		} else if (treeMode) {
			// In tree mode a file whose target already exists is counted as skipped without being
			// loaded.
			String outF = outPath();
			if (new File(outF).exists()) {
				textAreaLog.append("     > skipping existing target: " + outF + "\n");
				incrementFilesCounterAndUpdateStatus();
				filesSkipped++;
				return true;
			}
		}

		// if all files are processed, go to stopping state.
		if (!inPath().isEmpty()) {
			// Loads the image for the current entry. Entries without an image, such as
			// subdirectory names in flat mode, are passed over.
			String inFpath = inPath();
			image = (UImage) ItemFactory.getInstance().getNewItem(Jack.bundle("filePath", inFpath), Jack.GuiItem.IMAGE);
			if (image.getImage() == null) {
				textAreaLog.append("     > File '" + inPath() + "' does not contain image.\n");
				if (forward) {
					incrementFilesCounterAndUpdateStatus();
					return true;
				} else {
					return decrementFilesCounter();
				}
			} else {
				// The next tick resizes the loaded image.
				status = STATUS_RESIZE;
				textAreaLog.append("     > loaded file " + inFpath + "\n");
				return true;
			}
		} else {
			// inPath is empty once filesCounter has passed the list, or when no list was loaded,
			// so the run ends.
			status = STATUS_STOPPING;
			return true;
		}

	}

	/**
	 * Resize the image in the current path, then step on to the next file.
	 */
	private void stepsForResize() {
		// Metadata and capture date are read for each file here because saveImage and the date fix
		// use them.
		String inp = inPath();
		md = UImage.readImgMetadata(inp);
		captureDate = org.garnomex.j.jpgDownsizer.DsGUI.readJpegMetadataDate(inp);
		// A pixel target of 0, which only Custom can give, writes no copy and at most sets the
		// original's modification time to its capture date.
		if (targetPics == 0) {
			// no resizing, only fix the date if requested.
			if (fixDateCheckBox.isSelected() && captureDate != null) {
				File f = new File(inPath());
				f.setLastModified(captureDate.getTimeInMillis());
			}
			incrementFilesCounterAndUpdateStatus();
			return;
		}

		String outF = outPath();
		// Outside tree mode an existing target is not checked, so writeBImage receives the same
		// path again.
		if (treeMode && (new File(outF).exists())) {
			// skip when tree-skipping because of already existing files
			filesSkipped++;
		} else {
			String success = saveImage(outPath(), targetQuality, targetPics, fixDateCheckBox.isSelected(),
					metaDataCheckBox.isSelected(), true);
			// saveImage reports success with an empty string and failure with a message.
			if (success.isEmpty()) {
				textAreaLog.append("        > image resized to: " + outPath() + "\n");
				if (fixDateCheckBox.isSelected() && captureDate != null) {
					File f = new File(inPath());
					f.setLastModified(captureDate.getTimeInMillis());
				}
				filesResized++;
			} else {
				textAreaLog.append("            > file not resized; " + success + "\n");
			}
		}
		incrementFilesCounterAndUpdateStatus();
	}

	/**
	 * Runs once after the last entry or after Abort, and logs the counters before they are reset.
	 */
	private void stepsForStop() {
		textAreaLog.append("> processing completed.\n");
		textAreaLog.append("> processed " + Integer.toString(getCurrentFileCount()) + " files of "
				+ Integer.toString(filesCount) + ".\n");
		textAreaLog.append("> skipped due to existing target " + Integer.toString(filesSkipped) + " files of "
				+ Integer.toString(filesCount) + ".\n");
		textAreaLog.append(
				"> resized " + Integer.toString(filesResized) + " files of " + Integer.toString(filesCount) + ".\n");
		statusLabel.setText(" stopping.");
		filesCount = 0;
		resetFilesCounters();
		// Clearing the selection means the next Start asks for a directory again.
		dirSelected = null;
		status = STATUS_IDLE;
	}

	/**
	 * The parameters shadow the fields of the same names, so callers pass the values explicitly.
	 * With a positive targetPics the image is scaled through UImage, and shrinkOnly is passed on
	 * to it. The result is writeBImage's message, empty on success.
	 */
	private String saveImage(String outFname, float targetQuality, int targetPics, boolean fixDate,
			boolean copyMetadata, boolean shrinkOnly) {
		java.awt.image.BufferedImage bi = (BufferedImage) image.getImage();
		if (bi == null)
			return "#Error: could not read image, thus nothing saved.";
		if (targetPics > 0)
			bi = UImage.getScaledInstance(bi, targetPics, shrinkOnly);
		// The written file gets the capture date as its time stamp only when fix date is on and a
		// date was found, otherwise the current time.
		long timeStamp = (fixDate && (captureDate != null)) ? captureDate.getTimeInMillis()
				: java.lang.System.currentTimeMillis();
		// With metadata copied, the orientation read from it is applied to the pixels before
		// writing.
		if (copyMetadata && (md != null)) {
			int or = UImage.getOrientation(md);
			bi = UImage.restoreOrientationBimg(bi, or);
			return UImage.writeBImage(outFname, bi, targetQuality, md, false, true, timeStamp);
		} else {
			return UImage.writeBImage(outFname, bi, targetQuality, null, false, true, timeStamp);
		}
	}

	/**
	 * Give the current file count
	 * 
	 * @return the index of the current file
	 */
	private int getCurrentFileCount() {
		return filesCounter;
	}

	private void resetFilesCounters() {
		filesCounter = 0;
		filesSkipped = 0;
		filesResized = 0;
	}

	/**
	 * Increase the file counter and update the status bar texts
	 */
	private void incrementFilesCounterAndUpdateStatus() {
		// The label shows counter plus one. With filesCount 3, the third call makes filesCounter 3
		// and switches to STOPPING.
		filesCounter++;
		statusLabel.setText(" resize in progress. File " + Integer.toString(getCurrentFileCount() + 1) + " of "
				+ Integer.toString(filesCount) + " ....");
		// Reaching filesCount ends the run on the next tick, so LOAD is only entered with an index
		// inside the list, or with an empty list, which stepsForLoad ends.
		if (filesCounter >= filesCount)
			status = STATUS_STOPPING;
		else
			status = STATUS_LOAD;
	}

	/**
	 * Decrease the file counter
	 */
	private boolean decrementFilesCounter() {
		// Steps back one entry but never below 0, and reports false when it was already at the
		// first entry.
		filesCounter--;
		if (filesCounter < 0) {
			filesCounter = 0;
			textAreaLog.append("     > skip back ignored at first file in set.\n");
			return false;
		} else {
			textAreaLog.append("     > back to: " + inPath() + "\n");
			return true;
		}
	}

	private boolean currentFileIsDirectory(String fName) {
		// Only reached in tree mode, where every entry carries a prefix, and it checks whether the
		// current entry is a directory entry.
		String typeStr = files[getCurrentFileCount()].substring(0, TYPE_STRING_DIR.length());
		if (typeStr.equals(TYPE_STRING_DIR)) {
			File fd = new File(fName);
			if (!fd.exists()) {
				// mkdir creates one level only. This works because openDir lists each directory
				// before its contents, and Start has already created the top output directory.
				fd.mkdir();
				textAreaLog.append("        > created directory: " + fName + "\n");
			} else {
				textAreaLog.append("        > directory exists: " + fName + "\n");
			}
			return true;
		} else
			return false;
	}

	/**
	 * Flat mode example: "/p/a/" plus "c.jpg". Tree mode example: "/p/a" plus "file:>/b/c.jpg"
	 * with its prefix removed, giving "/p/a/b/c.jpg".
	 */
	private String inPath() {
		if ((files == null) || (getCurrentFileCount() >= files.length))
			return "";
		else if (!treeMode)
			return dirSelectedPath + files[getCurrentFileCount()];
		else
			// strip the type prefix to get the relative path.
			return dirSelectedPath + files[getCurrentFileCount()].substring(TYPE_STRING_DIR.length());
	}

	/**
	 * Same rule as inPath with dirOutputPath, for example "/p/00 - mail/a" plus "/b/c.jpg" in tree
	 * mode.
	 */
	private String outPath() {
		if ((files == null) || (getCurrentFileCount() >= files.length))
			return "";
		else if (!treeMode)
			return dirOutputPath + files[getCurrentFileCount()];
		else
			// strip the type prefix to get the relative path.
			return dirOutputPath + files[getCurrentFileCount()].substring(TYPE_STRING_DIR.length());
	}

	/**
	 * Recursively collect all files and directories below the given directory into
	 * the file list.
	 * 
	 * @param dir to open
	 */
	private void openDir(File dir) {
		// list() gives null for an unreadable or missing directory, and that branch is then
		// silently left out.
		String[] currentDir = dir.list();
		if (currentDir == null)
			return;
		String dirSelectedPath = dirSelected.getAbsolutePath();
		// Cutting the selected directory's absolute path from each entry's path leaves a relative
		// path that starts with a separator.
		int offsetRelative = dirSelectedPath.length();
		for (String aCurrentDir : currentDir) {
			File f2 = new File(dir.getAbsolutePath(), aCurrentDir);
			String relativePath = f2.getAbsolutePath().substring(offsetRelative);
			if (f2.isDirectory()) {
				textAreaLog.append("    > dir: " + relativePath + "\n");
				// The directory entry is added before recursing, so parents always precede their
				// contents in files.
				fileList.add(TYPE_STRING_DIR + relativePath);
				openDir(f2);
			} else {
				statusLabel.setText("  > file: " + relativePath);
				fileList.add(TYPE_STRING_FILE + relativePath);
			}
		}
	}

	/**
	 * Rebuilds files and filesCount from dirSelected in the form the current treeMode expects.
	 */
	private void loadTree() {
		textAreaLog.append("  > searching directory. If treeMode is selected, that can take some time.\n");
		textAreaLog.append(
				"  > path prefix: " + dirSelectedPathPrefix + "\n  > name: " + dirSelectedName + "\n");
		if (!treeMode) {
			textAreaLog.append("  > files and directories contained: " + "\n");
			// Flat mode lists every name, including subdirectories and the output directory
			// itself. stepsForLoad passes these over when they give no image.
			files = dirSelected.list();
			if (files == null)
				files = new String[0];
			filesCount = files.length;
			for (int i = 0; i < filesCount; i++)
				textAreaLog.append("     > " + files[i] + "\n");
			filesIsFullTree = false;
		} else {
			textAreaLog.append("  > directories contained: " + "\n");
			fileList = new Vector<String>();
			openDir(dirSelected);
			filesCount = fileList.size();
			files = new String[filesCount];
			fileList.toArray(files);
			filesIsFullTree = true;
		}
		textAreaLog.append("  > " + Integer.toString(filesCount));
		textAreaLog.append(" files and dirs found.\n");
	}

	/**
	 * Switches the combo box to Custom, so typed values take effect on the next settings change.
	 */
	void keyReleased() {
		settingsComboBox.setSelectedIndex(3);
	}

	// ///////////////////////
	// controller and events
	// ///////////////////////

	public void occurred(Object sender, UEventIF event) {
		// Finds the sender's index by identity among the toolbar buttons. Only events of type 1
		// act, and other senders are ignored.
		int i = 0;
		for (UButton b : uButtonToolbar) {
			if (sender == b) {
				if (event.getType() == 1)
					buttonToolbar_mouseClicked(i);
				return;

			}
			i++;
		}
	}

	private void buttonToolbar_mouseClicked(int indexButton) {

		switch (indexButton) {

		case 0: // open
			JFileChooser fc = new JFileChooser("");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setAcceptAllFileFilterUsed(false);
			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				textAreaLog.append(" directory selected. \n");
				// treeMode is set before defineInPath because it decides whether a separator is
				// appended.
				treeMode = treeModeCheckBox.isSelected();
				dirSelected = fc.getSelectedFile();
				defineInPath();
				loadTree();
				defineOutPath();
			}
			break;
		case 1:
			// abort
			textAreaLog.append("  > process aborted on user request.\n");
			// The next timer tick logs the summary and returns to IDLE, so the current file
			// finishes its step first.
			status = STATUS_STOPPING;
			statusLabel.setText(" aborted.");
			break;
		case 2:
			// info
			InfoWindow infoFrame = new InfoWindow(getIconImage(), titleStr,
					ResFactory.getAppText(this, "txt/info.txt", "UTF-8"), 1);
			infoFrame.pack();
			infoFrame.setVisible(true);
			break;
		case 3:
			// start

			if (dirSelected == null) {
				textAreaLog.append("  > please select image directory first.\n");
				break;
			} else if (!dirSelected.exists()) {
				textAreaLog.append("  > no valid file chosen.\n");
				break;
			} else if (!dirSelected.isDirectory()) {
				textAreaLog.append("  > no directory chosen.\n");
				break;
			} else {
				textAreaLog.append("  > starting resizing.\n");
				treeMode = treeModeCheckBox.isSelected();
				// Reloads the list if the checkbox no longer matches the form of the loaded list.
				if (treeMode != filesIsFullTree) {
					textAreaLog.append(" > full tree option changed since last opening directory.\n");
					textAreaLog.append(" > Reopening it now.\n");
					loadTree();
				}
				fixDate = fixDateCheckBox.isSelected();
				// Reapplies the settings, which also reads and clamps the Custom fields just
				// before the run.
				settingsComboBox_itemStateChanged();

				defineOutPath();
				File outDir = new File(dirOutputParentPath);
				// The parent is created first because mkdir makes one level. With a target of 0 no
				// copies are written, so no directories are made.
				if (!outDir.exists() && (targetPics > 0))
					outDir.mkdir();
				outDir = new File(dirOutputPath);
				if (!outDir.exists() && (targetPics > 0))
					outDir.mkdir();

				// The counters are reset before the first tick so the run starts at entry 0.
				status = STATUS_LOAD;
				resetFilesCounters();
				statusLabel.setText(" running.");
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Example: "/p/a" gives prefix "/p/", name "a", and in flat mode the path "/p/a/".
	 */
	private void defineInPath() {
		dirSelectedPath = dirSelected.getAbsolutePath();
		dirSelectedPathPrefix = dirSelectedPath.substring(0, dirSelectedPath.length() - dirSelected.getName().length());
		dirSelectedName = dirSelected.getName();
		if (!treeMode)
			dirSelectedPath += java.io.File.separatorChar;
	}

	/**
	 * Flat mode example: "/p/a/" plus "00 - mail/". Tree mode example: parent "/p/00 - mail",
	 * output "/p/00 - mail/a", so the tree is mirrored beside the selected directory.
	 */
	private void defineOutPath() {

		if (dirSelected == null)
			return;
		if (!treeMode) {
			dirOutputPath = dirSelectedPath + dirNameResizeDir + File.separatorChar;
		} else {
			String dirSelectedParentPath = dirSelected.getParentFile().getAbsolutePath();
			dirOutputParentPath = dirSelectedParentPath + File.separatorChar + dirNameResizeDir;
			dirOutputPath = dirSelectedParentPath + File.separatorChar + dirNameResizeDir + File.separatorChar
					+ dirSelectedName;
		}
	}

	// settings
	void settingsComboBox_itemStateChanged() {
		// Sets the pixel target, quality, directory name and metadata choice from the selected
		// preset, or from the fields for Custom, then logs them.
		int selectedSettings = settingsComboBox.getSelectedIndex();
		treeMode = treeModeCheckBox.isSelected();
		// Index 3 is Start in the toolbar arrays.
		JButton jButtonStart = uButtonToolbar[3];
		switch (selectedSettings) {
		case 0: // mail
			jButtonStart.setIcon(iconStartMail);
			targetPics = 700000;
			targetQuality = 0.6f;
			dirNameResizeDir = "00 - mail";
			resDirNameField.setText(dirNameResizeDir);
			removeMetadata = true;
			metaDataCheckBox.setSelected(false);
			break;
		case 1: // screen
			jButtonStart.setIcon(iconStartScreen);
			targetPics = 1300000;
			targetQuality = 0.7f;
			dirNameResizeDir = "00 - small";
			resDirNameField.setText(dirNameResizeDir);
			removeMetadata = false;
			metaDataCheckBox.setSelected(true);
			break;
		case 2: // thumbs
			jButtonStart.setIcon(iconStartThumbs);
			targetPics = 100000;
			targetQuality = 0.5f;
			dirNameResizeDir = "00 - thumbs";
			resDirNameField.setText(dirNameResizeDir);
			removeMetadata = true;
			metaDataCheckBox.setSelected(false);
			break;
		case 3: // custom
			jButtonStart.setIcon(iconStartCustom);
			// adapt to invalid values
			try {
				targetPics = Integer.parseInt(picsField.getText().trim());
			} catch (Exception e) {
				targetPics = 0;
			}
			// Example: 500 becomes 1000, and 20000000 becomes 10000000. 0 stays 0 and means no
			// resizing.
			if ((targetPics < 1000) && (targetPics > 0))
				targetPics = 1000;
			else if (targetPics > 10000000)
				targetPics = 10000000;

			try {
				targetQuality = Float.parseFloat(qualityField.getText().trim());
			} catch (Exception e) {
				targetQuality = 0.0f;
			}
			// 0.0 and below, and unreadable text, give 0.0: no quality is set, so the writer keeps
			// the original's tables when the metadata is copied, else its default.
			// Values above 0 and below 0.1 become 0.1. "1.5" becomes 0.999.
			if (targetQuality <= 0.0f)
				targetQuality = 0.0f;
			else if (targetQuality < 0.1f)
				targetQuality = 0.1f;
			else if (targetQuality > 0.999f)
				targetQuality = 0.999f;
			removeMetadata = !metaDataCheckBox.isSelected();
			break;
		}
		// Presets set the field just above, so this yields the preset name for them and the typed
		// name, trimmed, for Custom, or the mail default when that is empty.
		dirNameResizeDir = resDirNameField.getText().trim();
		if (dirNameResizeDir.isEmpty())
			dirNameResizeDir = DIR_DEFAULT_MAIL;
		defineOutPath();
		textAreaLog.append(" > parameters for resizing run.\n");
		textAreaLog.append("     > target pixel size: " + Integer.toString(targetPics) + "\n");
		textAreaLog.append("     > target quality: " + Float.toString(targetQuality) + "\n");
		if (fixDate)
			textAreaLog.append(
					"     > last modified file time stamp will be set to image creation date found in meta data\n");
		textAreaLog.append("     > input: " + dirSelectedPath + "\n");
		textAreaLog.append("     > output: " + dirOutputPath + "\n");
		if (removeMetadata)
			textAreaLog.append("     > metadata removed.\n");
		else
			textAreaLog.append("     > metadata kept.\n");
		if (treeMode)
			textAreaLog.append("     > full tree processed.\n");
		else
			textAreaLog.append("     > processing top directory only, no subdirectories.\n");

		// update - selection changed or parameter modified.
		qualityField.setText(" " + Float.toString(targetQuality));
		// Both fields show the values actually used, with a leading space like their initial text.
		picsField.setText(" " + Integer.toString(targetPics));
	}

}
