package com.galletro.blackbird.sys;

/**
 * The interface offers support for IOCTL-type operations on
 * objects. In addition, default string constants are provided
 * that can be used to setup the dipatching (by scanning a database
 * of property names for various purposes, for instance) as well
 * as common used funtions are provided.
 *
 */
public interface ISysIoctl {
    /**
     * Property get access
     */
    public static final String CMD_GETPROP                     = "getprop";
    /**
     * Property set access
     */
    public static final String CMD_SETPROP                     = "setprop";

    /**
     * Perform 'ioctl' call
     *
     * @param	command IOCTL request command code (e.g. CMD_...)
     * @param	value IOCTL request content
     * @return	Object IOCTL response (actual type depending upon IOCTL request)
     * @exception	ESysIoctlException IOCTL failed
     */
    public Object ioctl(String command, Object value) throws ESysIoctlException, Exception;
}
