package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Writes the recovery state it gathered from a channel into the channel's recovery log. */
public interface ChannelSaverVisitor
{
    /** Writes this side's own record (after the common part) to the recovery file. */
    public void saveRecoveryInfo(RandomAccessFile raf) throws IOException;

    /** Deletes the recovery files. */
    public void delete() throws IOException;

    /** Forgets the channel's recovery information. */
    public void cleanupChannelInfo();

    /**
     * Saved first in each record; read picks the receive or send restore visitor by it.
     */
    public boolean isReceive();
}
