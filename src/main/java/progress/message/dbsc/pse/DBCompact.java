package progress.message.dbsc.pse;

import com.zenvenix.tools.dbdump.DBCopy;
import com.zenvenix.tools.dbdump.IStopIndicator;
import com.zenvenix.tools.dbdump.LogTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import progress.message.db.EDatabaseException;
import progress.message.zclient.DebugObject;

/**
 * Class to compact a PSE database, to be usable from both inside and outside a broker.
 */
public class DBCompact  extends DebugObject implements IStopIndicator 
{ 
    private String workingDir;
    private LogTarget logTarget = null;

    private File orig;
    private File origLog;
    private File newDbFile;
    private File newDbFileLog;
    private File linkFile;
    private File linkTargetDb;
    private File linkTargetLog;
    private String linkContent;

    /**
     * linkPresent and backupPresent are only ever set to true, so reusing an instance for a second
     * database keeps their values from the first.
     */
    boolean linkPresent; // the _link file remainins from previous compact
    boolean backupPresent; // the db file pointed to by _link file is valid
    boolean originalPresent; // the original database is present

    // DBCopy
    DBCopy dbc;

    boolean performCopyCleanup = false;
    boolean deleteNew = false;
    boolean copyNew = false;

    /**
     * Compaction stages in run order; the id selects the rollback branch in compact when a stage
     * fails.
     */
    static class CompactState {
	String name;
	int id;
	CompactState(String name, int id) {
	    this.name = name;
	    this.id = id;
	};
	public int getId() {
		return id;
	}

	public final static int RESTORE_ID = 1;
	public final static CompactState RESTORE = new CompactState("restore",RESTORE_ID);
	public final static int DB_COPY_INIT_ID = 2;
	public final static CompactState DB_COPY_INIT = new CompactState("db copy init",DB_COPY_INIT_ID);
	public final static int DB_COPY_ID = 3;
	public final static CompactState DB_COPY = new CompactState("db copy in progress",DB_COPY_ID);
	public final static int DELETE_ORIG_ID = 4;
	public final static CompactState DELETE_ORIG = new CompactState("deleting original files",DELETE_ORIG_ID);
	public final static int COPY_COMPACT_ID = 5;
	public final static CompactState COPY_COMPACT = new CompactState("copying compacted files",COPY_COMPACT_ID);
	public final static int CLEANUP_ID = 6;
	public final static CompactState CLEANUP = new CompactState("cleaning up",CLEANUP_ID);
    }
    CompactState state;
    
    /**
     * Set by stop() and read by DBCopy through shouldStop, so a running copy can be asked to end
     * early.
     */
    private boolean stop = false;
    
    /**
     * Constructor for out of broker compacting, where a external
     * working dir and logger object are needed.
     *
     * @param workingDir the work area for compacting
     * @param lt the log target abstraction to log messages into.
     */
    public DBCompact(String workingDir, LogTarget lt) {
	this.workingDir = workingDir;
	this.logTarget = lt;
    }

    /** 
     * constructor without working dir and log target; set them with the setters.
     */
    public DBCompact() {}

    public void setWorkingDir(String workingDirectory) {
	this.workingDir = workingDirectory;
    }

    public void setLogTarget(LogTarget lt) {
	this.logTarget = lt;
    }
    
    /**
     * Restores (if needed) the database specified by the full name
     * specified (containing the full path)
     *
     * @param sourceDbFullName the db file or the link file containing the full path of the .odb file
     * @param dbIdent the db file name.
     */
    public void restore(String sourceDbFullName, String dbIdent) throws IOException {
	// An existing original always wins over a backup, and a stale _link file is then just removed.
	computeFileLocations(sourceDbFullName, dbIdent);

	if (originalPresent) {
	    if (linkPresent) {
		linkFile.delete();
	    }
	    return;
	}
        // Neither original nor backup exists: nothing is done here, unlike the private restore,
        // which throws.
        if (!backupPresent) {
	    return;
	}
	restore();
    }
    
   /**
     * Compacts the database specified by the given full name,
     * using the working dir previously set to compact the database.
     *
     * This method is not thread safe (state is kept in fields).
     *
     * @param sourceDbFullName the db file or the link file containing the full path of the .odb file
     * @param dbIdent the db file name.
     */
     public void compact(String sourceDbFullName, String dbIdent)
    	throws EDatabaseException {
    	Throwable thrown = null;
		try {
		    // Must run first: every later step reads the file fields filled in here.
		    computeFileLocations(sourceDbFullName, dbIdent);
		    
		    state = CompactState.RESTORE;
		    // A true result means an interrupted run was recovered, and compaction is skipped for
		    // this call.
		    if (!restore()) {
				// NO restore was needed, we can go on to compact the db
				
				// starting the copy init
				state = CompactState.DB_COPY_INIT;
				if (CALLBACK) callback(state.name, state.id, new Object[] {this});
				initCompactDb();
				
			    // starting the copy of db content
				state = CompactState.DB_COPY;
			   
			    if (CALLBACK) callback(state.name, state.id, new Object[] {this});
				dbc.copy();
				
				// creating link file now, as the db has all its data
				createLinkFile();
				
				// deleting orig 
				state = CompactState.DELETE_ORIG;
	    		if (CALLBACK) callback(state.name, state.id, new Object[] {this});
				deleteOriginal();
				
				state = CompactState.COPY_COMPACT;
				if (CALLBACK) callback(state.name, state.id, new Object[] {this});
				renameCompacted();
				
				state = CompactState.CLEANUP;
				if (CALLBACK) callback(state.name, state.id, new Object[] {this});
				this.logTarget.log("result", "deleting link file: " + linkFile.getAbsolutePath());
				linkFile.delete();
		    }
		} catch (Throwable t) {
		    thrown = t;
		}
		if (thrown != null) {
		    String excDescr = describeException(thrown); 
		    this.logTarget.log("result", "caught exception in stage:" + state.name + " exception details:" + excDescr);
		    switch(state.getId()) {
		    // A failure during the copy leaves a partial new database; it is removed before the
		    // copy artifacts are cleaned up.
		    case CompactState.DB_COPY_ID:
				this.logTarget.log("result", "starting deletion of partially compacted files :" + newDbFile.getAbsolutePath());
				deleteTree(newDbFile);
				newDbFileLog.delete();
				this.logTarget.log("result", "deleted partially compacted files");
			    // falls through to the cleanup of the copy artifacts
		    case CompactState.DB_COPY_INIT_ID: 
				this.logTarget.log("result", "Starting cleanup of partial copy artifacts");
				// In this branch dbc is set unless the failure happened while DBCopy was being
				// created.
				dbc.cleanup();
				this.logTarget.log("result", "done cleanup of partial copy artifacts");
				break;
		   // The original may already be gone, so the locations are computed again and the files
		   // are restored from the link target.
		   case CompactState.DELETE_ORIG_ID:
		   case CompactState.COPY_COMPACT_ID:
		   		try {
					 computeFileLocations(sourceDbFullName, dbIdent);
				     restore();						   	
			    } catch (IOException io) {
				     logTarget.log("fatal error","failed in attempts to recover the compacted database from:" + 
						       newDbFile.getAbsolutePath());
				}
		   		break;
		   // there is no unfinished state before restore
		    case CompactState.RESTORE_ID:
 			default: break;
		    } // end of switch
		     // Every failure ends in this exception, whatever rollback was done, and the message
		     // names the failed stage.
		     throw new EDatabaseException("failed to compact at state:'" + state.name + "' of:" + dbIdent + " " + excDescr);
		}
	} // end of method

    /**
     * initial step of compact: compute file locations, and other important information.
     * @param sourceDbFullName
     * @param dbIdent
     */
    protected void computeFileLocations(String sourceDbFullName, String dbIdent)  {
	this.orig = new File(sourceDbFullName);
	// The pattern's dot matches any character, so any name ending in one character plus "odb" gets
	// the "odb" ending replaced. Example: a.odb becomes a.log.
	this.origLog = new File(sourceDbFullName.replaceAll(".odb$",".log"));
	this.newDbFile = new File(workingDir,dbIdent);
	this.newDbFileLog = new File(workingDir,dbIdent.replaceAll(".odb$",".log"));
	// A store that is a directory keeps its log inside it: the log moves with the database.
	if (orig.isDirectory()) {
	    this.origLog = orig;
	    this.newDbFileLog = newDbFile;
	}
	// The original only counts as present when both the database file and its log exist.
	originalPresent = orig.exists() && origLog.exists();
	// check _link file
	linkFile = new File(orig.getParent(), dbIdent + "_link");
	if (linkFile.exists()) {
	    linkPresent = true;
	    BufferedReader src = null;
	    try {
		src = new BufferedReader(new FileReader(linkFile));
		linkContent = src.readLine();
	    } catch (FileNotFoundException fnfe) {
		// this should fall through : very theoretical case
	    } catch (IOException e) {
		// do nothing: cught in next if linkContent == null
	    } finally {
		try {
		    if (src != null) {
			src.close();
		    }
		} catch (IOException ioe) {
		    // can't do anything
		}
	    }
	    // A link file that is empty or unreadable leaves backupPresent false, so no backup is
	    // used.
	    if (linkContent != null) {
		linkTargetDb = new File(linkContent);
		linkTargetLog = new File(linkTargetDb.getAbsolutePath().replaceAll(".odb$",".log"));
		if (linkTargetDb.isDirectory()) {
		    linkTargetLog = linkTargetDb;
		}
		// A backup only counts when both the database file and its log exist at the linked
		// location.
		if (linkTargetDb.exists() && linkTargetLog.exists())  {
		    backupPresent = true;
		}
	    }
	}
    }

    /**
     * If compact fails after this creates the code will have to copy the compacted db (target)
     * files onto the original db files.
     * @throws IOException
     */
    private void createLinkFile() throws IOException {
	// Stores the absolute path on one line; computeFileLocations reads back only that first line.
	FileWriter writer = new FileWriter(linkFile);	
	writer.write(newDbFile.getAbsolutePath());
	writer.close();
	this.logTarget.log("result", "Created link:" + linkFile.getAbsolutePath());
    }
    
    /**
     *
     * Restore the database: put the db and log files from the location specified in the _link file back onto the
     * normal location.
     * @return true if the restore really was carried out, i.e. the restore was needed
     * @throws IOException
     */
    private boolean restore() throws IOException {
	boolean ret = false;
	// if the original db is present, deleting the link file must have
	// raced with restore, in which case we are safe to exit after deleting the link file
	if (originalPresent) {
	    if (linkPresent) {
		    linkFile.delete();
	    }
	    return ret;
        }
	// neither the original db nor a backup is present: nothing to restore from
	if (!backupPresent) {
	    this.logTarget.log("result", "no backup to restore from, bailing");
	    throw new EDatabaseException("No database file, and no backup to restore from");
	}
	
	try {
	    this.logTarget.log("result", "attempting to restore db from:" + linkContent);
	    // The database file is moved before its log; if the log move fails, the exception goes up
	    // and the link file stays in place for a later retry.
	    File restoredOrig = renameOrMove(linkTargetDb, orig, true);
	    this.logTarget.log("result", "copied :" + linkTargetDb.getAbsolutePath() + " to " +
		    (restoredOrig != null ? restoredOrig.getAbsolutePath() : orig.getAbsolutePath()));
	    
	    File restoredOrigLog = linkTargetLog.equals(linkTargetDb) ? null : renameOrMove(linkTargetLog, origLog, true);
	    this.logTarget.log("result", "copied :" + linkTargetLog.getAbsolutePath() + " to " +
		    (restoredOrigLog != null ? restoredOrigLog.getAbsolutePath() : origLog.getAbsolutePath()));
	    
			// if db and log files were copied and a copy still has its temporary name,
			// rename it here to match the exact target name
	    if (restoredOrig != null && restoredOrig.exists()) {
	    	renameOrMove(restoredOrig, orig , false);
	    	this.logTarget.log("result", "renaming :" + restoredOrig.getAbsolutePath() + " to:" + orig.getAbsolutePath());
	    }
	    if (restoredOrigLog != null && restoredOrigLog.exists()) {
	    	renameOrMove(restoredOrigLog, origLog, false);
	    	this.logTarget.log("result", "renaming :" + restoredOrigLog.getAbsolutePath() + " to:" + origLog.getAbsolutePath());
	    }
	    this.logTarget.log("result", "restore successfull");
	    // The link is deleted only after both files are in place, so an earlier failure leaves the
	    // link for a later retry.
	    linkFile.delete();
	    this.logTarget.log("result", "deleted link file");
	    ret = true;
	} catch (IOException e) {
	    String excdescr = describeException(e);
	    this.logTarget.log("fatal error", " while restoring files from:" + linkContent + " exception:" + excdescr);
	    throw e;
	}
	return ret;
    }
    private String describeException(Throwable thrown) {
	StringBuffer sb = new StringBuffer();
	sb.append(thrown.getClass().getName()).append(":");
	sb.append(thrown.getMessage()).append(" ");
	StackTraceElement[] stack = thrown.getStackTrace();
	// Stack traces can be empty, for example when the VM leaves them out, so the first frame is
	// only read when one exists.
	if (stack.length > 0) {
	    sb.append("at:").append(stack[0].getClassName()).append(".");
	    sb.append(stack[0].getMethodName()).append("#").append(stack[0].getLineNumber());
	} else {
	    sb.append("no stack info");
	}
	return sb.toString();
    }

    /** Deletes a file, or a store directory with its contents. */
    private static void deleteTree(File f) {
	File[] children = f.listFiles();
	if (children != null) {
	    for (int i = 0; i < children.length; i++) {
		deleteTree(children[i]);
	    }
	}
	f.delete();
    }

    private void deleteOriginal() {
	this.logTarget.log("result", "Deleting original files: " + orig.getAbsolutePath());			
	// Return values are ignored: a failed delete is not detected here, and the rename that follows
	// may then fail.
	deleteTree(orig);
	origLog.delete();
    }
    
	/**
     * @throws IOException 
     */
    private void renameCompacted() throws IOException {
	this.logTarget.log("result", "renaming compacted files to original names");
	File tempNew = null, tempNewLog = null;
	try {
	    // Renaming the log only starts after the database file has been moved.
	    tempNew = renameOrMove(newDbFile, orig, true);
	    if (!newDbFileLog.equals(newDbFile)) tempNewLog = renameOrMove(newDbFileLog, origLog, true);
	} catch (IOException ioe) {
		// if one of the temp files renamings failed, clean up everything
		if (tempNew != null && tempNew.exists()) {
			tempNew.delete();
		}
		if (tempNewLog !=null && tempNewLog.exists()) {
			tempNewLog.delete();
		}
		this.logTarget.log("result", "renaming failed");
		throw ioe;
	}
	this.logTarget.log("result", "renaming successful");
    }
    
    private void initCompactDb() {

	this.logTarget.log("result", "starting compaction to: " + newDbFile.getAbsolutePath());
	dbc = new DBCopy(orig.getAbsolutePath(), newDbFile.getAbsolutePath(),  this.workingDir);
	dbc.setLogger(this.logTarget);
	dbc.setStopper(this);
	dbc.init();
    }
    
    /**
     * Renames the source file onto the dest file.
     *
     * If the plain rename was successful this method returns null.
     *
     * If the rename failed and copying is allowed, the source is copied into a temporary file in the
     * destination's directory, which is then renamed onto dest; the temporary file is returned.
     *
     * If the rename failed and copying is not allowed, or the temporary file could not be renamed,
     * an IOException is thrown.
     *
     * @param source the file to rename, not null
     * @param dest the rename target, not null
     * @param allowCopy if true, a copy is attempted when the rename fails.
     * @return null on a plain rename, otherwise the temporary copy file
     */
    private File renameOrMove(File source, File dest, boolean allowCopy) throws IOException {
	boolean renameOk = source.renameTo(dest);
	if (renameOk) {
	    return null;
	}
	// source and dest were different fs partitions or files and couldn't be renamed
	// so a plain copy might succeed

	// we can't have a copy: exception the caller with an IOException
	if (!allowCopy) {
	    throw new IOException("Could not rename the file(" + source.getAbsolutePath() + ", and not allowed to copy it");
	}
	// the copy goes to a temporary file next to dest first, so any coincidental existence of dest won't create a problem
	File tempDest = File.createTempFile("compact", "", dest.getParentFile());

	FileChannel sourceChannel = new FileInputStream(source).getChannel();
	FileChannel destinationChannel = new FileOutputStream(tempDest).getChannel();
	try {
	    // transferTo is called until the whole file has been copied.
	    long size = sourceChannel.size();
	    long pos = 0;
	    while (pos < size) {
		pos += sourceChannel.transferTo(pos, size - pos, destinationChannel);
	    }
	    boolean result = tempDest.renameTo(dest);
	    if (result == false) {
		throw new IOException("could not rename temporary file in-place from:" + tempDest.getAbsoluteFile() +
				      " to:" + dest.getAbsoluteFile());
		
	    }
	    // The source is deleted only after the copy has been renamed into place.
	    source.delete(); // source is copied, so it is not needed anymore, so we delete it
	} finally {
	    if(sourceChannel != null) sourceChannel.close();
	    if(destinationChannel != null) destinationChannel.close();
	}
	return tempDest;
    }
    /**
     * Method used in debugging only to check that the exception generated from a restore is
     * not eaten.
     */
    private void debugThrow() {
	boolean throwMe = false;
	if (throwMe) {
	    throw new RuntimeException("Test restore..", null);
	}
    }

    private static LogTarget getDefaultLogTarget() {
	LogTarget lt = new LogTarget() {
		public void log(String type, String message) {
		    System.out.println(type + ":" + message);
		}
	    };
	return lt;
    }
    
    public static void main(String[] args) throws EDatabaseException {
	
	String fullDbName = null;
	String dbFileName = null;
	
	if (args.length < 1) {
	    System.out.println("Must specify db name");
	    return;
	}
	fullDbName = args[0];
	File f = new File(fullDbName);
	dbFileName =  f.getName();
       
	LogTarget lt = getDefaultLogTarget();
	
	// The command line uses the current directory as the working dir and logs to standard output.
	DBCompact dbc = new DBCompact(".", lt);
	dbc.compact(fullDbName, dbFileName);
	}    
    public boolean shouldStop() {
		return this.stop;
	}
	public void stop() {
		this.stop = true;	
	}
}
