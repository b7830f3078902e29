/*
 * Command-line tool that opens an embedded broker database and runs schema checks on it. main
 * turns arguments into a parameter map, and doSchemaCheck builds broker properties from that map
 * and starts the database. It then runs the pubsub check on context 3 and the group replication
 * check on context 2 as the flags ask, each inside a joined session that is left afterwards.
 * Object store errors are printed and recorded, and the RuntimeException is thrown only after the
 * database has been shut down.
 */
package progress.message.dbsc.pse;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import progress.message.db.DBFactory;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;

public class DbSchemaCheck
{	
    /**
     * Keys into m_parms shared by main and doSchemaCheck; values are strings, and a check flag
     * counts as set when it parses as true.
     */
    private static String PARM_DBDIR = "DBDIR";
    private static String PARM_BROKER = "BROKER_NAME";
    private static String PARM_CHECK_ALL = "CHECK_ALL"; // check everything
    private static String PARM_CHECK_PUBSUB = "CHECK_PUBSUB"; // check pubsub
    private static String PARM_CHECK_PTP = "CHECK_PTP";
    private static String PARM_CHECK_REG = "CHECK_REG";
    private static String PARM_CHECK_GR = "CHECK_GR";
    private static String PARM_CHECK_DD = "CHECK_DD";
    
    String m_dbDir;
    PSEBrokerDb m_pseDb;
    HashMap m_parms;

    public DbSchemaCheck(HashMap parms)
    {
    	m_parms = parms;
    }

    public void doSchemaCheck() throws EDatabaseException
    {
    	// Values are put unchecked, and Properties rejects null values, so BROKER_NAME and DBDIR
    	// must be present, as main ensures.
    	Properties props = new Properties();

    	props.put("BROKER_NAME", m_parms.get(PARM_BROKER));
    	props.put("DATABASE_STORE_TYPE", "Embedded");
    	props.put("MQSTORE_DB_CONNECT", m_parms.get(PARM_DBDIR));

    	m_pseDb = (PSEBrokerDb) DBFactory.createBrokerDb(props);
    	m_pseDb.start();
    	
    	// check pubsub
        boolean doPubSub = getBooleanValue(PARM_CHECK_PUBSUB);
        // check group replication db
        boolean doGr = getBooleanValue(PARM_CHECK_GR);
        
        // check all 
    	boolean doAll = getBooleanValue(PARM_CHECK_ALL);

    	ILog logger = new Logger();
    	boolean failed = false;
    	
    	// CHECK_ALL covers the pubsub check but not the group replication check, which runs only
    	// when CHECK_GR is set.
    	if (doAll || doPubSub) {
    		
    		PSEDbContext dbctx = m_pseDb.getCtx(3);
    		
    		try {
    			DbSchemaCheckPubSub pubsubChecker = new DbSchemaCheckPubSub(dbctx.getDatabase(), logger);
    			
    			logger.logln("" + new Date());
    			logger.logln("Starting pubsub Schema Check; Db= " + dbctx);
    			
    			// Joined before checking and left in finally, so the leave also happens when
    			// checkDb throws.
    			dbctx.getSession().join();
    			
    			pubsubChecker.checkDb();
    			
    		} catch (ObjectStoreException ex) {
    			ex.printStackTrace();
    			failed = true;
    		} finally {
    			dbctx.getSession();
    			Session.leave();
    		}
    		
    		// Closed after the check whether it passed or not; an exception other than
    		// ObjectStoreException skips this and propagates.
    		m_pseDb.close(3);	    		
    	}
    	
    	
    	if (doGr) {
    		
    		PSEDbContext dbctx = m_pseDb.getCtx(2);
    		
    		try {
    			DbSchemaCheckGr pubsubChecker = new DbSchemaCheckGr(dbctx.getDatabase(), logger);
    			
    			logger.logln("" + new Date());
    			logger.logln("Starting gr Schema Check; Db= " + dbctx);
    			
    			dbctx.getSession().join();
    			
    			pubsubChecker.checkDb();
    			
    		} catch (ObjectStoreException ex) {
    			ex.printStackTrace();
    			failed = true;
    		} finally {
    			dbctx.getSession();
    			Session.leave();
    		}
    		
    		m_pseDb.close(2);	    		
    	}

    	logger.logln("" + new Date() + "Db SchemaCheck exiting");

    	PSEBrokerDb.shutdown();

    	// Throwing only after shutdown lets both checks run and the database close even when the
    	// first check failed.
    	if (failed) {
    		throw new RuntimeException("Db schema check failed");
    	}
    }

    /**
     * A missing key gives false; otherwise the trimmed value is compared to true ignoring case,
     * e.g. " TRUE " gives true and "yes" gives false.
     */
    private boolean getBooleanValue(String parm) {
    	boolean bval = false;
    	String val = (String)m_parms.get(parm);
    	if (val != null) {
    		bval = Boolean.valueOf(val.trim()).booleanValue();
    	}
    	return bval;
    }
    
    public static void main(String[] args)
    {
        String dbDir = null;
        String broker = null;
		HashMap parms = new HashMap();
		
		// default to check all
		boolean hasCheckParms = false;

        try {
            // Only -dbDir and -brokerName consume the next argument; if either comes last, the
            // index overruns and the exception is caught below, printed, and the process exits
            // with status 1.
            for (int i = 0; i < args.length; ) {
                if (args[i].equalsIgnoreCase("-dbDir")) {
                    dbDir = args[++i];
                    ++i;
                } else if (args[i].equalsIgnoreCase("-brokerName")) {
                    broker = args[++i];
                    ++i;
                } else if (args[i].equalsIgnoreCase("-checkpubsub")) {
                	parms.put(PARM_CHECK_PUBSUB, "true");
                	hasCheckParms = true;
                    ++i;
                } else if (args[i].equalsIgnoreCase("-checkgr")) {
                	parms.put(PARM_CHECK_GR, "true");
                	hasCheckParms = true;
                    ++i;
                } else if (args[i].equalsIgnoreCase("-checkall")) {
                	parms.put(PARM_CHECK_ALL, "true");
                	hasCheckParms = true;
                    ++i;
                } else {
                    throw new Exception("Unrecognized argument " + args[i]);
                }
            }
            
            if (dbDir == null) {
                throw new Exception("dbDir is null");
            }

            if (broker == null) {
                broker = "Any";
            }
            
            parms.put(PARM_DBDIR, dbDir);
            parms.put(PARM_BROKER, broker);
            
            // default is to check 'all' if no check parms are set 
            if (!hasCheckParms) {
            	parms.put(PARM_CHECK_ALL, "true");
            }

            DbSchemaCheck checker = new DbSchemaCheck(parms);
            checker.doSchemaCheck();
            
        } catch (Exception ex) {
        	ex.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Writes each line to standard output.
     */
    private class Logger implements ILog 
    {
    	public void logln(String s)
    	{
    		System.out.println(s);
    	}
    }
}
