package org.garnomex.c.jack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.FileArchive;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The central Jack instance is handed to all classes. It collects central
 * functions including the sys out collector and the configuration updater.
 */
public class Jack {

	/**
	 * Colour palettes of the jack with 12 variations each, ranging from black
	 * (index 0) to white (index 11). The variations can be accessed using an index
	 * in range [0;11].
	 */
	public static final int[] COLOR_RED = new int[] { -16777216, -13303808, -11206656, -10155510, -7463651,
			-6082255, -3114629, -5025712, -3378831, -1728352, -10024, -1 };

	/**
	 * Every palette has the same 12-entry layout, so one index in [0;11] picks the same shade step
	 * in each colour.
	 */
	public static final int[] COLOR_GREEN = new int[] { -16777216, -16412667, -16108790, -15708912, -15374571,
			-14188249, -13723602, -12602561, -11285165, -9968281, -3342388, -1 };

	public static final int[] COLOR_BLUE = new int[] { -16777216, -16316647, -15592910, -14737588, -13750681,
			-12566402, -11184743, -9803086, -7697716, -6184475, -4210689, -1 };

	public static final int[] COLOR_TFYH = new int[] { -16777216, -16115431, -15781326, -15774644, -16095385,
			-16744320, -15754855, -14437710, -12661556, -10688794, -8323073, -1 };

	public static final int[] COLOR_YELLOW = new int[] { -16777216, -15132415, -13421819, -11711220, -10000620,
			-8290016, -6710994, -5000385, -3355566, -1710744, -128, -1 };

	public static final int[] COLOR_GRAY = new int[] { -16777216, -15329770, -13684945, -12237499, -10724260,
			-9211021, -7763575, -6118750, -4671304, -3158065, -1710619, -1 };

	public static final HashMap<String, Integer> keyCodes = new HashMap<String, Integer>();
	static {
		// key names mapped to their AWT key codes
		keyCodes.put("undefined", 65535);
		// These entries hold AWT key event ids and key locations, not key codes. Values repeat
		// (400 and 402 appear twice, and 108 is shared by "separater" and "separator"), so a
		// reverse lookup from value to name is ambiguous.
		keyCodes.put("first", 400);
		keyCodes.put("last", 402);
		keyCodes.put("location_left", 2);
		keyCodes.put("location_numpad", 4);
		keyCodes.put("location_right", 3);
		keyCodes.put("location_standard", 1);
		keyCodes.put("location_unknown", 0);
		keyCodes.put("pressed", 401);
		keyCodes.put("released", 402);
		keyCodes.put("typed", 400);
		keyCodes.put("0", 48);
		keyCodes.put("1", 49);
		keyCodes.put("2", 50);
		keyCodes.put("3", 51);
		keyCodes.put("4", 52);
		keyCodes.put("5", 53);
		keyCodes.put("6", 54);
		keyCodes.put("7", 55);
		keyCodes.put("8", 56);
		keyCodes.put("9", 57);
		keyCodes.put("a", 65);
		keyCodes.put("accept", 30);
		keyCodes.put("add", 107);
		keyCodes.put("again", 65481);
		keyCodes.put("all_candidates", 256);
		keyCodes.put("alphanumeric", 240);
		keyCodes.put("alt", 18);
		keyCodes.put("alt_graph", 65406);
		keyCodes.put("ampersand", 150);
		keyCodes.put("asterisk", 151);
		keyCodes.put("at", 512);
		keyCodes.put("b", 66);
		keyCodes.put("back_quote", 192);
		keyCodes.put("back_slash", 92);
		keyCodes.put("back_space", 8);
		keyCodes.put("begin", 65368);
		keyCodes.put("braceleft", 161);
		keyCodes.put("braceright", 162);
		keyCodes.put("c", 67);
		keyCodes.put("cancel", 3);
		keyCodes.put("caps_lock", 20);
		keyCodes.put("circumflex", 514);
		keyCodes.put("clear", 12);
		keyCodes.put("close_bracket", 93);
		keyCodes.put("code_input", 258);
		keyCodes.put("colon", 513);
		keyCodes.put("comma", 44);
		keyCodes.put("compose", 65312);
		keyCodes.put("context_menu", 525);
		keyCodes.put("control", 17);
		keyCodes.put("convert", 28);
		keyCodes.put("copy", 65485);
		keyCodes.put("cut", 65489);
		keyCodes.put("d", 68);
		keyCodes.put("dead_abovedot", 134);
		keyCodes.put("dead_abovering", 136);
		keyCodes.put("dead_acute", 129);
		keyCodes.put("dead_breve", 133);
		keyCodes.put("dead_caron", 138);
		keyCodes.put("dead_cedilla", 139);
		keyCodes.put("dead_circumflex", 130);
		keyCodes.put("dead_diaeresis", 135);
		keyCodes.put("dead_doubleacute", 137);
		keyCodes.put("dead_grave", 128);
		keyCodes.put("dead_iota", 141);
		keyCodes.put("dead_macron", 132);
		keyCodes.put("dead_ogonek", 140);
		keyCodes.put("dead_semivoiced_sound", 143);
		keyCodes.put("dead_tilde", 131);
		keyCodes.put("dead_voiced_sound", 142);
		keyCodes.put("decimal", 110);
		keyCodes.put("delete", 127);
		keyCodes.put("divide", 111);
		keyCodes.put("dollar", 515);
		keyCodes.put("down", 40);
		keyCodes.put("e", 69);
		keyCodes.put("end", 35);
		keyCodes.put("enter", 10);
		keyCodes.put("equals", 61);
		keyCodes.put("escape", 27);
		keyCodes.put("euro_sign", 516);
		keyCodes.put("exclamation_mark", 517);
		keyCodes.put("f", 70);
		keyCodes.put("f1", 112);
		keyCodes.put("f10", 121);
		keyCodes.put("f11", 122);
		keyCodes.put("f12", 123);
		keyCodes.put("f13", 61440);
		keyCodes.put("f14", 61441);
		keyCodes.put("f15", 61442);
		keyCodes.put("f16", 61443);
		keyCodes.put("f17", 61444);
		keyCodes.put("f18", 61445);
		keyCodes.put("f19", 61446);
		keyCodes.put("f2", 113);
		keyCodes.put("f20", 61447);
		keyCodes.put("f21", 61448);
		keyCodes.put("f22", 61449);
		keyCodes.put("f23", 61450);
		keyCodes.put("f24", 61451);
		keyCodes.put("f3", 114);
		keyCodes.put("f4", 115);
		keyCodes.put("f5", 116);
		keyCodes.put("f6", 117);
		keyCodes.put("f7", 118);
		keyCodes.put("f8", 119);
		keyCodes.put("f9", 120);
		keyCodes.put("final", 24);
		keyCodes.put("find", 65488);
		keyCodes.put("full_width", 243);
		keyCodes.put("g", 71);
		keyCodes.put("greater", 160);
		keyCodes.put("h", 72);
		keyCodes.put("half_width", 244);
		keyCodes.put("help", 156);
		keyCodes.put("hiragana", 242);
		keyCodes.put("home", 36);
		keyCodes.put("i", 73);
		keyCodes.put("input_method_on_off", 263);
		keyCodes.put("insert", 155);
		keyCodes.put("inverted_exclamation_mark", 518);
		keyCodes.put("j", 74);
		keyCodes.put("japanese_hiragana", 260);
		keyCodes.put("japanese_katakana", 259);
		keyCodes.put("japanese_roman", 261);
		keyCodes.put("k", 75);
		keyCodes.put("kana", 21);
		keyCodes.put("kana_lock", 262);
		keyCodes.put("kanji", 25);
		keyCodes.put("katakana", 241);
		keyCodes.put("kp_down", 225);
		keyCodes.put("kp_left", 226);
		keyCodes.put("kp_right", 227);
		keyCodes.put("kp_up", 224);
		keyCodes.put("l", 76);
		keyCodes.put("left", 37);
		keyCodes.put("left_parenthesis", 519);
		keyCodes.put("less", 153);
		keyCodes.put("m", 77);
		keyCodes.put("meta", 157);
		keyCodes.put("minus", 45);
		keyCodes.put("modechange", 31);
		keyCodes.put("multiply", 106);
		keyCodes.put("n", 78);
		keyCodes.put("nonconvert", 29);
		keyCodes.put("num_lock", 144);
		keyCodes.put("number_sign", 520);
		keyCodes.put("numpad0", 96);
		keyCodes.put("numpad1", 97);
		keyCodes.put("numpad2", 98);
		keyCodes.put("numpad3", 99);
		keyCodes.put("numpad4", 100);
		keyCodes.put("numpad5", 101);
		keyCodes.put("numpad6", 102);
		keyCodes.put("numpad7", 103);
		keyCodes.put("numpad8", 104);
		keyCodes.put("numpad9", 105);
		keyCodes.put("o", 79);
		keyCodes.put("open_bracket", 91);
		keyCodes.put("p", 80);
		keyCodes.put("page_down", 34);
		keyCodes.put("page_up", 33);
		keyCodes.put("paste", 65487);
		keyCodes.put("pause", 19);
		keyCodes.put("period", 46);
		keyCodes.put("plus", 521);
		keyCodes.put("previous_candidate", 257);
		keyCodes.put("printscreen", 154);
		keyCodes.put("props", 65482);
		keyCodes.put("q", 81);
		keyCodes.put("quote", 222);
		keyCodes.put("quotedbl", 152);
		keyCodes.put("r", 82);
		keyCodes.put("right", 39);
		keyCodes.put("right_parenthesis", 522);
		keyCodes.put("roman_characters", 245);
		keyCodes.put("s", 83);
		keyCodes.put("scroll_lock", 145);
		keyCodes.put("semicolon", 59);
		keyCodes.put("separater", 108);
		keyCodes.put("separator", 108);
		keyCodes.put("shift", 16);
		keyCodes.put("slash", 47);
		keyCodes.put("space", 32);
		keyCodes.put("stop", 65480);
		keyCodes.put("subtract", 109);
		keyCodes.put("t", 84);
		keyCodes.put("tab", 9);
		keyCodes.put("u", 85);
		keyCodes.put("undefined", 0);
		keyCodes.put("underscore", 523);
		keyCodes.put("undo", 65483);
		keyCodes.put("up", 38);
		keyCodes.put("v", 86);
		keyCodes.put("w", 87);
		keyCodes.put("windows", 524);
		keyCodes.put("x", 88);
		keyCodes.put("y", 89);
		keyCodes.put("z", 90);
	}

	/* HTML tags for highlighting keywords, comments and invalid text */
	public static final String HETO_KEYWORD_RUN = "<font color=\"#006060\"><b>";
	public static final String HETO_COMMENT = "<font color=\"#A000A0\"><i>";
	public static final String HETO_INVALID = "<font color=\"#C00000\"><b>";
	public static final String HETC_KEYWORD = "</b></font>";
	public static final String HETC_COMMENT = "</i></font>";

	/*
	 * no logging
	 */
	public static final int SYS_OUT_NONE = 0;
	/*
	 * for only the fatal sysouts
	 */
	public static final int SYS_OUT_FATAL = 1;
	/*
	 * for info outputs
	 */
	public static final int SYS_OUT_INFO = 2;
	/*
	 * for even more detailed outputs
	 */
	public static final int SYS_OUT_DEBUG = 3;

	/* Codes for the detected operating system */
	public static final int OS_TYPE_UNKNOWN = 0;
	public static final int OS_TYPE_UNIX = 1;
	public static final int OS_TYPE_WINDOWS = 2;
	public static final int OS_TYPE_MAC = 3;
	public static final int OS_TYPE_SOLARIS = 4;

	/**
	 * Highest sys out mode that is still logged and printed.
	 */
	private static final int DEBUG_LEVEL = SYS_OUT_NONE;

	// *************************************************************************

	public static String creationKeysetStr(ItemFactory.Item item, Object configuration) {
		String ret = "";
		@SuppressWarnings("unchecked")
		HashMap<String, Object> c = (HashMap<String, Object>) configuration;
		// HashMap iteration order is unspecified, so the key lines may come out in any order.
		Set<String> keySet = c.keySet();
		for (String key : keySet) {
			// A null value is printed as an empty string, as in "key: ".
			String keyStr = (c.get(key) == null) ? "" : c.get(key).toString();
			ret += key + ": " + keyStr + "\n";
		}
		// An empty map gets its own message. Otherwise the trailing newline of the last line is
		// cut, so {a=1} gives "Key set for creation of: <id>\nKeyset:\na: 1".
		if (ret.isEmpty())
			return "Empty bundle for creation of: " + item.getEnumId();
		else
			return "Key set for creation of: " + item.getEnumId() + "\nKeyset:\n"
					+ ret.substring(0, ret.length() - 1);
	}

	/**
	 * Used to detect the operating system the application seems to run on. NIX is
	 * used for the "unix-line", i.e. different kind of unixes.
	 * 
	 * @return the detected operating system as a code.
	 */
	public static int detectedOS() {
		// The name is lower-cased so every check below matches regardless of case. The first
		// matching branch wins, so the unix checks take precedence over the later ones.
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
			return OS_TYPE_UNIX;
		} else if (OS.contains("win"))
			return OS_TYPE_WINDOWS;
		else if (OS.contains("mac"))
			return OS_TYPE_MAC;
		else if (OS.contains("sunos"))
			return OS_TYPE_SOLARIS;
		else
			return OS_TYPE_UNKNOWN;
	}

	/**
	 * Arguments are read as key, value pairs; for example bundle("a", 1, "b", 2) gives {a=1, b=2}.
	 * An odd count silently drops the last argument. A non-String key throws ClassCastException. A
	 * repeated key keeps its last value.
	 */
	public static HashMap<String, Object> bundle(Object... keysAndValues) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length / 2; i++) {
			ret.put((String) keysAndValues[2 * i], keysAndValues[2 * i + 1]);
		}
		return ret;
	}

	// *****collection of console messages
	private final ArrayList<String> sysOutInfo = new ArrayList<String>();
	private final ArrayList<String> sysOutDebug = new ArrayList<String>();
	private final ArrayList<String> sysOutFatal = new ArrayList<String>();

	/**
	 * List of root handles established during execution.
	 */
	private final ArrayList<CfgHandle> rootHandles = new ArrayList<CfgHandle>();

	/**
	 * Central instance for monitoring all read, write or sync accesses through
	 * contained handles and map to configuration items.
	 */
	private final CfgUpdater cfgUpdater;

	/**
	 * Default constructor for creating a central Jack. Starts the configuration
	 * updater in its own thread.
	 */
	public Jack() {
		// The updater is built with a reference to this Jack and runs in its own thread from the
		// moment the constructor returns.
		cfgUpdater = new CfgUpdater(this);
		Thread updateThread = new Thread(cfgUpdater);
		updateThread.start();
	}

	/**
	 * Output function to collect messages within the log lists and print them to
	 * System.out. Messages with a mode above the debug level are dropped. Use
	 * SYS_OUT_FATAL, SYS_OUT_INFO or SYS_OUT_DEBUG to mark the message.
	 * 
	 * @param message to output
	 * @param mode    of the message/output defines the debug level
	 */
	public void sysOut(String message, int mode) {
		// With DEBUG_LEVEL at SYS_OUT_NONE, every mode from 1 to 3 returns here. Raising it to
		// SYS_OUT_INFO would collect and print fatal and info messages.
		if (mode > DEBUG_LEVEL)
			return;
		if (mode == SYS_OUT_FATAL)
			sysOutFatal.add(message);
		else if (mode == SYS_OUT_INFO)
			sysOutInfo.add(message);
		else if (mode == SYS_OUT_DEBUG) {
			sysOutDebug.add(message);
		}
		// SYS_OUT_NONE is never printed. A negative mode passes the level check and is printed,
		// but it is stored in no list.
		if (mode != SYS_OUT_NONE)
			System.out.println(message);
	}

	/**
	 * Writes the content of the info, fatal and debug sysout lists to files named
	 * by the given path with the extensions .log, .logFatal and .logDebug.
	 * 
	 * @param filePath path and base name of the log files
	 */
	public void dumpLog(String filePath) {
		// The info list goes to the plain .log file. The lists are never cleared, so each dump
		// repeats all earlier messages.
		TextResource.setContents(new File(filePath + ".log"), sysOutInfo, false);
		TextResource.setContents(new File(filePath + ".logFatal"), sysOutFatal, false);
		TextResource.setContents(new File(filePath + ".logDebug"), sysOutDebug, false);
	}

	/**
	 * Every entry is followed by a newline, including the last one. An empty list gives "".
	 */
	private String arrayListToString(ArrayList<String> list) {
		StringBuilder ret = new StringBuilder();
		for (String s : list)
			ret.append(s + "\n");
		return ret.toString();
	}

	/**
	 * Archive entry names differ from the file suffixes used by the other dumpLog, for example
	 * "logFatals.txt" against ".logFatal".
	 */
	public void dumpLog(FileArchive fa) {
		fa.putContent(fa.getIndexFor("logStatus.txt"), arrayListToString(sysOutInfo));
		fa.putContent(fa.getIndexFor("logDebug.txt"), arrayListToString(sysOutDebug));
		fa.putContent(fa.getIndexFor("logFatals.txt"), arrayListToString(sysOutFatal));
	}

	/**
	 * Storage field for a context.
	 */
	private Object context;

	/**
	 * Context getter.
	 * 
	 * @return the currently set context.
	 */
	public Object getContext() {
		return context;
	}

	/**
	 * Context setter.
	 * 
	 * @param context the context to set.
	 */
	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Get a new CfgHandle that has its own, new Configuration and register it as
	 * root handle of this Jack. A warning is printed each time the count of root
	 * handles reaches a multiple of 100.
	 * 
	 * @param name of the root configuration
	 * @param type of the item to store locally.
	 * @return configuration root handle for accessing the configuration
	 *         CfgHandleItems.
	 */
	public CfgHandle getCfgRootHandle(String name, ItemFactory.Item type) {
		CfgHandle newRootHandle = new CfgHandle(name, type.getDefaultDefinition(), this);
		rootHandles.add(newRootHandle);
		// This is true when the size is a multiple of 100. For 200, 100 * (200 / 100) = 200 warns;
		// for 150, 100 * 1 = 100 does not. The add comes first, so the size is at least 1 and 0
		// never triggers.
		if (rootHandles.size() == 100 * (rootHandles.size() / 100))
			System.out.println("$ Warning: count of rooted configurations now: " + rootHandles.size());
		return newRootHandle;
	}

	/**
	 * Remove a CfgHandle from the internal list of root handles.
	 * 
	 * @param cfgHandleToRemove a CfgHandle
	 * @return success of removing. May fail if the handle is not rooted in this Jack
	 *         or if it has been removed already before.
	 */
	public boolean removeCfgRootHandle(CfgHandle cfgHandleToRemove) {
		// ArrayList.remove(Object) matches by equals and removes only the first occurrence.
		return rootHandles.remove(cfgHandleToRemove);
	}

	/**
	 * Builds a new Cfg Item using a new, unregistered CfgHandle.
	 * 
	 * @param itemType of the item to create a new instance for.
	 * @return the configured item, or null if the item type is no configuration
	 *         item type.
	 */
	public CfgItem getCfgRootItem(ItemFactory.Item itemType) {
		// Non-configuration types return null before any handle is built.
		if (!(itemType.getSet().isCfgItemType()))
			return null;
		// Unlike getCfgRootHandle, this handle is not added to rootHandles, and the list count is
		// unaffected.
		CfgHandle handle = new CfgHandle(ItemFactory.getTypeName(itemType.getEnumId()),
				itemType.getDefaultDefinition(), this);
		return handle.getConfiguredItem();
	}

	/**
	 * @return the central configuration updater.
	 */
	public CfgUpdater updater() {
		return cfgUpdater;
	}

	// ****************************************************************** User *
	/**
	 * Helper class to hold the content of the different user relevant
	 * configurations.
	 */
	public static class User {

		/**
		 * PARAMETERS, PARAMETER_DATATYPES and PARAMETER_DEFAULTS are parallel arrays indexed
		 * together. They must keep the same length (12) and order, because params is sized from
		 * PARAMETERS alone.
		 */
		public static final String[] PARAMETERS = { "UserName", "UserHome", "UserDir", "UserID", "UserPosition",
				"UserCfg", "Firstname", "Name", "Gender", "Email", "BornIn", "Birthday" };
		public static final String[] PARAMETER_DATATYPES = { "string", "string", "string", "integer", "integer",
				"string", "string", "string", "integer", "string", "string", "date" };
		final static String[] PARAMETER_DEFAULTS = { "anonymous", "/johnny", "/johnny", "0",
				"0", "", "John", "Doe", "0", "john.doe@nowhere.org", "nowhere", "1900-01-01" };

		private final TypeDoublet[] params;

		/**
		 * Standard constructor fills all fields with defaults, except those that are
		 * usual provided in the System properties.
		 */
		public User() {
			// Defaults are parsed into their declared types first. The three system properties
			// below then overwrite the name, dir and home defaults through put.
			params = new TypeDoublet[PARAMETERS.length];
			for (int i = 0; i < params.length; i++) {
				DataType dt = DataType.getType(PARAMETER_DATATYPES[i]);
				Object value = UFormatter.parse(PARAMETER_DEFAULTS[i], dt);
				params[i] = new TypeDoublet(dt, value);
			}
			put("UserName", System.getProperty("user.name"));
			put("UserDir", System.getProperty("user.dir"));
			put("UserHome", System.getProperty("user.home"));
		}

		/**
		 * Lookup ignores case and returns the stored TypeDoublet instance, not a copy, so changes
		 * made through it change this User. An unknown key gives null.
		 */
		public TypeDoublet getValue(String key) {
			int i = 0;
			for (String k : PARAMETERS) {
				if (k.equalsIgnoreCase(key))
					return params[i];
				i++;
			}
			return null;
		}

		/**
		 * Same case-insensitive lookup as getValue, but the value is formatted as text. An unknown
		 * key gives null.
		 */
		public String getValueString(String key) {
			int i = 0;
			for (String k : PARAMETERS) {
				if (k.equalsIgnoreCase(key))
					return UFormatter.format(params[i]);
				i++;
			}
			return null;
		}

		/**
		 * The value is parsed into the parameter's declared type. An unknown key is ignored
		 * without notice.
		 */
		public void put(String key, String value) {
			int i = 0;
			for (String k : PARAMETERS) {
				if (k.equalsIgnoreCase(key)) {
					params[i].o(UFormatter.parse(value, params[i].t()));
					return;
				}
				i++;
			}
		}

		public String toString() {
			// "userID" and "userName" match "UserID" and "UserName" because lookup ignores case.
			return "Jack.User. ID:" + getValueString("userID") + ", username: " + getValueString("userName");
		}
	}

	public enum GuiItem implements ItemFactory.AbstractItem {
		UI_CALLBACK, BUTTON, AUTO_TEXT_COMPLETE, CFG_CUT_N_PASTE_BAR, CFG_RECORD_EDIT_LIST, CFG_RECORD_SELECTOR, EVENT,
		IMAGE, IMAGE_PANEL, NODE, TREE;

		@Override
		public String getEnumId() {
			// The id is built from the constant name, so CFG_CUT_N_PASTE_BAR gives
			// "GuiItem.cfg_cut_n_paste_bar". Renaming a constant changes its id.
			return "GuiItem." + this.name().toLowerCase();
		}
	}

	/**
	 * The functional interface defines the creator method for arbitrary item
	 * creators.
	 */
	public interface ItemCreator {
		/**
		 * This is the single abstract method, so a lambda can serve as an ItemCreator.
		 */
		Object getNewItem(Object uxItem);
	}

}
