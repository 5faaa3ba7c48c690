package org.garnomex.c.jack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Queues tasks and hands them in order to the handler, off the caller's thread.
 */
public class TaskManager {

	private final Vector<RequestMessage> taskQueue = new Vector<RequestMessage>();

	/**
	 * @param handler the handler of the tasks
	 * @param jack    the framework instance
	 * @param delay   the timer's start delay in milliseconds
	 * @param period  the timer's period in milliseconds
	 */
	public TaskManager(final RequestHandlerIF handler, Jack jack, int delay, int period) {
		TimerTask taskForwarder = new TimerTask() {
			public void run() {
				while (!taskQueue.isEmpty())
					handler.handleRequest(taskQueue.remove(0));
			}
		};
		new Timer(true).schedule(taskForwarder, delay, period);
	}

	public void addTask(RequestMessage request) {
		taskQueue.add(request);
	}

	public interface RequestDispatcherIF {
		public void sendRequest(RequestMessage request);
	}

	public interface RequestHandlerIF {
		public void handleRequest(RequestMessage msg);
	}

	/**
	 * A request or a report between the engine and the user interface.
	 */
	public static class RequestMessage {
		public final String title;
		public final String text;
		public final int type;
		public final double value;
		public final Object sender;

		public RequestMessage(String title, String text, int type, double value, Object sender) {
			this.title = title;
			this.text = text;
			this.type = type;
			this.value = value;
			this.sender = sender;
		}

		@Override
		public String toString() {
			return "RequestMessage type " + type + ", title '" + title + "', text '" + text + "', value " + value;
		}
	}
}
