package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;

    class LogFile extends DebugObject 
    {

	/** size of overhead info at start of log for things like timestamp */
        final static int OVERHEAD = 10;

	private final static int VERS_MOD = 0x8000;

	private LogStreamFile[] m_file;
	private String[] m_filePaths;
	private short[] m_version = new short[2];
        private long[] m_timestamp = new long[2];
	private LogStreamFile m_curfile;
	private int m_curfile_no;
	private LogInputStream m_logis;
	private LogOutputStream m_logos;
        private boolean m_inSync;
        private SyncpointLoc m_syncLoc;
         // m_syncLast holds the most recent (and the current) checkpoint.
        private SyncpointLoc m_syncLast;
        // m_syncLastInDb holds the last syncpoint location known to the database.
        private SyncpointLoc m_syncLastInDb;
        private long m_syncLastSize;

	private static boolean s_nofilter = true;
	private static PrintWriter s_pw = null;
	private static Properties s_filters = null;

        private DebugObject DbgSP = null;

	/**
	 * Constructor for global log file.
	 * The log files themselves are opened by open().
	 */
	LogFile() throws IOException
	{
          super( DebugState.GLOBAL_DEBUG_ON ? "LogFile" : null);

          DbgSP = new DebugObject("DebugSyncpoint");
          if (DbgSP.getDebug()) {
            DbgSP.debug( "Enabled");
          }

        }

        public void open() throws IOException {
            this.open(Config.LOG_FILE_1, Config.LOG_FILE_2);
        }
        
        public void open(String logFile1, String logFile2) throws IOException {
            this.open(logFile1, logFile2, Config.LOG_BLOCK_SIZE);
        }
        
        /**
         * Test whether the log files exist; if either is not found, throw
         * a FileNotFoundException.  Next, open the files, then read in the
         * timestamp and version number for each file.  Next, verify that
         * the two files were initialized to the same timestamp.
         */
        public void open(String logFile1, String logFile2, int blockSize) throws IOException {
            if (DEBUG) {
              debug("initializing");
            }
            // Both files must exist before either is opened. A missing file throws
            // FileNotFoundException, and no stream is created for the other one.
            File f1 = new File(logFile1);
            File f2 = new File(logFile2);
            if ( !f1.exists())
                throw new FileNotFoundException(logFile1);
            if ( !f2.exists())
                throw new FileNotFoundException(logFile2);
            m_file = new LogStreamFile[2];
            m_file[0] = new LogStreamFile(logFile1,blockSize, Config.LOG_BUFFERED_BLOCKS);
            m_file[1] = new LogStreamFile(logFile2,blockSize, Config.LOG_BUFFERED_BLOCKS);
            m_filePaths = new String[2];
            m_filePaths[0] = logFile1;
            m_filePaths[1] = logFile2;
            if (DEBUG) debug("reading version numbers");
            getvers(0);
            getvers(1);
            if (DEBUG) debug("File 0 readseq= " + m_file[0].getCurrentReadSequenceNumber() + " writeseq= " + m_file[0].getCurrentWriteSequenceNumber());
            if (DEBUG) debug("File 1 readseq= " + m_file[1].getCurrentReadSequenceNumber() + " writeseq= " + m_file[1].getCurrentWriteSequenceNumber());
            // Both files must carry the same initialization timestamp. Otherwise they belong to
            // different stores and startup fails.
            if ( m_timestamp[0] != m_timestamp[1] ) {
                throw new EStartupFailure(prAccessor.getString("STR209") 
                                          + logFile1 
                                          + prAccessor.getString("STR210")
                                          + (new Date(m_timestamp[0])) 
                                          + ", " + logFile2 + " was initialized " 
                                          + (new Date(m_timestamp[1])));
            }
            if (DEBUG) debug("init done");
        }

	/**
	 * Constructor for the global log file.
	 * Initialize the log files to versions 1 and -1 and the specified
	 * timestamp.
	 *
	 * @param timestamp put into log file(s) to make sure data
	 * 	comes from the same database
	 */
	LogFile(long timestamp) throws IOException
	{
           super(DebugState.GLOBAL_DEBUG_ON ? "LogFile" : null);

            DbgSP = new DebugObject("DebugSyncpoint");
            if (DbgSP.getDebug()) {
                DbgSP.debug( "Enabled");
            }

	    m_file = new LogStreamFile[2];
	    m_file[0] = new LogStreamFile(Config.LOG_FILE_1);
	    m_file[1] = new LogStreamFile(Config.LOG_FILE_2);
	    m_version[0] = 1;
	    m_version[1] = -1;
	    m_timestamp[1] = m_timestamp[0] = timestamp;

	    setvers(m_file[0], m_version[0], m_timestamp[0]);
	    setvers(m_file[1], m_version[1], m_timestamp[1]);

	}
	/**
	 * Reset the recovery log files for clearing a message store.
	 * This involves deleting the old files, reopening new
	 * recovery log files, and writing them out.
	 * @param timestamp database timestamp, in milliseconds.
	 */
	public void reset(long timestamp) 
		throws IOException 
	{
	    // Open streams are closed before the files are deleted and recreated, so the old handles
	    // do not hold the old files.
	    if(m_file != null){
		m_file[0].close();
		m_file[1].close();
	    }
	    File f = new File(Config.LOG_FILE_1);
	    f.delete();
	    f = new File(Config.LOG_FILE_2);
	    f.delete();

	    m_file = new LogStreamFile[2];
	    m_file[0] = new LogStreamFile(Config.LOG_FILE_1);
	    m_file[1] = new LogStreamFile(Config.LOG_FILE_2);
            m_filePaths = new String[2];
            m_filePaths[0] = Config.LOG_FILE_1;
            m_filePaths[1] = Config.LOG_FILE_2;
	    m_version[0] = 1;
	    m_version[1] = -1;
	    m_timestamp[1] = m_timestamp[0] = timestamp;

	    setvers(m_file[0], m_version[0], m_timestamp[0]);
	    setvers(m_file[1], m_version[1], m_timestamp[1]);
        }

        /**
         * Make copies of the recovery files in the designated directory.
         * @param targetDirectory directory to copy both recovery files into
         */
        void copy(String targetDirectory) 
                throws IOException {
            File file1 = new File(this.m_filePaths[0]);
            File file2 = new File(this.m_filePaths[1]);
            File filePath1 = new File(targetDirectory, file1.getName());
            File filePath2 = new File(targetDirectory, file2.getName());
            this.copy(this.m_filePaths[0], filePath1.getAbsolutePath(), 8192);
            this.copy(this.m_filePaths[1], filePath2.getAbsolutePath(), 8192);
        }
        /**
         * Make a copy of the source file to the target file location.
         * @param fromPath source file path
         * @param toPath target file path
         * @param blockSize size of data block for output file
         */
        private void copy(String fromPath, String toPath, int blockSize) 
                throws FileNotFoundException, IOException {
            if (DEBUG) debug("copying " + fromPath + " to " + toPath);
            LogStreamFile.copy(fromPath, toPath, blockSize);
        }

	/**
	 * Initially called to read in the whole log.  Then called on
	 * all continuation segments of the log.
	 */
	public long readLog(LogInputStream logis, EventListener l)
		throws IOException
	{
	    long lastloc = 0;
	    long nextseq = 1;

	    try{
		DataInputStream dis = new DataInputStream(logis);
		if (DEBUG) debug("Starting to read log; position= "+logis.getFilePointer());
		for(;;){
		    // The position is recorded before each event is read, so lastloc is the start of the
		    // last event attempted. onEndLog therefore receives the position where writing can
		    // resume.
		    lastloc = logis.getFilePointer();
		    LogEvent evt = LogEvent.readFromLog(dis);
                    if (DEBUG) debug( "loc= " + lastloc 
                                    + " read "
                                    + evt.toString());

		    if(evt instanceof EOFEvent){
                        if (DEBUG) debug("Reached EOF " + logis + " " + lastloc);

			LogInputStream cont =
			    continuation();
			if(cont != null){
			    logis = cont;
			    dis = new DataInputStream(logis);
			    if (DEBUG) debug("Continuing " + logis);
			} else
			    break;
		    } else {
			if(evt instanceof SyncEndEvt){
			    if(m_inSync)
                                if (DEBUG) debug("SyncEndEvt " + logis + " " + lastloc);
			} else if(evt instanceof EOLEvent){
                            if (DEBUG) debug("Reached EOL " + logis + " " + lastloc);
                            break;
                        }
			// The next expected sequence number is the event's first number plus the count it
			// consumes. For example, seq 10 spanning 3 numbers gives 13.
			nextseq= evt.getSeqNo() +
			    evt.getNumSeqNos();

			l.onLogEventRead( evt, lastloc, nextseq);
		    }
                }
	    } catch(EOFException e){
                if (DEBUG) {
                    debug("caught " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            } catch(ECorruptLogEvent e) {
                if (DEBUG) {
                    debug("caught " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            } catch(EUnknownLogEventType e) {
                if (DEBUG) {
                    debug("caught " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            } catch (ELogOutOfSequence e) {
                if (DEBUG) {
                    debug("caught " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            } catch (EMgramFormatError e) {
                if (DEBUG) {
                    debug("caught " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            }
            if (DEBUG) {
              debug( "Calling onEndLog " + lastloc);
            }
            l.onEndLog( lastloc);

            return nextseq;
        }

	/**
	 * Return the logical size of the log, ignoring the blocked
	 * character of the recovery log.
	 * @param physicalsize physical length of the
	 *	specified recovery log file
	 * @return logical length of the log
	 */
	public long LogicalSize(long physicalsize)
	{
	    return m_file[0].LogicalSize(physicalsize);
	}

	/** 
	 * Read in version number of a log file.
	 *
	 * @param fileno file to read in version # from
	 */
	private void getvers(int fileno) throws IOException {
	    DataInputStream dis = new DataInputStream(m_file[fileno].getInputStream());
	    m_version[fileno] = dis.readShort();
	    m_timestamp[fileno] = dis.readLong();
	}

	/**
	 * Set the version number and timestamp in the log file.
	 */
	private void setvers(LogStreamFile file, short version, long timestamp)
		throws IOException
	{
	    LogOutputStream logos = file.getOutputStream();
	    try {
		// Seeking to 0 may land in a protected block; that case is ignored so the header can still
		// be rewritten at the start of the file.
		logos.seek(0);
	    } catch (EProtectedBlockReached e) {
	    }
	    DataOutputStream dos = new DataOutputStream(logos);

	    dos.writeShort( version);
	    dos.writeLong( timestamp);

	    // The EOL event terminates the version+timestamp header
	    try{
		// 14L is the header length: a 2-byte short for the version plus an 8-byte long for the
		// timestamp, plus 4 bytes. The EOL event closes the header, so a reader of a fresh file
		// stops there.
		new EOLEvent().write2log(dos, 14L);
	    } catch (ELogEventTooLong e){
		throw new EAssertFailure( e.toString(), e);
	    }	   
	    // Flush and sync before returning, so the header is on disk before any log events are
	    // appended after it.
	    dos.flush();
	    logos.sync();
            if (DEBUG) debug("setvers: flushed");
	}

	/**
	 * Compare two version numbers taking into account wrap-around.
	 */
	private int versCompare(int v1, int v2) {
	    // Version numbers run modulo VERS_MOD, so 0 counts as newer than VERS_MOD-1: comparing 0
	    // with 32767 returns 1 because the counter has wrapped, and 32767 with 0 returns -1. Any
	    // other pair compares by plain numeric order.
	    if((v1 > v2 && !(v1 == VERS_MOD-1 && v2 == 0)) || (v1 == 0 && v2 == VERS_MOD-1)) return 1;
	    if(v1 == v2) return 0;
	    return -1;
	}

	long getTimestamp(){
	    return m_timestamp[0];
	}

        boolean inSync() {
          return m_inSync;
        }


	/**
	 * Start reading in the log file.  If this is the initiating
	 * startup of the recovery log, then syncloc = null and reading
	 * starts after the header of the older file.  Otherwise
	 * syncloc is the starting location for reading in log events.
	 * If the file position of syncloc can't be read, null is returned.
	 */
	LogInputStream beginRead(SyncpointLoc syncloc)
		throws IOException, EStartupFailure
	{
	    m_logos = null;
	    m_logis = null;

	    if( syncloc != null){
		try{
		    // A file number or position of -1 means the syncpoint location was never set; the
		    // IOException path below then returns null.
		    if(	syncloc.getFileNo() == -1 || syncloc.getFilePos() == -1){
			throw new IOException(prAccessor.getString("STR211")); 
		    }			
		    currentFile(syncloc.getFileNo());
		    m_logis = m_curfile.getInputStream();
		    m_logis.seek(syncloc.getFilePos());
                    m_syncLast = syncloc;
                    m_syncLastInDb = syncloc;
                    // The block holding the last syncpoint is protected so that later writes do
                    // not overwrite the data recovery starts from.
                    m_curfile.protectFilePos( m_syncLast.getFilePos());
		} catch(EStartupFailure e){
		    m_logis = null;
		    throw e;
		}catch(IOException e){
		    m_logis = null;
		}
	    } else {
		// A version of -1 in file 1 marks a freshly initialized pair where file 1 has never been
		// written, so reading starts in file 0. Otherwise reading starts in the file with the
		// lower (older) version.
		if(m_version[1] != -1 && 
		   versCompare(m_version[1], m_version[0]) == -1){
			currentFile(1);
		} else
		    currentFile(0);
		m_logis = m_curfile.getInputStream();
 		m_logis.seek( LogFile.OVERHEAD);
	    }
            if (DEBUG) {
              debug("Begin Read: m_logis is: " + m_logis + 
                            " pos is " + m_logis.getFilePointer());
            }
	    return m_logis;
	}

        /**
         * The stream the log is read with: after a continuation, the other file's.
         */
        LogInputStream getLogInputStream() {
                return m_logis;
        }

        LogOutputStream beginWrite()
                throws IOException
        {
                // Writing resumes where reading stopped. If there was no read, it starts just
                // after the file header.
                long pos = m_logis == null ?
                          LogFile.OVERHEAD : 
                          m_logis.getFilePointer();
                m_logos = m_curfile.getOutputStream();
                if (DEBUG) debug("beginWrite; currentFile= "+m_curfile_no+" pos= "+pos);
		try {
		    m_logos.seek(pos);
		} catch (EProtectedBlockReached e) {
		}
                if (DbgSP.getDebug()) {
                  DbgSP.debug("beginWrite; currentFile= "+m_curfile_no+" pos= "+pos);
                  if (m_syncLast != null && m_curfile_no == m_syncLast.getFileNo() &&
                      m_syncLast.getFilePos() >= pos) {
                    DbgSP.debug("***** Begin Write: writepos before last syncpoint" +
                                " m_syncLast= " + m_syncLast +
                                " m_curfile_no= " + m_curfile_no +
                                " pos= " + pos +
                                " m_syncLastInDb= " + m_syncLastInDb
                                );
                  }
                  if (m_syncLastInDb != null && m_curfile_no == m_syncLastInDb.getFileNo() &&
                      m_syncLastInDb.getFilePos() >= pos) {
                    DbgSP.debug("***** Begin Write: writepos before last DB syncpoint" +
                                " m_syncLastInDb= " + m_syncLastInDb +
                                " m_curfile_no= " + m_curfile_no +
                                " pos= " + pos +
                                " m_syncLast= "+m_syncLast
                                );
                  }
                }
                // Clearing m_logis marks the switch from read mode to write mode.
                m_logis = null; // end read mode
                return m_logos;
        }

        void seekWrite(long pos) throws IOException {
                m_logos.seek(pos);
        }

	/**
	 * Set current file.  The current file is the one to which log
	 * events will currently be written.
	 *
	 * @param fileno current log file
	 */
	private void currentFile(int fileno){
	    m_curfile_no = fileno;
	    m_curfile = m_file[m_curfile_no];
	}

        synchronized void beginSyncpoint() throws IOException {
                m_inSync = true;
                // The syncpoint starts at the current write position in the current file. The
                // sequence number is advanced so that events written during the syncpoint are
                // numbered past it.
                m_syncLoc =
                        new SyncpointLoc((short) m_curfile_no, 
                                        m_logos.getFilePointer());
                m_curfile.incSequenceNumber();
        }

        synchronized boolean checkSyncpointOverwrite( long pos, IStateEvent evt)  throws IOException {
          boolean result = false;
          boolean dbOverWrite = false;
          
          // The database syncpoint check runs only when syncpoint debugging is on. Its result is
          // used only to report a mismatch with the in-memory syncpoint check.
          if (DbgSP.getDebug()) {
            dbOverWrite = checkDbSyncpointOverwrite(pos, evt);
          }

          try {

            if (m_syncLast == null) {
              return false;
            }
            if (m_syncLast.getFileNo() != m_curfile_no) {
              return false;
            }
            long syncPos = m_syncLast.getFilePos();
            long posPlusEvtsize = pos + evt.memsize();
            // An overwrite is reported only when the event would start at or before the last
            // syncpoint and extend past it. For example, pos 100 with size 50 over a syncpoint at
            // 120 returns true.
            if (pos <= syncPos  &&  posPlusEvtsize > syncPos) {
              if (DbgSP.getDebug()) DbgSP.debug("LogFile.checkSyncpointOverwrite returning true; " +
                            " syncLast= " + m_syncLast +
                            " fileno= " + " pos= " + pos +
                            " posPlusEvtsize= " + posPlusEvtsize
                            );
              result = true;
              return true;
            }
          } finally {
            if (DbgSP.getDebug()) {
              if (!result) {
                if (dbOverWrite) {
                  long posPlusEvtsize = pos + evt.memsize();
                  (new EAssertFailure("***********************LogFile.checkSyncpointOverwrite returning FALSE; " +
                                      " checkDbSyncpointOverwrite returning TRUE; " +
                                " syncLast= " + m_syncLast +
                                      " m_syncLastInDb= " + m_syncLastInDb +
                                      " currentLogPos= " + pos +
                                      " posPlusEvtsize= " + posPlusEvtsize
                                      )
                    ).printStackTrace();
                }
              }
            }
          }
          return false;
        }

          synchronized boolean checkDbSyncpointOverwrite( long pos, IStateEvent evt)  throws IOException {
            if (m_syncLastInDb == null) {
              return false;
            }
            if (m_syncLastInDb.getFileNo() != m_curfile_no) {
              return false;
            }
            long syncPos = m_syncLastInDb.getFilePos();
            long posPlusEvtsize = pos + evt.memsize();
            if (pos <= syncPos  &&  posPlusEvtsize > syncPos) {
              return true;
            }
            return false;
          }

        synchronized SyncpointLoc getSyncpointLoc() {
                return m_syncLoc;
        }

        synchronized long getLastSyncpointSize() {
                return m_syncLastSize;
        }

	synchronized SyncpointLoc endSyncpoint() {

          m_inSync = false;
          if (m_syncLast != null) {
            // Protection moves from the previous syncpoint's file to the new syncpoint's position,
            // so only the latest syncpoint is guarded.
            LogStreamFile fileOfPreviousSyncpoint = m_file[ m_syncLast.getFileNo()];
            fileOfPreviousSyncpoint.unprotect();
          }
          m_syncLast = m_syncLoc;
          int fileNoOfCurrentSyncpoint = m_syncLast.getFileNo();
          LogStreamFile fileOfCurrentSyncpoint = m_file[ fileNoOfCurrentSyncpoint];
          fileOfCurrentSyncpoint.protectFilePos( m_syncLast.getFilePos());
                m_syncLastSize = 0;
                // The syncpoint size is measured only when writing is still in the same file. For
                // example, a syncpoint at 200 with the writer at 1200 gives a size of 1000;
                // otherwise it stays 0.
                if (m_curfile_no == fileNoOfCurrentSyncpoint) {
                        try {
                                long curfilepos = m_logos.getFilePointer();
                                long syncpos = m_syncLast.getFilePos();
                                if (syncpos < curfilepos) {
                                        m_syncLastSize =
                                                curfilepos - syncpos;
                                }
                        } catch (IOException e) {
                        }
                }
                if (DEBUG) {
                        try {
                          debug( "EndSyncpoint m_logos is: " +
                                    m_logos + " pos is " +
                                    m_logos.getFilePointer() +
                                    " syncsize= " + m_syncLastSize +
                                    " lastSPLoc= " + m_syncLast);
                          debug("EndSyncpoint currentFile= "+m_curfile_no +
                                      " writeseq= " + m_curfile.getCurrentWriteSequenceNumber());
                        }
                        catch (IOException e) {}
                }
                // Clearing m_syncLoc ends the in-progress syncpoint; getSyncpointLoc() returns
                // null until the next beginSyncpoint().
                m_syncLoc = null;
                return m_syncLast;
        }

        public void newDbSyncpointLoc( SyncpointLoc sp) {
          m_syncLastInDb = sp;
        }
        
        synchronized LogOutputStream startNewFile()
                throws IOException {
                 if (DEBUG) debug("startNewFile (1) oldFile= "+m_curfile_no+" newfile "+(1-m_curfile_no));
		int newFileNo = 1 - m_curfile_no;
		// The new file's version is one above the other file's, wrapping at VERS_MOD. For example,
		// 32767 becomes 0, which versCompare then ranks as newer.
		m_version[newFileNo] =
		    (short) ((m_version[1-newFileNo] + 1) % VERS_MOD);
		setvers(m_file[newFileNo], m_version[newFileNo], m_timestamp[newFileNo]);
                // The write sequence number must be read before currentFile() switches m_curfile.
                // It is then carried into the new file so that numbering continues across the
                // switch.
                long currentSequenceNumber = m_curfile.getCurrentWriteSequenceNumber();
                if (DEBUG) debug("startNewFile (2) m_curfile_no= "+m_curfile_no+" seqno= "+currentSequenceNumber);
		currentFile(newFileNo);
                m_curfile.setWriteSequenceNumber(currentSequenceNumber);
		m_logos = m_curfile.getOutputStream();
		m_logos.seek( LogFile.OVERHEAD);
                if (DEBUG) debug("startNewFile (3) (after currentFile(n)); m_curfile_no= "+m_curfile_no+" seqno= "+m_curfile.getCurrentWriteSequenceNumber());
                return m_logos;
	}

	/**
	 * Return an input stream for the other log file, if it
	 * continues the current one.
	 *
         * When the log file is switched, the current read sequence number
         * is carried over to the other file.
         *
	 * @returns a log input stream, or null if the other file's
	 *	sequence number is lower than the current one.
	 */
	LogInputStream continuation()
		throws IOException
	{
                long currentSequenceNumber = m_curfile.getCurrentReadSequenceNumber();
                long otherFileSeqNo = m_file[ 1 - m_curfile_no].getCurrentReadSequenceNumber();
                if (DEBUG) debug("Continuation currentSequenceNumber= "+currentSequenceNumber+
                                             " otherFileSeqNo= "+otherFileSeqNo
                                             );
                // If the other file's sequence number is behind the current one, it holds older
                // data rather than a continuation, so reading stops here.
                if (otherFileSeqNo < currentSequenceNumber) return null;
		currentFile(1-m_curfile_no);
                // The other file picks up the current read sequence number, so events read from it
                // are checked against the running sequence.
                m_curfile.setReadSequenceNumber( currentSequenceNumber);
		m_logis = m_curfile.getInputStream();
		m_logis.seek( LogFile.OVERHEAD);
		if (DEBUG) {
                  debug("Continuation pos= " + m_logis.getFilePointer() + " " + m_logis);
                }
		return m_logis;
        }

        public long getSize() {
          // This reports the on-disk length of the current file's configured path, not the paths
          // passed to open().
          return (new File( m_curfile_no == 0 ? Config.LOG_FILE_1 : Config.LOG_FILE_2)).length();
        }

	synchronized boolean checkSyncpointDone(long pos ) {
	    boolean result= false;
	    // A syncpoint counts as done only when it lies in the current file, strictly before pos.
	    if(m_syncLast != null &&
                m_curfile_no == m_syncLast.getFileNo() &&
		m_syncLast.getFilePos() < pos)
		result = true;
	    if (DEBUG) debug("checkSyncpointDone fileno "+m_curfile_no+ " pos= "+pos+" result= "+result);
	    return result;
	}

        public void close() throws IOException {
          m_file[0].close();
          m_file[1].close();
          m_file = null;
        }

	public void syncSequenceNumbers() {
          long currentSequenceNumber = m_curfile.getCurrentReadSequenceNumber();
           m_curfile.setWriteSequenceNumber( currentSequenceNumber);
        }

        public void setSize(long size) throws IOException {
            // A size of zero or below is ignored, and files that are not open are skipped.
            if (size > 0 && m_file[0] != null)
                m_file[0].setSize(size);
            if (size > 0 && m_file[1] != null)
                m_file[1].setSize(size);
        }

	/*---------------------------------------------------------------------------------------
	 * Support to take a dump of the recovery (log) files.
	 *---------------------------------------------------------------------------------------
	 */
	public static void main(String[] args) 
		 throws IOException
	{
	    String base= "F:\\temp\\dump";
	    if(args.length > 0) base= args[0];
	    dumpLogFile(base + File.separator + "recoverylog1.bin",
			base + File.separator + "recoverylog2.bin",
			(short) 1, OVERHEAD, 
			base + File.separator + "dump.txt",
			base + File.separator + "dump.filter");
	}	

	private static void dumpLogFile(String logFile1, 
					String logFile2, 
					short fileno, long pos,
					String outputFile,
					String filterFile)
		 throws IOException
	{
	    s_filters = new Properties();
        Config.LOG_BLOCK_SIZE = 8192;
	    LogFile lf= new LogFile();
	    lf.open(logFile1, logFile2, 8192);
	    SyncpointLoc sp =
		new SyncpointLoc(fileno, pos);
	    // Without a filter file every event is dumped. With one, only event types whose property
	    // is set to "true" are dumped.
	    if( (new File(filterFile)).exists()){
		s_filters.load(new FileInputStream(filterFile));
		s_nofilter = false;
	    }
	    FileOutputStream fos = 
		new FileOutputStream(outputFile);
	    s_pw= new PrintWriter(fos);

	    // From the older file, where recovery starts: a log that was never switched has its events
	    // in recoverylog1.bin only, so starting at sp (file 1) would dump none of them.
	    LogInputStream lis= lf.beginRead(null);
	    EventListener rlr = new EventListener() {
		    public void onEndLog( long lastloc) {
			s_pw.println( "END: "+lastloc);
			s_pw.close();
			System.out.println( "END: "+lastloc);
		    }
		    public void onLogEventRead(
				      LogEvent evt, 
				      long lastloc, 
				      long nextseq) {
			String s = LogTrace.typeToString( evt.type());
			if(s_nofilter ||
			   s_filters.getProperty( s, "false").equalsIgnoreCase( "true")){
			    String supplement= "";
			    // special treatment of GSSubscribeEvt for human's
			    // convenience:
			    if( evt.type() == 114){
				GSSubscribeEvt gse = (GSSubscribeEvt) evt;
				GSVirtualClock gsv = gse.getVirtualClock();
				long g = gsv.getVirtualClock();
				Date dt= new Date( g);
				supplement= " VC = "+dt.toString();
			    }
			    s_pw.println( "READ: "+ evt.toString() + supplement);
			    System.out.println("READ: "+ evt.toString() + supplement);
			}
		    }
		};
		lf.readLog(lis, rlr);
	}	
}
