/*
 * Holds a renderer's native parameters (pixel width and height, x and y offsets, spin and frame
 * rate) as configuration handles in nc. buildNativeSet creates those handles from the enum
 * definitions and applies the node's native default. The getters then read them and narrow integer
 * values to int, so they rely on buildNativeSet having run first.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

/**
 * The renderer defines the image size in pixels, the offsets, the spin and the
 * frame rate.
 */
public class Renderer implements CfgItem, CfgItem.WithNativeSet {
	private final CfgHandle m_cfg;

	private final CfgHandle[] nc;

	private static enum P implements CfgHandle.CfgNativeParameter {
		/**
		 * When not in full screen, Project.getRWidth and getRHeight return these two values as the
		 * plot resolution.
		 */
		rWidth("rWidth=$[DataType.integer:1,320,10,10000]"), //
		rHeight("rHeight=$[DataType.integer:1,240,10,10000]"), //
		xOffset("xOffset=$[DataType.integer:1,0,0,10000]"), //
		yOffset("yOffset=$[DataType.integer:1,0,0,10000]"), //
		spin("spin=$[DataType.real:1,0.0,]"), //
		fps("fps=$[DataType.real:1,0.0,]"), //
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
			// Indexing by ordinal requires nc to follow P.values() order, which is the order
			// buildNativeSet fills it in.
			return nc[ordinal()];
		}
	}

	Renderer(CfgHandle conf) {
		m_cfg = conf;
		nc = new CfgHandle[P.values().length];
	}

	public int getWidth() {
		return (int) P.rWidth.c(nc).longValue();
	}

	public int getHeight() {
		return (int) P.rHeight.c(nc).longValue();
	}

	public int getXOffset() {
		return (int) P.xOffset.c(nc).longValue();
	}

	public int getYOffset() {
		return (int) P.yOffset.c(nc).longValue();
	}

	public double getSpin() {
		return P.spin.c(nc).doubleValue();
	}

	@Override
	public void buildNativeSet() {
		m_cfg.buildNativeConfiguration(nc, P.values());
		m_cfg.setValueByString(m_cfg.getNativeDefault());
	}

	@Override
	public CfgHandle getCfg() {
		return m_cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> touchedChildren) {
		// A null or empty list fires no change event and reports false.
		if (touchedChildren != null && !touchedChildren.isEmpty()) {
			m_cfg.triggerItemChangedEvent();
			return true;
		} else {
			return false;
		}
	}
}
