package org.garnomex.c.rolf;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.garnomex.c.uUtils.TextResource;

/**
 * Queue of the transactions sent to the rolf server api.
 */
class RolfApiQueue {

    final static HashMap<Integer, String> server_response_codes = new HashMap<Integer, String>();
    static {
        server_response_codes.put(201, "Client session opened.");
        server_response_codes.put(203, "Client session closed.");
        server_response_codes.put(301, "Transaction completed.");
        server_response_codes.put(401, "Symtax error.");
        server_response_codes.put(402, "Unknown client.");
        server_response_codes.put(403, "Invalid key timestamp.");
        server_response_codes.put(404, "Invalid challenge.");
        server_response_codes.put(405, "Invalid session.");
        server_response_codes.put(406, "Session expired.");
        server_response_codes.put(407, "Overload detected.");
        server_response_codes.put(501, "Transaction invalid.");
        server_response_codes.put(502, "Transaction failed.");
        server_response_codes.put(601, "Invalid server response.");
        server_response_codes.put(602, "Transaction timed out.");
        server_response_codes.put(603, "Transaction aborted.");
    }

    /**
     * Internal Rolf-specific result codes. The server result codes can are < 600.
     */
    private static final int API_ACTIVITY_STARTED = 100;
    static final int API_TRANSACTION_COMPLETED = 301;
    static final int API_INVALID_SERVER_RESPONSE = 601;
    static final int API_ACTIVITY_ABORTED = 603;

    /** the queue of pending api transactions */
    final private Vector<RolfApiTx> txsPending = new Vector<RolfApiTx>();

    /** the currently active api transaction */
    RolfApiTx txBusy = null;

    /** the file in the files directory to which the done transactions are written */
    private static final String DONE_LOG_FILE_NAME = "rolfTxDone.log";

    /** the queue with the transactions already done. This queue is written to file on each change */
    final private Vector<RolfApiTx> txsDone = new Vector<RolfApiTx>();

    /** parent rolfApi object with servicing the queue */
    final private RolfApi rolfApi;

    /**
     * Create a queue for rolf server api transactions with a constant timer to call the main service
     * method every 200 milliseconds.
     * 
     * @param rolfApi
     *            the RolfApi object
     */
    RolfApiQueue(RolfApi rolfApi) {
        super();
        this.rolfApi = rolfApi;
        // timer to run next transaction when the previous is finished.
        TimerTask timerTask = new TimerTask() {
            public void run() {
                if ((txBusy == null) && !txsPending.isEmpty()) {
                    txBusy = txsPending.remove(0);
                    txBusy.send();
                } else if (txBusy != null) {
                    long txBusyPeriod = System.currentTimeMillis() - txBusy.sentAt;
                    if (txBusyPeriod > 1000 * 60 * 60 * 24) {
                        // invalid date, 24 hours rather is improbable. 
                        rolfApi.rolfUI.logMessage("Error checking timeout for transaction: " + txBusy.toString());
                    } else if (txBusyPeriod > rolfApi.txTimeOutMillis) {
                        txBusy.abort(); // sets to "none".
                    }
                }
            }
        };
        int timerStartDelay = 3000; // first call it 3 seconds from now
        int timerInterval = 200; // Now check queue each 1/5 second
        new Timer(true).scheduleAtFixedRate(timerTask, timerStartDelay, timerInterval);
    }

    /**
     * Append a transaction to the queue. At creation the transaction ID with which the message is made unique
     * is filled in.
     * 
     * @param txFunction
     *            API transaction code
     * @param params
     *            parameters for transaction
     */
    void appendTransaction(final String txFunction, final String... params) {
        long lastTxID = RolfApi.P.lastTxID.c(rolfApi.nc).longValue();
        String clientName = RolfApi.P.clientName.c(rolfApi.nc).stringValue();
        RolfApiTx newTx = new RolfApiTx(clientName, lastTxID, txFunction, params);
        // increment and store the transaction ID
        lastTxID = lastTxID + 1L;
        RolfApi.P.lastTxID.c(rolfApi.nc).setValueByString("" + lastTxID);
        // append the transaction
        txsPending.add(newTx);
        // log message for debugging support
        rolfApi.rolfUI.logMessage(" > Appended transaction: " + newTx.toString() + ".\n >    Queue size: "
                + txsPending.size() + "\n");
    }

    /**
     * Retrieve transaction from queue
     * 
     * @param txIDclient
     * @return found transaction or null
     */
    RolfApiTx getApiTx(final String txIDclient) {
        // first check whether the running TX is the one to be returned.
        long txIDlong = -1;
        try {
            txIDlong = Long.parseLong(txIDclient.trim());
        } catch (Exception e) {
        }
        if ((txBusy != null) && (txBusy.clientTxID == txIDlong))
            return txBusy;
        // go through queue to find the TX.
        for (RolfApiTx tx : txsPending) {
            if (tx.clientTxID == txIDlong)
                return tx;
        }
        return null;
    }

    /**
     * Transform the queue of "done" transactions to an array of plain text lines and store it.
     */
    private void logDones() {
        String[] dones = new String[txsDone.size()];
        for (int i = 0; i < dones.length; i++) {
            dones[i] = txsDone.get(i).redoString();
        }
        TextResource.setContents(new File(rolfApi.common.filesDir, DONE_LOG_FILE_NAME), dones, false);
    }

    /**
     * An API transaction is a transmission of function parameters to the rolf server over the web interface,
     * together with control information in order to avoid re-play attacks, based on the transaction ID.
     */
    class RolfApiTx {

        /**
         * The transaction ID that is used by the client.
         */
        final long clientTxID;

        /** The API function */
        final String functionCode;

        /** The client name */
        final String clientName;

        /** Flag indicating an "open" function. Stored for speed up in comparisons */
        final boolean isOpenTx;

        /** Flag indicating data in the request shall be binary and not base64 encoded */
        final boolean isBinarySend;

        /** the key used for this activity, taken when it is sent */
        RolfApi.Key txKey;

        /** the Parameters of the function call. */
        final String[] parameters;

        /** The random challenge. It is only needed for the "open" function and taken from its first
         * parameter. */
        final String randc;

        /**
         * The time at which the transaction was sent.
         */
        long sentAt;

        /**
         * The transaction ID that is used by the server.
         */
        long serverTxID = 0;

        /**
         * The api transaction result code.
         */
        int resultCode = 0;

        /**
         * The plain language result message as received from the server or aborted or time out message
         * (generated by client)
         */
        String resultMessage = "";

        /** set on server reply or on time out on closure of the tansaction. */
        long closedAt = 0;

        /**
         * Instantiate an API transaction with all its specific parameters.
         * 
         * @param clientTxID
         *            the next unused transaction id
         * @param functionCode
         *            the function code for the API call
         * @param parameters
         *            see functionCode
         */
        RolfApiTx(String clientName, long clientTxID, String functionCode, String... parameters) {
            super();
            this.clientTxID = clientTxID;
            this.functionCode = functionCode;
            this.clientName = clientName;
            this.isOpenTx = functionCode.equalsIgnoreCase("open");
            this.isBinarySend = functionCode.equalsIgnoreCase("import");
            this.randc = isOpenTx ? parameters[0].split("\\.")[0] : "";
            this.parameters = parameters;
        }

        public String toString() {
            String parameters = parameters();
            if (parameters.length() > 50)
                parameters = parameters.substring(0, 47) + "...";
            return "c=" + call() + "&p=" + parameters;
        }

        /**
         * this string contains information incl. result and closure time; this is helpful for re-work of time
         * outs to check whether they had completed. It is therefore also logged in the "done" transactions.
         * 
         * @return
         */
        private String redoString() {
            return "s=" + sentAt + "." + resultCode + "." + closedAt + "&c=" + call() + "&p=" + parameters();
        }

        /**
         * Return the parameters as a single plain text string, joined by "." for the "open" function and by
         * ";" otherwise.
         * 
         * @return string containing the parameters
         */
        private String parameters() {
            StringBuilder plain = new StringBuilder();
            for (String p : parameters) {
                plain.append(p);
                plain.append(isOpenTx ? "." : ";");
            }
            if (plain.length() == 0)
                return "";
            return plain.toString().substring(0, plain.length() - 1);
        }

        /**
         * The call to the API, consisting of client name, key timestamp, function code and transaction ID.
         * 
         * @return the call to the api, or null if there is no key
         */
        private String call() {
            if (txKey == null)
                return null;
            return clientName + "." + txKey.validFrom + "." + functionCode + "." + clientTxID;
        }

        /**
         * Send the transaction to the server. Except for the "open" function the parameters are padded, encoded
         * as BASE64 unless binary, xored with the key and made URL safe.
         */
        void send() {
            // The key is the one valid now: a session opened or a client key changed while this
            // transaction waited in the queue applies to it. An open answers the challenge with it.
            txKey = isOpenTx ? rolfApi.clientKey : rolfApi.sessionKey;
            if (isOpenTx && txKey != null)
                parameters[0] = randc + "." + RolfEncoder.sha256(randc + txKey.value);
            if (txKey == null) {
                resultCode = API_ACTIVITY_ABORTED;
                close();
            } else {
                // it may encode the parameters and xor them.
                String parameters = parameters();
                if (!isOpenTx) {
                    if (isBinarySend) {
                        parameters = RolfEncoder.xor64(RolfEncoder.add_padding(parameters), txKey.value);
                    } else {
                        parameters = RolfEncoder.xor64(
                                RolfEncoder.add_padding(RolfEncoder.encodeBase64(parameters)), txKey.value);
                    }
                    parameters = parameters.replace("+", "*");
                    parameters = parameters.replace("/", "_");
                    parameters = parameters.replace("=", "-");
                }
                rolfApi.engineInterface.sendDataRequestToRolfServer(call(), parameters);
                sentAt = System.currentTimeMillis();
                rolfApi.rolfUI.logMessage(" > Calling " + functionCode + " transaction #" + clientTxID + "\n");
                resultCode = API_ACTIVITY_STARTED;
            }
        }

        /**
         * abort if forced, time out or similar.
         */
        void abort() {
            resultCode = API_ACTIVITY_ABORTED;
            closedAt = System.currentTimeMillis();
            rolfApi.rolfUI.logMessage(" > " + functionCode + " transaction #" + clientTxID + " time out. Closed.\n" //
                    + " >    Queue size: " + txsPending.size() + "\n");
            resultMessage = "Transaction time out.";
            txsDone.add(this);
            txBusy = null;
            logDones();
        }

        /**
         * close the transaction.
         */
        void close() {
            closedAt = System.currentTimeMillis();
            rolfApi.rolfUI.logMessage(" > " + functionCode + " transaction #" + clientTxID + " closed.\n" //
                    + " >    Queue size: " + txsPending.size() + "\n");
            txsDone.add(this);
            txBusy = null;
            logDones();
        }

    } // class RolfApiTx

}
