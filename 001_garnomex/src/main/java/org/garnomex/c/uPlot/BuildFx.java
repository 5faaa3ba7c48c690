package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.uGraphics.UFloatRaster;

/**
 * The class to build a set of real functions f(x) on a raster.
 */
public class BuildFx implements Build, CfgItem.WithNativeSet {

  /**
   * The native hard coded setup of the configuration.
   */
  private enum P implements CfgHandle.CfgNativeParameter {
    /**
     * the center of the domain
     */
    nCenter("nCenter=$[DataType.complex:1,0.0:0.0]"),

    /**
     * the width (on x) of domain in czm
     */
    xWidth("xWidth=$[DataType.real:1,6.0,0.0]"),

    /**
     * the function
     */
    fx("fx=$[UPlotItem.equation:2,a*sin(x)]"),

    /**
     * the number of curves, each computed with its index k.
     */
    n("n=$[DataType.integer:1,1,1,10]"),
    
    /**
     * the plotting resolution.
     */
    resolution("resolution=$[DataType.integer:1,1,1]");


    final String definition;

    private P(String definition) {
      this.definition = definition;
    }

    @Override
    public String getDefinition() {
      return definition;
    }

    @Override
    public CfgHandle c(CfgHandle[] nativeCinfiguration) {
      // The ordinal selects the handle, so nc must be filled in the order of P.values(), as
      // buildNativeSet passes them.
      return nativeCinfiguration[this.ordinal()];
    }
  }

  /**
   * The cfg entry to display the name and the cfg of the page
   */
  private final CfgHandle cfg;
  private final CfgHandle[] nc;
  private final Common common;

  /**
   * The image as displayed on the page.
   */
  private UFloatRaster f2DRaster;

  /**
   * Default constructor, the only one.
   * 
   * @param cfg
   *          the cfg entry to display the name, the description and the native
   *          configuration of the page.
   */
  BuildFx(CfgHandle cfg) {
    this.cfg = cfg;
    nc = new CfgHandle[P.values().length];
    // If no shared instance exists yet, this creates one on a root handle of its own.
    common = Common.getSingletonInstance(cfg.getJack());
  }

  /**
   * @return the generated image.
   */
  public UFloatRaster getRaster() {
    return f2DRaster;
  }


  /**
   * Build the raster: set its domain and compute the function values for each
   * curve.
   */
  private void build() {

    // get domain
    double xCenter;
    double yCenter;
    double xWidth;
    if (common.getCurrentPlot() == null) {
      xCenter = P.nCenter.c(nc).cpxValue()[0];
      yCenter = P.nCenter.c(nc).cpxValue()[1];
      xWidth = P.xWidth.c(nc).doubleValue();
    } else {
      // Center and width each fall back to the native setting only where the current plot leaves
      // them null.
      xCenter = common.getCurrentPlot().getNCenter() == null ? P.nCenter.c(nc)
          .cpxValue()[0] : common.getCurrentPlot().getNCenter()[0];
      yCenter = common.getCurrentPlot().getNCenter() == null ? P.nCenter.c(nc)
          .cpxValue()[1] : common.getCurrentPlot().getNCenter()[1];
      xWidth = common.getCurrentPlot().getXWidth() == null ? P.xWidth.c(nc)
          .doubleValue() : common.getCurrentPlot().getXWidth().doubleValue();
    }
    
    int rWidth = common.getRWidth(cfg);
    // There is one raster row per curve, so n becomes the raster height.
    int rHeight = (int) P.n.c(nc).longValue();
    // The raster is replaced even when the width is 0, so getResult then returns an empty,
    // unconfigured raster instead of the previous one.
    f2DRaster = new UFloatRaster(rWidth, rHeight, 1.0);
    if (rWidth == 0) return;

    f2DRaster.setnCenter(new double[] { xCenter, yCenter });
    f2DRaster.setnWidth(xWidth);
    f2DRaster.clear();
    
    Equation equn = (Equation) P.fx.c(nc).getConfiguredItem();
    // For example, center 1 and width 6 give the borders -2 and 4.
    double leftBorder = xCenter - xWidth / 2.0;
    double rightBorder = leftBorder + xWidth;
    
    // simple calculation needs no screen parts, because there is no
    // dependency between the pixels to be calculated.
    for (int k = 0; k < rHeight; k++) {
      equn.k(k);
      Paint.computeFloat(f2DRaster, equn, k, leftBorder, rightBorder);
    }
    
  }

  @Override
  /**
   * Get the Configuration Handle.
   * 
   * @return the handle as it is linked to the TFYH.Config structure.
   */
  public CfgHandle getCfg() {
    return cfg;
  }

  @Override
  /**
   * On updating the item: rebuild the raster and trigger the item changed
   * event.
   * 
   */
  public boolean updateItem(ArrayList<CfgHandle> updated) {
    // The raster is rebuilt first, so listeners of the event see the new result.
    build();
    cfg.triggerItemChangedEvent();
    return true;
  }

  @Override
  public void buildNativeSet() {
    cfg.buildNativeConfiguration(nc, P.values());
    // The value is set to the native default only after the native handles exist.
    cfg.setValueByString(cfg.getNativeDefault());
    P.resolution.c(nc).setTransient(true);
    P.resolution.c(nc).setEditMode(0);
    ((Equation) P.fx.c(nc).getConfiguredItem()).setComplex(false);
  }

  @Override
  public UFloatRaster getResult() {
    return f2DRaster;
  }

  @Override
  public void updateResolution() {
    CfgHandle r = P.resolution.c(nc);
    r.setValueByString(Long.toString(r.longValue() + 1));    
  }

  @Override
  public double[] getMinMax() {
    float[] mm =  f2DRaster.getMinMax();
    // This needs a prior build; before that, f2DRaster is null.
    return new double[] { mm[0], mm[1] };
  }


}
