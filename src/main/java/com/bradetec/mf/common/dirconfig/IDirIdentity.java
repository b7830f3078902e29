package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IIdentity;

/**
 * Identity of a directory (folder) of the directory service.
 */
public interface IDirIdentity extends IIdentity
{
}
