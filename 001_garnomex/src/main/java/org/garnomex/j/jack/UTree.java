/*
 * A JTree built on a UNodeIF root, which must be a UNode because the constructor casts it.
 */
package org.garnomex.j.jack;

import javax.swing.JTree;

import org.garnomex.c.jack.UNodeIF;
import org.garnomex.c.jack.UTreeIF;

class UTree extends JTree implements UTreeIF {
	
	private static final long serialVersionUID = 1L;

	public UTree(UNodeIF rootNode) {
		super((UNode) rootNode);
    }
	
}
