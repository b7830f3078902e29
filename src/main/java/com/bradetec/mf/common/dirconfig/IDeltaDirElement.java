package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IDeltaElement;

/**
 * The changes made to a directory element in one update.
 */
public interface IDeltaDirElement extends IDeltaElement
{
}
