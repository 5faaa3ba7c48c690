package org.garnomex.c.uBase;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The Socket class is an ultra-lightweighted implementation of an access socket
 * that talks to the data base in the UbRoot class via catching the
 * check-out/check-in communication. Is is needed in two implementations: as a
 * GUI local socket causing warning messages when multiple access was called and
 * as a background socket for the workflow engine or the data base internal
 * operations.
 */
public class Socket {

    /**
     * A socket is busy from the start of a request until it returns to idle; while it is busy,
     * further requests on it are refused.
     */
    private final static int STATUS_IDLE = 0, STATUS_BUSY = 1;

    /**
     * Mode flags are single bits, so setFlag can combine them with OR; getUserID adds them to the
     * user ID.
     */
    public static final short USER_FLAG_WITH_DELETED = 1;
    static final short USER_FLAG_HISTORY = 2;
    static final short USER_FLAG_BULK_LOAD = 4;
    static final short USER_FLAG_WORKFLOW = 8;

    private final UbRoot dbRoot;
    private final Jack jack;
    private final Object caller;
    private final Jack.User user;
    private final short userID;
    private final String socketName;

    private int status = STATUS_IDLE;
    private int accessNo = 0;
    private int busyHitAccessNo = 0;
    private long accessStartMillis = 0;
    private AccessResponse resp;

    /*
     * admin specific modes of reading data bases.
     */
    private short mode = 0;
    private boolean isWriteEnabled;

    private long changedAt;

    // data of the current request
    private String currentRef = "";
    private UbRoot.DBactType currentAct = null;
    private String currentData = "";

    /**
     * Create a socket to talk with a data base.
     * 
     * @param dbRoot        the root object to communicate with.
     * @param user          the user object owning the socket.
     * @param isWriteEnable with write enable, no other socket or knot can read as
     *                      long as this socket writes.
     * @param caller        the object referencing to when creating the socket.
     * @param socketName    name to distinct the GUI and workflow sockets.
     */
    public Socket(UbRoot dbRoot, Jack.User user, boolean isWriteEnable, Object caller, String socketName) {
	this.dbRoot = dbRoot;
	jack = (dbRoot.getCfg() == null) ? null : dbRoot.getCfg().getJack();
	// Registration comes before the debug message, which asks the root for this socket's number.
	dbRoot.registerSocket(this);
	if (dbRoot.debug) {
	    assert (jack != null);
	    jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.", "(Socket #"
		    + dbRoot.getSocketNumber(this) + " created. Socket allows write: " + isWriteEnable
		    + ". Caller: " + caller, dbRoot);
	}
	this.user = user;
	// The userID value must be a Long; shortValue keeps only its low 16 bits.
	userID = ((Long) user.getValue("userID").o()).shortValue();
	this.isWriteEnabled = isWriteEnable;
	this.caller = caller;
	this.socketName = socketName;
	this.resp = new AccessResponse();
    }

    /**
     * set a flag for this socket. See static flags for details.
     * 
     * @param modeFlag of the flags.
     */
    public void setFlag(short modeFlag) {
	// OR sets the given bits and leaves all other flags as they are.
	this.mode |= modeFlag;
    }

    /**
     * clear a flag for this socket. See static flags for details.
     * 
     * @param modeFlag of the flags.
     */
    public void clearFlag(short modeFlag) {
	// Clears only the given bits, e.g. mode 5 with flag 4 gives 1.
	this.mode &= ~modeFlag;
    }

    /**
     * Set the mode, called for back-up socket. See static flags for details.
     * 
     * @param mode to set.
     */
    public void setMode(short mode) {
	// Replaces all flags at once, unlike setFlag and clearFlag.
	this.mode = mode;
    }

    /**
     * returns the user ID of this user with the socket's mode flags added to it.
     * 
     * @return the user ID as stored in the database plus the mode flags.
     */
    public short getUserID() {
	// Flags are added, not ORed: user ID 16 with mode 5 gives 21. The short cast wraps sums above
	// 32767.
	return (short) (userID + mode);
    }

    /**
     * @return the user of this socket.
     */
    public Jack.User getUser() {
	return this.user;
    }

    /**
     * @return the flags of mode of this socket.
     */
    public short getMode() {
	return mode;
    }

    /**
     * Return the current database connected via the socket.
     * 
     * @return the current UbRoot from this socket.
     */
    UbRoot getDbRoot() {
	return dbRoot;
    }

    /**
     * Check if a socket is busy.
     * 
     * @return busy status.
     */
    public boolean isBusy() {
	return (status == STATUS_BUSY);
    }

    /**
     * @return write-enable status of this socket.
     */
    public boolean isWriteEnabled() {
	return isWriteEnabled;
    }

    /**
     * set the write enable status of this socket.
     * 
     * @param isWriteEnable the new write enable status.
     */
    public void setWriteEnabled(boolean isWriteEnable) {
	this.isWriteEnabled = isWriteEnable;
    }

    /**
     * translates a socket command (pretty low level interface for console work) to
     * an access request. The Socket commands are (...) denotes optional content): -
     * insert <reference> (<importString>) - - reference is
     * "Arcticles.NewArticle.Price" or "Customers.SunHost.Contract.ContractNumber" -
     * importString is any string without tabs or linefeeds, preferribly JSON -
     * update <reference> <importString> - delete <reference> - load
     * <exportMode> (<filterSet>) (<reference>) (<exportString>) - - exportMode
     * (INT) is 1 for JSON, 2 for CSV, 3 for Text - filterSet is something like
     * "+UserId-CreateLoginName_50"
     * 
     * In addition the post-processor is implemented: - The string quotes are
     * removed
     * 
     * @param cmd the command to parse.
     */
    static String[] parseCmd(String cmd) {
	String[] ret;
	// The first split only counts the tokens; with more than two, the raw command is split again
	// with a limit so the last piece keeps its inner spaces.
	ret = UFormatter.splitSet(cmd.trim(), ' ');
	if (ret.length > 2) {
	    if (ret[0].equalsIgnoreCase("load")) {
		// load keeps up to five pieces, every other action three, e.g. "update A.B x y" gives
		// [update, A.B, x y].
		ret = cmd.trim().split(" ", 5);
	    } else {
		ret = cmd.trim().split(" ", 3);
	    }
	}
	if ((ret.length == 0) || (ret[0] == null) || (ret[0].isEmpty())) {
	    // An empty command yields a single-element array, which processCmd answers with the syntax
	    // hint.
	    return new String[] { "<invalid>" };
	} else {
	    ret[0] = ret[0].toLowerCase();
	}
	if (ret.length < 3) {
	    return ret;
	}

	// Only the third piece has its quotes removed; for load, pieces four and five stay as typed.
	ret[2] = (String) UFormatter.parseElement(ret[2].trim(), DataType.STRING, " ");
	return ret;
    }

    /**
     * process a input line from a console.
     * 
     * @param cmd the command.
     */
    public String processCmd(String cmd) {
	// Empty lines and lines starting with # produce no output.
	if (cmd.isEmpty())
	    return null;
	if (cmd.startsWith("#"))
	    return null;
	String ret = "";
	String[] tmpStr = parseCmd(cmd);
	if (tmpStr.length < 2)
	    return "Please enter with syntax <action> <reference> [<data>]\n";
	// Write permission is checked here, so a read-only socket or data base is reported before any
	// request starts.
	if (UbRoot.DBactType.getAction(tmpStr[0]).isWriteAction()) {
	    if (!isWriteEnabled)
		return "Failed to access data base for write, socket is readOnly.\n";
	    if (dbRoot.isReadOnly())
		return "Failed to access data base for write, data base is readOnly.\n";
	}
	UbRoot.DBactType dbAct = UbRoot.DBactType.getAction(tmpStr[0]);
	AccessResponse resp = processRequest(dbAct, tmpStr[1], (tmpStr.length == 2) ? "" : tmpStr[2], null);
	if (resp != null) {
	    // A negative transaction ID marks a failed or refused request and is not printed.
	    if (resp.getTransactionID() >= 0) {
		ret += "transactionID: " + Integer.toString(resp.getTransactionID()) + "\n";
	    }
	    if (!resp.getRespStr().isEmpty()) {
		ret += resp.getRespStr() + "\n";
	    }
	    if (resp.getData() != null) {
		ret += "data: \n" + resp.getData().getTableString(dbRoot) + "\n";
	    }
	    if (!resp.getMessageStr().isEmpty()) {
		ret += "#ERROR: " + resp.getMessageStr() + "\n";
	    }
	} else {
	    ret = "#ERROR could not get access to data base, Socket is busy.";
	}
	return ret;
    }

    /**
     * tries to get write access on the current root. Go to sleep for a while if the
     * current access is busy.
     * 
     * @return true when success
     */
    boolean getWriteAccess() {
	// A socket without write enable, or a read-only data base, fails at once without waiting.
	if (isWriteEnabled && !dbRoot.isReadOnly()) {
	    // This also restarts the clock that the busy-resolution warning in processRequest measures
	    // from.
	    accessStartMillis = System.currentTimeMillis();
	    // Retries every 10 ms for up to 3 s, about 300 attempts, then makes one last attempt whose
	    // result counts. An interrupt ends the waiting, keeps the interrupt flag set and goes to
	    // the last attempt.
	    while ((!dbRoot.obtainWriteLockForThisSocket(this))
		    & (System.currentTimeMillis() - accessStartMillis < 3000)) {
		try {
		    Thread.sleep(10);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    break;
		}
	    }
	    return dbRoot.obtainWriteLockForThisSocket(this);
	} else {
	    return false;
	}
    }

    /**
     * give free the write lock of this socket.
     */
    public void releaseWriteAccess() {
	dbRoot.releaseWriteLockForThisSocket(this);
    }

    /**
     * Method to run an access to the data base via the socket from outside in a
     * socket surrounding.
     * 
     * @param action       to execute.
     * @param referenceStr the item to access.
     * @param data         to provide.
     * @param varHandler   with the mapping of item name to item type. Is needed for
     *                     append item on tables.
     * @return Is the standard response for accesses.
     */

    AccessResponse processRequest(UbRoot.DBactType action, String referenceStr, String data, VarHandler varHandler) {
	// A busy socket refuses every request with transaction ID -1; only refused write actions are
	// reported and remembered for the resolution warning.
	if (status == STATUS_BUSY) {
	    if (action.isWriteAction()) {
		jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Socket warning message.", "Hit busy socket "
			+ socketName + ". " + this.toString() + "\n . Caller: " + caller
			+ "\n . Action: " + action + ", reference: " + referenceStr
			+ "\n . Busy reference: " + currentRef + ", busy action: "
			+ currentAct + ", busy data: " + currentData + ", accessNo: "
			+ accessNo
			+ " Reason can be fast repetion in GUI requests. Action is not executed.", dbRoot);
		busyHitAccessNo = accessNo;
	    }
	    AccessResponse busyResp = new AccessResponse();
	    busyResp.putContents(-1, "", null, "", "Reason can be fast repetion in GUI requests. Action is not executed.");
	    return busyResp;
	} else {
	    accessNo++;
	    currentAct = action;
	    currentRef = referenceStr;
	    currentData = data;
	    // COMPILE and BUILD leave the socket idle, so requests issued while they run are not
	    // refused as busy.
	    if (!((action == UbRoot.DBactType.COMPILE) || (action == UbRoot.DBactType.BUILD))) {
		status = STATUS_BUSY;
		accessStartMillis = System.currentTimeMillis();
	    }
	}
	// No lock was obtained, so the socket only goes back to idle, without a release.
	if (action.isWriteAction() && !getWriteAccess()) {
	    String errMsg = "Could not get write access to data base. " + this.toString() + ", accessNo: "
		    + accessNo;
	    jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "root access error.", errMsg, dbRoot);
	    resp.putContents(-1, "", null, "", errMsg);
	    status = STATUS_IDLE;
	    accessStartMillis = 0;
	    return resp;
	}
	// Any Exception is caught so that the lock release and the return to idle below still run; an
	// escaped one would leave the socket busy.
	try {
	    if (dbRoot.debug) {
		jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.", "(Socket #"
			+ dbRoot.getSocketNumber(this) + " access #" + accessNo + "): " + this.toString()
			+ ": " + action.toString() + " with vars " + varHandler + " on "
			+ referenceStr, dbRoot);
	    }
	    dbRoot.processSocketRequest(this, action, referenceStr, varHandler, data, resp);
	    if (dbRoot.debug) {
		jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.", "(Socket #"
			+ dbRoot.getSocketNumber(this) + " access #" + accessNo + "): "
			+ "Returned message: " + resp.getMessageStr(), dbRoot);
		if (resp.getData() != null) {
		    jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.",
			    "(Socket #" + dbRoot.getSocketNumber(this) + " access #" + accessNo
				    + "): Returned data\n" + resp.getData().getTableString(dbRoot),
			    dbRoot);
		} else {
		    jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.",
			    "(Socket #" + dbRoot.getSocketNumber(this) + " access #" + accessNo
				    + "): null returned data ",
			    dbRoot);
		}
		if (varHandler != null) {
		    jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.",
			    "(Socket #" + dbRoot.getSocketNumber(this) + " access #" + accessNo
				    + "): current varSet\n" + varHandler.varsStr(),
			    dbRoot);
		} else {
		    jack.showGuiMessage(Jack.GuiMessageType.UBASE_DEBUG, "Socket debug message.",
			    "(Socket #" + dbRoot.getSocketNumber(this) + " access #" + accessNo
				    + "): null varSet ",
			    dbRoot);
		}
	    }
	} catch (Exception e) {
	    resp.putContents(-1, "", null, "",
		    "Socket access #" + accessNo + ": Caught exception " + e.toString());
	    jack.showGuiMessage(Jack.GuiMessageType.UBASE_ERROR, "Socket error message.", "(Socket access"
		    + " #" + accessNo + ", processRequest): Caught exception "
		    + e.toString() + " for reference: " + referenceStr, dbRoot);
	    if (dbRoot.debug) {
		e.printStackTrace();
	    }
	}
	if (action.isWriteAction()) {
	    releaseWriteAccess();
	}
	status = STATUS_IDLE;
	// accessNo is at least 1 once a request has started, so 0 means no request hit the busy
	// socket.
	if (busyHitAccessNo > 0) {
	    long took = System.currentTimeMillis() - accessStartMillis;
	    jack.showGuiMessage(Jack.GuiMessageType.UBASE_WARNING, "Socket warning message.",
		    "Resolved: Closing busy socket. " + this.toString() + ", accessNo: " + accessNo
		    + ". busy was: " + busyHitAccessNo + ". Took " + took + "ms.", dbRoot);
	}
	busyHitAccessNo = 0;
	return resp;
    }

    /**
     * Return the internal change date for the socket's root object.
     * 
     * @return changedAt value.
     */
    long getChangedAt() {
	// 0 means no change time was set; the current time is returned instead.
	return (changedAt == 0) ? System.currentTimeMillis() : changedAt;
    }

    /**
     * Set the internal change date of this AccessRequest to an appropriate value.
     * 
     * @param changedAt value.
     */
    void setChangedAt(long changedAt) {
	this.changedAt = changedAt;
    }

    /**
     * Is used to start writing a series of transactions to the data base, e.g. when
     * row in a table get added, updated or deleted. This helps to reduce the
     * journal size significantly. After having run all requests of such a series,
     * the method endExpressRequestSequence must be called. If this methods returns
     * false, no further requests may be performed on the socket.
     * 
     * @return true if successful. If the socket is busy or not write enabled, return
     *         value is false.
     */
    boolean startExpressRequestSequence() {
	// The busy check comes first, so no lock is requested on a busy socket; getWriteAccess may
	// wait up to 3 s.
	if ((status == STATUS_BUSY) || !getWriteAccess())
	    return false;
	// The socket stays busy for the whole sequence, so processRequest calls on it are refused
	// until endExpressRequestSequence.
	status = STATUS_BUSY;
	return true;
    }

    /**
     * Must be called after the process of running a series of requests to the data
     * base.
     */
    void endExpressRequestSequence() {
	// Releases the lock unconditionally, so call this only after startExpressRequestSequence
	// returned true.
	releaseWriteAccess();
	status = STATUS_IDLE;
    }

    /**
     * Method to run an access to the data base via the socket from outside in a
     * socket surrounding. Same as processRequest, but without
     * startExpressRequestSequence nor endExpressRequestSequence.
     * 
     * @param action       to execute.
     * @param referenceStr the item to access.
     * @param data         to provide.
     * @return Is the standard response for accesses.
     */

    AccessResponse processExpressRequest(UbRoot.DBactType action, String referenceStr, String data) {
	try {
	    // No busy check, lock request or debug output here; write access comes from the
	    // surrounding express sequence.
	    dbRoot.processSocketRequest(this, action, referenceStr, null, data, resp);
	} catch (Exception e) {
	    resp.putContents(-1, "", null, "",
		    "#ERROR (socket): Caught exception " + e.toString());
	    System.out.println("#ERROR (socket, processExpressRequest): Caught exception "
		    + e.toString() + " for reference: " + referenceStr);
	    e.printStackTrace();
	}
	return resp;
    }

    /**
     * Method to run an access to the data base via the socket from outside in a
     * socket surrounding. Same as processRequest, but without a provided varHandler
     * set.
     * 
     * @param action       to execute.
     * @param referenceStr the item to access.
     * @param data         to provide.
     * @return Is the standard response for accesses.
     */
    public AccessResponse processRequest(UbRoot.DBactType action, String referenceStr, String data) {
	return processRequest(action, referenceStr, data, null);
    }

    /**
     * @return the socket string.
     */
    @Override
    public String toString() {
	return "org.garnomex.org.c.uBase.Socket@" + hashCode() + ". user: " + userID + " on data base " + dbRoot.getTitle();
    }
}
