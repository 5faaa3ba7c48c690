/*
 * Adapts DefaultMutableTreeNode to UNodeIF, with each method casting its UNodeIF argument or
 * result to UNode and delegating to the Swing tree call, so a tree may hold only UNode instances.
 */
package org.garnomex.j.jack;

import javax.swing.tree.DefaultMutableTreeNode;

import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UNodeIF;

/**
 * Tree node implementation using {@link DefaultMutableTreeNode}.
 */
public class UNode extends DefaultMutableTreeNode implements UNodeIF {

	private static final long serialVersionUID = 1L;

	public UNode(Object userObject) {
		super(userObject);
	}

	@Override
	public UNodeIF getParentNode() {
		return (UNode) getParent();
	}

	@Override
	public void addNode(UNodeIF newChild) {
		add((UNode) newChild);
	}

	@Override
	public void removeNode(UNodeIF child) {
		remove((UNode) child);
	}

	@Override
	public void insertNode(UNodeIF newChild, int childIndex) {
		insert((UNode) newChild, childIndex);
	}

	@Override
	public UNodeIF getChildNodeAt(int index) {
		return (UNode) getChildAt(index);
	}

	/**
	 * Every node returns the shared JackJ.jack rather than keeping its own reference.
	 */
	@Override
	public Jack getJack() {
		return JackJ.jack;
	}

}
