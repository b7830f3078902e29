/*
 * Looks up localized message text by key, loading the bundle on first use and caching it in a
 * static field. Any load or lookup failure makes getString return the key itself, and a load
 * failure is remembered so later calls skip loading.
 */
package com.bradetec.ws.rm.protocol;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
  static ProgressResources ProResBundle = null;
  static boolean loadFailure = false;
  
  /**
   * Tries ResourceBundle first, then instantiating a class of that name; only when both fail does
   * it set loadFailure, and it then returns null.
   */
  public static ProgressResources getResource(String baseName)
  {
    Object bundle = null;
    
    try
    {
      bundle = ResourceBundle.getBundle(baseName);
    }
    catch (Throwable e)
    {
      try
      {
        bundle = Class.forName(baseName).newInstance();
      }
      catch (Exception f)
      {
        loadFailure = true;
      }
    }
    
    return((ProgressResources)bundle);
  }
  
  public final static String getString(String key) {
    if(loadFailure == true)
    {
      return(key);
    }
    
    if(ProResBundle == null)
    {
      ProResBundle = prAccessor.getResource("com.bradetec.ws.rm.protocol.prBundle");
      if(loadFailure == true)
      {
        return(key);
      }
    }
    
    try
    {
      return(ProResBundle.getTranString(key));
    }
    catch(Exception ex)
    {
      return(key);
    }
  }
}
