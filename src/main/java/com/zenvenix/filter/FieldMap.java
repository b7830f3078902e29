package com.zenvenix.filter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Records which fields of which classes were named, whether each has since been marked, and an
 * optional value per field. All class keys are VM class names.
 */
public class FieldMap
{
  // Use two Hashtables to map field names to boolean values.
  // The top level Hashtable maps classnames to a subtable which is
  // then this class's field names to their Boolean values.
  Hashtable classTable;

  // To allow each field to map to an object, we also keep a table that
  // parallels the one used for marking descriptors.

  Hashtable classValueTable;

  public FieldMap()
  {
    classTable = new Hashtable(7);
    classValueTable= new Hashtable(7);
  }

  public boolean classHasEntry(String vmClassName)
  {
    return (classTable.get(vmClassName) != null);
  }
  
  // addField gets a String of the form Class.field
  // The class is in user space and is mapped internally for addition.
  public void addField(String withDot)
  {
    // Splits at the last dot, so "a.b.C.f" gives class "a.b.C" and field "f". With no dot,
    // lastIndexOf returns -1 and substring(0, -1) throws.
    int index = withDot.lastIndexOf('.');
    String userClass = withDot.substring(0, index);
    String fieldName = withDot.substring(index + 1);

    addField(ClassControl.vmClassFromUserClass(userClass), fieldName);
  }

  // In this method the class name is assumed to already be
  // mapped to the internal VM space.
  public void addField(String vmClass, String fieldName)
  {
    Hashtable oneClass = (Hashtable) classTable.get(vmClass);

    if (oneClass == null)
    {
      oneClass = new Hashtable(7);
      classTable.put(vmClass, oneClass);
    }

    // A repeated add resets the field to unmarked.
    oneClass.put(fieldName, new Boolean(false));

  }

  public void associateValue(String withDot, Object valueObject)
  {
    int index = withDot.lastIndexOf('.');
    String userClass = withDot.substring(0, index);
    String vmClass = ClassControl.vmClassFromUserClass(userClass);
    String fieldName = withDot.substring(index + 1);
    
    // We don't care if there's a corresponding entry in the
    // field specification table.
    Hashtable oneClass = (Hashtable) classValueTable.get(vmClass);


    if (oneClass == null)
    {
      oneClass = new Hashtable(7);
      classValueTable.put(vmClass, oneClass);
    }

    // A null valueObject makes Hashtable.put throw NullPointerException.
    oneClass.put(fieldName, valueObject);
  }
  
  Object getValue(String vmClass, String fieldName)
  {
    Hashtable oneClass = (Hashtable) classValueTable.get(vmClass);
    
    if (oneClass == null)
      return null;
    else
      return oneClass.get(fieldName);
  }

  boolean containsField(String vmClass, String fieldName)
  {
    Hashtable oneClass = (Hashtable) classTable.get(vmClass);

    // Any stored Boolean counts, so an unmarked field is still contained.
    if (oneClass == null || oneClass.get(fieldName) == null)
      return false;
    else
      return true;
  }

  boolean isMarked(String vmClass, String fieldName)
  {
    Hashtable oneClass = (Hashtable) classTable.get(vmClass);

    if (oneClass == null)
      return false;

    Boolean referenced = (Boolean) oneClass.get(fieldName);
    if (referenced != null && referenced.booleanValue() == true)
      return true;
    else
      return false;
  }

  public void markField(String vmClass, String fieldName)
  {
    Hashtable oneClass = (Hashtable) classTable.get(vmClass);

    if (oneClass != null)
    {
      Boolean referenced = (Boolean) oneClass.get(fieldName);
      // Only fields already added are marked; unknown classes or fields are ignored, so marking
      // never creates entries.
      if (referenced != null && referenced.booleanValue() == false)
      {
        oneClass.put(fieldName, new Boolean(true));
      }
    }
  }
  
  public Enumerator entries()
  {
    return new Enumerator();
  }

  /**
   * Yields "UserClass.field" strings for every added field, class by class. A null fieldName means
   * the walk is exhausted.
   */
  class Enumerator implements Enumeration
  {
    private String className;
    private String fieldName;
    private Enumeration classEnumeration;
    private Enumeration fieldEnumeration;
    private Hashtable currentClassFields;

    Enumerator()
    {
      classEnumeration = classTable.keys();

      // Positions on the first field at construction, so hasMoreElements is correct before any
      // nextElement call.
      checkNext();
    }

    public boolean hasMoreElements()
    {
      return fieldName != null;
    }

    public Object nextElement()
    {
      // Reads the current entry before advancing, because advancing overwrites fieldName.
      String result = userFieldName();
      
      nextField();
      
      return result;
    }

    // utilities

    public String userFieldName()
    {
      if (fieldName == null)
        throw new NoSuchElementException("No more elements");

      return ClassControl.userClassFromVMClass(className)
        + "." + fieldName;
    }
      
    public String className()
    {
      if (fieldName == null)
        throw new NoSuchElementException("No more elements");
      
      return className;
    }

    public String fieldName()
    {
      if (fieldName == null)
        throw new NoSuchElementException("No more elements");
      
      return fieldName;
    }

    public boolean isMarked()
    {
      if (fieldName == null)
        throw new NoSuchElementException("No more elements");
      
      // this is guaranteed to hit
      return ((Boolean) currentClassFields.get(fieldName)).booleanValue();
    }
    
    public void nextField()
    {
      if (fieldName == null)
        throw new NoSuchElementException("No more elements");

      checkNext();
    }

    private boolean checkNext()
    {
      // Once exhausted, further calls leave state unchanged and return false.
      if (classEnumeration == null)
        return false;

      boolean advanced = false;
      
      while (!advanced)
      {
        if (currentClassFields == null)
        {
          if (!classEnumeration.hasMoreElements())
          {
            classEnumeration = null;
            fieldName = null;
            return false;
          }
          else
          {
            className = (String) classEnumeration.nextElement();
          
            currentClassFields = (Hashtable)
              classTable.get(className);
          }
        }

        if (fieldEnumeration == null)
          fieldEnumeration = currentClassFields.keys();

        if (fieldEnumeration.hasMoreElements())
        {
          fieldName = (String) fieldEnumeration.nextElement();
          advanced = true;
        }
        else
        {
          // An empty or finished subtable is dropped, and the loop moves to the next class, so
          // classes with no fields are skipped.
          currentClassFields = null;
          fieldEnumeration = null;
        }
      }
      return true;
    }
  }
}
