package com.bradetec.mx.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A value or type definition that does not meet its config type. Keys the schema validator gives
 * (such as "cvc-minInclusive-valid") are resolved through the validator's own messages.
 */
public class ConfigTypeException extends ConfigServiceException
{
    private static final String SCHEMA_MESSAGES = "org.apache.xerces.impl.msg.XMLSchemaMessages";

    public ConfigTypeException(String key)
    {
        super(key);
    }

    public ConfigTypeException(String key, Object[] args, Throwable linkedException)
    {
        super(key, args, linkedException);
    }

    public String getMessage()
    {
        try
        {
            // The validator's messages are tried first. Keys found there are formatted with the
            // validator's text even if the config bundle also holds them.
            String text = ResourceBundle.getBundle(SCHEMA_MESSAGES).getString(getKey());
            return getArgs() == null ? text : MessageFormat.format(text, getArgs());
        }
        catch (MissingResourceException e)
        {
            // Keys the validator's bundle lacks, or a missing bundle, fall back to the config
            // bundle and then to the raw key.
            return super.getMessage();
        }
    }
}
