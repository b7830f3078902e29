package com.bradetec.mq.mgmtapi.runtime;

/**
 * The values of a broker's DBCompactState attribute (IBrokerProxy.getDBCompactState).
 */
public interface ICompactStatusConstants
{
    /**
     * Values start at 1, so 0 matches none of them.
     */
    public static final int DB_COMPACT_NOT_APPLICABLE = 1;
    public static final int DB_COMPACT_IN_PROGRESS = 2;
    public static final int DB_COMPACT_COMPLETED_OK = 3;
    public static final int DB_COMPACT_COMPLETED_FAILED = 4;
}
