package com.bradetec.mf.framework.directory.storage;

/**
 * Thrown to indicate that an exception has occurred in attempting to interact
 * with the directory service store.  
 */
public class StorageException extends Exception
{
	/**
	 * Construct a StorageException with an error message.
	 * 
	 * @param errorMsg the error message to be associated with this exception; 
	 * cannot be <code>null</code>.  
	 */
	public StorageException(String errorMsg)
	{
		// Only a message is recorded and no cause is chained, so subclasses that need the
		// underlying error must hold it in their own field, as DSEncryptionException does.
		super(errorMsg);
	}

}
