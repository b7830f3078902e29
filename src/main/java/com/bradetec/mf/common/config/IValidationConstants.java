package com.bradetec.mf.common.config;

/**
 * Shared by the directory service and its validation plugins (IValidator).
 */
public interface IValidationConstants
{
}
