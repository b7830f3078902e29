package com.bradetec.util.msgutil;

/**
 * A message or part could not be made from its XML form.
 */
public class ConverterException extends Exception
{
    public ConverterException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying parse, read or JMS failure as the cause.
     */
    public ConverterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
