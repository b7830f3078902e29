package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * Identity of a directory (folder): only its name.
 */
public final class DirIdentity extends Identity implements IDirIdentity
{
    private static final long serialVersionUID = 0L;

    public DirIdentity(String name)
    {
        super(name);
    }

    @Override
    public String toString()
    {
        // The prefix sets folder identities apart in text from element identities.
        return "Directory " + m_name;
    }
}
