package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * Implementation of a conceptual log file as a collection of files that are written sequentially, one after the other.
 */
final class VirtualLogFile {
	// Initialization parameter passed to MTStorageDatabase. It directs VirtualLogFile not to maintain
	// a log file if its value as a Boolean is TRUE
	final static String NO_LOGGING_PARAMETER = "NO_LOGGING";

	// Log files are named with this prefix. The rest of file name is a number literal
	final static String LOG_NAME_PREFIX = "LOG";

	final static int     MAX_CACHED_OPEN_LOG_FILES_DEFAULT  = 200;
	// Initialization parameter giving the maximum number of log files whose contents can be accessed at any one time.
	// If the initialization parameters VirtualLogFile was constructed with does not specify it, MAX_CACHED_OPEN_LOG_FILES_DEFAULT is used.
	final static String MAX_CACHED_OPEN_LOG_FILES_PARAMETER = "MAX_CACHED_OPEN_LOG_FILES";

	// Initialization parameter giving the size of the preallocated log space in bytes.
	// If the initialization parameters VirtualLogFile was constructed with does not specify it, 2*LOG_FILE_SIZE is used.
	final static String LOG_PREALLOCATION_SIZE_PARAMETER = "LOG_PREALLOCATION_SIZE";


	// This and following two strings are used to open files in corresponding mode
	final static String READ_ONLY = "r";
	final static String READ_WRITE_RW = "rw";
	final static String READ_WRITE_RWD = "rwd";

	/**
	 * Files are opened with "rwd" (content written synchronously) except on SunOS, which uses
	 * "rw". The system property _PSELogRWMode overrides either.
	 */
	final static boolean OPSYS_RW_MODE = System.getProperty("os.name").equalsIgnoreCase ("SunOS");
	final static String  READ_WRITE_OPEN_MODE = System.getProperty ("_PSELogRWMode", OPSYS_RW_MODE ? READ_WRITE_RW : READ_WRITE_RWD);

	// Maximal number of pages that a full log replication should send to standby
	final static int MAX_FULL_REPLICATION_PAGES_TO_SEND = 20;
	/**
	 * This is the replication batch limit in bytes. muchLogToReplicate compares the uncommitted
	 * backlog against it.
	 */
	final static int MAX_FULL_REPLICATION_BYTES_TO_SEND = MAX_FULL_REPLICATION_PAGES_TO_SEND * LogPage.PAGE_LENGTH;

	final private static int LOG_NAME_PREFIX_LENGTH = LOG_NAME_PREFIX.length();

	// Number of log files not to recycle even if all their pages are released
	final private static int FILES_TO_KEEP_FOR_DIAGNOSTICS = 5;

	// Each log file contains maximum LOG_FILE_MAX_PAGES data pages 
	final private static int LOG_FILE_MAX_PAGES = 500;
	final private static int LOG_FILE_SIZE = LOG_FILE_MAX_PAGES * LogPage.PAGE_LENGTH;
	/**
	 * By default, two full files are preallocated for a new database.
	 */
	final private static long LOG_PREALLOCATION_SIZE_DEFAULT = 2 * LOG_FILE_SIZE;

	private File m_dbDir;

	private boolean m_noLogging = false;

	private LogFile m_currentLogFile;
	private long m_highest;
	private long m_lowest;
	private long m_nextLogToAllocate;
	private LogTail m_tail;
	private LogEndIndicator m_logEndInidicator;

	// True if a new log file has been created and not used yet. Used to check if a new database needs to be created
	private boolean m_newLog;
	private LogFilesCache m_logFilesCache;
	private Cache m_cache;

	// Statistical variables
	private long m_logPagesWrite_statistics;
	private long m_logPagesRead_statistics;
	private long m_logFileSync_statistics;

	private boolean m_replicationActive = false;		// True if Primary sends a replica stream to the standby

	private LogPage m_currentLogPage;


	/**
	 * Constructor. Opens no log files; files are created as data is replicated into them.
	 */
	VirtualLogFile (File dbDir) throws IOException {
		m_dbDir = dbDir;
		m_currentLogFile = null;
		m_currentLogPage = null;
	}

	/**
	 * Constructor
	 * @param    dbDir Directory to store log files.
	 * @param    params Initialization parameters passed to MTSStorageDatabase. Those which relate to
	 *           log operation are passed to VirtualLogFile.
	 */
	VirtualLogFile (File dbDir, HashMap params) throws IOException {
		m_cache = null;
		m_dbDir = dbDir;
		m_nextLogToAllocate = 0;
		final Boolean is_NO_LOGGING = (Boolean) params.get (NO_LOGGING_PARAMETER);
		m_noLogging = (is_NO_LOGGING != null) ? is_NO_LOGGING.booleanValue () : false;
		// With logging off, no files are opened, and most methods return early or return
		// placeholders.
		if (m_noLogging)
			return;

		final long [] first_last = new long [2];
		long [] recovered_note_ID_and_next = recoverNextNoteID (first_last);
		m_logEndInidicator = new LogEndIndicator (recovered_note_ID_and_next [0], recovered_note_ID_and_next [1]);
		m_logEndInidicator.calcLogCommittedLength ();
		m_currentLogFile = new LogFile (m_dbDir);

		int maxCachedOpenLogFiles = MAX_CACHED_OPEN_LOG_FILES_DEFAULT;
		final Integer maxCachedOpenLogFiles_temp = (Integer) params.get (MAX_CACHED_OPEN_LOG_FILES_PARAMETER);
		if (maxCachedOpenLogFiles_temp != null)
			maxCachedOpenLogFiles = maxCachedOpenLogFiles_temp.intValue ();
		// A value of 0 or less is rejected, because the LRU cache would evict on its first insert.
		if (maxCachedOpenLogFiles < 1)
			throw new IOException ("MAX_CACHED_OPEN_LOG_FILES must be > 0, was set to " + maxCachedOpenLogFiles);

		m_logFilesCache = new LogFilesCache (maxCachedOpenLogFiles);

			long logPreallocationSize = LOG_PREALLOCATION_SIZE_DEFAULT;
			final Long logPreallocationSize_temp = (Long) params.get (LOG_PREALLOCATION_SIZE_PARAMETER);
			if (logPreallocationSize_temp != null)
				logPreallocationSize = logPreallocationSize_temp.longValue ();
		// Preallocation happens only when the directory holds no log files, i.e. for a new
		// database.
		if (first_last [0] == Long.MAX_VALUE)
			preAllocateFiles (logPreallocationSize / LOG_FILE_SIZE);
		openCurrentLogFile (first_last);
		// The next note ID positions the current file and the in-memory tail where writing
		// resumes.
		setInitialPosition (m_logEndInidicator.getNextNoteID ());

		m_logPagesRead_statistics = 0;
		m_logPagesWrite_statistics = 0;
		m_logFileSync_statistics = 0;
	}

	void replicateLog (long noteID, byte []data, int offset, int length, int noteEndPointer) throws IOException {
		boolean firstIteration = true;
		// Each pass copies at most up to the current page end. noteID and offset advance together,
		// so page headers are not skipped here; the caller's data is expected to be laid out in
		// page form.
		while (length > 0) {
			final int bytes_copied = replicateLogPage (firstIteration, noteID, data, offset, length, noteEndPointer);
			firstIteration = false;
			length -= bytes_copied;
			noteID += bytes_copied;
			offset += bytes_copied;
		}
	}
	private int replicateLogPage (boolean firstIteration, long noteID, byte [] data, int offset, int length, int noteEndPointer) throws IOException {
		final long pageNum = noteIDPageNum (noteID);
		final long physicalPage = pageNumToLocalPageNum (pageNum); 
		final long desiredLog = pageNumToLogNum (pageNum); 
		final int byteOffset = noteIDOffestInPage (noteID);
		// The page is written out and released only when this copy reaches the page end. A partial
		// page stays in m_currentLogPage for the next call.
		boolean flush = (byteOffset + length >= LogPage.PAGE_LENGTH);

		if (m_currentLogPage == null)
			m_currentLogPage = new LogPage ();
		m_currentLogPage.setPageNum (pageNum);
		// Only the page holding the start of this replicated chunk takes the supplied note end
		// pointer.
		if (firstIteration) 
			m_currentLogPage.storeNoteEndPointer (noteEndPointer);
		final byte [] pagebuffer = m_currentLogPage.getBuffer ();
		final int bytes_copied = Constants.MIN (LogPage.PAGE_LENGTH - byteOffset, length);
		System.arraycopy (data, offset, pagebuffer, byteOffset, bytes_copied);
		if (m_currentLogFile == null || m_currentLogFile.getLogNum () != desiredLog) {
			if (m_currentLogFile != null) {
				m_currentLogFile.close ();
				m_currentLogFile = null;
			}
			m_currentLogFile = new LogFile (m_dbDir);
			m_currentLogFile.create (desiredLog, LOG_FILE_SIZE, m_currentLogPage.pageIsRed ());
			// A file created for a page other than its first still gets page 0 written. This sets
			// the file's red bit, so recovery can tell the current pass from stale pages.
			if (firstIteration && physicalPage != 0) {
			// Set red bit to allow incorrect end of log notification.
				m_currentLogFile.setInitialPosition (0);
				m_currentLogFile.writeNext (m_currentLogPage, true, false);
			}
			m_currentLogFile.setInitialPosition (physicalPage);
		}
		m_currentLogFile.writeNext (m_currentLogPage, flush, false);
		if (flush)
			m_currentLogPage = null;
		return bytes_copied;
	}

	void endLogReplication () throws IOException {
		if (m_currentLogFile != null) {
		// Close the last file.
			m_currentLogFile.close ();
			m_currentLogFile = null;
		}
	}


	void getMetrics (Properties properties, String propertiesPrefix) {
		if (m_noLogging)
			return;
		properties.setProperty (propertiesPrefix + ".logPagesWrite_statistics"     , new Long (m_logPagesWrite_statistics).toString ());
		properties.setProperty (propertiesPrefix + ".logPagesRead_statistics"      , new Long (m_logPagesRead_statistics).toString ());
		properties.setProperty (propertiesPrefix + ".logFileSync_statistics"       , new Long (m_logFileSync_statistics).toString ());
	}

	/**
	 * Create cache for a maximum of maxCachedPages pages.
	 */
	void activateCache (int maxCachedPages) {
		if (m_noLogging)
			return;
		m_cache = new Cache (maxCachedPages);
	}


	/**
	 * Find the end of the log stored in the log files.
	 * @return   An array whose element 0 is noteID of last stored note, and element 1 points to where the
	 *           next not can be written. If there are no notes stored, return -1 and 8.
	 */
	private long [] recoverNextNoteID (long [] first_last) throws IOException {
		final long [] noteIDandNext = new long [2];
		noteIDandNext [0] = -1L;
		noteIDandNext [1] = 8L;

		if (m_noLogging)
			return noteIDandNext;
	
		getFirstLastLogFiles (m_dbDir, first_last);

		if (first_last [0] == Long.MAX_VALUE)
		// No log files were ever written
			return noteIDandNext;

		final LogFile lf = new LogFile (m_dbDir);
		final LogPage page = new LogPage ();
		// Files are scanned from the highest number down, so the first page found with a note end
		// is the end of the log.
		for (long file = first_last [1]; file >= first_last [0]; file--) {
			lf.open (file, READ_ONLY, LOG_FILE_SIZE);
			final long highestPage = lf.getCurrentPageNum () - 1;
			// Page 0 of a file holds the red bit of its most recent write pass. Pages carrying the
			// other red value are left over from an earlier pass and are ignored.
			lf.read (page, 0);
			if (highestPage != -1 && ! page.fileIsEmpty ()) {
			// Found a log file with data
				final boolean pageIsRed = page.pageIsRed ();
				for (long localPageNum = highestPage; localPageNum >= 0; localPageNum--) {
					lf.read (page, localPageNum);
					if (pageIsRed == page.pageIsRed ()) {
					// This page is part of last write, not first write
						final int end = page.getNoteEndPointer ();
						// An end pointer of 0 means no note ends on this page, so the scan keeps
						// going back.
						if (end != 0) {
							lf.close ();
							final long pageNum = calcAbsolutePageNum (file, localPageNum);
							page.setPageNum (pageNum);
							final int lastNoteLen = lastWrittenNoteLen (page, end);
							noteIDandNext [1] = pageNumAndOffsetToNextNoteID (pageNum, end);
							// The ID of the last note is found by moving back from the next free
							// position by the note's length, skipping page headers.
							noteIDandNext [0] = calcNoteIDOffsetBackwards (noteIDandNext [1], lastNoteLen);
							// Files after the one holding the recovered end carry no valid data
							// and are recycled. first_last[1] is lowered to that file.
							recycleIncompleteLogFiles (noteIDandNext [1], first_last);
							return noteIDandNext;
						}
					}
				}
				lf.close ();
			}
			else {
				lf.close ();
			}
		}
		// Reached when no file has a note end. The defaults -1 and 8 then mean the log is empty.
		recycleIncompleteLogFiles (noteIDandNext [1], first_last);
		return noteIDandNext;
	}


	/**
	 * Get the length of the last written note on this page. 
	 * @param   page Log page.
	 * @param   offset Offset in the page of the length indicator.
	 */
	private int lastWrittenNoteLen (LogPage page, int offset) throws IOException {
		final byte [] buffer4Len = new byte [4];
		int j = 3;
		final byte [] buffer = page.getBuffer ();

		// The 4-byte length is stored just before the end pointer and is read backwards, from
		// offset down to the first payload byte at 8. Bytes not found on this page come from the
		// tail of the previous page.
		for (int i = offset; i >= 8 && j >= 0; i--)
			buffer4Len [j-- ] = buffer [i];

		if (j >= 0) {
		// The length indicator continues at the end of the preceding page
			final long preceedingPageNum = page.getPageNum () - 1;
			final long preceedingLog = pageNumToLogNum (preceedingPageNum);
			final long localPageNum = pageNumToLocalPageNum (preceedingPageNum); 
			final LogFile lf = new LogFile (m_dbDir);
			lf.open (preceedingLog, READ_ONLY, LOG_FILE_SIZE);
			// This reads into the caller's page, so its buffer and contents are replaced by the
			// preceding page. The caller must not rely on the page after this call.
			lf.read (page, localPageNum);
			final byte [] prevBuffer = page.getBuffer ();
			int i = LogPage.PAGE_LENGTH - 1;
			while (j >= 0)
				buffer4Len [j--] = prevBuffer [i--];
			lf.close ();
		}
		// buffer4Len holds the bytes in stored order, whether they came from one page or were
		// split across two.
		return BitUtil.getInt (buffer4Len, 0);
	}
	

	void replicateLog (File dbDir, long minNoteID, long maxNoteID) throws IOException {
		final long firstPage = noteIDPageNum (minNoteID);
		final long lastPage = noteIDPageNum (maxNoteID);
		final long [] first_last = new long [2];
		getFirstLastLogFiles (dbDir, first_last);
		final LogFile destinationLogFile = new LogFile (dbDir);
		final LogPage page = new LogPage ();

		for (long pageNum = firstPage; pageNum <= lastPage; pageNum++) {
			final LogPage _page = getPageContent (pageNum);
			_page.copyTo (page);
			final long localPageNum = pageNumToLocalPageNum (pageNum);
			final long desiredLog = pageNumToLogNum (pageNum);

			// Open a log file on Standby for writing
			if (destinationLogFile.getLogNum () != desiredLog ) {
			// Page belongs to a different file then the one currently opened
				destinationLogFile.close ();
				// Find out if file exists on the standby
				boolean standbyFileExists = first_last [0] != Long.MAX_VALUE
					&& desiredLog >= first_last [0] && desiredLog <= first_last [1];
				if (standbyFileExists)
					destinationLogFile.open (desiredLog, READ_WRITE_OPEN_MODE, LOG_FILE_SIZE);
				else {
					destinationLogFile.create (desiredLog, LOG_FILE_SIZE, _page.pageIsRed ());
					// This applies the same red-bit rule as in replicateLogPage. Page 0 of a new
					// standby file is written first when copying starts mid-file.
					if (localPageNum != 0) {
					// This is the first write to this file
					// Set red bit to allow incorrect end of log notification.
						destinationLogFile.setInitialPosition (0);
						destinationLogFile.writeNext (page, true, false);
					}
				}
					destinationLogFile.setInitialPosition (localPageNum);
			}
			destinationLogFile.writeNext (page, true, false);
		}
		destinationLogFile.close ();
	}

	private void preAllocateLogFile (long number) throws IOException {
		final LogFile newLogFile = new LogFile (m_dbDir);
		newLogFile.create (number, LOG_FILE_SIZE, false);
		newLogFile.reallocateAll (LOG_FILE_MAX_PAGES, false);
		newLogFile.close ();
	}

	private void preAllocateFiles (long howMany) throws IOException {
		for (long i = 0; i < howMany; i++)
			preAllocateLogFile (i);
		m_nextLogToAllocate = howMany;
	}

	private void openCurrentLogFile (long [] first_last) throws IOException {
		if (first_last [0] == Long.MAX_VALUE) {
		// This is a new database, create log file
			m_newLog = true;
			m_currentLogFile.create (0, LOG_FILE_SIZE, false);
			m_highest = 0;
			m_lowest = 0;
		}
		else {
		// Open log file with the largest number for appending
			m_newLog = false;
			m_lowest = first_last [0];
			m_highest = first_last [1];
			m_currentLogFile.open (m_highest, READ_WRITE_OPEN_MODE, LOG_FILE_SIZE);
		}
	}

	/**
	 * @return   True if new database was created, False otherwise
	 */
	boolean newLogFile () {
		if (m_noLogging)
			return true;
		return m_newLog;
	}

	/**
	 * Recycles the log files that follow the file holding the given note ID.
	 * @param   noteID Next note ID recovered from the log.
	 * @param   first_last Lowest and highest log file numbers; item 1 is set to the file holding noteID.
	 */
	private void recycleIncompleteLogFiles (long noteID, long [] first_last) throws IOException {
		final long highest = first_last [1];
		final long currentFile = pageNumToLogNum (noteIDPageNum (noteID));

		// Recycle files that do not contain valid data.
		for (long i = currentFile + 1; i <= highest; i++) {
			final LogFile incompleteLogFile = new LogFile (m_dbDir);
			incompleteLogFile.open (i, READ_WRITE_RW, LOG_FILE_SIZE);
			incompleteLogFile.recycle (i, LOG_FILE_MAX_PAGES);
		}
		// Recycled files take numbers following the former highest file.
		m_nextLogToAllocate = highest + 1;

		first_last [1] = currentFile;
	}

	/**
	 * @param    lastNoteID Current value of last note ID, that allows to calculate next position in the log.
	 */
	private void setInitialPosition (long lastNoteID) throws IOException {
		if (m_noLogging)
			return;
		final long pageNum = noteIDPageNum (lastNoteID);
		final long desiredLog = pageNumToLogNum (pageNum); 
		// If the next note falls in a file past the highest existing one, that file is created
		// first.
		if (desiredLog > m_currentLogFile.getLogNum ())
			createLogFile ();
		m_currentLogFile.setInitialPosition (pageNumToLocalPageNum (pageNum));
		m_tail = new LogTail (calcAbsolutePageNum (m_highest, m_currentLogFile.getCurrentPageNum ()));
	}

	/**
	 * Return next page for write
	 * @param    readSourceFromLog Read data from log if true. This option is useful when a page is requested as part
	 *           of log replication, to ensure that potential partial page writes are not copied to live standby.
	 */
	synchronized LogPage getNextPageForWrite (boolean readSourceFromLog) throws IOException {
		if (m_noLogging)
			return new LogPage ();

		// The page is removed from the page cache, because the number is being rewritten and the
		// cached copy would be stale.
		final LogPage temp = m_tail.getNextPage (readSourceFromLog);
		if (m_cache != null)
			m_cache.remove (new Long (temp.getPageNum ()));
		return temp;
	}

	/**
	 * Write out to the disk the pages in the tail up to and including lastPage.
	 * @param    lastPage The last page to write.
	 */
	synchronized void writeTail (long lastPage) throws IOException {
		if (m_noLogging)
			return;
		final LogPage [] pages2write = m_tail.removeTail (lastPage);
		for (int i = 0; i < pages2write.length; i++) {
			// A new file is started before writing whenever the current one has reached
			// LOG_FILE_MAX_PAGES.
			createLogFileIfNeeded ();
			final LogPage page = pages2write [i];
			m_currentLogFile.writeNext (page, true, false);
			m_logPagesWrite_statistics++;
		}

	}

	/**
	 * Updates the committed length of the log, writes the given page, if any, to the current file and syncs the file.
	 * @param    page A page to write followed by sync.
	 */
	synchronized void forceToDisk (final LogPage page) throws IOException {
		if (m_noLogging)
			return;

		m_logEndInidicator.calcLogCommittedLength ();

		if (page != null) {
			// A forced page must be the only tail page and the last one served. Otherwise, write
			// order on disk would break.
			if (m_tail.tailSize () != 1 || m_tail.lastServed () != page.getPageNum ())
				throw new Error ("forceToDisk sequence error.");

			createLogFileIfNeeded ();
			// The page stays in the tail, unlike those removed by writeTail.
			m_currentLogFile.writeNext (page, /* last */ false, /* eol */ false); 
			m_logPagesWrite_statistics++;
		}

		// The sync runs even when no page is given, so already written tail pages become durable.
		m_currentLogFile.sync ();
		m_logFileSync_statistics++;
	}


	/**
	 * Return log physical lenght estimate, ignoring recycling. This method is intended for use by the log accounting mechanism
	 * only.
	 */
	synchronized long getLogPhysicalLengthEstimate () {
		if (m_noLogging)
			return 0;
		// For example, with 1000 pages served (lastServed 999) and m_lowest 1, the estimate is
		// 1000*P - 500*P, i.e. 500 pages. Recycled file numbers beyond m_highest are not counted.
		return (m_tail.lastServed () + 1) * LogPage.PAGE_LENGTH - m_lowest * LOG_FILE_SIZE;
	}

	/**
	 * Create a new log file if the current file is full.
	 */
	private void createLogFileIfNeeded () throws IOException {
		if (m_currentLogFile.getCurrentPageNum () >= LOG_FILE_MAX_PAGES)
			createLogFile ();
	}

	/**
	 * Create a new log file.
	 */
	private void createLogFile () throws IOException {
		m_currentLogFile.close ();
		m_currentLogFile = new LogFile (m_dbDir);
		m_currentLogFile.create (++m_highest, LOG_FILE_SIZE, /* red bit */ false);
		// Preallocated or recycled files are numbered ahead. This keeps m_nextLogToAllocate above
		// any file actually created.
		if (m_highest >= m_nextLogToAllocate)
		// We didn't preallocate this file
			m_nextLogToAllocate = m_highest + 1;
	}

	boolean muchLogToReplicate () {
		return m_replicationActive && (m_logEndInidicator.getNextNoteID () - m_logEndInidicator.getCommittedLength () 
			> MAX_FULL_REPLICATION_BYTES_TO_SEND);
	}

	/**
	 * Collects committed log data to be sent to the standby.
	 * @param    dataID ID of data which needs to be replicated.
	 * @param    replicateByPageBoundary Start replication at the beginning of the page holding dataID.
	 * @return   A ReplicationDataIndicator that contains an array with the desired data, or null if there is no new data.
	 */
	synchronized ReplicationManager.ReplicationDataIndicator getReplicationData (final long dataID
		, final boolean replicateByPageBoundary
	) throws IOException, InterruptedException {

		// With page-boundary replication, data restarts at byte 0 of the page holding dataID,
		// header included.
		final long startPos = replicateByPageBoundary ? noteIDPageNum (dataID) * LogPage.PAGE_LENGTH : dataID;
		
		m_replicationActive = true;

		final long committedLength = m_logEndInidicator.getCommittedLength ();
		// If the standby asks for data past what is committed here, the logs have diverged.
		if (committedLength < startPos) {
		// Standby has more log then we do
			throw new IOException ("Standby tries to skip log data");
		}
		else if (committedLength == startPos) {
		// There was no commit since the previous replication.
			return null;
		}

		final ReplicationManager.ReplicationDataIndicator rdi = new ReplicationManager.ReplicationDataIndicator ();
		try {
			final AccumDescriptor ad = new AccumDescriptor ();
			accumulateReplicationData (startPos, committedLength, rdi, MAX_FULL_REPLICATION_PAGES_TO_SEND, ad);
			// The first pass hit the page limit without finding a note end inside the copied
			// middle pages. The data is gathered again, up to the next page that has a note end,
			// so at least one whole note is sent.
			if (ad.m_maxPageHit && ad.m_largestPageWithNoteEnd == -1)
				accumulateReplicationData (startPos, committedLength, rdi, 
					(int)(findPageWithNoteEnd (ad.m_lastPageVisited + 1) - ad.m_firstPage + 1), ad);
			if (ad.m_maxPageHit)
				// Accumulated maximum of x number of pages, send only whole notes
				rdi.m_dataLength = ad.m_lengthOfFullNotes;
		}
		catch (FileNotFoundException e) {
		// The log file was already recycled; the standby has to synch up
			rdi.m_okStatus = false;
			return rdi;
		}
		rdi.m_okStatus = true;
		rdi.m_dataID = startPos;
		rdi.m_logData = true;
		return rdi;
	}

	private long findPageWithNoteEnd (long startAt) throws IOException {
		LogPage pageContent;
		do {
			// This walks forward until a page with a non-zero note end pointer is found.
			// getPageContent is expected to return a page for every committed page number.
			pageContent = getPageContent (startAt++);
			if (pageContent == null)
				throw new IOException ("VirtualLogFile.findPageWithNoteEnd: Could not locate an end note. Note end at page "
					+ (startAt - 1));
		} while (pageContent.getNoteEndPointer () == 0);
		return startAt - 1;
	}

	/**
	 * @param    firstNoteID
	 * @param    committedLength One byte past the last byte to copy.
	 * @param    rdi This class is filled with actual data copied.
	 * @param    maxPagesToCopy Maximum number of whole pages to copy between the first and the last page.
	 */
	private void accumulateReplicationData (final long firstNoteID, final long committedLength
		, final ReplicationManager.ReplicationDataIndicator rdi, final int maxPagesToCopy, final AccumDescriptor ad
	) throws IOException {

		ad.m_largestPageWithNoteEnd = -1;

		final long firstPageNum = noteIDPageNum (firstNoteID);
		// committedLength is one past the last byte, so the last page is the one holding
		// committedLength-1.
		final long lastPageNum = noteIDPageNum (committedLength - 1);
		final int byteOffset = noteIDOffestInPage (firstNoteID);

		// Unless one of following two is non zero, we copy one page only
		int bytes2CopyInLastPage = 0; 
		int wholePagesToCopy = 0;

		final int bytes2CopyInFirstPage;
		// For example, with firstNoteID = 2P+100 and committedLength = 5P+20, the copy takes P-100
		// bytes of page 2, 2 whole pages (3 and 4), and 20 bytes of page 5.
		if (lastPageNum > firstPageNum) {
			bytes2CopyInLastPage = noteIDOffestInPage (committedLength - 1) + 1;
			wholePagesToCopy = (int) (lastPageNum - firstPageNum - 1);
			bytes2CopyInFirstPage = LogPage.PAGE_LENGTH - byteOffset;
		}
		else {
			// Within a single page, only the bytes from byteOffset up to the committed end are
			// copied.
			bytes2CopyInFirstPage = noteIDOffestInPage (committedLength - 1) + 1 - byteOffset;
		}

		{
		// Copy whatever maximum we have room for
			final int temp = wholePagesToCopy;
			// Only the middle pages are capped. The first and last partial pages are always
			// included in bufferLen.
			wholePagesToCopy = Constants.MIN (maxPagesToCopy, wholePagesToCopy);
			ad.m_maxPageHit = wholePagesToCopy < temp;
		}

		final int bufferLen = bytes2CopyInFirstPage + bytes2CopyInLastPage + wholePagesToCopy * LogPage.PAGE_LENGTH;
		final byte [] buffer = new byte [bufferLen];

		byte [] pagebuffer;
		LogPage pageContent;
		int srcOffset;
		int destOffset = 0;
		int numBytes;

		ad.m_firstPage = firstPageNum;

		// Once the capped buffer is full, the loop stops before the last page.
		for (long pageNum = firstPageNum; pageNum <= lastPageNum && destOffset != bufferLen; pageNum ++) {
		// destOffset != bufferLen means that we haven't loaded end of one of the middle pages
			pageContent = getPageContent (pageNum);
			ad.m_lastPageVisited = pageNum;

			if (pageNum == firstPageNum) {
			// This is the first page. Store end note pointer so that standby can copy data 
			// properly to most recent incompleted write.
				srcOffset = byteOffset;
				numBytes = bytes2CopyInFirstPage;
				rdi.m_firstPageEndNotePointer = new Integer (pageContent.getNoteEndPointer ());
			}
			else if (pageNum == lastPageNum) {
			// This is not the first page. We may have more then one page, but if firstPageNum == lastPageNum, 
			// firstPageNum has precedence. So we use lastPageNum only if it differs from firstPageNum
				srcOffset = 0;
				numBytes = bytes2CopyInLastPage;
			}
			else {
			// We are copying a whole page
				srcOffset = 0;
				numBytes = LogPage.PAGE_LENGTH;
			}
			pagebuffer = pageContent.getBuffer ();
			numBytes = MIN (numBytes, bufferLen - destOffset); 
			System.arraycopy (pagebuffer, srcOffset, buffer, destOffset, numBytes);
			
			final int noteEndPointer = pageContent.getNoteEndPointer ();
			// A note end on a middle page marks a position where the data can be cut without
			// splitting a note. The position is recorded relative to the buffer, plus one to
			// include the end byte.
			if (noteEndPointer != 0 // this is an End-Of-Notes page
					&& pageNum != firstPageNum // we don't want to watch notes that started on previous page
					&& pageNum != lastPageNum  // we don't want to take a chance on a bogus EON, that would have come from a stale page in entirety
					&& numBytes >= noteEndPointer + 1 // this is to avoid uninitialized note end pointer
			) {
				ad.m_largestPageWithNoteEnd = pageNum;
				ad.m_lengthOfFullNotes = destOffset + noteEndPointer + 1;
			}

			destOffset += numBytes;
		}
		rdi.m_buffer = buffer;
		rdi.m_dataOffset = 0;
		rdi.m_dataLength = destOffset;
	}

	/**
	 * Synchronized in order to protect against a Log page that is concurrently written.
	 */
	synchronized LogPage getPageContent (final long pageNum) throws IOException {
		if (m_noLogging)
			throw new Error ("m_noLogging is on");

		final Long pageNumKey = new Long (pageNum);
		LogPage page = null;
		// Tail pages are checked first, because they are newer than anything on disk or in the
		// cache.
		page = m_tail.getPage (pageNum);
		if (page != null)
			return page;
		if (m_cache != null)
			page = (LogPage) m_cache.get (pageNumKey);
		if (page != null)
			return page;
		else {
			page = new LogPage ();
			getPageContentFromLogFile (page, pageNum);
			if (m_cache != null)
				m_cache.put (pageNumKey, page);
			return page;
		}
	}

	/**
	 * Read page contents directly from the log file without regard for the tail pages or cache.
	 */
	private void getPageContentFromLogFile (LogPage page, long pageNum) throws IOException {
		page.setPageNum (pageNum);
		final long desiredLog = pageNumToLogNum (pageNum); 
		final long localPageNum = pageNumToLocalPageNum (pageNum); 

		// The current file is read directly. Other files go through the LRU cache of open files.
		if (desiredLog == m_currentLogFile.getLogNum ())
			m_currentLogFile.read (page, localPageNum);
		else
			m_logFilesCache.get (desiredLog).read (page, localPageNum);
		m_logPagesRead_statistics++;
	}

	/**
	 * This method provides information for active notes reconstruction.
	 */
	LogEndIndicator getIndicator () {
		if (m_noLogging) {
			final LogEndIndicator logEndIndicator = new LogEndIndicator (-1L, 8L);
			logEndIndicator.calcLogCommittedLength ();
			return logEndIndicator;
		}
		return m_logEndInidicator;
	}

	/**
	 * Recycles all log files preceding the current log file.
	 */
	synchronized void releasePages () throws IOException {
		if (m_noLogging)
			return;
		// Everything below the current file is recycled, with no diagnostic files kept.
		recycleLogs (m_currentLogFile.getLogNum () - 1);
	}

	/**
	 * Recycles log files containing pages which are not used anymore.
	 * @param   lastReleasedPage Last page that is not needed anymore.
	 * <li>Leaves last files for diagnostics.
	 */
	synchronized void releasePages (long lastReleasedPage) throws IOException {
		if (m_noLogging)
			return;

		if (m_currentLogFile != null) {
			long lastLogFileToRecycle = pageNumToLogNum (lastReleasedPage) - 1;
			final long highestLogFile = m_currentLogFile.getLogNum ();

			// At least FILES_TO_KEEP_FOR_DIAGNOSTICS files below the current one are kept. For
			// example, with the current file 10 and a release up to file 7, recycling is cut back
			// to file 5.
			if (highestLogFile - lastLogFileToRecycle < (long) FILES_TO_KEEP_FOR_DIAGNOSTICS) {

				lastLogFileToRecycle = highestLogFile - (long) FILES_TO_KEEP_FOR_DIAGNOSTICS;

				if (lastLogFileToRecycle < 0)
				// Not enough files to recycle
					return;
			}

			recycleLogs (lastLogFileToRecycle);
		}
	}

	/**
	 * Recycles log files from the lowest one up to and including lastLogFileToRecycle for reuse.
	 * <li>A negative parameter recycles nothing. 
	 */
	private void recycleLogs (long lastLogFileToRecycle) throws IOException {
		if (lastLogFileToRecycle < 0)
			return;

		// Cached open handles for the files being recycled are closed first.
		m_logFilesCache.removeFiles (lastLogFileToRecycle);

		for (long i = m_lowest; i <= lastLogFileToRecycle; i++) {
			final LogFile logFile = new LogFile (m_dbDir);
			logFile.open (i, READ_WRITE_RW, LOG_FILE_SIZE);
			// Each recycled file gets the next number above everything allocated, so it is reused
			// as a future log file.
			logFile.recycle (m_nextLogToAllocate++, LOG_FILE_MAX_PAGES);
		}
		m_lowest = lastLogFileToRecycle + 1;
	}

	void close () throws IOException {
		if (m_noLogging)
			return;
		m_logFilesCache.close ();
		m_currentLogFile.close ();
	}


	// Utility methods

	private static long calcAbsolutePageNum (long logNum, long localPageNum) {
		return logNum * LOG_FILE_MAX_PAGES + localPageNum;
	} 
	private static long pageNumToLogNum (long pageNum) {
		return pageNum / LOG_FILE_MAX_PAGES;
	} 
	private static long pageNumToLocalPageNum (long pageNum) {
		return pageNum % LOG_FILE_MAX_PAGES;
	} 

	static long noteIDPageNum (long noteID) {
		return noteID / LogPage.PAGE_LENGTH;
	} 
	static long pageNumAndOffsetToNoteID (long pageNum, int offset) {
		return pageNum * LogPage.PAGE_LENGTH + offset;
	} 
	/**
	 * When the last byte of a note is the last byte of its page, the next note starts after the
	 * 8-byte header of the following page. For example, with page length P, page 3 and offset P-1
	 * give 3P+P-1+1+8 = 4P+8, the first payload byte of page 4.
	 */
	static long pageNumAndOffsetToNextNoteID (long pageNum, int offset) {
		long rslt = (pageNum * LogPage.PAGE_LENGTH + offset) + 1;
		if (offset + 1 == LogPage.PAGE_LENGTH)
			rslt += 8L;
		return rslt;
	} 

	static int noteIDOffestInPage (long noteID) {
		return (int) (noteID % LogPage.PAGE_LENGTH);
	} 
	static long prevNoteID (long noteID) {
		// Stepping back from offset 8 lands on the last byte of the previous page, not inside the
		// header.
		long prev = noteID - 1;
		// Skip the page header when stepping back from the first payload byte
		if (noteIDOffestInPage (noteID) == 8)
			prev -= 8L;
		return prev;
	} 
	/**
	 * Get a new note ID by applying an offset to an existing ID. Offset can be negative.
	 */
	static long calcNoteIDOffset (long noteID, long offset) {
		// A negative offset is handled by the backward variant with its absolute value.
		if (offset < 0)
			return calcNoteIDOffsetBackwards (noteID, offset * -1);
		// _offset is the number of bytes from noteID to the end of its page. If the move stays
		// inside the page, no header is crossed.
		long _offset = LogPage.PAGE_LENGTH - (noteID % LogPage.PAGE_LENGTH);
		if (_offset > offset)
			return noteID + offset;
		// Calculate how many page headers must be skipped going forward.
		return noteID + offset + (((offset - _offset)/(LogPageHeader.PAYLOAD_BYTES_IN_PAGE)) + 1) * 8L;
	}

	/**
	 * Get a new note ID by moving an existing ID back by the given number of bytes.
	 */
	private static long calcNoteIDOffsetBackwards (long noteID, long offset) {
		// This counts the payload bytes on this page before noteID, excluding the 8-byte header. A
		// noteID at the first payload byte gives 0, so any backward move crosses a header.
		long bytesOnThisPage = (noteID % LogPage.PAGE_LENGTH) - 8L;
		if (bytesOnThisPage >= offset)
			return noteID - offset;
		// Calculate how many page headers must be skipped going back.
		return noteID - offset - (((offset - bytesOnThisPage - 1)/(LogPageHeader.PAYLOAD_BYTES_IN_PAGE)) + 1) * 8L;
	}

	private static int MIN (int a, int b) {
		return a < b ? a : b;
	}

	/**
	 * @return   An array. Item 0 is lowest log file and item 1 is highest log file. If there are no log files, item 0 is
	 *           Long.MAX_VALUE and item 1 is -1.
	 */
	private long [] getFirstLastLogFiles (File dbDir, long [] first_last) throws IOException {
		final long [] rslt = first_last;
		long count = 0;

		final String [] dbFileNames = dbDir.list ();
		Integer myFileNum = null;
		long first = Long.MAX_VALUE;
		long last = -1;

		// List all files
		for (int i = 0; i < dbFileNames.length; i++) {
			myFileNum = null;
			if (dbFileNames [i].startsWith (LOG_NAME_PREFIX)) {
				myFileNum = new Integer (dbFileNames [i].substring (LOG_NAME_PREFIX_LENGTH));
				count++;

				if (myFileNum.longValue () < first)
					first = myFileNum.longValue ();
				if (myFileNum.longValue () > last)
					last = myFileNum.longValue ();
			}
		}
		rslt [0] = first;
		rslt [1] = last;

		if (first != Long.MAX_VALUE) {
		// There are some files
			final long myCount = last - first + 1;
			// Log file numbers must be contiguous. A gap means files are missing, and this throws.
			if (myCount != count)
				throw new IOException ("Only " + count + " log files were found. " + myCount + " are expected.");
		}
		return rslt;
	}


	/**
	 * Least Recently Used cache of log files with a size limit.
	 */
	private final class LogFilesCache {

		LRULogFileCache m_table;
		long m_lowestInCache = Long.MAX_VALUE;


		LogFilesCache (int maxSize) {
			m_table = new LRULogFileCache (maxSize);
		}

		/**
		 * Get a log file out of cache or open it from disk.
		 */
		LogFile get (long logNum) throws IOException {
			// Files below m_lowest have been recycled. Requests for them throw
			// FileNotFoundException, which replication treats as a need for full resync.
			if (logNum < m_lowest)
				throw new FileNotFoundException ("Log file " + logNum + " does not exist.");
			LogFile logFile = m_table.get (new Long (logNum));
			if (logFile == null) {
				logFile = new LogFile (m_dbDir);
				logFile.open (logNum, READ_ONLY, LOG_FILE_SIZE);
				if (logNum < m_lowestInCache)
					m_lowestInCache = logNum;
				final LogFile removedItem = m_table.put (new Long (logNum), logFile);
				// When the cache is full, the least recently used file is evicted and must be
				// closed here.
				if (removedItem != null) {
					removedItem.close ();
				}
			}
			return logFile;
		}


		void removeFiles (long lastLogFileToRecycle) throws IOException {
			if (lastLogFileToRecycle < m_lowestInCache)
				return;

			long lowestInCache = Long.MAX_VALUE;

			final Iterator i = m_table.keySet ().iterator();
			// The keys are copied before removal, so the map is not changed while its key set is
			// being iterated.
			final Long [] keys = new Long [m_table.size ()];
			int j = 0;
			while (i.hasNext ())
				keys [j++] = (Long) i.next ();
			
			for (int k = 0; k < keys.length; k++) {
				final long myLogNum = keys [k].longValue ();
				if (myLogNum <= lastLogFileToRecycle) {
					m_table.get (keys [k]).close ();
					m_table.remove (keys [k]);
				}
				else {
					if (myLogNum < lowestInCache)
						lowestInCache = myLogNum;
				}
			}
		}

		void close () throws IOException {
			// Long.MAX_VALUE closes and removes every cached file.
			removeFiles (Long.MAX_VALUE);
			m_table = null;
		}
	}

	/**
	 * Keeps in-memory pages of log that were not written out to the disk yet. The tail is
	 * a growing chain of pages; pages are removed from its start when they are written out.
	 */
	private final class LogTail {
		long m_nextPageNum;
		long m_firstPageNum;
		HashMap m_pages;
		HashSet m_pageSet;

		LogTail (long startAtPageNum) {
			m_nextPageNum = startAtPageNum;
			m_firstPageNum = startAtPageNum;
			m_pages = new HashMap ();
			m_pageSet = new HashSet ();
		}


		boolean pageInTail (LogPage page) {
			return m_pageSet.contains (page);
		}


		/**
		 * @param readContent Read page content from an existing file if true. This option is useful when a page
		 *        is requested as part of log replication, to ensure that old potentially partial page writes 
		 *        are not copied to live standby.
		 */
		LogPage getNextPage (boolean readContent) throws IOException {
			final LogPage rslt = new LogPage (m_nextPageNum);
			if (readContent)
				getPageContentFromLogFile (rslt, m_nextPageNum);
			m_pages.put (new Long (m_nextPageNum++), rslt);
			m_pageSet.add (rslt);
			return rslt;
		}

		LogPage getPage (long pageNum) {
			return (LogPage) m_pages.get (new Long (pageNum));
		}

		int tailSize () {
			return m_pages.size ();
		}

		long lastServed () {
			return m_nextPageNum - 1;
		}

		/**
		 * @param    upToPage Last page to remove from the tail.
		 */
		LogPage[] removeTail (long upToPage) {
			if (upToPage >= m_nextPageNum)
				 throw new Error ("Page " + upToPage + " was not created yet.");
			// Pages from the tail start up to upToPage are returned in page order for sequential
			// writing.
			final LogPage[] rslt = new LogPage [(int) (upToPage - m_firstPageNum + 1)];
			int index = 0;
			for (long i = m_firstPageNum; i <= upToPage; i++) {
				rslt [index] = (LogPage) m_pages.remove (new Long (i));
				m_pageSet.remove (rslt [index]);
				index ++;
			}
			m_firstPageNum = upToPage + 1;
			return rslt;
		}

	}

	private final class AccumDescriptor {
		boolean m_maxPageHit;
		int m_lengthOfFullNotes;
		long m_largestPageWithNoteEnd;
		long m_lastPageVisited;
		long m_firstPage;
	}

	/**
	 * LRU implementation of cache  
	 */
	final private class LRULogFileCache extends HashMap {
		// The least recently used Item
		private Item m_leastUsed = null;

		// The most recently used Item
		private Item m_mostUsed = null;
		private int m_maxSize;
		private int m_usedSize;


		LRULogFileCache (int maximumCapacity) {
			super ();
			m_maxSize = maximumCapacity;
			m_usedSize = 0;
		}


		public void clear () {
			super.clear ();
			m_leastUsed = null;
			m_mostUsed = null;
			m_usedSize = 0;
		}


		LogFile put (final Long key, final LogFile value) {
			LogFile result = null;
			// Duplicate keys are an error, because the chain and size count would diverge from the
			// map.
			if (containsKey (key)) 
				throw new Error (value.getClass ().getName () + " " + key + " already in cache");

			// A full cache evicts its oldest entry, which is returned so the caller can close it.
			if (m_maxSize == m_usedSize) {
			// Remove the least used item
				result = remove (m_leastUsed.key);
			}

			final Item item = new Item (key, value);
			super.put (key, item);

			m_usedSize ++;
			putAtEnd (item);
			return result;
		}


		LogFile get (final Long key) {
			final Item item = (Item) super.get (key);

			if (item == null)
				return null;

			// On a hit, the item moves to the most recent end of the chain.
			if (item != m_mostUsed) {
				removeFromChain (item);
				putAtEnd (item);
			}

			return item.logFile;
		} 


		LogFile remove (final Long key) {
			// Find the Item to be removed
			final Item item = (Item) super.remove (key);

			if (item == null) {
				return null;
			}
			removeFromChain (item);
			m_usedSize--;

			return item.logFile;
		}

		/**
		 * Remove the Item from the chain without regards to its size  
		 */
		private void removeFromChain (Item item) {
			final Item prev = item.prevItem;
			final Item next = item.nextItem;

			if (prev != null) prev.nextItem = next;
			if (next != null) next.prevItem = prev;

			if (m_leastUsed == item) m_leastUsed = next;
			if (m_mostUsed == item) m_mostUsed = prev;

			item.prevItem = null;
			item.nextItem = null;
		}

		/**
		 * Adjust the maximum size of the cache, never below the used size  
		 */
		void adjustSize (int newSize) {
			if (newSize < m_usedSize) m_maxSize = m_usedSize;
			else m_maxSize = newSize;
		}

		/**
		 * Insert a Item at the end of the chain  
		 */
		private void putAtEnd (Item item) {
		// The most recently used entry gets a reference to the new item
			if (m_leastUsed == null) {
				m_mostUsed = item;
				m_leastUsed = item;
				return;
			}

			// The chain runs from m_leastUsed to m_mostUsed. New and touched items are appended at
			// m_mostUsed.
			m_mostUsed.nextItem = item;
			item.prevItem = m_mostUsed;
			m_mostUsed = item;
		}


		// The internal structure (Item) of the LRULogFileCache
		private class Item {
			private Long key;
			private LogFile logFile;
			private Item nextItem; // Pointer to the next Item in chain
			private Item prevItem; // Pointer to the previous Item in chain

			Item (final Long key, final LogFile logFile) {
				this.key = key;
				this.logFile = logFile;
				prevItem = null;
				nextItem = null;
			}
		}

	}

	
}
