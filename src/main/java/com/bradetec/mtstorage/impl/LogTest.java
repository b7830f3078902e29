/*
 * Measures raw disk write throughput for log-style files. Each file receives LOG_FILE_SIZE bytes,
 * written as whole page-size buffers through RandomAccessFile in the chosen open mode, with an
 * fsync after every given number of writes. The directory is always emptied first. When
 * preallocation is requested, each file is first extended to full length, so the timed pass
 * overwrites existing space.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class LogTest
{
    private static long LOG_FILE_SIZE = 4096000L;

    private File m_dbDir;
    boolean m_preAllocate;
    private int m_numFiles;
    private int m_pageSize;
    private String m_openMode;
    private int m_numWriteBeforeSync;

    public static void usage()
    {
        System.out.println("Usage: Must pass 6 args: preallocate(true/false) dirName " +
                           "num-log-files page-size openMode num-writes-before-sync");

    }

    public static void main(String argv[]) throws IOException
    {
        LogTest t = new LogTest(argv);

        if (argv[0].equalsIgnoreCase("true")) {
            t.cleanup();
            t.createLogs();
        }
        else {
            t.cleanup();
        }
        t.writeLogs();
    }

    LogTest(String argv[])
    {
        int i = 0;
        try {
            // Any missing or unparsable argument lands in the catch below, which prints usage and
            // exits with status 1 before main reads argv again.
            m_preAllocate = argv[i++].equalsIgnoreCase("true");
            m_dbDir = new File(argv[i++]);
            m_numFiles = new Integer(argv[i++]).intValue();
            m_pageSize = new Integer(argv[i++]).intValue();
            m_openMode = argv[i++];
            m_numWriteBeforeSync = new Integer(argv[i++]).intValue();
        }
        catch (Exception e) {
            usage();
            System.exit(1);
        }
    }

    public void cleanup()
    {
        File[] files = m_dbDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    private void writeLogs() throws IOException
    {
        int numPageWrites;
        byte[] buffer = new byte[m_pageSize];
        // This uses integer division: 4096000 / 8192 gives 500 writes, while a page size of 3000
        // gives 1365 writes and leaves 1000 bytes of the target size unwritten.
        int pageWritesPerLogFile = (int) (LOG_FILE_SIZE / m_pageSize);
        long start = System.currentTimeMillis();

        for (int i = 0; i < m_numFiles; i++) {
            File f = new File(m_dbDir, "log" + i);
            RandomAccessFile raf = new RandomAccessFile(f, m_openMode);
            numPageWrites = 0;
            for (int j = 0; j < pageWritesPerLogFile; j++) {
                raf.write(buffer);
                numPageWrites++;
                // The counter restarts for each file, so writes after a file's last sync are not
                // synced before close; a count of 0, or one above the writes per file, never
                // triggers a sync.
                if (numPageWrites == m_numWriteBeforeSync) {
                    raf.getFD().sync();
                    numPageWrites = 0;
                }
            }
            raf.close();
        }
        long end = System.currentTimeMillis() - start;
        long totalBits = LOG_FILE_SIZE * m_numFiles * 8;
        System.out.println("\n\nPreallocate " + m_preAllocate);
        System.out.println("Directory " + m_dbDir.getCanonicalPath());
        System.out.println(m_numFiles + " files");
        System.out.println("open mode " + m_openMode);
        System.out.println("Sync every " + m_numWriteBeforeSync );
        System.out.println("Page size " + m_pageSize);
        System.out.println("Test total time, " + end + " millis ");
        // Bits per millisecond divided by 1000 gives Mbit/s; for example, 10 files of 4096000
        // bytes in 2000 ms give 327680000 / 2000000 = 163.
        System.out.println("Mbits/second  " + totalBits / (end * 1000));
    }

    private void createLogs() throws IOException
    {
        for (int i = 0; i < m_numFiles; i++) {
            File f = new File(m_dbDir, "log" + i);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            // Seeking past the end does not itself write data, so the last byte is written; the
            // file is then closed.
            raf.seek(LOG_FILE_SIZE - 1);
            raf.write(0);
            raf.close();
        }
    }
}
