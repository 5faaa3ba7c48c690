package org.garnomex.c.rolf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

/**
 * Interface class to the Rolf server. Implements the Rolf API in client form.
 */
public class RolfApi implements CfgItem, CfgItem.WithNativeSet {

    /**
     * c() indexes nc by ordinal. buildNativeSet fills nc in this declaration order, and c() only
     * yields a handle after that.
     */
    public enum P implements CfgHandle.CfgNativeParameter {
	clientID("clientID=$[DataType.integer:0,-1]"),
	clientName("clientName=$[DataType.string:0,testrolf]"),
	clientKey("clientKey=$[DataType.string:0,]"),
	/**
	 * Validity start of the client key in seconds since 1970-01-01.
	 */
	clientKeyValidFrom("clientKeyValidFrom=$[DataType.integer:0,0]"),
	/**
	 * Time out for the RoLF session in seconds.
	 */
	snTimeOutSecs("snTimeOutSecs=$[DataType.integer:0,1200]"),

	/**
	 * transaction timeout in milliseconds.
	 */
	txTimeOutMillis("txTimeOutMillis=$[DataType.integer:0,30000]"),

	/**
	 * The last used transaction id.
	 */
	lastTxID("lastTxID=$[DataType.integer:0,0]");

	final String definition;

	private P(String definition) {
	    this.definition = definition;
	}

	@Override
	public String getDefinition() {
	    return definition;
	};

	/**
	 * Get the parameter value from its native set.
	 */
	@Override
	public CfgHandle c(CfgHandle[] nc) {
	    return nc[this.ordinal()];
	}
    }

    /**
     * Class that holds a client or server key value and its validity.
     */
    class Key {
	final String value;
	final long validFrom;
	final boolean isSession;

	Key(String value, long validFrom, boolean isSession) {
	    this.value = value;
	    this.validFrom = validFrom;
	    this.isSession = isSession;
	}

	@Override
	public String toString() {
	    return (isSession ? "session " : "client ") + validFrom + ":"
		    + value;
	}
    }

    private final CfgHandle cfg;
    final CfgHandle[] nc;

    final RolfCommon common;

    Key clientKey;
    Key sessionKey = null;
    private long timeClientMinusTimeServer = 0;

    EngineInterface engineInterface;
    EngineInterface.RolfUI rolfUI;
    private final RolfApiQueue rolfApiQueue;

    long txTimeOutMillis;

    RolfApi(CfgHandle cfg) {
	this.cfg = cfg;
	this.nc = new CfgHandle[P.values().length];
	this.common = (RolfCommon) cfg.getParent().getConfiguredItem();
	this.rolfApiQueue = new RolfApiQueue(this);
    }

    /**
     * After setting configuration data, store this in the CFG file.
     * 
     * @param key
     *            name of the parameter to set
     * @param value
     *            value to set
     * @return false, if the key is null or the value is invalid
     */
    public boolean setConfig(String key, String value) {
	if (key == null)
	    return false;
	// Client ID must be an optional minus sign followed by digits.
	if (key.equalsIgnoreCase("clientID")) {
	    if (!value.matches("-?\\d+"))
		return false;
	    P.clientID.c(nc).setValueByString(value);
	} else if (key.equalsIgnoreCase("clientName")) {
	    // A name starts with a letter or underscore. After that, letters, digits, underscore and
	    // dot are allowed.
	    String fl = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    String digits = "_.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	    if (value.isEmpty() || !fl.contains(value.substring(0, 1)))
		return false;
	    for (int l = 0; l < value.length(); l++) {
		if (!digits.contains(value.substring(l, l + 1)))
		    return false;
	    }
	    P.clientName.c(nc).setValueByString(value);
	} else if (key.equalsIgnoreCase("clientKey")) {
	    // Every character must be base64. An empty value passes and is stored.
	    for (int l = 0; l < value.length(); l++) {
		if (!RolfEncoder.base64chars.contains(value.substring(l, l + 1)))
		    return false;
	    }
	    P.clientKey.c(nc).setValueByString(value);
	    // The Key is rebuilt from both stored values, so key and validity stay in step whichever
	    // one changes.
	    clientKey = new Key(P.clientKey.c(nc).stringValue(),
		    P.clientKeyValidFrom.c(nc).longValue(), false);
	} else if (key.equalsIgnoreCase("clientKeyValidFrom")) {
	    if (!value.matches("-?\\d+"))
		return false;
	    P.clientKeyValidFrom.c(nc).setValueByString(value);
	    clientKey = new Key(P.clientKey.c(nc).stringValue(),
		    P.clientKeyValidFrom.c(nc).longValue(), false);
	} else if (cfg.getChild(key) != null) {
	    cfg.getChild(key).setValueByString(value);
	}
	// Also reached for an unknown key without a matching child. Nothing is set, but the
	// configuration is stored and true returned.
	common.storeConfiguration();
	return true;
    }

    @Override
    public String toString() {
	return "RolfAPI: " + P.clientName.c(nc).stringValue() + "("
		+ P.clientID.c(nc).longValue() + ") validFrom: "
		+ P.clientKeyValidFrom.c(nc).longValue();
    }

    private void checkSession() {
	// Session age is measured in server time by subtracting the offset recorded when the session
	// was opened.
	long sessionValidFrom = (sessionKey == null) ? 0 : sessionKey.validFrom;
	long sessionDuration = (System.currentTimeMillis() / 1000)
		- sessionValidFrom - timeClientMinusTimeServer;
	long snTimeOutSecs = P.snTimeOutSecs.c(nc).longValue();
	txTimeOutMillis = P.txTimeOutMillis.c(nc).longValue();
	// Renews at 90% of the timeout: with 1200 s a new open is queued after 1080 s. Renewal also
	// happens whenever no session exists.
	if ((sessionKey == null) || (sessionDuration > (int) (0.9 * snTimeOutSecs))) {
	    if (clientKey == null)
		clientKey = new Key(P.clientKey.c(nc).stringValue(),
			P.clientKeyValidFrom.c(nc).longValue(), false);
	    String randc = RolfEncoder.generateRandomString(false, 6);
	    // The challenge proves knowledge of the client key without sending it. The server gets
	    // randc and sha256(randc + key) as "randc.challenge".
	    String challenge = RolfEncoder.sha256(randc + clientKey.value);
	    rolfApiQueue.appendTransaction("open", randc + "." + challenge);
	}
    }

    public void putTransaction(String functionCalled, String parameters) {
	checkSession();
	// An open transaction is never queued from here. checkSession queues one when needed.
	if (functionCalled.equalsIgnoreCase("open"))
	    return;
	rolfApiQueue.appendTransaction(functionCalled, parameters);
    }

    /**
     * Change of the client key. Uses a provided client key of at least 6
     * base64 characters or lets the API generate a client key of 64 characters
     * length, valid from now.
     */
    public void changeKey(String clientKey) {
	long validFrom = (System.currentTimeMillis() / 1000);
	Key newKey;
	// Null or shorter than 6 characters means a random 64-character key is generated.
	if ((clientKey == null) || (clientKey.length() < 6)) {
	    newKey = new Key(
		    RolfEncoder.generateRandomString(true, 64),
		    validFrom, false);
	} else {
	    for (int l = 0; l < clientKey.length(); l++) {
		if (!RolfEncoder.base64chars.contains(clientKey.substring(l,
			l + 1)))
		    return;
	    }
	    newKey = new Key(clientKey, validFrom, false);
	}
	// Called before appending, so a needed open transaction is queued ahead of the key
	// transaction.
	checkSession();
	rolfApiQueue.appendTransaction("key", "" + newKey.validFrom,
		newKey.value);
    }

    /**
     * Handle a new session response from the server 'open' transaction.
     * 
     * @param apiTx
     *            the open transaction responded to
     */
    private void onSessionReceived(RolfApiQueue.RolfApiTx apiTx) {
	// split server response. Response fields are rands;provided;validFrom;maskedSessionKey, a
	// shorter answer is an invalid server response.
	String[] fields = apiTx.resultMessage.split(";");
	if (fields.length < 4) {
	    apiTx.resultCode = RolfApiQueue.API_INVALID_SERVER_RESPONSE;
	    sessionKey = null;
	    rolfUI.logMessage("Invalid server response: '" + apiTx.resultMessage + "'\n");
	    return;
	}
	String rands = fields[0];
	String provided = fields[1];
	String sessionKeyValidFrom = fields[2];
	String maskedSessionKey = fields[3];
	// response expected?
	if ((apiTx.txKey == null) || (apiTx.randc == null)
		|| (apiTx.randc.length() < 4)) {
	    apiTx.resultCode = RolfApiQueue.API_ACTIVITY_ABORTED;
	    sessionKey = null;
	    rolfUI.logMessage(
		    "Invalid open transaction to respond to. Not properly initialized.\n");
	    return;
	}

	// verify server response. If required random value was wrong, abort.
	String expected = RolfEncoder
		.sha256(rands + apiTx.randc + apiTx.txKey.value);
	// The server must answer sha256(rands + randc + txKey). Otherwise no session is kept.
	if ((expected == null) || (!RolfEncoder.keyOrTokenStrsEqual(expected, provided))) {
	    apiTx.resultCode = RolfApiQueue.API_INVALID_SERVER_RESPONSE;
	    rolfUI.logMessage("Invalid server response.\nExpected: " + expected
		    + "',\nprovided: '" + provided + "'\n");
	    sessionKey = null;
	    return;
	}

	// store session key
	long sessionKeyValidFromL = 0;
	try {
	    sessionKeyValidFromL = Long.parseLong(sessionKeyValidFrom);
	} catch (Exception ignore) {
	}
	// An unparsable timestamp stays 0 and is rejected like a zero one.
	if (sessionKeyValidFromL == 0) {
	    apiTx.resultCode = RolfApiQueue.API_INVALID_SERVER_RESPONSE;
	    sessionKey = null;
	    rolfUI.logMessage("Invalid server key timestamp: '"
		    + sessionKeyValidFrom + "'\n");
	    return;
	}
	apiTx.resultCode = RolfApiQueue.API_TRANSACTION_COMPLETED;
	// The client-minus-server offset lets checkSession measure session age against the server's
	// clock.
	timeClientMinusTimeServer = (System.currentTimeMillis() / 1000)
		- sessionKeyValidFromL;
	// The session key arrives masked and is recovered with the transaction key.
	String sessionKeyValue = RolfEncoder.xor64(maskedSessionKey,
		apiTx.txKey.value);
	sessionKey = new Key(sessionKeyValue, sessionKeyValidFromL, true);
	Calendar vf = new GregorianCalendar();
	vf.setTimeInMillis(Long.parseLong(sessionKeyValidFrom) * 1000);
	SimpleDateFormat sdf = new SimpleDateFormat();
	rolfUI.logMessage(" > Received new server session.\n"
		+ " >   Valid from: " + sessionKeyValidFrom + " = '"
		+ sdf.format(vf.getTime()) + "'\n");
    }

    /**
     * Handle a message from the server, for those handled outside of opening a
     * session.
     * 
     * @param apiTx
     *            the transaction responded to
     */
    private void onResponseReceived(RolfApiQueue.RolfApiTx apiTx) {
	String respStr = (apiTx.resultMessage.length() > 100)
		? (apiTx.resultMessage.substring(0, 97) + " ...")
		: apiTx.resultMessage;
	rolfUI.logMessage(" > Received server response:\n"
		+ respStr + "\n");
	String[] parameters = apiTx.resultMessage.split(";");
	if (apiTx.functionCode.equalsIgnoreCase("key")) {
	    // Dropping the session forces the next transaction to open a new one under the new client
	    // key.
	    sessionKey = null;
	    // parameters[0] is the validity and parameters[1] the key, in the order changeKey appended
	    // them.
	    setConfig("clientKeyValidFrom", apiTx.parameters[0]);
	    setConfig("clientKey", apiTx.parameters[1]);
	    rolfUI.handleApiMessage(" > client key changed.\n");
	}
	if (apiTx.functionCode.equalsIgnoreCase("export")) {
	    common.rolfLogbook.addCsvTable(apiTx.parameters[0],
		    apiTx.resultMessage);
	    this.rolfUI.handleApiMessage(parameters[0]);
	}
	if (apiTx.functionCode.equalsIgnoreCase("find")) {
	    this.rolfUI.handleApiMessage(parameters[0]);
	}
    }

    /**
     * Central callback function from EngineInterface for responses from the
     * server arrived. The handling depends on the response type.
     * 
     * @param msg
     *            the server response
     */
    void handleResponse(String msg) {
	// Format is code.txID.serverTxID.payload. The limit of 4 keeps dots inside the payload.
	String[] parts = msg.trim().split("\\.", 4);
	if (parts.length < 4) {
	    rolfUI.logMessage("Received invalid server response: '" + msg
		    + "'. Ignored.\n");
	    return;
	}
	// find transaction with that tx-id.
	RolfApiQueue.RolfApiTx apiTX = rolfApiQueue.getApiTx(parts[1]);
	if (apiTX == null) {
	    rolfUI.logMessage("Received server response: '" + msg
		    + "'. with unknown transaction ID '" + parts[1]
		    + "'. Ignored.\n");
	    return;
	}
	// A transaction already closed, e.g. by timeout, does not accept late responses.
	if (apiTX.closedAt > 0) {
	    rolfUI.logMessage(
		    "Received a server response after transaction time out. Ignored.\n");
	    return;
	}
	try {
	    // On a parse failure the previous codes are kept.
	    apiTX.resultCode = Integer.parseInt(parts[0].trim());
	    apiTX.serverTxID = Integer.parseInt(parts[2].trim());
	} catch (Exception ignore) {
	}
	
	if (apiTX.resultCode > 400) {
	    rolfUI.logMessage("Server responded with error: " + apiTX.resultCode
		    + ": " + RolfApiQueue.server_response_codes
			    .get(apiTX.resultCode)
		    + "\n");
	    apiTX.close();
	    return;
	}
	// The open payload is handled unmasked. Other payloads are unmasked with the transaction key,
	// stripped of padding, then base64-decoded, in that order.
	if (apiTX.isOpenTx) {
	    apiTX.resultMessage = parts[3];
	    onSessionReceived(apiTX);
	    apiTX.close();
	    return;
	} else {
	    apiTX.resultMessage = RolfEncoder.decodeBase64(
		    RolfEncoder.remove_padding(RolfEncoder.xor64(parts[3],
			    apiTX.txKey.value)));
	    onResponseReceived(apiTX);
	    apiTX.close();
	}
    }

    void handleInternetAccessAbort() {
	// The session is dropped as well, so the next transaction reopens one. The transaction may
	// have been closed already, e.g. by its time out.
	if (rolfApiQueue.txBusy != null)
	    rolfApiQueue.txBusy.abort();
	sessionKey = null;
    }

    @Override
    public CfgHandle getCfg() {
	return cfg;
    }

    @Override
    public boolean updateItem(ArrayList<CfgHandle> updated) {
	return false;
    }

    @Override
    public void buildNativeSet() {
	cfg.buildNativeConfiguration(nc, P.values());
	// Resets this item's own value to its native default after the parameter handles are built.
	cfg.setValueByString(cfg.getNativeDefault());
    }
}
