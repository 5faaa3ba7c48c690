package org.garnomex.c.rolf;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.TaskManager;
import org.garnomex.c.uUtils.InternetAccessManager;

public class EngineInterface implements TaskManager.RequestHandlerIF {
    public RolfApi rolfApi;

    private RolfEngine rolfEngine;
    private InternetAccessManager iam;
    private TaskManager.RequestDispatcherIF uiCallbackHandler;
    private RolfUI rolfUI;

    public interface RolfUI {
	public static final int REQ_LOG_MESSAGE = 1;
	public static final int REQ_HANDLE_API_MESSAGE = 2;

	public abstract void handleApiMessage(String message);

	public abstract void logMessage(String message);

	public abstract void showIAMactivity(TaskManager.RequestMessage msg);

	public abstract void dismissProgressDisplay();
    }

    /**
     * Dispatch incoming messages from the internet access manager, the RoLF
     * server API or the logbook to the respective UI methods.
     * 
     * @param msg
     *            the message to dispatch
     */
    @Override
    public void handleRequest(TaskManager.RequestMessage msg) {
	// activity information from iam.
	if (msg.sender instanceof InternetAccessManager) {
	    // From the internet access manager, the body is handed to the API only when the title is
	    // empty. The progress display is dismissed in either case.
	    if (msg.type == 3) {
		if (msg.title.isEmpty())
		    rolfApi.handleResponse(msg.text.trim());
		rolfUI.dismissProgressDisplay();
	    } else if (msg.type == 1) {
		rolfUI.showIAMactivity(msg);
	    } else if (msg.type == 4) {
		rolfUI.showIAMactivity(msg);
	    } else if (msg.type == 2) {
		if (msg.title.isEmpty())
		    rolfApi.handleInternetAccessAbort();
		rolfUI.dismissProgressDisplay();
	    }
	} else if (msg.sender instanceof RolfApi) {
	    // Only type 2 messages from the API are logged. Other types from the API are dropped.
	    if (msg.type == 2)
		rolfUI.logMessage(msg.text);
	} else if (msg.sender instanceof EfaLogbook) {
	    if (msg.type == RolfUI.REQ_LOG_MESSAGE)
		rolfUI.logMessage(msg.text);
	}
    }

    /**
     * Rolf's interface class. Configures the API, the internet access manager
     * and the engine.
     * 
     * @param common
     *            instance of rolf wide caches.
     * @param rolfUI
     *            the UI component(s) in the running code context.
     */
    public EngineInterface(RolfCommon common, RolfUI rolfUI) {
	this.rolfUI = rolfUI;
	rolfApi = (RolfApi) common.getCfg()
		.configureChild("api", RolfItem.ROLF_API, null)
		.getConfiguredItem();
	// Back-references are set before any request exists, because API callbacks log through rolfUI.
	rolfApi.engineInterface = this;
	rolfApi.rolfUI = rolfUI;
	iam = new InternetAccessManager(common.getCfg().getJack());
	rolfEngine = new RolfEngine(common);
	// Completed requests are dispatched back through this handler, so handleRequest receives their
	// results.
	uiCallbackHandler = (TaskManager.RequestDispatcherIF) ItemFactory.getInstance()
		.getNewItem(Jack.bundle("ui", this), Jack.GuiItem.UI_CALLBACK);
    }

    /**
     * Method to load the logbook into memory as a background task by sending a
     * request to the engine.
     */
    public void loadLogbook(String logbookFilePath) {
	TaskManager.RequestMessage request = new TaskManager.RequestMessage(
		logbookFilePath, "", 101, 0., uiCallbackHandler);
	rolfEngine.sendRequest(request);
    }

    void sendDataRequestToRolfServer(String call, String parameters) {
	// The call name and its parameters travel as the c and p fields of the post.
	String postURLplus = InternetAccessManager.formatURLplus(
		rolfApi.common.getClientInterfaceUrl(), "c=" + call,
		"p=" + parameters);
	TaskManager.RequestMessage request = new TaskManager.RequestMessage(
		postURLplus, "", 0, 1., uiCallbackHandler);
	iam.sendRequest(request);
    }

}
