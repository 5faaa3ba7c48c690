/*
 * Exercises the plotting pipeline from start to finish. Equations are configured through the Jack
 * configuration tree, evaluated into float or complex rasters by Paint, colored through a Palette,
 * and written out as PNG images. The fields fRaster, colRaster, pal and uImage are shared between
 * methods. testLine, testRotation and testShine first call testFEquation to fill them, and
 * testLine then replaces pal through runPalette. After any configuration change that makes the
 * updater recompile an equation, computing waits until the updater queue is empty.
 */
package org.garnomex.c.uPlot;

import org.garnomex.c.jack.CfgBranch;
import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.Palette;
import org.garnomex.c.uGraphics.UColor;
import org.garnomex.c.uGraphics.UColorRaster;
import org.garnomex.c.uGraphics.UComplexRaster;
import org.garnomex.c.uGraphics.UFloatRaster;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.c.uGraphics.URaster;
import org.garnomex.c.uGraphics.URasterView;

public class GTester {

    /**
     * Pixel size of the shared rasters; runBasic uses its own 360 by 500 raster instead, and
     * test2D samples into a raster only one row high.
     */
    final private int w;
    final private int h;

    /**
     * Gates most image writes; runBasic and testEquation write their PNG regardless, and
     * runPalette always calls getOrWriteConfiguration.
     */
    final private boolean saveFiles;
    final private Jack jack;

    /**
     * Float raster shared by the tests; testFEquation and testEquation replace it with a freshly
     * computed one.
     */
    private UFloatRaster fRaster;
    private UColorRaster colRaster;
    /**
     * Image item that rasters are put into before writing; getUimage returns whichever item was
     * assigned last.
     */
    private UImageIF uImage;
    /**
     * Palette used for coloring; it is only set by testFEquation, runPalette, runPaletteLoad or
     * testEquation's non-.cfg branch.
     */
    private Palette pal;

    public GTester(Jack jack, int width, int height, boolean save_files) {
        this.jack = jack;
        w = width;
        h = height;
        saveFiles = save_files;
        fRaster = new UFloatRaster(w, h, 1.0);

        // Created from an empty raw-file bundle so that test2D, which makes no image of its own,
        // has an item to put its raster into.
        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
    }

    public void test2D() {
        Equation e = (Equation) jack.getCfgRootItem(UPlotItem.EQUATION);
        e.getCfg().setValueByString("2*sin(x)");
        // The updater thread compiles the equation once more; computing must wait until it is done.
        while (!jack.updater().isEmpty())
            Thread.onSpinWait();
        // The range -3..3 at y=0 gives a numeric center of (0, 0) and a width of 6, so the w
        // columns of the one-row raster sample 2*sin(x) evenly across that span.
        float x0 = -3;
        float x1 = 3;
        float y = 0;
        UFloatRaster f2DRaster = new UFloatRaster(w, 1, 1.0);
        f2DRaster.setnCenter(new double[] { (x1 + x0) / 2, y });
        f2DRaster.setnWidth(x1 - x0);
        f2DRaster.clear();
        // A py of -1 computes every row, and the infinite borders mean no pixel is set to NaN.
        Paint.computeFloat(f2DRaster, e, -1, -Float.MAX_VALUE, Float.MAX_VALUE);
        // The color raster takes its pixel size from fRaster but its numeric width and center from
        // the one-row raster, so the plotted curve spans the same -3..3 range.
        colRaster = new UColorRaster(fRaster);
        colRaster.clear();
        colRaster.setnWidth(f2DRaster.getnWidth());
        colRaster.setnCenter(f2DRaster.getnCenter());
        // Arguments follow the same order as in Paint.paintGrid: tick distance 0.5, 4 ticks per
        // main line, main width 0.1, tick width 0.02, then the ARGB color.
        colRaster.drawGrid(0.5f, 4, 0.1f, 0.02f, 0x60000000);
        // Draws row 0 of the sampled values between x0 and x1 with line width 0.2.
        colRaster.drawFunction(f2DRaster, 0, x0, x1, 0.2f, 0xff008080);
        uImage.putRaster(colRaster);
        if (saveFiles)
            uImage.writeImage("/ramdisk/test2D.png", false, 0.0f);
        e.getCfg().dispose();
    }

    public void testLine(String equationFilePath) {
        testFEquation(equationFilePath);
        colRaster = new UColorRaster(fRaster);
        runPalette();
        // function
        for (int i = 0; i < 32; i++) {
            // Steps of pi/16 over 32 iterations cover the full circle, and each ray runs from
            // radius 1 to radius 3.
            double phi = i * Math.PI / 16;
            double[] from = { 1.0 * Math.cos(phi), 1.0 * Math.sin(phi) };
            double[] to = { 3.0 * Math.cos(phi), 3.0 * Math.sin(phi) };
            // The palette range is reset to 0..32 and applied before each lookup, so the color
            // index i from 0 to 31 is read under the same settings on every iteration.
            pal.getCfg().setValueByString(Palette.P.n1, "0");
            pal.getCfg().setValueByString(Palette.P.n2, "32");
            jack.updater().update(pal.getCfg());
            int col = pal.getColor(i);
            colRaster.drawLine(from, to, 0.10, col);
        }
        // Draws row 0 of the equation raster over x from -4 to 4 on top of the colored surface and
        // the rays.
        colRaster.drawFunction(fRaster, 0, -4f, 4f, 0.10f, 0xff0000ff);

        colRaster.drawGrid(0.5f, 5, 0.05f, 0.02f, 0x60003300);

        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
        uImage.putRaster(colRaster);
        if (saveFiles)
            uImage.writeImage("/ramdisk/testLine.png", false, 0.0f);
    }

    /**
     * Builds an "equation" child under the root branch, loads the file into the root, computes the
     * equation over the whole raster, and colors it with a 32-step palette spanning the computed
     * value range.
     */
    private void testFEquation(String equationFilePath) {
        CfgHandle root = jack.getCfgRootHandle("root", ItemType.BRANCH);
        CfgHandle eCfg = root.createChild("equation", UPlotItem.EQUATION.getDefaultDefinition(), null);
        Equation e = (Equation) eCfg.getConfiguredItem();
        root.loadConfiguration(equationFilePath, "UTF-8", true);
        // The updater thread compiles the equation once more; computing must wait until it is done.
        while (!jack.updater().isEmpty())
            Thread.onSpinWait();
        fRaster = new UFloatRaster(w, h, 1.0);
        // Only the numeric width is set, to 10; the center is left at the raster's default.
        fRaster.setnWidth(10);
        fRaster.clear();
        Paint.computeFloat(fRaster, e, -1, -Float.MAX_VALUE, Float.MAX_VALUE);
        colRaster = new UColorRaster(fRaster);
        // The minimum and maximum become the palette's n1 and n2, so the full value range maps
        // onto the 32 colors from the dark c1 to the white c2.
        float[] minmax = fRaster.getMinMax();
        colRaster.clear();
        pal = (Palette) jack.getCfgRootItem(UGraphicsItem.PALETTE);
        pal.getCfg().setValueByString(Palette.P.n1, Float.toString(minmax[0]));
        pal.getCfg().setValueByString(Palette.P.n2, Float.toString(minmax[1]));
        pal.getCfg().setValueByString(Palette.P.c1, "0xff402020");
        pal.getCfg().setValueByString(Palette.P.c2, "0xffffffff");
        pal.getCfg().setValueByString(Palette.P.mode, Palette.PaletteMode.RGB_LINEAR.getEnumId());
        pal.getCfg().setValueByString(Palette.P.ncol, "32");
        // Applies the new values before drawRaster uses the palette.
        jack.updater().update(pal.getCfg());
        colRaster.drawRaster(fRaster, pal);

        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
        uImage.putRaster(colRaster);
        if (saveFiles)
            uImage.writeImage("/ramdisk/testFloatEquation.png", false, 0.0f);
        // Disposes the equation's configuration; the computed rasters and palette stay in the
        // fields for the caller.
        e.getCfg().dispose();
    }

    public void testRotation(String equationFilePath) {
        testFEquation(equationFilePath);
        URasterView rasterView = new URasterView(fRaster);
        rasterView.computeSurfaceVector();
        // Surface vectors must be computed on the view before addShine can use it.
        colRaster.addShine(rasterView, 0.5f, 1.2f, 0x7f, 0x7f);
        // A new view of the same raster is used for the rotations below.
        rasterView = new URasterView(fRaster);
        if (saveFiles) {
            for (int i = 0; i < 32; i++) {
                // 32 steps of pi/16 take phi from 0 to 348.75 degrees.
                float iphi = i * (float) Math.PI / 16;
                System.out.println("testRotation, phi: " + iphi * 180 / Math.PI);
                rasterView.computeView(iphi, 0, 30);
                colRaster.to3D(rasterView);
                uImage.putRaster(colRaster);

                uImage.writeImage("/ramdisk/testRotationPhi-" + i + ".png", false, 0.0f);
            }
        }
        if (saveFiles) {
            for (int i = 0; i < 16; i++) {
                // 16 steps of pi/16 take theta from 0 to 168.75 degrees.
                float itheta = i * (float) Math.PI / 16;
                System.out.println("testRotation, theta: " + itheta * 180 / Math.PI);
                rasterView.computeView(0, itheta, 30);
                colRaster.to3D(rasterView);
                uImage.putRaster(colRaster);
                uImage.writeImage("/ramdisk/testRotationTheta-" + i + ".png", false, 0.0f);
            }
        }
    }

    public void testShine(String equationFilePath) {
        testFEquation(equationFilePath);

        // store the 2D image for shadows
        UColorRaster no3DeffectsRaster = new UColorRaster(fRaster);
        // Keeps the plain palette coloring so that each loop pass can restart from it.
        no3DeffectsRaster.drawRaster(fRaster, pal);

        URasterView surfaceView = new URasterView(fRaster);
        surfaceView.computeSurfaceVector();
        UColorRaster shineRaster = new UColorRaster(fRaster);

        colRaster.addShine(surfaceView, 2f, 1.2f, 0x7f, 0x3f);
        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
        uImage.putRaster(colRaster);
        if (saveFiles)
            uImage.writeImage("/ramdisk/testEquAndShine.png", false, 0.0f);

        UColorRaster shadowRaster = new UColorRaster(fRaster);
        for (int i = 0; i < 36; i++) {
            // steps of 10 degrees
            float phi = i * 0.17453294f;
            float theta = 1;
            int cShadow = 128;
            System.out.println("testShine, phi: " + Math.round(phi * 180 / Math.PI));
            shineRaster.clear();
            shineRaster.addShine(surfaceView, phi, theta, 0x7f, 0x3f);
            uImage = (UImageIF) ItemFactory.getInstance()
                    .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
            uImage.putRaster(shineRaster);
            if (saveFiles)
                uImage.writeImage("/ramdisk/testShine-" + i + ".png", false, 0.0f);

            shadowRaster.clear();
            shadowRaster.drawShadow(fRaster, phi, theta, cShadow, 20);
            uImage.putRaster(shadowRaster);
            if (saveFiles)
                uImage.writeImage("/ramdisk/testShadow-" + i + ".png", false, 0.0f);

            colRaster.clear();
            // Restoring the uneffected colors first stops shine and shadow from building up across
            // iterations.
            colRaster.putData(no3DeffectsRaster.getData());
            colRaster.addShine(surfaceView, phi, theta, 0x7f, 0x00);
            colRaster.drawShadow(fRaster, phi, theta, cShadow, 20);
            uImage.putRaster(colRaster);
            if (saveFiles)
                uImage.writeImage("/ramdisk/testEquShineNshadow-" + i + ".png", false, 0.0f);
        }

    }

    public void testEquation(String equationFilePath, String paletteSampleFilePath) {
        // Unlike testFEquation, the equation is configured under the root branch item's own
        // handle, and the file is loaded into the equation's parent.
        CfgBranch eRoot = (CfgBranch) jack.getCfgRootItem(ItemType.BRANCH);
        Equation e = (Equation) eRoot.getCfg()
                .configureChild("equation", UPlotItem.EQUATION, null)
                .getConfiguredItem();
        CfgHandle eCfg = e.getCfg().getParent();
        eCfg.loadConfiguration(equationFilePath, "UTF-8", true);
        // The updater thread compiles the equation once more; computing must wait until it is done.
        while (!jack.updater().isEmpty())
            Thread.onSpinWait();

        UComplexRaster cRaster = new UComplexRaster(w, h);
        cRaster.setnCenter(new double[] { 0, 0 });
        cRaster.setnWidth(10);
        cRaster.clear();
        Paint.computeComplex(cRaster, e);
        // Only the real part of each complex value is used, both for the value range and for the
        // float raster that gets colored.
        URaster.MappingMode mm = URaster.MappingMode.CPX_REAL;
        float[] minmax = cRaster.getMinMax(mm);
        colRaster = new UColorRaster(cRaster);
        colRaster.clear();
        // A .cfg path is loaded into the existing pal, so a palette must already have been set by
        // an earlier call; any other path is loaded as an image sample.
        if (paletteSampleFilePath.endsWith(".cfg")) {
            pal.getCfg().loadConfiguration(paletteSampleFilePath, "UTF-8", true);
            pal.getCfg().setValueByString(Palette.P.ncol, "256"); // we replace the number of colors!
        } else {
            pal = runPaletteLoad(paletteSampleFilePath);
        }
        pal.getCfg().setValueByString(Palette.P.n1, Float.toString(minmax[0]));
        pal.getCfg().setValueByString(Palette.P.n2, Float.toString(minmax[1]));
        jack.updater().update(pal.getCfg());
        // A float raster with cRaster's geometry is filled with the real parts so that drawRaster
        // can color it.
        fRaster = new UFloatRaster(cRaster, 1.0);
        fRaster.put(cRaster, mm);
        colRaster.drawRaster(fRaster, pal);
        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
        uImage.putRaster(colRaster);
        // Written whether or not saveFiles is set.
        uImage.writeImage("/ramdisk/testEqn.png", false, 0.0f);
        e.getCfg().dispose();
    }

    private final float[] hsv = new float[3];
    private final float[] hsv2 = new float[3];

    /**
     * Hue is the x position in degrees, and y is split into 50-pixel bands. The band index gives
     * value line/10, and the offset within the band gives saturation. For example, y=125 gives
     * band 2, saturation 25/50=0.5 and value 0.2, so 500 rows cover values 0 to 0.9.
     */
    private int colorOfPixel(int x, int y) {
        hsv[0] = x;
        int line = y / 50;
        hsv[1] = (y - 50 * line) / 50.0f;
        hsv[2] = line / 10.0f;
        // convert back and forth twice to exercise the HSV round trip
        int argb = UColor.HSVToColor(hsv);
        UColor.colorToHSV(argb, hsv2);
        argb = UColor.HSVToColor(hsv2);
        UColor.colorToHSV(argb, hsv);
        return UColor.HSVToColor(hsv);
    }

    public void runBasic() {
        // creating an image
        int w = 360;
        int h = 500;
        UColorRaster uRaster = new UColorRaster(w, h);
        double[] center = { 0, 0 };
        uRaster.setnCenter(center);
        uRaster.setnWidth(1);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                uRaster.put(x, y, colorOfPixel(x, y));
            }
        }

        uImage = (UImageIF) ItemFactory.getInstance()
                .getNewItem(Jack.bundle("rawFile", new byte[0]), Jack.GuiItem.IMAGE);
        uImage.putRaster(uRaster);
        uImage.writeImage("/ramdisk/testBasic.png", false, 0.0f);

    }

    public void runPalette() {
        // Red to blue in HSV over 32 colors, repeated twice. Because n1 is 1.0 and n2 is 0.0, the
        // range is given high to low.
        pal = (Palette) jack.getCfgRootHandle("palette", UGraphicsItem.PALETTE).getConfiguredItem();
        pal.getCfg().setValueByString(Palette.P.c1, "0xffff0000");
        pal.getCfg().setValueByString(Palette.P.c2, "0xff0000ff");
        pal.getCfg().setValueByString(Palette.P.n1, "1.0");
        pal.getCfg().setValueByString(Palette.P.n2, "0.0");
        pal.getCfg().setValueByString(Palette.P.ncol, "32");
        pal.getCfg().setValueByString(Palette.P.mode, Palette.PaletteMode.HSV_LINEAR.getEnumId());
        pal.getCfg().setValueByString(Palette.P.offset, "0");
        pal.getCfg().setValueByString(Palette.P.repetitions, "2");
        // Applies the new values through the configuration's own Jack before the palette image is
        // written.
        pal.getCfg().getJack().updater().update(pal.getCfg());
        if (saveFiles) {
            pal.getPaletteImage().writeImage("/ramdisk/testPalAuto.png", false, 0.0f);
        }
        pal.getCfg().getOrWriteConfiguration("/ramdisk/palette.cfg", "UTF-8", true, false);
    }

    private Palette runPaletteLoad(String sampleFilePath) {
        pal = (Palette) jack.getCfgRootHandle("palette", UGraphicsItem.PALETTE)
                .getConfiguredItem();
        pal.loadImagePalette(sampleFilePath, Palette.PaletteMode.CUSTOM_SORTED_VALUE, 512, 0);
        jack.updater().update(pal.getCfg());
        if (saveFiles) {
            UImageIF pImg = pal.getPaletteImage();
            // The palette image may be null after loading from a sample.
            if (pImg != null) {
                pImg.writeImage("/ramdisk/testPalLoaded.png", false, 0.0f);
            }
        }
        return pal;
    }

    public UImageIF getUimage() {
        return uImage;
    }
}
