package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Base interface for all information structure that will be used in the log for
 * replication of action and redo.
 * <p>
 */
interface INote {
    // each note starts with a particular note id which represents the order in
    // which the notes were issued, this note id is only set by the page note
    // manager and will happen only *after* the note is replicated! The note ID
    // is not a persistant property of a note, just a feedback from the note
    // manager indicating the only note ID.
    void setNoteID(long newNoteId);

    // to be called *after* the note was replicated
    long getNoteID();

    // page number affected by this note whether in the storage or in the file
    long getPageNum();

    // returns the size that the note actually took up int he log it's written
    // at, the note interface should write itself to the passed in stream.
    int writeNote(INoteWriter writer) throws IOException;

    // called to reconstruct a note from a buffer that was read from a log
    // file. The server might create an empty note and then initialize it.
    void initNote(byte[] buffer, int offset);
}
