package com.bradetec.mf.common.config;

/**
 * The changes made to an element in one update.
 */
public interface IDeltaElement extends IBasicElement
{
    /**
     * Either an IDeltaAttributeSet with the changes of the top-level set, or a whole IAttributeSet
     * that replaces it; null for a deleted element.
     */
    public Object getDeltaAttributes();

    /**
     * True when the delta holds no change.
     */
    public boolean emptyDelta();
}
