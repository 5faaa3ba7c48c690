package org.garnomex.c.uGraphics;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.Palette.P;
import org.garnomex.c.uGraphics.Palette.PaletteMode;
import org.garnomex.c.uGraphics.URaster.MappingMode;
import org.garnomex.c.uPlot.Equation;
import org.garnomex.c.uPlot.UPlotItem;

/**
 * A little test program for the UGraphics package. Run test-runs with some data
 * and provide the results as images.
 */
public class GTester {

  /**
   * Scratch buffers for colorOfPixel. hsv holds the input and the final round-trip result, and
   * hsv2 holds the intermediate one, so that method is not reentrant.
   */
  private float[] hsv = new float[3];
  private float[] hsv2 = new float[3];

  private final Jack jack;
  private final int w;
  private final int h;
  private final boolean saveFiles;
  private UFloatRaster fRaster;
  private UColorRaster colRaster;
  private Palette pal;
  private UImageIF uImage;

  /**
   * Create the tester
   * 
   * @param jack      with the bundle factory
   * @param w         width of the raster in pixels
   * @param h         height of the raster in pixels
   * @param saveFiles if "true", write the results as a file in the
   *                  /ramdisk/-directory.
   */
  public GTester(Jack jack, int w, int h, boolean saveFiles) {
    this.jack = jack;
    this.w = w;
    this.h = h;
    this.saveFiles = saveFiles;
    // for drawing from equations
    this.fRaster = new UFloatRaster(w, h, 1.0);
    // A blank image item, so test2D can put its raster without first creating an image.
    this.uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
  }

  /**
   * A simple call of a 2D plot. Check out the "x"-variable and the simple
   * mathematical constructs wit trigonometry
   */
  public void test2D() {
    Equation e = (Equation) jack.getCfgRootItem(UPlotItem.EQUATION);
    e.getCfg().setValueByString("2*sin(x)");
    // get the data
    float x0 = -3;
    float x1 = 3;
    float y = 0f;
    // One row of w samples. With center (0, 0) and width 6 the columns cover x from -3 to 3; for
    // example, w = 600 gives a step of 0.01.
    UFloatRaster f2DRaster = new UFloatRaster(w, 1, 1.0);
    f2DRaster.setnCenter(new double[] { (x1 + x0) / 2, y });
    f2DRaster.setnWidth(x1 - x0);
    f2DRaster.clear();
    // The float bounds span the whole float range.
    f2DRaster.computeFloat(e, -1, -Float.MAX_VALUE, Float.MAX_VALUE);
    // draw the data, for now without axes
    colRaster = new UColorRaster(fRaster);
    colRaster.clear();
    colRaster.setnWidth(f2DRaster.getnWidth());
    colRaster.setnCenter(f2DRaster.getnCenter());
    colRaster.drawGrid(0.5f, 4, 0.1f, 0.02f, 0x60000000);
    colRaster.drawFunction(f2DRaster, 0, x0, x1, 0.2f, 0xff008080);
    // provide the image
    uImage.putRaster(colRaster);
    if (saveFiles) {
      uImage.writeImage("/ramdisk/test2D.png", false, 0f);
    }
    // cleanup
    e.getCfg().dispose();
  }

  /** Test the drawLine method */
  public void testLine(String equationFilePath) {
    // Leaves fRaster holding the equation values; colRaster and pal are replaced below.
    this.testFEquation(equationFilePath);
    // create a Color raster view with it
    colRaster = new UColorRaster(fRaster);
    // test and get a double "nColors" view to prepare line drawing
    runPalette();
    // draw the lines
    for (int i = 0; i < 32; i++) {
      // 32 steps of pi/16 make a full circle of spokes running from radius 1 to radius 3.
      double phi = i * Math.PI / 16;
      double[] p0 = new double[] { 1 * (Math.cos(phi)), 1 * (Math.sin(phi)) };
      double[] p1 = new double[] { 3 * (Math.cos(phi)), 3 * (Math.sin(phi)) };
      // The range 0..32 maps the spoke index onto the palette and overrides the 1.0..0.0 range set
      // by runPalette.
      pal.getCfg().setValueByString(P.n1, "0");
      pal.getCfg().setValueByString(P.n2, "32");
      int col = pal.getColor(i);
      colRaster.drawLine(p0, p1, 0.1, col);
    }
    colRaster.drawFunction(fRaster, 0, -4, 4, 0.1f, 0xff0000ff);
    colRaster.drawGrid(0.5f, 5, 0.05f, 0.02f, 0x60003200);
    uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    uImage.putRaster(colRaster);
    if (this.saveFiles)
      uImage.writeImage("/ramdisk/testLine.png", false, 0f);
  }

  /**
   * Shared setup for the equation tests. It loads the equation, computes a w by h float raster
   * over a width of 10, and colours it with a 32-colour RGB palette spanning the value range. It
   * leaves fRaster, colRaster, pal and uImage set for the caller.
   */
  private void testFEquation(String equationFilePath) {
    // create the equation
    CfgHandle root = jack.getCfgRootHandle("root", ItemType.BRANCH);
    CfgHandle eCfg = root.createChild("equation", UPlotItem.EQUATION.getDefaultDefinition(), null);
    // create the equation view on the configuration handle
    Equation e = (Equation) eCfg.getConfiguredItem();
    root.loadConfiguration(equationFilePath, "UTF-8", true);
    // create the float raster to compute the values
    this.fRaster = new UFloatRaster(w, h, 1.0);
    fRaster.setnWidth(10d);
    fRaster.clear();
    fRaster.computeFloat(e, -1, -Float.MAX_VALUE, Float.MAX_VALUE);
    // create a Color raster view with it
    colRaster = new UColorRaster(fRaster);
    // get the minimum and maximum value of the equation values in the window
    float[] minmax = fRaster.getMinMax();
    colRaster.clear();
    // define the palette
    pal = (Palette) jack.getCfgRootItem(UGraphicsItem.PALETTE);
    // The palette range is the actual minimum and maximum of the computed values, so the whole
    // colour range is used.
    pal.getCfg().setValueByString(P.n1, Float.toString(minmax[0]));
    pal.getCfg().setValueByString(P.n2, Float.toString(minmax[1]));
    pal.getCfg().setValueByString(P.c1, "0xff402020");
    pal.getCfg().setValueByString(P.c2, "0xffffffff");
    pal.getCfg().setValueByString(P.mode, PaletteMode.RGB_LINEAR.getEnumId());
    pal.getCfg().setValueByString(P.ncol, "32");

    colRaster.drawRaster(fRaster, pal);
    // write to png and close
    uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    uImage.putRaster(colRaster);
    if (this.saveFiles)
      uImage.writeImage("/ramdisk/testFloatEquation.png", false, 0f);
    e.getCfg().dispose();
  }

  /** Test the rotation capabilities of the URasterView */
  public void testRotation(String equationFilePath) {
    testFEquation(equationFilePath);
    URasterView rasterView = new URasterView(fRaster);
    // Surface vectors must exist before addShine reads this view.
    rasterView.computeSurfaceVector();
    // add shine
    colRaster.addShine(rasterView, 0.5f, 1.2f, 0x7f, 0x7f);
    // non rotated
    rasterView = new URasterView(fRaster);
    // create and rotate and draw along phi
    if (this.saveFiles)
      for (int i = 0; i < 32; i++) {
        // 32 steps of pi/16 turn phi through a full circle; the log shows degrees.
        float iphi = i * (float) Math.PI / 16;
        System.out.println("testRotation, phi: " + iphi * 180 / Math.PI);
        rasterView.computeView(iphi, 0, 30);
        colRaster.to3D(rasterView);
        // uImage here is the image item created by testFEquation.
        uImage.putRaster(colRaster);
        uImage.writeImage("/ramdisk/testRotationPhi-" + i + ".png", false, 0);
      }
    // create and rotate and draw along theta
    if (this.saveFiles)
      for (int i = 0; i < 16; i++) {
        // 16 steps of pi/16 take theta from 0 up to 168.75 degrees.
        float itheta = i * (float) Math.PI / 16;
        System.out.println("testRotation, theta: " + itheta * 180 / Math.PI);
        rasterView.computeView(0f, itheta, 30f);
        colRaster.to3D(rasterView);
        uImage.putRaster(colRaster);
        uImage.writeImage("/ramdisk/testRotationTheta-" + i + ".png", false, 0);
      }
  }

  /** Test the shine capabilities of the URasterView */
  public void testShine(String equationFilePath) {
    testFEquation(equationFilePath);
    // draw a raster view to view from above
    UColorRaster no3DeffectsRaster = new UColorRaster(fRaster);
    no3DeffectsRaster.drawRaster(fRaster, pal);
    URasterView surfaceView = new URasterView(fRaster);
    surfaceView.computeSurfaceVector();
    // create a shine raster and add a shine to the color raster
    UColorRaster shineRaster = new UColorRaster(fRaster);
    colRaster.addShine(surfaceView, 2.0f, 1.2f, 0x7f, 0x3f);
    uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    uImage.putRaster(colRaster);
    if (saveFiles)
      uImage.writeImage("/ramdisk/testEquAndShine.png", false, 0f);

    // what the user may expect ...
    UColorRaster shadowRaster = new UColorRaster(fRaster);
    // 36 steps of 10 degrees turn the light a full circle. Each step writes the shine alone, the
    // shadow alone, and both over the plain colours.
    for (int i = 0; i < 36; i++) {
      // steps of 10 degrees in radians
      float phi = i * 0.17453294f;
      float theta = 1f;
      int cShadow = 128;
      System.out.println("testShine, phi: " + Math.round(phi * 180 / Math.PI));
      shineRaster.clear();
      shineRaster.addShine(surfaceView, phi, theta, 0x7f, 0x3f);
      uImage = (UImageIF) ItemFactory.getInstance()
          .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
      uImage.putRaster(shineRaster);
      if (this.saveFiles)
        uImage.writeImage("/ramdisk/testShine-" + i + ".png", false, 0f);

      // add shadow
      shadowRaster.clear();
      shadowRaster.drawShadow(fRaster, phi, theta, cShadow, 20);
      uImage.putRaster(shadowRaster);
      if (this.saveFiles)
        uImage.writeImage("/ramdisk/testShadow-" + i + ".png", false, 0f);

      // Restores the plain equation colours at each step, so shine and shadow from earlier angles
      // do not accumulate.
      colRaster.clear();
      colRaster.putData(no3DeffectsRaster.getData());
      colRaster.addShine(surfaceView, phi, theta, 0x7f, 0x00);
      colRaster.drawShadow(fRaster, phi, theta, cShadow, 20);
      uImage.putRaster(colRaster);
      if (this.saveFiles)
        uImage.writeImage("/ramdisk/testEquShineNshadow-" + i + ".png", false, 0f);

    }
  }

  /**
   * Computes the real part of a complex equation over width 10 around the origin and colours it. A
   * palette path ending in ".cfg" is loaded into the existing pal, so an earlier test must have
   * set pal; any other path is read as a sample image. The result is written even when saveFiles
   * is false.
   */
  public void testEquation(String equationFilePath, String paletteSampleFilePath) {
    CfgBranch eRoot = (CfgBranch) jack.getCfgRootItem(ItemType.BRANCH);
    Equation e = (Equation) eRoot.getCfg().configureChild("equation", UPlotItem.EQUATION, null).getConfiguredItem();
    CfgHandle eCfg = e.getCfg().getParent();
    eCfg.loadConfiguration(equationFilePath, "UTF-8", true);
    // create the complex raster to compute the values
    UComplexRaster cRaster = new UComplexRaster(w, h);
    cRaster.setnCenter(new double[] { 0.0, 0.0 });
    cRaster.setnWidth(10d);
    cRaster.clear();
    cRaster.computeComplex(e);
    MappingMode mm = MappingMode.CPX_REAL;
    float[] minmax = cRaster.getMinMax(mm);
    // create a Color raster view with it
    colRaster = new UColorRaster(cRaster);
    colRaster.clear();
    if (paletteSampleFilePath.endsWith(".cfg")) {
      pal.getCfg().loadConfiguration(paletteSampleFilePath, "UTF-8", true);
      pal.getCfg().setValueByString(P.ncol, "256");
    } else {
      pal = runPaletteLoad(paletteSampleFilePath);
    }
    pal.getCfg().setValueByString(P.n1, Float.toString(minmax[0]));
    pal.getCfg().setValueByString(P.n2, Float.toString(minmax[1]));
    // Applies the new range before drawRaster uses the palette.
    jack.updater().update(pal.getCfg());
    // the real values must be set as a UFloatRaster
    this.fRaster = new UFloatRaster(cRaster, 1.0);
    this.fRaster.put(cRaster, MappingMode.CPX_REAL);
    colRaster.drawRaster(fRaster, pal);
    // write to png and close
    uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    uImage.putRaster(colRaster);
    uImage.writeImage("/ramdisk/testEqn.png", false, 0f);
    e.getCfg().dispose();
  }

  /**
   * return the color as a function of the pixel position.
   * 
   * @param x the X position in the picture, 0 left, 360 right
   * @param y the Y position in the picture, 0 top, 500 bottom
   */
  private int colorOfPixel(int x, int y) {
    // Hue is x in degrees. Rows form bands of 50: the band index gives value in tenths, and the
    // row within the band gives saturation. Example: y = 173 gives band 3, saturation 23/50 = 0.46
    // and value 0.3.
    hsv[0] = x;
    int line = (int) (y / 50);
    hsv[1] = (y - line * 50) / 50f;
    hsv[2] = line / 10f;
    int argb = UColor.HSVToColor(hsv);
    // Two round trips through RGB and back exercise both conversions; the image shows any drift
    // between them.
    UColor.colorToHSV(argb, hsv2);
    argb = UColor.HSVToColor(hsv2);
    UColor.colorToHSV(argb, hsv); // should deliver the same hsv as above
    return UColor.HSVToColor(hsv);
  }

  /**
   * run the basic tests. Write results to a file.
   */
  public void runBasic() {
    // 360 columns give one column per hue degree; 500 rows give 10 bands of 50.
    int w = 360;
    int h = 500;
    UColorRaster uRaster = new UColorRaster(w, h);
    double[] center = { 0.0, 0.0 };
    uRaster.setnCenter(center);
    uRaster.setnWidth(1d);
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        int colorXY = colorOfPixel(x, y);
        uRaster.put(x, y, colorXY);
      }
    }

    uImage = (UImageIF) ItemFactory.getInstance()
        .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    uImage.putRaster(uRaster);
    uImage.writeImage("/ramdisk/testBasic.png", false, 0f);
  }

  /**
   * Test auto color mapping of palette from RGB to a particular number of colors.
   */
  public void runPalette() {
    CfgHandle pRoot = jack.getCfgRootHandle("palette", UGraphicsItem.PALETTE);
    pal = (Palette) pRoot.getConfiguredItem();
    pal.getCfg().setValueByString(P.c1, "0xffff0000");
    pal.getCfg().setValueByString(P.c2, "0xff0000ff");
    pal.getCfg().setValueByString(P.n1, "1.0");
    // n1 is set above n2, so the range is given from high to low.
    pal.getCfg().setValueByString(P.n2, "0.0");
    pal.getCfg().setValueByString(P.ncol, "32");
    pal.getCfg().setValueByString(P.mode, PaletteMode.HSV_LINEAR.getEnumId());
    pal.getCfg().setValueByString(P.offset, "0");
    pal.getCfg().setValueByString(P.repetitions, "2");
    // Pushes the changed values through the updater before the palette image is drawn.
    pal.getCfg().getJack().updater().update(pal.getCfg());
    if (saveFiles)
      pal.getPaletteImage().writeImage("/ramdisk/testPalAuto.png", false, 0f);
    // save the palette as a configuration text file
    pal.getCfg().getOrWriteConfiguration("/ramdisk/palette.cfg", "UTF-8", true, false);
  }

  /**
   * Test loading of palette from a sample.
   */
  private Palette runPaletteLoad(String sampleFilePath) {
    CfgHandle pRoot = jack.getCfgRootHandle("palette", UGraphicsItem.PALETTE);
    pal = (Palette) pRoot.getConfiguredItem();
    pal.loadImagePalette(sampleFilePath, PaletteMode.CUSTOM_SORTED_VALUE, 512, 0);
    jack.updater().update(pal.getCfg());
    if (saveFiles) {
      UImageIF pImg = pal.getPaletteImage();
      // The palette image may be null after loading from a sample.
      if (pImg != null)
        pImg.writeImage("/ramdisk/testPalLoaded.png", false, 0f);
    }
    return pal;
  }

  public UImageIF getUimage() {
    return uImage;
  }

}
