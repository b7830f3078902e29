package com.zenvenix;

/**
*	This exception is the superclass of all ClusterExceptions
*/

public class ClusterException extends SegmentException {

/**
*	Construct a new ClusterException object
*/
	public ClusterException(String reason) {
		// The reason goes to SegmentException unchanged.
		super(reason);
	}    

}
