/*
 * Prints the contents of each named database, optionally filtered by a query. Options are read
 * left to right and stay in effect for every later database name, so they must come before the
 * files they apply to. Each database is opened read-only inside a read-only transaction, and its
 * schema classes are rebuilt before show is called. The session is terminated in the finally
 * block.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.query.Query;

/**
 *  Implements the tool which is run as a command-line utility.
 */
class ShowDB {
    static {
      try { Class.forName("com.zenvenix.util.BTreeNodeFactory"); }
      catch (Exception e) { ; }
    }

    public static void main (String[] arg) {
	if (arg.length < 1) {
	    System.err.println("usage: osjshowdb [-showObjs] [-showData] [-query \"elementType::expression\"] dbname.odb...");
	    System.exit(1);
	}

	Session session = Session.create(null, null);
    	session.join();
        // 6 opens read-only
        ObjectStore.setAutoOpenMode(6);

    	boolean showObjs = false;
    	boolean showData = false;
    	Query query = null;

    	try {
            for (int i = 0; i < arg.length; ++i) {

            // Prefix matching lets -showO, -showObjs or any longer spelling set the flag; in the
            // same way, -q also accepts -query.
            if (arg[i].startsWith("-showO")) {
                showObjs = true;
            } else if (arg[i].startsWith("-showD")) {
                showData = true;
            } else if (arg[i].startsWith("-q")) {
                // The query value is the next argument, and i is moved past it so the loop does
                // not try to open it as a database.
                ++i;
                if (i==arg.length) {
                    System.err.println("-query needs a value: elementType::expression");
                    System.exit(1);
                }
                try {
                    String queryString = arg[i];
                    // Query strings have the form elementType::expression. Example: "a.B::x > 1"
                    // loads class a.B and uses "x > 1" as the expression.
                    Class elementType = ShowDB.getElementType(queryString);
                    String expression = ShowDB.getQueryExpression(queryString);
                    query = new Query(elementType, expression);
                } catch (StringIndexOutOfBoundsException e) {
                    System.err.println("Invalid Query String.  Needs \"::\"between the elementType and expression");
                    System.exit(1);
                } catch (ClassNotFoundException classE) {
                    System.err.println("Invalid element type threw exception: " + classE);
                    System.exit(1);
                }
            } else {		
    		Database db = Database.open(arg[i], 6);
	    	Transaction txn = Transaction.begin(6);
                /*
                 * First locate all the ClassInfo and build the corresponding classes in the DB.
                 * Otherwise if there are dynamic classes, they will be flagged as errors
                 * (which they are not).
                 */
    	        ClassBuilder.findAllClasses(db);
                if (query == null) {
                    db.show(System.out, showObjs, showData);
                } else {
                    db.show(System.out, showObjs, showData, query);
                }
    	        txn.commit();
	    	db.close();
            }
    	}
    } finally {
	    session.terminate();
    }
    System.exit(0);
    }
    
    private static Class getElementType(String queryString) 
        throws ClassNotFoundException, StringIndexOutOfBoundsException {
        // Without "::", indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
        // which main reports as an invalid query string.
        return Class.forName(queryString.substring(0,queryString.indexOf("::")));
    }
    
    private static String getQueryExpression(String queryString)
        throws StringIndexOutOfBoundsException {
        return queryString.substring(queryString.indexOf("::") + 2);
    }

}
