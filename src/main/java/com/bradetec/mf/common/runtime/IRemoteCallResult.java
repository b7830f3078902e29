package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The outcome of a remote host management call: success, or failure with a message.
 */
public interface IRemoteCallResult extends Serializable
{
    /**
     * When false, getMessage holds the failure message.
     */
    public boolean isSuccessful();

    /** The failure message (or the result text of a successful call), or null. */
    public String getMessage();
}
