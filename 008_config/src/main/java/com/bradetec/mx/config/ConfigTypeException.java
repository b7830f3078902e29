package com.bradetec.mx.config;

/**
 * A value or type definition that does not meet its config type (the key and arguments may come
 * from the schema validator).
 */
public class ConfigTypeException extends ConfigServiceException
{
    public ConfigTypeException(String key)
    {
        super(key);
    }

    public ConfigTypeException(String key, Object[] args, Throwable linkedException)
    {
        super(key, args, linkedException);
    }
}
