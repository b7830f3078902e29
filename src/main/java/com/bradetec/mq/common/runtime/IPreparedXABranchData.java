package com.bradetec.mq.common.runtime;

/**
 * A prepared, not yet completed XA transaction branch held by a broker.
 */
public interface IPreparedXABranchData
{
    public String getUser();

    public String getAppID();

    /**
     * The branch's XA transaction ID in text form. getTID gives a separate integer.
     */
    public String getBranchXID();

    public int getTID();
}
