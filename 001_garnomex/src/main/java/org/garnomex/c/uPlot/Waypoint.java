/*
 * Waypoint keeps a copy of a Plot's configuration in a child node named "startCfg", together with
 * two native parameters, startTime and secondsToGo. setPlot copies the plot's configuration with
 * links resolved into that child and caches a thumbnail of the plot with the waypoint or
 * end-sequence icon drawn at its corner. getPlotImage returns the cached thumbnail, rebuilding it
 * from the child's configured Plot when nothing is cached. buildNativeSet has to run before
 * setPlot is called with endSequence true, because that branch writes through the nativeCfg slots
 * it fills.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.UImageIF;

/**
 * The Waypoint, holding a start Plot configuration and the parameters startTime
 * and secondsToGo.
 * 
 *
 */
public class Waypoint implements CfgItem, CfgItem.WithNativeSet, CfgItem.Extendable {

	private final CfgHandle cfg;
	private final CfgHandle[] nativeCfg;
	private UImageIF plotImage;

	/**
	 * Each constant's ordinal is its slot in nativeCfg, so the declaration order must match the
	 * order buildNativeSet fills the array.
	 */
	private enum P implements CfgHandle.CfgNativeParameter {
		// @formatter:off
		startTime(
				"startTime=$[DataType.real:0,0.0,0.0,10000.0]"), secondsToGo(
						"secondsToGo=$[DataType.real:0,3.0,0.0,1000.0]");
		// @formatter:on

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
			return nativeCinfiguration[ordinal()];
		}
	}

	/**
	 * @param cfg as CfgHandle with possible configuration Waypoint
	 */
	Waypoint(CfgHandle cfg) {
		this.cfg = cfg;
		nativeCfg = new CfgHandle[P.values().length];
	}

	public void setPlot(Plot plot, boolean endSequence) {
		plotImage = plot.getPlotImage().getScaledImage(10000, true);
		UImageIF waypointImg = endSequence
				? UPlotItem.END_SEQUENCE.getIcon(cfg.getJack(), 20, false)
				: UPlotItem.WAYPOINT.getIcon(cfg.getJack(), 20, false);
		plotImage.draw(waypointImg, 0, 0);
		// The child name "startCfg" must match the name getPlotImage looks up.
		CfgHandle plotCfg = cfg.configureChild("startCfg", UPlotItem.PLOT, null);
		String configuration = plot.getCfg().getConfigurationWithLinksResolved();
		plotCfg.buildConfiguration(configuration, true);
		plotCfg.setEditMode(1);
		// An end-sequence waypoint gets zero for both times.
		if (endSequence) { 
			P.startTime.c(nativeCfg).setValueByString("0.0");
			P.secondsToGo.c(nativeCfg).setValueByString("0.0");}
	}

	public UImageIF getPlotImage(boolean endSequence) {
		// With no "startCfg" child this returns null, and it tries again on the next call.
		if (plotImage == null) {
			CfgHandle startPlotCfg = cfg.getChild("startCfg");
			if (startPlotCfg != null) {
				Plot startPlot = (Plot) startPlotCfg.getConfiguredItem();
				plotImage = startPlot.getPlotImage().getScaledImage(10000, true);
				UImageIF waypointImg = endSequence
						? UPlotItem.END_SEQUENCE.getIcon(cfg.getJack(), 20, false)
						: UPlotItem.WAYPOINT.getIcon(cfg.getJack(), 20, false);
				plotImage.draw(waypointImg, 0, 0);
			}
		}
		return plotImage;

	}

	/**
	 * @return the full, valid configuration node of the Item.
	 */
	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	/**
	 * @return the default addables of this item's type.
	 */
	@Override
	public ItemFactory.Item[] getAddables() {
		return ((UPlotItem) cfg.getType()).getDefaultAddables();
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		return false;
	}

	@Override
	public void buildNativeSet() {
		// The handles are built first, then the node is reset to its native default, and only then
		// are listeners notified.
		cfg.buildNativeConfiguration(nativeCfg, P.values());
		cfg.setValueByString(cfg.getNativeDefault());
		cfg.triggerItemChangedEvent();
	}

	@Override
	public void onItemConfigAdded(CfgHandle added) {
		// not necessary
	}

}
