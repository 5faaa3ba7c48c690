package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

/**
 * The Stepper, which allows stepping between Plot<var>s</var>.
 * 
 *
 */
public class Stepper implements CfgItem, CfgItem.WithNativeSet {

	private final CfgHandle cfg;
	private final CfgHandle[] nativeCfg;

	/**
	 * The declaration order of these constants matters: c() uses ordinal() as the index into
	 * nativeCfg.
	 */
	private enum P implements CfgHandle.CfgNativeParameter {
		// @formatter:off
		path("path=$[DataType.string:0,path top parameter for stepping]"), 
		startslope(
				"startslope=$[DataType.real:0,0.0,0.0,100.0]"), 
		endvalue("endvalue=$[DataType.string:0,string literal for value at end time]"), 
		endslope("endslope=$[DataType.real:0,0.0,0.0,100.0]");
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
	 * @param cfg as CfgHandle with possible configuration
	 */
	Stepper(CfgHandle cfg) {
		this.cfg = cfg;
		// There is one slot per P constant. The slots stay null until buildNativeSet passes the
		// array to buildNativeConfiguration.
		nativeCfg = new CfgHandle[P.values().length];
	}

	/**
	 * @return the full, valid configuration node of the Item.
	 */
	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public void buildNativeSet() {
		cfg.buildNativeConfiguration(nativeCfg, P.values());
		// The native set is built first. Only then is the item value reset to the native default.
		cfg.setValueByString(cfg.getNativeDefault());
	}

	/** initiates the update */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// notify listeners of the changed item
		cfg.triggerItemChangedEvent();
		return true;
	}

}
