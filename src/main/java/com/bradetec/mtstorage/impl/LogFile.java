package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.SyncFailedException;

/**
 * A single physical log file, made of fixed size log pages.
 */
final class LogFile
{
    /**
     * Log number held by a LogFile that has no file open; close() sets it back to this.
     */
    static long NO_FILE = -1;
    /**
     * Each open file gets a buffer of this many pages, so 100 pages of 8192 bytes give an 819200
     * byte buffer.
     */
    private static int LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS = 100;

    private BufferedRandomAccessFile m_file;

    private long m_logNum;
    private long m_currentPos;

    // The virtual log directory
    private File m_dbDir;
    // An explicit sync is needed unless the file is opened with the "rwd" open mode.
    private boolean m_syncNeeded;
    // states about which color of pages are valid in this log file.
    private boolean m_pagesAreRed;

    /**
     * Starts closed: no file, log number NO_FILE, position 0.
     */
    LogFile(File dbDir)
    {
        m_dbDir = dbDir;
        m_file = null;
        m_logNum = NO_FILE;
        m_currentPos = 0;
    }

    /**
     * Creates a log file, no position is set.
     * @param logNum the number of the log file.
     * @param expectedLength the expected length of the file, can be passed as 0
     * @param pagesAreRed whather pages should be color red
     * @throws IOException
     */
    void create(long logNum, int expectedLength, boolean pagesAreRed) throws IOException
    {
        // Passing create as true makes openInternal reject an existing file of the expected length
        // whose first page is not marked empty, and flip the color it reads there.
        openInternal(logNum, VirtualLogFile.READ_WRITE_OPEN_MODE, expectedLength, true, pagesAreRed);
        // set the file position
        m_currentPos = 0;
    }

    /**
     * Recycling a log file means changing its log file number.
     * Instead of reallocating the whole file we do only the following:
     * 1. mark the first page as empty.
     * 2. rename the file to the new log file number.
     *
     * If the file is corrupt for some reason, the whole file is reallocated.
     * @param newLogNum
     * @param numPages
     * @throws IOException
     */
    void recycle(long newLogNum, int numPages) throws IOException
    {
        // Saved first because close() resets m_logNum to NO_FILE.
        long oldLogNum = m_logNum;

        markEmptyOrReallocate(numPages);
        // The file is closed before the rename, so the object is left closed and must be opened
        // again under the new number.
        close();

        if (oldLogNum != newLogNum) {
            if (!logNumToFile(oldLogNum).renameTo(logNumToFile(newLogNum))) {
                throw new IOException("Could not rename log file " + oldLogNum + " to log file " + newLogNum);
            }
        }
    }

    /**
     * Overwrites the first numPages pages with blank pages, each marked empty and given the given
     * color, leaving the position just past the last one.
     */
    void reallocateAll(int numPages, boolean pagesAreRed) throws IOException
    {
        LogPage page = new LogPage();
        m_pagesAreRed = pagesAreRed;
        setInitialPosition(0); // writing to the beginning of the file
        for (int i = 0; i < numPages; i++) {
            writeNext(page, true, true);
        }
    }

    /*
     * UnQuestionable properties of a page in a reallocatoe file are color, empty:
     * 1. the first page and the last page should have the same color and empty
     * 2. each page should have the same color.
     * This method has the following properties:
     * 1 If a page on is marked as containing data it will be marked as containing data after the call .
     * but it may have its boolean color field set to the opposite value.
     * 2 There are the same number of pages allocated in the method as was passed into it as numPages.
     * if the above conditions does not hold, the file will be reallocated, this may throw an IOException.
     * 3. the method will leave the file with all pages having the same color after performing its job
     * 4. the file will be set to the initial position.
     */
    private void markEmptyOrReallocate(int numPages) throws IOException
    {
        // The same page object is read into and then written back, so the first page's content is
        // kept and only its flags change.
        LogPage page = new LogPage();
        boolean pageIsRed;
        boolean reallocate = false;

        // first page, note that file should has at least one page
        read(page, 0);
        pageIsRed = page.pageIsRed();
        // The position after open is the file length, so this is the index of the last whole page;
        // for a 3 page file it is 2.
        long lastPageNum = getCurrentPageNum() - 1;
        // use the property #2, each page has the same color
        if (lastPageNum + 1 < numPages) {
            // meaning that all the file should be reallocated. The pages will have the same color and will be
            // marked empty.
            reallocateAll(numPages, pageIsRed);
            // A file shorter than numPages is rebuilt from the start keeping the first page's
            // color.
            return;
        }
        // get the color property of the last page. If it is different from the first page we reallocate the file
        // otherwise we assume the file is valid and can be recycled
        if (lastPageNum > 0) {
            // A single page file has no separate last page to check.
            read(page, lastPageNum);
            if (!(pageIsRed == page.pageIsRed())) {
                reallocate = true;
            }
        }

        if (reallocate) {
            reallocateAll(numPages, pageIsRed);
            return;
        }
        else {
            // meaning that we got a good file, now we can reposition the file at the beggining and
            // mark the first page as not having data.
            setInitialPosition(0);
            m_pagesAreRed = pageIsRed;
            // Only the first page is rewritten as empty; the advanced position then points at page
            // 1.
            writeNext(page, true, true);
        }
    }

    long getLogNum()
    {
        return m_logNum;
    }

    long getCurrentPageNum()
    {
        // Integer division, so a partial trailing page is not counted.
        return m_currentPos / LogPage.PAGE_LENGTH;
    }

    void open(long logNum, String mode, int expectedLength) throws IOException
    {
        // create is false, so an existing file is opened as found and its first page color is
        // kept.
        openInternal(logNum, mode, expectedLength, false, false);

        // set the file position
        m_currentPos = m_file.length();
    }


    void setInitialPosition(long pageNum) throws IOException
    {
        // Page 3 with 8192 byte pages gives byte position 24576.
        m_currentPos = pageNum * LogPage.PAGE_LENGTH;
        m_file.seek(m_currentPos);
    }

    /**
     * Write a page using the current file position. The caller is resposible to assure that the
     * pages written to the file will be sequential from a markEmptyOrReallocated() call.
     */
    void writeNext(LogPage page, boolean advancePosition, boolean fileEmpty) throws IOException
    {
        // Every written page is stamped with the file's current color, so a page left from an
        // earlier use of the file can be told apart by its color.
        page.setFileEmpty(fileEmpty);
        page.setPageColor(m_pagesAreRed);

        // The write goes to the file's current position; position only says where to seek back to
        // on a retry.
        writeUnInterrupted(m_currentPos, page.getBuffer());

        if (advancePosition) {
            m_currentPos += LogPage.PAGE_LENGTH;
        }
        else {
            // When not advancing, the file pointer is moved back so the same page slot is written
            // next time.
            m_file.seek(m_currentPos);
        }
    }

    private void writeUnInterrupted(long position, byte[] buffer) throws IOException
    {
        boolean interrupted;
        do {
            interrupted = false;
            try {
                // write and if the write was interrupted inside the write call (which may have partially
                // written the buffer) then redo the write.
                m_file.write(buffer);
                break;
            }
            catch (InterruptedIOException e) {
                interrupted = true;
                // Rewinds to the page start so the whole buffer is written again, not appended
                // after a partial write.
                m_file.seek(position);
            }
        } while (interrupted == true);
    }

    private void readUnInterrupted(long position, byte[] buffer) throws IOException
    {
        boolean interrupted;
        do {
            interrupted = false;
            try {
                // read and if this read was interrupted inside the read call (which may have partially filled
                // the buffer then redo the read.
                m_file.seek(position);
                m_file.read(buffer);
                break;
            }
            catch (InterruptedIOException e) {
                interrupted = true;
            }
        } while (interrupted == true);
    }

    /**
     * read a page, does NOT change the current file position.
     */
    void read(LogPage page, long pageNum) throws IOException
    {
        readUnInterrupted(pageNum * LogPage.PAGE_LENGTH, page.getBuffer());
        // Restores the file pointer to the write position that reads are not allowed to move.
        m_file.seek(m_currentPos);
    }

    void close() throws IOException
    {
        if (m_file == null) {
            return;
        }

        m_file.close();
        // Resets to the same state as the constructor, so close() can be called again with no
        // effect.
        m_logNum = NO_FILE;
        m_currentPos = 0;
        m_file = null;
    }

    /**
     * @return true if sync was needed, which means, the caller may need to
     * hold the notes before notifying that they have been written, if
     * the sync was not needed the caller may notify the notes just after
     * its write().
     */
    boolean sync() throws IOException, SyncFailedException
    {
        // With "rwd" each write already reaches the device, so the flag tells the file whether to
        // sync explicitly.
        m_file.sync(m_syncNeeded);
        return m_syncNeeded;
    }

    private File logNumToFile(long logNum)
    {
        return logNumToFile(m_dbDir, logNum);
    }

    static private File logNumToFile(File dir, long logNum)
    {
        // File name is "LOG" then the decimal log number, for example LOG12.
        return new File(dir, "LOG" + logNum);
    }

    /**
     * @param create if true then the file needs to not exist.
     * @param pagesAreRed this value is used in case the file is not open nor existing
     */
    private void openInternal(long logNum, String mode, int expectedLength, boolean create, boolean pagesAreRed)
    throws IOException
    {
        File f = logNumToFile(logNum);
        boolean validFileLength;
        m_logNum = logNum;
        LogPage page = new LogPage();
        if (!f.exists()) {
            // A missing file is always created in "rw" mode, so it then relies on explicit syncs.
            mode = "rw";
        }

        boolean syncRequested = mode.equals("rwd");
        m_syncNeeded = !syncRequested;
        // buffer LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS log pages.
        m_file = new BufferedRandomAccessFile(f, mode, LogPage.PAGE_LENGTH * LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS);

        long currentlength = m_file.length();
        if (currentlength > 0) {
            // Only a non empty file has a first page to read; otherwise page keeps its blank
            // buffer.
            read(page, 0);
        }

        // The file length is valid if it equals the expected log file length.
        validFileLength = (currentlength == expectedLength);
        if (validFileLength && currentlength > 0) {
            if (!page.fileIsEmpty() && create) {
                throw new IOException("Tried to reuse the non empty log file " + logNum);
            }

            // Creating over a full length empty file uses the opposite color, so pages left from
            // the file's earlier use do not match the new ones.
            m_pagesAreRed = (create) ? !page.pageIsRed() : page.pageIsRed();
        }
        else if (currentlength > 0) {
            m_pagesAreRed = page.pageIsRed();
        }
        else {
            m_pagesAreRed = pagesAreRed;
        }

        // A file that is not yet at its full length will grow, so it is reopened in "rw" and
        // synced explicitly.
        if (syncRequested && (!validFileLength)) {
            // reopen the file without the "rwd" mode and rely on explicit syncs instead.
            m_file.close();
            m_file = new BufferedRandomAccessFile(logNumToFile(logNum), "rw",
                                                  LogPage.PAGE_LENGTH * LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS);
            m_syncNeeded = true;
        }
    }
}
