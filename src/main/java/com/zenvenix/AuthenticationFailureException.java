package com.zenvenix;

/**
*	An AuthenticationFailureException is thrown
*	if authentication fails.
*/

public final class AuthenticationFailureException extends ObjectStoreException {
/**
*	Construct a new AuthenticationFailureException
*
*		@param	reason	Reason for failure
*/
	public AuthenticationFailureException(String reason) {
		// The reason goes to ObjectStoreException with no added text.
		super(reason);
	}    

}
