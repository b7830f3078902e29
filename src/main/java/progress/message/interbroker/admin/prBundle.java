/*
 * Supplies the interbroker admin message table as key and TranslatableString pairs through
 * getContents; prAccessor loads this class by its full name and reads entries with getTranString.
 */
package progress.message.interbroker.admin;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
 double versionNumber = 1.0;
 Locale theLocale;

 public Object[][] getContents() { return contents; }
 static final Object[][] contents = {
  { "STR001", new TranslatableString("Unknown broker ", "InterbrokerAdmin", (double)34, "", true) },
  { "STR002", new TranslatableString(" in cluster ", "InterbrokerAdmin", (double)34, "", true) },
  { "STR003", new TranslatableString("Error processing configuration event: ", "InterbrokerAdmin", (double)64, "", true) }
 };
}
