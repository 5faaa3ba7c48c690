package org.garnomex.c.jack;

/**
 * A button that carries a click command.
 */
public interface UButtonIF {

	public String getClickCommand();
}
