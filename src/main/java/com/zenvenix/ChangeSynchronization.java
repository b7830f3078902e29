package com.zenvenix;

/**
*	A ChangeSynchronization specifies operations that are invoked
*	when objects are created, updated or destroyed.
*
*		@see com.zenvenix.TransactionSynchronization
*		@see com.zenvenix.Transaction
*/
public interface ChangeSynchronization extends TransactionSynchronization {

/**
*	Called just after a new object is created.
*
*		@param	object	The persistent object
*/
	public void	afterCreated(Object object);

/**
*	Called just after an object has been updated.
*
*		@param	object	The persistent object
*/

	public void	afterUpdated(Object object);



/**
*	Called just before an object is destroyed.
*
*		@param	object	The persistent object 
*/

	public void	beforeDestroyed( Object object);

}
