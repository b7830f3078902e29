package com.bradetec.mf.common.config;

/**
 * Returned by a store: lets the stored elements be moved to their next version without reading
 * them again.
 */
public interface INextVersionToken
{
}
