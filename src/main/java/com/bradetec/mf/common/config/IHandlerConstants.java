package com.bradetec.mf.common.config;

/**
 * Shared by the directory service and its storage handlers (IDSHandler).
 */
public interface IHandlerConstants
{
}
