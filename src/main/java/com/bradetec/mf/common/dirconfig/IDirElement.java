package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;

/**
 * An element stored in the directory service.
 */
public interface IDirElement extends IElement
{
    /**
     * A writable clone of this read-only element at the version the store of token gave it; the
     * element itself when another store already moved past it.
     */
    public IDirElement getNextVersion(INextVersionToken token);

    /**
     * Ends an update of a template: marks it as its own super and returns the delta.
     */
    public IBasicElement doneUpdateForSubclassing() throws ReadOnlyException;

    /**
     * The stored subclassing delta of the named subclassed element.
     */
    public byte[] getSubclassedDelta(String subClassedName);
}
