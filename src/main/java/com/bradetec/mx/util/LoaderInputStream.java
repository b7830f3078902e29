package com.bradetec.mx.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;

/**
 * LoaderInputStream - ObjectInputStream that loads classes using a specified class loader.
 * 
 */
public class LoaderInputStream extends ObjectInputStream
{
    
    private ClassLoader loader;
    
    /**
     * Constructor.
     * 
     * @param in The input stream.
     * @param loader The class loader.
     */
    public LoaderInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        this.loader = loader;
    }

    /* (non-Javadoc)
     * @see java.io.ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
     */
    protected Class resolveClass(ObjectStreamClass osClass) throws IOException, ClassNotFoundException
    {
        // Without a loader, class resolution is left to ObjectInputStream.
        if (loader == null)
        {
            return super.resolveClass(osClass);
        }
        
        String classname = osClass.getName();
        int i = 0;
        
        // Array names start with one '[' per dimension. E.g. "[[Ljava.lang.String;" gives i = 2,
        // and the element name is the text between 'L' and the trailing ';'.
        if (classname.charAt(i++) == '[')
        {
            // array class
            while (classname.charAt(i) == '[')
            {
                i++;
            }
            
            Class clazz;
            if (classname.charAt(i) == 'L')
            {
                // non-primitive array class
                clazz = loader.loadClass(classname.substring(i + 1, classname.length() - 1));
            }
            else
            {
                // primitive array class
                if (classname.length() != i + 1)
                {
                    throw new ClassNotFoundException(classname);
                }
                // An unknown code letter yields null here.
                clazz = primitiveType(classname.charAt(i));
            }
            
            // A zero-length array of the right rank is built only to obtain its Class, so the
            // element class comes from the given loader.
            int[] dimensions = new int[i];
            for (int j=0; j<i; j++)
            {
                dimensions[j] = 0;
            }
            
            return Array.newInstance(clazz, dimensions).getClass();
        }
            
        // in all other cases (i.e. non-array class), 
        // use the specified class loader
        return loader.loadClass(classname);
    }

    /**
     * Returns a primitive class value corresponding to the specified
     * typestring character.
     */
    private Class primitiveType(char c)
    {
	    switch (c)
        {
			case 'B': return byte.class;
			case 'C': return char.class;
			case 'D': return double.class;
			case 'F': return float.class;
			case 'I': return int.class;
			case 'J': return long.class;
			case 'S': return short.class;
			case 'Z': return boolean.class;
			default: return null;
		}
	}
}
