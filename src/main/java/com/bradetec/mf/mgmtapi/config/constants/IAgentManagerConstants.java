package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the AgentManager configuration type.
 */
public interface IAgentManagerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
