package org.garnomex.c.jack;

/**
 * A node of the tree on which the CfgHandles sit. The user object is the CfgHandle.
 */
public interface UNodeIF {

	public UNodeIF getParentNode();

	public void addNode(UNodeIF newChild);

	public void removeNode(UNodeIF child);

	public void insertNode(UNodeIF newChild, int childIndex);

	public UNodeIF getChildNodeAt(int index);

	public int getChildCount();

	public Object getUserObject();

	public void setUserObject(Object userObject);

	public Jack getJack();
}
