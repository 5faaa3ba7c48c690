package org.garnomex.c.rolf;

import org.garnomex.c.jack.TaskManager;

public class RolfEngine implements TaskManager.RequestDispatcherIF {

    /**
     * request to open backup file for efa import
     */
    public static final int REQUEST_LOAD_LOGBOOK = 101;

    /**
     * callback message with progress
     */
    public static final int LOGBOOK_LOAD_PROGRESS = 102;

    /**
     * call back message that the logbook has been loaded, i.e. an efa import has been done.
     */
    public static final int LOGBOOK_LOAD_COMPLETED = 103;

    /** the task manager that executes the requests */
    private final TaskManager taskManager;

    /**
     * the common configuration root object. This reference is filled during initialisation and can be used
     * subsequently
     */
    private final RolfCommon common;

    RolfEngine(RolfCommon common) {
        this.common = common;
        taskManager = new TaskManager(new RolfTaskHandler(), this.common.getCfg().getJack(), 100, 100);
    }

    /**
     * RequestDispatcherIF implementation
     * 
     * @param request
     *            the message to be sent
     */
    @Override
    public void sendRequest(TaskManager.RequestMessage request) {
        taskManager.addTask(request);
    }

    /**
     * A handler for requests. It is attached to the TaskManager that calls it for handling a request.
     */
    private class RolfTaskHandler implements TaskManager.RequestHandlerIF {

        @Override
        public void handleRequest(TaskManager.RequestMessage msg) {
            // fetch callBack point, if available
            TaskManager.RequestDispatcherIF callback = null;
            if (msg.sender instanceof TaskManager.RequestDispatcherIF) {
                callback = (TaskManager.RequestDispatcherIF) msg.sender;
            }
            // perform handling tasks
            if (msg.type == REQUEST_LOAD_LOGBOOK) {
                common.importEfaLogbook(msg.title, callback);
            }
        }
    }
}
