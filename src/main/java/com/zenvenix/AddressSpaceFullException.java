package com.zenvenix;

/**
*	An AddressSpaceFullException is thrown if the address
*	space in use by ObjectStore is exhausted.
*/

public class AddressSpaceFullException extends ObjectStoreException {
/**
*	Construct a new AddressSpaceFullException object
*
*		@param	reason	Reason for failure
*/
	public AddressSpaceFullException(String reason) {
		// The reason goes to ObjectStoreException with no added text.
		super(reason);
	}    

}
