package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

/**
 * A node that records its changes and can hand them over as a delta, or take a delta in.
 */
public interface IDeltaBookKeeper
{
    /**
     * True when the node was created in this session, so it has no history to make a delta of.
     */
    public boolean isNew();

    /**
     * Meant for a node that is not new; a new node has no recorded changes to deliver.
     */
    public IDelta createDelta(boolean forSubclassing);

    public void applyDelta(IDelta delta) throws AttributeSetTypeException;

    /**
     * Drops the recorded changes; the node then counts as new.
     */
    public void removeDeltaHistory();
}
