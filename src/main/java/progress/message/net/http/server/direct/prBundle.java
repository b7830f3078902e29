package progress.message.net.http.server.direct;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * ProgressResource
 * External entity will use ProgressResource.getTranString(String resource)
 * to get the string for the particular resource in a locale that this runtime machine
 * has.
 *
 */
public class prBundle extends ProgressResources
{
    double        versionNumber = 1.0;
    Locale        theLocale;

    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys must match those passed to prAccessor.getString; in the messages, {0} and {1} are
     * positional arguments filled in by the caller.
     */
    static final Object[][] contents =
    {
        {"HTTP_X_PROPERTY_FILE_NOT_FOUND",
        new TranslatableString("[{1}] Unable to locate file \"{0}\".", "HttpXProtocolHandlerFactory", 80.0, "", true)},
        {"HTTP_X_PROPERTY_FILE_READ_ERROR",
        new TranslatableString("[{1}] Unable to read property file \"{0}\".", "HttpXProtocolHandlerFactory", 80.0, "", true)},
        {"HTTP_X_PROTOCOL_NOT_SUPPORTED",
        new TranslatableString("Unregistered or improperly configured URL", "UnsupportedProtocolHandler", 80.0, "", true)}
    };
}
