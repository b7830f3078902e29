package progress.message.jimpl.aspi;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/** @exclude */
public class prBundle extends ProgressResources{
    /**
     * These fields are not read by the lookup path shown here.
     */
    double versionNumber = 1.00;
    Locale theLocale;

    /**
     * The table is built once as a static array and handed out directly, not copied.
     */
    public Object[][] getContents() {
        return contents;
    }

    // The array of strings: 
    static final Object[][] contents =
    {
        {"INVALID_MAXMESSAGES",
        new TranslatableString(
                   "Invalid MaxMessages",
                   "jimpl.aspi.ConnectionConsumer",
                   72.0, "", true)},
        {"NO_SESSION",
        new TranslatableString(
                   "No Session is retuned from ServerSessionPool",
                   "jimpl.aspi.ConnectionConsumer",
                   72.0, "", true)},
        {"NOT_SAME_CONNECTION",
        new TranslatableString(
                   "The session and the connection consumer must be created from the same connection",
                   "jimpl.aspi.ConnectionConsumer",
                   72.0, "", true)},
        {"INVALID_SSPOOL",
        new TranslatableString(
                   "Invalid ServerSessionPool",
                   "jclient.aspi.ConnectionConsumer",
                   72.0, "", true)}
    };
}
