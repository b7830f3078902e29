package com.bradetec.mf.framework.directory.storage;

/**
 * Thrown to indicate that a parent directory with respect to a requested entity
 * does not exist whose existence is necessary for successful operation. 
 */
public class ParentDirDoesNotExistException extends StorageException
{
	/**
	 * Construct a ParentDirDoesNotExistException with an error message.
	 * 
	 * @param errorMsg the error message to be associated with this exception; 
	 * cannot be <code>null</code>.  
	 */
	public ParentDirDoesNotExistException(String errorMsg)
	{
		// Only the message is kept; this type carries no cause, so callers distinguish the case by
		// catching this subclass of StorageException.
		super(errorMsg);
	}

}
