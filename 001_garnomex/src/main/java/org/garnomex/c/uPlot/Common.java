package org.garnomex.c.uPlot;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.uGraphics.UGraphicsItem;

/**
 * The common configuration of this project, including methods to operate on the
 * system on the whole.
 * 
 */
public class Common extends Project {

  public static final String VERSION_STR = "v0.1_150214";

  // String definitions.
  public static final String CFG_FNAME = "uplot.cfg";
  public static final String ICON_FNAME = "common.png";
  public static final String INFO_FNAME = "info.txt";

  // instance cache
  private static Common singletonInstance = null;

  /**
   * Only the cfg of the first call is used; every later call returns the same instance, whatever
   * it passes.
   */
  static Common getSingletonInstance(CfgHandle cfg) {
    if (singletonInstance == null)
      singletonInstance = new Common(cfg);
    return singletonInstance;

  }

  /**
   * The single instance; if there is none yet, it is built on a root handle of its own.
   */
  static Common getSingletonInstance(Jack jack) {
    if (singletonInstance == null)
      jack.getCfgRootItem(UPlotItem.COMMON);
    return singletonInstance;
  }

  /**
   * Add a complete project (!) from a file to the knowledge base via the
   * project library.
   * 
   * @param projectFilePath
   *          the path of the project file.
   */
  public void addProject(String projectFilePath) {
    // The library is reached as the child named Library, and its value is set before the project
    // is added.
    CfgHandle libraryCfg = getCfg().configureChild("Library",
        UPlotItem.LIBRARY, null);
    libraryCfg.setValueByString("Project Library");
    ((Library) libraryCfg.getConfiguredItem()).addProject(projectFilePath);
  }

  /**
   * The constructor, making use of its super class
   * 
   * @param cfg
   *          the configuration handle.
   */
  private Common(CfgHandle cfg) {
    super(cfg);
    final UGraphicsItem g = UGraphicsItem.IMAGE_AREA;
  }

}
