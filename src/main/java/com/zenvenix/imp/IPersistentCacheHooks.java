package com.zenvenix.imp;

/**
 * Hooks a Cache receives before its contents are written to the Database and after they are read
 * back from it.
 */
public interface IPersistentCacheHooks
{
	/** Prior to a commit causing the contents of a Cache to be written to the cache in
	the Database, send this message to the cache so the value in the database can
	be initialized to reflect the current in-memory state of the object.
	
	When a Subclass of Cache implements this method, it ought to call the superclass's
	implementation first.
	*/
	public void preFlushContentsToCache();
	
	/** Sent to a Cache resident in the Database after the Objects forming the Cache
	contents have been retrieved, so that the contents of the Cache can be
	initialized in memory.
	
	When a Subclass of Cache implements this method, it ought to call the superclass's
	implementation first.
	*/
	public void postInitializeContentsFromCache();
}
