package progress.message.security;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * Looks up the security message strings in the resource bundle,
 * either as a ResourceBundle or as a ProgressResources class.
 */
public class prAccessor
{
  /**
   * The Resource Bundle for the <code>prAccessor</code>.
   */
  static ProgressResources ProResBundle = null;

  /**
   * Set true if there was a load failure
   */
  static boolean loadFailure = false;

  /**
   * read in the ProgressResource bundle for the name specified.
   *
   * @param baseName the base name of the bundle.
   *
   * @return the bundle if found, null otherwise.
   */
  public static ProgressResources getResource(String baseName)
  {
    Object /*ProgressResources*/ bundle = null;

    // Try as a ResourceBundle...
    try
    {
      // A Throwable is caught, so errors from loading the bundle fall through to loading it as a
      // class.
      bundle = ResourceBundle.getBundle(baseName);
    }
    catch (Throwable e)
    {
      // Try a ProgressResourceBundle...
      try
      {
        // The fallback creates the bundle by class name through its no-argument constructor.
        bundle = Class.forName(baseName).newInstance();
      }
      catch (Exception f)
      {
        // A failure is recorded so getString stops retrying and returns keys from then on.
        loadFailure = true;
      }
    }
    return (ProgressResources) bundle;
  }

  /**
   * Return a string associated with a key from the resource bundle.
   *
   * @param key the message id.
   *
   * @return a string associated with a key, or the key itself if none is found
   */
  public final static String getString(String key)
  {
    // Once loading has failed, every lookup gives back its key, and the load is not tried again.
    if (loadFailure)
      return key;
    if (ProResBundle == null)
    {
      // Loaded lazily on first use; the check is not synchronized, so two threads may both load
      // it.
      ProResBundle = getResource("progress.message.security.prBundle");
      // if we tried, but got no ResourceBundle
      if (loadFailure)
        return key;
    }
    try
    {
      // A missing key or lookup error falls through and returns the key.
      return ProResBundle.getTranString(key);
    }
   catch(Exception ex)
   {
     // fall back to the key
   }
    return key;
  }
}
