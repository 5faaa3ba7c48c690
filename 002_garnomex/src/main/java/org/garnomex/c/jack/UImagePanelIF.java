package org.garnomex.c.jack;

import org.garnomex.c.uGraphics.URaster;

/**
 * An image panel showing an image and a selection, which can be moved, scaled and spun.
 */
public interface UImagePanelIF {

	public URaster.Pixel getDraggedCenter();

	public double getDraggedScale();

	public double getDraggedSpin();

	public void setImage(UImageIF img);

	public void initSelection(float size);

	public CfgHandle getSelectionCfg();

	public void setEnabled(boolean enable);
}
