package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INextVersionToken;

/**
 * Token the directory service uses on elements it already stored: the next version is simply
 * the current one plus one.
 */
public final class InternalDSToken implements INextVersionToken, java.io.Serializable
{
    /**
     * Carries no state; its class alone selects the plus-one version rule.
     */
    private static final long serialVersionUID = 0L;
}
