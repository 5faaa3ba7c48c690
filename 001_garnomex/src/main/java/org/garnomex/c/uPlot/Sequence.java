/*
 * Groups waypoint children under one configuration node and carries two native parameters, a start
 * time in seconds and a renderer of its own. Waypoints are not cached: getWaypoints rescans the
 * node's children on each call, so its result reflects the current configuration.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.ItemFactory;

/**
 * The sequence defines a linear sequence of waypoints.
 */
public class Sequence implements CfgItem, CfgItem.WithNativeSet, CfgItem.Extendable {
	
	private final CfgHandle m_cfg;
	private final CfgHandle[] nc;

	private static enum P implements CfgHandle.CfgNativeParameter {
		secondsStart("secondsStart=$[DataType.real:0,0.0,0.0,1000000.0]"), //
		renderer("renderer=$[UPlotItem.renderer:3,renderer for sequence]"), //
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

	Sequence(CfgHandle conf) {
		m_cfg = conf;
		// Sized from P.values() so that each parameter's ordinal indexes its handle once
		// buildNativeSet has run.
		nc = new CfgHandle[P.values().length];
	}

	public Vector<CfgHandle> getWaypoints() {
		// A new Vector is returned on each call, keeping children in their configuration order.
		// Children of any other type, such as the native parameters, are skipped, and the result
		// is empty when no waypoint exists.
		Vector<CfgHandle> ret = new Vector<CfgHandle>();
		for (CfgHandle c : m_cfg.getChildren()) {
			if (c.getType() == UPlotItem.WAYPOINT)
				ret.add(c);
		}
		return ret;
	}

	public void addWaypoint(CfgHandle waypointCfg) {

	}

	// ===========================================================================
	// Implementation of the CfgItem interface.
	// ===========================================================================

	@Override
	public CfgHandle getCfg() {
		return m_cfg;
	}

	@Override
	public ItemFactory.Item[] getAddables() {
		return ((UPlotItem) m_cfg.getType()).getDefaultAddables();
	}

	@Override
	public void buildNativeSet() {
		// Configuration of the default settings for the sequence.
		m_cfg.buildNativeConfiguration(nc, P.values());
		m_cfg.setValueByString(m_cfg.getNativeDefault());
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> touchedChildren) {
		// Unlike Renderer, the change event fires and true is returned even for an empty list.
		m_cfg.triggerItemChangedEvent();
		return true;
	}

	@Override
	public void onItemConfigAdded(CfgHandle added) {
		// no implementation
	}
}
