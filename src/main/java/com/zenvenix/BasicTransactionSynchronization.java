package com.zenvenix;

/**
*	This convenience class provides a base for implementing a 
*	user-defined TransactionSynchronization.
*	<p>This class implements all the methods of the TransactionSynchronization
*	interface, but provides empty implementations for each one.  Therefore, 
*	subclasses need only override the methods which they actually use.
*/
public class BasicTransactionSynchronization implements TransactionSynchronization {

	public void afterBegin() {}	


	public void beforeCompletion() {}


	/**
	 * Does nothing whether the flag is true or false. Overrides use the flag to tell the two
	 * outcomes apart.
	 */
	public void	afterCompletion(boolean committed) {}

}
