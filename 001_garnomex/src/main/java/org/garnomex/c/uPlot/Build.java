package org.garnomex.c.uPlot;

import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uGraphics.UFloatRaster;

/**
 * The interface of objects, which can build images and display them on a
 * raster.
 */
interface Build extends CfgItem {

  /**
   * @return the resulting UFloat2DRaster as last computed by the build() method
   */
  public UFloatRaster getResult();


  /**
   * @return the minimum and maximum value of the result raster.
   */
  public double[] getMinMax();
  

  /**
   * Updates the resolution parameter. Implementations shall honor this
   * "resolution" parameter.
   */
  public void updateResolution();
}
