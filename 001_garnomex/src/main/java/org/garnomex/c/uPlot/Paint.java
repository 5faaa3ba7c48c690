/*
 * Holds a plot's paint settings as native configuration children and draws with them onto color
 * rasters. The settings cover the grid, background, line width and palette. The static methods
 * computeFloat and computeComplex evaluate an Equation at every pixel of a raster. buildNativeSet
 * must run before any drawing method, because it fills nativeCfg and sets palette. The static
 * keepGoing flag is shared by all instances, and clearing it stops a running computation at the
 * next row.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.Palette;
import org.garnomex.c.uGraphics.UColor;
import org.garnomex.c.uGraphics.UColorRaster;
import org.garnomex.c.uGraphics.UComplexRaster;
import org.garnomex.c.uGraphics.UFloatRaster;

/**
 * This class provides the graphics primitives for painting the 2D or 3D view.
 */
class Paint implements CfgItem, CfgItem.WithNativeSet {

    /**
     * The configuration handle of the paint settings.
     */
    private final CfgHandle cfg;

    /**
     * Each constant carries a definition string for its native child, and its ordinal is its index
     * in nativeCfg.
     */
    private enum P implements CfgHandle.CfgNativeParameter {

        tickDistance("tickDistance=$[DataType.real:1,0.25]"), // NON-NLS
        ticksPerMain("ticksPerMain=$[DataType.integer:1,4]"), // NON-NLS
        mainWidth("mainWidth=$[DataType.real:1,0.05]"), // NON-NLS
        tickWidth("tickWidth=$[DataType.real:1,0.02]"), // NON-NLS
        gridColor("gridColor=$[DataType.color:1,0x7F008080]"), // NON-NLS
        backgroundColor("backgroundColor=$[DataType.color:1,0x7FFFFFFF]"), // NON-NLS
        lineWidth("lineWidth=$[DataType.real:1,0.05]"), // NON-NLS
        palette("palette=$[UGraphicsItem.palette:3,defaultColors]"); // NON-NLS

        final String definition;

        P(final String definition) {
            this.definition = definition;
        }

        @Override
        public String getDefinition() {
            return definition;
        }

        @Override
        public CfgHandle c(CfgHandle[] nativeCinfiguration) {
            // Relies on nativeCfg holding the handles in the declaration order of P.
            return nativeCinfiguration[ordinal()];
        }
    }

    /**
     * Typed native configuration handles.
     */
    private final CfgHandle[] nativeCfg;

    /**
     * The palette.
     */
    private Palette palette;

    Paint(final CfgHandle cfg) {
        this.cfg = cfg;
        // Sized to the number of parameters; the entries stay null until buildNativeSet fills
        // them.
        nativeCfg = new CfgHandle[P.values().length];
    }

    public void clear(UColorRaster colRaster) {
        colRaster.fill(UColor.uColorInt(P.backgroundColor.c(nativeCfg).longValue()));
    }

    public void paintGrid(UColorRaster colRaster) {
        colRaster.drawGrid((float) P.tickDistance.c(nativeCfg).doubleValue(),
                (int) P.ticksPerMain.c(nativeCfg).longValue(),
                (float) P.mainWidth.c(nativeCfg).doubleValue(),
                (float) P.tickWidth.c(nativeCfg).doubleValue(),
                UColor.uColorInt(P.gridColor.c(nativeCfg).longValue()));
    }

    public void drawFunction(UColorRaster colRaster, UFloatRaster floatRaster, int ifct, int nfct) {
        // Nothing is drawn when either raster is missing or when the two widths in pixels differ,
        // because the function's columns must line up with the image's columns.
        if (colRaster == null || floatRaster == null)
            return;
        if (colRaster.getRasterWidth() != floatRaster.getRasterWidth())
            return;
        int n = floatRaster.getRasterHeight();
        if (n <= 0)
            return;
        // At most 10 rows of the float raster are drawn as separate functions.
        if (n > 10)
            n = 10;
        // The x span drawn is the float raster's numeric center plus or minus half its numeric
        // width.
        double[] nCenter = floatRaster.getnCenter();
        double nWidth = floatRaster.getnWidth();
        // Row i is drawn with colors[i + ifct], so ifct shifts this raster's rows within the nfct
        // colors fetched.
        int[] colors = palette.getColors(nfct);
        for (int i = 0; i < n; i++) {
            colRaster.drawFunction(floatRaster, i, (float) (nCenter[0] - nWidth / 2),
                    (float) (nCenter[0] + nWidth / 2), (float) P.lineWidth.c(nativeCfg).doubleValue(),
                    colors[i + ifct]);
        }
    }

    /**
     * Volatile so that a stop requested from another thread is seen by a running computation.
     */
    private static volatile boolean keepGoing;

    public void seKeepGoing(boolean keepGoing) {
        Paint.keepGoing = keepGoing;
    }

    /**
     * Calculate the value of the equation on each pixel of the real float
     * raster.
     * 
     * @param fr
     *            the raster to fill
     * @param e
     *            the equation
     * @param py
     *            a negative value to calculate the full raster, else the single
     *            row to calculate
     * @param leftBorder
     *            pixels with a numeric x position below this are set to NaN
     * @param rightBorder
     *            pixels with a numeric x position above this are set to NaN
     */
    public static void computeFloat(UFloatRaster fr, Equation e, int py, double leftBorder, double rightBorder) {
        // Reset at the start so that an earlier stop does not block a new computation.
        keepGoing = true;
        // py=-1 computes rows 0 to height-1. py=3 computes only row 3, and lp then starts at
        // 3*pWidth so the values land at that row's offset in the array.
        int y0 = (py < 0) ? 0 : py;
        int y1 = (py < 0) ? fr.getRasterHeight() : py + 1;
        int pWidth = fr.getRasterWidth();
        int lp = y0 * pWidth;
        for (int y = y0; y < y1; y++) {
            if (keepGoing) {
                for (int x = 0; x < pWidth; x++) {
                    double[] z = fr.getNumericPosition(x, y);
                    if (z[0] >= leftBorder && z[0] <= rightBorder) {
                        e.x(z[0]);
                        e.y(z[1]);
                        e.computeEquation();
                        // Only the first component of the equation's result is stored.
                        fr.array[lp] = (float) e.f()[0];
                    } else {
                        fr.array[lp] = Float.NaN;
                    }
                    lp++;
                }
            } else {
                // Jumping y to y1 ends the loop; rows already computed keep their values and the
                // rest are left untouched.
                y = y1;
            }
        }
    }

    public static void computeComplex(UComplexRaster cr, Equation e) {
        // Always computes the full raster, writing real and imaginary parts to the two slots of
        // each pixel's entry.
        int lp = 0;
        keepGoing = true;
        int pHeight = cr.getRasterHeight();
        int pWidth = cr.getRasterWidth();
        for (int y = 0; y < pHeight; y++) {
            if (keepGoing) {
                for (int x = 0; x < pWidth; x++) {
                    e.clear();
                    e.z(cr.getNumericPosition(x, y));
                    e.computeEquation();
                    cr.array[lp][0] = (float) e.f()[0];
                    cr.array[lp][1] = (float) e.f()[1];
                    lp++;
                }
            } else {
                // Ends the loop early in the same way as computeFloat once keepGoing is cleared.
                y = pHeight;
            }
        }
    }

    public UImageIF getPaletteImage(int w, int h, boolean landscape) {
        // Reads the palette from the native child at call time rather than using the field cached
        // by buildNativeSet.
        Palette palette = (Palette) P.palette.c(nativeCfg).getConfiguredItem();
        return palette.getPaletteImage(w, h, landscape);
    }

    @Override
    public CfgHandle getCfg() {
        return cfg;
    }

    @Override
    public boolean updateItem(final ArrayList<CfgHandle> updated) {
        cfg.triggerItemChangedEvent();
        return true;
    }

    @Override
    public void buildNativeSet() {
        // fill the array of native children
        cfg.buildNativeConfiguration(nativeCfg, P.values());
        cfg.setValueByString(cfg.getNativeDefault());
        // Caches the configured palette for drawFunction; this must follow the native build so the
        // handle exists.
        palette = (Palette) P.palette.c(nativeCfg).getConfiguredItem();
    }

}
