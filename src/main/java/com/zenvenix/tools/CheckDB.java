package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

/**
 *  Implements the tool which is run as a command-line utility.
 */
class CheckDB {
    static {
      // Class.forName runs the class's static initializer before any database is opened. A failure
      // to load it is ignored.
      try { Class.forName("com.zenvenix.util.BTreeNodeFactory"); }
      catch (Exception e) { ; }
    }

    public static void main (String[] arg) {
	Session session = Session.create(null, null);
    	session.join();

    	if (arg.length < 1) {
    	    if (ObjectStore.whichProduct() == 2) {
    	        System.err.println("usage: osjcheckdb [-openUpdateForRecovery] dbname.odb...");
            } else {
                System.err.println("usage: osjcheckdb dbname.odb...");
            }
    	    session.terminate();
    	    // A missing database argument exits with status 1 after ending the session.
    	    System.exit(1);
    	}

        // 6 opens read-only, 7 opens for update
        int openmode = 6;
        ObjectStore.setAutoOpenMode(openmode);

        boolean openForRecovery = false;
        boolean recoveryOpenError = false;
        // Only arg[0] is tested, by prefix. The flag anywhere else is treated as a database name.
        if (arg[0].startsWith("-openUpdateForRecovery")) {
            openForRecovery  = true;
            openmode  = 7;
            ObjectStore.setAutoOpenMode(openmode);
        }

	//
	// Note that the `-openUpdateForRecovery' option must be the first argument
	// on the command line (if it is used).
	//
    try {
        for (int i = openForRecovery ? 1 : 0; i < arg.length; ++i) {
            Database db = null;
            try {
                // The open mode matches the auto-open mode, and the same value is used as the
                // transaction type below.
                db = Database.open(arg[i], openmode);
            } catch (DatabaseNeedsRecoveryException e) {
                System.err.println(
                    "The database " + arg[i] +
                    " requires recovery but\n" +
                    "has only been opened for readonly by osjcheckdb.\n" +
                    "Use the -openUpdateForRecovery option to open it\n" +
                    "for update and recover the database."
                );
                // A database needing recovery is skipped and the remaining names are still
                // checked. The flag makes the final exit status 1.
                recoveryOpenError = true;
                continue;
            }

            Transaction txn = Transaction.begin(openmode);
            /*
             * First locate all the ClassInfo and build the corresponding classes in the DB.
             * Otherwise if there are dynamic classes, they will be flagged as errors
             * which they are not.
             */
            ClassBuilder.findAllClasses(db);
            db.check(System.out);
            txn.commit();
            db.close();
	}
    } finally {
	    // Runs even when a check throws, so the session ends before any exit.
	    session.terminate();
    }
    if (recoveryOpenError) System.exit(1);
    System.exit(0);
    }
}
