package org.garnomex.examples;

import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.TaskManager;
import org.garnomex.c.rolf.EngineInterface;
import org.garnomex.c.rolf.RolfCommon;
import org.garnomex.c.rolf.RolfItem;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;

/**
 * The host's part of the rowing logbook engine c.rolf, on the console: imports an efa2 backup zip, prints its
 * tables' statistics and one table as CSV; with a server root URL it then opens a session, changes the client key
 * (stored in FILES_DIR/rolf.cfg) and exports a table.
 * <p>
 * Usage: RolfExample BACKUP.zip FILES_DIR [ROOT_URL [CLIENT_KEY]] (CLIENT_KEY is taken while rolf.cfg has none)
 */
public class RolfExample implements EngineInterface.RolfUI {

	private final Vector<String> log = new Vector<>();
	private final Vector<String> apiMessages = new Vector<>();

	@Override
	public void handleApiMessage(String message) {
		System.out.println("API: " + message);
		apiMessages.add(message);
	}

	@Override
	public void logMessage(String message) {
		System.out.print(message.endsWith("\n") ? message : message + "\n");
		log.add(message);
	}

	@Override
	public void showIAMactivity(TaskManager.RequestMessage msg) {
		System.out.println("IAM: " + msg.text);
	}

	@Override
	public void dismissProgressDisplay() {
	}

	/** Waits up to 20 s for a log line in which the pattern is found, returns whether it came. */
	boolean waitFor(String regex) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		for (int i = 0; i < 200; i++) {
			for (String line : log.toArray(new String[0]))
				if (pattern.matcher(line).find())
					return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Runs the call, waits until the transaction of the function is closed, returns its API message or null. */
	String call(String function, Runnable call) throws InterruptedException {
		int before = apiMessages.size();
		log.clear();
		call.run();
		waitFor(" > " + function + " transaction #\\d+ (closed|time out)");
		return (apiMessages.size() > before) ? apiMessages.lastElement() : null;
	}

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// the framework's timers keep the program alive otherwise
		System.exit(0);
	}

	static void run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: RolfExample BACKUP.zip FILES_DIR [ROOT_URL [CLIENT_KEY]]");
			System.exit(1);
		}
		String filesDir = args[1].endsWith("/") ? args[1] : args[1] + "/";
		new java.io.File(filesDir).mkdirs();
		DataType.values();
		RolfItem.values();
		CfgHandle root = JackJ.jack.getCfgRootHandle("rolfExample", ItemType.BRANCH);
		RolfCommon common = (RolfCommon) root.configureChild("common", RolfItem.COMMON, null).getConfiguredItem();
		common.initOnce(filesDir);
		RolfExample ui = new RolfExample();
		EngineInterface engine = new EngineInterface(common, ui);

		engine.loadLogbook(args[0]);
		if (!ui.waitFor("tables read.")) {
			System.out.println("The import did not finish.");
			System.exit(1);
		}
		TreeSet<String> names = new TreeSet<>(common.efaLogbook.tableReference.keySet());
		for (String name : names)
			System.out.print(common.efaLogbook.getStatistics(name, 0));
		String first = names.first();
		System.out.println("\nTable " + first + " as CSV:\n" + common.efaLogbook.getCsvTable(first));

		if (args.length > 2) {
			common.getCfg().getChild("rootUrl").setValueByString(args[2]);
			if (args.length > 3 && common.getCfg().getHandle("api.clientKey", true).stringValue().isEmpty())
				engine.rolfApi.setConfig("clientKey", args[3]);
			String changed = ui.call("key", () -> engine.rolfApi.changeKey(null));
			System.out.println(changed != null ? "Key changed, rolf.cfg: clientKey="
					+ common.getCfg().getHandle("api.clientKey", true).stringValue() : "The key change failed.");
			String exported = ui.call("export", () -> engine.rolfApi.putTransaction("export", first));
			System.out.println(exported != null ? "Exported " + first + ":\n" + common.rolfLogbook.getCsvTable(first)
					: "The export failed.");
		}
	}
}
