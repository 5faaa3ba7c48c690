package org.garnomex.c.jack;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * Runs queued updates of configuration handles and triggers the updates of
 * their parents.
 */
public class CfgUpdater implements Runnable {

	/**
	 * Parent update policies; update() triggers parents only for 2 or 3 when the handle has an
	 * item, and only for 1 when it has none.
	 */
	public static final int TRIGGER_NO_UPDATE = 0;
	public static final int TRIGGER_ITEM_OR_PARENT_UPDATE = 1;
	public static final int TRIGGER_ITEM_AND_PARENT_UPDATE = 2;
	public static final int TRIGGER_ITEM_PARENT_ONLY_UPDATE = 3;

	/**
	 * Policy from a definition string: enum references carry it after a colon in the first
	 * element, quoted strings and plain "$" references give 1, anything else gives 0.
	 */
	static int getParentUpdatePolicyForDefinition(String definition) {
		if (definition.equalsIgnoreCase("$[EnumTypeUnknown.unknownValue]")) {
			// the unknown value was defined as the default value, which should not have
			// updates...
			return TRIGGER_NO_UPDATE;
		}
		if (definition.startsWith("$[")) {
			@SuppressWarnings("unchecked")
			Vector<String> def = (Vector<String>) UFormatter.parse(definition.substring(1), DataType.STRING_VECTOR);
			/**
			 * Check for strategy of parent update in enum definitions.
			 */
			assert (def != null);
			// A first element such as "id:2" splits into "id" and "2" and gives policy 2.
			String[] enumIDdefinition = def.elementAt(0).split(":");
			if (enumIDdefinition.length == 1 // no parent update configured
					|| !UFormatter.isInteger(enumIDdefinition[1])) {
				ItemFactory.Item item = ItemFactory.getInstance().getElement(enumIDdefinition[0]);
				if (item == null) {
					System.out.println("### WARNING: Item could not be obtained for definition: '" + definition + "'");
					return TRIGGER_NO_UPDATE;
				}
			/** 
			 * Otherwise a default definition was used. This definition might again use a parentUPdatePolicy.
			 * So we go deeper with that definition.
			 */
				if (!item.getDefaultDefinition().contains(":")) {
					System.out.println("### WARNING: Default definition of enum without parentUpdatePolicy. Assumed item or parent update. Item: " + item);
					return TRIGGER_ITEM_OR_PARENT_UPDATE;
				} else {
					return getParentUpdatePolicyForDefinition(item.getDefaultDefinition());
				}
			} else {
				// Returned as is; a number outside 0 to 3 matches none of the checks in update()
				// and so triggers no parent.
				return Integer.parseInt(enumIDdefinition[1]);
			}
		} else if (definition.startsWith("'")) {
			// a string parameter
			return TRIGGER_ITEM_OR_PARENT_UPDATE;
		} else if (definition.startsWith("$")) {
			// a simple singular reference
			return TRIGGER_ITEM_OR_PARENT_UPDATE;
		} else {
			return TRIGGER_NO_UPDATE;
		}
	}

	/**
	 * Examples with policy 3: "a:1,b" becomes "a:3,b", "a,b" becomes "a:3,b", and a definition
	 * without a comma is returned unchanged.
	 */
	public static String replaceParentUpdatePolicyInDefinition(String definition, int parentUpdatePolicy) {
		String[] split = definition.split(",", 2);
		if (split.length < 2)
			return definition;
		if (split[0].indexOf(':') > 0) {
			// has already an item UP policy - replace it
			return split[0].split(":")[0] + ":" + parentUpdatePolicy + "," + split[1];
		} else {
			// has no item UP policy - add it.
			return split[0] + ":" + parentUpdatePolicy + "," + split[1];
		}
	}

	public void update(CfgHandle cfgHandle) {
		long waitForLockMillis = 1;
		// Interrupts are swallowed, so this loop only ends once the lock is obtained.
		while (!cfgHandle.lock(true, this)) {
			try {
				Thread.sleep(1);
				waitForLockMillis += 1;
				// The counter counts 1 ms sleeps, so a warning is logged about once per second of
				// waiting.
				if (waitForLockMillis - 1000 * (waitForLockMillis / (long) 1000) == 0) {
					jack.sysOut("#WARNING: Waiting since " + (waitForLockMillis / (long) 1000)
							+ " seconds to get lock for update of: " + cfgHandle.getPath() + ". Locked by: "
							+ cfgHandle.getLock(), 1);
				}
			} catch (InterruptedException e0) {
				// another try
			}
		}

		int pup = cfgHandle.getParentUpdatePolicy();
		boolean triggerParentUpdate;
		// Every path below releases the lock taken above before returning.
		if (cfgHandle.hasItem()) {
			/**
			 * The updater runs as a single worker thread and therefore has no parallel
			 * access to the to be updated cache.
			 */
			ArrayList<CfgHandle> updated = cfgHandle.updateCfgCaches();

			// Nothing changed in the caches, so neither the item nor its parents are updated.
			if (updated.isEmpty()) {
				// no updates in cache, no update triggering allowed.
				cfgHandle.lock(false, this);
				return;
			}

			triggerParentUpdate = (pup == TRIGGER_ITEM_AND_PARENT_UPDATE || pup == TRIGGER_ITEM_PARENT_ONLY_UPDATE);
			if (cfgHandle.getConfiguredItem().updateItem(updated)) {
				cfgHandle.setItemLastModified();
				jack.sysOut(
						"Updated item: " + cfgHandle + ". Parent Update Policy: "
								+ pup,
						3);
				if (triggerParentUpdate)
					triggerParentUpdate(cfgHandle);
				cfgHandle.lock(false, this);
				return;
			} else {
				// The item rejected the update, so the cache changes are rolled back and no parent
				// is triggered.
				cfgHandle.updateCfgCachesUndo(updated);
				cfgHandle.lock(false, this);
				return;
			}

		} else {
			/**
			 * If there is no item, it is still a value PCL with deeper references. This
			 * thread is the only worker, so there are no parallel threads to the PCL cache.
			 * Still, the PCL cache may be used from all threads.
			 */
			cfgHandle.updateCache();
			jack.sysOut("Updated parameter: " + cfgHandle + ". Parent Update Policy: "
					+ pup, 3);
			triggerParentUpdate = (pup == TRIGGER_ITEM_OR_PARENT_UPDATE);
			if (triggerParentUpdate)
				triggerParentUpdate(cfgHandle);
			cfgHandle.lock(false, this);
			return;
		}

	}

	/**
	 * Ring buffer of QUEUE_SIZE slots. An entry stays in its slot from CONSUME until REMOVE, and
	 * removed or cleared slots are set to null.
	 */
	private class CfgHandleQueue {

		static final int APPEND = 0;
		static final int CONSUME = 1;
		static final int REMOVE = 2;
		static final int QUEUE_SIZE = 1000;
		/**
		 * RUNS is passed to update(int) to query the running flag without changing it.
		 */
		static final int RUNS = -1; // used for modes.
		static final int START = 1; // used for modes.
		static final int STOP = 0; // used for modes.

		/** Configuration change handles change queue. */
		final CfgHandle[] handleQueue;

		/** CfgHandle append pointer of the update queue. */
		int appendPointer;

		/** CfgHandle de-queue pointer of the update queue. */
		int consumePointer;

		/**
		 * true, iff an update operation is currently running and updating an entry.
		 * Otherwise it might be started.
		 */
		boolean running;

		/** Suspends the consumption of queue entries. */
		boolean suspended;

		/** Result of the last emptiness check of the queue. */
		boolean isEmpty;

		CfgHandleQueue() {
			handleQueue = new CfgHandle[QUEUE_SIZE];
			appendPointer = 0;
			consumePointer = 0;
			running = false;
			suspended = false;
			isEmpty = false;
		}

		synchronized boolean isEmpty() {
			// Equal pointers alone are not enough, because a consumed entry still sits at the
			// consume pointer until REMOVE.
			isEmpty = (appendPointer == consumePointer && handleQueue[consumePointer] == null);
			return isEmpty;
		}

		synchronized void setSuspended(boolean suspended) {
			jack.sysOut("CfgUpdater.queue.setSuspended(" + suspended + ")",
					3);
			this.suspended = suspended;
		}

		synchronized boolean update(int mode) {
			if (mode == CfgHandleQueue.START)
				running = true;
			if (mode == CfgHandleQueue.STOP)
				running = false;
			return running;
		}

		/**
		 * Change queue entries: append new entries, remove or consume existing entries.
		 * Ensure, that empty queue entries are cleared action <code>append</code>
		 * appends a new queue entry, unless there is no space left. Action
		 * <code>consume</code> returns a queue entry iff there are elements in the
		 * queue. Action <code>remove</code> may not be used before a
		 * <code>consume</code>, otherwise it leads to undefined behaviour. Action
		 * remove removes the topmost element from the queue.<br/>
		 * When a list of parents is appended to the update queue, the following rules
		 * apply: 1. Items that are in the queue already, may not be appended again. 2.
		 * If the queuer has the item and parent update policy, a running update and
		 * queued entries which have the queuer as a child are stopped or removed.<br/>
		 * 
		 * @param action
		 *            begin an update cycle (append and consume), continue an update
		 *            cycle (append), end an update cycle (remove)
		 * @param queuer
		 *            the current or a new queue entry
		 * @return the queuer iff it was appended, the queue element iff consume is
		 *         requested, null otherwise.
		 */
		@SuppressWarnings("unused")
		synchronized CfgHandle changeQueue(int action, CfgHandle queuer) {

			/**
			 * Step 1: Ensure that all ancient elements (without items) between consume
			 * pointer and append pointer are cleared.
			 */
			int searchPointer = consumePointer;
			// Runs on every action, so entries without an item are dropped even on consume or
			// remove.
			while (searchPointer != appendPointer) {
				if (handleQueue[searchPointer] != null) {
					if (handleQueue[searchPointer].getConfiguredItem() == null)
						handleQueue[searchPointer] = null;
				}
				searchPointer += 1;
				if (searchPointer == QUEUE_SIZE)
					searchPointer = 0;
			}

			/**
			 * append
			 */
			if (action == APPEND) {

				/**
				 * Step 2 preparation: check if there is space in the queue for an addition.
				 * 
				 * Queue row length = 8
				 * 
				 * 1: consumePointer c=1, appendPointer a=2, mode C/A (C <= A)
				 * 
				 * 
				 * | C | A | | | | | | |
				 * 
				 * 
				 * 2: consumePointer c=4, appendPointer a=1, mode C/A (C > A)
				 * 
				 * 
				 * | | A | | | C | | | |
				 * 
				 * 
				 * a-c formula: 1: 2-1 = 1 2: 1+8-4 = 5
				 * 
				 * If the queue has more than QUEUE_SIZE-2 elements, the append is rejected.
				 */
				int inQueue = (appendPointer >= consumePointer) ? appendPointer - consumePointer
						: QUEUE_SIZE + appendPointer - consumePointer;
				// With at most QUEUE_SIZE - 2 entries the append pointer never wraps onto the
				// consume pointer, so equal pointers keep meaning empty. Example: 997 queued
				// entries allow one more append, 998 reject it.
				if (inQueue >= (QUEUE_SIZE - 2)) {
					jack.sysOut(
							"changeQueue. Cannot append " + queuer + ", queue is full. Size: "
									+ QUEUE_SIZE,
							1);
					return null;

				}

				/**
				 * Step 3: Ensure that Entry is not in update queue.
				 */
				searchPointer = consumePointer;
				while (searchPointer != appendPointer) {
					// Identity check; an equal but distinct handle is still appended.
					if (handleQueue[searchPointer] == queuer) {
						// the entry is already in the queue.
						return null;
					}
					searchPointer += 1;
					if (searchPointer == QUEUE_SIZE)
						searchPointer = 0;
				}

				/**
				 * Step 4: If there already is a running update in a parent of the new queuer,
				 * then the appending of the queuer should suspend the running update, because
				 * otherwise the update will be run twice in higher depth levels.
				 */
				if (queuer.getParentUpdatePolicy() == TRIGGER_ITEM_AND_PARENT_UPDATE) {
					searchPointer = consumePointer;
					// Only the entry at the consume pointer can be the running one; its running
					// flag is cleared.
					if (update(RUNS) && (handleQueue[searchPointer].getChild(queuer.getName()) == queuer)) {
						update(STOP);
						jack.sysOut("changeQueue. Stopped update for " + handleQueue[searchPointer]
								+ ", because of new queueing child: " + queuer, 3);
					}

					/**
					 * Also remove queued parents of the new queuer from the queue.
					 */
					while (searchPointer != appendPointer) {
						if (handleQueue[searchPointer] != null) {
							if (handleQueue[searchPointer].getChild(queuer.getName()) == queuer) {
								jack.sysOut("changeQueue. Removed from queue: " + handleQueue[searchPointer]
										+ ", because of new queueing child: " + queuer, 3);
								handleQueue[searchPointer] = null;
							}
						}
						searchPointer += 1;
						if (searchPointer == QUEUE_SIZE)
							searchPointer = 0;
					}
				}

				/**
				 * OK, now the new element can be appended to the end of the queue.
				 */
				handleQueue[appendPointer] = queuer;
				jack.sysOut("changeQueue. Appended queuer: " + queuer + ". appendPointer: " + appendPointer
						+ ", consumePointer: " + consumePointer, 3);

				/**
				 * Finally the end of the queue needs to be appended return the queuer
				 */
				appendPointer += 1;
				if (appendPointer == QUEUE_SIZE)
					appendPointer = 0;
				isEmpty();
				return queuer;
			}

			/**
			 * consume
			 */
			else if (action == CONSUME) {
				if (!suspended) {
					// Skips slots nulled by step 1, step 4 or REMOVE until a live entry or the
					// append pointer is reached.
					while ((handleQueue[consumePointer] == null) && (consumePointer != appendPointer)) {
						consumePointer += 1;
						if (consumePointer == QUEUE_SIZE)
							consumePointer = 0;
					}
					if ((consumePointer == appendPointer) && (handleQueue[consumePointer] == null)) {
						return null;
					} else // not busy?- consume
					if (!handleQueue[consumePointer].ncBusy(RUNS)) {
						update(START);
						jack.sysOut("changeQueue. Consumed queuer: " + handleQueue[consumePointer]
								+ ". appendPointer: " + appendPointer + ", consumePointer: " + consumePointer,
								3);
						isEmpty();
						return handleQueue[consumePointer];
					} else {
						// queue element is busy.
						return null;
					}
				} else {
					// queue is suspended.
					return null;
				}
			}

			/**
			 * remove
			 */
			else if (action == REMOVE) {
				// If the slot was already nulled, the pointer stays and the next CONSUME skips the
				// empty slot.
				if (handleQueue[consumePointer] != null) {
					jack.sysOut("changeQueue. Removing queuer: " + handleQueue[consumePointer] + ". appendPointer: "
							+ appendPointer + ", consumePointer: " + consumePointer, 3);
					handleQueue[consumePointer] = null;
					consumePointer += 1;
					if (consumePointer == QUEUE_SIZE)
						consumePointer = 0;
				}
				update(STOP);
				isEmpty();
				return null;
			}

			else {
				jack.sysOut("#WARNING: changeQueue(int action, CfgHandle queuer) with invalid action: " + action,
						2);
				isEmpty();
				return null;
			}
		}

		/**
		 * return a string representation ouf the complete queue
		 * 
		 * @return a dump of the queue
		 */
		private String dumpQueue() {
			if (isEmpty())
				return "[empty]";
			String ret = "";
			// Lists from the append pointer back to the consume pointer, newest first, adding the
			// buffer length when the range wraps.
			int appendWrap = (appendPointer > consumePointer) ? 0 : handleQueue.length;
			for (int i = appendPointer + appendWrap; i >= consumePointer; i--) {
				int j = (i >= handleQueue.length) ? i - handleQueue.length : i;
				// skip emptied slots
				if (handleQueue[j] != null)
					ret += handleQueue[j].toString() + ", ";
			}
			return ret;
		}

	}

	/** a reference to jack. */
	private final Jack jack;

	private final CfgHandleQueue queue;

	/**
	 * Creates the updater for the given jack.
	 */
	public CfgUpdater(Jack jack) {
		this.jack = jack;
		queue = new CfgHandleQueue();
	}

	/**
	 * main thread entry
	 */
	@Override
	public void run() {

		long idleWait = 100;
		long busyWait = 1;
		long cycle = 0;
		int messageCycle = 0;

		// Interrupts only cut the sleep short; the loop never ends.
		while (true) {
			cycle++;
			messageCycle++;

			/**
			 * Consume the next queue element, update it and remove it from the queue
			 * afterwards. The update may trigger the appending of the parents to the queue.
			 */
			CfgHandle consumer = queue.changeQueue(CfgHandleQueue.CONSUME, null);
			long waitMillis;
			if (consumer == null) {
				// nothing in the queue, slow down
				waitMillis = idleWait;
			} else {
				jack.sysOut("Cycle " + cycle + " run update for: " + consumer + " (" + consumer.getPath() + ")",
						2);
				// The update may append parents while this entry still holds its slot.
				update(consumer);
				// remove the element, even if it is locked.

				queue.changeQueue(CfgHandleQueue.REMOVE, consumer);

				// many updates coming. Don't slow down
				waitMillis = busyWait;

			}

			/**
			 * Heartbeat monitoring to the console.
			 */
			try {
				// messageCycle is incremented here and again in statusToConsole, so the status
				// dump comes about every 51 cycles, about every 5 s when idle.
				messageCycle = statusToConsole(cycle, messageCycle);
				Thread.sleep(waitMillis);
			} catch (InterruptedException ie) {
				// wake up (again).
			}
		}

	}

	private int statusToConsole(long cycle, int messageCycle) {
		if (messageCycle > 100) {
			jack.sysOut(" ." + cycle, 3);
			jack.sysOut("Cycle " + cycle + ". appendPointer: " + queue.appendPointer + ", consumePointer: "
					+ queue.consumePointer + ". Running = " + queue.running + ", suspended = " + queue.suspended,
					3);

			int searchPointer = queue.consumePointer;
			while (searchPointer != queue.appendPointer) {
				jack.sysOut("  Queue element #" + searchPointer + " : " + queue.handleQueue[searchPointer],
						3);
				searchPointer += 1;
				if (searchPointer == CfgHandleQueue.QUEUE_SIZE)
					searchPointer = 0;
			}

			return 0;
		} else {
			messageCycle += 1;
			return messageCycle;
		}
	}

	/**
	 * Suspends or resumes the consumption of the queue.
	 * 
	 * @param suspended
	 *            true to suspend, false to resume
	 */
	void setSuspended(boolean suspended) {
		queue.setSuspended(suspended);
	}

	/**
	 * Checks, if the queue is empty.
	 * 
	 * @return true, if the queue is empty
	 */
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * Appends all parents of the updated child, which have an item, to the update
	 * queue. Elements that are in the queue already are not queued again.
	 * 
	 * @param child
	 *            the updated handle
	 */
	@SuppressWarnings("unchecked")
	void triggerParentUpdate(CfgHandle child) {

		/** Top circle complete, do not enter child parents at all */
		if (child.getParent() == null)
			return;

		// Only the direct parent is checked here; each of the parents from getAllParents is
		// checked again in the loop.
		if (child.getParent().getConfiguredItem() == null) {
			jack.sysOut("#WARNING: triggerParentUpdate for parent handle without item: "
					+ child.getParent(), 2);
			return;
		}

		if (!child.hasRecord()) {
			jack.sysOut("triggerParentUpdate for child w/o record. Trigger ignored. Child: " + child,
					3);
			return;
		}

		jack.sysOut("triggerParentUpdate for child: " + child, 2);

		int appended = 0;
		CfgHandle parent;
		// Duplicates and a full queue make changeQueue return null; these are counted as not
		// appended.
		for (Object parentObject : child.getAllParents()) {
			parent = (CfgHandle) parentObject;
			if (!parent.hasItem()) {
				jack.sysOut(
						"did not append parent,because it has no item: " + parent,
						3);
				continue;
			}

			// check whether the parent is in the queue and do the
			// append in a synchronized method
			CfgHandle appendedParent = queue.changeQueue(CfgHandleQueue.APPEND, (CfgHandle) parent);
			if (appendedParent != null) {
				appended += 1; // appended
			} else {
				jack.sysOut("did not append parent: " + parent, 3);
			}
		}
		jack.sysOut("Appended " + appended + " parents.", 3);
	}

	@Override
	public String toString() {
		return "org.garnomex.jack.CfgUpdater. Queue = " + queue.dumpQueue();

	}

}
