package progress.message.dd;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Texts of the duplicate detection of indexed transactions. {0} is filled by MessageFormat.
 */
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
   * Callers look texts up by these keys, so renaming one breaks its lookups. STR004 and the three
   * CREATING texts take one argument as {0}.
   */
  static final Object[][] contents = {
  {"STR001", new TranslatableString("Invalid INDEXED_TXN_DEFAULT_LIFESPAN; it must be a number of seconds greater than 0","DupDetect",100.0, "", true)},
  {"STR002", new TranslatableString("Invalid INDEXED_TXN_CLEANUP_INTERVAL; it must be a number of seconds","DupDetect",100.0, "", true)},
  {"STR003", new TranslatableString("The transaction table already exists","DupDetect",60.0, "", true)},
  {"STR004", new TranslatableString("The transaction table name {0} is too long","DupDetect",60.0, "", true)},
  {"STR005", new TranslatableString("The database has no transaction table; create it with the database tool","DupDetect",100.0, "", true)},
  {"CREATING_DBOBJECT", new TranslatableString("Creating database object {0}","DupDetect",40.0, "", true)},
  {"CREATING_TABLE", new TranslatableString("Creating table {0}","DupDetect",40.0, "", true)},
  {"CREATING_INDEX", new TranslatableString("Creating index {0}","DupDetect",40.0, "", true)},
  };
}
