package progress.message.client;

import java.security.Principal;

/**
 * Custom Principal implementation for anonymous connections.
 * Every Anonymous instance equals every other Anonymous instance,
 * so an anonymous user can be detected with a simple equals check.
 */
public final class Anonymous implements Principal
{
   /**
    * Looked up once when the class loads, so every instance reports the same name.
    */
   private static final String s_name = prAccessor.getString("STR001");

   /**
    * Tests if the specified object is the same as this object, using
    * a type check only instead of a string compare.
    *
    * @param anObject the object to compare with this object.
    * @return true if the objects are the same, false otherwise.
    */
   public boolean equals(Object anObject)
   {
      // Return true if it's an instance of myself, otherwise false.
      if (anObject instanceof Anonymous)
         { return true; }
      else
         { return false; }
   }

   /**
    * Implement the inherited toString method of Object.
    *
    * @return this Anonymous instance's name.
    */
   public String toString()
   {
      // toString and getName return the same string. hashCode is the constant 0, which agrees with
      // equals treating all instances as equal.
      return s_name;
   }

    /**
     * Override hashCode() for a consistent return value.
     *
     * @return a zero
     */
    public int hashCode() { return 0; }

   /**
    * Returns the name of this principal.
    *
    * @return the name of this principal.
    */
   public String getName()
   {
     return s_name;
   }
}
