package com.zenvenix.tools.dbdump;

import com.zenvenix.Database;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.io.File;

/**
 * Copies a database into a new one: the source is opened read-only and its storage copied with
 * only its live contents, then the copy is opened and its roots are counted to check it. The
 * copy runs in a session of its own; a thread's own session is set aside meanwhile.
 */
public class DBCopy {
    private final String sourcePath;
    private final String destPath;
    private final String workingDir;
    private LogTarget logger;
    private IStopIndicator stopper;
    private boolean started;
    private boolean complete;

    public DBCopy(String sourcePath, String destPath, String workingDir) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        this.workingDir = workingDir;
    }

    public void setLogger(LogTarget logger) {
        this.logger = logger;
    }

    public void setStopper(IStopIndicator stopper) {
        this.stopper = stopper;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log("result", message);
        }
    }

    /** Checks that the source exists and that the copy's place is free. */
    public void init() {
        if (!new File(sourcePath).exists()) {
            throw new ObjectStoreException("The database to copy does not exist: " + sourcePath);
        }
        if (new File(destPath).exists()) {
            throw new ObjectStoreException("The copy would overwrite " + destPath);
        }
        if (workingDir != null && !new File(workingDir).isDirectory()) {
            throw new ObjectStoreException("The working directory does not exist: " + workingDir);
        }
        complete = false;
        log("copy of " + sourcePath + " to " + destPath + " prepared");
    }

    /** Makes the copy; returns the number of roots it holds. */
    public int copy() {
        // Checked before any session is touched, so a stop here leaves nothing to restore.
        if (stopper != null && stopper.shouldStop()) {
            throw new ObjectStoreException("The copy of " + sourcePath + " was stopped before it started.");
        }
        // The thread's own session is taken before leaving it, so that the finally block can
        // rejoin it.
        Session outer = Session.getCurrent();
        // The thread leaves its session so that it can join the copy's own session below.
        Session.leave();
        Session session = Session.create(null, null, "DBCopy");
        try {
            session.join();
            Database db = Database.open(sourcePath, Database.openReadOnly);
            try {
                log("copying " + sourcePath);
                // Set only once the source has opened, just before the backup may write destPath.
                // From here on, cleanup() may delete the copy.
                started = true;
                db.backup(destPath);
            } finally {
                db.close();
            }
            // A stop after the backup leaves complete false, so cleanup() removes the copy that
            // was just written.
            if (stopper != null && stopper.shouldStop()) {
                throw new ObjectStoreException("The copy of " + sourcePath + " was stopped.");
            }
            int roots = 0;
            Database copy = Database.open(destPath, Database.openReadOnly);
            try {
                // The roots are enumerated inside a read-only transaction of the copy's session.
                Transaction t = Transaction.begin(Database.openReadOnly);
                for (DatabaseRootEnumeration e = copy.getRoots(); e.hasMoreElements(); e.nextElement()) {
                    roots++;
                }
                t.commit();
            } finally {
                copy.close();
            }
            // Set only after the copy has opened and its roots were counted, so a copy that cannot
            // be read is still removed by cleanup().
            complete = true;
            log("copied " + roots + " roots to " + destPath);
            return roots;
        } finally {
            session.terminate();
            Session.leave();
            // outer is null when the thread had no session. It is rejoined only if it is still
            // active.
            if (outer != null && outer.isActive()) {
                outer.join();
            }
        }
    }

    /** Removes what an unfinished copy left behind; never a file that was there before the copy. */
    public void cleanup() {
        // started and complete are both false after init(), so nothing is deleted if the copy
        // never began.
        if (started && !complete) {
            delete(new File(destPath));
        }
    }

    /**
     * Children are deleted before their directory, because a directory must be empty to be
     * deleted. Failed deletes are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }
}
