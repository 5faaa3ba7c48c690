package org.garnomex.c.jack;

/**
 * A toolkit neutral event. Type codes: 1 click on a button, 2 key released, 3 other mouse click, 5
 * mouse drag, 6 position click in an image panel, 7 selection, 8 value changed.
 */
public interface UEventIF {

	public int getType();

	public int getKey();

	public int getX();

	public int getY();

	public Object getSelected();

	/**
	 * @return the modifier bits alt 4, ctrl 2, shift 1
	 */
	public int getMask();

	public int getMouseButton();

	public Object getSource();

	public String getActionCommand();

	public UEventIF getInstance(Object eventToBeWrapped);

	public UEventIF getInstance(int key, int type, int x, int y);
}
