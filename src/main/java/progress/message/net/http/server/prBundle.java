package progress.message.net.http.server;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message texts looked up through prAccessor.getString by key.
 */
public class prBundle extends ProgressResources {

    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * Override default implementation of getContents().
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
    * <p> The list of resources. Each row has two columns, the key and the string that represents it. </p>
    */
    final static Object[][] contents =
    {
        {"HTTP_X_FACTORY_CLASS_NOT_FOUND", new TranslatableString("[{1}] Unable to locate class: [{0}].", "HttpConnectionHandler", 80.0, "", true)},

        {"HTTP_X_FACTORY_CLASS_NOT_SPECIFIED", new TranslatableString("[{1}] No factory specified for protocol: [{0}].  Please check configuration file.", "HttpConnectionHandler", 100.0, "", true)},

        {"HTTP_X_FACTORY_CLASS_NO_SUCH_METHOD", new TranslatableString("[{1}] Proper constructor not specified for protocol: [{0}].  Please ensure handler's constructor is correct.", "HttpConnectionHandler", 100.0, "", true)},
    };
}
