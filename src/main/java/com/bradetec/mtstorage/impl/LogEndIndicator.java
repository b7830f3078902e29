package com.bradetec.mtstorage.impl;

/**
 * Indicates the position at which the page note manager should start writing
 * new page notes and where the last page should be read from to find the
 * checkpoint save.
 */
final class LogEndIndicator {
    private long m_LastNoteID;

    private long m_NextNoteID;

    private long m_committedLogLength;

    LogEndIndicator(long currentNoteID, long nextNoteID) {
        m_LastNoteID = currentNoteID;
        m_NextNoteID = nextNoteID;
    }

    long getNextNoteID() {
        return m_NextNoteID;
    }

    long getLastWrittenNoteID() {
        return m_LastNoteID;
    }

    long getCommittedLength() {
        return m_committedLogLength;
    }

    // calculates the commited log length based on the last saved note id which
    // indicates the last note on the *checkpointed* file.
    void calcLogCommittedLength() {
        // The committed length is one past the note that comes before the next note ID, so it
        // covers every note up to the last one written.
        m_committedLogLength = VirtualLogFile.prevNoteID(m_NextNoteID) + 1;
    }

    /**
     * The committed length is not updated here; call calcLogCommittedLength again afterwards.
     */
    void setNoteIDInfo(long newLastNoteID, long newNextNoteID) {
        m_LastNoteID = newLastNoteID;
        m_NextNoteID = newNextNoteID;
    }
}
