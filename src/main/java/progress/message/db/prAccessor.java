/*
 * Looks up translated message text by key, loading the bundle lazily on first use; any failure
 * during load or lookup makes getString return the key itself.
 */
package progress.message.db;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

  static ProgressResources ProResBundle = null;
  /**
   * Set once a load fails and never cleared, so later calls return keys at once without retrying
   * the load.
   */
  static boolean loadFailure = false;

  public static ProgressResources getResource (String baseName)
  {
    Object bundle = null;
    try 
    {
      // First try to load the resource as a resource bundle
      bundle = ResourceBundle.getBundle(baseName);
    } 
    catch (Throwable e)
    {
      try
      {
         // Fall back to instantiating the bundle class directly
         bundle = Class.forName (baseName).newInstance();
      }
      catch (Exception f) 
      {
         loadFailure = true;
      }
    }
    return (ProgressResources) bundle;
  }

  public final static String getString(String key)
  {
    if (loadFailure) return key;
    if(ProResBundle == null) 
    {
      ProResBundle = getResource("progress.message.db.prBundle");
      if(loadFailure) return key;
    }
    try 
    {
      return ProResBundle.getTranString(key);
    }
    catch(Exception ex) 
    {
      return key;
    }
  }
}
