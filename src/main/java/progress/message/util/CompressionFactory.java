package progress.message.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the compression factory a connection uses by its class name; a null or empty name gives
 * the built-in SonicCompressionFactory. One instance is kept per name.
 */
public final class CompressionFactory
{
    private static final Map<String, ICompressionFactory> s_factories = new HashMap<String, ICompressionFactory>();

    private static final String DEFAULT_FACTORY = "progress.message.util.SonicCompressionFactory";

    private CompressionFactory() {}

    /**
     * @return the factory, or null if the class cannot be loaded or is not an ICompressionFactory
     */
    public static synchronized ICompressionFactory getInstance(String className)
    {
        // Names are trimmed before lookup, so " x " and "x" share one cached instance.
        String key = (className == null || className.trim().length() == 0)
                     ? DEFAULT_FACTORY : className.trim();
        ICompressionFactory f = s_factories.get(key);
        if (f == null)
        {
            try
            {
                Object o = Class.forName(key).getDeclaredConstructor().newInstance();
                if (!(o instanceof ICompressionFactory))
                    return null;
                f = (ICompressionFactory)o;
                // Only factories that were built are cached, so a name that failed is tried again
                // on each call.
                s_factories.put(key, f);
            }
            catch (Exception e)
            {
                return null;
            }
            catch (LinkageError e)
            {
                return null;
            }
        }
        return f;
    }
}
