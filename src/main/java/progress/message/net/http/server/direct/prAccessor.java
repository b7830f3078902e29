package progress.message.net.http.server.direct;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * internal accessor class that internally accesses the resource bundle used
 * in this package
 */
public class prAccessor
{
    static ProgressResources ProResBundle         = null;
    static boolean           loadFailure          = false;

    /**
     * Tries ResourceBundle lookup first, then direct instantiation of the named class; if both
     * fail it returns null and sets loadFailure.
     */
    public static ProgressResources getResource(String resourceFile)
    {
        Object b = null;

        try
        {
            b = ResourceBundle.getBundle(resourceFile);
        }
        catch (Throwable e)
        {
            try
            {
                b = Class.forName(resourceFile).newInstance();
            }
            catch (Exception f)
            {
                // Once set, loadFailure is never cleared, so every later getString returns the key
                // unchanged without retrying the load.
                loadFailure = true;
            }
        }

        /*
         * the cast is OK because if ResourceBundle were to fail, it would have
         * the same ClassCastException when we do the newInstance in the
         * second attempt
         */
        return (ProgressResources)b;
    }

    /**
     * This method accesses the progress resource string
     *
     * @param  keyName    key name for the resource string
     *
     * @return   string - the resource string value
     *
     */
    public final static String getString(String keyName)
    {
        if (loadFailure == true)
            return keyName;

        // The bundle is loaded lazily on first use; the unsynchronized check means concurrent
        // first calls may each load it.
        if (ProResBundle == null)
        {
            ProResBundle = getResource("progress.message.net.http.server.direct.prBundle");
            if (loadFailure == true)
                return keyName;
        }

        try
        {
            // Any lookup failure, such as an unknown key, is swallowed and the key name is
            // returned instead.
            return ProResBundle.getTranString(keyName);
        }
        catch (Exception e)
        {
        }

        return keyName;
    } // getString(String)
}
