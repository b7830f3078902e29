package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * The log reader can navigate through the log forwards and backwards.
 */
final class LogReader
{
    private static final boolean ASSERT_MODE = false;
    // The following are initialized when the log scroller is created.
    private VirtualLogFile m_virtualLog;
    private NoteWriter m_noteWriter;
    // the note ID to start reading from.
    private long m_nextNote;

    // state that is valid when this scroller is reused.
    private LogPage m_currentPage;
    private byte[] m_scratchBuffer;
    // the offset in the above buffer
    private int m_offsetInCurrentBuffer;
    /**
     * null means not positioned yet, TRUE means just before a note read forward, FALSE means just
     * after a note read backward.
     */
    private Boolean m_positionedBefore; // do not use boolean - may need a false/true/ didnotstartYet

    // cloning operation
    LogReader createClone()
    {
        // The clone shares the same page object and gets its own scratch buffer.
        LogReader cloned = new LogReader(m_noteWriter);
        cloned.m_nextNote = m_nextNote;
        cloned.m_currentPage = m_currentPage;
        cloned.m_offsetInCurrentBuffer = m_offsetInCurrentBuffer;
        cloned.m_positionedBefore = m_positionedBefore;

        return cloned;
    }

    /**
     * Sequential calls to getNext() or getPrev() are assumed
     * to be satisfied from the current position.
     * @param nextNote Note at this position will be read.
     */
    LogReader(NoteWriter noteWriter, long nextNote)
    {
        init(noteWriter);
        reposition(nextNote);
    }

    LogReader(NoteWriter noteWriter)
    {
        init(noteWriter);
    }

    void init(NoteWriter noteWriter)
    {
        m_scratchBuffer = new byte[4];
        m_noteWriter = noteWriter;
        m_virtualLog = m_noteWriter.getVirtualLog();
    }

    // Jump to this position the next time a note is read.
    void reposition(long nextNote)
    {
        m_nextNote = nextNote;
        m_currentPage = null;
        // The first note in a page starts right after the page header.
        m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH;
        m_positionedBefore = null;
    }

    INote getNext() throws IOException
    {
        if (m_positionedBefore == null) {
            positionBefore(m_nextNote, true);
        }
        else if (!m_positionedBefore.booleanValue()) {
            // After a backward read the position is at the note's end, so the next note's ID is
            // worked out again before reading forward.
            long newNeededLSN = VirtualLogFile.pageNumAndOffsetToNextNoteID(m_currentPage.getPageNum(),
                                                                            m_offsetInCurrentBuffer);
            positionBefore(newNeededLSN, true);
        }
        return readNoteForward();
    }

    INote getPrev() throws IOException
    {
        if (m_positionedBefore == null) {
            positionAfter(m_nextNote);
        }
        else if (m_positionedBefore.booleanValue()) {
            // normal case, we already read the note so we set up the positioned to be
            // after the previous note.
            positionAfterPrevNote(VirtualLogFile.pageNumAndOffsetToNoteID(m_currentPage.getPageNum(),
                                                                          m_offsetInCurrentBuffer));
        }
        return readNoteBackward();
    }

    private INote readNoteForward() throws IOException
    {
        // the LSN we are reading at.
        long currentNoteID = VirtualLogFile.pageNumAndOffsetToNoteID(m_currentPage.getPageNum(),
                                                                   m_offsetInCurrentBuffer);
        // A position at the very end of a page means the note starts after the next page's header,
        // so the ID skips that header.
        if (m_offsetInCurrentBuffer == LogPage.PAGE_LENGTH) {
            currentNoteID += LogPageHeader.HEADER_LENGTH;
        }
        // The disk format for a note is [length][...data...][length-duplicate]
        int noteLength;
        readForward(m_scratchBuffer, 0, 4);
        // Remove the two length fields from the calculation
        noteLength = BitUtil.getInt(m_scratchBuffer, 0) - LogPageHeader.HEADER_LENGTH;
        byte[] buffer = new byte[noteLength];
        readForward(buffer, 0, noteLength);

        // skip the trailing note length
        readForward(m_scratchBuffer, 0, 4);
        // The first data byte is the note type; the rest of the note starts at index 1.
        INote note = NoteFactory.createNote(buffer[0], buffer, 1);
        note.setNoteID(currentNoteID);
        return note;

    }

    private INote readNoteBackward() throws IOException
    {
        int noteLength;
        readBackward(m_scratchBuffer, 0, 4);
        noteLength = BitUtil.getInt(m_scratchBuffer, 0) - LogPageHeader.HEADER_LENGTH;
        byte[] buffer = new byte[noteLength];
        // Reading backward fills the buffer from its end, so the bytes come out in normal order.
        readBackward(buffer, 0, noteLength);
        // skip the leading note length
        readBackward(m_scratchBuffer, 0, 4);

        return NoteFactory.createNote(buffer[0], buffer, 1);
    }



    /**
     ** Utility and support methods *
     ********************************
     */


    private void positionAfterPrevNote(long noteID) throws IOException
    {
        long newNoteID;
        m_positionedBefore = Boolean.FALSE;
        newNoteID = VirtualLogFile.prevNoteID(noteID);
        long pageNum = VirtualLogFile.noteIDPageNum(newNoteID);
        m_offsetInCurrentBuffer = VirtualLogFile.noteIDOffestInPage(newNoteID);
        m_currentPage = m_virtualLog.getPageContent(pageNum);
    }

    private void positionBefore(long noteID, boolean understand) throws IOException
    {
        if (understand) {
            m_positionedBefore = Boolean.TRUE;
        }
        m_currentPage = m_virtualLog.getPageContent(VirtualLogFile.noteIDPageNum(noteID));
        m_offsetInCurrentBuffer = VirtualLogFile.noteIDOffestInPage(noteID);
    }

    private void positionAfter(long noteID) throws IOException
    {
        m_positionedBefore = Boolean.FALSE;
        // move aside.
        positionBefore(noteID, false);
        // Reads the note's leading length to find where its end lies.
        readForward(m_scratchBuffer, 0, 4);
        // postion the end of the note, at the same place we would be if we never moved aside
        // subtract the one byte at the begginng of each note.
        positionBefore(VirtualLogFile.calcNoteIDOffset(noteID,
                                                   (BitUtil.getInt(m_scratchBuffer, 0) - 1)
                                                   ), false);
    }



    private void readForward(byte[] buffer, int offset, int numBytes)
    throws IOException
    {
        int bytesReadInPage;
        int bytesReadTotal = 0;
        int currentOffset = offset;
        byte[] pageBuffer = m_currentPage.getBuffer();

        while (bytesReadTotal < numBytes) {
            // At the end of a page the read goes on after the next page's header, so notes can
            // span pages.
            if (m_offsetInCurrentBuffer == LogPage.PAGE_LENGTH) {
                m_currentPage = m_virtualLog.getPageContent(m_currentPage.getPageNum() + 1);
                pageBuffer = m_currentPage.getBuffer();
                m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH;
            }

            bytesReadInPage =
                Constants.MIN(LogPage.PAGE_LENGTH - m_offsetInCurrentBuffer, numBytes - bytesReadTotal);
            System.arraycopy(pageBuffer, m_offsetInCurrentBuffer, buffer, currentOffset, bytesReadInPage);
            m_offsetInCurrentBuffer += bytesReadInPage;
            bytesReadTotal += bytesReadInPage;
            currentOffset += bytesReadInPage;
        }
    }

    private void readBackward(byte[] buffer, int offset, int numBytes)
    throws IOException
    {
        int bytesReadInPage;
        int bytesReadTotal = 0;
        byte[] pageBuffer = m_currentPage.getBuffer();

        while (bytesReadTotal < numBytes) {

            bytesReadInPage =
                Constants.MIN(numBytes - bytesReadTotal, m_offsetInCurrentBuffer + 1 - LogPageHeader.HEADER_LENGTH);
            System.arraycopy(pageBuffer,
                             m_offsetInCurrentBuffer - bytesReadInPage + 1,
                             buffer,
                             offset + numBytes - bytesReadTotal - bytesReadInPage,
                             bytesReadInPage);
            bytesReadTotal += bytesReadInPage;
            m_offsetInCurrentBuffer -= bytesReadInPage;

            // Once past the header, the read goes to the last byte of the previous page.
            if (m_offsetInCurrentBuffer - LogPageHeader.HEADER_LENGTH < 0) {
                if (m_currentPage.getPageNum() - 1 >= 0) {
                    m_currentPage = m_virtualLog.getPageContent(m_currentPage.getPageNum() - 1);
                    pageBuffer = m_currentPage.getBuffer();
                    m_offsetInCurrentBuffer = LogPage.PAGE_LENGTH - 1;
                }
                else if (numBytes - bytesReadTotal > 0) {
                    // Still needing bytes before page 0 means the log's start was passed.
                    throw new Error("Tried to read before the log's beginning.");
                }
                else {
                    // At page 0 with nothing left to read, the position stays just before the
                    // header.
                    m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH - 1;
                }
            }
        }
    }

}
