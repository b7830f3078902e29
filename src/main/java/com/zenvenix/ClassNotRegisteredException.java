package com.zenvenix;

/**
*	The ClassNotRegisteredException is thrown whenever
*	a class cannot be registered.
*	<p>This happens if no ClassInfo class is found for the class and
*	the class is neither an interface nor implements
*	interface com.zenvenix.IPersistent.
*/
public final class ClassNotRegisteredException
		extends SchemaException {

/**
*	The name of the class that was not registered.
*/
	private String className;

/**
*	Construct a new ClassNotRegisteredException object
*
*		@param	className	The name of the class that could not be registered
*/
	public ClassNotRegisteredException(String className) {
		// The message names the class, which may be a plain string the caller gave.
		super("The class "+className+" was not registered with ObjectStore.");
		this.className = className;
	}
	public ClassNotRegisteredException(Class theClass,String reason) {
		// The reason follows the standard text after one space, and the name comes from the Class.
		super("The class "+theClass.getName()+" was not registered with ObjectStore. "+reason);
		this.className = theClass.getName();
	}

/**
*	Gets the name of the class that could not
*	be registered
*/
	public String getClassName() {
		// Null only if a null name was passed to the string constructor.
		return className;
	}

}
