/*
 * Supplies the messages for ConnectionConsumer's exceptions, looked up by key such as NO_SESSION,
 * INVALID_SSPOOL or NOT_SAME_CONNECTION. Each entry pairs a key with a TranslatableString holding
 * the text and its source.
 */
package progress.message.jimpl.aspi;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/** This class provides resources specific to message.aspi package */
public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale theLocale;
    
    /**
     * Returns the shared static table, so every bundle instance reports the same entries.
     */
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {

    {"INVALID_MAXMESSAGES", 
        new TranslatableString("Invalid MaxMessages", "jimpl.aspi.ConnectionConsumer", 72.0, "", true)},
    {"NO_SESSION", 
        new TranslatableString("No Session is retuned from ServerSessionPool", "jimpl.aspi.ConnectionConsumer", 72.0, "", true)},
    {"NOT_SAME_CONNECTION", 
        new TranslatableString("The session and the connection consumer must be created from the same connection", "jimpl.aspi.ConnectionConsumer", 72.0, "", true)},
    {"INVALID_SSPOOL", 
        new TranslatableString("Invalid ServerSessionPool", "jclient.aspi.ConnectionConsumer", 72.0, "", true)}

    };
}
