package org.garnomex.j.uBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uBase.BlobType;
import org.garnomex.c.uBase.Socket;
import org.garnomex.c.uBase.UBaseItem;
import org.garnomex.c.uBase.UbRoot;
import org.garnomex.c.uBase.UbaRun;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.j.jack.JackJ;

/**
 * Console start of uBase: opens a data base file (creating it when missing), runs the commands
 * typed on standard input (after an optional script file) through UbaRun and prints the messages
 * of Jack's GUI message queue. exit, open and reload store the base and end or reopen.
 * <p>
 * Usage: UBaseConsole &lt;base.ubz&gt; [script]. Each line runs once the one before is done; the end
 * of the input acts as exit.
 */
public class UBaseConsole implements UbRoot.UBaseGUI {

	static {
		ItemType.values();
		DataType.values();
		ItemFactory.FrameworkItem.values();
		UBaseItem.values();
		BlobType.values();
		UBaseGuiItemJ.values();
	}

	private final Jack jack = JackJ.jack;
	private final Vector<String> cmdQueue = new Vector<String>();
	private String dbPath;
	private UbRoot root;
	private Socket socket;
	private UbaRun runner;
	private Thread runnerThread;
	private volatile String reopenPath;
	private volatile boolean ended;

	/**
	 * Opens the data base and starts the runner on it.
	 * 
	 * @param path the .ubz file, created as an empty data base when it does not exist
	 * @return the messages of loading and locking, empty when all went well
	 */
	public String open(String path) {
		dbPath = new File(path).getAbsolutePath();
		if (!new File(dbPath).exists())
			UbRoot.createEmptyDataBase(dbPath, new File(dbPath).getName().replace(UbRoot.DATA_BASE_FILE_EXTENSION, ""), jack);
		root = (UbRoot) jack.getCfgRootItem(UBaseItem.UB_ROOT);
		root.setGUI(this);
		root.initDataBaseFileArchive(dbPath);
		String ret = root.initDataBaseLoading();
		socket = new Socket(root, root.getUser(), true, this, "console");
		ret += root.loadTablesFormsAndReports(socket);
		ret += root.setWriteEnabled(true, socket);
		runner = new UbaRun(jack, root, socket, cmdQueue);
		runnerThread = new Thread(runner, "UbaRun");
		runnerThread.start();
		return ret;
	}

	/**
	 * Called by the runner for exit (reason null), open (reason = path) and reload (reason "*"):
	 * stores the base, releases its lock and stops the runner; open and reload reopen it once
	 * the runner has stopped.
	 */
	@Override
	public void exit(String reason, String details) {
		String ret = root.setWriteEnabled(false, socket);
		if (!ret.isEmpty())
			jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "uBase console", ret, root);
		runner.stop();
		if (reason == null)
			ended = true;
		else if (reason.equals("*"))
			reopenPath = dbPath;
		else
			reopenPath = new File(reason).isAbsolute() ? reason : new File(new File(dbPath).getParentFile(), reason).getPath();
	}

	/**
	 * Queues command lines for the runner.
	 */
	public void feed(String... lines) {
		for (String line : lines)
			cmdQueue.add(line);
	}

	/**
	 * Waits until the runner has worked through its queue (reopening the base when asked) and
	 * Jack's updater through its own, and returns the messages reported meanwhile.
	 */
	public List<String> collect() throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		while ((!cmdQueue.isEmpty() && runnerThread.isAlive()) || reopenPath != null || !jack.updater().isEmpty()) {
			step(messages);
			Thread.sleep(10);
		}
		step(messages);
		return messages;
	}

	/**
	 * Runs the lines one after the other, each once the one before is done, and returns the
	 * messages.
	 */
	public List<String> run(String... lines) throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		for (String line : lines) {
			feed(line);
			messages.addAll(collect());
		}
		return messages;
	}

	/**
	 * @return true after exit
	 */
	public boolean hasEnded() {
		return ended;
	}

	/*
	 * drain the message queue; reopen the base once the old runner has stopped.
	 */
	private void step(List<String> messages) throws InterruptedException {
		if (reopenPath != null && !runnerThread.isAlive()) {
			String ret = open(reopenPath);
			if (!ret.isEmpty())
				messages.add(ret);
			reopenPath = null;
		}
		for (Jack.GuiMessage m = jack.getQueueMessage(); m != null; m = jack.getQueueMessage())
			messages.add(m.getText());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: UBaseConsole <base.ubz> [script]");
			System.exit(1);
		}
		UBaseConsole console = new UBaseConsole();
		PrintStream out = System.out;
		int rc = 0;
		try {
			String ret = console.open(args[0]);
			if (!ret.isEmpty())
				out.println(ret);
			if (args.length > 1)
				console.feed("script " + new File(args[1]).getAbsolutePath());
			for (String m : console.collect())
				out.println(m);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (!console.hasEnded() && (line = in.readLine()) != null)
				for (String m : console.run(line))
					out.println(m);
			if (!console.hasEnded())
				for (String m : console.run("exit"))
					out.println(m);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 1;
		}
		System.exit(rc);
	}
}
