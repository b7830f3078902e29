package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * The changes made to one attribute list. Positions are those of the list before the change: the
 * deleted positions, the modified positions with their new values (or nested deltas), and the
 * items added at the end.
 */
public interface IDeltaAttributeList
{
    /**
     * Each entry is a position in the old list, not shifted by the other deletions.
     */
    public int[] getDeletedItemNumbers();

    /**
     * Old position (Integer) to new value.
     */
    public HashMap getModifiedItems();

    public Object[] getNewItems();
}
