/*
 * Supplies the keyed message texts for the database code in the two-column form returned by
 * getContents. Each entry maps a key to a TranslatableString built with a category, a number, an
 * empty string and true. prAccessor loads this class by name and reads entries by key.
 */
package progress.message.db;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources 
{
  double versionNumber = 1.0d;

  Locale theLocale;

  //needed for the resource bundle pattern
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * STR003, STR004 and STR005 are fragments that Db joins around the table ident and versions, and
   * CANT_UPGRADE replaces STR003 as the lead fragment in checkUpgrade. BUILD keeps its trailing
   * space because a number is appended directly. WRONG_DB receives the broker name found in the
   * store and this broker's name. LOCKFILE_EXISTS receives the store directory and the lock file
   * path, both filled by MessageFormat in PSEBrokerDb.
   */
  static final Object[][] contents = {
  {"STR001", new TranslatableString("Cannot create new database tables; Broker name is longer than 15 characters","Database",60.0, "", true)},
  {"STR002", new TranslatableString("The db.lck file was found in the embedded database directory. Its presence indicates that another SonicMQ  broker or dbtool utility that uses the same database might be already running. Normally this file is removed when SonicMQ broker is shut down or when dbtool utility exits, but it may be left behind in some situations. If you are sure that no other broker or dbtool uses the same database, remove the db.lck file and try again. Remember that only one broker or dbtool utility is allowed to access the database.","Database", 520.0, "", true)},
  {"STR003", new TranslatableString("Version mismatch between broker and database. Version of the ","Database",100.0, "", true)},
  {"STR004", new TranslatableString(" tables in the database is ","Database",50.0, "", true)},
  {"STR005", new TranslatableString(". Version of this broker is ", "Database",50.0, "", true)},
  {"BUILD", new TranslatableString("build ", "Database",6.0, "", true)}, 
  {"NONE", new TranslatableString("NONE", "Database",6.0, "", true)},
  {"startupFailureDBProps", new TranslatableString("Database properties file not found: {0}", "Database", 94.0, "", true)},
  {"startupFailureLoadDBProps", new TranslatableString("An IOException occured while loading database properties file {0}.", "Database", 67.0, "", true)},
  {"CANT_UPGRADE", new TranslatableString("Can't upgrade database tables. Version of the ","Database",100.0, "", true)},
 
  //Db
  {"DB_NOT_EXISTS", new TranslatableString("Database does not exist: ","Db",100.0,"", true)},
  {"INVALID_DB_PARAMS", new TranslatableString("Invalid db parameters; one or more of the following is missing: db connect, driver name","Db",100.0,"", true)},
  {"LOCKFILE_EXISTS", new TranslatableString("\nA lock was found on {0}; \nThe store is either used by another process or the previous session was not properly terminated. \nIf you are sure the store is not used by another process then you may remove the file {1} and restart this program.","Db", 300.0,"", true)},
  {"WRONG_DB", new TranslatableString("Incorrect db file for this broker; db is for {0}; this broker is {1}","Db", 300.0,"", true)}
 
  };
}
