/*
 * Defines the three kinds of configurable item in this package and creates each kind from its
 * configuration handle. Each constant, when built, registers its enum class as a set with the
 * ItemFactory singleton and forms its default attribute definition. The interface methods then
 * delegate to that set or to those attributes.
 */
package org.garnomex.c.rolf;

import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

public enum RolfItem implements ItemFactory.Item, Jack.ItemCreator {
    COMMON("Common", 0), // common items
    EFA_LOGBOOK("EfaLogbook", 0), // an EfaLogbook to import data
    ROLF_API("RolfApi", 0); // the RoLF server api

    private final ItemFactory.EFSet set;
    private final ItemFactory.EFAttributes attr;

    private final String name;

    private RolfItem(String defaultParameterValue, int parentUpdatePolicy) {
        // The lowercased constant name, for example EFA_LOGBOOK becomes "efa_logbook", later
        // joined to the set name in getEnumId.
        this.name = this.name().toLowerCase();
        String setName = this.getClass().getSimpleName();
        this.set = ItemFactory.getInstance().registerSet(this, setName, true);
        // prepare the configured attributes for the new enumeration value
        Vector<String> def = new Vector<String>();
        // The first definition entry pairs class, item name and update policy, for example
        // "RolfItem.rolf_api:0"; the second entry is the default value "RolfApi".
        def.add(this.getClass().getSimpleName() + "." + name + ":" + parentUpdatePolicy);
        def.add(defaultParameterValue);
        this.attr = ItemFactory.getInstance().new EFAttributes(this,
                "$" + UFormatter.format(def, DataType.STRING_VECTOR));

    }

    @Override
    public Object getNewItem(Object configuration) {
        CfgHandle cfgHandle = (CfgHandle) configuration;
        Object ret = null;
        switch (this) {
        case EFA_LOGBOOK:
            ret = new EfaLogbook(cfgHandle);
            break;
        case ROLF_API:
            ret = new RolfApi(cfgHandle);
            break;
        case COMMON:
            // COMMON yields the shared singleton, so only the handle passed on the first call is
            // kept.
            ret = RolfCommon.getSingletonInstance(cfgHandle);
            break;
        }

        // Null results only when a constant has no case in the switch above.
        if (ret == null) {
            System.out.println("Returning null for item creation. " + Jack.creationKeysetStr(this, configuration));
        }
        return ret;
    }

    @Override
    public String getEnumId() {
        return set.getName() + "." + name;
    }

    @Override
    public ItemFactory.EFSet getSet() {
        return set;
    }

    @Override
    public ItemFactory.Item[] getKinValues() {
        return this.getDeclaringClass().getEnumConstants();
    }

    @Override
    public String getDefaultDefinition() {
        return attr.getDefaultDefinition();
    }

    @Override
    public UImageIF getIcon(Jack jack, int large, boolean userLink) {
        return attr.getIcon(jack, large, userLink);
    }

}
