package com.bradetec.mf.common.config.impl;

/**
 * A change of one node of an element tree (element, attribute set or list), applied with
 * IDeltaBookKeeper.applyDelta.
 */
public interface IDelta
{
}
