package org.garnomex.c.jack;

/**
 * A path bar to select a configuration record.
 */
public interface UCfgRecordSelectorIF {

	public UCfgRecordSelectorIF getInstance(CfgHandle cfgRecord, EventParent selectionEventParent);

	public void setCfgRecord(CfgHandle cfgRecord);
}
