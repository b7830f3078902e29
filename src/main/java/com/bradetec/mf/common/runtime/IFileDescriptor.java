package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * A file or directory of a host, as listed by the host manager.
 */
public interface IFileDescriptor extends Serializable
{
    /**
     * Accessors are named as in java.io.File for the listed file.
     */
    public String getName();

    public String getAbsolutePath();

    public boolean isDirectory();

    public long length();

    public long lastModified();
}
