package com.zenvenix;

/**
 * com.zenvenix.ObjectNotFoundException subclass for a referenced object that
 * cannot be found.
 */
public final class ReferencedObjectNotFoundException
    extends ObjectNotFoundException
{
    public
    ReferencedObjectNotFoundException(String message)
    {
	// The message is passed on unchanged.
	super(message);
    }
}
