package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;

/**
 * A ClassLoader for loading classes specified by the query
 * string.
 *
 */
public final class QueryClassLoader
  extends ClassLoader 
{
  private Class theClass;
  
  // no constructor arguments means the system class loader is the parent
  public QueryClassLoader() {}
    
  public QueryClassLoader(ClassLoader parent) {
    super(parent);
  }
  
  public Class addClass(String name, byte[] buffer) {
    // The last defined class is remembered so loadClass can return it by name. Defining the same
    // name twice in this loader throws LinkageError.
    theClass = defineClass(name, buffer, 0, buffer.length);
    resolveClass(theClass);
    return theClass;
  }
  
  protected Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
    Class theClass = null;
    // The class added last is checked first, before any delegation, so queries resolve to it.
    if (this.theClass != null && name.equals(this.theClass.getName()))
      theClass = this.theClass;
    if (theClass == null)
      theClass = findLoadedClass(name);
    if (theClass == null) {               // Class not loaded, so delegate
                                        // to the parent class loader.
        ClassLoader parent;
        try {
          parent = getParent();
        }
        catch (NoSuchMethodError e) {
          // getParent may be unavailable.
          parent = null;
        }
        if (parent != null)
          theClass = parent.loadClass(name);
      }
      if (theClass == null) {
        // parent.loadClass throws ClassNotFoundException instead of returning null, so this lookup
        // is reached only when there is no parent.
        theClass = Utilities.findClass(name);
      }
      if (theClass == null) {
        throw new ClassNotFoundException(name);
      }
      if (resolve) resolveClass(theClass);
      return theClass;
  }
  
}
