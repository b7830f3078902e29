package com.bradetec.mf.framework.directory.storage;

/**
 * Thrown to indicate that there was an error encrypting or decrypting an 
 * entity while writing it to or reading it from the data store.  An instance 
 * of this error may contain a linked encryption exception.    
 */
public class DSEncryptionException extends StorageException
{
	/**
	 * Construct a DSEncryptionException with an error message.
	 * 
	 * @param errorMsg the error message to be associated with this exception; 
	 * cannot be <code>null</code>.  
	 */
	public DSEncryptionException(String errorMsg)
	{
		// The linked exception stays null, so getLinkedException() returns null for instances
		// built this way.
		super(errorMsg);
	}

	/**
	 * Construct a DSEncryptionException with an error message and a linked exception.
	 * 
	 * @param errorMsg the error message to be associated with this exception; 
	 * cannot be <code>null</code>.  
	 * @param linkedException the encryption exception that caused this exception.
	 */	
	public DSEncryptionException(String errorMsg,
	                             com.bradetec.mf.framework.agent.EncryptionException linkedException)
	{
		// The encryption failure is kept in its own field rather than passed as the Throwable
		// cause, so getCause() does not report it; callers must read getLinkedException().
		super(errorMsg);
		m_linkedException = linkedException;
	}
	
	/**
	 * Returns the associated <code>EncryptionException</code>, 
	 * which contains the root cause incorporated by this class, or returns 
	 * <code>null</code> if no such exception is associated with this exception.
	 * 
	 * @return the EncryptionException that is linked to this exception.
	 */
	public com.bradetec.mf.framework.agent.EncryptionException getLinkedException()
	{
		// Null when the one-argument constructor was used or when null was passed as the linked
		// exception.
		return m_linkedException;
	}
	
		
	//-----------------------------------------------------------------------//
	// Members
	//-----------------------------------------------------------------------//
	
	// The incorporated exception that caused this exception to be thrown.	
	com.bradetec.mf.framework.agent.EncryptionException m_linkedException;

}
