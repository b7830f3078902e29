package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The runtime name of a component: "<domain>.<container>:ID=<component>".
 */
public interface ICanonicalName extends Serializable
{
    public String getDomainName();

    public String getContainerName();

    /**
     * May be empty when the name was parsed from a container namespace.
     */
    public String getComponentName();

    /** The whole name, "<domain>.<container>:ID=<component>". */
    public String getCanonicalName();
}
