package org.garnomex.j.jack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.garnomex.c.jack.TaskManager;

/**
 * In java swing, GUI threads are NOT allowed to do core tasks, such as network,
 * file access and intense computing. The UIMessageHandler class is introduced
 * to overcome that. UIcallbackHandler implements the RequestDispatcherIF.
 * It receives message by a message object as input.
 */
public class UIcallbackHandler implements TaskManager.RequestDispatcherIF {

	private final static int timerInterval = 3;
	private final static int timerStartDelay = 300;
	private final Vector<TaskManager.RequestMessage> uiQueue;

	/**
	 * A timer will forward the java messages from the internal list in
	 * chronological order to the ui for handling. WHY may the event not be thrown
	 * directly?The UI shall remain responsible, to determine the time for updating
	 * - especially if the underlying model has changed significantly.
	 * 
	 * @param ui the handler where the messages shall be forwarded to.
	 */
	UIcallbackHandler(final TaskManager.RequestHandlerIF ui) {

		final TimerTask messageForwarderTask = new TimerTask() {
			public void run() {
				if (!uiQueue.isEmpty()) {
					TaskManager.RequestMessage request = uiQueue.firstElement();
					uiQueue.remove(0);
					ui.handleRequest(request);
				}
			}
		};
		this.uiQueue = new Vector<TaskManager.RequestMessage>();
		Timer guiUpdateTimer = new Timer(true);
		guiUpdateTimer.scheduleAtFixedRate(messageForwarderTask, timerStartDelay,
				timerInterval);
	}

	public void sendRequest(TaskManager.RequestMessage request) {
		uiQueue.add(request);
	}

}
