package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IMessageLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The container's log file. Output is appended to the current log file; at midnight, when the
 * file has reached the rollover threshold, its content moves to an archive file
 * (name.yyyy-MM-dd-HHmmss) and a new file is started. The current file and its archives read
 * as one log, oldest first. When the current file reaches the size threshold, and each time it
 * grows by a further 10% of it, a warning notification ("Threshold") is sent.
 */
public final class RollingFileLogger extends OutputStream implements IMessageLogger
{
    /**
     * The event name part of the "<category>.<subcategory>.<event name>" type of the size warning.
     */
    private static final String THRESHOLD_NOTIFICATION_TYPE = "Threshold";

    private final IComponentContext m_context;
    private final String m_containerName;
    private File m_logFile;
    private FileOutputStream m_out;
    private long m_size;
    /**
     * 16 MiB (16 * 1024 * 1024). A value of 0 or less turns the size notifications off.
     */
    private long m_sizeThreshold = 16777216L;
    /**
     * Field initialisers run in order, so this must stay below m_sizeThreshold to pick up its
     * value.
     */
    private long m_nextNotificationSize = m_sizeThreshold;
    /**
     * 1 MiB. The midnight check archives the file only once it holds at least this many bytes.
     */
    private long m_rolloverThreshold = 1048576L;
    /**
     * A daemon timer, so a pending midnight task does not keep the JVM alive.
     */
    private final Timer m_timer = new Timer("Container log rollover", true);

    public RollingFileLogger(IComponentContext context, String logFile, String containerName) throws IOException
    {
        m_context = context;
        m_containerName = containerName;
        open(new File(logFile));
        scheduleMidnight();
    }

    /**
     * Appends to an existing file and counts its bytes, so notifications and rollover carry on
     * across restarts. For example, a 17 MiB file with the 16 MiB threshold gets its next
     * notification at 18454937 bytes, not at once.
     */
    private void open(File logFile) throws IOException
    {
        m_logFile = logFile.getAbsoluteFile();
        if (m_logFile.getParentFile() != null)
            m_logFile.getParentFile().mkdirs();
        // If mkdirs failed, this throws FileNotFoundException. Every field from here down is left
        // unchanged, which resetLogDirectory relies on.
        m_out = new FileOutputStream(m_logFile, true);
        m_size = m_logFile.length();
        m_nextNotificationSize = nextNotificationSize(m_size);
    }

    private void scheduleMidnight()
    {
        // The next local midnight. After that, the task repeats every 24 hours.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        m_timer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                try
                {
                    attemptLogFileRollover();
                }
                catch (IOException e)
                {
                    // The IOException is caught so that it does not end the timer thread, which
                    // would stop every later rollover.
                    m_context.logMessage("Container log file rollover failed, trace follows...", e, 2);
                }
            }
        }, midnight.getTime(), 24L * 60 * 60 * 1000);
    }

    /** Appends the container's log message as a line; a failed write is reported on stderr. */
    public synchronized void logMessage(String message)
    {
        try
        {
            // Bytes in the default charset, so m_size is counted the same way as the file length.
            byte[] bytes = (message + System.getProperty("line.separator")).getBytes();
            write(bytes, 0, bytes.length);
            m_out.flush();
        }
        catch (IOException e)
        {
            // The log file itself is what failed, so the report goes to stderr.
            System.err.println("Failed to write to the log file " + m_logFile + ": " + e);
        }
    }

    /**
     * Every write goes through grown(), which keeps m_size equal to the file's length without
     * asking the file system.
     */
    public synchronized void write(int b) throws IOException
    {
        m_out.write(b);
        grown(1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
        grown(len);
    }

    private void grown(int len)
    {
        m_size += len;
        if (m_sizeThreshold > 0 && m_size >= m_nextNotificationSize)
        {
            // The next step is moved past m_size before sending. A burst of writes therefore gives
            // one notification per step, not one per write.
            m_nextNotificationSize = nextNotificationSize(m_size);
            INotification notification = m_context.createNotification((short)0, INotification.SUBCATEGORY_TEXT[1], THRESHOLD_NOTIFICATION_TYPE, 2);
            notification.setAttribute("LogFileSize", new Long(m_size));
            notification.setAttribute("LogFileSizeThreshold", new Long(m_sizeThreshold));
            m_context.sendNotification(notification);
        }
    }

    /** The first size at or above the threshold, in steps of 10% of it, that is above size. */
    private long nextNotificationSize(long size)
    {
        if (m_sizeThreshold <= 0 || size < m_sizeThreshold)
            return m_sizeThreshold;
        // At least 1, so a threshold under 10 still moves forward.
        long step = Math.max(1, m_sizeThreshold / 10);
        // With threshold 16777216, the step is 1677721. A size of 16777216 gives 18454937, and a
        // size of 18454937 gives 20132658.
        return m_sizeThreshold + ((size - m_sizeThreshold) / step + 1) * step;
    }

    public synchronized void setSizeThreshold(long threshold)
    {
        m_sizeThreshold = threshold;
        // m_size - 1 makes a file that is already at or above the new threshold send a
        // notification on its next write.
        m_nextNotificationSize = nextNotificationSize(m_size - 1);
    }

    public synchronized void setRolloverThreshold(long threshold)
    {
        m_rolloverThreshold = threshold;
    }

    /** Rolls the current file over to an archive when it has reached the rollover threshold. */
    public synchronized void attemptLogFileRollover() throws IOException
    {
        // An empty file is never archived, even when the threshold is 0 or less.
        if (m_size < m_rolloverThreshold || m_size == 0)
            return;
        // The stream is closed before the move, since some platforms will not move a file that is
        // still open.
        m_out.close();
        String stamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
        File archive = new File(m_logFile.getPath() + "." + stamp);
        // Two rollovers in the same second get the suffixes _1, _2 and so on, and existing
        // archives are never overwritten.
        for (int i = 1; archive.exists(); i++)
            archive = new File(m_logFile.getPath() + "." + stamp + "_" + i);
        try
        {
            Files.move(m_logFile.toPath(), archive.toPath());
        }
        finally
        {
            // The file is reopened whether or not the move worked. On failure, logging goes on
            // appending to the same file and the exception is still thrown.
            open(m_logFile);
        }
        m_context.logMessage("Container log of " + m_containerName + " rolled over to " + archive.getName(), 3);
    }

    /** The archives of the log, oldest first. */
    private File[] archives()
    {
        // Any file in the directory whose name starts with the log name and a dot counts as an
        // archive.
        final String prefix = m_logFile.getName() + ".";
        File[] files = m_logFile.getParentFile().listFiles((dir, name) -> name.startsWith(prefix));
        if (files == null)
            return new File[0];
        // The yyyy-MM-dd-HHmmss stamp sorts by name in time order. A "_1" suffix sorts after its
        // bare stamp.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /** The size of the log: the current file and its archives. */
    public synchronized long length()
    {
        long length = m_size;
        File[] archives = archives();
        for (int i = 0; i < archives.length; i++)
            length += archives[i].length();
        return length;
    }

    /**
     * Reads from the log seen as one file (archives first).
     * @param from the position to read from; -1 reads the last readLength bytes
     * @param readLength the number of bytes; -1 reads to the end
     */
    public synchronized byte[] read(long from, long readLength) throws IOException
    {
        m_out.flush();
        ArrayList files = new ArrayList(Arrays.asList(archives()));
        files.add(m_logFile);
        long total = length();
        // For example, from -1 with readLength 100 on a 1000-byte log reads 900..999. From -1 with
        // readLength -1 reads everything.
        if (from < 0)
            from = readLength < 0 ? 0 : Math.max(0, total - readLength);
        long end = readLength < 0 ? total : Math.min(total, from + readLength);
        byte[] result = new byte[(int)Math.max(0, end - from)];
        long offset = 0;
        int filled = 0;
        for (int i = 0; i < files.size() && filled < result.length; i++)
        {
            File f = (File)files.get(i);
            long len = f.length();
            // Files that end at or before from are skipped. Only the first file read is entered
            // partway, and later ones start at 0.
            if (from < offset + len)
            {
                RandomAccessFile in = new RandomAccessFile(f, "r");
                try
                {
                    in.seek(Math.max(0, from - offset));
                    // n is limited both by the space left in result and by the bytes this file
                    // holds after the seek point.
                    int n = (int)Math.min(result.length - filled, len - Math.max(0, from - offset));
                    in.readFully(result, filled, n);
                    filled += n;
                }
                finally
                {
                    in.close();
                }
            }
            offset += len;
        }
        return result;
    }

    /** Empties the current log file. */
    public synchronized void clearLogFile() throws IOException
    {
        // The new stream is opened before the old one is closed, so a failure here leaves the
        // current stream in use.
        FileOutputStream out = new FileOutputStream(m_logFile, false);
        m_out.close();
        m_out = out;
        m_size = 0;
        // Clearing resets the notification steps, so the threshold warns again once it is reached.
        m_nextNotificationSize = m_sizeThreshold;
    }

    /** Copies the current log file to the path. */
    public synchronized void saveLogFile(String path) throws IOException
    {
        m_out.flush();
        // Only the current file is copied, not its archives. An existing target is replaced.
        Files.copy(m_logFile.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Moves the log to another directory (same file name) and continues there. */
    public synchronized void resetLogDirectory(String path) throws IOException
    {
        File newFile = new File(path, m_logFile.getName());
        if (newFile.getAbsoluteFile().equals(m_logFile))
            return;
        FileOutputStream oldOut = m_out;
        File oldFile = m_logFile;
        try
        {
            // The old file and its archives stay where they are. From here on, length(), read()
            // and rollover see only files in the new directory.
            open(newFile);
        }
        catch (IOException e)
        {
            // open() failed before replacing m_out, so restoring the file name is enough to keep
            // writing to the old file.
            m_logFile = oldFile;
            throw e;
        }
        oldOut.close();
    }

    public synchronized void flush() throws IOException
    {
        m_out.flush();
    }

    public synchronized void close() throws IOException
    {
        // The timer is cancelled first, so no rollover runs against the closed stream.
        m_timer.cancel();
        m_out.close();
    }
}
