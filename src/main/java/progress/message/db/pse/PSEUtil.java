/*
 * Static helpers for the database layer: directory and file checks, session setup, and reading or
 * writing named roots. Each root helper builds an anonymous OpExec whose doit gets the Database
 * and a Vector of parameters. The outer method fills that Vector in the exact order doit reads it,
 * then runs it through exec with an OpContext that holds the PSEDbContext and marks the work as an
 * update or as a serializable read. createSession is the only session factory PSEDbContext uses.
 */
package progress.message.db.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.util.OSTreeSet;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.prAccessor;
import progress.message.db.pse.util.OpContext;
import progress.message.db.pse.util.OpExec;
import progress.message.dbsc.pse.pc.reg.PSEBrokerDBVer;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class PSEUtil
{
    public static String buildDirName(String baseDir, String subdir)
    {
	return baseDir + File.separator + subdir;
    }
    /**
     * Every session gets the same three store properties; the ident labels the session, as in "id=
     * 3 db= /data/broker.odb".
     */
    static Session createSession(String ident)
    {
	Properties props = new Properties();
	props.setProperty("com.zenvenix.disableCrossTransactionCaching", "false");
	props.setProperty("com.zenvenix.queryDebugLevel", "0");
	props.setProperty("com.zenvenix.stringPoolSize", "0");
        return Session.create(null, props, ident);
    }
    
    // create a directory dir/subdir.
    public static void createNewDbSubDir(String dir, String subdir) throws EDatabaseException
    {
        // Creates only the last level: dir itself must already exist. A subdir that already exists
        // is not an error.
        String dirname = dir + File.separator + subdir;
	try
	{
	    File f = new File(dir);
	    if(!f.exists())
		throw new EDatabaseException("can't create subdir; parent directory does not exist "+dir);
	    f = new File(dirname);
	    boolean created = false;
	    if(!f.exists())
	    {
		created = f.mkdir();
		if(!created)
		{
		    throw new EDatabaseException("Can't create directory "+dirname);
		}
	    }
	}
	catch(SecurityException ex)
	{
	    throw new EDatabaseException("Can't create directory "+dirname+" " + ex.toString());
	}
	    
    }
    // delete a directory dir/subdir.
    public static void deleteDbSubDir(String dir, String subdir) throws EDatabaseException
    {
        // A missing parent or subdir is not an error. The result of File.delete is ignored, and it
        // removes only an empty directory.
        String dirname = dir + File.separator + subdir;
	try
	{
	    File f = new File(dir);
	    // nothing to do if dir does not exist
	    if(!f.exists()) return;
	    f = new File(dirname);
	    if(f.exists()) f.delete();
	}
	catch(SecurityException ex)
	{
	    throw new EDatabaseException("Can't delete directory "+dirname+" " + ex.toString());
	}
    }
    // does a PSE db file exist.
    public static boolean existsPSEDbFile(String dir, String subdir, String fname)
    {
        // The store file name gets the ".odb" suffix; for "/var/db", "msgs", "broker" on Unix this
        // checks "/var/db/msgs/broker.odb".
        String fullname = dir + File.separator + subdir + File.separator + fname +".odb";
	File f = new File(fullname);
	if(f.exists()) return true;
	return false;
    }
    /**
     * With a null primary key accessor the root is a plain tree set; otherwise the set is keyed by
     * that accessor on the given class. Runs as an update.
     */
    public static void createRootTreeSet(PSEDbContext ctx, String name, final Class classname, final String primarykeyAccessor)throws EDatabaseException
    {
        OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    String nm = (String)parms.elementAt(0);
		    Class classnm = (Class)parms.elementAt(1);
		    String pkAccessor = (String)parms.elementAt(2);
		    OSTreeSet tset = null;
		    if(pkAccessor == null) tset = new OSTreeSet(db);
		    else tset = new OSTreeSet(db, classnm, pkAccessor);
		    db.createRoot(nm, tset);
		    return null;
		}
	    };
	// create op context for writing in a transaction
	
	Vector parms = new Vector();
	// Order must match the indices read in doit: name, class, accessor.
	parms.addElement(name);
	parms.addElement(classname);
	parms.addElement(primarykeyAccessor);
	op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }
    
    /**
     * The root named name must already hold an OSTreeSet, for example one made by
     * createRootTreeSet, because doit casts it to that type.
     */
    public static void createIndex(PSEDbContext ctx,
				   String name,
				   final Class classname, final String accessor, final boolean ordered, final boolean dups) throws EDatabaseException
    {
	OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    String nm = (String)parms.elementAt(0);
		    Class classnm = (Class)parms.elementAt(1);
		    String accessor = (String)parms.elementAt(2);
		    Boolean ordered = (Boolean)parms.elementAt(3);
		    Boolean dups = (Boolean)parms.elementAt(4);
		    OSTreeSet tset = (OSTreeSet)db.getRoot(nm);
		    tset.addIndex(classnm, accessor, ordered.booleanValue(), dups.booleanValue());
		    return null;
		}
	    };
	// create op context for writing in a transaction
	
	Vector parms = new Vector();
	parms.addElement(name);
	parms.addElement(classname);
	parms.addElement(accessor);
	// Boxed because a Vector holds only objects; doit unboxes both flags at indices 3 and 4.
	parms.addElement(new Boolean(ordered));
	parms.addElement(new Boolean(dups));
	op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }

    /**
     * Although obj is typed Object, doit casts it to String, so only a String can be stored this
     * way.
     */
    public static void createRoot(PSEDbContext ctx, final String name, final Object obj) throws EDatabaseException
    {
        OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    String nm = (String)parms.elementAt(0);
		    String rootobj = (String)parms.elementAt(1);
		    db.createRoot(nm, rootobj);
		    return null;
		}
	    };
	// create op context for writing in a transaction
	
	Vector parms = new Vector();
	parms.addElement(name);
	parms.addElement(obj);
	op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }
    
    /**
     * A missing root throws DatabaseRootNotFoundException inside doit, which is turned into false;
     * it runs in an update context.
     */
    public static boolean existsRoot(PSEDbContext ctx, final String name) throws EDatabaseException
    {
        OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    Boolean result = new Boolean(false);
		    try 
		    {
			String nm = (String)parms.elementAt(0);
			db.getRoot(nm);
			result = new Boolean(true);
		    } catch (DatabaseRootNotFoundException ex) 
		    { /*nothing*/ } 
		    return result;
		}
	    };

	Vector parms = new Vector();
	parms.addElement(name);
	Boolean res = (Boolean)op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
	return res.booleanValue();
    }
    
    /**
     * Returns null when the root is missing or holds null; otherwise it returns a new String
     * copied from the stored value. It runs as a serializable read.
     */
    public static String getStringRoot(PSEDbContext ctx, String name) throws EDatabaseException
    {
	if(DebugState.GLOBAL_DEBUG_ON)
	    DebugObject.class_debug("PSEUtil", "getStringRoot: rootname= " + name);
	OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    String result = null;
		    try 
		    {
			String nm = (String)parms.elementAt(0);
			Object root =  db.getRoot(nm);
			if(root!=null)
			    result = new String((String)root);
			
		    } catch (DatabaseRootNotFoundException ex) 
		    { /*nothing*/ } 
		    return result;
		}
	    };

	Vector parms = new Vector();
	parms.addElement(name);
	return (String)op.exec(new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, ctx), parms);
    }

    /**
     * Returns defaults, with the version string set to the "NONE" text, when the root is missing
     * or null. Otherwise all six fields are copied and the version string is built from the
     * release name and build number.
     */
    public static DBVersionInfo getDBVersionInfo(PSEDbContext ctx, String rootname) throws EDatabaseException
    {
	if(DebugState.GLOBAL_DEBUG_ON)
	    DebugObject.class_debug("PSEUtil", "getDBVersionInfo: rootname= " + rootname);
	OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    PSEBrokerDBVer vers = null;
		    DBVersionInfo versObj = new DBVersionInfo();
		    versObj.m_version_in_database = prAccessor.getString("NONE");
 
		    try 
		    {
			vers = (PSEBrokerDBVer)db.getRoot((String)parms.elementAt(0));
			if(vers != null)
			{
			    versObj.m_abs_tables_version_in_database = vers.getAbsDBVersion();
			    versObj.m_build_number_in_database = vers.getBuildNumber();
			    versObj.m_release_name_in_database = vers.getReleaseName();
			    versObj.m_major_version_in_database = vers.getMajorVersion();
			    versObj.m_minor_version_in_database = vers.getMinorVersion();
			    versObj.m_rel_tables_version_in_database = vers.getRelDBVersion();
			    versObj.m_version_in_database = Db.buildDbVersionString(versObj.m_release_name_in_database,versObj.m_build_number_in_database);
			    if(DebugState.GLOBAL_DEBUG_ON)
				DebugObject.class_debug("PSEUtil", "getDBVersionInfo: version_in_database= " +
							versObj.m_version_in_database);
			}
		    } catch (DatabaseRootNotFoundException ex) 
		    { /*nothing*/ } 
		    return versObj;
		}
	    };

	Vector parms = new Vector();
	parms.addElement(rootname);
	
	Object res = op.exec(new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, ctx), parms);	
        return (DBVersionInfo)res;
    }
    /**
     * A null root gets a new version object that is registered with setRoot. An existing one is
     * changed in place and is not registered again. Runs as an update.
     */
    public static void setDBVersionInfo(PSEDbContext ctx, String rootname, final DBVersionInfo vers) throws EDatabaseException
    {
	if(DebugState.GLOBAL_DEBUG_ON)
	    DebugObject.class_debug("PSEUtil", "setDBVersionInfo: rootname= " + rootname);
	OpExec op = new OpExec()
	    {
		public Object doit(Database db, Vector parms) throws EDatabaseException
		{
		    String rootnm = (String)parms.elementAt(0);
		    PSEBrokerDBVer brokerver =(PSEBrokerDBVer)db.getRoot(rootnm);
		    DBVersionInfo vers = (DBVersionInfo)parms.elementAt(1);
		    boolean created = false;
		    if(brokerver == null)
		    {
			brokerver = new PSEBrokerDBVer();
			created = true;
			if(DebugState.GLOBAL_DEBUG_ON) DebugObject.class_debug("PSEUtil", "setDBVersionInfo: creating new PSEBrokerDBVer");
		    }
		    brokerver.setMajorVersion(vers.m_major_version_in_database);
		    brokerver.setMinorVersion(vers.m_minor_version_in_database);
		    brokerver.setRelDBVersion(vers.m_rel_tables_version_in_database);
		    brokerver.setAbsDBVersion(vers.m_abs_tables_version_in_database);
		    brokerver.setBuildNumber(vers.m_build_number_in_database);
		    brokerver.setReleaseName(vers.m_release_name_in_database);
		    if(created)
			db.setRoot(rootnm, brokerver);
		    return null;
		}
	    };
	Vector parms = new Vector();
	parms.addElement(rootname);
	parms.addElement(vers);
	// need to execute in a transaction
	op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);	
    }

}
