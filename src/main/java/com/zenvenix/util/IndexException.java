/*
 * Index-specific ObjectStoreException that carries only a message string.
 */
package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

public class IndexException extends ObjectStoreException
{
    public IndexException(String msg)
    {
	super(msg);
    }
}
