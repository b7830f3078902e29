package com.bradetec.mf.common.config.impl;

/**
 * A node whose references (and, in system attributes, super references) can be renamed.
 */
public interface ICanReplaceRef
{
    /**
     * Replaces every reference through replaceSrvc; returns false when some reference has no
     * storage ("/NO_STORAGE:" names).
     */
    public boolean replaceReferences(boolean isSystemAttributes, IReplaceRef replaceSrvc);
}
