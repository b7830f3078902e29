package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.view.IDeltaView;

import java.io.Serializable;

/**
 * The update of a view: the delta (or the new element) of the view's directory element.
 */
public final class DeltaView implements IDeltaView, Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Held as given: the same object serves whether it is a delta or a whole new element.
     */
    private final IBasicElement m_element;

    public DeltaView(IBasicElement element)
    {
        m_element = element;
    }

    public IBasicElement getElement()
    {
        return m_element;
    }
}
