package org.garnomex.c.uUtils;

import java.util.Vector;

/**
 * Named tree node: PedUtils joins names up the parent chain and searches a children list by name.
 */
public interface Pedigree {

	/**
	 * @return the name attribute of the attribute itself
	 */
	public String getName();

	/**
	 * @return the parent. May be null.
	 */
	public Pedigree getParent();

	/**
	 * @param name
	 *            the name of the child
	 * @return the matched child
	 */
	public Pedigree getChild(String name);

	/**
	 * @return a list of the children
	 */
	public Vector<Pedigree> getChildren();

	/**
	 * removes a child hereunder
	 * 
	 * @param name
	 *            the child's name to find
	 * @return the child found or null
	 */
	public Pedigree removeChild(String name);

}
