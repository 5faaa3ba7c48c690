package org.garnomex.j.jack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.garnomex.c.jack.TaskManager;

/**
 * In java swing, GUI threads in java are NOT allowed to do core tasks, such as
 * network, file access and intense computing. The UIMessageHandler class is
 * introduced to overcome that. UIaccessHandler implements the
 * RequestDispatcherIF. It queues the received requests and forwards them one by
 * one to the request handler.
 */
public class UIaccessHandler implements TaskManager.RequestDispatcherIF {

	private final Vector<TaskManager.RequestMessage> uiQueue;

	/**
	 * A timer will forward the java messages from the internal list in
	 * chronological order to the ui for handling. WHY may the event not be thrown
	 * directly?The UI shall remain responsible, to determine the time for updating
	 * - especially if the underlying model has changed significantly.
	 * 
	 * @param ui              the handler where the messages shall be forwarded to.
	 * @param timerInterval   passed to the timer as initial delay in milliseconds
	 * @param timerStartDelay passed to the timer as period in milliseconds
	 */
	public UIaccessHandler(TaskManager.RequestHandlerIF ui, int timerInterval, int timerStartDelay) {
		final TaskManager.RequestHandlerIF uif = ui;
		final TimerTask messageForwarderTask = new TimerTask() {
			public void run() {
				if (!uiQueue.isEmpty()) {
					TaskManager.RequestMessage msg = uiQueue.firstElement();
					System.out.println("UImessageHandler. Forwarding: " + msg.toString());
					uiQueue.remove(0);
					uif.handleRequest(msg);
				}
			}
		};
		this.uiQueue = new Vector<TaskManager.RequestMessage>();
		Timer guiUpdateTimer = new Timer(true);
		guiUpdateTimer.scheduleAtFixedRate(messageForwarderTask, timerInterval, timerStartDelay);
	}

	public void sendRequest(TaskManager.RequestMessage request) {
		uiQueue.add(request);
	}

}
