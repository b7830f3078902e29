package progress.message.broker;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message texts of the broker's start, its licence check and its stop, looked up by key through
 * prAccessor.getString, and the two values Config takes from the bundle: the time stamp pattern
 * (applied when Config loads) and the default socket type. Only the keys of that path are here;
 * any other key is returned as it is.
 */
public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale  theLocale;

    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
	{ "STR047", new TranslatableString("The broker configuration could not be loaded; the broker is not started.", "Broker", (double)80, "", true) },

	{ "STR073", new TranslatableString("tcp", "Config", (double)0, "default socket type", false) },

	{ "TIME_STAMP_FORMAT", new TranslatableString("yy/MM/dd kk:mm:ss", "Config", (double)0, "SimpleDateFormat pattern", false) },

	{ "STR286", new TranslatableString("The control number \"{0}\" is not valid for this broker; the broker is not started.", "Broker", (double)80, "", true) },

	{ "STR293", new TranslatableString("The control number is not for this product.", "BrokerLicenseMgr", (double)50, "", true) },

	{ "brokerStartFailure", new TranslatableString("The broker failed to start.", "Broker", (double)40, "", true) },

	{ "brokerStarted", new TranslatableString("The broker is started.", "Broker", (double)30, "", true) },

	{ "brokerStopped", new TranslatableString("The broker is stopped.", "Broker", (double)30, "", true) }
    };
}
