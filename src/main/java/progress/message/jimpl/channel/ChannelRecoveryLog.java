package progress.message.jimpl.channel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * The recovery log of one channel: the state its saver visitor gathered, so that an unfinished
 * channel can be rebuilt after its connection broke or its program ended. A record is written
 * whole into one of two files in turn (setNextFile), so that a record torn by a crash leaves the
 * previous one readable; each record carries a sequence number and an end mark, and the newest
 * complete record wins. The files are named after the channel ID, in the channel's working
 * directory or else the recovery directory (system property RECOVERY_DIRECTORY_PROPERTY, by
 * default the current directory). Unfinished channels are looked for in the recovery directory,
 * so a channel saved in a working directory of its own is resumed with the property set to it.
 */
public class ChannelRecoveryLog implements ChannelInformation
{
    public static final String RECOVERY_DIRECTORY_PROPERTY = "progress.message.channel.recoveryDirectory";

    static final String SUFFIX_0 = ".rcl0";
    static final String SUFFIX_1 = ".rcl1";

    /**
     * First int of every record; a file that does not start with it holds no record.
     */
    private static final int MAGIC = 0x52434C31;
    /**
     * Last int of every complete record; readSequence takes a file whose last four bytes differ as
     * torn.
     */
    private static final int END_MARK = 0x454E4452;

    private final String m_channelID;
    private File[] m_files;
    private int m_current = 0;
    /**
     * Sequence number of the newest complete record, 0 when there is none; the next save writes
     * one more.
     */
    private long m_sequence = 0;

    ChannelRecoveryLog(String channelID)
    {
        m_channelID = channelID;
        // The recovery directory until setupFiles places the log in the channel's working
        // directory.
        m_files = filesIn(defaultDirectory(), channelID);
    }

    String getChannelID()
    {
        return m_channelID;
    }

    /** The directory of the recovery logs of channels without a working directory. */
    static File defaultDirectory()
    {
        return new File(System.getProperty(RECOVERY_DIRECTORY_PROPERTY, System.getProperty("user.dir")));
    }

    private static File[] filesIn(File dir, String channelID)
    {
        // URL-encoded so that any channel ID gives a single file name; unfinishedChannelIDs
        // decodes it back.
        String base = encode(channelID);
        return new File[] { new File(dir, base + SUFFIX_0), new File(dir, base + SUFFIX_1) };
    }

    /**
     * Places the log in the channel's working directory (or the recovery directory) and goes on
     * from the newest record already there, so that the next save does not overwrite it.
     */
    public synchronized void setupFiles(RecoverableFileChannel rfc) throws IOException
    {
        String dir = rfc.getWorkingDirectory();
        File d = dir != null ? new File(dir) : defaultDirectory();
        if (!d.isDirectory() && !d.mkdirs())
            throw new IOException("Cannot create the channel recovery directory " + d);
        m_files = filesIn(d, m_channelID);
        long s0 = readSequence(m_files[0]);
        long s1 = readSequence(m_files[1]);
        // The next save goes to the file with the older record: with 5 in file 0 and 4 in file 1,
        // record 6 is written over file 1. With neither complete, it starts at file 0 with record
        // 1.
        m_sequence = Math.max(Math.max(s0, s1), 0);
        m_current = s0 > s1 ? 1 : 0;
    }

    /** Writes the channel state the visitor gathered as a new record. */
    public synchronized void save(ChannelSaverVisitor v) throws IOException
    {
        ChannelInfoGetter info = (ChannelInfoGetter) v;
        // save never switches files itself: without setNextFile between saves, the next save
        // overwrites the newest record in place, and a crash then leaves only the older record.
        RandomAccessFile raf = new RandomAccessFile(m_files[m_current], "rw");
        try
        {
            // Truncated first, so a record torn by a crash does not end with the old record's end
            // mark.
            raf.setLength(0);
            raf.writeInt(MAGIC);
            // m_sequence only moves once the record is synced and closed, so a failed save reuses
            // the number.
            raf.writeLong(m_sequence + 1);
            raf.writeBoolean(v.isReceive());
            // writeUTF cannot take null, so the class name and ID must be set; the UUID gets a
            // presence flag instead.
            raf.writeUTF(info.getChannelClassName());
            raf.writeUTF(m_channelID);
            raf.writeBoolean(info.getUUID() != null);
            if (info.getUUID() != null)
                raf.writeUTF(info.getUUID());
            raf.writeInt(info.getUUIDttl());
            raf.writeInt(info.getWindowSize());
            raf.writeInt(info.getFragmentSize());
            raf.writeLong(info.getRetryInterval());
            raf.writeInt(info.getRetryCount());
            raf.writeInt(info.getControlSenderSequenceNumber());
            raf.writeInt(info.getControlReceiverSequenceNumber());
            raf.writeInt(info.getFragmentSequenceNumber());
            raf.writeUTF(info.getLocalQueueName() == null ? "" : info.getLocalQueueName());
            raf.writeUTF(info.getRemoteQueueName() == null ? "" : info.getRemoteQueueName());
            // The fields above and the side's own part must stay in the order read expects.
            v.saveRecoveryInfo(raf);
            raf.writeInt(END_MARK);
            raf.setLength(raf.getFilePointer());
            // The record is on disk before the sequence counts it as saved.
            raf.getFD().sync();
        }
        finally
        {
            raf.close();
        }
        m_sequence++;
    }

    /** The next save goes to the other file. */
    public synchronized void setNextFile()
    {
        m_current = 1 - m_current;
    }

    /** Deletes both files of the log. */
    public synchronized void delete() throws IOException
    {
        for (int i = 0; i < m_files.length; i++)
        {
            // A missing file is not an error; the first file that cannot be deleted stops the
            // loop.
            if (m_files[i].exists() && !m_files[i].delete())
                throw new IOException("Cannot delete the channel recovery file " + m_files[i]);
        }
    }

    /** Forgets this log (the files stay until deleted). */
    public void cleanupChannelInfo()
    {
        ChannelAdmin.removeChannelInfo(m_channelID);
    }

    public void deleteSaveChannelID() throws IOException
    {
        // If deleting throws, the channel is not forgotten.
        delete();
        cleanupChannelInfo();
    }

    /** True when a complete record of the channel is in the recovery directory. */
    static boolean hasRecord(String channelID)
    {
        File[] f = filesIn(defaultDirectory(), channelID);
        // One complete record in either file is enough.
        return readSequence(f[0]) > 0 || readSequence(f[1]) > 0;
    }

    /** The IDs of the channels with recovery files in the recovery directory. */
    static Vector unfinishedChannelIDs()
    {
        Vector ids = new Vector();
        String[] names = defaultDirectory().list(new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(SUFFIX_0) || name.endsWith(SUFFIX_1);
            }
        });
        // list gives null when the directory is missing or unreadable.
        if (names == null)
            return ids;
        for (int i = 0; i < names.length; i++)
        {
            // Both suffixes have five characters, so one cut serves both; the two files of a
            // channel yield its ID only once.
            String id = decode(names[i].substring(0, names[i].length() - SUFFIX_0.length()));
            // Files holding only torn records are left out.
            if (!ids.contains(id) && hasRecord(id))
                ids.addElement(id);
        }
        return ids;
    }

    /**
     * Rebuilds the channel from its newest complete record in the recovery directory, on the
     * given connection.
     */
    static Channel restore(String channelID, Connection connection) throws JMSException, IOException
    {
        RFCChannelRecoverer v = read(channelID, connection);
        Channel channel;
        try
        {
            // Any failure, including a class that is not a Channel, is reported as -3004.
            channel = (Channel) Class.forName(v.getChannelClassName()).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("RECOVERY_FILE_UNREADABLE"), "-3004", e);
        }
        channel.recover(v);
        return channel;
    }

    /**
     * Reads the newest complete record of the channel into the restore visitor of its side (the
     * visitors of the file channels, which are the recoverable ones).
     */
    static RFCChannelRecoverer read(String channelID, Connection connection) throws JMSException, IOException
    {
        File[] f = filesIn(defaultDirectory(), channelID);
        // Ties go to file 0; with neither complete there is nothing to restore.
        File newest = readSequence(f[0]) >= readSequence(f[1]) ? f[0] : f[1];
        if (readSequence(newest) <= 0)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("RECOVERY_FILE_UNREADABLE"), "-3004", null);
        RandomAccessFile raf = new RandomAccessFile(newest, "r");
        try
        {
            // Magic and sequence were already checked by readSequence.
            raf.readInt();
            raf.readLong();
            // The flag save wrote from isReceive picks the side's restore visitor.
            RFCChannelRecoverer v = raf.readBoolean() ? (RFCChannelRecoverer) new RFCReceiveChannelStateRecoverer()
                                                      : new RFCSendChannelStateRecoverer();
            v.setChannelClassName(raf.readUTF());
            v.setChannelID(raf.readUTF());
            if (raf.readBoolean())
                v.setUUID(raf.readUTF());
            v.setUUIDttl(raf.readInt());
            v.setWindowSize(raf.readInt());
            v.setFragmentSize(raf.readInt());
            v.setRetryInterval(raf.readLong());
            v.setRetryCount(raf.readInt());
            v.setControlSenderSequenceNumber(raf.readInt());
            v.setControlReceiverSequenceNumber(raf.readInt());
            v.setFragmentSequenceNumber(raf.readInt());
            v.setLocalQueueName(raf.readUTF());
            v.setRemoteQueueName(raf.readUTF());
            // The connection is not in the record; the caller's is used.
            v.setConnection(connection);
            v.recover(raf);
            // Checked where the side's part ends, so a part read with the wrong length is
            // rejected, not only a torn file.
            if (raf.readInt() != END_MARK)
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("RECOVERY_FILE_UNREADABLE"), "-3004", null);
            return v;
        }
        finally
        {
            raf.close();
        }
    }

    /** The sequence number of the file's record; 0 when there is none or it is incomplete. */
    private static long readSequence(File file)
    {
        if (!file.isFile())
            return 0;
        try
        {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try
            {
                // 16 bytes is the magic (4), the sequence (8) and the end mark (4), the least a
                // record can be.
                if (raf.length() < 16 || raf.readInt() != MAGIC)
                    return 0;
                long seq = raf.readLong();
                // Only the ends are checked here; read checks the end mark where the record's
                // fields say it is.
                raf.seek(raf.length() - 4);
                return raf.readInt() == END_MARK ? seq : 0;
            }
            finally
            {
                raf.close();
            }
        }
        catch (IOException e)
        {
            // An unreadable file counts as holding no record.
            return 0;
        }
    }

    private static String encode(String channelID)
    {
        try
        {
            return URLEncoder.encode(channelID, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this is not expected.
            throw new IllegalStateException(e.toString());
        }
    }

    private static String decode(String name)
    {
        try
        {
            return URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
