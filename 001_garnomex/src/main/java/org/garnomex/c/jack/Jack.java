/*
 * Serves as a shared hub for applications built on the configuration items: it creates and
 * registers root configuration handles, and starts a background CfgUpdater thread as soon as an
 * instance is built. It collects log lines by severity into three lists, which can be written to
 * files or into a FileArchive. It keeps a deprecated queue of GuiMessage objects that GUI code
 * polls, where showGuiMessage and getGuiMessage add messages and getQueueMessage removes them.
 * Static helpers bundle key/value pairs into maps for item creation and describe such bundles.
 * Static tables hold graded color palettes, HTML highlighting tags and key codes by name.
 */
package org.garnomex.c.jack;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.FileArchive;
import org.garnomex.c.uUtils.TextResource;
import org.garnomex.c.uUtils.TypeDoublet;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Class Jack provides support for applications, as access to the configuration
 * of the user and to the root configuration handles. This includes also the
 * GUI-support, which is barely executed directly, because the messages
 * formatted by the jack are interpreted by the GUI code of the applications.
 */
public class Jack {

	/**
	 * Sets of twelve graded 32 bit ARGB colors, from black at index 0 to white at
	 * index 11.
	 */
	public final static int[] COLOR_RED = new int[] { -16777216, -13303808, -11206656, -10155510, -7463651,
			-6082255, -3114629, -5025712, -3378831, -1728352, -10024, -1 };

	/**
	 * Like COLOR_RED, each palette below has twelve entries that start at -16777216 and end at -1,
	 * so index 0 and index 11 hold the same black and white in every set.
	 */
	public final static int[] COLOR_GREEN = new int[] { -16777216, -16412667, -16108790, -15708912, -15374571,
			-14188249, -13723602, -12602561, -11285165, -9968281, -3342388, -1 };

	public final static int[] COLOR_BLUE = new int[] { -16777216, -16316647, -15592910, -14737588, -13750681,
			-12566402, -11184743, -9803086, -7697716, -6184475, -4210689, -1 };

	public final static int[] COLOR_TFYH = new int[] { -16777216, -16115431, -15781326, -15774644, -16095385,
			-16744320, -15754855, -14437710, -12661556, -10688794, -8323073, -1 };

	public final static int[] COLOR_YELLOW = new int[] { -16777216, -15132415, -13421819, -11711220, -10000620,
			-8290016, -6710994, -5000385, -3355566, -1710744, -128, -1 };

	public final static int[] COLOR_GRAY = new int[] { -16777216, -15329770, -13684945, -12237499, -10724260,
			-9211021, -7763575, -6118750, -4671304, -3158065, -1710619, -1 };

	/**
	 * The opening tags pair with the closing ones: both KEYWORD_RUN and INVALID open a font plus
	 * bold run, which HETC_KEYWORD closes, while HETO_COMMENT opens font plus italic, which
	 * HETC_COMMENT closes; mixing the pairs yields unbalanced HTML.
	 */
	public static final String HETO_KEYWORD_RUN = "<font color=\"#006060\"><b>";
	public static final String HETO_COMMENT = "<font color=\"#A000A0\"><i>";
	public static final String HETO_INVALID = "<font color=\"#C00000\"><b>";
	public static final String HETC_KEYWORD = "</b></font>";
	public static final String HETC_COMMENT = "</i></font>";

	/**
	 * Key codes by lower case name, with the values of java.awt.event.KeyEvent.
	 * The constants are compiled in, so there is no runtime dependency on awt.
	 */
	public static final HashMap<String, Integer> keyCodes = new HashMap<String, Integer>();
	static {
		// The key "undefined" is put here and again further down with VK_UNDEFINED; HashMap.put
		// replaces the value, so the map holds the later one.
		keyCodes.put("undefined", (int) KeyEvent.CHAR_UNDEFINED);
		keyCodes.put("first", KeyEvent.KEY_FIRST);
		keyCodes.put("last", KeyEvent.KEY_LAST);
		keyCodes.put("location_left", KeyEvent.KEY_LOCATION_LEFT);
		keyCodes.put("location_numpad", KeyEvent.KEY_LOCATION_NUMPAD);
		keyCodes.put("location_right", KeyEvent.KEY_LOCATION_RIGHT);
		keyCodes.put("location_standard", KeyEvent.KEY_LOCATION_STANDARD);
		keyCodes.put("location_unknown", KeyEvent.KEY_LOCATION_UNKNOWN);
		keyCodes.put("pressed", KeyEvent.KEY_PRESSED);
		keyCodes.put("released", KeyEvent.KEY_RELEASED);
		keyCodes.put("typed", KeyEvent.KEY_TYPED);
		keyCodes.put("0", KeyEvent.VK_0);
		keyCodes.put("1", KeyEvent.VK_1);
		keyCodes.put("2", KeyEvent.VK_2);
		keyCodes.put("3", KeyEvent.VK_3);
		keyCodes.put("4", KeyEvent.VK_4);
		keyCodes.put("5", KeyEvent.VK_5);
		keyCodes.put("6", KeyEvent.VK_6);
		keyCodes.put("7", KeyEvent.VK_7);
		keyCodes.put("8", KeyEvent.VK_8);
		keyCodes.put("9", KeyEvent.VK_9);
		keyCodes.put("a", KeyEvent.VK_A);
		keyCodes.put("accept", KeyEvent.VK_ACCEPT);
		keyCodes.put("add", KeyEvent.VK_ADD);
		keyCodes.put("again", KeyEvent.VK_AGAIN);
		keyCodes.put("all_candidates", KeyEvent.VK_ALL_CANDIDATES);
		keyCodes.put("alphanumeric", KeyEvent.VK_ALPHANUMERIC);
		keyCodes.put("alt", KeyEvent.VK_ALT);
		keyCodes.put("alt_graph", KeyEvent.VK_ALT_GRAPH);
		keyCodes.put("ampersand", KeyEvent.VK_AMPERSAND);
		keyCodes.put("asterisk", KeyEvent.VK_ASTERISK);
		keyCodes.put("at", KeyEvent.VK_AT);
		keyCodes.put("b", KeyEvent.VK_B);
		keyCodes.put("back_quote", KeyEvent.VK_BACK_QUOTE);
		keyCodes.put("back_slash", KeyEvent.VK_BACK_SLASH);
		keyCodes.put("back_space", KeyEvent.VK_BACK_SPACE);
		keyCodes.put("begin", KeyEvent.VK_BEGIN);
		keyCodes.put("braceleft", KeyEvent.VK_BRACELEFT);
		keyCodes.put("braceright", KeyEvent.VK_BRACERIGHT);
		keyCodes.put("c", KeyEvent.VK_C);
		keyCodes.put("cancel", KeyEvent.VK_CANCEL);
		keyCodes.put("caps_lock", KeyEvent.VK_CAPS_LOCK);
		keyCodes.put("circumflex", KeyEvent.VK_CIRCUMFLEX);
		keyCodes.put("clear", KeyEvent.VK_CLEAR);
		keyCodes.put("close_bracket", KeyEvent.VK_CLOSE_BRACKET);
		keyCodes.put("code_input", KeyEvent.VK_CODE_INPUT);
		keyCodes.put("colon", KeyEvent.VK_COLON);
		keyCodes.put("comma", KeyEvent.VK_COMMA);
		keyCodes.put("compose", KeyEvent.VK_COMPOSE);
		keyCodes.put("context_menu", KeyEvent.VK_CONTEXT_MENU);
		keyCodes.put("control", KeyEvent.VK_CONTROL);
		keyCodes.put("convert", KeyEvent.VK_CONVERT);
		keyCodes.put("copy", KeyEvent.VK_COPY);
		keyCodes.put("cut", KeyEvent.VK_CUT);
		keyCodes.put("d", KeyEvent.VK_D);
		keyCodes.put("dead_abovedot", KeyEvent.VK_DEAD_ABOVEDOT);
		keyCodes.put("dead_abovering", KeyEvent.VK_DEAD_ABOVERING);
		keyCodes.put("dead_acute", KeyEvent.VK_DEAD_ACUTE);
		keyCodes.put("dead_breve", KeyEvent.VK_DEAD_BREVE);
		keyCodes.put("dead_caron", KeyEvent.VK_DEAD_CARON);
		keyCodes.put("dead_cedilla", KeyEvent.VK_DEAD_CEDILLA);
		keyCodes.put("dead_circumflex", KeyEvent.VK_DEAD_CIRCUMFLEX);
		keyCodes.put("dead_diaeresis", KeyEvent.VK_DEAD_DIAERESIS);
		keyCodes.put("dead_doubleacute", KeyEvent.VK_DEAD_DOUBLEACUTE);
		keyCodes.put("dead_grave", KeyEvent.VK_DEAD_GRAVE);
		keyCodes.put("dead_iota", KeyEvent.VK_DEAD_IOTA);
		keyCodes.put("dead_macron", KeyEvent.VK_DEAD_MACRON);
		keyCodes.put("dead_ogonek", KeyEvent.VK_DEAD_OGONEK);
		keyCodes.put("dead_semivoiced_sound", KeyEvent.VK_DEAD_SEMIVOICED_SOUND);
		keyCodes.put("dead_tilde", KeyEvent.VK_DEAD_TILDE);
		keyCodes.put("dead_voiced_sound", KeyEvent.VK_DEAD_VOICED_SOUND);
		keyCodes.put("decimal", KeyEvent.VK_DECIMAL);
		keyCodes.put("delete", KeyEvent.VK_DELETE);
		keyCodes.put("divide", KeyEvent.VK_DIVIDE);
		keyCodes.put("dollar", KeyEvent.VK_DOLLAR);
		keyCodes.put("down", KeyEvent.VK_DOWN);
		keyCodes.put("e", KeyEvent.VK_E);
		keyCodes.put("end", KeyEvent.VK_END);
		keyCodes.put("enter", KeyEvent.VK_ENTER);
		keyCodes.put("equals", KeyEvent.VK_EQUALS);
		keyCodes.put("escape", KeyEvent.VK_ESCAPE);
		keyCodes.put("euro_sign", KeyEvent.VK_EURO_SIGN);
		keyCodes.put("exclamation_mark", KeyEvent.VK_EXCLAMATION_MARK);
		keyCodes.put("f", KeyEvent.VK_F);
		keyCodes.put("f1", KeyEvent.VK_F1);
		keyCodes.put("f10", KeyEvent.VK_F10);
		keyCodes.put("f11", KeyEvent.VK_F11);
		keyCodes.put("f12", KeyEvent.VK_F12);
		keyCodes.put("f13", KeyEvent.VK_F13);
		keyCodes.put("f14", KeyEvent.VK_F14);
		keyCodes.put("f15", KeyEvent.VK_F15);
		keyCodes.put("f16", KeyEvent.VK_F16);
		keyCodes.put("f17", KeyEvent.VK_F17);
		keyCodes.put("f18", KeyEvent.VK_F18);
		keyCodes.put("f19", KeyEvent.VK_F19);
		keyCodes.put("f2", KeyEvent.VK_F2);

		keyCodes.put("f20", KeyEvent.VK_F20);
		keyCodes.put("f21", KeyEvent.VK_F21);
		keyCodes.put("f22", KeyEvent.VK_F22);
		keyCodes.put("f23", KeyEvent.VK_F23);
		keyCodes.put("f24", KeyEvent.VK_F24);
		keyCodes.put("f3", KeyEvent.VK_F3);
		keyCodes.put("f4", KeyEvent.VK_F4);
		keyCodes.put("f5", KeyEvent.VK_F5);
		keyCodes.put("f6", KeyEvent.VK_F6);
		keyCodes.put("f7", KeyEvent.VK_F7);
		keyCodes.put("f8", KeyEvent.VK_F8);
		keyCodes.put("f9", KeyEvent.VK_F9);
		keyCodes.put("final", KeyEvent.VK_FINAL);
		keyCodes.put("find", KeyEvent.VK_FIND);
		keyCodes.put("full_width", KeyEvent.VK_FULL_WIDTH);
		keyCodes.put("g", KeyEvent.VK_G);
		keyCodes.put("greater", KeyEvent.VK_GREATER);
		keyCodes.put("h", KeyEvent.VK_H);
		keyCodes.put("half_width", KeyEvent.VK_HALF_WIDTH);
		keyCodes.put("help", KeyEvent.VK_HELP);
		keyCodes.put("hiragana", KeyEvent.VK_HIRAGANA);
		keyCodes.put("home", KeyEvent.VK_HOME);
		keyCodes.put("i", KeyEvent.VK_I);
		keyCodes.put("input_method_on_off", KeyEvent.VK_INPUT_METHOD_ON_OFF);
		keyCodes.put("insert", KeyEvent.VK_INSERT);
		keyCodes.put("inverted_exclamation_mark", KeyEvent.VK_INVERTED_EXCLAMATION_MARK);
		keyCodes.put("j", KeyEvent.VK_J);
		keyCodes.put("japanese_hiragana", KeyEvent.VK_JAPANESE_HIRAGANA);
		keyCodes.put("japanese_katakana", KeyEvent.VK_JAPANESE_KATAKANA);
		keyCodes.put("japanese_roman", KeyEvent.VK_JAPANESE_ROMAN);
		keyCodes.put("k", KeyEvent.VK_K);
		keyCodes.put("kana", KeyEvent.VK_KANA);
		keyCodes.put("kana_lock", KeyEvent.VK_KANA_LOCK);
		keyCodes.put("kanji", KeyEvent.VK_KANJI);
		keyCodes.put("katakana", KeyEvent.VK_KATAKANA);
		keyCodes.put("kp_down", KeyEvent.VK_KP_DOWN);
		keyCodes.put("kp_left", KeyEvent.VK_KP_LEFT);
		keyCodes.put("kp_right", KeyEvent.VK_KP_RIGHT);
		keyCodes.put("kp_up", KeyEvent.VK_KP_UP);
		keyCodes.put("l", KeyEvent.VK_L);
		keyCodes.put("left", KeyEvent.VK_LEFT);
		keyCodes.put("left_parenthesis", KeyEvent.VK_LEFT_PARENTHESIS);
		keyCodes.put("less", KeyEvent.VK_LESS);
		keyCodes.put("m", KeyEvent.VK_M);
		keyCodes.put("meta", KeyEvent.VK_META);

		keyCodes.put("minus", KeyEvent.VK_MINUS);
		keyCodes.put("modechange", KeyEvent.VK_MODECHANGE);
		keyCodes.put("multiply", KeyEvent.VK_MULTIPLY);
		keyCodes.put("n", KeyEvent.VK_N);
		keyCodes.put("nonconvert", KeyEvent.VK_NONCONVERT);
		keyCodes.put("num_lock", KeyEvent.VK_NUM_LOCK);
		keyCodes.put("number_sign", KeyEvent.VK_NUMBER_SIGN);
		keyCodes.put("numpad0", KeyEvent.VK_NUMPAD0);
		keyCodes.put("numpad1", KeyEvent.VK_NUMPAD1);
		keyCodes.put("numpad2", KeyEvent.VK_NUMPAD2);
		keyCodes.put("numpad3", KeyEvent.VK_NUMPAD3);
		keyCodes.put("numpad4", KeyEvent.VK_NUMPAD4);
		keyCodes.put("numpad5", KeyEvent.VK_NUMPAD5);
		keyCodes.put("numpad6", KeyEvent.VK_NUMPAD6);
		keyCodes.put("numpad7", KeyEvent.VK_NUMPAD7);
		keyCodes.put("numpad8", KeyEvent.VK_NUMPAD8);
		keyCodes.put("numpad9", KeyEvent.VK_NUMPAD9);
		keyCodes.put("o", KeyEvent.VK_O);
		keyCodes.put("open_bracket", KeyEvent.VK_OPEN_BRACKET);
		keyCodes.put("p", KeyEvent.VK_P);
		keyCodes.put("page_down", KeyEvent.VK_PAGE_DOWN);
		keyCodes.put("page_up", KeyEvent.VK_PAGE_UP);
		keyCodes.put("paste", KeyEvent.VK_PASTE);
		keyCodes.put("pause", KeyEvent.VK_PAUSE);
		keyCodes.put("period", KeyEvent.VK_PERIOD);
		keyCodes.put("plus", KeyEvent.VK_PLUS);
		keyCodes.put("previous_candidate", KeyEvent.VK_PREVIOUS_CANDIDATE);
		keyCodes.put("printscreen", KeyEvent.VK_PRINTSCREEN);
		keyCodes.put("props", KeyEvent.VK_PROPS);
		keyCodes.put("q", KeyEvent.VK_Q);
		keyCodes.put("quote", KeyEvent.VK_QUOTE);
		keyCodes.put("quotedbl", KeyEvent.VK_QUOTEDBL);
		keyCodes.put("r", KeyEvent.VK_R);
		keyCodes.put("right", KeyEvent.VK_RIGHT);
		keyCodes.put("right_parenthesis", KeyEvent.VK_RIGHT_PARENTHESIS);
		keyCodes.put("roman_characters", KeyEvent.VK_ROMAN_CHARACTERS);
		keyCodes.put("s", KeyEvent.VK_S);
		keyCodes.put("scroll_lock", KeyEvent.VK_SCROLL_LOCK);
		keyCodes.put("semicolon", KeyEvent.VK_SEMICOLON);
		keyCodes.put("separater", KeyEvent.VK_SEPARATER); // misspelled alias in java.awt.event.KeyEvent
		keyCodes.put("separator", KeyEvent.VK_SEPARATOR);
		keyCodes.put("shift", KeyEvent.VK_SHIFT);
		keyCodes.put("slash", KeyEvent.VK_SLASH);
		keyCodes.put("space", KeyEvent.VK_SPACE);
		keyCodes.put("stop", KeyEvent.VK_STOP);
		keyCodes.put("subtract", KeyEvent.VK_SUBTRACT);
		keyCodes.put("t", KeyEvent.VK_T);
		keyCodes.put("tab", KeyEvent.VK_TAB);
		keyCodes.put("u", KeyEvent.VK_U);
		// This second put for "undefined" overwrites the CHAR_UNDEFINED value stored at the top of
		// the block.
		keyCodes.put("undefined", KeyEvent.VK_UNDEFINED);
		keyCodes.put("underscore", KeyEvent.VK_UNDERSCORE);
		keyCodes.put("undo", KeyEvent.VK_UNDO);
		keyCodes.put("up", KeyEvent.VK_UP);
		keyCodes.put("v", KeyEvent.VK_V);
		keyCodes.put("w", KeyEvent.VK_W);
		keyCodes.put("windows", KeyEvent.VK_WINDOWS);
		keyCodes.put("x", KeyEvent.VK_X);
		keyCodes.put("y", KeyEvent.VK_Y);
		keyCodes.put("z", KeyEvent.VK_Z);
	}

	/**
	 * Describes a creation bundle as text, one "key: value" line per map entry, in HashMap
	 * iteration order, so the order is not stable. The configuration must be a HashMap, or the
	 * cast throws ClassCastException. Example: item with enum id X and bundle {a=1} gives "Key set
	 * for creation of: X\nKeyset:\na: 1".
	 */
	public static String creationKeysetStr(ItemFactory.Item item, Object configuration) {
		String ret = "";
		@SuppressWarnings("unchecked")
		HashMap<String, Object> c = (HashMap<String, Object>) configuration;
		Set<String> keySet = c.keySet();
		for (String key : keySet) {
			// Null values print as an empty string rather than "null", so "k" mapped to null gives
			// the line "k: ".
			String keyStr = (c.get(key) == null) ? "" : c.get(key).toString();
			ret += key + ": " + keyStr + "\n";
		}
		// An empty result can only come from an empty map, because every entry adds at least ":
		// \n"; the substring in the else branch strips the single trailing newline.
		if (ret.isEmpty()) {
			return "Empty bundle for creation of: " + item.getEnumId();
		} else
			return "Key set for creation of: " + item.getEnumId() + "\nKeyset:\n" + ret.substring(0, ret.length() - 1);
	}

	/**
	 * Bundle a variable number (multiple of two)of keys and values to a
	 * {@link HashMap} for construction of a cfg item.
	 * 
	 * @param keysAndValues the sequence of key-value-pairs, e.g. something like
	 *                      "key1", 3, "key2", "value2")
	 * @return the filled hash map.
	 */
	public static HashMap<String, Object> bundle(Object... keysAndValues) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		// The count is length / 2 with integer division, so a trailing odd element is silently
		// dropped: bundle("a", 1, "b") gives {a=1}. Each even position must hold a String or the
		// cast throws ClassCastException, and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length / 2; i++) {
			ret.put((String) keysAndValues[2 * i], keysAndValues[2 * i + 1]);
		}
		return ret;
	}

	/**
	 * Both deprecated getters only delegate to the internal queue; see GuiMessageQueue for which
	 * message each returns.
	 */
	@Deprecated
	public GuiMessage getProgressMessage() {
		return guiMessageQueue.getProgressMessage();
	}

	@Deprecated
	public GuiMessage getQueueMessage() {
		return guiMessageQueue.getQueueMessage();
	}

	public void dumpLog(String filePath) {
		// Writes the three log lists to sibling files named by appending a suffix to filePath, so
		// "run" gives run.log, run.logFatal and run.logDebug.
		TextResource.setContents(new File(filePath + ".log"), sysOutInfo, false);
		TextResource.setContents(new File(filePath + ".logFatal"), sysOutFatal, false);
		TextResource.setContents(new File(filePath + ".logDebug"), sysOutDebug, false);
	}

	/**
	 * Every entry is followed by a newline, so ["a", "b"] becomes "a\nb\n" and an empty list
	 * becomes "".
	 */
	private String arrayListToString(ArrayList<String> list) {
		StringBuilder ret = new StringBuilder();
		for (String s : list) {
			ret.append(s).append("\n");
		}
		return ret.toString();
	}

	public void dumpLog(FileArchive fa) {
		// Each log list goes to its own archive entry, whose index getIndexFor looks up by name.
		fa.putContent(fa.getIndexFor("logStatus.txt"), arrayListToString(sysOutInfo));
		fa.putContent(fa.getIndexFor("logDebug.txt"), arrayListToString(sysOutDebug));
		fa.putContent(fa.getIndexFor("logFatals.txt"), arrayListToString(sysOutFatal));
	}

	/**
	 * Description of the application user.
	 */
	public static class User {
		/**
		 * PARAMETERS, PARAMETER_DATATYPES and PARAMETER_DEFAULTS are parallel arrays: index i of
		 * each describes the same parameter, so an entry added to one must be added at the same
		 * position in all three.
		 */
		public static final String[] PARAMETERS = new String[] { "UserName", "UserHome", "UserDir", "UserID",
				"UserPosition", "UserCfg", "Firstname", "Name", "Gender", "Email", "BornIn", "Birthday" };
		public static final String[] PARAMETER_DATATYPES = new String[] { "string", "string", "string", "integer",
				"integer", "string", "string", "string", "integer", "string", "string", "date" };
		static final String[] PARAMETER_DEFAULTS = new String[] { "anonymous", "/johnny", "/johnny", "0", "0", "",
				"John", "Doe", "0", "john.doe@nowhere.org", "nowhere", "1900-01-01" };

		/**
		 * One typed value per entry of PARAMETERS, at the same index; the array is filled in the
		 * constructor and its elements are changed in place by put.
		 */
		private final TypeDoublet[] params = new TypeDoublet[User.PARAMETERS.length];

		/**
		 * Each parameter is first set by parsing its default string with the type named in
		 * PARAMETER_DATATYPES, so the user is complete even without system properties.
		 */
		public User() {
			for (int i = 0; i < params.length; i++) {
				// These are the default values, partly overwritten by the system
				// properties below.
				DataType dt = DataType.getType(PARAMETER_DATATYPES[i]);
				Object value = UFormatter.parse(PARAMETER_DEFAULTS[i], dt);
				params[i] = new TypeDoublet(dt, value);
			}
			// The name, working directory and home directory then come from the JVM system
			// properties and replace the defaults.
			put("UserName", System.getProperty("user.name"));
			put("UserDir", System.getProperty("user.dir"));
			put("UserHome", System.getProperty("user.home"));
		}

		/**
		 * Case-insensitive linear search over PARAMETERS; the loop counter gives the matching
		 * index into params, and an unknown key returns null.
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
		 * Same lookup as getValue, but the match is rendered as text by UFormatter.format; an
		 * unknown key returns null.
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
		 * Set the parameter of the given key (case insensitive), parsed to its data
		 * type. Unknown keys are ignored.
		 * 
		 * @param key   the parameter name
		 * @param value the value as string
		 */
		public void put(String key, String value) {
			int i = 0;
			for (String k : PARAMETERS) {
				if (k.equalsIgnoreCase(key)) {
					// The new value is parsed with the data type already stored for this
					// parameter, and the existing TypeDoublet is changed in place rather than
					// replaced.
					params[i].o(UFormatter.parse(value, params[i].t()));
					return;
				}
				i++;
			}
		}

		public String toString() {
			// The lookups use "userID" and "userName", which still match "UserID" and "UserName"
			// because getValueString compares without case.
			return "Jack.User. ID:" + getValueString("userID") + ", username: " + getValueString("userName");

		}
	}

	/**
	 * Threshold for sysOut: a mode above this value is discarded.
	 */
	private static final int DEBUG_LEVEL = 0;

	/**
	 * Immutable carrier of one message passed between engine and user interface, with a title, a
	 * text, a type code and a numeric value.
	 */
	public static class UIvsEngineMsg {
		public final String title;
		public final String text;
		public final int type;
		public final int value;

		public UIvsEngineMsg(String title, String text, int type, int value) {
			this.text = text;
			this.title = title;
			this.type = type;
			this.value = value;
		}

	}

	/**
	 * Each call to getCfgRootHandle appends its new handle here; the list size drives the warning
	 * printed every hundred handles.
	 */
	private final ArrayList<CfgHandle> rootHandles = new ArrayList<CfgHandle>();
	private final GuiMessageQueue guiMessageQueue = new GuiMessageQueue();
	/**
	 * Log lines by severity, filled by sysOut and written out by the dumpLog methods.
	 */
	private final ArrayList<String> sysOutInfo = new ArrayList<String>();
	private final ArrayList<String> sysOutDebug = new ArrayList<String>();
	private final ArrayList<String> sysOutFatal = new ArrayList<String>();

	private final CfgUpdater cfgUpdater;

	private Object context;

	/**
	 * The updater gets a reference to this Jack and runs on its own thread, started here. Field
	 * initializers have already run before this body, so the lists and queue exist when the thread
	 * starts.
	 */
	public Jack() {
		cfgUpdater = new CfgUpdater(this);
		Thread updateThread = new Thread(cfgUpdater);
		updateThread.start();
	}

	/**
	 * Stores the message in the list that matches its mode, then prints it to standard output.
	 */
	public void sysOut(String message, int mode) {
		// With DEBUG_LEVEL at 0, every mode above 0 returns here, so SYS_OUT_FATAL (1),
		// SYS_OUT_INFO (2) and SYS_OUT_DEBUG (3) are neither stored nor printed. A mode of 0 or
		// below passes this check, matches none of the branches and is only printed.
		if (mode > Jack.DEBUG_LEVEL) {
			return;
		}
		if (mode == GuiMessage.SYS_OUT_FATAL) {
			sysOutFatal.add(message);
		} else if (mode == GuiMessage.SYS_OUT_DEBUG) {
			sysOutDebug.add(message);
		} else if (mode == GuiMessage.SYS_OUT_INFO) {
			sysOutInfo.add(message);
		}
		System.out.println(message);
	}

	@Deprecated
	public void showGuiMessage(GuiMessageType type, String title, String message, Object caller) {
		// The message enters the queue before it is filled in; getQueueMessage skips the queue
		// head while it is not visible, so it is not handed out half built.
		GuiMessage guiMessage = guiMessageQueue.getNewGuiMessage();
		guiMessage.setType(type);
		guiMessage.setTitle(title);
		// The caller is resolved to a handle in one of three ways: a CfgHandle is used directly, a
		// CfgItem gives its own handle via getCfg(), and anything else, null included, gets a
		// fresh root handle named "undefined", which is also added to rootHandles.
		if (caller instanceof CfgHandle)
			guiMessage.setCaller((CfgHandle) caller);
		else if (caller instanceof CfgItem)
			guiMessage.setCaller(((CfgItem) caller).getCfg());
		else
			guiMessage.setCaller(getCfgRootHandle("undefined", DataType.UNDEFINED));
		// Builds "SimpleClassName (path): " from the caller, or "null (path): " when no caller is
		// given.
		String prefix = " (" + guiMessage.caller.getPath() + "): ";
		String cn = (caller != null) ? caller.getClass().getName() : "null";
		prefix = cn.substring(cn.lastIndexOf('.') + 1) + prefix;
		// Only prefixes starting with "#" keep the class and path part. For example, UBASE_ERROR
		// with a CfgHandle at path a.b gives "#ERROR: CfgHandle (a.b): " followed by the message.
		// OK_DIALOG gives just "?OK?" followed by the message.
		prefix = (type.getPrefix().startsWith("#")) ? type.getPrefix() + ": " + prefix : type.getPrefix();
		guiMessage.text = prefix + message;
		// Set visible last, after the text is complete, which makes the message available to
		// getQueueMessage.
		guiMessage.isVisible = true;
	}

	@Deprecated
	public GuiMessage getGuiMessage(GuiMessageType type) {
		// The two progress types return the shared progress messages held by the queue, not new
		// ones, so every caller changes the same object.
		if (type == GuiMessageType.PROGRESS_FINITE) {
			return guiMessageQueue.finiteProgressMessage;
		} else if (type == GuiMessageType.PROGRESS_INFINITE) {
			return guiMessageQueue.infiniteProgressMessage;
		}
		// Any other type gets a new queued message that stays invisible until the caller sets it
		// visible. Until then, if it is first in the queue, getQueueMessage returns null even when
		// later messages are visible.
		GuiMessage guiMessage = guiMessageQueue.getNewGuiMessage();
		guiMessage.type = type;
		return guiMessage;
	}

	/**
	 * Flag whether some progress is waited for, currently.
	 * 
	 * @return true if one of the progress indicators (finite or infinite) is
	 *         visible.
	 */
	@Deprecated
	public boolean isProgressRequestPending() {
		// Reads the same two flags that getProgressMessage checks.
		return (guiMessageQueue.finiteProgressMessage.isVisible || guiMessageQueue.infiniteProgressMessage.isVisible);
	}

	/**
	 * Get a new root configuration handle. A warning is printed for every hundred
	 * root handles created.
	 * 
	 * @param name the configured name of the root.
	 * @param type the item type providing the default definition
	 * @return the root handle for reading and changing configurations
	 */
	public CfgHandle getCfgRootHandle(String name, ItemFactory.Item type) {
		CfgHandle newRootHandle = new CfgHandle(name, type.getDefaultDefinition(), this);
		rootHandles.add(newRootHandle);
		// Integer division makes this true only when the size is a multiple of 100: 200 / 100 *
		// 100 is 200 and matches, while 201 / 100 * 100 is 200 and does not.
		if (rootHandles.size() == (rootHandles.size() / 100) * 100) {
			System.out.println("$ Warning: count of rooted configurations now: " + rootHandles.size());
		}
		return newRootHandle;
	}
	
	/**
	 * Returns null when the item type's set is not a configuration item type. Otherwise it builds
	 * a handle named by ItemFactory.getTypeName for the enum id and returns that handle's
	 * configured item. Unlike getCfgRootHandle, the handle is not added to rootHandles.
	 */
	public CfgItem getCfgRootItem(ItemFactory.Item itemType) {
		if (!itemType.getSet().isCfgItemType())
			return null;
		else
			return new CfgHandle(ItemFactory.getTypeName(itemType.getEnumId())
					, itemType.getDefaultDefinition(), this).getConfiguredItem();
	}

	public CfgUpdater updater() {
		return cfgUpdater;
	}

	/**
	 * Item names of GUI elements.
	 */
	public enum GuiItem implements ItemFactory.AbstractItem {
		UI_CALLBACK, BUTTON, AUTO_TEXT_COMPLETE, CFG_CUT_N_PASTE_BAR, CFG_RECORD_EDIT_LIST, CFG_RECORD_SELECTOR,
		EVENT, IMAGE, IMAGE_PANEL, NODE, TREE;

		/**
		 * Lower-cases the constant name behind a fixed prefix, so IMAGE_PANEL gives
		 * "GuiItem.image_panel".
		 */
		public String getEnumId() {
			return "GuiItem." + this.name().toLowerCase();
		}
	}

	/**
	 * Each message type carries a text prefix and the application code of the area it belongs to.
	 * A prefix starting with "#" makes showGuiMessage add the caller's class and path.
	 */
	public enum GuiMessageType {
		NONE("", GuiMessage.APP_CODE_ALL),

		PROGRESS_FINITE("", GuiMessage.APP_CODE_ALL),
		PROGRESS_INFINITE("", GuiMessage.APP_CODE_ALL),
		PAUSE("", GuiMessage.APP_CODE_ALL),
		TOAST("", GuiMessage.APP_CODE_ALL),

		INFO_DIALOG(".INFO.", GuiMessage.APP_CODE_ALL),
		OK_DIALOG("?OK?", GuiMessage.APP_CODE_ALL),
		
		CONFIGURATION_WARNING("#WARNING", GuiMessage.APP_CODE_CONFIGURATION),
		FILE_ARCHIVE_WARNING("#WARNING", GuiMessage.APP_CODE_CONFIGURATION),

		GIMS_UPDATE_BOOK_STORE("", GuiMessage.APP_CODE_GIMS),

		UBASE_ERROR("#ERROR", GuiMessage.APP_CODE_UBASE),
		UBASE_WARNING("#WARNING", GuiMessage.APP_CODE_UBASE),
		UBASE_INFO("#INFO", GuiMessage.APP_CODE_UBASE),
		UBASE_USER_INPUT_FEEDBACK("$:", GuiMessage.APP_CODE_UBASE),
		UBASE_REPORT_SYSOUT("", GuiMessage.APP_CODE_UBASE),
		UBASE_READ_WRITE("#INFO", GuiMessage.APP_CODE_UBASE),
		UBASE_DEBUG("#DEBUG", GuiMessage.APP_CODE_UBASE),
		UBASE_USER_FUNCTION_INPUT("", GuiMessage.APP_CODE_UBASE),
		UBASE_STATEMENT_COMPLETION("", GuiMessage.APP_CODE_UBASE),

		UPLOT_CFG_LOADED("#INFO", GuiMessage.APP_CODE_UPLOT),
		UPLOT_COMPUTING_PROGRESS("", GuiMessage.APP_CODE_UPLOT),
		UPLOT_PLOT_CHANGED("#INFO", GuiMessage.APP_CODE_UPLOT),
		UPLOT_SEQUENCE_CHANGED("#INFO", GuiMessage.APP_CODE_UPLOT),

		SUDOKU42_TIMER("", GuiMessage.APP_CODE_SUDOKU42),
		SUDOKU42_SETTLE_GAME("", GuiMessage.APP_CODE_SUDOKU42),
		SUDOKU42_CPU_SELECT_AS_PLAYER("", GuiMessage.APP_CODE_SUDOKU42),
		SUDOKU42_CPU_PUT_AS_PLAYER("", GuiMessage.APP_CODE_SUDOKU42),
		SUDOKU42_GAME_OVER("", GuiMessage.APP_CODE_SUDOKU42);

		private final String prefix;
		private final int appCode;

		GuiMessageType(String prefix, int appCode) {
			this.prefix = prefix;
			this.appCode = appCode;
		}

		public String getPrefix() {
			return prefix;
		}

		public int getAppCode() {
			return appCode;
		}
	}

	public static class GuiMessage {

		// application areas of the message types
		public static final int APP_CODE_ALL = 0;
		public static final int APP_CODE_CONFIGURATION = 1;
		public static final int APP_CODE_GIMS = 2;
		public static final int APP_CODE_UBASE = 3;
		public static final int APP_CODE_UPLOT = 4;
		public static final int APP_CODE_SUDOKU42 = 5;

		public static final int SYS_OUT_NONE = 0;
		public static final int SYS_OUT_FATAL = 1;
		public static final int SYS_OUT_INFO = 2;
		public static final int SYS_OUT_DEBUG = 3;

		/**
		 * Public counters that start at 0 and 100.
		 */
		public int current = 0;
		public int max = 100;

		private GuiMessageType type = GuiMessageType.NONE;
		private boolean isVisible = false;
		private int guiMessageID;

		private String title;
		private String text;
		private CfgHandle caller;

		/**
		 * The caller must be set before this is called, since caller.getPath() throws
		 * NullPointerException on a null caller, as in a message fresh from getGuiMessage or
		 * either progress message.
		 */
		public String toString() {
			return "Jack.GuiMessage. Type: " + type + ", show: " + isVisible + ", title: " + title + ", text: " + text
					+ ", caller:" + caller.getPath();
		}

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public CfgHandle getCaller() {
			return caller;
		}

		public void setCaller(CfgHandle caller) {
			this.caller = caller;
		}

		public GuiMessageType getType() {
			return type;
		}

		public void setType(GuiMessageType type) {
			this.type = type;
		}

		public int getGuiMessageID() {
			return guiMessageID;
		}

		public void setGuiMessageID(int guiMessageID) {
			this.guiMessageID = guiMessageID;
		}

	}

	/**
	 * Class to hold messages for the GUI plus the two progress messages. Messages
	 * read by getQueueMessage are removed from the queue, so they are not returned
	 * a second time.
	 *
	 * Deprecated, as the Queue belongs to the UI not to this class.
	 */
	@Deprecated
	private class GuiMessageQueue {
		/**
		 * Messages leave in the order they were added; Vector synchronizes each single call.
		 */
		final Vector<GuiMessage> msgQueue = new Vector<GuiMessage>();
		/**
		 * The two progress messages live outside msgQueue and are typed once in the constructor
		 * below; their visibility flags tell whether progress is shown.
		 */
		final GuiMessage finiteProgressMessage = new GuiMessage();
		final GuiMessage infiniteProgressMessage = new GuiMessage();

		GuiMessageQueue() {
			finiteProgressMessage.setType(GuiMessageType.PROGRESS_FINITE);
			infiniteProgressMessage.setType(GuiMessageType.PROGRESS_INFINITE);
		}

		GuiMessage getNewGuiMessage() {
			GuiMessage guiMessage = new GuiMessage();
			msgQueue.add(guiMessage);
			return guiMessage;
		}

		/**
		 * When both progress messages are visible, the finite one wins; null means no progress is
		 * shown.
		 */
		GuiMessage getProgressMessage() {
			if (finiteProgressMessage.isVisible)
				return finiteProgressMessage;
			else if (infiniteProgressMessage.isVisible)
				return infiniteProgressMessage;
			else
				return null;
		}

		GuiMessage getQueueMessage() {
			// Only the head of the queue is examined: a visible head is removed and returned,
			// while an empty queue or an invisible head gives null.
			if (!msgQueue.isEmpty() && msgQueue.firstElement().isVisible) {
				GuiMessage guiMessage = msgQueue.firstElement();
				msgQueue.remove(0); // remove the returned first element
				return guiMessage;
			} else
				return null;
		}
	}

	/**
	 * Null until setUIMessageHandler is called; the getter returns whatever was last set.
	 */
	private UImessageHandlerIF uiMessageHandler;

	/**
	 * The interface of a class to hold and send messages originating from the
	 * engine, for the user interface.
	 */
	public interface UImessageHandlerIF {

		/**
		 * Append a new message.
		 * 
		 * @param title   short title with prefix code. Prefix codes #ERROR #WARNING
		 *                #PAUSE $: #INFO
		 * @param message text of the message, may be longer.
		 * @param type    a message type code, like {@link GuiMessage#APP_CODE_UBASE}.
		 * @param value   a numeric value, which can be delivered with the message.
		 */
		public void appendUImsg(String title, String message, int type, int value);

		/**
		 * Set the consumer which receives the messages.
		 * 
		 * @param consumerF the message consumer
		 */
		public void setConsumer(UImessageConsumerIF consumerF);

	}

	public interface UImessageConsumerIF {
		/**
		 * Consume a message.
		 * 
		 * @param msg message to be consumed.
		 */
		public void consumeMessage(UIvsEngineMsg msg);
	}

	/**
	 * Executes a task described by an engine message; the handler is passed in as well, and the
	 * result is returned as a string.
	 */
	public interface EngineMessageConsumerIF {
		public String executeTask(UIvsEngineMsg message, UImessageHandlerIF uiMessageHandler);
	}

	/**
	 * @return the uiMessageHandler
	 */
	public UImessageHandlerIF getUIMessageHandler() {
		return uiMessageHandler;
	}

	/**
	 * @param uiMessageHandler the uiMessageHandler to set
	 */
	public void setUIMessageHandler(UImessageHandlerIF uiMessageHandler) {
		this.uiMessageHandler = uiMessageHandler;
	}

	/**
	 * @return the context
	 */
	public Object getContext() {
		// An opaque object for the application, stored and returned unchanged.
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Creates a new item object from the instance passed in.
	 */
	public interface ItemCreator {
		public Object getNewItem(Object instance); 
	}
	

}
