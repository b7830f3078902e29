package com.bradetec.mtstorage.impl;

/**
 * Controls the data in the buffer.
 * All the page methods are low level, only for package usage.
 */
public final class LogPage
{
    /**
     * Page size comes from the "_PSELogPageSize" system property, 8192 bytes by default; a value
     * that is not a number fails class loading.
     */
    public static final int PAGE_LENGTH = new Integer(System.getProperty("_PSELogPageSize",
                                                                         "8192")).intValue();
    final static long UNKNOWN_PAGE_NUM = -1;
    static {
        // currently log page length is limited by bytes in pointers
        if (PAGE_LENGTH > 0xffffff) {
            throw new IllegalArgumentException("The maximum log page size is " + 0xffffff);
        }
    }

    private byte[] m_buffer = new byte[PAGE_LENGTH]; // the size of each log page
    private long m_pageNum;

    LogPage()
    {
        initValues();
    }

    LogPage(long pageNum)
    {
        initValues();
        m_pageNum = pageNum;
    }

    /**
     * Copies the page number and content of this page into the given page.
     */
    synchronized void copyTo(LogPage copyToPage)
    {
        // Synchronized so the number and bytes are copied together with storeNoteEndPointer on
        // this page.
        copyToPage.setPageNum(m_pageNum);
        System.arraycopy(m_buffer, 0, copyToPage.getBuffer(), 0, LogPage.PAGE_LENGTH);
    }


    void initValues()
    {
        // Pages made with no number stay at -1 until setPageNum is called.
        m_pageNum = UNKNOWN_PAGE_NUM;
    }

    byte[] getBuffer()
    {
        return m_buffer;
    }

    long getPageNum()
    {
        return m_pageNum;
    }

    void setPageNum(long pageNum)
    {
        m_pageNum = pageNum;
    }

    synchronized void storeNoteEndPointer(int endPointer)
    {
        LogPageHeader.storeNoteEndPointer(this, endPointer);
    }

    int getNoteEndPointer()
    {
        return LogPageHeader.getNoteEndPointer(this);
    }

    void setPageColor(boolean pageIsRed)
    {
        LogPageHeader.setPageColor(this, pageIsRed);
    }

    void setFileEmpty(boolean fileIsEmpty)
    {
        LogPageHeader.setFileEmpty(this, fileIsEmpty);
    }

    boolean pageIsRed()
    {
        return LogPageHeader.pageIsRed(this);
    }

    boolean fileIsEmpty()
    {
        return LogPageHeader.fileIsEmpty(this);
    }
}
