/*
 * Looks up localized message strings for this package in the prBundle resource bundle, loaded on
 * the first getString call. Loading tries ResourceBundle.getBundle and then direct instantiation
 * of the bundle class. If both fail, the failure flag stays set and every later lookup returns the
 * key itself. A key whose lookup throws is also returned unchanged.
 */
package progress.message.net.http.server;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor
{
    static ProgressResources ProResBundle =  null;
    static boolean loadFailure = false;
    public static ProgressResources getResource(String theBundle)
    {
        Object resource = null;
        try
        {
            resource = ResourceBundle.getBundle(theBundle);
        }
        catch(Throwable t)
        {
            // Fall back to instantiating the bundle class directly.
            try
            {
                Class bundleClass = Class.forName(theBundle);
                resource = bundleClass.newInstance();
            }
            catch(Exception ee)
            {
               loadFailure = true;
            }
        }
        return (ProgressResources) resource;
    }
    public static final String getString( String key)
    {
          if(loadFailure)
          {
              return key;
          }

          String theString = key;
          if ( ProResBundle == null) {
              ProResBundle = getResource("progress.message.net.http.server.prBundle");
              if(loadFailure)
              {
                return theString;
              }
          }
          try {
              theString = ProResBundle.getTranString(key);
          }
          catch (Exception ex) {

          }
          return theString;
    }
}
