/*
 * Runs garbage collection on each named database and reports how many unreferenced objects it
 * reclaimed. Arguments are taken in order, so -detail affects only databases named after it. Each
 * database is opened for update and closed, then GC is called on it, and the Properties it returns
 * drive the output.
 */
package com.zenvenix.tools;

import com.zenvenix.Session;
import com.zenvenix.imp.Database;

import java.util.Properties;

/**
 *  Implements the tool which is run as a command-line utility.
 */
class GCDB {
    static {
      try { Class.forName("com.zenvenix.util.BTreeNodeFactory"); }
      catch (Exception e) { ; }
    }

    public static void main (String[] arg) {
	if (arg.length < 1) {
	    System.err.println("usage: [-detail] dbname.odb ...");
	    System.exit(1);
	}

	Session.create(null, null).join();

    boolean detail = false;

        for (int i = 0; i < arg.length; ++i) {
            if (arg[i].startsWith("-detail")) {
                detail = true;
            } else {
                // 7 opens the database for update
                Database db = (Database) Database.open(arg[i], 7);
                db.close();
                Properties odbOutcomes = db.GC(null);

                if (odbOutcomes == null) {
                    System.err.println("GC is not available");
                } else {
                    // A null result means GC is unavailable, while a missing "Unreferenced
                    // Objects" key is reported as an unknown outcome.
                    String reclaimed = odbOutcomes.getProperty("Unreferenced Objects");
                    if (reclaimed == null) {
                        System.err.println(
                            "Unable to determine outcome of GC operation.");
                    } else {
                        System.out.println("Reclaimed " + reclaimed + " unreachable objects.");
                    }
		            if (detail) {
			            odbOutcomes.list(System.out);
                    }
                }
            }
        }
    }
}
