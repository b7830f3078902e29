package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.Serializable;

/**
 * The identity of a running container: "<domain>.<container>", and the identity of its
 * configuration. A container deployed to a management node is named "<container>@<node>".
 */
public interface IContainerIdentity extends Serializable
{
    public String getDomainName();

    /**
     * Includes any "@<node>" suffix, e.g. "web@node1".
     */
    public String getContainerName();

    /** The management node of "<container>@<node>", or null. */
    public String getNodeName();

    /** "<domain>.<container>". */
    public String getCanonicalName();

    public IElementIdentity getConfigIdentity();
}
