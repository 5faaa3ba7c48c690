package org.garnomex.sicherDat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.Timer;

import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uUtils.ResFactory;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UButton;
import org.garnomex.j.uUtils.InfoWindow;
import org.garnomex.j.uUtils.SplashWindow;

/**
 * Main window. A Swing timer advances the backup runner one step per tick.
 */
class SDgui extends JFrame implements EventParent {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 492289638723L;
	static final int TICKS_TO_WAIT_BACKGROUND = 5;
	private static final int TICK_DELAY = 20;
	private static final int TICK_DELAY_IDLE = 200;
	static final String RUN_MODE_BACKGROUND = "bg";
	static final String RUN_MODE_BACKGROUND_HIDDEN = "bh";
	static final String RUN_MODE_SPEED = "sp";
	static final int RUN_MODE_ID_BACKGROUND = 0;
	static final int RUN_MODE_ID_BACKGROUND_HIDDEN = 1;
	static final int RUN_MODE_ID_SPEED = 2;
	private static final String CONFIG_FILE_NAME = "sicherDat.cfg";
	static final String LOG_FILE_NAME = "sicherDat.txt";
	private static final String SKIPPED_LINKS_FILE_NAME = "sicherDat.lnk";

	// initialized by constructor parameters.
	private final String titleStr;
	private String[] args;
	// toolbar buttons
	private final JToolBar jToolBar = new JToolBar();

	private final String[] toolbarResources = { "open", "forward", "root", "cancel_red", "info" };
	private final String[] toolbarLabels = { "Open", "Start", "Background", "Abort", "Help" };
	private final String[] toolbarHints = { "open sicherDat configuration and path", "start fast backup",
			"start background back, slowed down by a factor of appr. 5", "Abort backup.",
			"Show tool information and help text." };

	private final int BUTTON_COUNT = toolbarResources.length;
	private final UButton uButtonToolbar[] = new UButton[BUTTON_COUNT];

	// other items on the GUI
	private final BorderLayout borderLayoutContentPane = new BorderLayout();
	private ULog log;
	
	private Vector<String> skippedLinksList;

	// data members
	boolean fullSpeedThreadRunning;
	private int ticksRun = 0;
	private File cfgFile;
	private String bakRootPath;
	int runMode;
	private int slicesShown = 0;
	private boolean lastMsg1wasPercentage = false;

	private final String[] msg = { "", "", "" };
	private final ActionListener mainListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent timeOutEvt) {
			// Ticks do nothing while the full-speed thread runs, so the runner is then stepped
			// only by that thread.
			if (!fullSpeedThreadRunning) {
				runStep();
			}
		}
	};
	/**
	 * The delay of 10 is replaced by TICK_DELAY in init before the timer starts.
	 */
	private final Timer mainTimer = new Timer(10, mainListener);
	private SDrun runner;
	private Translator t;

	/**
	 * Constructor
	 * 
	 * @param icon
	 * @param argsS
	 */
	SDgui(ImageIcon icon, String[] argsS) {
		String versionStr = "v1.8";
		titleStr = "sicherDat " + versionStr;
		try {
			String splashText = "<html><h1>sicherDat</h1><p>" + versionStr + ResFactory.versionDateSuffix()
					+ "<br>&copy;Acme Works, 2013</p>";
			Image splashImage = (BufferedImage) ResFactory
					.getAppIcon(this, "img/splash", 128, JackJ.jack).getImage();
			SplashWindow splash = new SplashWindow(splashImage, splashText, 3000);
			Thread thread = new Thread(splash);
			thread.start();
			setTitle(titleStr);
			setIconImage(icon.getImage());
			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			// args override the default.
			String argsDef = ResFactory.getAppText(this, "txt/args.default.txt", "UTF-8");
			// Command-line arguments win. The default lines are used only when no arguments are
			// given and the resource exists.
			if ((argsS.length > 0) | (argsDef == null))
				this.args = argsS;
			else
				this.args = argsDef.split("\n");
			init();
		} catch (Exception exception) {
			exception.printStackTrace();
			mainTimer.stop();
			throw new IllegalStateException("sicherDat startup failed", exception);
		}
	}

	/**
	 * Find an appropriate default config path which shall contain a matching
	 * configuration file. Check this at the root level of all mount points.
	 * Returns the first path with an existing config file.
	 * 
	 * @return the path of the config file's directory, or "" if none was found
	 */
	private static String getDefaultConfigPath() {
		// Returns the directory with a trailing separator. For example, d:\sicherDat.cfg gives
		// "d:\". A result of "" makes the caller resolve the file name against the working
		// directory.
		String searchPath = "";
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			// check all drives for windows
			for (char drive = 'c'; drive <= 'z'; drive++) {
				searchPath = drive + ":\\" + CONFIG_FILE_NAME;
				File searchFile = new File(searchPath);
				if (searchFile.exists())
					// matching file was found. Done.
					return searchPath.substring(0, searchPath.lastIndexOf("\\") + 1);
			}
		} else {
			// check all sub-directories of /mnt for linux.
			searchPath = "/mnt";
			File searchFile = new File(searchPath);
			String mntDir[] = searchFile.list();
			// list() returns null when /mnt is missing or unreadable.
			int mntDirC = mntDir == null ? 0 : mntDir.length;
			for (int i = 0; i < mntDirC; i++) {
				searchPath = "/mnt/" + mntDir[i] + "/" + CONFIG_FILE_NAME;
				searchFile = new File(searchPath);
				if (searchFile.exists())
					// matching file was found. Done.
					return searchPath.substring(0, searchPath.lastIndexOf("/") + 1);
			}
		}
		// no matching file was found, and no such path is available
		return "";
	}

	/**
	 * Initialize the entity and all it's items. Called by the constructor.
	 */
	private void init() {
		String cfgFilePath = "";
		bakRootPath = "";
		runMode = -1;
		// interpret those arguments.
		if (this.args.length > 0) {
			for (String arg : this.args) {
				// Arguments are name=value, and names are matched ignoring case.
				String nvp[] = arg.split("=");
				if (nvp[0].equalsIgnoreCase("cfg")) {
					cfgFilePath = nvp[1];
					// a leading '?' stands for an unknown drive letter: try all drives
					// until the configuration file is found.
					char drive = 'c';
					// The loop ends at the first existing file, because the path then no longer
					// starts with '?'. If no drive matches, the '?' stays.
					while ((cfgFilePath.indexOf('?') == 0) & (drive <= 'z')) {
						cfgFile = new File(drive + cfgFilePath.substring(1));
						if (cfgFile.exists()) {
							cfgFilePath = drive + cfgFilePath.substring(1);
						}
						drive++;
					}
				}
				// An unknown or absent mode leaves runMode at -1, and no backup starts
				// automatically.
				if (nvp[0].equalsIgnoreCase("mode")) {
					if (nvp[1].equalsIgnoreCase("bg"))
						runMode = RUN_MODE_ID_BACKGROUND;
					if (nvp[1].equalsIgnoreCase("bh"))
						runMode = RUN_MODE_ID_BACKGROUND_HIDDEN;
					if (nvp[1].equalsIgnoreCase("sp"))
						runMode = RUN_MODE_ID_SPEED;
				}
			}
		}
		// read configuration file.
		cfgFile = new File(cfgFilePath);
		if (cfgFile.canRead()) {
			// configuration file exists. Its absolute, normalized path gives the backup root a full
			// path and the file a parent to be written back to.
			cfgFile = cfgFile.getAbsoluteFile().toPath().normalize().toFile();
			cfgFilePath = cfgFile.getPath();
			bakRootPath = cfgFilePath.substring(0, cfgFilePath.lastIndexOf(File.separator) + 1);
			runner = new SDrun(bakRootPath, this);
			readConfig();
		} else {
			// use the default configuration file
			String defaultBakRootPath = getDefaultConfigPath();
			String defaultCfgFilePath = defaultBakRootPath + CONFIG_FILE_NAME;
			// The absolute file is taken because the default path may be "", and a file without
			// parent is not written back.
			cfgFile = new File(defaultCfgFilePath).getAbsoluteFile();
			defaultBakRootPath = cfgFile.getAbsolutePath();
			defaultBakRootPath = defaultBakRootPath.substring(0, defaultBakRootPath.lastIndexOf(File.separator) + 1);
			runner = new SDrun(defaultBakRootPath, this);
			
			if (cfgFile.exists()) {
				// read the existing default configuration
				readConfig();
			}
		}
		// if anything was wrong with the configuration file or no file was found, it
		// will have no sources. Then try to add one currently.
		if (runner.moreSourcesToSet())
			addSource();
		bakRootPath = runner.getBakRootPath();

		// create log
		log = new ULog();
		// The log lives under the runner's log root, which depends on the configuration read
		// above.
		log.initLog(runner.getLogRootPath() + LOG_FILE_NAME, "UTF-8");
		
		// from here on we can translate
		t = new Translator(this, runner.getLanguageID());
		runner.setLogger(t);
		
		StringBuilder x = new StringBuilder("#####################\n" + titleStr + "\n");
		for (int i = 0; i < args.length; i++) {
			x.append(t.m("Application called with argument #")).append(i).append(" = ").append(args[i]).append(".\n");
		}
		msg[0] = " idle.";
		msg[1] = x + "Config: " + cfgFile.getAbsolutePath() + "\n";
		msg[2] = "";
		log.add(msg, false, false);
		// build layout of JFrame
		getContentPane().setLayout(borderLayoutContentPane);
		this.setSize(new Dimension(760, 560));
		// Create interactive buttons
		for (int i = 0; i < BUTTON_COUNT; i++) {
			uButtonToolbar[i] = (UButton) ItemFactory.getInstance().getNewItem(Jack.bundle("eventParent", this,
					"iconName", toolbarResources[i], "labelText", toolbarLabels[i]), Jack.GuiItem.BUTTON);
			uButtonToolbar[i].setToolTipText(toolbarHints[i]);
			jToolBar.add(uButtonToolbar[i]);
		}
		getContentPane().add(jToolBar, BorderLayout.NORTH);
		getContentPane().add(log, BorderLayout.CENTER);
		// Close the window when the close 'X' is clicked
		addWindowListener(new GUI_windowAdapter(this));
		showConfig();
		// rewrite the configuration file
		TextResource.setContents(cfgFile, runner.getParameters(), false);

		// The timer must be running before a start, because each tick drives the next step.
		mainTimer.setDelay(TICK_DELAY);
		mainTimer.start();
		if (runMode == RUN_MODE_ID_BACKGROUND)
			runner.startBg();
		else if (runMode == RUN_MODE_ID_BACKGROUND_HIDDEN) {
			runner.startBg();
			this.setExtendedState(JFrame.ICONIFIED);
		} else if (runMode == RUN_MODE_ID_SPEED)
			runner.startFullSpeed();
	}

	private void readConfig() {
		String cfgStr = "";
		cfgStr = TextResource.getContents(cfgFile, null);
		if (cfgStr != null) {
			String cfgStrs[] = cfgStr.split("\n");
			for (String cfgStr1 : cfgStrs)
				runner.setParameter(cfgStr1);
		}
	}

	private void showConfig() {
		String x;
		try {
			x = "#####################\n" 
					+ t.m("Target path (all sources): ") + bakRootPath + "\n" + t.m("Log path: ") + log.getLogPath() + "\n"
					+ "#####################\n" + t.m("Configuration (from: ") + cfgFile.getAbsolutePath() + "):\n"
					+ runner.getParameters() + "#####################";
		} catch (Exception e) {
			x = "Show Config failed. Caught exception: " + e.getMessage() + "\n";
			if (t == null)
				x += "Translator t = null.\n";
			if (bakRootPath == null)
				x += "String bakRootPath = null.\n";
			else
				x += "bakRootPath = " + bakRootPath+ "\n";
			if (cfgFile == null)
				x += "File cfgFile = null.\n";
			if (runner == null)
				x += "SDrun runner = null.\n";
		}
		msg[0] = " idle.";
		msg[1] = x;
		msg[2] = "";
		log.add(msg, false, true);
	}

	private void addSource() {
		// choose directory to backup
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File source = fc.getSelectedFile();
			runner.setParameter("source=" + source.getAbsolutePath());
		}
		// rewrite the configuration file
		TextResource.setContents(cfgFile, runner.getParameters(), false);
	}

	void showMsg(String[] logMsg) {
		if (runner.isIdle()) {
			// Idle ticks slow to 200 ms. runStep sets 20 ms again when a run starts.
			mainTimer.setDelay(TICK_DELAY_IDLE);
			log.showIdleTime();
		} else {
			// Text starting with a space is a progress slice appended to the current line. After
			// 10 slices a new line begins, so 23 slices fill two full lines and part of a third.
			if (logMsg[1].indexOf(' ') == 0 & slicesShown < 10) {
				// short message. Append to last line.
				log.add(logMsg, false, false);
				lastMsg1wasPercentage = true;
				slicesShown++;
				if (slicesShown == 10) {
					log.newLineLogWindow();
					slicesShown = 0;
				}
			} else {
				// Message. New line after percentage shows.
				if (lastMsg1wasPercentage & logMsg[1].length() > 0) {
					log.newLineLogWindow();
					lastMsg1wasPercentage = false;
					slicesShown = 0;
				}
				log.add(logMsg, false, true);
				// save the skipped link.
				if (!logMsg[3].isEmpty()) 
					skippedLinksList.add(logMsg[3]);				
			}
		}
	}

	/**
	 * Opens, flushes and writes the log and the skipped links for the step that comes next. Called
	 * before each step, by runStep and by the full-speed thread.
	 */
	void writeLog() {
		// Each run gets a new log and an empty skipped-links list.
		if (runner.isStarting()) {
			log.initLog(runner.getLogRootPath() + LOG_FILE_NAME, "UTF-8");
			skippedLinksList = new Vector<String>();
			mainTimer.setDelay(TICK_DELAY);
		} else if (runner.isAtDelDirCompleted()) {
			log.flushLog();
		} else if (runner.isAtSourcesCompleted() || runner.isAtJobCompleted()) {
			// write log and lnk. The log stays open for the mail result and the next start message;
			// the next initLog closes it.
			log.flushLog();
			// The skipped links go to sicherDat.lnk next to the log.
			TextResource.setContents(
					new File(runner.getLogRootPath() + SKIPPED_LINKS_FILE_NAME), skippedLinksList, false);
		}
	}

	private void runStep() {
		this.ticksRun++;
		if (log == null)
			return;
		writeLog();
		showMsg(runner.next());
		// These actions happen only on tick 500, which is about 10 s at the 20 ms delay.
		if (this.ticksRun == 500 & runMode == RUN_MODE_ID_BACKGROUND)
			this.setExtendedState(JFrame.ICONIFIED);
		else if (this.ticksRun == 500 & runMode == RUN_MODE_ID_BACKGROUND_HIDDEN)
			this.setVisible(false);
		else if (this.ticksRun == 500 & runMode == RUN_MODE_ID_SPEED) {
			Thread runThread = new Thread(runner);
			runThread.start();
		}
	}

	/**
	 * The indices follow the order of toolbarResources: open, forward, root, cancel_red, info.
	 */
	private void buttonToolbar_mouseClicked(int indexButton) {
		msg[0] = "";
		switch (indexButton) {
		case 0: // addSource
			addSource();
			showConfig();
			break;
		case 1: // start full speed
			msg[1] = runner.startFullSpeed();
			runMode = RUN_MODE_ID_SPEED;
			msg[2] = msg[1];
			log.add(msg, true, true);
			break;
		case 2: // start background
			msg[1] = runner.startBg();
			runMode = RUN_MODE_ID_BACKGROUND;
			msg[2] = msg[1];
			log.add(msg, true, true);
			break;
		case 3: // abort
			msg[1] = runner.stop();
			msg[2] = msg[1];
			log.add(msg, true, true);
			break;
		case 4: // help
			showConfig();
			// The help text is chosen by language, for example txt/en.info.txt.
			String infTextResName = t.getLanguageID() + ".info.txt";
			InfoWindow infoFrame = new InfoWindow(this.getIconImage(), 
					titleStr, ResFactory.getAppText(this, "txt/" + infTextResName, "UTF-8"), JFrame.HIDE_ON_CLOSE);
			infoFrame.pack();
			infoFrame.setVisible(true);
			break;
		}
	}

	void this_windowClosing() {
		this.dispose();
		// The log is closed after the frame is disposed.
		log.closeLog();
	}

	@Override
	public void occurred(Object sender, UEventIF event) {
		// i ends up as the sender's position in uButtonToolbar, because it counts only the buttons
		// before it.
		int i = 0;
		for (UButton b : uButtonToolbar) {
			if (sender == b) {
				if (event.getType() == 1)
					buttonToolbar_mouseClicked(i);
			} else {
				i++;
			}
		}
	}

}
