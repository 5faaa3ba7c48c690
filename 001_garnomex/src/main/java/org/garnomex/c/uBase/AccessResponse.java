package org.garnomex.c.uBase;

import java.util.GregorianCalendar;

/**
 * This class delivers the response of the ubase access execute method to the
 * caller.
 * 
 */
public class AccessResponse {

	/**
	 * The ID of the transaction which was executed.
	 */
	private int transactionID;

	/**
	 * The transaction specific short text for response.
	 */
	private String respStr;

	/**
	 * The data which were read from the data base, encapsulated in a table.
	 */
	private RawTable data;

	/**
	 * Short statements to be used for later undo-ing, separated by line breaks.
	 */
	private String undoShortStatements;

	/**
	 * Full text message in natural language.
	 */
	private String messageStr;

	/**
	 * The default empty constructor.
	 */
	AccessResponse() {
	}

	/**
	 * Fills the access response.
	 * 
	 * @param transactionID the ID of the executed transaction
	 * @param respStr       the short response text
	 * @param dataObj       the data read
	 * @param undoStr       the undo short statements, separated by line breaks
	 * @param messageStr    the full text message
	 */
	void putContents(int transactionID, String respStr, RawTable dataObj, String undoStr, String messageStr) {
		this.transactionID = transactionID;
		this.respStr = respStr;
		data = dataObj;
		undoShortStatements = undoStr;
		this.messageStr = messageStr;
	}

	/**
	 * @return the transactionID
	 */
	int getTransactionID() {
		return transactionID;
	}

	/**
	 * @return the respStr
	 */
	public String getRespStr() {
		return respStr;
	}

	/**
	 * @return the data
	 */
	public RawTable getData() {
		return data;
	}

	/**
	 * @return the undoShortStatements
	 */
	public String[] getUndoShortStatements() {
		// Splitting on "\n" drops trailing empty entries, so "a\nb\n" gives two statements. An
		// empty string still gives one empty statement.
		return undoShortStatements.split("\n");
	}

	/**
	 * Returns the full undo statements, each prefixed by the current reverse date
	 * time string, the transaction ID and the user ID.
	 * 
	 * @param userID the ID of the user
	 * @return the full undo statements
	 */
	String[] getUndoFullStatements(int userID) {
		String[] undoStats = getUndoShortStatements();
		String[] ret = new String[undoStats.length];
		// The date time string is taken once, so every line of one response carries the same
		// prefix.
		String rdStr = UbRoot.reverseDateTimeString(GregorianCalendar.getInstance());
		for (int i = 0; i < undoStats.length; i++) {
			// With transaction 42 and user 7, each line reads "<reverse date time> 42 7 <short
			// statement>".
			ret[i] = rdStr + " " + Integer.toString(transactionID) + " " + Integer.toString(userID) + " "
					+ undoStats[i];
		}
		return ret;
	}

	/**
	 * @return the messageStr
	 */
	public String getMessageStr() {
		return messageStr;
	}
}
