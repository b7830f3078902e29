package progress.message.broker;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message texts of the broker's start, its licence check and its stop, looked up by key through
 * prAccessor.getString, and the two values Config takes from the bundle: the time stamp pattern
 * (applied when Config loads) and the default socket type; the texts of the database tool
 * (InitBrokerDatabase) and of the recovery log files. Only the keys of those paths are here;
 * any other key is returned as it is.
 */
public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale  theLocale;

    /**
     * Returns the static table itself, shared by all instances.
     */
    @Override
    public Object[][] getContents() { return contents; }

    /**
     * Each entry is a key and TranslatableString(text, the class that uses it, a number, a note
     * for translators, a flag). {0} is filled in by the caller; a text noted "followed by" gets a
     * value appended, so its trailing space must stay. STR073 and TIME_STAMP_FORMAT are values
     * Config uses, not texts: the pattern must stay valid for SimpleDateFormat, and its kk prints
     * the midnight hour as 24, not 00. The InitBrokerDatabase usage lines are padded to line up in
     * columns.
     */
    static final Object[][] contents = {
	{ "STR047", new TranslatableString("The broker configuration could not be loaded; the broker is not started.", "Broker", (double)80, "", true) },

	{ "STR073", new TranslatableString("tcp", "Config", (double)0, "default socket type", false) },

	{ "TIME_STAMP_FORMAT", new TranslatableString("yy/MM/dd kk:mm:ss", "Config", (double)0, "SimpleDateFormat pattern", false) },

	{ "STR286", new TranslatableString("The control number \"{0}\" is not valid for this broker; the broker is not started.", "Broker", (double)80, "", true) },

	{ "STR293", new TranslatableString("The control number is not for this product.", "BrokerLicenseMgr", (double)50, "", true) },

	// an open of a sender, receiver or browser on a queue the broker does not have
	{ "Q_NOT_FOUND", new TranslatableString("Queue not found: ", "AgentQueueProcessor", (double)40, "followed by the queue name", true) },

	// the database tool (InitBrokerDatabase, ConfigProperties) and the recovery log files
	{ "STR044", new TranslatableString("The configuration file {0} was not found.", "ConfigProperties", (double)40, "", true) },

	{ "STR143", new TranslatableString("Wrong number of arguments: ", "InitBrokerDatabase", (double)30, "followed by the number", true) },

	{ "STR146", new TranslatableString("Invalid argument: ", "InitBrokerDatabase", (double)30, "followed by the argument", true) },

	{ "STR192", new TranslatableString("Usage: InitBrokerDatabase action [-ini file] [-inipwd password] [transactionTable] [-w workdir]", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR296", new TranslatableString("  action             create, createwithsamples, recreate, delete, upgrade or compact", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR195", new TranslatableString("  -ini file          the configuration file (default db.ini)", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR196", new TranslatableString("  -inipwd password   the password of an encrypted configuration file", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR193", new TranslatableString("  transactionTable   apply the action to the transaction table only", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR194", new TranslatableString("  -w workdir         the working directory of compact (default .)", "InitBrokerDatabase", (double)100, "", true) },

	{ "STR197", new TranslatableString("InitBrokerDatabase has finished.", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR295", new TranslatableString("The database of broker {0} already exists.", "InitBrokerDatabase", (double)60, "", true) },

	{ "STR147", new TranslatableString("The broker tables, the recovery log and the transaction files are deleted.", "InitBrokerDatabase", (double)60, "", true) },

	{ "OBJS_UPGRADED", new TranslatableString("The database objects are upgraded.", "InitBrokerDatabase", (double)40, "", true) },

	{ "CREATING_DBOBJECT", new TranslatableString("Creating database object {0}", "InitBrokerDatabase", (double)40, "", true) },

	{ "CREATING_TABLE", new TranslatableString("Creating table {0}", "InitBrokerDatabase", (double)40, "", true) },

	{ "CREATING_INDEX", new TranslatableString("Creating index {0}", "InitBrokerDatabase", (double)40, "", true) },

	{ "INDEX_NOT_REQUIRED", new TranslatableString("Index {0} is not required", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR180", new TranslatableString("The broker state is initialized.", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR184", new TranslatableString("The syncpoint is initialized.", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR185", new TranslatableString("The recovery log time is initialized.", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR186", new TranslatableString("The recovery log files could not be created: {0}", "InitBrokerDatabase", (double)60, "", true) },

	{ "STR187", new TranslatableString("Error while creating the recovery log files: {0}", "InitBrokerDatabase", (double)60, "", true) },

	{ "STR188", new TranslatableString("The recovery log files are created.", "InitBrokerDatabase", (double)40, "", true) },

	{ "STR189", new TranslatableString("Broker database error: ", "InitBrokerDatabase", (double)40, "followed by the error", true) },

	{ "STR190", new TranslatableString("Broker error: ", "InitBrokerDatabase", (double)40, "followed by the error", true) },

	{ "STR209", new TranslatableString("Recovery log timestamp mismatch: ", "LogFile", (double)60, "followed by the first file", true) },

	{ "STR210", new TranslatableString(" was initialized ", "LogFile", (double)30, "followed by a date", true) },

	{ "STR211", new TranslatableString("Invalid syncpoint location in the recovery log", "LogFile", (double)50, "", true) },

	{ "brokerStartFailure", new TranslatableString("The broker failed to start.", "Broker", (double)40, "", true) },

	{ "brokerStarted", new TranslatableString("The broker is started.", "Broker", (double)30, "", true) },

	{ "brokerStopped", new TranslatableString("The broker is stopped.", "Broker", (double)30, "", true) }
    };
}
