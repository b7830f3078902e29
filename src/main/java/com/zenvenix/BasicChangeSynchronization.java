package com.zenvenix;

/**
*	This convenience class provides a base for implementing a 
*	user-defined ChangeSynchronization.
*	<p>This class implements all the methods of the ChangeSynchronization
*	interface, but provides empty implementations for each one.  Therefore, 
*	subclasses need only override the methods which they actually use.
*/
public class BasicChangeSynchronization extends com.zenvenix.BasicTransactionSynchronization
			implements ChangeSynchronization {

	/**
	 * Every hook is a no-op, so a subclass overrides only the events it needs. The transaction
	 * hooks come from BasicTransactionSynchronization.
	 */
	public void afterCreated(Object object) {}

	public void afterUpdated(Object object) {}

	public void beforeDestroyed(Object object) {}

}
