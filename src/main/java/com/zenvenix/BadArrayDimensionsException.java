package com.zenvenix;

/**
*	A BadArrayDimensionsException is thrown when
*	an array has a number of dimensions exceeding
*	the implementation limit.
*/
public final class BadArrayDimensionsException extends SchemaException {
/**
*	Construct a new BadArrayDimensionsException object
*		@param	dimensions	the number of dimensions which caused
*							the failure to occur
*/
	public BadArrayDimensionsException(int dimensions) {
		// The count follows the colon with no space. For example, 4 gives "...dimensions:4
		// exceeds...".
		super("An array of the specified array dimensions:"+Integer.toString(dimensions)+" exceeds the implementation limit.");
	}
}
