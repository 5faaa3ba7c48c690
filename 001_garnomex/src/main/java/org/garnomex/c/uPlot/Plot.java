package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.UColorRaster;
import org.garnomex.c.uGraphics.UFloatRaster;
import org.garnomex.c.uGraphics.URaster;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

/**
 * The plot paints the rasters of its function builds into a color raster,
 * using its paint, center, x-width and spin settings, and provides the result
 * as an image.
 * <p>
 * <b>Each plot holds its main plot configuration.</b>
 */
public class Plot implements CfgItem, CfgItem.Extendable, CfgItem.WithNativeSet {

	// -----------------------------------------------------------------------
	// configuration frame and its presentation items.

	private final CfgHandle m_cfg;
	private final CfgHandle[] nc;

	private UColorRaster m_colRaster;
	private UImageIF m_uImage;

	// -----------------------------------------------------------------------

	private final Common m_c;

	/**
	 * c() reads nc[ordinal()], so nc must have one slot per constant, and the order of the
	 * constants fixes which slot each parameter takes.
	 */
	private static enum P implements CfgHandle.CfgNativeParameter {

		nCenter("nCenter=$[DataType.complex:1,0.0:0.0]"), //
		xWidth("xWidth=$[DataType.real:1,6.0]"), //
		spin("spin=$[DataType.real:1,0.0]"), //
		nPaint("nPaint=$[UPlotItem.paint:3,paint$1]"), //
		;

		final String definition;

		P(String d) {
			definition = d;
		}

		@Override
		public String getDefinition() {
			return definition;
		}

		@Override
		public CfgHandle c(CfgHandle[] nc) {
			return nc[ordinal()];
		}
	}

	/**
	 * constructor for a plot frame class instance.
	 * 
	 * @param cfg
	 *            configuration frame
	 */
	Plot(CfgHandle cfg) {
		m_cfg = cfg;
		nc = new CfgHandle[P.values().length];
		m_c = Common.getSingletonInstance(cfg.getJack());
	}

	public UImageIF getPlotImage() {
		return m_uImage;
	}

	public UImageIF getPaletteImage(int width, int height, boolean horizontal) {
		Paint cPaint = (Paint) P.nPaint.c(nc).getConfiguredItem();
		return cPaint.getPaletteImage(width, height, horizontal);
	}

	/**
	 * get the current center of the plot.
	 * 
	 * @return nCenter the configured center, null if not set.
	 */
	public double[] getNCenter() {
		// A NaN center is reported as null rather than as a NaN pair, so callers get either a
		// usable pair or nothing.
		return P.nCenter.c(nc).isNaN() ? null : P.nCenter.c(nc).cpxValue();
	}

	/**
	 * get the current x-width of the plot.
	 * 
	 * @return xWidth the configured x-width, null if not set.
	 */
	public Double getXWidth() {
		return P.xWidth.c(nc).isNaN() ? null : P.xWidth.c(nc).doubleValue();
	}

	/**
	 * handle a dragged spin of the plot by adding it to the spin setting.
	 * 
	 * @param draggedSpin
	 *            spin to be added. Provided by ImagePanelIF.getDraggedSpin().
	 */
	public void spin(double draggedSpin) {
		// Spin accumulates: a stored 0.5 plus a drag of 0.25 is written back as "0.75".
		P.spin.c(nc).setValueByString(Double.toString(P.spin.c(nc).doubleValue() + draggedSpin));
	}

	/**
	 * handle a dragged center and scale of the plot by transferring it to the
	 * settings.
	 * 
	 * @param draggedScale
	 *            scale factor, the x-width is divided by it.
	 * @param draggedCenter
	 *            position of the center
	 */
	public void scaleAndMove(double draggedScale, URaster.Pixel draggedCenter) {
		// build new x-width.
		double newXwidth = P.xWidth.c(nc).doubleValue() / draggedScale;
		// The new x-width is stored even when no color raster exists yet; the center is then left
		// unchanged.
		P.xWidth.c(nc).setValueByString(Double.toString(newXwidth));
		if (m_colRaster == null)
			return;
		// build the center point
		double deltaX = (newXwidth / ((double) m_colRaster.getRasterWidth()));
		// The pixel y offset is negated before it is added to the imaginary part. With center
		// (1.0, 0.5), a drag of (10, 20) and deltaX 0.01, the new center is (1.1, 0.3).
		double[] newCenter = new double[] { (draggedCenter.x() * deltaX) + getNCenter()[0],
				(-draggedCenter.y() * deltaX) + getNCenter()[1] };
		P.nCenter.c(nc).setValueByString(UFormatter.format(newCenter, DataType.COMPLEX));

	}

	/**
	 * Set the plot dimensions to new values. A null center or a NaN x-width
	 * leaves the respective value unchanged.
	 * 
	 * @param setCenter
	 * @param setXwidth
	 */
	public void adjustDimensions(double[] setCenter, double setXwidth) {
		if (setCenter != null)
			P.nCenter.c(nc).setValueByString(UFormatter.format(setCenter, DataType.COMPLEX));
		if (!Double.isNaN(setXwidth))
			P.xWidth.c(nc).setValueByString(Double.toString(setXwidth));
	}

	/**
	 * Execute the plot according to the current settings. Write the image into
	 * the UImage and track the progress.
	 */
	private void build() {
		boolean keepGoing = true;
		// some initialization
		int buildsAndLightsCnt = 0;
		// This first pass only counts builds and lights to size the progress steps. With none, the
		// method returns and the previous raster and image stay in place.
		for (CfgHandle childCfg : m_cfg.getChildren()) {
			CfgItem childItem = childCfg.getConfiguredItem();
			if (childItem != null && (childItem instanceof BuildFx || childItem instanceof Light)) {
				buildsAndLightsCnt++;
			}
		}
		float percentReady = 1f;
		if (buildsAndLightsCnt == 0) {
			return;
		}
		percentReady = 0f;
		// Progress is split into count + 2 equal steps. For example, 3 builds and 1 light give 1/6
		// per step.
		float ppBuildnLight = (1f / ((float) (buildsAndLightsCnt + 2)));

		// structures
		UFloatRaster floatRaster = null;
		// Reset so that the first build with a raster creates a fresh color raster at the current
		// resolution.
		m_colRaster = null;

		// prepare the paint
		Paint paint = (Paint) P.nPaint.c(nc).getConfiguredItem();

		// pre-count the height needed for display range grading
		int nfct = 0;
		// Summing all build raster heights gives drawFunction the total (nfct), and ifct gives
		// each build its start row. With heights 100 and 50, nfct is 150 and the second build
		// starts at 100.
		for (CfgHandle childCfg : m_cfg.getChildren()) {
			if (childCfg.getConfiguredItem() instanceof BuildFx) {
				BuildFx buildFx = (BuildFx) childCfg.getConfiguredItem();
				if (buildFx.getRaster() != null)
					nfct += buildFx.getRaster().getRasterHeight();
			}
		}

		int ifct = 0;
		for (CfgHandle childCfg : m_cfg.getChildren()) {
			CfgItem childItem = childCfg.getConfiguredItem();
			if (!keepGoing) {
				return;
			} else if (childItem != null && childItem instanceof BuildFx) {
				if (((BuildFx) childItem).getRaster() != null) {
					floatRaster = ((BuildFx) childItem).getRaster();
					// the first build with a raster creates the color raster.
					if (m_colRaster == null) {
						// establish the color raster
						m_colRaster = new UColorRaster(m_c.getRWidth(m_cfg), m_c.getRHeight());
						// Width and center are taken once, when the raster is created. Changes
						// made later apply only on the next build.
						m_colRaster.setnWidth(P.xWidth.c(nc).doubleValue());
						m_colRaster.setnCenter(P.nCenter.c(nc).cpxValue());
						// prepare the paint info for the raster calculations.
						paint.clear(m_colRaster);
						paint.paintGrid(m_colRaster);
						// progress is 1 of build/light steps so far.
						percentReady = ppBuildnLight;
					}
					// with the height of the float raster now known, too, paint with its
					// grading preparations.
					paint.drawFunction(m_colRaster, floatRaster, ifct, nfct);
					ifct += floatRaster.getRasterHeight();
					percentReady += ppBuildnLight;
				}
			}
		}
		// Refresh the panel with a new image
		if (m_colRaster == null || floatRaster == null || m_colRaster.getRasterWidth() == 0
				|| floatRaster.getRasterWidth() == 0)
			return;
		// now the buildItems are complete. If there are any light items
		// common for they all, they should follow.
		for (CfgHandle childCfg : m_cfg.getChildren()) {
			CfgItem childItem = childCfg.getConfiguredItem();
			if (!keepGoing) {
				return;
			} else if (childItem != null && childItem instanceof Light) {
				percentReady += ppBuildnLight;
			}
		}
		// encode the uImageBuffer
		m_uImage = (UImageIF) ItemFactory.getInstance().getNewItem(
				Jack.bundle("caller", this, "resourcePath", "any"), Jack.GuiItem.IMAGE);
		m_uImage.putRaster(m_colRaster);
		percentReady = 1f;
	}

	// -----------------------------------------------------------------------
	// Implementation of the CfgItem interface.

	@Override
	public CfgHandle getCfg() {
		return m_cfg;
	}

	@Override
	public ItemFactory.Item[] getAddables() {
		return ((UPlotItem) m_cfg.getType()).getDefaultAddables();
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> touchedChildren) {
		// An empty touch list skips the rebuild and reports no update.
		if (touchedChildren.isEmpty())
			return false;
		boolean aborted = false;
		this.build();
		return !aborted;
	}

	@Override
	public void onItemConfigAdded(CfgHandle added) {
		// no implementation
	}

	@Override
	public void buildNativeSet() {
		// Configuration of the default settings for the builds.
		m_cfg.buildNativeConfiguration(nc, P.values());
		// The value is reset to the native default only after the native children exist; the
		// change event comes last.
		m_cfg.setValueByString(m_cfg.getNativeDefault());
		m_cfg.triggerItemChangedEvent();
	}
}
