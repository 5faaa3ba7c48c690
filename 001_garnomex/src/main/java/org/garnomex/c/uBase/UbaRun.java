/*
 * Runs a loop on its own thread that takes text commands from a shared queue one at a time and
 * executes each one through execCmd. Results, feedback and errors are sent to the GUI through
 * jack.showGuiMessage. While a command runs it stays at element 0 of the queue. Scripts and
 * "compile $" insert new commands at index 1, so they run right after the current command and
 * before anything queued earlier. A command is executed only when the queue is not empty, dbRoot
 * is not on hold and the updater is empty. Forms are refreshed about every
 * REFRESH_INTERVAL_MILLIS. stop() clears a volatile flag, which ends the loop after the current
 * pass.
 */
package org.garnomex.c.uBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.TextResource;

/**
 * A class to provide a thread to run cmds of the uBase it is designed to parse
 * the cmds to execute appropriate actions.
 * 
 *
 */
public class UbaRun implements Runnable {

	/**
	 * The loop calls refreshAllForms when more than this much time has passed since the last
	 * refresh. With the 50 ms idle sleep, that is about every tenth idle pass.
	 */
	private final static int REFRESH_INTERVAL_MILLIS = 500;

	private final Jack jack;

	/**
	 * When null, run() executes nothing and only shows the "not yet loaded" message.
	 */
	private final Socket socket;

	/**
	 * Shared with whatever fills the queue. Element 0 is the active command and stays there until
	 * execCmd returns, so insertions at index 1 land directly behind it.
	 */
	private final Vector<String> cmdQueue;
	
	private final UbRoot dbRoot;
	
	/**
	 * Used only by CALL, SHOW and EXECUTE to check file system access.
	 */
	private final String reportsPath;

	private final String inf;

	/**
	 * Volatile so that a stop() call from another thread is seen by the loop in run().
	 */
	private volatile boolean keepGoing;

	/**
	 * Constructor to create the command runner
	 * 
	 * @param jack
	 * @param dbRoot
	 * @param socket
	 * @param cmdQueue
	 */
	public UbaRun(final Jack jack, final UbRoot dbRoot, final Socket socket, final Vector<String> cmdQueue) {
		this.dbRoot = dbRoot;
		this.socket = socket;
		this.cmdQueue = cmdQueue;
		this.jack = jack;
		// Adds "_reports" to the database base path. For example, "/data/db" gives
		// "/data/db_reports". dbRoot must therefore be non-null.
		reportsPath = dbRoot.getDbBasePath() + "_reports";
		this.inf = "(command execution)";
	}

	/**
	 * execute one single command
	 * 
	 * @param cmd
	 */
	private void execCmd(String cmd) {
		// Trimming first means blank lines and indented "#" comment lines are both skipped without
		// any message.
		cmd = cmd.trim();
		if (cmd.isEmpty())
			return;
		if (cmd.startsWith("#"))
			return;
		String[] parts = Socket.parseCmd(cmd);
		// Only "exit", "reload", "save" and "refresh" may stand alone. Any other single word is
		// rejected here before the switch.
		if (parts.length < 2 && !parts[0].equalsIgnoreCase("exit") && !parts[0].equalsIgnoreCase("reload")
				&& !parts[0].equalsIgnoreCase("save") && !parts[0].equalsIgnoreCase("refresh")) {
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Wrong statemenent syntax",
					"'" + cmd + "': Statement must have at least two elements.", dbRoot);
			return;
		}
		// Any first word beginning with "debug" is consumed here. Debug is switched on only if the
		// whole trimmed command equals "debug on", ignoring case. So "debug off", and also "debug
		// on" with two spaces, turn it off.
		if (parts[0].startsWith("debug")) {
			dbRoot.debug = cmd.equalsIgnoreCase("debug on");
			return;
		}

		// "compile $..." is expanded into one compile command per report. Each is inserted
		// at 1, so they run in reverse order of getTemplateNames. The "$" argument itself is never
		// compiled.
		if (parts.length >= 2 && parts[1].charAt(0) == '$' && parts[0].equalsIgnoreCase("compile")) {
			// Only templates that carry the editor prefix are expanded, and the prefix is
			// stripped. For example, with the prefix P, the template "Pa" becomes "compile a".
			// Templates without the prefix are ignored.
			for (String rep : dbRoot.getTemplateNames())
				if (rep.startsWith(UbRoot.EDITOR_REPORT_PREFIX))
					cmdQueue.insertElementAt("compile " + rep.substring(UbRoot.EDITOR_REPORT_PREFIX.length()), 1);
			return;
		}
		// This tests the raw command text, so any command whose text starts with "script" takes
		// this branch. parts[1] exists because one-word commands were rejected above.
		if (cmd.startsWith("script")) {
			String scriptPath = dbRoot.expandPath(parts[1]);
			// A change in length is how the code notices that expandPath has turned a relative
			// path into a longer one.
			if (scriptPath.length() != parts[1].length())
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "Command ececution ...",
						"extended relative script path to: " + scriptPath, dbRoot);
			ArrayList<String> script = TextResource.getLines(scriptPath, dbRoot.getDbCharset());
			// Only an empty list triggers the warning. A null result shows nothing here and queues
			// nothing.
			if (script != null && script.size() == 0)
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Command ececution ...",
						"script not found or empty.\n", dbRoot);
			// immediately insert all the new commands after the active one
			// (which is element 0).
			if (script != null) {
				// Walking the lines backwards and inserting each at index 1 keeps the file order.
				// For lines L1, L2, L3 the queue becomes [active, L1, L2, L3]. Blank lines are
				// queued too and are skipped later by execCmd.
				for (int i = script.size() - 1; i >= 0; i--) {
					String line = script.get(i);
					if (!line.startsWith("#"))
						cmdQueue.insertElementAt(line, 1);
				}
			}
			return;
		}
		// else: no script.
		jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "Command execution ...", cmd, dbRoot);
		UbRoot.DBactType cmdC;
		String[] cmdSplit = Socket.parseCmd(cmd);
		if (cmdSplit == null || cmdSplit.length == 0)
			cmdC = UbRoot.DBactType.INVALID;
		else
			cmdC = UbRoot.DBactType.getAction(cmdSplit[0]);
		switch (cmdC) {
		case ADD:
		case PUT:
		case DELETE:
		case PURGE:
		case GET:
		case FIND:
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
					socket.processCmd(cmd), dbRoot);
			break;
		case LOAD:
			// LOAD needs 4 or 5 tokens: the table, the file path, the normalizer and optional load
			// options.
			if (cmdSplit.length < 4) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"Load command  must specify a table and a file path and a normalizer.", dbRoot);
				return;
			} else if (cmdSplit.length > 5) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"Load command  must exactly have 5 elements, separated by a single space character. "
								+ "File name of loaded file  must not have blanks.",
						dbRoot);
				return;
			}
			Loader loader = new Loader(socket, dbRoot.getDbCharset());
			Reference tableRef = new Reference(dbRoot,
					cmdSplit[1], null, socket, true);
			String filePathExpanded = dbRoot.expandPath(cmdSplit[2]);
			Reference mormalizerRef = new Reference(dbRoot,
					cmdSplit[1] + "::" + cmdSplit[3], null, socket, true);
			String loadOptions = cmdSplit.length > 4 ? cmdSplit[4] : null;
			if (!tableRef.isValid()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error.",
						"Table reference not valid.", dbRoot);
			} else if (!mormalizerRef.isValid()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error.",
						"Normalizer reference not valid. " + mormalizerRef.getCompiledHtml(), dbRoot);
			} else if (cmdSplit.length > 3) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						loader.loadTable(cmdSplit[1], filePathExpanded, cmdSplit[3], loadOptions), dbRoot);
			} else {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						loader.loadTable(cmdSplit[1], filePathExpanded, null, loadOptions), dbRoot);
			}
			// This runs after every LOAD that passes the token count, whether or not the
			// references were valid.
			socket.setChangedAt(0L);
			break;
		case IMPORT:
			// IMPORT checks for read-only before it parses anything. EXPORT has no such check.
			if (dbRoot.isReadOnly()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner information.",
						"Cannot import. Data base is read only.", dbRoot);
				break;
			}
			String objectKey = cmdSplit.length > 1 ? cmdSplit[1] : "";
			String filePath = cmdSplit.length > 2 ? cmdSplit[2] : "";
			// If the key or the path is missing, the command ends without any message.
			if (!objectKey.isEmpty() && !filePath.isEmpty()) {
				filePath = dbRoot.expandPath(filePath);
				boolean success = false;
				// "$file" is passed on to dbRoot. "$userCfg" stores the text on the user, rebuilds
				// the configuration and saves the database. Any other key leaves success false and
				// shows the failure message.
				if (objectKey.equalsIgnoreCase("$file")) {
					success = dbRoot.importFile(filePath);
				} else if (objectKey.equalsIgnoreCase("$userCfg")) {
					String userCfg = TextResource.getContents(new File(filePath), dbRoot.getDbCharset());
					// A file that can't be read or is empty counts as a failed import.
					if (userCfg != null && !userCfg.isEmpty()) {
						dbRoot.getUser().put("userCfg", userCfg);
						dbRoot.getCfg().buildConfiguration(userCfg, true);
						dbRoot.storeDataBase(false, socket, false, null, null);
						jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK,
								"uBase::runner information.", "Click refresh button to apply user settings.", dbRoot);
						success = true;
					}
				}
				if (success) {
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
							"Imported " + objectKey + " from " + filePath, dbRoot);
				} else {
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner information.",
							"Failed to import " + objectKey + " from " + filePath, dbRoot);
				}
			}
			break;
		case EXPORT:
			objectKey = cmdSplit.length > 1 ? cmdSplit[1] : "";
			filePath = cmdSplit.length > 2 ? cmdSplit[2] : "";
			if (!objectKey.isEmpty() && !filePath.isEmpty()) {
				filePath = dbRoot.expandPath(filePath);
				boolean success = false;
				if (objectKey.equalsIgnoreCase("$file")) {
					success = dbRoot.exportFile(filePath);
				} else if (objectKey.equalsIgnoreCase("$doc")) {
					success = dbRoot.exportDoc(filePath);
				} else if (objectKey.equalsIgnoreCase("$userCfg")) {
					// Renders the current configuration as text, which setContents then writes to
					// the expanded path.
					final String userCfg = dbRoot.getCfg().getOrWriteConfiguration(null, dbRoot.getDbCharset(), 
							true, true);
					success = TextResource.setContents(new File(filePath), userCfg, dbRoot.getDbCharset(), false);
				}
				if (success) {
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
							"Exported " + objectKey + " to " + filePath, dbRoot);
				} else {
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner information.",
							"Failed to export " + objectKey + " to " + filePath, dbRoot);
				}
			}
			break;
		case COMPILE:
			String report = (cmdSplit.length > 1) ? cmdSplit[1] : "";
			if (report.isEmpty()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"COMPILE command with empty report.", dbRoot);
			} else {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						socket.processCmd("compile " + report), dbRoot);
			}
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, cmdC.word, "done.", dbRoot);
			break;
		case CALL:
		case SHOW:
		case EXECUTE:
			report = (cmdSplit.length > 1) ? cmdSplit[1] : "";
			// The result is cached in dbRoot. The check is repeated only while access has not yet
			// been obtained.
			if (!dbRoot.accessToReportsBranchObtained) {
				dbRoot.accessToReportsBranchObtained = dbRoot.checkAccessToFileSystem(reportsPath);
			}
			if (!dbRoot.accessToReportsBranchObtained) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"CALL / SHOW / EXECUTE could not get access to: " + reportsPath + " .", dbRoot);
			} else if (report.isEmpty()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"CALL / SHOW / EXECUTE command with empty report.", dbRoot);
			} else {
				// Rebuilds the command from the lower-cased verb, the report and at most one more
				// argument. For example, "CALL rep a b" becomes "call rep a", and "b" is dropped.
				String callCmd = cmdC.word.toLowerCase() + " " + report;
				if (cmdSplit.length > 2)
					callCmd += (" " + cmdSplit[2]);
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						socket.processCmd(callCmd), dbRoot);
			}
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, cmdC.word, "done.", dbRoot);
			break;
		case SAVE:
			// "save" and "save all" store everything by name (null). "save *" passes the name "*"
			// and sets onlyChanged, so it calls storeDataBase with false. "save * x" has three
			// tokens, so onlyChanged stays false. A third token picks the item type.
			String nameToStore = (cmdSplit.length < 2) ? null : (cmdSplit[1].equalsIgnoreCase("all") ? null : cmdSplit[1]);
			ItemFactory.Item itemToStore = cmdSplit.length > 2 ? ItemFactory.getTypeForDefinition(cmdSplit[2]) : null;
			boolean onlyChanged = (cmdSplit.length == 2 && cmdSplit[1].equalsIgnoreCase("*"));
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.", 
					dbRoot.storeDataBase(!onlyChanged, socket, false, itemToStore, nameToStore), dbRoot);
			break;
		case INVALID:
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
					"Invalid statement: " + cmd, dbRoot);
			break;
		case BUILD:
			String form = (cmdSplit.length > 1) ? cmdSplit[1] : "";
			if (form.isEmpty()) {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error message.",
						"BUILD command with empty form.", dbRoot);
			} else {
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						"build " + form, dbRoot);
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_USER_INPUT_FEEDBACK, "uBase::runner information.",
						socket.processCmd("build " + form), dbRoot);
			}
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, "build", "done.", dbRoot);
			break;
		// The forms are refreshed by the timed refresh at the end of each pass in run().
		case REFRESH:
			// nothing. see below
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, "refresh", "done.", dbRoot);
			break;
		case OPEN:
			// The first token after the verb is the path to open, and the second is passed on as
			// options, defaulting to "".
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, "reload", "exiting.", dbRoot);
			String reloadPath = cmdSplit.length < 2 ? null : cmdSplit[1];
			String options = cmdSplit.length < 3 ? "" : cmdSplit[2];
			dbRoot.getGUI().exit(reloadPath, options);
			break;
		case EXIT:
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, "exit", "exiting.", dbRoot);
			dbRoot.getGUI().exit(null, "");
			break;
		case RELOAD:
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_STATEMENT_COMPLETION, "reload", "will exit and restart.", dbRoot);
			// Up to two tokens are joined by a space. For example, "reload a b" gives "a b". The
			// path "*" is passed to exit.
			options = cmdSplit.length < 2 ? "" :
				(cmdSplit.length < 3 ? cmdSplit[1] : cmdSplit[1].concat(" ").concat(cmdSplit[2]));
			dbRoot.getGUI().exit("*", options);
			break;
		default:
			break;
		}
	}

	public void stop() {
		this.keepGoing = false;
	}

	@Override
	public void run() {
		// Set at the start, so a stop() call made before run() begins has no effect.
		this.keepGoing = true;
		long lastRefreshMillis = System.currentTimeMillis();
		while (keepGoing) {
			// With no socket, no command is taken and this message is shown on every pass.
			if (socket == null)
				jack.showGuiMessage(Jack.GuiMessageType.UBASE_INFO, "uBase::runner information.",
						"Doing nothing. Data base not yet loaded.\n", dbRoot);
			else if (cmdQueue.isEmpty() || dbRoot.isHoldOn() || !jack.updater().isEmpty()) {
				// Wait until have a command in the queue, then execute it. The changes of the
				// command before, e.g. a put parameter, are applied by the updater first.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					System.out.println(inf + "Ubase runner: wait thread interrupted.");
				}
				// While on hold, the flag stays set as long as commands are queued and is cleared
				// once the queue is empty.
				if (dbRoot.isHoldOn())
					dbRoot.setHoldOn(!cmdQueue.isEmpty());
			} else {
				try {
					// The command stays at index 0 while it runs and is removed afterwards, even
					// if execCmd threw. Any exception is reported to the GUI and the loop goes on.
					execCmd(cmdQueue.firstElement());
				} catch (Exception e) {
					jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase::runner error.",
							"Caught exception." + e.toString() + "\n", dbRoot);
					System.out.println("UbaRun Caught exception. See stack trace.");
					e.printStackTrace();
				}
				// remove the command just executed
				cmdQueue.remove(0);
			}
			// This is checked on every pass, busy or idle, so forms keep being refreshed while
			// commands are executing.
			if ((System.currentTimeMillis() - lastRefreshMillis) > REFRESH_INTERVAL_MILLIS) {
				dbRoot.refreshAllForms(false);
				lastRefreshMillis = System.currentTimeMillis();
			}
		}
	}
}
