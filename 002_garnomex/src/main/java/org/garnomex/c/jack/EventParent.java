package org.garnomex.c.jack;

/**
 * Implementations receive events reported by their children through occurred.
 */
public interface EventParent {

	/**
	 * Informs the parent about an occurred event of interest.
	 * 
	 * @param child the event reporting child of this parent (or null)
	 * @param event the event
	 */
	public void occurred(Object child, UEventIF event);
}
