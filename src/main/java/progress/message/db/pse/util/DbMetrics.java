package progress.message.db.pse.util;

import com.zenvenix.Session;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import progress.message.db.pse.IRWXLock;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

/**
 Class to capture the storage metrics associated with a PS db and 
 output them; ie. log them. The output is done either every n-th call
 of updatectr or periodically from a separate thread.
*/

public class DbMetrics extends DebugObject {

    /**
     * The padded names are trimmed to build the counter names in the db, but printed as they stand
     * so the logged values line up in one column.
     */
    private static String[] m_storageMetrics = {
    "allocateCount     ",            
    "deletedBytes      ",            
    "deletedCount      ",            
    "readBytes         ",            
    "readCount         ",            
    "writeBytes        ",            
    "writeCount        ",            
    "transactionCount  ",            
    "logPagesRead      ",            
    "logPagesWrite     ",            
    "masterLogPageRead ",           
    "masterLogPageWrite",          
    "logFileSync       ",            
    "dataPagesWrite    ",            
    "dataPagesRead     ",
    "masterPageWrite   ",
    "masterPageRead    ",
    "dataFileSync      "
    };

    /** vector of counters associated with a db */
    private Vector        m_dbCounters = new Vector(); 

    /** name of the db to monitor */
    private String        m_dbName;           

    /** short name of the db, used as prefix in the log output */
    private String        m_dbShortName;           

    /** last update timestamp */
    private long          m_start;		

    /** counts the update calls */
    private int           m_counter = -1; 

    /** print every n-times update is called */
    private int           m_maxctr;		

    /** PS session connected to db */
    private Session       m_session; 

    /** lock held for reading while the metrics are output */
    private IRWXLock      m_lck;              	

    /** to ask the metrics thread to terminate */
    private volatile boolean m_terminate;		

    /** number of seconds between outputs of the metrics thread */
    private long          m_intervalSecs;	

    /** the thread doing the output */
    private Thread        m_metricsThread;	

    /**
     Construct this instance of DbMetrics targeted to a particular
     PS db defined by <b>dbname</b> and using <b>counter</b> as the 
     the value after which the output is done, ie. every counter value.
     @param dbname the name of the db being observed within PS 
     @param dbShortname the short name of the db used in the output
     @param counter after which statistics are output
    */
    public DbMetrics(String dbname, String dbShortname, int counter) {
	super(DebugState.GLOBAL_DEBUG_ON ? "DbMetrics "+dbShortname : null);
	m_dbName = dbname;
	m_dbShortName = dbShortname;
	if (DEBUG)
	    debug("dbShortname= "+dbShortname+" counter= "+counter);
	// need to create uniquely named db counters for each session
	for (int i = 0; i < m_storageMetrics.length; i++) {
	    // Each counter name is prefixed with the db name, so two instances watching different dbs
	    // use separate counters.
	    String nameInDb = dbname+"."+m_storageMetrics[i].trim()+"_statistics";
	    m_dbCounters.addElement(new DbCounter(nameInDb, m_storageMetrics[i]));
	    if (DEBUG)
		debug("Added metric "+nameInDb);
	}

	// The start time is set at construction, so the first header from updatectr covers the time
	// since the instance was built.
	m_start = System.currentTimeMillis();
	// Only the counter mode sets m_maxctr. It must not be zero, or updatectr fails with an
	// ArithmeticException on the modulo.
	m_maxctr = counter;
    }

    /**
     Construct this instance of DbMetrics targeted to a particular
     PS db defined by <b>dbname</b> and using <b>intervalsecs</b> as the 
     the value, in seconds, after which the output is done, ie. every n-seconds.
     @param dbname the name of the db being observed within PS 
     @param dbShortname the short name of the db used in the output
     @param intervalsecs is the time interval, in seconds, post which stats are output
    */
    public DbMetrics(String dbname, String dbShortname, long intervalsecs) {
	super(DebugState.GLOBAL_DEBUG_ON ? "DbMetrics "+dbShortname : null);
	m_dbName = dbname;
	m_dbShortName = dbShortname;
	if (DEBUG)
	    debug("dbShortname= "+dbShortname+" intervalSecs= "+intervalsecs);
	for (int i = 0; i < m_storageMetrics.length; i++) {
	    String nameInDb = dbname+"."+m_storageMetrics[i].trim()+"_statistics";
	    m_dbCounters.addElement(new DbCounter(nameInDb, m_storageMetrics[i]));
	    if (DEBUG)
		debug("Added metric "+nameInDb);
	}

	m_start = System.currentTimeMillis();
	// Only the interval mode sets m_intervalSecs. When the thread is started on an instance built
	// the other way, msecs is 0, and wait(0) blocks until terminate() notifies.
	m_intervalSecs = intervalsecs;
    }

    /**
     Init this DbMetrics post construction.
     <p>
     Assigns the PS session to the db being observed and the m_lck 
     lock object used for sync between calling thread and this thread; and 
     then starts the thread to collect and log the metrics.
     @param sess the session connection to the target db
     @param lck is the IRWXLck used for sync between threads
    */
    public void init(Session sess, IRWXLock lck) {
	m_session = sess;
	m_lck = lck;
	// The thread is started on every init, whichever constructor was used. It runs as a daemon so
	// it cannot keep the JVM alive.
	m_metricsThread = new MetricsThread();
	m_metricsThread.setDaemon(true);
	m_metricsThread.start();
	if (DEBUG)
	    debug("MetricsThread started");
    }

    /**
     Request this DbMetrics instance to terminate. Async call requesting 
     the metrics thread to terminate. 
    */
    public void terminate() {
	// The flag is set before the notify, so the woken thread sees it when it tests the loop
	// condition. The flag is volatile and is tested again under the monitor before each wait.
	m_terminate = true;
	if (m_metricsThread != null && m_metricsThread.isAlive()) {
	    // Notifying needs the thread object's monitor, which is the same monitor the thread waits
	    // on.
	    synchronized(m_metricsThread) {
		m_metricsThread.notify();
	    }
	}
    }

    /**
     Method to output the most current values for the db metrics. 
     The difference between the old and the new value is saved
     in the counter.
     @param sess is the session we're using target db metrics
     @param header message line filled with app specific info
     @returns true if data output, false if no data output because all 0s
    */
    public boolean outputMetrics(Session sess, String header) {
        Properties props = sess.getCounters(false);

	// make a pass thru to calc the new values and the delta since previous pass
	Iterator it = m_dbCounters.iterator();
	// The deltas are summed first so an interval with no change logs nothing, not even the header.
	// Deltas that cancel to zero also suppress the output.
	long sum = 0;
	while (it.hasNext()) {
	    DbCounter ctr = (DbCounter) it.next();
	    ctr.calcNextValue(props);
	    sum += ctr.getValue();
	}

	// if no values have changed, don't output any data
	if (sum == 0)
	    return false;

	// make another pass & output the values
	it = m_dbCounters.iterator();
	// The header is written only after the check confirms there is data, then one line follows per
	// counter, in array order.
	SessionConfig.logMessage(header,SessionConfig.getLevelInfo());
	while (it.hasNext()) {
	    DbCounter ctr = (DbCounter) it.next();
            StringBuffer strbuf = new StringBuffer(m_dbShortName);
	    strbuf.append(": ");
            strbuf.append(ctr.getName()); 
            strbuf.append(" ");
            strbuf.append(ctr.getValue()); 
	    SessionConfig.logMessage(strbuf.toString(),SessionConfig.getLevelInfo());
	}

	return true;
    }

    /**
     Method to update the counter inside this metrics instance; every
     m_maxctr calls the metrics are pulled from the Db and written to the log.
    */
    public void updatectr(Session sess) {
	// m_counter starts at -1, so the first call makes it 0 and logs at once; after that it logs
	// every m_maxctr calls. For example, with m_maxctr = 100 it logs at counts 0, 100, 200 and so
	// on.
	m_counter++;

	if (m_counter % m_maxctr == 0) {
	    // The elapsed time is rounded to the nearest second. For example, 1499 ms gives 1 and 1500
	    // ms gives 2.
	    long t = (System.currentTimeMillis()-m_start+500) / 1000L;
	    String header = m_dbShortName+": secs= "+t+" counter= "+m_counter;
	    outputMetrics(sess, header);
	    // The start time is reset after the output, so the time spent logging is not counted in
	    // the next interval.
	    m_start = System.currentTimeMillis();
	} 
    }

    /**
     Thread used to handle the actual pull from the PS db and send to the 
     log file of the monitored information.
    */
    public class MetricsThread extends DebugThread {

        MetricsThread() {
	    super("MetricsThread");
        }

        /**
         Main body of the thread.
        */
        public void threadMain() {
	    final long msecs = m_intervalSecs * 1000;
	    int nodata = 0;

	    if (DEBUG)
		debug("starting; interval= "+msecs);
	    try {
		// The thread joins the session before using it, and leaves it in the finally block, even
		// after an exception or an interrupt.
		m_session.join();
		while (!m_terminate) {
		    // The read lock is held only while the metrics are output, and is released before the
		    // wait so other threads are not blocked during the sleep.
		    m_lck.acquireReadLock();
		    try {
			String header = m_dbShortName+": Stats for last interval; secs= "+m_intervalSecs+" nodata= "+nodata;
			boolean hasData = outputMetrics(m_session, header);
                        // nodata counts the empty intervals in a row. It is shown in the next
                        // header and reset whenever data is logged.
                        if (hasData) nodata = 0; else nodata++;
		    } finally {
			m_lck.releaseReadLock();
		    }
		    try {
			synchronized(this) {
			    // The thread waits on its own monitor, so terminate() can wake it before the
			    // interval ends.
			    if (!m_terminate)
				wait(msecs);
			}
		    } catch( InterruptedException ex ) {
			// An interrupt ends the loop without checking m_terminate.
			break;
		    }
		}
	    } finally {
		m_session.leave();
	    }

	    if (DEBUG)
		debug("Exited ");
	}
    }

}
