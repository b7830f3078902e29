package com.bradetec.mf.common.view;

/**
 * The mapping between the logical names of the view and storage names.
 */
public interface ILogicalNameSpace
{
}
