/*
 * A configuration item holding just its handle; any update fires an item-changed event and reports
 * success.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

public class Light implements CfgItem {

    private final CfgHandle cfg;

    Light(CfgHandle cfg) {
        this.cfg = cfg;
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

}
