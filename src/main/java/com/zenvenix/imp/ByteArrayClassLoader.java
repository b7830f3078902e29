package com.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Hashtable;

public final class ByteArrayClassLoader extends ClassLoader {
    /**
     * The table is static, so every instance of this loader shares the defined classes and cached
     * array classes.
     */
    private static Hashtable classnameToClass = new Hashtable();

    /**
     * Create a ByteArrayLoader.
     */
    public ByteArrayClassLoader() {
	super(ByteArrayClassLoader.class.getClassLoader());
    }
	
    public Class addClass(String name, byte[] bytes) {
	// A name already in the table returns the cached class and ignores the new bytes, so a name is
	// defined at most once.
	Class aclass = (Class)classnameToClass.get(name);
	if (aclass == null) {
	    aclass = defineClass(name, bytes, 0, bytes.length);
	    resolveClass(aclass);
	    classnameToClass.put(name, aclass);
	}
	return aclass;
    }
    
    /**
     * Load a class.  We do the following searches in order: 
     * 1. our "classes" Hashtable 
     * 2. array classes of classes in that Hashtable 
     * 3. already defined classes 
     * 4. system classes
     */
    @Override
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
	// Classes and arrays from the table come first, so they win over a class of the same name from
	// the parent or system loader.
	Class c = (Class)classnameToClass.get(name);
	if (c == null)
	    c = loadArrayClass(name);	
	if (c == null)
	    c = findLoadedClass(name);
	if (c == null) 
	    c = findSystemClass(name);
	if (c == null)
	    throw new ClassNotFoundException(name);
	if (resolve)
	    resolveClass(c);

	return c;

    }

    private Class loadArrayClass(String name) {
	// Build the array class from an element class defined by this loader
	int lIndex;
	if (name.startsWith("[")) {
	    // The number of leading '[' equals the index of 'L' only for object arrays, for example
	    // "[[LFoo;" gives 2 dimensions and element "Foo".
	    lIndex = name.indexOf("L");
	    String elementName = name.substring(lIndex + 1, name.length() - 1);
	    Class elementClass = (Class)classnameToClass.get(elementName);
	    if (elementClass == null)
		return null;
	    
	    // Length 1 in each dimension is enough to obtain the array class.
	    int[] dims = new int[lIndex];
	    for (int i = 0; i < lIndex; i++)
		dims[i] = 1;
		
	    Class c = Array.newInstance(elementClass, dims).getClass();
	    classnameToClass.put(name, c);
	    return c;
	}

	return null;
    }

}
