package org.garnomex.c.jack;

/**
 * Interface for trees. A tree View must only be set editable by means of this interface.
 */
public interface UTreeIF {

  /**
   * Switch the editable property on or off. Its effect depends on the
   * implementing tree class.
   * 
   * @param isEditable to be set for its relevant property
   */
  public void setEditable(boolean isEditable);

  /**
   * Update the UI of the tree UI.
   */
  public void updateUI();

}
