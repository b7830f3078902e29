/*
 * File-based broker store in which each area (reg, gr, pubsub, ptp, dd) lives in its own database
 * file under one directory. Each file is opened as a PSEDbContext and cached in m_DbCtx under an
 * integer ident. getCtx returns a cached context or asks the DbSchemaPSE helper to open one, while
 * createNewContext builds a context, creates or opens its file and caches it. start requires the
 * directory to exist and takes a store-wide lock file; close closes every cached context, empties
 * the cache and releases that lock. Version info lives as a named root in the reg context, and
 * reads are preceded by validateDb's check of the stored broker name.
 */
package progress.message.db.pse;

import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.DuplicateKeyException;
import com.bradetec.mf.common.util.LockFile;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.pse.DbSchemaPSE;
import progress.message.util.DebugState;

public class PSEBrokerDb extends Db
{
      public static final int RETAIN_MODE_COMMIT = 3;

      public static final int RETAIN_MODE_ROLLBACK = 2;

      public static final int RETAIN_MODE_EVICT = 3;

      /**
       * Default store directory name, placed under the current directory when the constructor
       * receives no directory.
       */
      private static final String PSE_STORE_NAME= "SonicMQStore";

      /**
       * These are the suffixes appended to a context's file name: the data file, and a per-file
       * lock that createNewContext deletes before opening.
       */
      static final String PSE_DBFILE_EXTENSION= ".odb";
      static final String PSE_DBLOCKFILE_EXTENSION= ".lck";

      /**
       * Each area has a subdirectory name, a file name, and an ident used both as its m_DbCtx key
       * and as its case in getCtx. The reg and dd pairs are the ones the seemsConfigured checks
       * probe.
       */
      public static final String REG_DIR= "reg";
      public static final String REG_FILENAME= "reg";
      public static final int REG_CTX_IDENT= 1;
      public static final String GR_DIR= "gr";
      public static final String GR_FILENAME= "gr";
      public static final int GR_CTX_IDENT= 2;
      public static final String PUBSUB_DIR= "pubsub";
      public static final String PUBSUB_FILENAME= "pubsub";
      public static final int PUBSUB_CTX_IDENT= 3;
      public static final String PTP_DIR= "ptp";
      public static final String PTP_FILENAME= "ptp";
      public static final int PTP_CTX_IDENT= 4;
      public static final String DD_DIR= "dd";
      public static final String DD_FILENAME= "dd";
      public static final int DD_CTX_IDENT= 5;
      
      /**
       * Store-wide lock, held from a successful start until close; it is separate from the
       * per-file .lck files.
       */
      public static final String LOCK_FILENAME= "db.lck";

      /**
       * Maps Integer ident to an open PSEDbContext. Entries are added by createNewContext and
       * removed by close, close(ident) or destroy(ident).
       */
      Hashtable m_DbCtx= new Hashtable();

      /**
       * True only between a successful start and close. It keeps start from locking twice and
       * tells close whether to unlock.
       */
      boolean m_started= false;

      private String m_dbDir;

      private LockFile m_dbLockFile;

      DbSchemaPSE m_schemaHelper;
      String m_ddName;
         
      private volatile boolean m_closed= false;

      public static long PSE_NULL_DATE = 0L;

      /**
       * Hides Db's field of the same name. The constructor sets this copy from the same 0x40 debug
       * bit, and code in this class reads this copy.
       */
      boolean DEBUG1 = false;

      /**
       * Returns the base name unchanged, so "BrokerDBVer" is stored as-is in each file rather than
       * prefixed with the instance name. The broker name stored under the BrokerName root is what
       * validateDb compares.
       */
      public String rootName(String BaseName)
      {
          return BaseName;
      }

    /**
     * Does nothing: Db.shutdown has already called close on this store.
     */
    @Override
    public void onShutdown()
    {
    }
    
    public String getDbDir()
    {
        return m_dbDir;
    }
    
    public String getDDName()
    {
        return m_ddName;
    }

    public ISchemaDef getSchemaDef()
    {
        return m_schemaHelper;
    }

    /**
     * Returns the cached context, or asks the schema helper to open the area matching ident. An
     * ident outside 1 to 5 returns null without throwing. This method does not itself put the
     * opened context into m_DbCtx.
     */
    public PSEDbContext getCtx(int ident) throws EDatabaseException
    {
        PSEDbContext ctx= (PSEDbContext) m_DbCtx.get(new Integer(ident));
        if (ctx == null)
            switch (ident) {
                case REG_CTX_IDENT:
                    ctx= m_schemaHelper.openReg();
                    break;
                case GR_CTX_IDENT:
                    ctx= m_schemaHelper.openGR();
                    break;
                case PUBSUB_CTX_IDENT:
                    ctx= m_schemaHelper.openPubSub();
                    break;
                case PTP_CTX_IDENT:
                    ctx= m_schemaHelper.openPtp();
                    break;
                case DD_CTX_IDENT:
                    ctx= m_schemaHelper.openDD();
                    break;
            }
        return ctx;
    }
      
    //currently only special items like reg file is checked
      public boolean seemsConfigured() throws EDatabaseException
      {
          boolean result= false;

          // The first true result returns at once; otherwise false is returned. No context is
          // opened either way.
          if (PSEUtil.existsPSEDbFile(m_dbDir, REG_DIR, REG_FILENAME)) {
              if (DEBUG)
                  debug(
                      "seemsConfigured: returning true");
              return true;
          }
          if (DEBUG)
              debug(
                  "seemsConfigured: Completed Result= "
                      + result);
          return result;
      }
      
    //currently only special items like dd file is checked
      public boolean seemsConfiguredDD() throws EDatabaseException
      {
          boolean result= false;
          
          // The same probe as seemsConfigured, applied to the dd subdirectory and file.
          if (PSEUtil.existsPSEDbFile(m_dbDir, DD_DIR, DD_FILENAME)) {
              if (DEBUG)
                  debug(
                      "seemsConfiguredDD: returning true");
              return true;
          }
          if (DEBUG)
              debug(
                  "seemsConfiguredDD: Completed Result= "
                      + result);
          return result;
      }

      /**
       * Repeated calls do nothing once started. The directory is never created here; createNewDb
       * does that.
       */
      public void start() throws EDatabaseException, EDatabaseNotExists
      {
          if (DEBUG1)
              debug(
                  "start: m_started= " + m_started);
          if (!m_started) {
              File f= new File(m_dbDir);
              if (DEBUG)
                  debug(
                      "start ");
              if (!f.exists())
                  throw new EDatabaseNotExists(
                      "Directory does not exist " + m_dbDir);
            // The lock is taken before m_started is set, so when lockDb throws, m_started stays
            // false and a later close will not try to unlock.
            lockDb();
            m_started= true;
        }
      }


      public void createNewDb() throws EDatabaseException
      {
          // Only the directory tree is made; no database files are created here, and an existing
          // directory is accepted.
          createNewDbDir(m_dbDir);
          if (DEBUG)
              debug(
                  "createNewDbDir ");
      }

      // @todo Need to implement..
      public void pingDatabase()
      {
      }

    void createNewDbDir(String name) throws EDatabaseException
    {
        try {
            boolean created= false;
            File f= new File(name);
            if (!f.exists()) {
                // mkdirs reports failure by returning false, which is turned into an
                // EDatabaseException; a SecurityException is wrapped the same way below.
                created= f.mkdirs();
                if (!created)
                    throw new EDatabaseException("Can't create directory " + name);
            }
        } catch (SecurityException ex) {
            throw new EDatabaseException("Can't create directory "
                + name + " " + ex.toString());
        }
	}

      // Shut down the database, if necessary
      public void close() throws EDatabaseException
      {
        if(DEBUG1) debug("Close starting: m_started= " + m_started);
        m_closed = true;
        try {
            // Each context's close failure is swallowed, so one bad context neither stops the rest
            // nor skips the unlock.
            Enumeration entries= m_DbCtx.elements();
            while (entries.hasMoreElements()) {
                PSEDbContext ctx= (PSEDbContext) entries.nextElement();
                try {
                    ctx.close();
                    if (DEBUG)
                        debug(
                            "Closed " + ctx); //$NON-NLS-1$
                } catch (Throwable ex) {
                }
            }

            // Once the cache is emptied, a later getCtx goes back to the schema helper for every
            // area.
            m_DbCtx.clear();
        } finally {          
            // Running in finally releases the lock even if the loop throws. The lock is released
            // only if start had taken it.
            if (m_started)
                unlockDb();
            m_started= false;
        }

        if(DEBUG1) debug("Close completed");
      }

      /**
       * An ident with no cached context is a no-op apart from the debug line. The entry is removed
       * only after ctx.close returns, so an exception from close leaves it cached.
       */
      public void close(int ident)
      {
          PSEDbContext ctx= (PSEDbContext) m_DbCtx.get(new Integer(ident));
          if (ctx != null) {
              ctx.close();
              m_DbCtx.remove(new Integer(ident));
          }
          if (DEBUG)
              debug(
                  "Closed " + ctx); //$NON-NLS-1$
    }


      /**
       * Same lookup-then-remove order as close(ident), but calls destroy on the context instead of
       * close.
       */
      public void destroy(int ident)
      {
        PSEDbContext ctx = (PSEDbContext)m_DbCtx.get(new Integer(ident));
        if (ctx != null)
        {
           ctx.destroy();
            m_DbCtx.remove(new Integer(ident));
        }
	   if (DEBUG)
           debug("Destroyed "+ ctx);
      }

     public void validateDb() throws EDatabaseException
     {
         if (DEBUG)
            debug("validateDb: Starting... brokerName= "
                  + getBrokerName());

         // The check runs only when the reg file exists, so a store that is not yet configured
         // passes without being opened.
         if (seemsConfigured())
         {
            PSEDbContext ctx= (PSEDbContext) m_DbCtx.get(new Integer(REG_CTX_IDENT));
            boolean opened= false;
            // The reg context is opened only if none is cached, and close(REG_CTX_IDENT) below
            // runs only when this method did the opening. A context that was already in use is
            // left open.
            if (ctx == null)
            {
                ctx= getCtx(REG_CTX_IDENT);
                opened= true;
           }
            
            String nameInDb= PSEUtil.getStringRoot(ctx, rootName("BrokerName"));
            if (opened)
            {
               if (DEBUG)
                   debug("validateDb: closing reg");
               close(REG_CTX_IDENT);
            }

            //name in db may be null; this is okay
            if (nameInDb != null && ! nameInDb.equals(getBrokerName())) {
                Object[] parms= { nameInDb, getBrokerName()};
                String msg= MessageFormat.format(
                    prAccessor.getString("WRONG_DB"), parms); //$NON-NLS-1$  //$NON-NLS-3$
                throw new EDatabaseException(msg);
            }
        }
    }

        // Retrieve the db version info from the reg store
        public DBVersionInfo getDBVersionInfo() throws EDatabaseException
        {
            if (DEBUG)
                debug("getDBVersionInfo: Starting... rootname= "
                    + rootName("BrokerDBVer"));

        // The context is fetched before validateDb. When getCtx leaves it in m_DbCtx, validateDb
        // reuses it rather than opening and closing its own, and a broker-name mismatch throws
        // before any version is read.
        PSEDbContext ctx= getCtx(REG_CTX_IDENT);

        validateDb();
        // Now get the vers info
        DBVersionInfo versObj=
            PSEUtil.
            getDBVersionInfo(ctx, rootName("BrokerDBVer"));
        if (DEBUG)
            debug(
                "getDBVersionInfo: Completed...");

        return versObj;
    }
  
    // Store the db version info in the reg store
    public void setDBVersionInfo(DBVersionInfo vers)
        throws EDatabaseException
    {
        if (DEBUG)
            debug("setDBVersionInfo rootname= " + rootName("BrokerDBVer"));
        // Unlike getDBVersionInfo, writing does not call validateDb first.
        PSEDbContext ctx= getCtx(REG_CTX_IDENT);
        PSEUtil.setDBVersionInfo(ctx, rootName("BrokerDBVer"), vers);
        if (DEBUG)
            debug("setDBVersionInfo completed");
    }

    public boolean isRemoteDb()
    {
        // The store is always local files.
        return false;
    }
    
    public boolean isUniqueConstraintException(RuntimeException e) 
    {
        // A duplicate-key error from the object store counts as a unique-constraint violation; any
        // other runtime exception does not.
        if(e instanceof DuplicateKeyException)
            return true;
        else
            return false;
    }
    
    public boolean isTableNotFoundException(ObjectStoreException e) 
    {
        // A missing database root is treated as the equivalent of a missing table.
        if((Object) e instanceof DatabaseRootNotFoundException)
            return true;
        else
            return false;
    }
                          

    public void createRootTreeSet(PSEDbContext ctx, String name, Class classname, String primarykeyAccessor) throws EDatabaseException, EBrokerNameTooLong
    {

        // The name goes through rootName, which leaves it unchanged in this class.
        PSEUtil.createRootTreeSet (ctx, rootName(name), classname, primarykeyAccessor);
    }

    public PSEBrokerDb(String dir, String brokerInstance, String ddName) throws EDatabaseException
    {
        // Db's constructor runs first, registering this store for Db.shutdown and deciding name
        // quoting.
        super(brokerInstance);
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("PSEBrokerDb " + dir);
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_dbDir= dir;
        if (m_dbDir == null)
	        m_dbDir= "." + File.separator + PSE_STORE_NAME;
        m_ddName= ddName;
        // The helper is built last, so m_dbDir and m_ddName are already set if it reads them.
        m_schemaHelper= new DbSchemaPSE(this) ;
	    if (DEBUG)
	        debug("Constructed");
    }

    public PSEDbContext createNewContext (int ident, String dir, String dbfilename, boolean create) throws EDatabaseException, EDatabaseNotExists
    {

    if (DEBUG1) 
      debug ("createNewContext ident= " + ident + " dir= " + dir + " f= " + dbfilename + " create= " + create + " numDbsCtx= " + m_DbCtx.size());
    PSEDbContext pdb = null;
    try
    {
        String dbdir = null;
        // A null dir means the current directory. A missing directory throws EDatabaseNotExists
        // rather than being created.
        if(dir == null) dbdir = ".";
        else dbdir = dir;

        File f = new File(dbdir);
        if (!f.exists())
            throw new EDatabaseNotExists("Directory does not exist " + dbdir);

        // delete any stale lock file left for this db file
        File lockf = new File(f, dbfilename + PSE_DBLOCKFILE_EXTENSION);
        // For dir "/s/reg" and file name "reg", this removes "/s/reg/reg.lck" if present and then
        // uses "/s/reg/reg.odb". The delete result is not checked.
        if (lockf.exists())
        {
            lockf.delete();
            if (DEBUG1) debug ("createNewContext: deleted "+ lockf.getCanonicalPath()); 
        }

        // create database context
        f = new File(f, dbfilename + PSE_DBFILE_EXTENSION);
        String fulldbname = f.getCanonicalPath();
        pdb = new PSEDbContext(ident, fulldbname);

        // create builds a new database file; otherwise an existing one is opened.
        if(create) {
          pdb.create();
        }
        else {
          pdb.open();
        }

        // keep track of db contexts
        m_DbCtx.put (new Integer(ident), pdb);
        return pdb ;
    }
    catch (IOException ioe)
    {
        if(DEBUG1) ioe.printStackTrace();
        // An IOException, for example from resolving a canonical path, is rethrown as an
        // EDatabaseException carrying the original text.
        throw new EDatabaseException(ioe.toString());
    }
    }


    public void createRoot(PSEDbContext ctx, String name, Object obj) throws EDatabaseException, EBrokerNameTooLong
    {

        if (DEBUG)
            debug("Creating Root "+ rootName(name));
        PSEUtil.createRoot(ctx, rootName(name), obj);
    }

    public void createIndex (PSEDbContext ctx, String name, Class classname, String accessor, boolean ordered, boolean allowdups) throws EDatabaseException
    {
       if (DEBUG)
           debug("Creating index on "+rootName(name));
       PSEUtil.createIndex(ctx, rootName(name), classname, accessor, ordered, allowdups);
    }

    public String toString() { return "PSEBrokerDb for "+m_dbDir; }

    private void lockDb() throws EDatabaseException
    {
        File lockFile = new File(m_dbDir, LOCK_FILENAME);
        m_dbLockFile = new LockFile(lockFile.getAbsolutePath());

        // lock returns false when the lock cannot be taken. The message then shows the canonical
        // lock path, or the bare file name if that path cannot be resolved.
        if (!m_dbLockFile.lock())
        {
            String fname = LOCK_FILENAME;
            try {
                fname = lockFile.getCanonicalPath();
            } catch (IOException ex) {}

            Object[] parms = { m_dbDir, fname };
            String msg = MessageFormat.format(prAccessor.getString("LOCKFILE_EXISTS"), parms);  //$NON-NLS-1$
            throw new EDatabaseException(msg);
        }

    }


    private void unlockDb()
    {
        // The null check makes repeat calls harmless, and clearing the field lets a later start
        // create a fresh lock.
        if (m_dbLockFile != null)
        {
            m_dbLockFile.unlock();
            m_dbLockFile = null;
        }
    }


}
