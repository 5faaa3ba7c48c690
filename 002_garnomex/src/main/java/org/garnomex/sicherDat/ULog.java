package org.garnomex.sicherDat;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class ULog extends JPanel {

	private static final long serialVersionUID = 1L;
	private BorderLayout borderLayoutCenterPane = new BorderLayout();
	private JScrollPane centerScrollPane = new JScrollPane();
	private JTextArea textAreaLog = new JTextArea();
	private JLabel statusLabel = new JLabel();
	private JPanel statusPane = new JPanel();
	private BorderLayout borderLayoutStatusPane = new BorderLayout();
	private int size = 0;
	private boolean logWriteFailed = false;
	private BufferedWriter out;
	private String outFname;

	public ULog() {
		initPanes();
	}

	public String getLogPath() {
		return outFname;
	}

	public void flushLog() {
		// Before initLog, out is null and the exception is swallowed, so this does nothing.
		try {
			out.flush();
		} catch (Exception e) {
			// ignore
		}
	}

	public int logSize() {
		return size;
	}

	public void closeLog() {
		try {
			out.close();
		} catch (Exception e) {
			// ignore
		}
	}

	public void showIdleTime() {
		String dateStr = new Date().toString();
		statusLabel.setText("Idle. " + dateStr);
	}

	/**
	 * put a new line to the log window, only.
	 */
	public void newLineLogWindow() {
		textAreaLog.append("\n");
	}

	/**
	 * put a new line to the log file, only.
	 */
	public void newLineLogFile() {
		String toFile = "\n";
		try {
			out.append(toFile);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * add an entry to the log window.
	 * 
	 * @param msg
	 *            the array of [0] dynamic status, [1] protocol window string,
	 *            [2] log file entry string.
	 * @param timeStamp
	 *            to add the time stamp in protocol window and log file
	 * @param newLine
	 *            to add a new line in protocol window and log file
	 * @return the log file entry.
	 */
	public String add(String[] msg, boolean timeStamp, boolean newLine) {
		// The same timestamp prefix goes to both the window and the file.
		String dateStr = timeStamp ? new Date().toString() + " > " : "";
		String nlStr = newLine ? "\n" : "";
		// msg needs at least three non-null elements; an empty element skips that target.
		if (!msg[0].isEmpty()) {
			statusLabel.setText(msg[0]);
		}
		if (!msg[1].isEmpty()) {
			textAreaLog.append(dateStr + msg[1] + nlStr);
		}
		// An empty msg[2] gives an empty return value, so nothing is written to the file.
		String toFile = msg[2].isEmpty() ? "" : dateStr + msg[2] + nlStr;
		// Once a write fails, logWriteFailed stays set and later entries only reach the window and
		// status label, until the next initLog resets it.
		if (!logWriteFailed & !msg[2].isEmpty()) {
			try {
				out.append(toFile);
			} catch (Exception IOE) {
				System.out.println("(Warning)$: log file blocked for write access. Error: " + IOE);
				logWriteFailed = true;
				// Clearing the name makes getLogPath return an empty string after a failure.
				outFname = "";
				// The caller gets this warning instead of the entry text.
				return "### Warning: log file blocked for write access.\n";
			}
		}
		return toFile;
	}

	private void initPanes() {
		statusPane.setLayout(borderLayoutStatusPane);
		statusPane.add(statusLabel);
		statusLabel.setText(" idle.");
		textAreaLog.setEditable(false);
		// Style 0 is Font.PLAIN.
		textAreaLog.setFont(new java.awt.Font("Dialog", 0, 12));
		centerScrollPane.setViewportView(textAreaLog);
		centerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		setLayout(borderLayoutCenterPane);
		add(centerScrollPane, BorderLayout.CENTER);
		add(statusPane, BorderLayout.SOUTH);
	}

	/**
	 * Returns an empty string on success, otherwise the exception message; after a failure, add no
	 * longer writes to the file until the next initLog. The log opened before is closed.
	 */
	public String initLog(String filePath, String charset) {
		closeLog();
		logWriteFailed = false;
		File logFile = new File(filePath);
		outFname = filePath;
		if (logFile.exists()) {
			// Log file already exists: append to it.
			try {
				size = (int) new File(outFname).length();
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFname, true), charset));
				out.append("###\n### new log starting: " + new Date().toString() + ".\n###\n");
			} catch (Exception IOE) {
				logWriteFailed = true;
				outFname = "";
				System.out.println("(Warning)$: log file blocked for first write access. Error: " + IOE);
				return IOE.getMessage();
			}
		} else {
			// inception of a new log file.
			try {
				size = 256;
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), charset));
				out.write("###\n### log starting: " + new Date().toString() + ".\n###\n");
			} catch (Exception IOE) {
				logWriteFailed = true;
				outFname = "";
				System.out.println("(Warning)$: log file blocked for first write access. Error: " + IOE);
				return IOE.getMessage();
			}
		}
		return "";
	}
}
