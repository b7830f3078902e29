/*
 * Appends framed notes to the tail of the virtual log and tracks the next note ID. Each note is a
 * 4-byte length prefix, the note's bytes starting with its type, and a 4-byte trailer repeating
 * the total length. These are copied into log pages that ActivePages takes from VirtualLogFile,
 * with full pages handed back through writeTail. replicateNotes accepts the same framing raw from
 * a replication source. open must run before any write, and this object's monitor guards the ID
 * fields and is where replication readers wait.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

final class NoteWriter implements INoteWriter
	{
	static final short HEADER_LENGTH = (short)4;
	static final short TRAILER_LENGTH = (short)4;
	static final short HEADER_PLUS_TRAILER_LENGTH = (short)(HEADER_LENGTH + TRAILER_LENGTH);

	private File m_dbDir;
	private VirtualLogFile m_virtualLog;
	private byte[] m_scratchBuffer;
	private LogEndIndicator m_logEndInidicator;
	private long m_nextNoteID;
	/**
	 * Next note ID as it stood right after the latest TransactionEndNote, or the open position if
	 * none has been written since.
	 */
	private long m_IDAfterLargestTransEnd;
	// offset in page
	private int m_currentPageOffset;
	private ActivePages m_activePages;

	// if a replication waiter is waiting, stop the wait
	private boolean m_stopWaitingForReplicationData;

	NoteWriter( File dbDir )
		{
		m_dbDir = dbDir;
		m_scratchBuffer = new byte[ HEADER_LENGTH ];
		m_stopWaitingForReplicationData = false;
		}

	VirtualLogFile getVirtualLog()
		{
		return m_virtualLog;
		}

	void releaseLog( long logicalLSN ) throws IOException
		{
		m_virtualLog.releasePages( VirtualLogFile.noteIDPageNum( logicalLSN ) );
		}

	void releaseLog() throws IOException
		{
		m_virtualLog.releasePages();
		}

	/**
	 * Order matters: the ActivePages constructor reads m_nextNoteID and m_virtualLog, so both must
	 * be set before it is created.
	 */
	void open( HashMap initParams ) throws IOException
		{
		m_virtualLog = new VirtualLogFile( m_dbDir, initParams );
		m_logEndInidicator = m_virtualLog.getIndicator();
		m_nextNoteID = m_logEndInidicator.getNextNoteID();
		m_IDAfterLargestTransEnd = m_nextNoteID;
		m_currentPageOffset = VirtualLogFile.noteIDOffestInPage( m_nextNoteID );

		m_activePages = new ActivePages();
		}

	void close() throws IOException
		{
		m_virtualLog.close();
		}

	void getMetrics( Properties props, String prefix )
		{
		if (m_virtualLog != null)
			m_virtualLog.getMetrics( props, prefix );
		}

	synchronized long getNextNoteID()
		{
		return m_nextNoteID;
		}

	synchronized long getIDAfterLastTransEnd()
		{
		return m_IDAfterLargestTransEnd;
		}

	synchronized void stopWaitingForData()
		{
		m_stopWaitingForReplicationData = true;
		notifyAll();
		}

	/**
	 * Loops on this monitor until the virtual log has data from startNoteID on, or
	 * stopWaitingForData sets the flag; forceTailToDisk and stopWaitingForData wake it. Returns
	 * null only when stopped, clearing the flag so the next call waits again.
	 */
	synchronized ReplicationManager.ReplicationDataIndicator getReplicationData( long startNoteID, boolean followLastWriter ) throws InterruptedException, IOException
		{
		m_stopWaitingForReplicationData = false;
		while (!m_stopWaitingForReplicationData)
			{
			ReplicationManager.ReplicationDataIndicator rdi = m_virtualLog.getReplicationData( startNoteID, followLastWriter );
			if (rdi != null)
				return rdi;
			wait();
			}

		m_stopWaitingForReplicationData = false;
		return null;
		}

	/**
	 * Copies each framed note unchanged, stepping by its length prefix. At a checkpoint note it
	 * parses it into syncCheckpointNote[0] and returns its index without writing it; otherwise it
	 * returns -1 after dataLength bytes. lastLSN[0] ends as the last written note's ID, or -1.
	 */
	synchronized int replicateNotes( byte[] logData, long seqNum, int startIndex, int dataLength, int startPrintIndex, long[] lastLSN, CheckpointNote[] syncCheckpointNote ) throws IOException
		{
		lastLSN[0] = -1;
		int currentIndex = (startPrintIndex == -1) ? startIndex : startPrintIndex;

		// a checkpoint at the first note is only taken when starting from the beginning
		boolean fromStart = (startPrintIndex == -1);
		boolean firstNote = true;
		while (currentIndex - startIndex < dataLength)
			{
			// With startPrintIndex given, a checkpoint as first note is written like any other, so
			// a caller can resume at an index a previous call returned without stopping there
			// again.
			if ((!firstNote || fromStart) && NoteFactory.isCheckpointNote( logData[ currentIndex + HEADER_LENGTH ] ))
				{
				syncCheckpointNote[0] = (CheckpointNote)NoteFactory.createNote( logData[ currentIndex + HEADER_LENGTH ], logData, currentIndex + HEADER_LENGTH + 1 );
				return currentIndex;
				}
			firstNote = false;
			int payloadLength = BitUtil.getInt( logData, currentIndex );
			// A zero or negative length would never advance currentIndex, so it is reported with
			// position details instead of looping.
			if (payloadLength <= 0)
				throw new IOException( "noteLength " + payloadLength + " total data length " + dataLength + " first note offset " + startPrintIndex + " start ID " + seqNum + " offset in page " + VirtualLogFile.noteIDOffestInPage( seqNum )  );
			lastLSN[0] = writeNote( logData, currentIndex, payloadLength );
			currentIndex += payloadLength;
			}

		return -1;
		}

	/**
	 * Shifts bytes left in place over each 8-byte page header inside data and returns the
	 * shortened length. The first header is PAGE_LENGTH minus the in-page offset into data, or at
	 * 0 when logicalLSN starts a page. Example: offset 0 and dataLength 20 move 12 bytes from
	 * startOffset+8 to startOffset and return 12.
	 */
	static int removePageHeaders( byte[] data, int startOffset, long logicalLSN, int dataLength )
		{
		int offsetInPage = VirtualLogFile.noteIDOffestInPage( logicalLSN );
		int pageContentOffset = 0 == offsetInPage ? 0 : LogPage.PAGE_LENGTH - offsetInPage;
		int pageCount = 1;
		while (pageContentOffset + HEADER_PLUS_TRAILER_LENGTH <= dataLength)
			{
			int sourceOffset = startOffset + pageContentOffset + HEADER_PLUS_TRAILER_LENGTH;
			int maxToMove = Constants.MIN( LogPageHeader.PAYLOAD_BYTES_IN_PAGE, dataLength - (pageContentOffset + HEADER_PLUS_TRAILER_LENGTH) );
			if (maxToMove > 0)
				System.arraycopy( data, sourceOffset, data, sourceOffset - HEADER_PLUS_TRAILER_LENGTH * pageCount, maxToMove );

			pageContentOffset += LogPage.PAGE_LENGTH;
			pageCount++;
			}

		return dataLength - (pageCount - 1) * HEADER_PLUS_TRAILER_LENGTH;
		}

	/**
	 * The note arrived already framed, so its prefix and trailer are copied as they are and the
	 * length includes both.
	 */
	private long writeNote( byte[] logData, int startIndex, int noteLength ) throws IOException
		{
		noteLength -= HEADER_PLUS_TRAILER_LENGTH;
		m_activePages.doneWithBuffers();
		long noteID = m_nextNoteID;
		write( logData, startIndex, noteLength + HEADER_PLUS_TRAILER_LENGTH, true );
		m_nextNoteID = VirtualLogFile.calcNoteIDOffset( m_nextNoteID, noteLength + HEADER_PLUS_TRAILER_LENGTH );
		if (NoteFactory.isTransactionEndNote( logData[ startIndex + HEADER_LENGTH ] ))
			m_IDAfterLargestTransEnd = m_nextNoteID;
		m_logEndInidicator.setNoteIDInfo( noteID, m_nextNoteID );
		m_activePages.doneWithBuffers();
		return noteID;
		}

	/**
	 * The prefix is first written as 0 and patched at the end, while the trailer holds the total
	 * length. Example: a PageAllocationNote writes 9 bytes, so noteLength is 17 and the next note
	 * ID advances by 17.
	 */
	synchronized long writeNote( INote note ) throws IOException
		{
		m_activePages.doneWithBuffers();
		long noteID = m_nextNoteID;
		// writePrefixLength needs this offset and the first page still in the active list, so
		// doneWithBuffers must not run before the prefix is patched.
		int startOffset = m_currentPageOffset;
		// invalid prefix length on error
		BitUtil.putInt( m_scratchBuffer, 0, 0 );
		write( m_scratchBuffer, 0, HEADER_LENGTH, false );
		int noteLength = note.writeNote( this ) + HEADER_PLUS_TRAILER_LENGTH; 
		BitUtil.putInt( m_scratchBuffer, 0, noteLength );
		// always write pointer to last note written
		write( m_scratchBuffer, 0, TRAILER_LENGTH, true );
		// write correct prefix length when done
		m_activePages.writePrefixLength( m_scratchBuffer, startOffset );
		m_nextNoteID = VirtualLogFile.calcNoteIDOffset( m_nextNoteID, noteLength );
		if (note instanceof TransactionEndNote)
			m_IDAfterLargestTransEnd = m_nextNoteID;
		m_logEndInidicator.setNoteIDInfo( noteID, m_nextNoteID );
		m_activePages.doneWithBuffers();
		if (m_virtualLog.muchLogToReplicate())
			forceTailToDisk();
		return noteID;
		}

	synchronized long forceTailToDisk() throws IOException
		{
		// Only a partly filled current page is passed; at offset 0 it holds nothing yet.
		boolean partialPage = (m_currentPageOffset != 0);
		m_virtualLog.forceToDisk( partialPage ? m_activePages.getCurrentPage() : null );

		notifyAll();

		return m_logEndInidicator.getLastWrittenNoteID();
		}

	/**
	 * Spans page boundaries, moving to a fresh page when the current one is full. With lastNote
	 * set, the offset of the last byte written becomes the page's note end pointer. A page filled
	 * exactly is replaced at once, so the current page always has room when the next write starts.
	 */
	private void write( byte[] data, int offset, int length, boolean lastNote ) throws IOException
		{
		int bytesToWrite = length;
		int currentOffset = offset;
		byte[] currentBuffer = m_activePages.getCurrentPage().getBuffer();
		while (bytesToWrite > 0)
			{
			if (m_currentPageOffset == LogPage.PAGE_LENGTH)
				{
				m_activePages.getNextPage();
				currentBuffer = m_activePages.getCurrentPage().getBuffer();
				}

			int bytesInPage = Constants.MIN( LogPage.PAGE_LENGTH - m_currentPageOffset, bytesToWrite );
			System.arraycopy( data, currentOffset, currentBuffer, m_currentPageOffset, bytesInPage );
			m_currentPageOffset += bytesInPage;
			bytesToWrite -= bytesInPage;
			currentOffset += bytesInPage;
			}

		if (lastNote)
			m_activePages.getCurrentPage().storeNoteEndPointer( m_currentPageOffset - 1 );

		if (m_currentPageOffset == LogPage.PAGE_LENGTH)
			m_activePages.getNextPage();
		}

	public void write( byte data ) throws IOException
		{
		m_scratchBuffer[0] = data;
		write( m_scratchBuffer, 0, 1, false );
		}

	public void write( byte[] data, int offset, int length ) throws IOException
		{
		write( data, offset, length, false );
		}

	private class ActivePages
		{
		private ArrayList m_activeList;

		ActivePages() throws IOException
			{
			// A log position in mid-page means the tail page already holds notes and is reopened
			// as partial.
			boolean partialPage = VirtualLogFile.noteIDOffestInPage( m_nextNoteID ) != 0;

			m_activeList = new ArrayList();
			m_activeList.add( m_virtualLog.getNextPageForWrite( partialPage ) );
			}

		void getNextPage() throws IOException
			{
			m_activeList.add( m_virtualLog.getNextPageForWrite( false ) );
			// writing continues after the page header
			m_currentPageOffset = 8;
			}

		LogPage getCurrentPage() { return (LogPage)m_activeList.get( m_activeList.size() - 1 ); }

		/**
		 * Puts the 4 prefix bytes at startOffset in the first active page, spilling any that do
		 * not fit to the second page just after its 8-byte header. Example: startOffset
		 * PAGE_LENGTH - 1 puts one byte on the first page and three at offsets 8 to 10 of the
		 * second.
		 */
		void writePrefixLength( byte[] prefixBytes, int startOffset )
			{
			int firstPageSpace = LogPage.PAGE_LENGTH - startOffset;
			byte[] firstPageBuffer = ((LogPage)m_activeList.get( 0 )).getBuffer();
			int firstPageBytes = Constants.MIN( HEADER_LENGTH, firstPageSpace );
			for (int i = 0; i < firstPageBytes; i++)
				firstPageBuffer[ startOffset + i ] = prefixBytes[i];

			if (firstPageSpace < HEADER_LENGTH)
				{
				byte[] secondPageBuffer = ((LogPage)m_activeList.get( 1 )).getBuffer();
				int length = HEADER_LENGTH;
				for (int i = firstPageBytes, j = 8; i < length; i++, j++)
					secondPageBuffer[j] = prefixBytes[i];
				}
			}

		/**
		 * Hands the second-to-last page's number to writeTail and keeps only the current page; a
		 * one-page list is left as is.
		 */
		void doneWithBuffers() throws IOException
			{
			if (m_activeList.size() > 1)
				{
				// write all but last buffer to the OS
				LogPage writtenPage = (LogPage)m_activeList.get( m_activeList.size() - 2 );
				m_virtualLog.writeTail( writtenPage.getPageNum() );

				LogPage lastPage = (LogPage)m_activeList.get( m_activeList.size() - 1 );
				m_activeList = new ArrayList();
				m_activeList.add( lastPage );
				}
			}
		}
	}
