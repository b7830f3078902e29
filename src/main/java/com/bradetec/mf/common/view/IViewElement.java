package com.bradetec.mf.common.view;

/**
 * A folder or a link of the logical view.
 */
public interface IViewElement
{
    /**
     * The name as it was given (names are matched without regard to case).
     */
    public String getName();

    /**
     * The meta attributes of the element.
     */
    public IViewAttributes getAttributes();
}
